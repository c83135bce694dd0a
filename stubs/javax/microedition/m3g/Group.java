// Stand-in for JSR-184 (Mobile 3D Graphics, not served by any registry): the Group that Renderer3D.init creates.
package javax.microedition.m3g;

public class Group {
	public Group() {
	}
}
