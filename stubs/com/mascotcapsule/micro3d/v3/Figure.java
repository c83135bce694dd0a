// Stand-in for the MascotCapsule Micro3D v3 API (a phone's 3D renderer, not served by any registry):
// a model; keeps its data, texture and posture.
package com.mascotcapsule.micro3d.v3;

public class Figure {
	private byte[] data;
	private Texture texture;
	private ActionTable action;
	private int actionNo;
	private int frame;

	public Figure(byte[] data) {
		this.data = data;
	}

	public void setTexture(Texture texture) {
		this.texture = texture;
	}

	public void setPosture(ActionTable action, int actionNo, int frame) {
		this.action = action;
		this.actionNo = actionNo;
		this.frame = frame;
	}
}
