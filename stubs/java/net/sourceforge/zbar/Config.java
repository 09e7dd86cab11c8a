// Stand-in for ZBar's Java API (net.sourceforge.zbar), which is not served; see stubs/README.md.
package net.sourceforge.zbar;

/**
 * Scanner setting names for ImageScanner.setConfig.
 */
public class Config {
	public static final int X_DENSITY = 0x100;
	public static final int Y_DENSITY = 0x101;
}
