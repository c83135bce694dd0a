// Stand-in for the MascotCapsule Micro3D v3 API (a phone's 3D renderer, not served by any registry):
// the renderer; here it draws nothing.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	public Graphics3D() {
	}

	public void bind(Graphics g) {
	}

	public void release(Graphics g) {
	}

	public void flush() {
	}

	public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
	}

	public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect, int command, int count, int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
	}
}
