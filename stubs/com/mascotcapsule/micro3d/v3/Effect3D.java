// Stand-in for the MascotCapsule Micro3D v3 API (a phone's 3D renderer, not served by any registry):
// rendering effects (light, shading); the callers set none.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
	public Effect3D() {
	}
}
