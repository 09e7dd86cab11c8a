// Stand-in for ZBar's Java API (net.sourceforge.zbar), which is not served; see stubs/README.md.
// Decoding is handed on to ZXing's core library.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Finds QR codes in grayscale ("Y800") images.
 */
public class ImageScanner {
	private SymbolSet results = new SymbolSet();

	/**
	 * Accepted for compatibility; ZXing always scans every pixel row and column.
	 */
	public void setConfig(int symbology, int config, int value) {
	}

	/**
	 * Returns how many codes were decoded; getResults then lists them.
	 */
	public int scanImage(Image image) {
		results = new SymbolSet();
		if (!"Y800".equals(image.getFormat()))
			throw new IllegalArgumentException("scanImage needs a Y800 image");
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getData(),
				image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			results.add(new Symbol(Symbol.QRCODE, result.getText()));
		} catch (NotFoundException | ChecksumException | FormatException e) {
			// No readable code in this frame.
		}
		return results.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
