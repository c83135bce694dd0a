// Stand-in for the MascotCapsule Micro3D v3 API (a phone's 3D renderer, not served by any registry):
// a texture; checks that the named resource exists and keeps its name.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Texture {
	private String name;
	private boolean isModel;

	public Texture(String name, boolean isModel) throws IOException {
		InputStream in = Texture.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name);
		}
		in.close();
		this.name = name;
		this.isModel = isModel;
	}
}
