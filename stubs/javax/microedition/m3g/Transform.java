// Stand-in for the device's M3G (JSR-184), which no registry serves: a real row-major 4x4 matrix.
package javax.microedition.m3g;

public class Transform {
	private final float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = i % 5 == 0 ? 1.0F : 0.0F;
		}
	}

	public void set(Transform t) {
		System.arraycopy(t.m, 0, m, 0, 16);
	}

	public void set(float[] matrix) {
		if (matrix.length < 16) {
			throw new IllegalArgumentException();
		}
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void get(float[] matrix) {
		if (matrix.length < 16) {
			throw new IllegalArgumentException();
		}
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	/** this = this * t; t may be this. */
	public void postMultiply(Transform t) {
		multiply((float[]) t.m.clone());
	}

	public void postTranslate(float tx, float ty, float tz) {
		multiply(new float[] { 1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1 });
	}

	public void postScale(float sx, float sy, float sz) {
		multiply(new float[] { sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1 });
	}

	/** Rotates by angle degrees, counter-clockwise about the axis (x, y, z). */
	public void postRotate(float angle, float x, float y, float z) {
		float length = (float) Math.sqrt(x * x + y * y + z * z);
		if (angle == 0.0F) {
			return;
		}
		if (length == 0.0F) {
			throw new IllegalArgumentException();
		}
		x /= length;
		y /= length;
		z /= length;
		double radians = Math.toRadians(angle);
		float c = (float) Math.cos(radians), s = (float) Math.sin(radians), t = 1.0F - c;
		multiply(new float[] {
				t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
				t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
				t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
				0, 0, 0, 1 });
	}

	/** Multiplies each (x, y, z, w) quadruple in place by this matrix, with no divide by w. */
	public void transform(float[] vectors) {
		float[] v = new float[4];
		// A leftover of fewer than four floats is skipped here; M3G throws instead.
		for (int i = 0; i + 3 < vectors.length; i += 4) {
			for (int row = 0; row < 4; row++) {
				v[row] = m[row * 4] * vectors[i] + m[row * 4 + 1] * vectors[i + 1] + m[row * 4 + 2] * vectors[i + 2]
						+ m[row * 4 + 3] * vectors[i + 3];
			}
			System.arraycopy(v, 0, vectors, i, 4);
		}
	}

	private void multiply(float[] b) {
		float[] a = new float[16];
		System.arraycopy(m, 0, a, 0, 16);
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				m[row * 4 + col] = a[row * 4] * b[col] + a[row * 4 + 1] * b[4 + col] + a[row * 4 + 2] * b[8 + col]
						+ a[row * 4 + 3] * b[12 + col];
			}
		}
	}
}
