/*
 * Places one track object and draws it each frame according to its numeric type code. The
 * constructor picks model copies for the type and, for some types, fixes their transform once.
 * render reads the shared RaceScreen clock, per-index hit times and sprite table to animate spins,
 * pops, rings and fades. Type 50 has no model: it draws five waving blades from static geometry
 * that initStatics must build first, and updateGeometry rebuilds that geometry at most once per
 * clock value for all instances.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;

public final class TrackItem
{
	private int type;
	private int index;
	public float posX;
	public float posY;
	public float posZ;
	private float angle;
	private Model mainModel;
	private Model shadowModel;
	private Model auxModel;
	public boolean active;
	/**
	 * Blade base positions in units that initStatics multiplies by 400.
	 */
	private static int [][] bladeOffsets =
	{
		{  0,  0},
		{  1,  1},
		{  1, -1},
		{ -1, -1},
		{ -1,  1}
	};
	/**
	 * Blade directions that initStatics rescales to a length of about 360.
	 */
	private static int [][] bladeDirections =
	{
		{ 10 ,  5},
		{ 10 , -7},
		{-10 ,-10},
		{-10 , 13},
		{ 10 ,  8}
	};
	public TrackItem(int index, int type, float x, float y, float z, float angle)
	{
		this.type = type;
		this.index = index;
		this.active = false;
		this.posX = x;
		this.posY = y;
		this.posZ = z;
		this.angle = angle;
		Model model = null;
		// Only type 46 and types 66..95 are marked active, and their model is positioned once
		// here. Example: type 70 loads figure 70 - 66 + 301 = 305.
		switch(this.type)
		{
		case 46:
			model = Renderer3D.findFigure(410, 2, true);
			break;
		default:
			if(this.type >= 66 && this.type <= 95)
			{
				int figureId = this.type - 66 + 301;
				model = Renderer3D.findFigure(figureId, 3, true);
			}
			break;
		}
		if(model != null)
		{
			this.mainModel = model.copy();
			this.active = true;
			this.mainModel.translate(this.posX, this.posY, this.posZ);
			this.mainModel.rotate(angle, 0.0f, 0.0f, 1.0f);
		}
		switch(this.type)
		{
		case 1:
			this.mainModel = Renderer3D.findFigure(117, 2, true).copy();
			this.mainModel.translate(this.posX, this.posY, this.posZ + 0.0f);
			this.mainModel.rotate(angle, 0.0f, 0.0f, 1.0f);
			break;
		case 50:
			// Spreads the blade clusters over four headings: index 6 gives 6 & 3 = 2, and 2 * 0.25
			// = 0.5, which drawTransformed turns into a rotationZ of -2048.
			this.angle = (this.index & 3);
			this.angle *= 0.25f;
			break;
		case 6:
			this.mainModel = Renderer3D.findFigure(407, 2, true).copy();
			this.shadowModel = Renderer3D.findFigure(408, 2, true).copy();
			break;
		case 42:
			this.mainModel = Renderer3D.findFigure(402, 2, true).copy();
			this.shadowModel = Renderer3D.findFigure(414, 2, true).copy();
			this.auxModel = Renderer3D.findFigure(415, 2, true).copy();
			break;
		case 43:
			this.mainModel = Renderer3D.findFigure(403, 2, true).copy();
			this.shadowModel = Renderer3D.findFigure(404, 2, true).copy();
			this.auxModel = Renderer3D.findFigure(419, 2, true).copy();
			break;
		case 44:
			this.mainModel = Renderer3D.findFigure(401, 2, true).copy();
			this.shadowModel = Renderer3D.findFigure(416, 2, true).copy();
			break;
		case 45:
			this.mainModel = Renderer3D.findFigure(413, 2, true).copy();
			this.shadowModel = Renderer3D.findFigure(411, 2, true).copy();
			break;
		case 2:
		case 3:
			this.mainModel = Renderer3D.findFigure(118, 2, true).copy();
			// Types 2 and 3 keep this transform for every frame, because render draws them without
			// resetting it.
			this.mainModel.resetTransform();
			this.mainModel.translate(this.posX, this.posY, this.posZ);
			// The tile type under the item chooses a tilt of ±0.074 about the y or x axis; tile
			// type 3 also lifts the model by 31.
			switch(StageView.tileTypeAt(x, y))
			{
				case 5:
					this.mainModel.rotate( 0.074f, 0.0f, 1.0f, 0.0f);
					break;
				case 2:
					this.mainModel.rotate(-0.074f, 0.0f, 1.0f, 0.0f);
					break;
				case 3:
					this.mainModel.rotate( 0.074f, 1.0f, 0.0f, 0.0f);
					this.mainModel.translate(0.0f, 0.0f, 31.0f);
					break;
				case 4:
					this.mainModel.rotate(-0.074f, 1.0f, 0.0f, 0.0f);
					break;
				default:
					break;
			}
			if(this.type == 3)
				this.mainModel.translate(0.0f, 60.0f, 0.0f);
			this.mainModel.translate(0.0f, 0.0f, 0.0f);
			break;
		case 48:
			this.mainModel = Renderer3D.findFigure(409, 2, true).copy();
			this.shadowModel = Renderer3D.findFigure(408, 2, true).copy();
			break;
		case 49:
			this.mainModel = Renderer3D.findFigure(405, 2, true).copy();
			break;
		}
	}
	public final void render()
	{
		if(this.type == 50)
		{
			TrackItem.updateGeometry(RaceScreen.clock);
			// The subtraction happens before the shift, so this is half the time since the hit,
			// clamped to 0..1024. phase = remaining² >> 11 then runs from 512 at the hit down to 0
			// once 2048 ticks have passed.
			int elapsed = RaceScreen.clock - RaceScreen.getHitTimes()[this.index] >> 1;
			if(elapsed > 1024)
				elapsed = 1024;
			if(elapsed < 0)
				elapsed = 0;
			int remaining = 1024 - elapsed;
			int phase = remaining * remaining >> 11;
			// Flattens or stretches the blades vertically through drawTransformed's z scale,
			// reading sine entries 256..768.
			float heightScale = 1.0f - (1.3f * RaceScreen.sineTable[256 + phase]) / 1024.0f;
			TrackItem.drawTransformed(this.posX, this.posY, this.posZ, this.angle, heightScale);
		}
		if(this.mainModel != null)
			switch(this.type)
			{
			case 49:
				this.mainModel.resetTransform();
				this.mainModel.translate(this.posX, this.posY, this.posZ + 0.0f);
				// The spin phase is offset by twice the position, so neighbouring items do not
				// turn in step. The masked sum gives a value in [0, 1).
				this.mainModel.rotate((RaceScreen.clock + ((int)this.posX << 1) + ((int)this.posY << 1) & 0xFFF) / 4096.0f, 0.0f, 0.0f, 1.0f);
				this.mainModel.draw();
				break;
			case 1:
			{
				float fade = 1.0f;
				int elapsed = RaceScreen.clock - RaceScreen.getHitTimes()[this.index];
				// The fade applies only in race state 9. Elapsed 0..499 maps to 1.0 down to 0.501,
				// elapsed 500..999 maps to 0.5 up to 0.999, and it is then squared: elapsed 250
				// gives 0.75, then 0.5625.
				if(RaceScreen.state[4] == 9)
				{
					if(elapsed < 500)
						fade = (1000 - elapsed) / 1000.0f;
					else if(elapsed < 1000)
						fade = elapsed / 1000.0f;
					if(fade > 0.01)
						fade *= fade;
				}
				this.mainModel.resetTransform();
				this.mainModel.translate(this.posX, this.posY, this.posZ);
				this.mainModel.rotate((RaceScreen.clock + ((int)this.posX << 1) + ((int)this.posY << 1) & 0xFFF) / 4096.0f, 0.0f, 0.0f, 1.0f);
				// A hit time later than the clock gives a fade above 1, which stretches the model
				// rather than flattening it.
				if(fade != 1.0f)
					this.mainModel.scale(1.0f, 1.0f, fade);
				this.mainModel.draw();
				break;
			}
			case 6:
			case 48:
				// Drawn only while the sprite table still holds this type at this index.
				if(RaceScreen.getSprites()[this.index][0] != this.type)
					break;
				this.mainModel.resetTransform();
				this.mainModel.translate(this.posX, this.posY, this.posZ);
				this.mainModel.rotate((RaceScreen.clock + ((int)this.posX << 1) + ((int)this.posY << 1) & 0xFFF) / 4096.0f, 0.0f, 0.0f, 1.0f);
				this.mainModel.draw();
				if(this.shadowModel != null)
				{
					this.shadowModel.resetTransform();
					this.shadowModel.translate(this.posX, this.posY, this.posZ);
					// The shadow tilts the same way as the ground tile and then spins with the
					// main model.
					switch(StageView.tileTypeAt(this.posX, this.posY))
					{
						case 5:
							this.shadowModel.rotate( 0.074f, 0.0f, 1.0f, 0.0f);
							break;
						case 2:
							this.shadowModel.rotate(-0.074f, 0.0f, 1.0f, 0.0f);
							break;
						case 3:
							this.shadowModel.rotate( 0.074f, 1.0f, 0.0f, 0.0f);
							break;
						case 4:
							this.shadowModel.rotate(-0.074f, 1.0f, 0.0f, 0.0f);
							break;
						default:
							break;
					}
					this.shadowModel.rotate((RaceScreen.clock + ((int)this.posX << 1) + ((int)this.posY << 1) & 0xFFF) / 4096.0f, 0.0f, 0.0f, 1.0f);
					this.shadowModel.draw();
				}
				break;
			case 2:
			case 3:
				this.mainModel.draw();
				if(this.shadowModel != null)
				{
					this.shadowModel.resetTransform();
					this.shadowModel.translate(this.posX, this.posY, this.posZ + 50.0f);
					this.shadowModel.rotate((RaceScreen.clock + ((int)this.posX << 1) + ((int)this.posY << 1) & 0x7FF) / 2048.0f, 0.0f, 0.0f, 1.0f);
					this.shadowModel.scale(0.3f, 0.3f, 0.3f);
					this.shadowModel.draw();
				}
				break;
			case 42:
			{
				// While the sprite is present, only the spinning model is drawn, and the break
				// leaves the switch.
				if(RaceScreen.getSprites()[this.index][0] == this.type)
				{
					this.mainModel.resetTransform();
					this.mainModel.translate(this.posX, this.posY, this.posZ);
					this.mainModel.rotate((RaceScreen.clock + ((int)this.posX << 1) + ((int)this.posY << 1) & 0xFFF) / 4096.0f, 0.0f, 0.0f, 1.0f);
					this.mainModel.draw();
					break;
				}
				int elapsed = RaceScreen.clock - RaceScreen.getHitTimes()[this.index];
				if(this.auxModel != null && elapsed <= 200)
				{
					// The flash grows from 1.5 to 2.5 over the first 200 ticks after the hit.
					float flashScale = 1.5f + elapsed / 200.0f;
					this.auxModel.resetTransform();
					this.auxModel.translate(this.posX, this.posY, this.posZ + 20.0f);
					this.auxModel.scale(flashScale, flashScale, flashScale);
					this.auxModel.draw();
				}
				// The ring grows by one unit every 150 ticks: elapsed 150 gives 2.0. Past elapsed
				// 375 it exceeds 3.5 and nothing more is drawn.
				float ringScale = 1.0f + elapsed / 150.0f;
				if(ringScale > 3.5f)
					break;
				this.shadowModel.resetTransform();
				this.shadowModel.translate(this.posX, this.posY, this.posZ + 20.0f);
				this.shadowModel.scale(ringScale, ringScale, 1.0f);
				this.shadowModel.rotate((elapsed & 0x7FF) / 2048.0f, 0.0f, 0.0f, 1.0f);
				this.shadowModel.draw();
				break;
			}
			case 43:
				this.mainModel.resetTransform();
				this.mainModel.translate(this.posX, this.posY, this.posZ + 200.0f);
				this.mainModel.draw();
				this.shadowModel.resetTransform();
				this.shadowModel.translate(this.posX, this.posY, this.posZ + 200.0f);
				// The shadow model turns about the y axis once every 4096 ticks. The aux model
				// sits 200 back in y, is turned 0.25 about z and rolls about x every 1024 ticks.
				this.shadowModel.rotate((RaceScreen.clock & 0xFFF) / 4096.0f, 0.0f, 1.0f, 0.0f);
				this.shadowModel.draw();
				this.auxModel.resetTransform();
				this.auxModel.translate(this.posX, this.posY - 200.0f, this.posZ + 200.0f);
				this.auxModel.rotate(0.25f, 0.0f, 0.0f, 1.0f);
				this.auxModel.rotate((RaceScreen.clock & 0x3FF) / 1024.0f, 1.0f, 0.0f, 0.0f);
				this.auxModel.draw();
				break;
			case 44:
			{
				this.mainModel.resetTransform();
				this.mainModel.translate(this.posX, this.posY + 70.0f, this.posZ);
				this.mainModel.draw();
				// Counts down from 2047 to 0 every 2048 ticks, offset by position; the drop is
				// hidden while the count is 1600 or more.
				int cycle = 2047 - ((int)(RaceScreen.clock + this.posX + this.posY) & 0x7FF);
				if(cycle >= 1600)
					break;
				float progress = cycle / 2048.0f;
				float dropScale = progress * 0.5f + 0.5f;
				// 0.1953125 is 400/2048, so the drop travels 400 units over a cycle. Example:
				// cycle 1024 gives a scale of 0.75 and y = posY - 330.
				float dropY = this.posY - 200.0f - cycle * 0.1953125f + 70.0f;
				this.shadowModel.resetTransform();
				this.shadowModel.translate(this.posX, dropY, this.posZ + 100.0f);
				this.shadowModel.scale(dropScale, dropScale, dropScale);
				this.shadowModel.draw();
				break;
			}
			case 45:
			{
				int elapsed = RaceScreen.clock - RaceScreen.getHitTimes()[this.index];
				if(elapsed > 1024)
					elapsed = 1024;
				if(elapsed < 0)
					elapsed = 0;
				int remaining = 1024 - elapsed;
				// The same clamped curve as type 50 but on the full elapsed time. The model rises
				// by lift * 240, and the shadow, stretched in z by lift, appears only while lift
				// exceeds 0.1.
				int phase = remaining * remaining >> 11;
				float lift = -(RaceScreen.sineTable[256 + phase]) / 1024.0f;
				this.mainModel.resetTransform();
				this.mainModel.translate(this.posX, this.posY, this.posZ + lift * 240.0f);
				this.mainModel.draw();
				if(lift > 0.1f)
				{
					this.shadowModel.resetTransform();
					this.shadowModel.translate(this.posX, this.posY, this.posZ);
					this.shadowModel.scale(1.0f, 1.0f, lift);
					this.shadowModel.draw();
				}
				break;
			}
			case 46:
			{
				if(RaceScreen.getSprites()[this.index][0] != 46)
					break;
				int elapsed = RaceScreen.clock - RaceScreen.getHitTimes()[this.index];
				if(elapsed > 512)
					elapsed = 512;
				if(elapsed < 0)
					elapsed = 0;
				// Over 512 ticks, phase = remaining² >> 9 runs from 512 down to 0, and sine
				// entries 256..768 set the pulse scale.
				int remaining = 512 - elapsed;
				int phase = remaining * remaining >> 9;
				float pulse = RaceScreen.sineTable[256 + phase] / -2048.0f + 1.0f;
				this.mainModel.resetTransform();
				this.mainModel.translate(this.posX, this.posY, this.posZ);
				this.mainModel.scale(pulse, pulse, pulse);
				this.mainModel.draw();
				break;
			}
			default:
				// Other types draw the main model with the transform set in the constructor.
				if(this.mainModel != null)
					this.mainModel.draw();
			}			
	}
	public static void initStatics()
	{
		// A one-time guard: the loops below scale the tables in place, so a second run would scale
		// them again.
		if(TrackItem.vertexCoords != null)
			return;
		for(int i = 0; i < bladeOffsets.length; i++)
		{
			bladeOffsets[i][0] = (int)(400.0f * bladeOffsets[i][0]);
			bladeOffsets[i][1] = (int)(400.0f * bladeOffsets[i][1]);
		}
		for(int i = 0; i < bladeDirections.length; i++)
		{
			float dirX = bladeDirections[i][0];
			float dirY = bladeDirections[i][1];
			// Normalises each direction to a length of 360 and truncates. Example: (10, 5) has
			// length √125 ≈ 11.18, giving (321, 160).
			float invLength = 1.0f / (float)Math.sqrt(dirX * dirX + dirY * dirY);
			invLength *= 360.0f;
			dirX *= invLength;
			dirY *= invLength;
			bladeDirections[i][0] = (int)dirX;
			bladeDirections[i][1] = (int)dirY;
		}
		TrackItem.effect = new Effect3D();
		TrackItem.tempTransform = new AffineTrans();
		TrackItem.worldTransform = new AffineTrans();
		// 135 = 5 blades × 9 vertices × 3 coordinates. The second array holds two values per
		// vertex; the first stays 72 and updateGeometry overwrites every second value.
		TrackItem.vertexCoords = new int [135];
		TrackItem.textureCoords = new int [90];
		for(int i = 0; i < textureCoords.length; i += 2)
		{
			TrackItem.textureCoords[i + 0] = 72;
			TrackItem.textureCoords[i + 1] = 64 + (i * 5 & 0x1F);
		}
	}
	private static int [] vertexCoords = null;
	private static int [] textureCoords;
	private static int cachedClock = 0;
	// Rebuilds the five animated blades (15 triangles) for the given clock value.
	private static void updateGeometry(int clock)
	{
		// Several type 50 items render in the same frame with the same clock, so the shared
		// geometry is built once for all of them.
		if(TrackItem.cachedClock == clock)
			return;
		TrackItem.cachedClock = clock;
		short step = 140;
		int [] coords = TrackItem.vertexCoords;
		int [] data = TrackItem.textureCoords;
		int dataIndex = 0;
		for(int blade = 0; blade < 5; blade++)
		{
			// Five samples along each blade, 140 table steps apart and moving with the clock. The
			// difference is masked to 0..1023 before indexing, then the value is shifted down by 6
			// and 80 is added.
			int sn0 = (RaceScreen.sineTable[(blade * 5 + 0) * step - clock & 0x3FF] >> 6) + 64 + 16;
			int sn1 = (RaceScreen.sineTable[(blade * 5 + 1) * step - clock & 0x3FF] >> 6) + 64 + 16;
			int sn2 = (RaceScreen.sineTable[(blade * 5 + 2) * step - clock & 0x3FF] >> 6) + 64 + 16;
			int sn3 = (RaceScreen.sineTable[(blade * 5 + 3) * step - clock & 0x3FF] >> 6) + 64 + 16;
			int sn4 = (RaceScreen.sineTable[(blade * 5 + 4) * step - clock & 0x3FF] >> 6) + 64 + 16;
			// The samples are written in the vertex order of the blade's three triangles: 0,1,2 /
			// 1,3,2 / 2,3,4.
			data[dataIndex + 1] = sn0;
			dataIndex += 2;
			data[dataIndex + 1] = sn1;
			dataIndex += 2;
			data[dataIndex + 1] = sn2;
			dataIndex += 2;
			data[dataIndex + 1] = sn1;
			dataIndex += 2;
			data[dataIndex + 1] = sn3;
			dataIndex += 2;
			data[dataIndex + 1] = sn2;
			dataIndex += 2;
			data[dataIndex + 1] = sn2;
			dataIndex += 2;
			data[dataIndex + 1] = sn3;
			dataIndex += 2;
			data[dataIndex + 1] = sn4;
			dataIndex += 2;
		}
		int coordIndex = 0;
		for(int blade = 0; blade < 5; blade++)
		{
			short wave = RaceScreen.sineTable[blade * step - clock & 0x3FF];
			// Runs at half the clock rate. Squaring and shifting by 10 keeps the index within
			// 0..1023, and that entry is subtracted from 2300 to give the blade height.
			int phase = blade * (step + 20) - clock / 2 & 0x3FF;
			int height = phase * phase >> 10;
			height = 2300 - RaceScreen.sineTable[height];
			int baseX = TrackItem.bladeOffsets[blade][0];
			int baseY = TrackItem.bladeOffsets[blade][1];
			int dirX = TrackItem.bladeDirections[blade][0];
			int dirY = TrackItem.bladeDirections[blade][1];
			// The base edge is 1.5 times as wide as the raw offset ± direction; the shift floors,
			// so -963 >> 1 gives -482.
			coords[coordIndex++] = (baseX - dirX) * 3 >> 1;
			coords[coordIndex++] = (baseY - dirY) * 3 >> 1;
			coords[coordIndex++] = 0;
			int outerX = (baseX + dirX) * 3 >> 1;
			int outerY = (baseY + dirY) * 3 >> 1;
			// The mid-height corners lean along the blade direction by wave/1024 of its length.
			int tipAX = baseX - dirX + (wave * dirX >> 10);
			int tipAY = baseY - dirY + (wave * dirY >> 10);
			int tipAZ = height >> 1;
			int tipBX = baseX + dirX + (wave * dirX >> 10);
			int tipBY = baseY + dirY + (wave * dirY >> 10);
			int tipBZ = height >> 1;
			coords[coordIndex++] = outerX;
			coords[coordIndex++] = outerY;
			coords[coordIndex++] = 0;
			coords[coordIndex++] = tipAX;
			coords[coordIndex++] = tipAY;
			coords[coordIndex++] = tipAZ;
			coords[coordIndex++] = outerX;
			coords[coordIndex++] = outerY;
			coords[coordIndex++] = 0;
			coords[coordIndex++] = tipBX;
			coords[coordIndex++] = tipBY;
			coords[coordIndex++] = tipBZ;
			// The third triangle caps the blade with a point at full height over the base
			// position.
			coords[coordIndex++] = tipAX;
			coords[coordIndex++] = tipAY;
			coords[coordIndex++] = tipAZ;
			coords[coordIndex++] = tipAX;
			coords[coordIndex++] = tipAY;
			coords[coordIndex++] = tipAZ;
			coords[coordIndex++] = tipBX;
			coords[coordIndex++] = tipBY;
			coords[coordIndex++] = tipBZ;
			coords[coordIndex++] = baseX;
			coords[coordIndex++] = baseY;
			coords[coordIndex++] = height;
		}
	}
	private static Effect3D effect;
	private static AffineTrans tempTransform;
	private static AffineTrans worldTransform;
	/**
	 * Reduces the local axes by ten, scales z further by scale in 1/1024 steps (0.5 gives a
	 * multiplier of 512, halving m22), translates to x, y, z and applies the view. The z rotation
	 * is multiplied on last, so it acts on the vertices first, about the local axis.
	 */
	private static void drawTransformed(float x, float y, float z, float angle, float scale)
	{
		TrackItem.tempTransform.setIdentity();
		TrackItem.tempTransform.m00 /= 10;
		TrackItem.tempTransform.m11 /= 10;
		TrackItem.tempTransform.m22 /= 10;
		TrackItem.tempTransform.m22 = TrackItem.tempTransform.m22 * ((int)(scale * 1024f)) >> 10;
		TrackItem.tempTransform.m03 = (int)x;
		TrackItem.tempTransform.m13 = (int)y;
		TrackItem.tempTransform.m23 = (int)z;
		TrackItem.worldTransform.mul(Renderer3D.getViewTrans(), TrackItem.tempTransform);
		TrackItem.tempTransform.setIdentity();
		TrackItem.tempTransform.rotationZ((int)(-angle * 4096.0f));
		TrackItem.worldTransform.mul(TrackItem.tempTransform);
		Renderer3D.getLayout().setAffineTrans(TrackItem.worldTransform);
		Renderer3D.getGraphics3D().renderPrimitives(Renderer3D.getTexture(0), 0, 0, Renderer3D.getLayout(), TrackItem.effect, 50343936, 15, vertexCoords, textureCoords, textureCoords, textureCoords);
	}
}
