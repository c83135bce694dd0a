// Stand-in for the MascotCapsule Micro3D v3 API (a phone's 3D renderer, not served by any registry):
// a model's animation table; keeps its data.
package com.mascotcapsule.micro3d.v3;

public class ActionTable {
	private byte[] data;

	public ActionTable(byte[] data) {
		this.data = data;
	}
}
