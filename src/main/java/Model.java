/*
 * Wraps a Micro3D figure with a fixed-point affine transform that callers build with
 * resetTransform, translate, rotate and scale, then render through draw, which composes
 * Renderer3D's view transform, the model transform and a fixed X rotation. copyMatrix and
 * transformPoints read the same transform, turning its 4096-based terms into floats while passing
 * translation terms through unscaled. temp is scratch space overwritten by translate, rotate and
 * both draw methods, so it carries nothing between calls.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * 3D model wrapper around a Micro3D Figure. Holds a transform matrix, an
 * Effect3D and a fixed base rotation applied after the transform.
 */
public final class Model {
	private Vector3D axis;
	private AffineTrans baseRotation;
	private AffineTrans temp;
	/**
	 * Rotation and scale entries use 4096 as 1.0; the m03, m13 and m23 translation entries are
	 * plain integers.
	 */
	public AffineTrans transform;

	private Effect3D effect;

	private Figure figure;
	/**
	 * Nothing in this class assigns this table, so callers set it before calling setPose.
	 */
	public ActionTable actions;

	public Model(Object fig) {
		axis = new Vector3D();
		temp = new AffineTrans();
		transform = new AffineTrans();
		transform.setIdentity();

		// 3072 of a full turn of 4096, about the X axis
		baseRotation = new AffineTrans();
		baseRotation.setIdentity();
		baseRotation.rotationX(3072);

		figure = (Figure) fig;

		effect = new Effect3D();
	}

	/**
	 * Write the transform as a 4x4 row-major float matrix; the fixed-point
	 * rotation part is scaled by 1/4096.
	 */
	public final void copyMatrix(float[] dst) {
		dst[0] = (float) transform.m00 / 4096.0F;
		dst[1] = (float) transform.m01 / 4096.0F;
		dst[2] = (float) transform.m02 / 4096.0F;
		dst[3] = transform.m03;
		dst[4] = (float) transform.m10 / 4096.0F;
		dst[5] = (float) transform.m11 / 4096.0F;
		dst[6] = (float) transform.m12 / 4096.0F;
		dst[7] = transform.m13;
		dst[8] = (float) transform.m20 / 4096.0F;
		dst[9] = (float) transform.m21 / 4096.0F;
		dst[10] = (float) transform.m22 / 4096.0F;
		dst[11] = transform.m23;
		dst[12] = 0.0F;
		dst[13] = 0.0F;
		dst[14] = 0.0F;
		dst[15] = 1.0F;
	}

	/**
	 * Transform points in place by the transform matrix. Points are stored
	 * four floats apart; only the first three of each are changed.
	 */
	public final void transformPoints(float[] points) {
		float m00 = (float) transform.m00 / 4096.0F;
		float m01 = (float) transform.m01 / 4096.0F;
		float m02 = (float) transform.m02 / 4096.0F;
		float m03 = transform.m03;
		float m10 = (float) transform.m10 / 4096.0F;
		float m11 = (float) transform.m11 / 4096.0F;
		float m12 = (float) transform.m12 / 4096.0F;
		float m13 = transform.m13;
		float m20 = (float) transform.m20 / 4096.0F;
		float m21 = (float) transform.m21 / 4096.0F;
		float m22 = (float) transform.m22 / 4096.0F;
		float m23 = transform.m23;
		// Only x, y and z of each four-float point change. The length should be a multiple of four
		// so that i + 2 stays inside the array.
		for (int i = 0; i < points.length; i += 4) {
			float x = points[i + 0];
			float y = points[i + 1];
			float z = points[i + 2];
			points[i + 0] = m00 * x + m01 * y + m02 * z + m03;
			points[i + 1] = m10 * x + m11 * y + m12 * z + m13;
			points[i + 2] = m20 * x + m21 * y + m22 * z + m23;
		}
	}

	/**
	 * The copy shares the figure but starts with an identity transform, its own Effect3D and no
	 * action table.
	 */
	public final Model copy() {
		return new Model(figure);
	}

	public final void draw() {
		// The result is view times transform times baseRotation, so the base rotation acts on the
		// figure's vertices before the model transform does.
		temp.mul(Renderer3D.getViewTrans(), transform);
		temp.mul(baseRotation);
		FigureLayout layout = Renderer3D.getLayout();
		layout.setAffineTrans(temp);
		Renderer3D.getGraphics3D().renderFigure(figure, 0, 0, layout, effect);
	}
	
	public final void drawAgain() {
		temp.mul(Renderer3D.getViewTrans(), transform);
		temp.mul(baseRotation);
		FigureLayout layout = Renderer3D.getLayout();
		layout.setAffineTrans(temp);
		Renderer3D.getGraphics3D().renderFigure(figure, 0, 0, layout, effect);
	}

	public final void setPose(int p) {
		// Pose p selects frame p * 2000 of action 0; for example, p = 3 gives frame 6000.
		figure.setPosture(actions, 0, p * 2000);
	}

	public final void resetTransform() {
		transform.setIdentity();
	}

	public final void translate(float x, float y, float z) {
		temp.setIdentity();
		// Casting truncates fractions, so a translation of 1.9 moves by 1.
		temp.m03 = (int) x;
		temp.m13 = (int) y;
		temp.m23 = (int) z;
		transform.mul(temp);
	}

	public final void rotate(float angle, float x, float y, float z) {
		// The axis is scaled to fixed point before unit() normalizes it. An angle of 0.25 becomes
		// 1024, a quarter of a 4096 turn.
		axis.set((int) (x * 4096.0F), (int) (y * 4096.0F),
				(int) (z * 4096.0F));
		axis.unit();
		temp.setIdentity();
		temp.setRotation(axis, (int) (angle * 4096.0F));
		transform.mul(temp);
	}

	public final void scale(float x, float y, float z) {
		int sx = (int) (x * 4096.0F);
		// Scaling each column by its factor right-multiplies by a diagonal matrix and leaves
		// translation alone. For example, x = 0.5 gives sx = 2048, so an m00 of 4096 becomes 2048.
		transform.m00 = (transform.m00 * sx) >> 12;
		transform.m10 = (transform.m10 * sx) >> 12;
		transform.m20 = (transform.m20 * sx) >> 12;
		int sy = (int) (y * 4096.0F);
		transform.m01 = (transform.m01 * sy) >> 12;
		transform.m11 = (transform.m11 * sy) >> 12;
		transform.m21 = (transform.m21 * sy) >> 12;
		int sz = (int) (z * 4096.0F);
		transform.m02 = (transform.m02 * sz) >> 12;
		transform.m12 = (transform.m12 * sz) >> 12;
		transform.m22 = (transform.m22 * sz) >> 12;
	}
}
