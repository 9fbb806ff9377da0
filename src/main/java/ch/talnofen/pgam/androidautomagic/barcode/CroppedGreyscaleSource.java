package ch.talnofen.pgam.androidautomagic.barcode;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * Luminance source over a cropped region of camera preview data whose luminance plane comes first.
 * Can optionally mirror the cropped rows horizontally.
 */
public final class CroppedGreyscaleSource extends LuminanceSource {
	private final byte[] data;
	private final int dataWidth;
	private final int dataHeight;
	private final int left;
	private final int top;

	public CroppedGreyscaleSource(byte[] yuvData, int dataWidth, int dataHeight,
								  int left, int top, int width, int height, boolean reverseHorizontal) {
		super(width, height);

		// The crop must fit inside the data on the right and bottom. For example, left 100 plus
		// width 600 exceeds a dataWidth of 640, so this throws.
		if (left + width > dataWidth || top + height > dataHeight) {
			throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
		}

		this.data = yuvData;
		this.dataWidth = dataWidth;
		this.dataHeight = dataHeight;
		this.left = left;
		this.top = top;
		// Mirroring swaps bytes in place in yuvData, so the caller's array is changed too.
		if (reverseHorizontal) {
			reverseRows(width, height);
		}
	}

	@SuppressWarnings("MethodDoesntCallSuperMethod")
	@Override
	public byte[] getRow(int y, byte[] row) {
		if (y < 0 || y >= getHeight()) {
			throw new IllegalArgumentException("Requested row is outside the image: " + y);
		}
		int width = getWidth();
		// A caller's buffer is reused when it is long enough. The returned array can therefore be
		// longer than width, and only the first width bytes are valid.
		if (row == null || row.length < width) {
			row = new byte[width];
		}
		// Crop row y starts at (y + top) * dataWidth + left. For example, dataWidth 640, top 10,
		// left 20 and y 0 give offset 6420.
		int offset = (y + top) * dataWidth + left;
		System.arraycopy(data, offset, row, 0, width);
		return row;
	}

	@SuppressWarnings("MethodDoesntCallSuperMethod")
	@Override
	public byte[] getMatrix() {
		int width = getWidth();
		int height = getHeight();

		// If the caller asks for the entire underlying image, save the copy and give them the
		// original data.
		if (width == dataWidth && height == dataHeight) {
			// This returns the shared backing array itself, so any write by the caller changes
			// this source.
			return data;
		}

		int area = width * height;
		byte[] matrix = new byte[area];
		int inputOffset = top * dataWidth + left;

		// If the width matches the full width of the underlying data, perform a
		// single copy.
		if (width == dataWidth) {
			System.arraycopy(data, inputOffset, matrix, 0, area);
			return matrix;
		}

		// Otherwise copy one cropped row at a time.
		byte[] yuv = data;
		for (int y = 0; y < height; y++) {
			int outputOffset = y * width;
			System.arraycopy(yuv, inputOffset, matrix, outputOffset, width);
			inputOffset += dataWidth;
		}
		return matrix;
	}

	public Bitmap renderCroppedGreyscaleBitmap() {
		int width = getWidth();
		int height = getHeight();
		int[] pixels = new int[width * height];
		byte[] yuv = this.data;
		int inputOffset = top * dataWidth + left;

		for(int y = 0; y < height; y++) {
			int outputOffset = y * width;

			for(int x = 0; x < width; ++x) {
				int grey = yuv[inputOffset + x] & 255;
				// Multiplying by 65793 (0x010101) copies the grey byte into red, green and blue.
				// For example, 0x80 gives 0xFF808080.
				pixels[outputOffset + x] = 0xFF000000 | grey * 65793;
			}

			inputOffset += dataWidth;
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	private void reverseRows(int width, int height) {
		byte[] yuv = this.data;
		int rowStart = top * dataWidth + left;

		for (int y = 0; y < height; y++) {
			// Swapping stops at the centre, so with an odd width the middle byte stays where it
			// is.
			int middle = rowStart + width / 2;
			int end = rowStart + width - 1;
			int x = rowStart;

			while (x < middle) {
				byte temp = yuv[x];
				yuv[x] = yuv[end];
				yuv[end] = temp;

				x++;
				end--;
			}

			rowStart += dataWidth;
		}
	}

}
