// Stand-in for ZBar's Java API (net.sourceforge.zbar), which is not served; see stubs/README.md.
package net.sourceforge.zbar;

/**
 * One decoded code: its symbology and its text.
 */
public class Symbol {
	public static final int QRCODE = 64;

	private final int type;
	private final String data;

	Symbol(int type, String data) {
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public String getData() {
		return data;
	}
}
