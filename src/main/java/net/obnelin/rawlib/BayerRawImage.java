/*
 * Stores a raw image's 16-bit samples two to an int, addressed by y * width + x: an even pixel
 * index uses the high half and an odd one the low half. For example, pixel index 5 lives in the
 * low half of data[2].
 */
package net.obnelin.rawlib;

class BayerRawImage
	implements RawImage {

	int[] data = null;
	int width = 0;
	int height = 0;

	RawFile rawFile = null;

	protected BayerRawImage(RawFile rawFile, int w, int h) {

		super();

		this.rawFile = rawFile;

		width = w;
		height = h;

		// -- two 16-bit values are packed into each int
		data = new int[(w * h + 1) / 2];
	}

	public int getWidth() {

		return width;
	}

	public int getHeight() {

		return height;
	}

	public int getXY(int x, int y) {

		int pos = y * width + x;

		int shift = pos & 1;

		pos >>>= 1;

		if (shift == 0) {

			return (data[pos] & 0xffff0000) >>> 16;
		}

		return data[pos] & 0x0000ffff;
	}

	/**
	 * Returns the packed int holding the pixel.
	 *
	 * @param x
	 * @param y
	 *
	 * @return
	 *
	 */
	public int getXY2(int x, int y) {

		int pos = y * width + x;

		int shift = pos & 1;

		pos >>>= 1;
		// The whole int is returned, including the partner pixel in the other half; shift is not
		// applied.
		return data[pos];
	}

	public void setXY(int x, int y, int value) {

		int pos = y * width + x;

		int shift = pos & 1;

		pos >>>= 1;
 
		// Writes past the packed array are dropped, and values are masked to 16 bits while the
		// other half is kept.
		if (pos > data.length-1) {

			return;
		}

		int old = data[pos];

		if (shift == 0) {

			data[pos] = ((value & 0xffff) << 16) + (old & 0x0000ffff);
		} else {

			data[pos] = (value & 0xffff) + (old & 0xffff0000);
		}
	}

	public RawFile getRawFile() {

		return rawFile;
	}
}
