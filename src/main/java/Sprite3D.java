import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Sprite3D {
	private AffineTrans localTrans;
	private AffineTrans modelView;
	private int cacheKey;
	private int[] vertexBuf;
	private int[] colorBuf;
	private Effect3D effect;
	private Texture texture;

	public Sprite3D(int cacheKey, int x, int y, int w, int h) {
		this.cacheKey = cacheKey;
		texture = Renderer3D.getTexture(0);
		new Vector3D();
		modelView = new AffineTrans();
		localTrans = new AffineTrans();
		localTrans.setIdentity();
		vertexBuf = new int[8];
		colorBuf = new int[3];
		vertexBuf[0] = this.cacheKey;
		vertexBuf[1] = this.cacheKey;
		vertexBuf[2] = 0;
		vertexBuf[3] = x;
		vertexBuf[4] = y;
		vertexBuf[5] = (x + w);
		vertexBuf[6] = (y + h);
		vertexBuf[7] = 0;
		effect = new Effect3D();
	}

	public final void render() {
		modelView.mul(Renderer3D.getViewTrans(), localTrans);
		FigureLayout layout;
		(layout = Renderer3D.getLayout()).setAffineTrans(modelView);
		Renderer3D.getGraphics3D().renderPrimitives(texture, 0, 0, layout, effect, 83898392, 1, colorBuf, colorBuf, vertexBuf, colorBuf);
	}

	public final void resetTransform() {
		localTrans.setIdentity();
	}

	public final void translate(float x, float y, float z) {
		modelView.setIdentity();
		modelView.m03 = (int)x;
		modelView.m13 = (int)y;
		modelView.m23 = (int)z;
		localTrans.mul(modelView);
	}
}
