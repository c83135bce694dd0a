/*
 * Draws one textured point sprite through Effect3D, using Renderer3D's camera, layout and texture
 * slot 0. translate and resetTransform build up a local transform, which render combines with the
 * view matrix before drawing.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Sprite3D {
	private AffineTrans localTrans;
	private AffineTrans modelView;
	private int size;
	private int[] spriteParams;
	private int[] origin;
	private Effect3D effect;
	private Texture texture;

	public Sprite3D(int size, int u, int v, int width, int height) {
		this.size = size;
		texture = Renderer3D.getTexture(0);
		new Vector3D();
		modelView = new AffineTrans();
		localTrans = new AffineTrans();
		localTrans.setIdentity();
		spriteParams = new int[8];
		origin = new int[3];
		// Width and height both equal size, followed by the texture rectangle from (u, v) to (u +
		// width, v + height).
		spriteParams[0] = this.size;
		spriteParams[1] = this.size;
		spriteParams[2] = 0;
		spriteParams[3] = u;
		spriteParams[4] = v;
		spriteParams[5] = u + width;
		spriteParams[6] = v + height;
		spriteParams[7] = 0;
		effect = new Effect3D();
	}

	public final void render() {
		modelView.mul(Renderer3D.getViewTrans(), localTrans);
		FigureLayout layout = Renderer3D.getLayout();
		layout.setAffineTrans(modelView);
		Renderer3D.getGraphics3D().renderPrimitives(texture, 0, 0, layout, effect, 83898392, 1, origin, origin, spriteParams, origin);
	}

	public final void resetTransform() {
		localTrans.setIdentity();
	}

	public final void translate(float x, float y, float z) {
		// modelView serves as scratch here, since render overwrites it; the translation is
		// multiplied onto localTrans, so successive calls accumulate.
		modelView.setIdentity();
		modelView.m03 = (int)x;
		modelView.m13 = (int)y;
		modelView.m23 = (int)z;
		localTrans.mul(modelView);
	}
}
