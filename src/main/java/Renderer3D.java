/*
 * Wraps a MascotCapsule micro3d Graphics3D for one fixed viewport. init sets up the caches, four
 * texture slots and the perspective layout, lookAt sets the camera matrix, and
 * bindGraphics/releaseGraphics bracket each frame's 3D drawing on an LCDUI Graphics. Figures and
 * their action tables are loaded from bundled resources into a shared cache. projectPoints maps
 * world points to the screen with the same camera and view, so 2D drawing can line up with
 * rendered figures. Texture slot 0 should be loaded before figures or sprites that use it are
 * created.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class Renderer3D {

	private static Texture[] textures;

	private static Graphics3D graphics3D;
	private static Hashtable figureCache;
	private static Hashtable effectCache;
	private static FigureLayout layout;
	private static AffineTrans viewTrans;
	private static Vector3D eye;
	private static Vector3D lookDir;
	private static Vector3D up;
	private static float fovDegrees;
	private static float aspectRatio;
	private static int viewTop;
	private static int viewWidth;
	private static int viewHeight;
	private static int viewSpan;

	private Renderer3D() {
	}

	public static final void init(int top, int bottomPadding, int viewWidth, int viewHeight) {
		figureCache = new Hashtable();
		effectCache = new Hashtable();
		new javax.microedition.m3g.Group();
		graphics3D = new Graphics3D();
		textures = new Texture[4];
		setupView(top, bottomPadding, viewWidth, viewHeight);
	}

	public static final void loadTexture(int index, int resourceId) {
		try {
			// The texture is read from a resource named by the id after a slash; a failing load
			// leaves the slot unchanged.
			textures[index] = new Texture("/" + resourceId, true);
		} catch (IOException e) {
		}
	}

	public static final Texture getTexture(int index) {
		return textures[index];
	}

	public static final Graphics3D getGraphics3D() {
		return graphics3D;
	}

	public static final void bindGraphics(Object g) {
		setFullClip(g);
		graphics3D.bind((javax.microedition.lcdui.Graphics)g);
	}

	/**
	 * Pending 3D work is flushed before release, and the clip is then restored to the full view.
	 */
	public static final void releaseGraphics(Object g) {
		graphics3D.flush();
		graphics3D.release((javax.microedition.lcdui.Graphics)g);
		((javax.microedition.lcdui.Graphics)g).setClip(0, 0, viewWidth, viewHeight);
	}

	public static final void flushGraphics() {
		graphics3D.flush();
	}

	public static final void loadFigure(int resourceId) {
		findFigure(0, resourceId, true);
	}

	// Resource layout: figure count, action count, then (key, length, data, texture flag) per figure
	// and (key, length, data) per action table.
	public static final Model findFigure(int id, int resourceId, boolean create) {
		// Figures are cached under the keys stored in the resource, not under resourceId, so one
		// load can serve many ids; a miss with create set reads the whole bundle and then looks id
		// up again. Read errors are swallowed: figures read before the error stay cached, and the
		// result may be null. A figure flagged 1 takes whatever textures[0] holds at load time.
		// Each action table is attached to the cached figure with the same key, if there is one.
		Model model = (Model)figureCache.get(new Integer(id));
		if (model == null && create) {
			try {
				DataInputStream in = null;
				try {
					in = new DataInputStream(GameMidlet.getInstance().getClass().getResourceAsStream(resourceId + ""));
				}
				catch (Throwable e) {
				}
				int models = in.readInt();
				int actions = in.readInt();

				for (int i = 0; i < models; i++) {
					int key = in.readInt();
					int len = in.readInt();
					byte[] data = new byte[len];
					in.readFully(data);
					Figure figure = new Figure(data);
					if (in.readByte() == 1) {
						figure.setTexture(textures[0]);
					}
					Model newModel = new Model(figure);
					figureCache.put(new Integer(key), newModel);
				}
				for (int i = 0; i < actions; i++) {
					int key = in.readInt();
					int len = in.readInt();
					byte[] data = new byte[len];
					in.readFully(data);
					ActionTable table = new ActionTable(data);
					Model existing = (Model)figureCache.get(new Integer(key));
					if (existing != null) {
						existing.actions = table;
					}
				}
				in.close();
			}
			catch (Throwable e) {
			}
			model = (Model)figureCache.get(new Integer(id));
		}
		return model;
	}

	public static final Sprite3D getSprite(int key, int size, int u, int v, int width, int height) {
		// The first call for a key fixes the sprite; later calls return it and ignore the other
		// arguments.
		Sprite3D effect = (Sprite3D)effectCache.get(new Integer(key));
		if (effect == null) {
			effect = new Sprite3D(size, u, v, width, height);
			effectCache.put(new Integer(key), effect);
		}
		return effect;
	}

	private static final void setupView(int top, int bottomPadding, int width, int height) {
		Renderer3D.viewTop = top;
		Renderer3D.viewWidth = width;
		Renderer3D.viewHeight = height;
		// With width 240, height 320, top 20 and bottomPadding 40, the span is 260, the layout
		// center is (120, 150) and the aspect ratio is 240 / 260. Here 150 equals top plus half
		// the span, the same center that projectPoints uses.
		viewSpan = height - top - bottomPadding;
		layout = new FigureLayout();
		layout.setCenter(viewWidth >> 1, viewHeight + top - bottomPadding >> 1);
		aspectRatio = (float) viewWidth / viewSpan;
		setFov(56.25F);
		viewTrans = new AffineTrans();
		eye = new Vector3D();
		lookDir = new Vector3D();
		up = new Vector3D();
	}

	private static void setFullClip(Object g) {
		((javax.microedition.lcdui.Graphics)g).setClip(0, 0, viewWidth, viewHeight);
	}

	/**
	 * Points are packed four floats each: x, y and z are replaced by screen x, screen y and view
	 * depth, and the fourth value is left alone. The rotation terms are scaled to floats, while
	 * the translation terms are used as they are.
	 */
	public static final void projectPoints(float[] points) {
		// matrix rotation parts are fixed point with 4096 as one
		float scale = 0.0002441406F;
		float m00 = viewTrans.m00 * scale;
		float m01 = viewTrans.m01 * scale;
		float m02 = viewTrans.m02 * scale;
		float m03 = viewTrans.m03;
		float m10 = viewTrans.m10 * scale;
		float m11 = viewTrans.m11 * scale;
		float m12 = viewTrans.m12 * scale;
		float m13 = viewTrans.m13;
		float m20 = viewTrans.m20 * scale;
		float m21 = viewTrans.m21 * scale;
		float m22 = viewTrans.m22 * scale;
		float m23 = viewTrans.m23;
		// The projection divides by view depth. With the default 56.25 degrees fovScale is 0.8, so
		// for width 240 a point with vx equal to vz lands at 0.8 * 240 + 120 = 312.
		float fovScale = 45.0F / fovDegrees;
		for (int i = 0; i < points.length; i += 4) {
			float x = points[i];
			float y = points[i + 1];
			float z = points[i + 2];
			float vx = m00 * x + m01 * y + m02 * z + m03;
			float vy = m10 * x + m11 * y + m12 * z + m13;
			float vz = m20 * x + m21 * y + m22 * z + m23;
			points[i] = fovScale * viewWidth * vx / vz + (viewWidth >> 1);
			points[i + 1] = fovScale * viewHeight / aspectRatio * vy / vz + (viewTop + (viewSpan >> 1));
			points[i + 2] = vz;
		}
	}

	private static void setFov(float degrees) {
		fovDegrees = degrees;
		// At 56.25 degrees the value is 262144 * 1.25 = 327680, passed as both perspective
		// extents.
		float focal = 262144.0F * fovDegrees / 45.0F;
		layout.setPerspective(64, 32767, (int)focal, (int)focal);
	}

	public static final FigureLayout getLayout() {
		return layout;
	}

	public static final AffineTrans getViewTrans() {
		return viewTrans;
	}

	public static final void lookAt(float eyeX, float eyeY, float eyeZ, float lookX, float lookY, float lookZ, float upX, float upY, float upZ) {
		// The look direction is normalized and stored as 4096-scaled integers. The up vector is
		// scaled but not normalized, and the eye position is truncated to integers.
		float invLength = 1.0F / (float)Math.sqrt(lookX * lookX + lookY * lookY + lookZ * lookZ);
		lookX *= invLength;
		lookY *= invLength;
		lookZ *= invLength;
		eye.set((int)eyeX, (int)eyeY, (int)eyeZ);
		lookDir.set((int)(lookX * 4096.0F), (int)(lookY * 4096.0F), (int)(lookZ * 4096.0F));
		up.set((int)(upX * 4096.0F), (int)(upY * 4096.0F), (int)(upZ * 4096.0F));
		viewTrans.lookAt(eye, lookDir, up);
	}
}
