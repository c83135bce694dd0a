/*
 * Draws a 3D golf-course view: a horizon backdrop, a sky model, track items, the course geometry,
 * barrier markers, the ball with its shadow and aim dots, the golfer model, effects, and floating
 * score labels. Loading runs through onStageChange in phases 0 to 3; phase 1 must come before
 * phase 3, because phase 3 reads the camera zones and the hole position that the earlier phases
 * store. Each frame, update reads the ball position from the RaceScreen state array, moves the
 * camera, advances the golfer pose and steps the particles; render then draws everything in a
 * fixed back-to-front order. The camera path is chosen first by the state field and, while state
 * is -2, by cameraMode. Most inputs come from static RaceScreen data shared with the rest of the
 * program.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageView {
	/**
	 * Particle effects; update steps them in fixed 50 ms ticks and render draws them after the
	 * golfer.
	 */
	private ParticleLayers particles = new ParticleLayers();
	private RaceScreen game;
	private Image horizonImage;

	private Sprite3D ballSprite;
	private Sprite3D pathDotSprite;
	/**
	 * Ball position in world units, recomputed on each update from RaceScreen state entries 15 to
	 * 17.
	 */
	private float ballX, ballY, ballZ;

	private Model shadow;
	/**
	 * Chase distance behind the ball. zoomIn and zoomOut change it in steps of 50 within 400 to
	 * 1500, but only while state is -2. It also raises the chase camera quadratically.
	 */
	private float cameraDistance = 1000;
	/**
	 * View factor kept within 0.4 to 1.0. It scales the orbit radius in state 0 and the camera
	 * height in state -5.
	 */
	private float zoom;
	private float cameraX;

	private float cameraY;

	private float cameraZ;

	private float targetX;

	private float targetY;

	private float targetZ;
	/**
	 * Rows hold tile units, scaled by 120 to world units. Entry 0 is the camera x, entries 1 to 4
	 * are the bounds minX, minY, maxX, maxY, entry 5 is the camera y, and entry 6 is an unsigned
	 * height whose bits above 3 count 120-unit levels. Row 0 is the intro zone; zone searches
	 * start at row 1.
	 */
	private byte cameraZones[][];
	// orbit radius of the intro camera
	private float orbitRadius;
	// camera height above the orbit centre
	private float heightOffset;
	/**
	 * Row of cameraZones the mode-5 camera sits in; it starts at 1 on stage load.
	 */
	private int currentZone;

	/**
	 * Only read while state is -2, and when choosing whether the golfer and aim dots follow the
	 * ball.
	 */
	private int cameraMode;
	private int lastCameraMode;

	/**
	 * -4 is the intro blend, -2 follows cameraMode, 0 orbits zone 0, -5 is an overhead view and -3
	 * freezes the camera. Any other value falls to the default branch of updateCamera and is used
	 * as a cameraZones row index.
	 */
	public int state = -2;
	/**
	 * Clock value when camera mode 4 or golfer animation 3 started; bit 0x100 also picks the side
	 * of the mode-10 camera.
	 */
	private int modeStartTime;
	private TrackRenderer sceneRenderer;

	private Model sky;
	private TrackItem[] objects;

	private Model golferModel;
	private int currentGolfer = -1;

	private int golferAnimation;
	/**
	 * Animation time passed to setPose, together with a per-animation base offset.
	 */
	private int poseFrame;
	/**
	 * Reused homogeneous point (x, y, z, w) for transformPoints, so no array is allocated per
	 * frame.
	 */
	private float[] scratchVector = new float[4];
	private int topBarHeight;
	private int bottomBarHeight;
	private int groundColor;
	private int skyColor;
	/**
	 * Stays true from stage load until the next update, so render skips frames whose camera and
	 * ball are not yet computed.
	 */
	private boolean hidden = true;
	/**
	 * Clock value of the last bumper hit; the flash shows while less than 500 ms have passed since
	 * it.
	 */
	private int bumperHitTime = 0;
	private float bumperHitX = 0.0f;
	private float bumperHitY = 0.0f;
	private float bumperHitZ = 0.0f;
	private Model bumperFlash;
	// triangle (x/y pairs) from the hole toward the camera of its first zone, used to choose between the two zones around the hole
	private float[] holeTriangle;
	/**
	 * First zone, searching from row 1, whose bounds strictly contain the hole; 0 if none.
	 */
	private static int holeZone;
	/**
	 * Last later zone that also contains the hole; 0 if there is no second zone.
	 */
	private static int otherHoleZone;
	/**
	 * World position of the type-1 sprite, set by buildObjects and read by findHoleZones.
	 */
	private static float holeX;
	private static float holeY;
	/**
	 * Scratch point for projectPoints in drawBackground; after projection, entries 0 and 1 hold
	 * screen coordinates.
	 */
	public float[] screenPos = new float[4];
	/**
	 * Time the particles have been simulated up to; it moves forward in 50 ms steps.
	 */
	public int lastUpdateTime = 0;
	private float[] labelPos = new float[4];
	/**
	 * Per-sparkle rows: [0] fall speed, or -1 while idle; [1] start time in ms; [2] and [3] x and
	 * y offsets from the golfer.
	 */
	private static int[][] sparkleData;
	private static float[] sparkleAngles;
	private static final int[] sparkleColors = { 15536982, 16732585, 4102935, 4080253, 16752935 };
	/**
	 * Nine ints per sparkle, one triangle of three xyz vertices, for 25 sparkles.
	 */
	private static int[] sparkleVertices;
	private static int[] sparkleColorBuf;
	/**
	 * 36 points on a radius-20 circle at 10-degree steps, giving sparkle triangle corners.
	 */
	private static int[][] circleOffsets;
	/**
	 * Parallel to markerModels: each entry is the index of a marker piece in the stage's piece
	 * list, and it is used to look up RaceScreen.barriers.
	 */
	public int[] markedIndexes = null;
	public Model[] markerModels = null;

	/**
	 * Sets up the renderer to the screen size held in RaceScreen.state entries 2 and 3 (width,
	 * height), loads the shared texture and figure banks, creates the track renderer and fills the
	 * static sparkle tables.
	 */
	public StageView(RaceScreen game) {
		this.game = game;
		RandomUtil.init();
		this.topBarHeight = 0;
		// The top bar height is taken from the height of that image and used to clip the backdrop.
		this.topBarHeight = RaceScreen.loadImage(0x10006, 0).getHeight();
		this.bottomBarHeight = 0;
		Renderer3D.init(0, this.bottomBarHeight, RaceScreen.state[2], RaceScreen.state[3]);
		Renderer3D.loadTexture(0, 5);
		final int[] trackTextureIds = new int[] { 90, 117, 118, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 412, 413, 414, 415, 416, 417, 419 };
		Renderer3D.loadFigure(2);
		final int[] sparkleTextureIds = new int[] { 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318, 319, 320 };
		Renderer3D.loadFigure(3);
		final int[] effectTextureIds = new int[] { 800, 801, 804, 803, 802 };
		Renderer3D.loadFigure(4);
		Image.createImage(RaceScreen.state[2], RaceScreen.state[3]);
		this.sceneRenderer = new TrackRenderer();
		initSparkles();
	}

	/**
	 * The index is shared with RaceScreen's sprite list; sprites that built no item hold null and
	 * are ignored.
	 */
	public final void burstAtItem(final int index) {
		TrackItem gameObject;
		if ((gameObject = this.objects[index]) != null) {
			this.particles.spawnBurst(gameObject.posX, gameObject.posY, gameObject.posZ);
		}
	}

	public final void sparksAtItem(final int index) {
		TrackItem gameObject;
		if ((gameObject = this.objects[index]) != null) {
			this.particles.spawnSparks(gameObject.posX, gameObject.posY, gameObject.posZ);
		}
	}

	public final void sparksAtBall() {
		this.particles.spawnSparks(this.ballX, this.ballY, this.ballZ);
	}

	/**
	 * Stores the ball position and clock so drawBumperFlash can show a flash there for the next
	 * 500 ms, even after the ball moves on.
	 */
	public final void markBumperHit() {
		this.bumperHitX = this.ballX;
		this.bumperHitY = this.ballY;
		this.bumperHitZ = this.ballZ;
		this.bumperHitTime = RaceScreen.clock;
	}

	private void drawBumperFlash() {
		int elapsed;
		// The flash grows linearly; for example 250 ms after the hit gives scale 1.3 × (0.4 + 0.5)
		// = 1.17, and the range runs from 0.52 to just under 1.82.
		if ((elapsed = RaceScreen.clock - this.bumperHitTime) > 0 && elapsed < 500) {
			final float scale = 1.3f * (0.4f + elapsed / 500.0f);
			this.bumperFlash.resetTransform();
			// Raised 20 units so the flash sits above the ball's centre.
			this.bumperFlash.translate(this.bumperHitX, this.bumperHitY, this.bumperHitZ + 20.0f);
			this.bumperFlash.scale(scale, scale, 1.0f);
			this.bumperFlash.draw();
		}
	}

	/**
	 * Frees the track geometry and drops the item and zone tables; render and update need
	 * onStageChange to run again afterwards.
	 */
	public final void release() {
		this.sceneRenderer.release();
		this.objects = null;
		this.cameraZones = null;
		System.gc();
	}

	/**
	 * 8.533334 / 1024 is about 1/120, so this turns world units into tile indices; for example x =
	 * 250 gives 2133 >> 10 = 2.
	 */
	public static final int tileTypeAt(final float x, final float y) {
		return RaceScreen.getTileType((int) (8.533334f * x) >> 10, (int) (8.533334f * y) >> 10);
	}

	private final void loadSky() {
		this.sky = Renderer3D.findFigure(800, 4, false);
	}

	/**
	 * Must run before the first render, because drawBall uses the ball and path-dot sprites and
	 * the shadow.
	 */
	private final void loadModels(final int stage) {
		this.ballSprite = Renderer3D.getSprite(900, 60, 128, 64, 31, 31);
		this.pathDotSprite = Renderer3D.getSprite(901, 60, 224, 128, 31, 31);
		this.shadow = Renderer3D.findFigure(90, 2, true);
		TrackItem.initStatics();
		this.particles.initialize();
		this.loadSky();
		this.skyColor = 433647;
		this.groundColor = 8762685;
		this.horizonImage = ResourceLoader.loadImage(131115);
		if (this.sky != null) {
			this.sky.resetTransform();
			// Fixed placement of the sky model, in world units.
			this.sky.translate(3600.0f, 3600.0f, 0.0f);
		}
	}

	/**
	 * Builds one TrackItem per RaceScreen sprite, keeping the same index so burstAtItem and
	 * drawLabels can look items up by sprite index. Sprite row entries: [0] type, [1] and [2]
	 * position in 60-unit steps, [3] level in its bits above 3, and [4] a value divided by 256.
	 * Types not listed get null.
	 */
	private void buildObjects(final int stage) {
		final byte[][] sprites = RaceScreen.getSprites();
		this.objects = new TrackItem[sprites.length];
		for (int i = 0; i < sprites.length; ++i) {
			switch (sprites[i][0]) {
				case 1: {
					// Type 1 records the hole position and then falls through, so it also becomes
					// an item.
					holeX = sprites[i][1] * 120.0f / 2.0f + 60.0f;
					holeY = sprites[i][2] * 120.0f / 2.0f + 60.0f;
				}
				case 2:
				case 3:
				case 6:
				case 42:
				case 43:
				case 44:
				case 45:
				case 46:
				case 48:
				case 49:
				case 50:
				case 66:
				case 67:
				case 68:
				case 69:
				case 70:
				case 71:
				case 72:
				case 73:
				case 74:
				case 75:
				case 76:
				case 77:
				case 78:
				case 79:
				case 80:
				case 81:
				case 82:
				case 83:
				case 84:
				case 85:
				case 86:
				case 87:
				case 88:
				case 89:
				case 90:
				case 91:
				case 92:
				case 93:
				case 94:
				case 95: {
					// Positions are cell centres; for example a sprite x of 4 gives 4 × 60 + 60 =
					// 300.
					float x = sprites[i][1] * 120.0f / 2.0f + 60.0f;
					float y = sprites[i][2] * 120.0f / 2.0f + 60.0f;
					// Type 45 sits a further half step along both axes.
					if (sprites[i][0] == 45) {
						x += 60.0f;
						y += 60.0f;
					}
					int level = sprites[i][3] >> 3;
					// Types 2 and 3 ignore the level and stay on the terrain.
					if (sprites[i][0] == 3 || sprites[i][0] == 2) {
						level = 0;
					}
					// Terrain is sampled at the cell corner, 60 units back on each axis, and each
					// level adds 120 units.
					final float z = terrainHeight(x - 60.0f, y - 60.0f) + level * 120.0f;
					this.objects[i] = new TrackItem(i, sprites[i][0], x, y, z, sprites[i][4] * 0.00390625f);
					break;
				}
				default: {
					this.objects[i] = null;
					break;
				}
			}
		}
	}

	/**
	 * Loading runs in steps by phase: 0 picks the golfer model, 1 stores camera zones and builds
	 * the track, 2 loads the models, and 3 places items, finds the hole zones and starts the intro
	 * camera.
	 */
	public final void onStageChange(final byte[][] pieces, final byte[][] tiles, final byte[][] segments, final int stage, final int variant, final int phase) {
		switch (phase) {
			case 0: {
				// The golfer model is reloaded only when the variant changes; the old reference is
				// dropped and collected first so two models are not held at once.
				if (this.currentGolfer != variant) {
					this.golferModel = null;
					System.gc();
					switch (this.currentGolfer = variant) {
						case 1: {
							this.golferModel = Renderer3D.findFigure(71, 0, true);
							break;
						}
						case 2: {
							this.golferModel = Renderer3D.findFigure(73, 1, true);
							break;
						}
					}
				}
				break;
			}
			case 1: {
				this.cameraZones = segments;
				this.currentZone = 1;
				final byte[] first = this.cameraZones[0];
				// minX + maxX − 2·cameraX is twice the distance from the zone-0 camera to the
				// bounds centre. For example a camera at (2, 2) with bounds 4..8 on both axes
				// gives spans of 8 and 8; half of sqrt(128) is about 5.66 tiles, or about 679
				// units.
				final int spanX = first[1] + first[3] - 2 * first[0];
				final int spanY = first[2] + first[4] - 2 * first[5];
				this.orbitRadius = 0.5f * (float) Math.sqrt(spanX * spanX + spanY * spanY) * 120.0f;
				int height;
				// The byte is read as unsigned, so -16 becomes 240; 240 >> 3 is 30 levels, or 3600
				// units.
				if ((height = first[6]) < 0) {
					height = 256 + height;
				}
				this.heightOffset = 120.0f * (height >> 3);
				// Marker pieces are removed before the track renderer gets the list, so they are
				// drawn only as separate marker models.
				final byte[][] remaining = this.extractMarkers(pieces);
				this.sceneRenderer.load(remaining, tiles, RaceScreen.getSprites());
				break;
			}
			case 2: {
				this.loadModels(stage);
				break;
			}
			case 3: {
				// buildObjects must come first, because it sets holeX and holeY for findHoleZones.
				// updateCamera needs the zones stored in phase 1.
				this.buildObjects(stage);
				this.findHoleZones();
				this.updateCamera();
				System.currentTimeMillis();
				this.golferAnimation = 0;
				this.hidden = true;
				this.state = -4;
				this.zoom = 0.6f;
				// With the clock at zero or more, the elapsed time is at least 500, so no flash
				// appears until markBumperHit is called.
				this.bumperHitTime = -500;
				this.bumperHitX = 0.0f;
				this.bumperHitY = 0.0f;
				this.bumperHitZ = 0.0f;
				this.bumperFlash = Renderer3D.findFigure(414, 2, false);
				break;
			}
		}
	}

	/**
	 * For the zone containing the hole, builds a triangle whose apex is at the hole and whose base
	 * lies 1000 units toward that zone's camera and is 500 units wide. updateZone uses it to swap
	 * to the second zone when the golfer stands between the hole and the first zone's camera.
	 */
	private final void findHoleZones() {
		holeZone = 0;
		otherHoleZone = 0;
		for (int i = 1; i < this.cameraZones.length; ++i) {
			final byte[] segment = this.cameraZones[i];
			final float minX = 120.0f * segment[1];
			final float maxX = 120.0f * segment[3];
			final float minY = 120.0f * segment[2];
			final float maxY = 120.0f * segment[4];
			// Strict bounds here, whereas updateZone uses inclusive ones.
			if (holeX > minX && holeX < maxX && holeY > minY && holeY < maxY) {
				final float zoneCameraX = 120.0f * this.cameraZones[i][0];
				final float zoneCameraY = 120.0f * this.cameraZones[i][5];
				final float dx = zoneCameraX - holeX;
				final float dy = zoneCameraY - holeY;
				final float invLength = 1.0f / (float) Math.sqrt(dx * dx + dy * dy);
				final float dirX = dx * invLength;
				final float dirY = dy * invLength;
				final float sideX = -dirY;
				final float sideY = dirX;
				final float[] triangle = new float[6];
				triangle[0] = holeX;
				triangle[1] = holeY;
				triangle[2] = holeX + dirX * 1000.0f + sideX * 250.0f;
				triangle[3] = holeY + dirY * 1000.0f + sideY * 250.0f;
				triangle[4] = holeX + dirX * 1000.0f - sideX * 250.0f;
				triangle[5] = holeY + dirY * 1000.0f - sideY * 250.0f;
				if (holeZone == 0) {
					holeZone = i;
					this.holeTriangle = triangle;
				}
				else {
					otherHoleZone = i;
				}
			}
		}
	}

	/**
	 * Samples the height map at tile-scaled coordinates, drops 3 fraction bits and scales by
	 * 0.1171875, which is 120/1024.
	 */
	public static final float terrainHeight(final float x, final float y) {
		return (RaceScreen.getHeightAt((int) (x * 8.533334f), (int) (y * 8.533334f)) >> 3) * 0.1171875f;
	}

	/**
	 * Animation 3 timestamps the swing; 4 and 5 set their starting frames. A request for 0 is
	 * ignored while the swing runs, because the swing returns itself to 0 when it ends.
	 */
	public final void setGolferAnimation(final int golferAnimation) {
		if (golferAnimation == 3) {
			this.modeStartTime = RaceScreen.clock;
		}
		if (golferAnimation == 4) {
			this.poseFrame = 3400;
		}
		if (golferAnimation == 5) {
			this.poseFrame = 6600;
		}
		if (golferAnimation == 0 && this.golferAnimation == 3) {
			return;
		}
		this.golferAnimation = golferAnimation;
	}

	/**
	 * Mode 4 records its start so updateCamera can switch to mode 5 after 800 ms; mode 5 picks its
	 * zone at once.
	 */
	public final void setCameraMode(final int cameraMode) {
		this.cameraMode = cameraMode;
		if (this.cameraMode != this.lastCameraMode) {
			this.lastCameraMode = this.cameraMode;
		}
		switch (this.cameraMode) {
			case 4: {
				this.modeStartTime = RaceScreen.clock;
				break;
			}
			case 5: {
				this.updateZone();
				break;
			}
		}
	}

	/**
	 * A request of -1 moves 0 to -5, moves -5 to -2 with a fresh zone, and moves any other state
	 * to 0. Entering 0 or -5 resets zoom to 0.6. Any other request is stored as is.
	 */
	public final void setState(final int state) {
		if (state == -1) {
			if (this.state == 0) {
				this.zoom = 0.6f;
				this.state = -5;
				return;
			}
			if (this.state == -5) {
				this.state = -2;
				this.updateZone();
				return;
			}
			this.zoom = 0.6f;
			this.state = 0;
			return;
		}
		this.state = state;
	}

	/**
	 * Without a horizon image, the whole screen is filled with the ground colour.
	 */
	private void drawBackground(final Graphics graphics) {
		if (this.horizonImage != null) {
			final float dx = this.targetX - this.cameraX;
			final float dy = this.targetY - this.cameraY;
			// Components under 0.001 count as zero when taking the horizontal view direction.
			final float invLength = 1.0f / (float) Math.sqrt(((Math.abs(dx) < 0.001f) ? 0.0f : (dx * dx)) + ((Math.abs(dy) < 0.001f) ? 0.0f : (dy * dy)));
			final float dirX = dx * invLength;
			final float dirY = dy * invLength;
			final int width = this.horizonImage.getWidth();
			final int height = this.horizonImage.getHeight();
			// the horizon strip scrolls with the view heading
			final int tiles = ResourceLoader.getWidth() * 6 / width;
			final float heading = 1.0f - RandomUtil.angleOf(dirX, dirY);
			// The strip's x offset follows the heading, so turning the camera scrolls the
			// backdrop.
			int x = (int) (heading * tiles * width);
			// A point 10000 units ahead, at height -400, is projected; its screen y becomes the
			// horizon line.
			this.screenPos[0] = dirX * 10000.0f + this.targetX;
			this.screenPos[1] = dirY * 10000.0f + this.targetY;
			this.screenPos[2] = -400.0f;
			this.screenPos[3] = 1.0f;
			Renderer3D.projectPoints(this.screenPos);
			final int horizonY = (int) this.screenPos[1];
			// Steps the start left until it is at or before the screen edge, so the tiles that
			// follow cover the full width.
			for (; x > 0; x -= width) {}
			final int screenWidth = RaceScreen.state[2];
			graphics.setClip(0, this.topBarHeight, screenWidth, RaceScreen.state[3] - this.bottomBarHeight);
			for (; x < screenWidth; x += width) {
				// Anchor 36 is BOTTOM | LEFT, so the image's bottom edge sits on the horizon line.
				graphics.drawImage(this.horizonImage, x, horizonY, 36);
			}
			int skyHeight;
			// Above the strip, from the top bar down to the image's top edge, is filled with the
			// sky colour.
			if ((skyHeight = horizonY - height - this.topBarHeight) >= 0) {
				graphics.setColor(this.skyColor);
				graphics.fillRect(0, this.topBarHeight, RaceScreen.state[2], skyHeight + 0);
			}
			int groundHeight;
			if ((groundHeight = RaceScreen.state[3] - horizonY) >= 0) {
				graphics.setColor(this.groundColor);
				graphics.fillRect(0, horizonY, RaceScreen.state[2], groundHeight);
			}
			graphics.setClip(0, 0, screenWidth, RaceScreen.state[3]);
			return;
		}
		graphics.setColor(this.groundColor);
		graphics.fillRect(0, 0, RaceScreen.state[2], RaceScreen.state[3]);
	}

	/**
	 * Keeps poseFrame in step with golferAnimation and sets the matching pose on the golfer model
	 * once per update.
	 */
	private final void updateGolferPose(final int keys) {
		final int[] state = RaceScreen.getState();
		switch (this.golferAnimation) {
			case 0: {
				if (this.poseFrame != 0 || this.poseFrame != 500 || this.poseFrame != 1000) {
					// Moves the frame 25 at a time toward the nearest of 0, 500 or 1000; for
					// example 600 steps down to 500 and 800 steps up to 1000.
					if (this.poseFrame > 500) {
						if (this.poseFrame > 750) {
							this.poseFrame = Math.min(this.poseFrame += 25, 1000);
						}
						else {
							this.poseFrame = Math.max(this.poseFrame -= 25, 500);
						}
					}
					else if (this.poseFrame > 250) {
						this.poseFrame = Math.min(this.poseFrame += 25, 500);
					}
					else {
						this.poseFrame = Math.max(this.poseFrame -= 25, 0);
					}
					this.golferModel.setPose(2200 + this.poseFrame);
				}
				else {
					this.poseFrame = 0;
					this.golferModel.setPose(6600);
				}
				// On reaching 500 or 1000 the frame is reset to 0.
				if (this.poseFrame == 500 || this.poseFrame == 1000) {
					this.poseFrame = 0;
					return;
				}
				break;
			}
			case 1: {
				// Wraps the frame into 0..999 before use.
				if (this.poseFrame >= 1000) {
					this.poseFrame = 0;
				}
				if (this.poseFrame < 0) {
					this.poseFrame += 1000;
				}
				this.golferModel.setPose(2200 + this.poseFrame);
				// Key bits 0x40 and 0x80 move the frame back or forward 25 for the next update.
				if ((keys & 0x40) != 0x0) {
					this.poseFrame -= 25;
					return;
				}
				if ((keys & 0x80) != 0x0) {
					this.poseFrame += 25;
					return;
				}
				break;
			}
			case 2: {
				// State entry 8, in the range 0 to 1025, maps to frames 1000 down to 0; for
				// example 512 gives 1000 − 500 = 500.
				this.poseFrame = 1000 - state[8] * 1000 / 1025;
				this.golferModel.setPose(0 + this.poseFrame);
				break;
			}
			case 3: {
				int swingTime;
				// The swing runs forward for state[6] ms and then mirrors back. For example, with
				// state[6] = 600 and 700 ms elapsed, time becomes 500 and the frame 1000 + 487 =
				// 1487.
				if ((swingTime = RaceScreen.clock - this.modeStartTime) > state[6]) {
					swingTime = (state[6] << 1) - swingTime;
				}
				// When the mirrored time falls below zero, the swing ends and the idle animation
				// returns.
				if (swingTime < 0) {
					this.poseFrame = 0;
					this.golferAnimation = 0;
					this.golferModel.setPose(2200);
					return;
				}
				this.poseFrame = 1000 + swingTime * 1000 / 1025;
				this.golferModel.setPose(0 + this.poseFrame);
				break;
			}
			case 4: {
				// Plays forward from 3400 and holds at 6600.
				this.poseFrame = Math.min(6600, this.poseFrame);
				this.golferModel.setPose(this.poseFrame);
				this.poseFrame += 25;
				break;
			}
			case 5: {
				// Plays forward from 6600 and holds at 12600.
				this.poseFrame = Math.min(12600, this.poseFrame);
				this.golferModel.setPose(this.poseFrame);
				this.poseFrame += 25;
				break;
			}
		}
	}

	/**
	 * Must run before render for each frame; render draws nothing until the first call.
	 */
	public final void update(final int lastUpdateTime, final int keys) {
		final int[] state = RaceScreen.getState();
		// The intro ends on any of the key bits 0x4C0, or once the clock passes 8000.
		if (this.state == -4 && ((keys & 0x4C0) != 0x0 || RaceScreen.clock > 8000)) {
			this.setState(-2);
		}
		// State positions are scaled by 0.1171875 (120/1024); height also drops 3 fraction bits
		// and is lifted 30 units.
		this.ballX = state[15] * 1.0f * 0.1171875f + 0.0f;
		this.ballY = state[16] * 1.0f * 0.1171875f + 0.0f;
		this.ballZ = 30.0f + 0.0f + (state[17] >> 3) * 1.0f * 0.1171875f;
		this.updateCamera();
		this.updateGolferPose(keys);
		int elapsed;
		// If the time went backwards, the particle clock restarts from now.
		if ((elapsed = lastUpdateTime - this.lastUpdateTime) < 0) {
			this.lastUpdateTime = lastUpdateTime;
		}
		// The catch-up is capped, so a long stall runs at most two 50 ms particle steps; the rest
		// of the time is dropped.
		if (elapsed > 150) {
			this.lastUpdateTime = lastUpdateTime - 150;
		}
		while (lastUpdateTime - this.lastUpdateTime > 50) {
			this.particles.advance();
			this.lastUpdateTime += 50;
		}
		this.hidden = false;
	}

	/**
	 * When RaceScreen.state[4] is 9, 10 or 15, the ball, shadow and aim dots are skipped; only the
	 * pending drawing is flushed.
	 */
	private final void drawBall() {
		if (RaceScreen.state[4] == 9 || RaceScreen.state[4] == 15 || RaceScreen.state[4] == 10) {
			Renderer3D.flushGraphics();
			return;
		}
		this.shadow.resetTransform();
		// The shadow sits 10 units above the terrain under the ball and is tilted on sloped tile
		// types 2 to 5.
		this.shadow.translate(this.ballX, this.ballY, terrainHeight(this.ballX, this.ballY) + 10.0f);
		switch (tileTypeAt(this.ballX, this.ballY)) {
			case 2: {
				this.shadow.rotate(-0.074f, 0.0f, 1.0f, 0.0f);
				break;
			}
			case 3: {
				this.shadow.rotate(0.074f, 1.0f, 0.0f, 0.0f);
				break;
			}
			case 4: {
				this.shadow.rotate(-0.074f, 1.0f, 0.0f, 0.0f);
				break;
			}
			case 5: {
				this.shadow.rotate(0.074f, 0.0f, 1.0f, 0.0f);
				break;
			}
		}
		this.shadow.draw();
		// The shadow is flushed before the ball sprite so it ends up underneath.
		Renderer3D.flushGraphics();
		this.ballSprite.resetTransform();
		this.ballSprite.translate(this.ballX, this.ballY, this.ballZ);
		this.ballSprite.render();
		switch (this.cameraMode) {
			case 0:
			case 1: {
				final int[][] trail;
				if ((trail = this.game.predictedPath) != null) {
					// The number of aim dots comes from the powerScale row chosen by
					// RaceScreen.state[36]; trail points use the same scaling as the ball.
					final int index = RaceScreen.state[36];
					final int count = RaceScreen.powerScale[index][0];
					for (int i = 0; i < count; ++i) {
						final float pointX = 0.0f + 0.1171875f * trail[i][0];
						final float pointY = 0.0f + 0.1171875f * trail[i][1];
						final float pointZ = 30.0f + 0.0f + (trail[i][2] >> 3) * 1.0f * 0.1171875f;
						this.pathDotSprite.resetTransform();
						this.pathDotSprite.translate(pointX, pointY, pointZ);
						this.pathDotSprite.render();
					}
				}
				break;
			}
		}
	}

	/**
	 * Draws the golfer alone for a selection screen, slowly spinning. Variants other than 1 and 2
	 * draw nothing.
	 */
	public final void drawPreview(final int time, final int variant, final Object graphics) {
		switch (variant) {
			case 1: {
				this.golferModel = Renderer3D.findFigure(71, 0, true);
				break;
			}
			case 2: {
				this.golferModel = Renderer3D.findFigure(73, 1, true);
				break;
			}
			default: {
				return;
			}
		}
		this.currentGolfer = variant;
		// Loops the pose over frames 6600 to 12599.
		this.golferModel.setPose(time % 6000 + 6600);
		Renderer3D.bindGraphics((Graphics) graphics);
		final int screenHeight = ResourceLoader.getHeight();
		// For example, a screen height of 320 with a title height of 40 gives (192 − 40) / 160 =
		// 0.95.
		final float scale = 1.0f * (screenHeight * 9 / 15 - ResourceLoader.getTitleHeight() - 0) / (screenHeight >> 1);
		// The eye is lowered as the title grows; for example 900 − 40 × 1800 / 320 = 675.
		Renderer3D.lookAt(0.0f, -1800.0f, 900 - ResourceLoader.getTitleHeight() * 1800 / screenHeight, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f);
		this.golferModel.resetTransform();
		// (time >>> 2 & 0xFFF) / 4096 makes one full turn every 16384 ms.
		this.golferModel.rotate((time >>> 2 & 0xFFF) / 4096.0f, 0.0f, 0.0f, 1.0f);
		this.golferModel.rotate(0.25f, 1.0f, 0.0f, 0.0f);
		this.golferModel.scale(scale, scale, scale);
		this.golferModel.draw();
		Renderer3D.releaseGraphics((Graphics) graphics);
	}

	/**
	 * In modes 0 and 1 the golfer is placed beside the ball, facing the heading held in state[7].
	 * Other modes draw the model with the transform it already has.
	 */
	private final void drawGolfer() {
		switch (this.cameraMode) {
			case 0:
			case 1: {
				this.golferModel.resetTransform();
				final float heading = RaceScreen.getState()[7] / 1024.0f;
				this.golferModel.translate(this.ballX, this.ballY, this.ballZ);
				this.golferModel.rotate(heading + 0.75f, 0.0f, 0.0f, 1.0f);
				// Offset in the rotated frame, so the golfer keeps the same place relative to the
				// aim direction.
				this.golferModel.translate(-150.0f, -50.0f, 0.0f);
				this.golferModel.rotate(0.25f, 1.0f, 0.0f, 0.0f);
				this.golferModel.rotate(0.25f, 0.0f, 1.0f, 0.0f);
				break;
			}
		}
		this.golferModel.draw();
	}

	/**
	 * Draw order: backdrop, sky, active items, course geometry, markers, inactive items, ball,
	 * golfer, flash, particles and sparkles. Items are walked from the last index down.
	 */
	public final void render(final Object graphics) {
		if (this.hidden) {
			return;
		}
		try {
			Renderer3D.bindGraphics(graphics);
			this.drawBackground((Graphics) graphics);
			if (this.sky != null) {
				this.sky.draw();
				Renderer3D.flushGraphics();
			}
			for (int i = this.objects.length - 1; i >= 0; --i) {
				if (this.objects[i] != null && this.objects[i].active) {
					this.objects[i].render();
				}
			}
			this.sceneRenderer.render(Renderer3D.getGraphics3D(), Renderer3D.getLayout(), Renderer3D.getViewTrans(), (int) this.cameraX, (int) this.cameraY, (int) this.cameraZ);
			this.drawMarkers();
			for (int j = this.objects.length - 1; j >= 0; --j) {
				if (this.objects[j] != null && !this.objects[j].active) {
					this.objects[j].render();
				}
			}
			this.drawBall();
			this.drawGolfer();
			this.drawBumperFlash();
			this.particles.render();
			if (this.golferAnimation == 4 && RaceScreen.state[23] == 1 && RaceScreen.state[9] > 1) {
				this.drawSparkles();
			}
			Renderer3D.releaseGraphics(graphics);
		}
		catch (Exception e) {
			Renderer3D.releaseGraphics(graphics);
		}
		this.drawLabels((Graphics) graphics);
	}

	private final void drawLabels(final Graphics graphics) {
		final byte[][] sprites;
		// Sprites and items share indices. Types 110, 46, 114 and 1 with a recorded hit time show
		// their score for 2500 ms.
		for (int i = (sprites = RaceScreen.getSprites()).length - 1; i >= 0; --i) {
			final byte[] sprite;
			final byte type = (sprite = sprites[i])[0];
			TrackItem gameObject;
			if ((gameObject = this.objects[i]) != null && (type == 110 || type == 46 || type == 114 || type == 1) && RaceScreen.getHitTimes()[i] != 0) {
				final int elapsed;
				if ((elapsed = RaceScreen.clock - RaceScreen.getHitTimes()[i]) >= 2500) {
					continue;
				}
				this.labelPos[0] = gameObject.posX;
				this.labelPos[1] = gameObject.posY;
				if (type != 110) {
					// Labels other than type 110 rise over time; for example 1600 ms after a hit
					// adds 100 units on top of 200.
					this.labelPos[2] = gameObject.posZ + 200.0f + (elapsed >>> 4);
				}
				else {
					this.labelPos[2] = gameObject.posZ + 50.0f;
				}
				this.labelPos[3] = 1.0f;
				Renderer3D.projectPoints(this.labelPos);
				final int screenX = (int) this.labelPos[0];
				final int screenY = (int) this.labelPos[1];
				// Only drawn when the projected depth is over 10.
				if (this.labelPos[2] > 10.0f) {
					RaceScreen.drawNumber(RaceScreen.scoreFor(i), screenX - RaceScreen.loadImage(65537, 0).getWidth() / 6, screenY, true, true, graphics);
				}
			}
		}
	}

	/**
	 * While state is -2, pulls the chase camera back by 50, up to 1500; it always raises zoom by
	 * 0.02, up to 1.0.
	 */
	public final void zoomIn() {
		if (this.state == -2) {
			this.cameraDistance += 50.0f;
			this.cameraDistance = Math.min(this.cameraDistance, 1500.0f);
		}
		this.zoom += 0.02f;
		this.zoom = Math.min(this.zoom, 1.0f);
	}

	/**
	 * While state is -2, moves the chase camera in by 50, down to 400; it always lowers zoom by
	 * 0.02, down to 0.4.
	 */
	public final void zoomOut() {
		if (this.state == -2) {
			this.cameraDistance -= 50.0f;
			this.cameraDistance = Math.max(this.cameraDistance, 400.0f);
		}
		this.zoom -= 0.02f;
		this.zoom = Math.max(this.zoom, 0.4f);
	}

	/**
	 * Takes the first zone from row 1 whose inclusive bounds hold the ball. If none does, the
	 * previous zone is kept.
	 */
	private final void updateZone() {
		for (int i = 1; i < this.cameraZones.length; ++i) {
			final byte[] segment = this.cameraZones[i];
			final float minX = 120.0f * segment[1];
			final float maxX = 120.0f * segment[3];
			final float minY = 120.0f * segment[2];
			final float maxY = 120.0f * segment[4];
			if (this.ballX >= minX && this.ballX <= maxX && this.ballY >= minY && this.ballY <= maxY) {
				this.currentZone = i;
				break;
			}
		}
		// In the hole zone, if the golfer's origin lies inside the hole triangle, the second
		// zone's camera is used instead.
		if (this.currentZone == holeZone) {
			this.scratchVector[0] = 0.0f;
			this.scratchVector[1] = 0.0f;
			this.scratchVector[2] = 0.0f;
			this.scratchVector[3] = 1.0f;
			this.golferModel.transformPoints(this.scratchVector);
			if (this.holeTriangle != null && TrackRenderer.containsPoint(this.scratchVector[0], this.scratchVector[1], this.holeTriangle)) {
				this.currentZone = otherHoleZone;
			}
		}
		this.placeCameraInZone(this.currentZone);
	}

	/**
	 * Moves the camera to a zone's stored spot, reading the height byte as unsigned levels of 120
	 * units.
	 */
	private final void placeCameraInZone(final int segment) {
		int height;
		this.cameraX = 0.0f + this.cameraZones[segment][0] * 1.0f * 120.0f;
		this.cameraY = 0.0f + this.cameraZones[segment][5] * 1.0f * 120.0f;
		if ((height = this.cameraZones[segment][6]) < 0) {
			height += 256;
		}
		this.cameraZ = 0.0f + 1.0f * 120.0f * (height >> 3);
	}

	/**
	 * Gives from at t = 0 and to at t = 1.
	 */
	private static final float lerp(final float from, final float to, final float t) {
		return from * (1.0f - t) + to * t;
	}

	/**
	 * Sets the camera position and look-at target for the current state, then aims the renderer at
	 * the target.
	 */
	private final void updateCamera() {
		switch (this.state) {
			case -2: {
				switch (this.cameraMode) {
					case 0:
					case 1: {
						// State entry 7 is a heading in 1024ths of a turn; for example 256 gives
						// π/2, which puts the camera straight behind the ball along y.
						final float angle = RaceScreen.getState()[7] * 3.1415927f * 2.0f / 1024.0f;
						final float cos = (float) Math.cos(angle);
						final float sin = (float) Math.sin(angle);
						this.cameraX = this.ballX - cos * this.cameraDistance;
						this.cameraY = this.ballY - sin * this.cameraDistance;
						// With a distance of 1000, the camera sits 600 + 395 units above the ball.
						this.cameraZ = 0.0f + this.ballZ + 0.0006f * this.cameraDistance * this.cameraDistance + 395.0f;
						this.targetX = this.ballX;
						this.targetY = this.ballY;
						this.targetZ = 0.0f + this.ballZ + 275.0f;
						break;
					}
					case 2:
					case 3: {
						this.targetX = this.ballX;
						this.targetY = this.ballY;
						this.targetZ = 0.0f + this.ballZ + 275.0f;
						break;
					}
					case 4: {
						// Mode 4 turns into mode 5 after 800 ms.
						if (RaceScreen.clock > this.modeStartTime + 800) {
							this.setCameraMode(5);
						}
						this.targetX = this.ballX;
						this.targetY = this.ballY;
						this.targetZ = 0.0f + this.ballZ + 275.0f;
						break;
					}
					case 5: {
						// Re-zones only when the ball leaves the current zone's bounds.
						if (this.ballX < 0.0f + this.cameraZones[this.currentZone][1] * 1.0f * 120.0f || this.ballX > 0.0f + this.cameraZones[this.currentZone][3] * 1.0f * 120.0f || this.ballY < 0.0f + this.cameraZones[this.currentZone][2] * 1.0f * 120.0f || this.ballY > 0.0f + this.cameraZones[this.currentZone][4] * 1.0f * 120.0f) {
							this.updateZone();
						}
						// The target closes 5% of its gap to the ball on each update.
						this.targetX += (this.ballX - this.targetX) * 0.05f;
						this.targetY += (this.ballY - this.targetY) * 0.05f;
						this.targetZ += (0.0f + this.ballZ + 200.0f - this.targetZ) * 0.05f;
						break;
					}
					case 10: {
						this.scratchVector[0] = 0.0f;
						this.scratchVector[1] = 0.0f;
						this.scratchVector[2] = 0.0f;
						this.scratchVector[3] = 1.0f;
						this.golferModel.transformPoints(this.scratchVector);
						this.targetX = this.scratchVector[0];
						this.targetY = this.scratchVector[1];
						this.targetZ = this.scratchVector[2] + 500.0f;
						int side;
						// Points are given in the golfer model's space; the camera goes to one
						// side of the golfer or the other, depending on a bit of the start time.
						if ((this.modeStartTime & 0x100) == 0x100) {
							side = 1;
						}
						else {
							side = -1;
						}
						this.scratchVector[0] = 0.0f + side * 200;
						this.scratchVector[1] = 0.0f + 700;
						this.scratchVector[2] = 0.0f + 1000;
						this.scratchVector[3] = 1.0f;
						this.golferModel.transformPoints(this.scratchVector);
						this.cameraX = this.scratchVector[0];
						this.cameraY = this.scratchVector[1];
						this.cameraZ = this.scratchVector[2];
						break;
					}
				}
				break;
			}
			case 0: {
				this.targetX = 0.0f + 120.0f * (this.cameraZones[0][1] + this.cameraZones[0][3] >> 1);
				this.targetY = 0.0f + 120.0f * (this.cameraZones[0][2] + this.cameraZones[0][4] >> 1);
				this.targetZ = 0.0f + 200.0f;
				final float zoom = this.zoom;
				// One orbit every 16384 ms of clock.
				final double phase = 6.28318f * (RaceScreen.clock >> 1 & 0x1FFF) / 8192.0f;
				this.cameraX = this.targetX + zoom * this.orbitRadius * (float) Math.cos(phase);
				this.cameraY = this.targetY + zoom * this.orbitRadius * (float) Math.sin(phase);
				this.cameraZ = this.targetZ + this.heightOffset;
				break;
			}
			case -3: {
				break;
			}
			case -5: {
				this.targetX = this.ballX;
				this.targetY = this.ballY;
				this.targetZ = 0.0f + 200.0f;
				final float zoom2 = this.zoom;
				this.cameraX = this.targetX + 500.0f;
				this.cameraY = this.targetY + 500.0f;
				this.cameraZ = this.targetZ + this.heightOffset * 2.0f * zoom2;
				break;
			}
			case -4: {
				// eased blend from the intro view of zone 0 to the chase view
				final float t = Math.min(1.0f, Math.max(-1.0f, (float) (RaceScreen.clock - 4000) / 4000));
				final float blend = (t - t * t * t / 3.0f + 0.6666667f) * 0.75f;
				final float angle = RaceScreen.getState()[7] * 3.1415927f * 2.0f / 1024.0f;
				final float cos = (float) Math.cos(angle);
				final float sin = (float) Math.sin(angle);
				final float chaseCameraX = this.ballX - cos * this.cameraDistance;
				final float chaseCameraY = this.ballY - sin * this.cameraDistance;
				final float chaseCameraZ = this.ballZ + 0.0006f * this.cameraDistance * this.cameraDistance + 395.0f;
				final float chaseTargetX = this.ballX;
				final float chaseTargetY = this.ballY;
				final float chaseTargetZ = this.ballZ + 275.0f;
				final float introTargetX = 120.0f * (this.cameraZones[0][1] + this.cameraZones[0][3] >> 1);
				final float introTargetY = 120.0f * (this.cameraZones[0][2] + this.cameraZones[0][4] >> 1);
				final float introTargetZ = 200.0f;
				final float introCameraX = 120.0f * this.cameraZones[0][0];
				final float introCameraY = 120.0f * this.cameraZones[0][5];
				final float introCameraZ = introTargetZ + this.heightOffset;
				this.cameraX = lerp(introCameraX, chaseCameraX, blend);
				this.cameraY = lerp(introCameraY, chaseCameraY, blend);
				this.cameraZ = lerp(introCameraZ, chaseCameraZ, blend);
				this.targetX = lerp(introTargetX, chaseTargetX, blend);
				this.targetY = lerp(introTargetY, chaseTargetY, blend);
				this.targetZ = lerp(introTargetZ, chaseTargetZ, blend);
				break;
			}
			default: {
				this.placeCameraInZone(this.state);
				this.targetX += (this.ballX - this.targetX) * 0.05f;
				this.targetY += (this.ballY - this.targetY) * 0.05f;
				this.targetZ += (this.ballZ + 200.0f - this.targetZ) * 0.05f;
				break;
			}
		}
		final float dx = this.targetX - this.cameraX;
		final float dy = this.targetY - this.cameraY;
		final float dz = this.targetZ - this.cameraZ;
		// Skips the look-at when the view is almost vertical, where the fixed z-up vector would be
		// parallel to the view direction.
		if (Math.abs(dx) < 0.1f && Math.abs(dy) < 0.1f) {
			return;
		}
		Renderer3D.lookAt(this.cameraX, this.cameraY, this.cameraZ, dx, dy, dz, 0.0f, 0.0f, 1.0f);
	}

	/**
	 * Fills the shared static tables once per construction and staggers the sparkle start times
	 * around the current time.
	 */
	private static void initSparkles() {
		sparkleVertices = new int[225];
		sparkleColorBuf = new int[25];
		circleOffsets = new int[36][2];
		for (int i = 0; i < 36; ++i) {
			final double angle;
			// 0.17453292519943295 is 10 degrees in radians, so 36 points cover the full circle.
			final double sin = Math.sin(angle = i * 0.17453292519943295);
			final double cos = Math.cos(angle);
			circleOffsets[i][0] = (int) (sin * 20.0);
			circleOffsets[i][1] = (int) (cos * 20.0);
		}
		sparkleData = new int[25][5];
		sparkleAngles = new float[25];
		for (int j = 0; j < 25; ++j) {
			if (RandomUtil.nextInt() % 2 > 1) {
				sparkleData[j][0] = 90 + Math.abs(RandomUtil.nextInt() % 60);
				sparkleData[j][1] = (int) System.currentTimeMillis() - RandomUtil.nextInt() % 300;
				sparkleData[j][2] = RandomUtil.nextInt() % 400;
				sparkleData[j][3] = RandomUtil.nextInt() % 400;
				sparkleAngles[j] = RandomUtil.nextInt() % 360 / 360.0f;
			}
			else {
				sparkleData[j][0] = -1;
				sparkleData[j][1] = (int) System.currentTimeMillis() + 400 + (RandomUtil.nextInt() % 4400 - 400);
			}
		}
	}

	/**
	 * Animates 25 falling, swirling triangles around the golfer's translation and submits them in
	 * one renderPrimitives call.
	 */
	private void drawSparkles() {
		final float[] matrix = new float[16];
		this.golferModel.copyMatrix(matrix);
		// Entries 3, 7 and 11 of the copied matrix are read as the golfer's position.
		final float originX = matrix[3];
		final float originY = matrix[7];
		final float originZ = matrix[11];
		for (int i = 0; i < 25; ++i) {
			int currentTimeMillis;
			if ((currentTimeMillis = (int) System.currentTimeMillis()) >= sparkleData[i][1]) {
				// An idle sparkle whose start time has come gets a new fall speed, offsets and
				// swirl angle.
				if (sparkleData[i][0] == -1) {
					sparkleData[i][0] = 90 + Math.abs(RandomUtil.nextInt() % 60);
					sparkleData[i][2] = RandomUtil.nextInt() % 400;
					sparkleData[i][3] = RandomUtil.nextInt() % 400;
					sparkleAngles[i] = RandomUtil.nextInt() % 360 / 360.0f;
				}
				// One animation frame every 35 ms; for example 350 ms gives frame 10.
				final int frame = (currentTimeMillis - sparkleData[i][1]) / 35;
				final float offsetX = (float) (20.0 * Math.cos(frame * sparkleAngles[i]));
				final float offsetY = (float) (20.0 * Math.sin(frame * sparkleAngles[i]));
				// The drop grows with the frame and the speed; for example frame 10 at speed 120
				// falls 120 units from 1000 above the origin.
				final int drop = frame * sparkleData[i][0] / 10;
				int color;
				// One frame in ten uses a fixed highlight colour instead of the sparkle's own.
				if ((frame + sparkleData[i][0]) % 10 == 0) {
					color = 16777215;
				}
				else {
					color = sparkleColors[i % 5];
				}
				sparkleColorBuf[i] = color;
				// Rotation stays in 0..11, so the corners at +12 and +24 stay inside the 36-entry
				// table, 120 degrees apart.
				final int rotation = Math.abs(RandomUtil.nextInt() % 12);
				final int x = (int) (originX + offsetX + sparkleData[i][2]);
				final int y = (int) (originY + offsetY + sparkleData[i][3]);
				final int z = (int) (originZ + 1000.0f - drop);
				sparkleVertices[i * 9] = x + circleOffsets[rotation][0];
				sparkleVertices[i * 9 + 1] = y;
				sparkleVertices[i * 9 + 2] = z + circleOffsets[rotation][1];
				sparkleVertices[i * 9 + 3] = x + circleOffsets[rotation + 12][0];
				sparkleVertices[i * 9 + 4] = y;
				sparkleVertices[i * 9 + 5] = z + circleOffsets[rotation + 12][1];
				sparkleVertices[i * 9 + 6] = x + circleOffsets[rotation + 24][0];
				sparkleVertices[i * 9 + 7] = y;
				sparkleVertices[i * 9 + 8] = z + circleOffsets[rotation + 24][1];
				// After 6000 ms, or once it has fallen below ground, a sparkle goes idle: it is
				// given a new start time and its vertices are moved far off at -2000.
				if (currentTimeMillis - sparkleData[i][1] >= 6000 || this.ballZ + 1000.0f - drop < 0.0f) {
					sparkleData[i][1] = currentTimeMillis + 400 + RandomUtil.nextInt() % 4000;
					sparkleData[i][0] = -1;
					for (int j = 0; j < 9; ++j) {
						sparkleVertices[i * 9 + j] = -2000;
					}
				}
			}
		}
		final Effect3D effect3D = new Effect3D();
		Renderer3D.getLayout().setAffineTrans(Renderer3D.getViewTrans());
		Renderer3D.getGraphics3D().renderPrimitives(Renderer3D.getTexture(0), 0, 0, Renderer3D.getLayout(), effect3D, 50333696, 25, sparkleVertices, new int[0], new int[0], sparkleColorBuf);
	}

	/**
	 * Draws markers in order and stops at the first null slot; a marker is drawn only while its
	 * barrier entry 5 equals 2.
	 */
	private void drawMarkers() {
		if (this.markerModels == null) {
			return;
		}
		for (int i = 0; i < this.markerModels.length; ++i) {
			if (this.markerModels[i] == null) {
				return;
			}
			if (RaceScreen.barriers[this.markedIndexes[i]][5] == 2) {
				this.markerModels[i].drawAgain();
			}
		}
	}

	/**
	 * Splits out pieces whose entry 5 is 2. Each becomes its own stretched marker model, and the
	 * other pieces are returned for the track renderer. With no such pieces, the input array
	 * itself is returned and both marker arrays are cleared.
	 */
	private byte[][] extractMarkers(final byte[][] pieces) {
		int count = 0;
		for (int i = 0; i < pieces.length; ++i) {
			if (pieces[i][5] == 2) {
				++count;
			}
		}
		if (count == 0) {
			this.markedIndexes = null;
			this.markerModels = null;
			return pieces;
		}
		this.markedIndexes = new int[count];
		this.markerModels = new Model[count];
		final byte[][] remaining = new byte[pieces.length - count][6];
		int kept = 0;
		int marker = 0;
		for (int j = 0; j < pieces.length; ++j) {
			if (pieces[j][5] == 2) {
				final byte[] piece;
				final byte x1 = (piece = pieces[j])[1];
				final byte y1 = piece[2];
				final byte x2 = piece[3];
				final byte y2 = piece[4];
				final int dx = x2 - x1;
				final int dy = y2 - y1;
				final float length = (float) Math.sqrt(dx * dx + dy * dy);
				// Endpoints are in 60-unit steps, so the centre is their average times 60.
				final float centerX = (x1 + x2) * 120.0f * 0.25f;
				final float centerY = (y1 + y2) * 120.0f * 0.25f;
				final float height = terrainHeight(centerX, centerY);
				// For example, endpoints (0, 0) and (4, 0) give length 4, centre (120, 0) and
				// stretch 2.4, so the figure's y axis is scaled by 2.4.
				final float stretch = 60.0f * length / 100.0f;
				final float angle = RandomUtil.angleOf(-dx / length, dy / length);
				// Each marker gets its own copy of the figure so it can keep its own transform.
				final Model model = Renderer3D.findFigure(417, 2, true).copy();
				model.resetTransform();
				model.translate(centerX, centerY, height);
				model.rotate(angle, 0.0f, 0.0f, 1.0f);
				model.scale(1.0f, stretch, 1.0f);
				this.markerModels[marker] = model;
				this.markedIndexes[marker] = j;
				++marker;
			}
			else {
				// Kept pieces copy their first six bytes in input order.
				for (int k = 0; k < 6; ++k) {
					remaining[kept][k] = pieces[j][k];
				}
				++kept;
			}
		}
		return remaining;
	}
}
