// Stand-in for the MascotCapsule Micro3D v3 API (a phone's 3D renderer, not served by any registry):
// a vector of ints; unit vectors have length 4096.
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
	public int x, y, z;

	public Vector3D() {
	}

	public void set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	// Scales the vector to length 4096.
	public void unit() {
		double l = Math.sqrt((double)x * x + (double)y * y + (double)z * z) / 4096.0;
		x = (int)Math.floor(x / l + 0.5);
		y = (int)Math.floor(y / l + 0.5);
		z = (int)Math.floor(z / l + 0.5);
	}
}
