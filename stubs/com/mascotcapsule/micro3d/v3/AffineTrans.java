// Stand-in for the MascotCapsule Micro3D v3 API (a phone's 3D renderer, not served by any registry):
// a 3x4 affine matrix, rotation part in 12-bit fixed point (4096 = 1.0), translation in world units.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
	public int m00, m01, m02, m03;
	public int m10, m11, m12, m13;
	public int m20, m21, m22, m23;

	public AffineTrans() {
	}

	public void setIdentity() {
		m00 = m11 = m22 = 4096;
		m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0;
	}

	// this = this * a
	public void mul(AffineTrans a) {
		mul(this, a);
	}

	// this = a * b (b applied first); either may be this
	public void mul(AffineTrans a, AffineTrans b) {
		int[] r = new int[12];
		int[] x = a.toArray();
		int[] y = b.toArray();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++) {
				long s = (long)x[i * 4] * y[j] + (long)x[i * 4 + 1] * y[4 + j] + (long)x[i * 4 + 2] * y[8 + j];
				r[i * 4 + j] = (int)((s + 2048) >> 12) + (j == 3 ? x[i * 4 + 3] : 0);
			}
		}
		m00 = r[0]; m01 = r[1]; m02 = r[2]; m03 = r[3];
		m10 = r[4]; m11 = r[5]; m12 = r[6]; m13 = r[7];
		m20 = r[8]; m21 = r[9]; m22 = r[10]; m23 = r[11];
	}

	private int[] toArray() {
		return new int[] { m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23 };
	}

	// The rotations set only the 3x3 part; angle in 4096ths of a full turn.
	public void rotationX(int angle) {
		setRotation(4096, 0, 0, angle);
	}

	public void rotationZ(int angle) {
		setRotation(0, 0, 4096, angle);
	}

	// axis: unit vector in 4096 fixed point
	public void setRotation(Vector3D axis, int angle) {
		setRotation(axis.x, axis.y, axis.z, angle);
	}

	private void setRotation(int ax, int ay, int az, int angle) {
		double x = ax / 4096.0, y = ay / 4096.0, z = az / 4096.0;
		double a = angle * Math.PI / 2048.0;
		double c = Math.cos(a), s = Math.sin(a), t = 1 - c;
		m00 = fix(t * x * x + c); m01 = fix(t * x * y - s * z); m02 = fix(t * x * z + s * y);
		m10 = fix(t * x * y + s * z); m11 = fix(t * y * y + c); m12 = fix(t * y * z - s * x);
		m20 = fix(t * x * z - s * y); m21 = fix(t * y * z + s * x); m22 = fix(t * z * z + c);
	}

	// View transform for a camera at position looking along look with up: camera x points right,
	// y down and z forward (the screen's axes), so points in front have z > 0.
	public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
		double[] f = norm(look.x, look.y, look.z);
		double[] r = norm(f[1] * up.z - f[2] * up.y, f[2] * up.x - f[0] * up.z, f[0] * up.y - f[1] * up.x);
		double[] d = { f[1] * r[2] - f[2] * r[1], f[2] * r[0] - f[0] * r[2], f[0] * r[1] - f[1] * r[0] };
		double px = position.x, py = position.y, pz = position.z;
		m00 = fix(r[0]); m01 = fix(r[1]); m02 = fix(r[2]);
		m03 = (int)Math.floor(-(r[0] * px + r[1] * py + r[2] * pz) + 0.5);
		m10 = fix(d[0]); m11 = fix(d[1]); m12 = fix(d[2]);
		m13 = (int)Math.floor(-(d[0] * px + d[1] * py + d[2] * pz) + 0.5);
		m20 = fix(f[0]); m21 = fix(f[1]); m22 = fix(f[2]);
		m23 = (int)Math.floor(-(f[0] * px + f[1] * py + f[2] * pz) + 0.5);
	}

	private static double[] norm(double x, double y, double z) {
		double l = Math.sqrt(x * x + y * y + z * z);
		return new double[] { x / l, y / l, z / l };
	}

	private static int fix(double v) {
		return (int)Math.floor(v * 4096.0 + 0.5);
	}
}
