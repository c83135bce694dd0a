// Stand-in for the MascotCapsule Micro3D v3 API (a phone's 3D renderer, not served by any registry):
// the view layout; keeps its transform, screen center and perspective.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
	private AffineTrans trans;
	private int centerX, centerY;
	private int near, far, width, height;

	public FigureLayout() {
	}

	public void setAffineTrans(AffineTrans trans) {
		this.trans = trans;
	}

	public void setCenter(int x, int y) {
		centerX = x;
		centerY = y;
	}

	public void setPerspective(int near, int far, int width, int height) {
		this.near = near;
		this.far = far;
		this.width = width;
		this.height = height;
	}
}
