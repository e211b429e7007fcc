/*
 * Holds a lookup curve as an int array and can resample it to a new length by taking the nearest
 * lower index. It can also derive a curve whose output rises by 256 across each run of equal input
 * values, anchored at the runs' midpoints.
 */
package net.obnelin.rawlib;

public class Curve {

	private int CURVE_MAX = 255;
	private int CURVE_MIN = 0;

	private int[] curve = null;

	public Curve(int size) {

		curve = new int[size];
	}

	public Curve(int[] curve) {

		this.curve = curve.clone();
	}

	public int size() {

		return curve.length;
	}

	public int[] getCurve() {

		return curve;
	}

	public Curve getScaledInstance(int newSize) {

		Curve c = new Curve(newSize);

		for (int i = 0; i < newSize; i++) {
			// The index is floor(i * size / newSize): going from size 256 to 512 maps i 3 to index
			// 1.
			c.curve[i] = curve[(int) (1.0d * i / newSize * size())];

		}

		return c;

	}

	public Curve get16BitCurve() {

		Curve curve16 = new Curve(size());

		int changes[] = new int[258];

		int[] data = curve16.getCurve();
		for (int i = 0; i < 256; i++) {
			changes[i] = -1;
		}

		int a, b;
		a = 0;
		b = 0;

		int value = curve[0];

		// record the middle index of each run of equal values
		for (int i = 1; i < size(); i++) {

			if (curve[i] == value) {

				b = i;
			} else {

				// changes is indexed by the curve value, so values must lie in 0..257. A run's
				// midpoint is recorded only when a different value follows it.
				changes[value] = (a + b) / 2;

				value = curve[i];
				a = i;
				b = i;
			}
		}

		for (int i = 1; i < 254; i++) {

			if ((changes[i] == -1) && (changes[i - 1] != -1) && (changes[i + 1] != -1)) {
				changes[i] = (changes[i - 1]+changes[i + 1]) / 2;
			}
		}

		int c = 2;
		a = changes[0];
		b = changes[1];
		int val = 0;

		for (int i = 0; i < size(); i++) {

			// Between consecutive midpoints a and b, the output rises linearly by 256, starting at
			// 256 * (c - 2), and negative values become 0. A missing midpoint extends the ramp to
			// size().
			val = (int)(256.0 * (c - 2) + 256.0 * ((1.0 * i - a) / (1.0 * b - a)));

			if (val > 0) {

				data[i] = val;
			} else {

				data[i] = 0;
			}

			if (i >= b) {

				a = b;
				b = changes[c];

				if (b == -1) {

					b = size();
				}

				c++;
			}
		} // for each in curve

		return curve16;

	}
}
