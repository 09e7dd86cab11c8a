// Stand-in for ZBar's Java API (net.sourceforge.zbar), which is not served; see stubs/README.md.
package net.sourceforge.zbar;

/**
 * A camera frame: its size, pixel format (a fourcc such as "NV21" or "Y800") and bytes.
 */
public class Image {
	private final int width;
	private final int height;
	private final String format;
	private byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		this.format = format;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Only the conversion to "Y800" (8-bit grayscale) is supported. NV21 and the other YUV
	 * formats a camera gives start with the full-size luminance plane, which is kept.
	 */
	public Image convert(String format) {
		if (!"Y800".equals(format))
			throw new UnsupportedOperationException("conversion to " + format);
		Image result = new Image(width, height, format);
		byte[] luminance = new byte[width * height];
		System.arraycopy(data, 0, luminance, 0, luminance.length);
		result.setData(luminance);
		return result;
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}

	String getFormat() {
		return format;
	}

	byte[] getData() {
		return data;
	}
}
