/*
 * Runs one hole of a golf-style ball game on a 48 by 48 tile isometric course. It reads a level
 * stream into terrain blocks, barriers, sprites, heading zones and decoration, rasterises the
 * blocks into a packed height-and-type grid, and then steps a fixed-point ball simulation once per
 * frame. A caller runs startLevel, then advanceLoading until it returns 11, then frameHandler each
 * frame with input bits and elapsed milliseconds, and paint to draw; frameHandler returns the
 * mode, and 11 ends the hole. Nearly all game state sits in the static state array, with world
 * positions in 1/1024 of a tile, so only one level is active at a time. predictPath replays the
 * physics on copies to draw an aim line, and images come from an id-keyed cache that wraps raw
 * indexed bitmaps into PNG bytes.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances hold the view-side pieces (stage view, result images, prediction buffer, loading
 * counter), while level data and ball state are static, so two instances would share one level.
 */
public final class RaceScreen {

    /**
     * Set when a hazard reset sends the ball back in mode 15; the next time the ball stops, mode 4
     * skips checkZones once, keeping the current heading and power, and then clears the flag.
     */
    private static boolean resetPending = false;

    // ===== State array layout =====
    // 0..3: clip x, y, width, height; 4: mode; 5: time of last mode change; 6: shot power; 7: heading (0..1023)
    // 8: displayed power; 9: stroke limit; 10: map width; 11: map height; 12, 13: reset position
    // 15, 16, 17: position x, y, z; 18, 19, 20: velocity x, y, z; 21: horizontal speed
    // 23: stroke count; 24, 25: map origin; 28, 29: start position; 30: score; 31: time of last score change
    // 32: hole index % 9; 36: power profile index; 37: map theme; 39, 44: counters of type 6 sprites
    // 41: rule set; 46: level resource id; 47: hole index / 9
    public static int[] state = new int[49];

    // ===== Score table per stroke count and power bar scale =====
    public static final int[] scoreTable = {1000, 800, 600, 500, 400, 300, 200, 100, 50};
    /**
     * Indexed by the power profile in state[36]. Only the second entry is read in this class, as a
     * percentage cap: mode 1 scales the power by it, and paint puts the power bar's limit mark at
     * that fraction of the bar, so 100 allows the full 0..1023 range.
     */
    public static int[][] powerScale = {{7, 100}, {7, 100}, {7, 100}, {7, 100}};

    // ===== HUD result images =====
    public Image badge;
    /**
     * Loaded with badge on the first startLevel; paint draws okIcon beside the badge when
     * stageView.state is 0, and failIcon when it is -5.
     */
    public Image okIcon;
    public Image failIcon;

    // ===== Predicted path: x, y, z and bounce flag per point =====
    public int[][] predictedPath;  // [8][4]

    // ===== Collision flag =====
    public boolean collided;
    /**
     * moveBall sets collided and increments bumpCount on each wall or barrier bounce; predictPath
     * clears both before its run, reads collided to flag path points, and clears it after each
     * read.
     */
    public int bumpCount;

    // ===== Screen center and viewport location =====
    private static int offsetX;
    /**
     * Set at loading step 9 to the negated camera offset, and subtracted again in loadLevel's
     * camera formula.
     */
    private static int offsetY;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX = screenWidth / 2;
    private static int centerY = screenHeight / 2;

    // ===== Clock (milliseconds) =====
    public static int clock;

    // ===== Map data =====
    public static short[][] tileMap;  // [height][width]: (type << 8) | height
    /**
     * Computed in loadLevel from the type 1 sprite's tile relative to the map origin, zeroed by
     * startLevel and turned into offsetX/offsetY at loading step 9.
     */
    private static int camX, camY;   // isometric camera offset
    /**
     * Signed hold counter for turning while aiming: it moves toward +30 or -30 while a turn key is
     * held and returns to 0 on release or on a change of direction; the heading changes by aimHold
     * >> 2 per frame.
     */
    private static int aimHold = 0;
    /**
     * Block coordinates are in tiles; loadLevel fills the array, buildTileMap rasterises it into
     * tileMap, and loading steps 3 to 8 pass it to the stage view.
     */
    private static byte[][] walls;      // terrain blocks: [type, x1, y1, x2, y2, base height]
    /**
     * x and y are in half tiles (world value = coordinate << 9). Sprites that are hit are turned
     * into types 110, 111, 113 or 114, which no case in updateSprites matches, so they stop
     * acting.
     */
    public static byte[][]  sprites;      // game objects: [type, x, y, z, extra, counter]
    /**
     * Parallel to sprites and of the same length. Type 45 uses it as a 3000 ms cooldown; other
     * writers only record the clock here. getHitTimes exposes it.
     */
    private static int[] hitTimes;           // last-hit timestamp per object
    /**
     * Coordinates are in half tiles. Byte 0 starts at 0 from loadLevel and caches the segment
     * length on first use. Kind 4 is ignored, and kind 2 turns into 4 after its first bounce.
     */
    public static byte[][] barriers;       // collision barriers: [0]=length, [1..4]=x1,y1,x2,y2, [5]=kind
    /**
     * Coordinates are in tiles; a zone covers x1 <= x < x2 and y1 <= y < y2.
     */
    private static byte[][] triggers;      // heading zones: [target x, x1, y1, x2, y2, target y]
    /**
     * Seven bytes per entry, passed unchanged to the stage view; loadStage substitutes a
     * three-entry layout when fewer than two entries were loaded.
     */
    private static byte[][] decor;         // decorative objects

    /**
     * True only while predictPath runs. moveBall then skips updateSprites and its sounds, and
     * collideBarriers skips the bumper notice, so the preview leaves no effects behind.
     */
    public boolean restoring;
    /**
     * Read only by loadLevel, where it reflects every coordinate with x and y swapped, so it has
     * to be set before startLevel.
     */
    public boolean mirrored = false;
    /**
     * Created by the constructor with this instance. It receives the loading sub-steps, camera
     * modes, golfer animations, effects and input, and its state field chooses the result icon in
     * paint.
     */
    public StageView stageView;
    /**
     * Loading step counter for advanceLoading; startLevel resets it to 0, and it stops at 11.
     */
    public int frame;
    /**
     * Mode saved at loading step 0 and restored through setMode at step 9, so mode 13 from
     * startLevel also runs resetBall at that point.
     */
    public int savedMode;

    // ===== Image cache (static, hash mod 256) =====
    public static Object[] imageCache;
    /**
     * Parallel to imageCache; each slot holds the key findCacheSlot last claimed there. Both
     * arrays have 256 slots and are created lazily by loadImage, while clearImageCache drops only
     * imageCache.
     */
    public static int[] imageKeys;

    // ===== Indexed palette for PNG =====
    public static int[][] palette;

    // ===== CRC table for PNG =====
    private static int[] crcTable;

    // ===== Sine/sqrt lookup tables =====
    private static short[] sqrtTable;  // integer sqrt(x << 8) for 0..255, indexed by x
    /**
     * Its values follow a cosine: index 0 is 1023, 256 is 0, 512 is -1023 and 768 is 0. Heading h
     * therefore takes its x factor from sineTable[h] and its y factor from sineTable[256 - h].
     */
    public static short[] sineTable;   // 1024-step trig table with amplitude 1023

    static {
        System.currentTimeMillis();
    }

    /**
     * Simulates the shot with the given power (425 when 0) on copies of the level data
     * and records eight points of the path in predictedPath.
     */
    private void predictPath(int power) {
        // restoring makes moveBall skip sprite effects and sounds while the copies below are
        // stepped.
        restoring = true;
        predictedPath = new int[8][4];
        // The live arrays are swapped for copies because moveBall, setMode and collideBarriers
        // write position, velocity, mode, cached barrier lengths and barrier kinds. The originals
        // are put back at the end, so the preview neither moves the real ball nor uses up a
        // once-only barrier. tileMap, clock and the instance fields are not copied.
        int[] savedState = state;
        byte[][] savedSprites = sprites;
        byte[][] savedBarriers = barriers;
        int[] savedHitTimes = hitTimes;
        state = new int[state.length];
        System.arraycopy(savedState, 0, state, 0, state.length);
        sprites = new byte[sprites.length][6];
        for (int i = 0; i < savedSprites.length; i++) {
            System.arraycopy(savedSprites[i], 0, sprites[i], 0, sprites[i].length);
        }
        barriers = new byte[barriers.length][6];
        for (int i = 0; i < savedBarriers.length; i++) {
            System.arraycopy(savedBarriers[i], 0, barriers[i], 0, barriers[i].length);
        }
        hitTimes = new int[hitTimes.length];
        System.arraycopy(savedHitTimes, 0, hitTimes, 0, hitTimes.length);
        // Power 0 asks for a preview at a fixed power of 425 out of 0..1023, which is how paint
        // calls this while aiming.
        if (power == 0) {
            state[6] = 425;
        } else {
            state[6] = power;
        }
        // In mode 3 the first moveBall adds the shot impulse along heading state[7]; mode 4 then
        // gives plain rolling steps.
        setMode(3);
        moveBall();
        setMode(4);
        // Bounces during the impulse step are discarded, so only bounces along the path set flags.
        bumpCount = 0;
        collided = false;
        // Eight points, two physics steps apart. A point is taken after the first step of each
        // pair ((step & 3) == 0 only holds for step 0), or after any step that bounced.
        for (int point = 0; point < 8; point++) {
            for (int step = 0; step < 2; step++) {
                moveBall();
                if (power == 0) {
                    // Sets the horizontal speed to exactly 1700 after every step, raising it when
                    // lower, so the fixed-power preview always runs at that speed.
                    clampSpeed(1700);
                }
                if ((step & 3) == 0 || collided) {
                    predictedPath[point][0] = state[15];
                    predictedPath[point][1] = state[16];
                    predictedPath[point][2] = state[17];
                    // A bounce point is flagged with 1 and the index moves on, so the second step
                    // of the pair can fill the next slot if it bounces too; the outer loop then
                    // moves past that slot.
                    if (collided) {
                        predictedPath[point][3] = 1;
                        collided = false;
                        if (point < 7) {
                            point++;
                        }
                    } else {
                        predictedPath[point][3] = 0;
                    }
                }
            }
        }
        // Put the live arrays back; the copies are dropped.
        state = savedState;
        sprites = savedSprites;
        barriers = savedBarriers;
        hitTimes = savedHitTimes;
        restoring = false;
    }

    /**
     * Records the mode and the clock time it began, which the timed modes in frameHandler measure
     * from. Modes 12 and 13 also put the ball back at the reset position in state[12..13].
     */
    public static void setMode(int mode) {
        state[4] = mode;
        state[5] = clock;
        switch (mode) {
            case 10:
                return;
            case 12:
                resetBall();
                break;
            case 13:
                resetBall();
                return;
            default:
                break;
        }
    }

    /**
     * Reset state and start a level: clears level data, stores the level
     * parameters, loads the result images, loads the level stream and runs
     * 100 input steps with no keys pressed.
     */
    public final void startLevel(int holeIndex, int powerProfile, int rules, int resId, int option) {
        try {
            // Drops walls, sprites, barriers, triggers, the palette and the image cache before the
            // new level is read.
            clearData();
            state[45] = option;
            state[41] = rules;
            // Mode 13 stops paint from drawing until the first frameHandler call places the ball;
            // advanceLoading saves this mode and restores it.
            state[4] = 13;
            // The hole index is split into a position within a set of nine and the set number. For
            // example, index 20 gives state[32] = 2 and state[47] = 2, shown as hole 3 in the HUD.
            state[32] = holeIndex % 9;
            state[47] = holeIndex / 9;
            state[36] = powerProfile;
            state[46] = resId;
            camX = 0;
            camY = 0;
            clock = 0;
            // The three result images are loaded once per instance, on its first level.
            if (badge == null) {
                badge = ResourceLoader.loadImage(131116);
                failIcon = ResourceLoader.loadImage(131118);
                okIcon = ResourceLoader.loadImage(131117);
            }
            stageView.release();
            // loadLevel reads the records from the resource stream of resId; the tile map is built
            // later, at loading step 2.
            loadLevel(ResourceLoader.openStream(state[46]));
            // Restarts the loading steps that advanceLoading runs.
            frame = 0;
            for (int i = 0; i < 100; i++) handleKeys(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the next loading step and returns the number of steps done.
     */
    public final int advanceLoading() {
        // Each call runs one of steps 0 to 9, which spreads the loading over ten calls. The calls
        // return 1 through 10, and 11 from the eleventh call on, which marks loading as done.
        if (frame < 10) {
            if (frame == 0) {
                // Saved because the steps call resetBall and the stage callbacks. setMode at step
                // 9 re-enters the saved mode, which for mode 13 runs resetBall again at the start
                // position.
                savedMode = state[4];
            }
            loadStage(frame);
            if (frame == 9) {
                setMode(savedMode);
            }
        }
        if (frame < 11) {
            frame++;
        }
        return frame;
    }

    private void loadStage(int step) {
        // Step 2 needs the walls from loadLevel. It rasterises the map first, because resetBall
        // reads tileMap for the ground height, and then makes the start position the reset
        // position.
        if (step == 2) {
            buildTileMap();
            state[12] = state[28];
            state[13] = state[29];
            state[23] = 0;
            // Stroke limit: mode 4 ends the hole once state[23] reaches it.
            state[9] = 9;
            state[30] = 0;
            // A score change far in the past makes drawHud show all four score panels plainly
            // instead of blinking, because each slot's age is at least 10000 - 1200.
            state[31] = -10000;
            resetBall();
        }
        if (step >= 3 && step <= 8) {
            // Default decoration when the level brought fewer than two entries.
            if (step == 3 && (decor == null || decor.length < 2)) {
                // default decoration layout
                decor = new byte[3][7];
                decor[0][0] = 10;
                decor[0][5] = 10;
                decor[0][6] = 80;
                decor[0][1] = 0;
                decor[0][2] = 0;
                decor[0][3] = 47;
                decor[0][4] = 47;
                decor[1][0] = 20;
                decor[1][5] = 30;
                decor[1][6] = 80;
                decor[1][1] = 0;
                decor[1][2] = 20;
                decor[1][3] = 47;
                decor[1][4] = 47;
                decor[2][0] = 20;
                decor[2][5] = 10;
                decor[2][6] = 80;
                decor[2][1] = 0;
                decor[2][2] = 0;
                decor[2][3] = 47;
                decor[2][4] = 20;
            }
            // Steps 3 to 8 give the stage view sub-steps 0 to 5, together with barriers, walls,
            // decoration, theme and power profile.
            stageView.onStageChange(barriers, walls, decor, state[37], state[36], step - 3);
        }
        if (step == 9) {
            stageView.setCameraMode(0);
            offsetX = -camX;
            offsetY = -camY;
            // The image cache and loader memory are released once loading is done; loadImage
            // reloads images on demand.
            clearImageCache();
            ResourceLoader.freeMemory();
            if (sineTable == null) {
                initTables();
            }
        }
    }

    /**
     * Clears all loaded game data.
     */
    public static void clearData() {
        // tileMap and decor are kept here; buildTileMap and loadLevel replace them on the next
        // level.
        clearImageCache();
        walls     = null;
        sprites   = null;
        hitTimes  = null;
        barriers  = null;
        triggers  = null;
        palette   = null;
    }

    private static void clearImageCache() {
        imageCache = null;
        ResourceLoader.freeMemory();
    }

    public RaceScreen(int viewX, int viewY, int viewWidth, int viewHeight) {
        // The clip rectangle is stored so that each narrowed drawing call can reset the Graphics
        // clip to it afterwards.
        state[0]  = viewX;
        state[1]  = viewY;
        state[2]  = viewWidth;
        state[3]  = viewHeight;
        // Fixed map size; loadLevel forces 48 again because its mirroring formulas use it.
        state[10] = 48;  // map width
        state[11] = 48;  // map height
        this.stageView = new StageView(this);
    }

    /**
     * These return the shared static arrays themselves, so a caller's writes change the live game.
     */
    public static int[] getState() { return state; }
    public static byte[][] getSprites() { return sprites; }
    public static int[] getHitTimes() { return hitTimes; }

    /**
     * Draws the top HUD row: four score digit panels centred on the screen, end caps with filler
     * tiles out to both edges, the stroke count beside the right cap and the hole number beside
     * the left cap. Images come from loadImage ids 65536 to 65546, so the first draw loads them
     * into the cache.
     */
    private static final void drawHud(Graphics graphics) {
        Image digits = loadImage(65536, 0);
        Image smallDigits = loadImage(65537, 0);
        Image leftCap = loadImage(65538, 0);
        Image rightCap = loadImage(65539, 0);
        Image holeIcon = loadImage(65540, 0);
        Image strokeIcon = loadImage(65541, 0);
        Image fill = loadImage(65542, 0);
        Image panel = loadImage(65543, 0);
        Image panelFlash = loadImage(65544, 0);
        Image panelBlinkA = loadImage(65545, 0);
        Image panelBlinkB = loadImage(65546, 0);
        int score = state[30];
        int panelWidth = panel.getWidth();
        int divisor = 1000;
        int digitWidth = digits.getWidth() / 10;
        // four score digits, each blinking for a while after the score changed
        for (int slot = 0; slot < 4; slot++) {
            // Slot k sits at the centre plus (k - 2) panel widths, so the four panels span two
            // widths on each side of the centre.
            int panelX = (state[2] >> 1) + (slot - 2) * panelWidth;
            int age;
            Image current;
            // After a score change at time T, slot k blinks until T + (k + 1) * 300 ms, switching
            // images every 16 ms, then shows the flash panel for 100 ms. Slot 0 settles first, so
            // the slots showing digits always form a leading run and divisor stays matched to its
            // slot.
            if ((age = clock - state[31] - (slot + 1) * 300) < 0) {
                if ((age >> 4 & 1) == 0) {
                    current = panelBlinkA;
                } else {
                    current = panelBlinkB;
                }
            } else if (age < 100) {
                current = panelFlash;
            } else {
                current = panel;
            }
            graphics.drawImage(current, panelX, 0, 20);
            // Digits are drawn only on the settled or the flash panel, not while a slot blinks.
            if (current == panel || current == panelFlash) {
                int digitY = panel.getHeight() - digits.getHeight() >> 1;
                int digitX = panelX + (panelWidth - digitWidth >> 1);
                graphics.setClip(digitX, digitY, digitWidth, digits.getHeight());
                // The digit strip is drawn shifted left by digit * digitWidth under a one-digit
                // clip, so only that glyph shows. For a score of 1234, slot 0 shows 1234 / 1000 %
                // 10 = 1; scores of 10000 or more show their lower four digits.
                graphics.drawImage(digits, digitX - score / divisor % 10 * digitWidth, digitY, 20);
                graphics.setClip(state[0], state[1], state[2], state[3]);
                divisor /= 10;
            }
        }
        // The left cap ends where the leftmost panel begins; filler tiles are then drawn leftwards
        // until one starts below x = 0, which covers the edge.
        int leftX = state[2] / 2 - 2 * panelWidth - leftCap.getWidth();
        graphics.drawImage(leftCap, leftX, 0, 20);
        while (leftX >= 0) {
            leftX -= fill.getWidth();
            graphics.drawImage(fill, leftX, 0, 20);
        }
        // The right cap starts where the rightmost panel ends; filler is then tiled to the clip
        // width.
        int rightX = (state[2] >> 1) + 2 * panelWidth;
        graphics.drawImage(rightCap, rightX, 0, 20);
        for (int fillX = rightX + rightCap.getWidth(); fillX < state[2]; fillX += fill.getWidth()) {
            graphics.drawImage(fill, fillX, 0, 20);
        }
        int strokeY = panel.getHeight() / 2 - 1;
        int strokeX = (state[2] >> 1) + 2 * panelWidth + rightCap.getWidth() / 2 - strokeIcon.getWidth();
        graphics.drawImage(strokeIcon, strokeX, strokeY - strokeIcon.getHeight() / 2, 20);
        // Stroke count without leading zeros, centred vertically on the panel height.
        drawNumber(state[23], strokeX + strokeIcon.getWidth() + 1, strokeY, false, true, graphics);
        int course = state[32] + 1;
        int courseY = panel.getHeight() / 2 - 1;
        int courseX = (state[2] >> 1) - 2 * panelWidth - leftCap.getWidth() / 2 + holeIcon.getWidth() - 1
                - smallDigits.getWidth() / 11;
        graphics.drawImage(holeIcon, courseX - holeIcon.getWidth() - 1, courseY - holeIcon.getHeight() / 2, 20);
        // Hole numbers of 10 or more are drawn with drawNumber's glyph for negative input.
        if (course < 10) {
            drawNumber(course, courseX, courseY, false, true, graphics);
            return;
        }
        drawNumber(-1, courseX, courseY, false, true, graphics);
    }

    /**
     * Draws a number of up to four digits from the small digit strip; a negative
     * value draws the strip's last glyph instead.
     */
    public static void drawNumber(int value, int x, int y, boolean withPrefix, boolean trimZeros, Graphics graphics) {
        // Uses the 11-glyph small strip: glyphs 0 to 9 are digits, and glyph 10 is the prefix
        // drawn when withPrefix is set.
        Image digits = loadImage(65537, 0);
        int top = y - digits.getHeight() / 2;
        int digitWidth = digits.getWidth() / 11;
        if (value >= 0) {
            if (withPrefix) {
                int offset = digitWidth * 10;
                graphics.setClip(x, top, digitWidth, digits.getHeight());
                graphics.drawImage(digits, x - offset, top, 20);
                x += digitWidth;
            }
            int divisor = 1000;
            if (trimZeros) {
                // With trimZeros the divisor skips leading zeros but stops at 1, so 42 draws 4
                // then 2 and 0 draws a single 0. Without it, four digits are always drawn, so 42
                // becomes 0042.
                for (; value / divisor == 0 && divisor > 1; divisor /= 10) {}
            }
            for (; divisor > 0; divisor /= 10) {
                // Each digit is cut out by clipping to one glyph cell and drawing the strip
                // shifted left by digit * digitWidth.
                int offset = value / divisor % 10 * digitWidth;
                graphics.setClip(x, top, digitWidth, digits.getHeight());
                graphics.drawImage(digits, x - offset, top, 20);
                x += digitWidth;
            }
        } else {
            int offset = digitWidth * 11;
            graphics.setClip(x, top, digitWidth, digits.getHeight());
            graphics.drawImage(digits, x - offset, top, 20);
        }
        // The clip goes back to the screen rectangle from state[0..3].
        graphics.setClip(state[0], state[1], state[2], state[3]);
    }

    /**
     * Draws one frame on the Graphics passed as target: stage view, HUD, the power bar while
     * charging, and the result badge. Nothing is drawn in mode 13, before the first frameHandler
     * call has placed the ball.
     */
    public final void paint(Object target) {
        if (sineTable == null) {
            initTables();
        }
        if (state[4] == 13) {
            return;
        }
        Graphics graphics = (Graphics) target;
        // While aiming, each paint recomputes predictedPath at the fixed preview power.
        if (state[4] == 0) {
            predictPath(0);
        }
        stageView.render(target);
        drawHud(graphics);
        if (state[4] == 1) {
            // power bar
            Image barBack = loadImage(65548, 0);
            int width = barBack.getWidth();
            barBack.getHeight();
            int barX = state[2] - width >> 1;
            int barY = state[3] * 15 >> 4;
            // Power 0..1023 maps to 0..width pixels, so 512 on a 100-pixel bar fills 50. The limit
            // mark sits at powerScale's percentage of the width, and because mode 1 scales the
            // power by the same percentage, the fill never passes the mark.
            int fillWidth = state[6] * width >> 10;
            int limit = powerScale[state[36]][1] * width / 100;
            // Right of the limit, image 65549 is drawn right-aligned (BOTTOM|RIGHT, 40). Left of
            // it goes the bar background, bottom-left aligned (36), and then the fill image,
            // clipped to the fill width.
            graphics.setClip(barX + limit, state[1], width - limit, state[3]);
            graphics.drawImage(loadImage(65549, 0), barX + width, barY, 40);
            graphics.setClip(barX, state[1], limit, state[3]);
            graphics.drawImage(barBack, barX, barY, 36);
            graphics.setClip(barX, state[1], fillWidth, state[3]);
            graphics.drawImage(loadImage(65547, 0), barX, barY, 36);
            graphics.setClip(state[0], state[1], state[2], state[3]);
        }
        int result;
        // A stageView.state other than -2 shows the badge, placed at least a quarter badge height
        // below the right cap; 0 adds okIcon and -5 adds failIcon beside it.
        if ((result = stageView.state) != -2) {
            int width = badge.getWidth();
            int height = badge.getHeight();
            int top = state[1] + height + (height >> 2);
            int y = Math.max(loadImage(65539, 0).getHeight() + (height >> 2), top);
            int x = state[0] + (width >> 3);
            graphics.drawImage(badge, x, y, 20);
            int iconX = x + (width + (width >> 3));
            if (result == 0) {
                graphics.drawImage(okIcon, iconX, y, 20);
                return;
            }
            if (result == -5) {
                graphics.drawImage(failIcon, iconX, y, 20);
            }
        }
    }

    /**
     * Reads the level: terrain blocks, barriers, sprites, heading zones, start
     * position, map origin and decoration. When mirrored is set the map is flipped.
     */
    private final void loadLevel(DataInputStream stream) {
        // Mirroring below uses the map size, so it is set before reading.
        state[10] = 48;
        state[11] = 48;
        // Any exception ends loading silently; the arrays created before it stay in place.
        try {
            // Each section starts with a one-byte count from read(), so it holds at most 255
            // records. Record bytes are stored as signed values.
            int wallCount = stream.read();
            walls = new byte[wallCount][6];
            for (int i = 0; i < wallCount; i++) {
                byte[] wall = new byte[6];
                wall[0] = (byte) stream.read();
                wall[1] = (byte) stream.read();
                wall[2] = (byte) stream.read();
                wall[3] = (byte) stream.read();
                wall[4] = (byte) stream.read();
                wall[5] = (byte) stream.read();
                // Mirroring swaps the axes and reflects both (x' = W - y, y' = H - x) and
                // exchanges the corners, so ordered corners stay ordered. For example, a block
                // from (2,3) to (5,8) becomes (40,43) to (45,46).
                if (mirrored) {
                    byte x1 = (byte) (state[10] - wall[2]);
                    byte y1 = (byte) (state[11] - wall[1]);
                    byte x2 = (byte) (state[10] - wall[4]);
                    byte y2 = (byte) (state[11] - wall[3]);
                    wall[1] = x2;
                    wall[2] = y2;
                    wall[3] = x1;
                    wall[4] = y1;
                    // A slope rising along +x rises along -y after the flip, so 2 and 4 swap, as
                    // do 3 and 5, 16 and 18, and 17 and 19. The diagonal types 10 and 11 swap as
                    // well, and other types are kept.
                    switch (wall[0]) {
                        case 2:
                            wall[0] = 4;
                            break;
                        case 3:
                            wall[0] = 5;
                            break;
                        case 4:
                            wall[0] = 2;
                            break;
                        case 5:
                            wall[0] = 3;
                            break;
                        case 10:
                            wall[0] = 11;
                            break;
                        case 11:
                            wall[0] = 10;
                            break;
                        case 16:
                            wall[0] = 18;
                            break;
                        case 17:
                            wall[0] = 19;
                            break;
                        case 18:
                            wall[0] = 16;
                            break;
                        case 19:
                            wall[0] = 17;
                            break;
                        default:
                            break;
                    }
                }
                walls[i] = wall;
            }
            int barrierCount = stream.read();
            barriers = new byte[barrierCount][6];
            for (int i = 0; i < barrierCount; i++) {
                byte[] barrier = new byte[6];
                // Barrier coordinates are in half tiles, so the mirror uses 2W and 2H. Byte 0 is
                // left at 0 so that collideBarriers computes and caches the length on first use.
                barrier[1] = (byte) stream.read();
                barrier[2] = (byte) stream.read();
                barrier[3] = (byte) stream.read();
                barrier[4] = (byte) stream.read();
                barrier[5] = (byte) stream.read();
                if (mirrored) {
                    byte x1 = (byte) ((state[10] << 1) - barrier[2]);
                    byte y1 = (byte) ((state[11] << 1) - barrier[1]);
                    byte x2 = (byte) ((state[10] << 1) - barrier[4]);
                    byte y2 = (byte) ((state[11] << 1) - barrier[3]);
                    barrier[1] = x2;
                    barrier[2] = y2;
                    barrier[3] = x1;
                    barrier[4] = y1;
                }
                barriers[i] = barrier;
            }
            // state[39], state[42], state[43] and state[44] restart at 0 for each level.
            state[39] = 0;
            int spriteCount = stream.read();
            sprites = new byte[spriteCount][6];
            hitTimes = new int[spriteCount];
            clock = 0;
            state[44] = 0;
            state[43] = 0;
            state[42] = 0;
            int targetX = 0;
            int targetY = 0;
            for (int i = 0; i < spriteCount; i++) {
                byte[] sprite = new byte[6];
                sprite[1] = (byte) stream.read();
                sprite[2] = (byte) stream.read();
                if (mirrored) {
                    // Sprites mirror around 2(W - 1) in half tiles, with the axes swapped: sprite
                    // x = 10 becomes y = 94 - 10 = 84.
                    byte mx = (byte) ((state[10] - 1 << 1) - sprite[2]);
                    byte my = (byte) ((state[11] - 1 << 1) - sprite[1]);
                    sprite[1] = mx;
                    sprite[2] = my;
                }
                sprite[3] = (byte) stream.read();
                sprite[4] = (byte) stream.read();
                sprite[0] = (byte) stream.read();
                switch (sprite[0]) {
                    case 1:
                        // A type 1 sprite sets the camera target tile (half-tile coordinates
                        // halved); if there are several, the last one wins.
                        targetX = sprite[1] >> 1;
                        targetY = sprite[2] >> 1;
                        break;
                    case 6:
                        // state[44] counts type 6 sprites, and state[39] steps to 1 at the first
                        // one and to 2 at the fifth.
                        state[44]++;
                        if (state[44] == 1) {
                            state[39]++;
                        }
                        if (state[44] == 5) {
                            state[39]++;
                        }
                        break;
                    case 42:
                        // Types 42 and 50 are disabled by setting type 0, which no case here
                        // reacts to: 42 under rule sets 4 and 6, and 50 under 4 and 5.
                        if (state[41] == 4 || state[41] == 6) {
                            sprite[0] = 0;
                        }
                        break;
                    case 50:
                        if (state[41] == 4 || state[41] == 5) {
                            sprite[0] = 0;
                        }
                        break;
                    default:
                        break;
                }
                sprites[i] = sprite;
            }
            int triggerCount = stream.read();
            triggers = new byte[triggerCount][6];
            for (int i = 0; i < triggerCount; i++) {
                byte[] trigger = new byte[6];
                trigger[1] = (byte) stream.read();
                trigger[2] = (byte) stream.read();
                trigger[3] = (byte) stream.read();
                trigger[4] = (byte) stream.read();
                // A zone record holds the rectangle, then the target x (stored at index 0) and the
                // target y (at index 5). Mirroring reflects each around W - 1 or H - 1 and swaps
                // the axes of both the rectangle and the target.
                trigger[0] = (byte) stream.read();
                trigger[5] = (byte) stream.read();
                if (mirrored) {
                    byte x1 = (byte) (state[10] - 1 - trigger[1]);
                    byte y1 = (byte) (state[11] - 1 - trigger[2]);
                    byte x2 = (byte) (state[10] - 1 - trigger[3]);
                    byte y2 = (byte) (state[11] - 1 - trigger[4]);
                    byte aimX = (byte) (state[10] - 1 - trigger[0]);
                    byte aimY = (byte) (state[11] - 1 - trigger[5]);
                    trigger[1] = y2;
                    trigger[2] = x2;
                    trigger[3] = y1;
                    trigger[4] = x1;
                    trigger[0] = aimY;
                    trigger[5] = aimX;
                }
                triggers[i] = trigger;
            }
            byte startX = (byte) stream.read();
            byte startY = (byte) stream.read();
            if (mirrored) {
                byte mx = (byte) ((state[10] - 1 << 1) - startY);
                byte my = (byte) ((state[11] - 1 << 1) - startX);
                startX = mx;
                startY = my;
            }
            // The start is read in half tiles and converted to world units: startX = 6 gives (6 <<
            // 9) + 512 = 3584, the middle of tile 3.
            state[28] = (startX << 9) + 512;
            state[29] = (startY << 9) + 512;
            state[37] = stream.read();
            // The map origin is read as a signed byte and halved into tiles.
            state[24] = (byte) stream.read() >> 1;
            state[25] = (byte) stream.read() >> 1;
            if (mirrored) {
                int mx = state[10] - state[25];
                int my = state[11] - state[24];
                state[24] = mx - 19;
                state[25] = my - 19;
            }
            // The target tile relative to the origin is projected: x + y, scaled by centerX, feeds
            // camX, and x - y, scaled by centerY, feeds camY, each minus the current offset.
            int relX = targetX - state[24] << 10;
            int relY = targetY - state[25] << 10;
            camX = ((relX + relY) * centerX >> 10) - centerX - offsetX;
            camY = ((relX - relY) * centerY >> 10) + centerY - offsetY;
            state[22] = (byte) stream.read();
            int high = (byte) stream.read() & 0xff;
            // A 16-bit big-endian value built from the two bytes.
            state[48] = high << 8 | (byte) stream.read() & 0xff;
            int decorCount = stream.read();
            decor = new byte[decorCount][7];
            for (int i = 0; i < decorCount; i++) {
                byte[] item = new byte[7];
                item[1] = (byte) stream.read();
                item[2] = (byte) stream.read();
                item[3] = (byte) stream.read();
                item[4] = (byte) stream.read();
                item[0] = (byte) stream.read();
                item[5] = (byte) stream.read();
                item[6] = (byte) stream.read();
                decor[i] = item;
            }
            stream.close();
        } catch (Exception e) {}
    }

    /**
     * Points the heading at the target of the zone the position is in and clears the shot power.
     */
    private static void checkZones() {
        // Ball tile. If the ball is in several zones, the last zone in the array sets the heading.
        int x = state[15] >> 10;
        int y = state[16] >> 10;
        if (triggers != null) {
            int n = triggers.length;
            byte[] trigger;
            for (int i = 0; i < n; i++) {
                trigger = triggers[i];
                byte x1 = trigger[1];
                byte x2 = trigger[3];
                byte y1 = trigger[2];
                byte y2 = trigger[4];
                if (x >= x1 && x < x2 && y >= y1 && y < y2) {
                    // The heading points from the ball to the centre of the target tile ((t << 10)
                    // + 512).
                    state[7] = atan2Approx((trigger[0] << 10) + 512 - state[15], (trigger[5] << 10) + 512 - state[16]);
                }
            }
        }
        // Power is cleared whether or not a zone matched.
        state[6] = 0;
    }

    /**
     * Bounces the velocity off the nearest barrier segment or end point.
     *
     * @return true if a bounce happened
     */
    private final boolean collideBarriers(int prevX, int prevY) {
        boolean hitFlag = false;
        // Squared distance of the nearest barrier handled so far. A farther barrier later in the
        // loop is skipped, but a bounce already applied by an earlier barrier stays.
        int lastHitDist = Integer.MAX_VALUE;
        int barrierCount = barriers.length;
        for (int i = 0; i < barrierCount; i++) {
            byte[] b = barriers[i];
            // Half-tile endpoints to world units.
            int x1 = b[1] << 9;
            int y1 = b[2] << 9;
            int x2 = b[3] << 9;
            int y2 = b[4] << 9;
            // The cached length is stored divided by 256, so it reads back rounded down to a
            // multiple of 256.
            int barrierLen = (b[0] & 255) << 8;
            int bx1 = x1 < x2 ? x1 : x2;
            int by1 = y1 < y2 ? y1 : y2;
            int bx2 = x1 < x2 ? x2 : x1;
            int by2 = y1 < y2 ? y2 : y1;
            // Boxes are widened by 600 units so the ball is tested a little before it reaches the
            // segment.
            bx1 -= 600;
            by1 -= 600;
            bx2 += 600;
            by2 += 600;
            if (state[15] >= bx1 && state[15] <= bx2 && state[16] >= by1 && state[16] <= by2) {
                int bounciness = 0;
                // The kind sets the extra push added after a side bounce: 0 adds none, 1 adds 130
                // and 2 adds 200. Kind 4 is skipped, and kind 2 becomes 4 after its first bounce,
                // so it bounces the ball only once.
                switch (b[5]) {
                    case 0: bounciness = 0; break;
                    case 1: bounciness = 130; break;
                    case 2: bounciness = 200; break;
                    case 4: continue;
                    default: break;
                }
                int dx = x2 - x1;
                int dy = y2 - y1;
                if (barrierLen == 0) {
                    // length is computed once and cached in the first byte
                    barrierLen = isqrt(dx * dx + dy * dy) | 1;
                    b[0] = (byte)(barrierLen >> 8);
                }
                // Unit direction along the segment, scaled by 1024. perp is the signed distance
                // across the line and proj the distance along it, which picks the start-point,
                // side or end-point case.
                int nx = (dx << 10) / barrierLen;
                int ny = (dy << 10) / barrierLen;
                int relX = state[15] - x1;
                int relY = state[16] - y1;
                int perp = relY * nx - relX * ny >> 10;
                int proj = relX * nx + relY * ny >> 10;
                if (proj < 0) {
                    int offX = state[15] - x1;
                    int offY = state[16] - y1;
                    int distSq;
                    // Within 400 units of the start point (160000 = 400²), the bounce is taken
                    // along the direction from the point to the ball's previous position.
                    if ((distSq = offX * offX + offY * offY) <= 160000 && distSq < lastHitDist) {
                        lastHitDist = distSq;
                        int fromX = prevX - x1;
                        int fromY = prevY - y1;
                        int fromLen = isqrt(fromX * fromX + fromY * fromY) | 1;
                        int dirX = (fromX << 10) / fromLen;
                        int dirY = (fromY << 10) / fromLen;
                        int normalSpeed = state[18] * dirX + state[19] * dirY >> 10;
                        int tangentSpeed = state[19] * dirX - state[18] * dirY >> 10;
                        // Only when moving toward the point. The normal part gets 1.875 times its
                        // size added, leaving it reversed at 7/8 (-256 becomes -256 + 480 = 224),
                        // and the tangent part loses 1/8.
                        if (normalSpeed < 0) {
                            int bounce = -normalSpeed * 480 >> 8;
                            int slide = -tangentSpeed * 32 >> 8;
                            state[18] += bounce * dirX - slide * dirY >> 10;
                            state[19] += bounce * dirY + slide * dirX >> 10;
                            hitFlag = true;
                            if (b[5] == 2) b[5] = 4;
                        }
                    }
                } else if (proj <= barrierLen) {
                    int perpSq;
                    // Beside the segment within 400 units, the normal is the perpendicular (-ny,
                    // nx).
                    if ((perpSq = perp * perp) <= 160000 && perpSq < lastHitDist) {
                        lastHitDist = perpSq;
                        int normalSpeed = state[19] * nx - state[18] * ny >> 10;
                        int tangentSpeed = state[18] * nx + state[19] * ny >> 10;
                        // A negative product means the ball is moving toward the line from
                        // whichever side it is on.
                        if (normalSpeed * perp < 0) {
                            int bounce = -normalSpeed * 480 >> 8;
                            int slide = -tangentSpeed * 32 >> 8;
                            if (b[5] == 2) b[5] = 4;
                            // The bumper notice is skipped during prediction.
                            if (b[5] == 1 && !restoring) {
                                stageView.markBumperHit();
                            }
                            state[18] += slide * nx - bounce * ny >> 10;
                            state[19] += slide * ny + bounce * nx >> 10;
                            // After the bounce, the kind's push is added along the new direction
                            // of motion. state[21] is the speed moveBall measured before the move,
                            // and it is positive because moveBall only calls here when it is.
                            int nvx = (state[18] << 10) / state[21];
                            int nvy = (state[19] << 10) / state[21];
                            state[18] += bounciness * nvx >> 10;
                            state[19] += bounciness * nvy >> 10;
                            hitFlag = true;
                        }
                    }
                } else {
                    // The end-point case mirrors the start-point case, measured from x2, y2.
                    int offX = state[15] - x2;
                    int offY = state[16] - y2;
                    int distSq;
                    if ((distSq = offX * offX + offY * offY) <= 160000 && distSq < lastHitDist) {
                        lastHitDist = distSq;
                        int fromX = prevX - x2;
                        int fromY = prevY - y2;
                        int fromLen = isqrt(fromX * fromX + fromY * fromY) | 1;
                        int dirX = (fromX << 10) / fromLen;
                        int dirY = (fromY << 10) / fromLen;
                        int normalSpeed = state[18] * dirX + state[19] * dirY >> 10;
                        int tangentSpeed = state[19] * dirX - state[18] * dirY >> 10;
                        if (normalSpeed < 0) {
                            int bounce = -normalSpeed * 480 >> 8;
                            int slide = -tangentSpeed * 32 >> 8;
                            state[18] += bounce * dirX - slide * dirY >> 10;
                            state[19] += bounce * dirY + slide * dirX >> 10;
                            hitFlag = true;
                            if (b[5] == 2) b[5] = 4;
                        }
                    }
                }
            }
        }
        return hitFlag;
    }

    /**
     * Applies the effects of the sprites near the current position: attraction
     * and repulsion, pickups, boosts, jumps and teleports.
     *
     * @return always false
     */
    private final boolean updateSprites() {
        int length = sprites.length;
        for (int i = 0; i < length; i++) {
            byte[] sprite = sprites[i];
            byte type = sprite[0];
            int spriteX = sprite[1] << 9;
            int spriteY = sprite[2] << 9;
            // Sprites act only while the ball is within 10000 height units of the ground at its
            // position.
            if (state[17] - getHeightAt(state[15], state[16]) <= 10000) {
                switch (type) {
                    case 1:
                    case 2:
                    case 42:
                    case 46:
                    // Round sprites have an outer squared radius (dist) and an inner one
                    // (nearest). With nearest 0, as for 42 and 46, every contact counts as the
                    // outer ring, so those types never reach the damping code below.
                    case 49: {
                        int dist;
                        int nearest;
                        // Radii: 49 uses 2700 and 500, 42 uses 900, 46 uses 1024, and types 1 and
                        // 2 use 850 and 500.
                        if (type == 49) {
                            dist = 7290000;
                            nearest = 250000;
                        } else if (type == 42) {
                            if (restoring) {
                                break;
                            }
                            dist = 810000;
                            nearest = 0;
                        } else if (type == 46) {
                            dist = 1048576;
                            nearest = 0;
                        } else {
                            dist = 722500;
                            nearest = 250000;
                        }
                        // The centre lies 512 units past the sprite's half-tile corner, which for
                        // even coordinates is the tile centre.
                        int x = spriteX + 512;
                        int y = spriteY + 512;
                        int dx = x - state[15];
                        int dy = y - state[16];
                        int dd;
                        if ((dd = dx * dx + dy * dy) < dist) {
                            if (dd >= nearest) {
                                // outer ring: push along the line to the sprite
                                state[21] |= 1;
                                int push;
                                int side;
                                // A positive push pulls toward the sprite and a negative one
                                // pushes away; side adds a sideways part. 42 repels once and
                                // becomes 111. 46 repels hard, scores 5 per touching step, and
                                // after its sixth touch becomes 114 with the counter reset.
                                switch (type) {
                                    case 42:
                                        push = -870;
                                        side = 0;
                                        sprite[0] = 111;
                                        hitTimes[i] = clock;
                                        ResourceLoader.playSound(65657, 1);
                                        stageView.burstAtItem(i);
                                        break;
                                    case 46:
                                        push = -1700;
                                        side = 0;
                                        hitTimes[i] = clock;
                                        sprite[5]++;
                                        state[30] += scoreFor(i);
                                        state[31] = clock;
                                        if (sprite[5] > 5) {
                                            sprite[0] = 114;
                                            sprite[5] = 0;
                                        }
                                        break;
                                    case 49:
                                        // A weak push away plus a sideways part of 7 turns the
                                        // ball around the sprite.
                                        push = -45;
                                        side = 7;
                                        break;
                                    default:
                                        push = 45;
                                        side = 0;
                                        break;
                                }
                                // The push is applied along the unit direction to the sprite; the
                                // speed is then remeasured and capped at 1700.
                                int dmag = isqrt(dx * dx + dy * dy) | 1;
                                int ndx = (dx << 10) / dmag;
                                int ndy = (dy << 10) / dmag;
                                state[18] += ndx * push + ndy * side >> 10;
                                state[19] += ndy * push - ndx * side >> 10;
                                state[21] = isqrt(state[18] * state[18] + state[19] * state[19]);
                                if (state[21] > 1700) clampSpeed(1700);
                                break;
                            }
                            // Inside the inner radius the ball loses 1/32 of its speed per step.
                            // Below speed 500, a type 1 sprite captures it and a type 2 sprite
                            // sends it on.
                            state[18] = state[18] * 31 >> 5;
                            state[19] = state[19] * 31 >> 5;
                            if (state[21] < 500) {
                                if (type == 1) {
                                    // The ball is stopped and sunk to height -1000. Only in
                                    // rolling mode does this count as holed: mode 9, the
                                    // stroke-based score and a sound.
                                    state[18] = 0;
                                    state[19] = 0;
                                    state[17] = -1000;
                                    if (state[4] == 4) {
                                        state[4] = 9;
                                        state[5] = clock;
                                        hitTimes[i] = clock;
                                        state[30] += scoreFor(i);
                                        state[31] = clock;
                                        ResourceLoader.playSound(65656, 1);
                                    }
                                }
                                if (type == 2) {
                                    // teleport to the next exit sprite
                                    for (int j = i + 1; j < length; j++) {
                                        byte[] exit = sprites[j];
                                        if (exit[0] == 3) {
                                            state[15] = (exit[1] << 9) + 256;
                                            state[16] = (exit[2] << 9) + 256 + 512;
                                            state[17] = getHeightAt(state[15], state[16]) + (exit[3] << 10);
                                            state[18] = 0;
                                            state[19] = 0;
                                            state[20] = 10000;
                                            hitTimes[j] = clock;
                                            hitTimes[i] = clock;
                                            ResourceLoader.playSound(65654, 1);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 6:
                    case 43:
                    case 44:
                    case 45:
                    case 48:
                    case 50: {
                        // Rectangle sprites measure dx and dy from the sprite's corner, not its
                        // centre.
                        int dx = state[15] - spriteX;
                        int dy = state[16] - spriteY;
                        if (type == 50) {
                            // Inside a 1024-unit square the ball enters mode 15, and after 1000 ms
                            // frameHandler resets it or ends the hole. The mode time is set only
                            // on entry, so staying inside does not restart the wait.
                            if (dx >= 0 && dx <= 1024 && dy >= 0 && dy <= 1024) {
                                hitTimes[i] = clock;
                                if (state[4] != 15) {
                                    state[5] = clock;
                                    state[4] = 15;
                                    if (!restoring) {
                                        stageView.sparksAtBall();
                                    }
                                }
                            }
                            break;
                        }
                        if (type == 45) {
                            // A 2048-unit square with a 3000 ms cooldown per sprite: lifts the
                            // ball 10000 units and gives it upward speed 10000.
                            if (dx >= 0 && dx <= 2048 && dy >= 0 && dy <= 2048 && clock - hitTimes[i] > 3000) {
                                state[20] = 10000;
                                state[17] += 10000;
                                hitTimes[i] = clock;
                                ResourceLoader.playSound(65658, 1);
                            }
                            break;
                        }
                        if (type == 43) {
                            // Over a strip from 5120 units before to 1023 after the sprite in y,
                            // the ball is pushed 25 per step toward -y; type 44 below pushes
                            // toward +y over the 5120 units before its sprite.
                            if (dx >= 0 && dx <= 2048 && dy >= -5120 && dy <= 1023) {
                                state[19] -= 25;
                                state[21] |= 1;
                            }
                            break;
                        }
                        if (type == 44) {
                            if (dx >= -1023 && dx <= 1023 && dy >= -5120 && dy <= 0) {
                                state[19] += 25;
                                state[21] |= 1;
                            }
                            break;
                        }
                        if (type == 48) {
                            dx -= 512;
                            dy -= 512;
                            // Within 1200 units of the centre (1440000 = 1200²), adds 500 along
                            // the current direction of motion; the sprite then becomes 113.
                            if (dx * dx + dy * dy < 1440000) {
                                int ndx = (state[18] << 10) / state[21];
                                int ndy = (state[19] << 10) / state[21];
                                state[18] += 500 * ndx >> 10;
                                state[19] += 500 * ndy >> 10;
                                state[31] = clock;
                                sprite[0] = 113;
                                hitTimes[i] = clock;
                                stageView.sparksAtItem(i);
                                ResourceLoader.playSound(65660, 1);
                                break;
                            }
                        }
                        if (type == 6) {
                            int ox = dx - 512;
                            int oy = dy - 512;
                            // Within 1200 units of the centre: 50 points, and the sprite becomes
                            // 110, which scoreFor also values at 50.
                            if (ox * ox + oy * oy < 1440000) {
                                state[30] += 50;
                                state[31] = clock;
                                sprite[0] = 110;
                                hitTimes[i] = clock;
                                ResourceLoader.playSound(65655, 1);
                                stageView.sparksAtItem(i);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        // moveBall ORs this result in, so sprite contact never counts as a bounce.
        return false;
    }

    private void handleKeys(int buttons) {
        // Only bit 2048 is read here; it sets the stage view's state to -1.
        if ((buttons & 2048) != 0) stageView.setState(-1);
    }

    /**
     * Advances the clock by dt milliseconds and runs one step of the mode machine in state[4],
     * then passes the input to the stage view and returns the mode. Modes 10, 12 and 15 can return
     * early and skip that hand-off, and 11 means the hole is over.
     */
    public final int frameHandler(int playerInput, int dt) {
        if (sineTable == null) {
            initTables();
        }
        clock += dt;
        switch (state[4]) {
        case 0: {
            // While aiming, the resting spot becomes the reset position, so a hazard returns the
            // ball here; resetBall holds it still on the ground each frame.
            state[12] = state[15];
            state[13] = state[16];
            resetBall();
            stageView.setGolferAnimation(0);
            if ((playerInput & 192) != 0) stageView.setGolferAnimation(1);
            // Holding bit 64 or 128 turns the heading with acceleration. aimHold moves one step
            // per frame toward ±30, and the heading moves aimHold >> 2: for bit 64 the first three
            // frames turn 0, then 1 per frame, reaching 7 at aimHold 28.
            if ((playerInput & 64) != 0) {
                if (aimHold < 0)  aimHold = 0;
                if (aimHold < 30) aimHold++;
                state[7] += aimHold >> 2;
            } else if ((playerInput & 128) != 0) {
                if (aimHold > 0) aimHold = 0;
                if (aimHold > -30) aimHold--;
                state[7] += aimHold >> 2;
            } else if ((playerInput & 1024) != 0) {
                // Bit 1024 starts charging from zero power.
                setMode(1);
                state[8] = state[6] = 0;
                stageView.setCameraMode(1);
                stageView.setGolferAnimation(2);
            } else {
                aimHold = 0;
            }
            if ((playerInput & 256) != 0) stageView.zoomOut();
            if ((playerInput & 512) != 0) stageView.zoomIn();
            // When DCGretzky.layerState[3] is 1, bit 4096 puts the ball on the first type 1 sprite
            // and lets it roll there, with the stroke count raised to at least 1. Without such a
            // sprite the hole ends in mode 12.
            if (DCGretzky.layerState[3] == 1 && (playerInput & 4096) != 0) {
                int i = 0;
                int n = sprites.length;
                for (; i < n; ++i) {
                    if (sprites[i][0] == 1) {
                        state[15] = (sprites[i][1] << 9) + 512;
                        state[16] = (sprites[i][2] << 9) + 512;
                        state[19] = state[18] = 0;
                        state[20] = 10;
                        break;
                    }
                }
                if (state[23] < 1) state[23] = 1;
                state[4] = 4;
                state[5] = clock;
                if (i == n) {
                    state[4] = 12;
                } else {
                    moveBall();
                }
            }
            break;
        }
        case 1: {
            int t = clock - state[5];
            // For the first 150 ms, releasing bit 1024 returns to aiming without a shot.
            if (t < 150) {
                if ((playerInput & 1024) == 0) {
                    state[4] = 0;
                }
                break;
            }
            int m = t - 150;
            stageView.setGolferAnimation(2);
            // power oscillates between 0 and 1023
            int phase = (m * 333 >> 9) & 2047;
            if (phase > 1023) phase = 2047 - phase;
            int speed = phase * powerScale[state[36]][1] / 100;
            // On release the power from the previous frame is kept, because this check comes
            // before the store.
            if ((playerInput & 1024) == 0) {
                state[4] = 2;
                state[5] = clock;
                stageView.setCameraMode(2);
                break;
            }
            state[8] = state[6] = speed;
            break;
        }
        case 2: {
            stageView.setGolferAnimation(2);
            // The displayed power drains at 2 per ms from the shot power, so the shot fires power
            // / 2 ms after release (600 gives 300 ms). state[6] itself is left unchanged for
            // moveBall.
            int t = state[6] - (clock - state[5]) * 2;
            if (t < 0) {
                setMode(3);
                t = 0;
                stageView.setCameraMode(3);
            }
            state[8] = t;
            break;
        }
        case 3: {
            // This moveBall sees mode 3 and adds the shot impulse; the stroke is counted and
            // rolling begins.
            moveBall();
            state[23]++;
            stageView.setGolferAnimation(3);
            setMode(4);
            stageView.setCameraMode(4);
            break;
        }
        case 4: {
            moveBall();
            stageView.setGolferAnimation(0);
            // The ball has stopped. With strokes at the limit in state[9] the hole ends in mode
            // 12; otherwise aiming resumes and zones may turn the heading, unless the stop follows
            // a hazard reset.
            if (state[21] == 0) {
                if (state[23] >= state[9]) {
                    setMode(12);
                    stageView.setCameraMode(10);
                    stageView.setGolferAnimation(5);
                    break;
                }
                setMode(0);
                if (!resetPending) checkZones();
                resetPending = false;
                stageView.setCameraMode(0);
            }
            break;
        }
        case 9: {
            // Two seconds after holing, the ball position becomes the reset position and mode 10
            // starts; three seconds after that the handler returns 11.
            if (state[5] + 2000 < clock) {
                state[5] = clock;
                state[12] = state[15];
                state[13] = state[16];
                setMode(10);
                stageView.setCameraMode(10);
                stageView.setGolferAnimation(4);
            }
            break;
        }
        case 10: {
            if (state[5] + 3000 < clock) {
                return state[4] = 11;
            }
            break;
        }
        case 12: {
            if (state[5] + 3000 < clock) {
                return state[4] = 11;
            }
            break;
        }
        case 13: {
            // First frame after loading: the ball is placed at the start and stepped once, aiming
            // begins, and zones set the initial heading.
            state[12] = state[28];
            state[13] = state[29];
            moveBall();
            resetPending = false;
            setMode(0);
            checkZones();
            break;
        }
        case 15: {
            // One second after leaving the course or touching a hazard: rule set 1 ends the hole;
            // otherwise the ball goes back to the last aiming spot and rolls on in mode 4 with
            // resetPending set.
            if (state[5] + 1000 < clock) {
                if (state[41] == 1) {
                    setMode(12);
                    stageView.setCameraMode(10);
                    stageView.setGolferAnimation(5);
                    break;
                }
                resetBall();
                resetPending = true;
                return state[4] = 4;
            }
            break;
        }
        default:
            break;
        }
        handleKeys(playerInput);
        stageView.update(clock, playerInput);
        return state[4];
    }

    /**
     * Scales vx, vy and vz by speed / state[21] in 16.16 fixed point and sets the horizontal speed
     * to speed. With state[21] = 3400 and speed 1700 the ratio is 32768, so all three halve.
     * state[21] must be nonzero.
     */
    private static void clampSpeed(int speed) {
        int ratio = speed * 65536 / state[21];
        state[18] = state[18] * ratio >> 16;
        state[19] = state[19] * ratio >> 16;
        state[20] = state[20] * ratio >> 16;
        state[21] = speed;
    }

    /**
     * Physics step: friction and slopes from the tile below, the shot impulse,
     * movement, wall bounces, ground contact, barriers and sprites.
     */
    private void moveBall() {
        if (sineTable == null) {
            initTables();
        }
        // Horizontal speed is capped at 1700 at the start of each step, which also bounds the shot
        // impulse added in the previous step.
        if (state[21] > 1700) clampSpeed(1700);
        int tileW = state[10];
        int tileH = state[11];
        int startX = state[15];
        int startY = state[16];
        int startZ = state[17];
        // Tiles are 1024 world units wide. Ground height is the tile height << 10, plus the
        // position within the tile << 2 on slopes, so a slope tile rises by 4 levels across,
        // matching buildTileMap's 4-per-tile slope steps.
        int cx = startX >> 10;  // tile X
        int cy = startY >> 10;  // tile Y
        int tileType = 0;
        int groundZ = 0;
        if (cx >= 0 && cy >= 0 && cx < tileW && cy < tileH) {
            short tileVal = tileMap[cy][cx];
            groundZ = (tileVal & 255) << 10;
            switch (tileType = tileVal >> 8 & 255) {
                case 2: case 16: groundZ += (startX & 1023) << 2; break;
                case 3: case 17: groundZ += (startY & 1023) << 2; break;
                case 4: case 18: groundZ += 1024 - (startY & 1023) << 2; break;
                case 5: case 19: groundZ += 1024 - (startX & 1023) << 2; break;
                default: break;
            }
        }
        // Height above ground at the start; slope forces act below 256, and barriers only below
        // 8192.
        int fl = startZ - groundZ;
        state[21] = isqrt(state[18] * state[18] + state[19] * state[19]);
        // A very slow ball snaps to rest: horizontal speed under 20 and vertical speed under 5
        // zero all velocities.
        if (state[21] < 20 && state[20] * state[20] < 25) {
            state[21] = 0;
            state[18] = 0;
            state[19] = 0;
            state[20] = 0;
        }
        // A large vertical speed keeps the ball counted as moving.
        if (state[20] > 375 || state[20] < -375) state[21] |= 1;
        int diffX = 0, diffY = 0;
        if (state[21] > 0) {
            // Friction per step against the direction of motion: 10 on type 21, 1 on type 20, 4
            // elsewhere. It is clipped so it can stop a component but not reverse it: vx = 3 with
            // a friction step of -4 becomes 0.
            int friction = tileType == 21 ? 10 : (tileType == 20 ? 1 : 4);
            diffX = -((state[18] << 10) / state[21]) * friction >> 10;
            if (diffX > 0 && diffX > -state[18] || diffX < 0 && diffX < -state[18]) diffX = -state[18];
            diffY = -((state[19] << 10) / state[21]) * friction >> 10;
            if (diffY > 0 && diffY > -state[19] || diffY < 0 && diffY < -state[19]) diffY = -state[19];
        }
        // On the ground, slope types 2 to 5 accelerate the ball 8 per step toward their low side,
        // and types 16 to 19 force one velocity component to at least 400 in a fixed direction.
        if (fl < 256) switch (tileType) {
            case 2:
                diffX -= 8;
                break;
            case 3:
                diffY -= 8;
                break;
            case 4:
                diffY += 8;
                break;
            case 5:
                diffX += 8;
                break;
            case 16:
                if (state[18] < 400) state[18] = 400;
                break;
            case 17:
                if (state[19] < 400) state[19] = 400;
                break;
            case 18:
                if (state[19] > -400) state[19] = -400;
                break;
            case 19:
                if (state[18] > -400) state[18] = -400;
                break;
            default:
                break;
        }
        if (state[4] == 3) {
            // Power times the heading's x and y factors from the trig table, shifted by 9, so full
            // power 1023 gives up to 2044 per axis before the next step's 1700 cap. Type 21 also
            // lifts the ball 500.
            diffX += state[6] * sineTable[state[7] & 1023] >> 9;
            diffY += state[6] * sineTable[256 - state[7] & 1023] >> 9;
            state[21] |= 1;
            if (tileType == 21) {
                state[17] += 500;
            }
            if (!restoring) {
                ResourceLoader.playSound(65654, 1);
            }
        }
        state[18] += diffX;
        state[19] += diffY;
        // Positions advance by a quarter of the velocity: vx = 1700 moves 425 units, about 0.4
        // tile.
        state[15] = startX + (state[18] >> 2);
        state[16] = startY + (state[19] >> 2);
        state[17] = startZ + (state[20] >> 2);
        int px = state[15] >> 10;
        int py = state[16] >> 10;
        int l = 0;
        int typeAfter = 0;
        // Walls are tested per axis. The column move is checked against the old row, and the row
        // move against the column kept after that, so a blocked axis is undone with a 3/4 reversed
        // bounce while the other still moves, letting the ball slide along walls. Terrain more
        // than 5 levels above the ball's level counts as a wall.
        if (px >= 0 && py >= 0 && px < state[10] && py < state[11]) {
            int wallHeight = tileMap[cy][px] & 255;
            int top = (state[17] >> 10) + 5;
            if (wallHeight > top) {
                state[18] = -state[18] * 3 >> 2;
                state[15] = startX;
                px = startX >> 10;
                collided = true;
                bumpCount++;
            }
            if ((l = tileMap[py][px] & 255) > top) {
                state[19] = -state[19] * 3 >> 2;
                state[16] = startY;
                py = startY >> 10;
                collided = true;
                bumpCount++;
            }
        }
        // Ground height under the new position, computed as for the start. Slope tiles also mark
        // the ball as moving, so the frame loop never sees it resting on a slope.
        if (px >= 0 && py >= 0 && px < state[10] && py < state[11]) {
            short tileVal = tileMap[py][px];
            l = (tileVal & 255) << 10;
            switch (typeAfter = tileVal >> 8 & 255) {
                case 2:
                case 16:
                    l += (state[15] & 1023) << 2;
                    state[21] |= 1;
                    break;
                case 3:
                case 17:
                    l += (state[16] & 1023) << 2;
                    state[21] |= 1;
                    break;
                case 4:
                case 18:
                    l += 1023 - (state[16] & 1023) << 2;
                    state[21] |= 1;
                    break;
                case 5:
                case 19:
                    l += 1023 - (state[15] & 1023) << 2;
                    state[21] |= 1;
                    break;
                default:
                    break;
            }
        }
        int i;
        // i is the height above the new ground. More than 256 is flight, with gravity 500 per
        // step; a little above, the ball settles by half the gap; at or below, the tile type
        // decides the landing.
        if ((i = state[17] - l) > 256) {
            state[20] -= 500;
            state[21] |= 1;
        } else if (i > 0) {
            state[20] -= i >> 1;
        } else {
            switch (typeAfter) {
                case 1: case 8: case 9: case 10: case 11: case 20:
                case 22:
                    // A falling ball rebounds from these types at half its vertical speed.
                    if (state[20] < 0) state[20] = -state[20] >> 1;
                    state[17] = l;
                    break;
                case 2: case 3: case 4: case 5:
                case 16: case 17: case 18: case 19:
                    // On slopes the ground pushes the ball up by four times its depth; from 3096
                    // or more below, it gets a fixed 12384 instead.
                    if (i > -3096) {
                        state[20] -= i << 2;
                        state[17] = l;
                    } else {
                        state[20] += 12384;
                        state[17] = l;
                    }
                    break;
                case 6: case 21:
                    // Types 6 and 21 absorb all vertical speed.
                    state[20] = 0;
                    state[17] = l;
                    break;
                default:
                    // no ground here: out of bounds
                    if (state[4] != 15) {
                        setMode(15);
                        if (!restoring)
                            stageView.sparksAtBall();
                    }
                    return;
            }
        }
        boolean hasItem = false;
        // Barriers are tested only while moving and when both the start and the new height are
        // near the ground.
        if (state[21] > 0 && fl < 8192 && i < 8192) {
            hasItem = collideBarriers(startX, startY);
        }
        if (!restoring) {
            hasItem = hasItem || updateSprites();
        }
        // A barrier bounce plays one sound and feeds predictPath's flags.
        if (hasItem) {
            if (!restoring) {
                ResourceLoader.playSound(65654, 1);
            }
            collided = true;
            bumpCount++;
        }
    }

    private static void resetBall() {
        // Places the ball at the reset position in state[12..13], on the ground below it, with no
        // horizontal velocity, a small downward vertical speed and speed 1.
        state[15] = state[12];
        state[16] = state[13];
        state[17] = getHeightAt(state[15], state[16]);
        state[18] = 0;
        state[19] = 0;
        state[20] = -100;
        state[21] = 1;
    }

    /**
     * Returns the tile type (high byte of the packed tileMap value) at (x, y).
     *
     * @param x tile grid X coordinate
     * @param y tile grid Y coordinate
     * @return type index, or the map theme's default type if out of bounds / no map
     */
    public static final int getTileType(int x, int y) {
        // Default type for the theme: 7 for themes 0, 1 and any others, 14 for 2 and 3.
        byte defaultType = 7;
        switch (state[37]) {
            case 0: defaultType = 7; break;
            case 1: defaultType = 7; break;
            case 2: defaultType = 14; break;
            case 3: defaultType = 14; break;
            default: break;
        }
        int type = defaultType;
        // Row and column 0 count as out of bounds, so getTileType(-1, -1) yields the theme
        // default, as buildTileMap uses it.
        if (x > 0 && x < state[10] && y > 0 && y < state[11] && tileMap != null) {
            type = tileMap[y][x] >> 8 & 0xFF;
        }
        return type;
    }

    /**
     * Returns the terrain height at a world coordinate (10-bit sub-tile).
     *
     * On an exact tile corner, returns the max of the 4 neighbouring tile heights.
     * Otherwise returns the tile height adjusted by sub-tile position
     * for slope types (2/16, 3/17, 4/18, 5/19).
     *
     * @param x world X coordinate
     * @param y world Y coordinate
     * @return height in world units, or 0 when out of bounds
     */
    public static final int getHeightAt(int x, int y) {
        int tx = x >> 10;
        int ty = y >> 10;
        int height = 0;
        // Row and column 0 count as out of bounds here too, giving 0.
        if (tx > 0 && tx < state[10] && ty > 0 && ty < state[11]) {
            // Each of the four tiles meeting at the corner adds 4 levels when its slope is high
            // there. The tile's own top-left corner is high for 4/18 and 5/19; the tile above
            // meets it at its bottom-left (3/17, 5/19), the left one at its top-right (2/16,
            // 4/18), and the diagonal one at its bottom-right (2/16, 3/17).
            if ((x & 0x3FF) == 0 && (y & 0x3FF) == 0) {
                short packed = tileMap[ty][tx];
                int type = packed >> 8 & 0xFF;
                int h = (packed & 0xFF) + (type == 5 || type == 4 || type == 19 || type == 18 ? 4 : 0);
                packed = tileMap[ty - 1][tx];
                type = packed >> 8 & 0xFF;
                int h2 = (packed & 0xFF) + (type == 5 || type == 3 || type == 19 || type == 17 ? 4 : 0);
                packed = tileMap[ty][tx - 1];
                type = packed >> 8 & 0xFF;
                int h3 = (packed & 0xFF) + (type == 4 || type == 2 || type == 18 || type == 16 ? 4 : 0);
                packed = tileMap[ty - 1][tx - 1];
                type = packed >> 8 & 0xFF;
                int h4 = (packed & 0xFF) + (type == 2 || type == 3 || type == 16 || type == 17 ? 4 : 0);
                // The nested comparisons pick the largest of h, h2, h3 and h4, then scale it to
                // world units.
                height = (h >= h2 ? (h >= h3 ? (h >= h4 ? h : h4) : (h3 >= h4 ? h3 : h4)) : (h2 >= h3 ? (h2 >= h4 ? h2 : h4) : (h3 >= h4 ? h3 : h4))) << 10;
            } else {
                short packed = tileMap[ty][tx];
                int type2 = packed >> 8 & 0xFF;
                height = (packed & 0xFF) << 10;
                // Off the corners, slopes add the sub-tile offset << 2: a type 2 tile of height 3
                // at x fraction 512 gives (3 << 10) + 2048 = 5120.
                if (type2 != 0) {
                    int subHeight = 0;
                    switch (type2) {
                        case 2:
                        case 16:
                            subHeight = x & 0x3FF;
                            break;
                        case 3:
                        case 17:
                            subHeight = y & 0x3FF;
                            break;
                        case 4:
                        case 18:
                            subHeight = 1023 - (y & 0x3FF);
                            break;
                        case 5:
                        case 19:
                            subHeight = 1023 - (x & 0x3FF);
                            break;
                        default:
                            break;
                    }
                    height += subHeight << 2;
                }
            }
        }
        return height;
    }

    /**
     * Hashes the key into 0..255 and probes linearly to the key's slot or the first empty one,
     * then claims it. After more than 128 steps both arrays are replaced with empty ones, which
     * drops every image and makes the current slot empty, ending the loop.
     */
    private static int findCacheSlot(int key) {
        int collisions = -1;
        int val = key * -1644122275 + key;
        int i = val ^ val >> 16;
        int index = (i * -1644122275) - 1644122275 >> 15 & 255;
        // linear probing; the cache is dropped when it gets too full
        while (imageCache[index] != null && imageKeys[index] != key) {
            index = (index + 1) & 255;
            if (++collisions > 128) {
                imageCache = new Object[256];
                imageKeys = new int[256];
            }
        }
        imageKeys[index] = key;
        return index;
    }

    /**
     * Returns a cached image; raw indexed data is wrapped into a PNG first.
     */
    public static Image loadImage(int id, int sub) {
        if (id == -1) return null;
        if (imageCache == null) {
            imageCache = new Object[256];
            imageKeys = new int[256];
        }
        // The key mixes id and sub: id 65536 with sub 0 gives 65536 + 1001 = 66537.
        int key = id + (sub + 1) * 1001;
        int slot = findCacheSlot(key);
        if (imageCache[slot] == null) {
            byte[] pngData = ResourceLoader.loadData(id);
            // Data whose bytes 1 to 3 do not match the PNG signature is raw 8-bit indexed pixels,
            // followed by width and height as big-endian 16-bit values in the last four bytes.
            if (pngData[1] != 80 || pngData[2] != 78 || pngData[3] != 71) {
                int w = (pngData[pngData.length - 4] & 255) << 8 | pngData[pngData.length - 3] & 255;
                int h = (pngData[pngData.length - 2] & 255) << 8 | pngData[pngData.length - 1] & 255;
                // Palette resource 65550 is read once, three bytes per entry, packed as r << 24 |
                // g << 16 | b << 8 for buildPng.
                if (palette == null) {
                    byte[] rawPalette = ResourceLoader.loadData(65550);
                    if (rawPalette != null) {
                        palette = new int[1][rawPalette.length / 3];
                        for (int i = 0; i < rawPalette.length; i += 3) {
                            int r = rawPalette[i] & 255;
                            int g = rawPalette[i + 1] & 255;
                            int b = rawPalette[i + 2] & 255;
                            palette[0][i / 3] = r << 24 | g << 16 | b << 8;
                        }
                    }
                }
                pngData = buildPng(palette[0], pngData, w, h);
            }
            // The decoded image stays cached until clearImageCache or a cache reset.
            imageCache[slot] = Image.createImage(pngData, 0, pngData.length);
        }
        return (Image)imageCache[slot];
    }

    private static void initTables() {
        // sqrtTable[i] = floor(sqrt(i << 8)), found bit by bit from 256 down: i = 4 gives
        // sqrt(1024) = 32, and every entry stays below 256.
        sqrtTable = new short[256];
        for (int i = 0; i < 256; ++i) {
            int val = i << 8;
            int res = 0;
            for (int bit = 256; bit != 0; bit >>= 1) {
                if ((res ^= bit) * res > val) res ^= bit;
            }
            sqrtTable[i] = (short)res;
        }
        sineTable = new short[1024];
        // Each column advances a (sin, cos) pair by a small rotation in 1/32768 fixed point.
        // Shifting by 5 brings it to the 1023 amplitude, clamped, and each value is written into
        // the symmetric quarters.
        int sin = 0, cos = 32768;
        for (int col = 1; col <= 256; ++col) {
            int argX = (201) * cos >> 15;
            sin += argX;
            cos -= (201) * sin >> 15;
            short value;
            if ((value = ((short) (sin >> 5))) > 1023) value = 1023;
            sineTable[256 - col] = value;
            sineTable[767 + col] = value;
            sineTable[255 + col] = (short)-value;
            if (value  > 1023) {
                value = 1023;
            }
            sineTable[256 - col] = value;
            sineTable[767 + col] = value;
            sineTable[255 + col] = (short)(-value);
            sineTable[768 - col] = (short)(-value);
        }
        // The four quarter points are set exactly.
        sineTable[0] = 1023;
        sineTable[256] = 0;
        sineTable[512] = -1023;
        sineTable[768] = 0;
    }

    /**
     * Integer square root, rounded down, from an 8-bit table estimate. Small values read the table
     * directly (100 gives t[100] >> 4 = 160 >> 4 = 10); larger ones are shifted into table range
     * and scaled back, then corrected by Newton steps and a final decrement. Negative input
     * returns 1.
     */
    private static int isqrt(int val) {
        if (val < 0) return 1;
        if (sqrtTable == null) initTables();
        short[] t = sqrtTable;
        if (val >= 65536) {
            // From 2^24 up, two Newton steps (r + val / r) / 2 refine the shifted table estimate.
            if (val >= 16777216) {
                int est;
                if (val >= 268435456) {
                    if (val >= 1073741824) est = t[val >> 24] << 8;
                    else                   est = t[val >> 22] << 7;
                } else if (val >= 67108864) est = t[val >> 20] << 6;
                else                        est = t[val >> 18] << 5;
                int r = (est + 1 + val / est) >> 1;
                r = (r + 1 + val / r) >> 1;
                if (r * r > val) r--;
                return r;
            }
            int est;
            if (val >= 1048576) {
                if (val >= 4194304) est = t[val >> 16] << 4;
                else                est = t[val >> 14] << 3;
            } else if (val >= 262144) est = t[val >> 12] << 2;
            else                      est = t[val >> 10] << 1;
            int r = (est + 1 + val / est) >> 1;
            if (r * r > val) r--;
            return r;
        }
        if (val >= 256) {
            int est;
            // Example: 40000 reads t[156] = 199, giving an estimate of 200; 200 * 200 is not above
            // 40000, so the result is 200.
            if (val >= 4096) {
                if (val >= 16384) est = t[val >> 8] + 1;
                else              est = (t[val >> 6] >> 1) + 1;
            } else if (val >= 1024) est = (t[val >> 4] >> 2) + 1;
            else                    est = (t[val >> 2] >> 3) + 1;
            if (est * est > val) est--;
            return est;
        }
        return t[val] >> 4;
    }

    /**
     * Returns the angle of the vector (dx, dy) in the range 0..1023,
     * found by bisection in the trig table.
     */
    private static final int atan2Approx(int dx, int dy) {
        // ratio is the cosine of the angle, dx / length in 1/1024 units. The bisection over 0..511
        // keeps each bit while the trig table, which falls from 1023 at 0 to -1023 at 512, is
        // still at least ratio, giving the largest such angle.
        int dist = isqrt(dx * dx + dy * dy);
        int ratio = (dx << 10) / (dist | 1);
        int angle = 0;
        for (int bit = 256; bit != 0; bit >>= 1) {
            angle ^= bit;
            if (sineTable[angle] < ratio) {
                angle ^= bit;
            }
        }
        // Negative dy mirrors into 512..1023: (0, 5) gives ratio 0 and angle 256, and (0, -5)
        // gives 768.
        if (dy < 0) angle = -angle;
        angle &= 1023;
        return angle;
    }

    /**
     * Builds the tile height+type map from the terrain blocks.
     * Encoded value = (type << 8) | height.
     */
    private static boolean buildTileMap() {
        // state[26] and state[27] are derived from the screen size, then raised to at least the
        // clip width and height.
        state[26] = screenWidth * 38 >> 1;
        state[27] = screenHeight * 56 >> 1;
        int w = state[10];
        int h = state[11];
        tileMap = new short[h][w];
        // Every tile starts as the theme default type at height 0, so tiles that no block covers
        // count as off course in moveBall.
        int outside = getTileType(-1, -1);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                tileMap[y][x] = (short)(outside << 8);
            }
        }

        if (state[27] < state[3]) {
            state[27] = state[3];
        }
        if (state[26] < state[2]) state[26] = state[2];

        // Blocks are painted in order, so a later block overwrites an earlier one where they
        // overlap. Corners are sorted so each block fills x1 <= x < x2 and y1 <= y < y2.
        for (int w2 = 0; w2 < walls.length; w2++) {
            byte[] wall = walls[w2];
            byte x1 = wall[1];
            byte y1 = wall[2];
            byte x2 = wall[3];
            byte y2 = wall[4];
            byte baseHeight = wall[5];
            byte type = wall[0];
            if (x1 > x2) {
                byte tmpX = x1; x1 = x2; x2 = tmpX;
            }
            if (y1 > y2) {
                byte tmpY = y1; y1 = y2; y2 = tmpY;
            }
            for (int y = y1; y < y2; y++) {
                for (int x = x1; x < x2; x++) {
                    int tileHeight = 0;
                    // Row and column 0 are never painted.
                    if (x > 0 && x < state[10] && y > 0 && y < state[11]) {
                        byte tileType = type;
                        // diagonal blocks: flat on one side, skipped on the other
                        switch (type) {
                            // Slopes rise 4 levels per tile from their low edge: a type 2 block
                            // starting at x1 = 3 gives tile x = 5 a height of base + 8.
                            case 2:
                            case 16: tileHeight = x - x1 << 2; break;
                            case 3:
                            case 17: tileHeight = y - y1 << 2; break;
                            case 4:
                            case 18: tileHeight = y2 - y - 1 << 2; break;
                            case 5:
                            case 19: tileHeight = x2 - x - 1 << 2; break;
                            // Diagonal types fill a triangle. Type 8 makes tiles with dx < dy flat
                            // type 1, keeps the block type on the diagonal, and leaves the other
                            // side untouched through continue. Type 9 takes the opposite side, and
                            // 10 and 11 use the anti-diagonal dx + dy = width - 1.
                            case 8: {
                                int dx = x - x1;
                                int dy = y - y1;
                                if (dx - dy < 0) {
                                    tileType = 1;
                                    break;
                                }
                                if (dx - dy == 0) break;
                                continue;
                            }
                            case 9: {
                                int dx = x - x1;
                                int dy = y - y1;
                                if (dx - dy > 0) {
                                    tileType = 1;
                                    break;
                                }
                                if (dx - dy == 0) break;
                                continue;
                            }
                            case 10: {
                                int dx = x - x1;
                                int dy = y - y1;
                                int limit = x2 - x1 - 1;
                                if (dx + dy > limit) {
                                    tileType = 1;
                                    break;
                                }
                                if (dx + dy == limit) break;
                                continue;
                            }
                            case 11: {
                                int dx = x - x1;
                                int dy = y - y1;
                                int limit = x2 - x1 - 1;
                                if (dx + dy < limit) {
                                    tileType = 1;
                                    break;
                                }
                                if (dx + dy == limit) break;
                                continue;
                            }
                            default:
                                break;
                        }
                        // Height is base plus slope rise, kept to 8 bits, packed under the type as
                        // (type << 8) | height.
                        tileMap[y][x] = (short)(tileHeight + baseHeight & 0xFF | tileType << 8);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns the score awarded for the sprite at the given index.
     * Type 1 pays from scoreTable by the stroke count in state[23].
     */
    public static int scoreFor(int index) {
        // Type 1 pays by stroke count: one stroke gives 1000 and nine give 50, while 0 or more
        // than 9 strokes give 0. Types 6 and 110 give 50, and 46 and 114 give 5.
        int score = 0;
        switch (sprites[index][0]) {
            case 1:
                if (state[23] > 0 && state[23] <= scoreTable.length) {
                    score = scoreTable[state[23] - 1];
                }
                break;
            case 6:
            case 110:
                score = 50;
                break;
            case 46:
            case 114:
                score = 5;
                break;
            default:
                score = 0;
                break;
        }
        return score;
    }

    /**
     * Wraps raw 8-bit indexed pixels into a PNG with a PLTE, tRNS and stored
     * (uncompressed) IDAT chunk.
     */
    private static byte[] buildPng(int[] palette, byte[] data, int width, int height) {
        byte[] png = new byte[41 + 3 * palette.length + 4 + 4 + 4 + 1 + 4 + 4 + 4 + 7 + width * height + height + 4 + 4 + 12];
        int pos = 0;
        // The PNG signature, then the IHDR chunk: length 13, 16-bit width and height in the low
        // bytes of their 32-bit fields, bit depth 8 and colour type 3 (palette). The other three
        // fields stay zero from the fresh array.
        png[pos++] = -119;
        png[pos++] = 80;
        png[pos++] = 78;
        png[pos++] = 71;
        png[pos++] = 13;
        png[pos++] = 10;
        png[pos++] = 26;
        png[pos++] = 10;
        pos += 3;
        png[pos++] = 13;
        png[pos++] = 73;
        png[pos++] = 72;
        png[pos++] = 68;
        png[pos++] = 82;
        pos += 2;
        png[pos++] = (byte)(width >> 8);
        png[pos++] = (byte)width;
        pos += 2;
        png[pos++] = (byte)(height >> 8);
        png[pos++] = (byte)height;
        png[pos++] = 8;
        png[pos++] = 3;
        pos += 3;
        // Each chunk CRC covers the chunk type and data, here 17 bytes from offset 12.
        int crc = crc32(png, 12, 17);
        png[pos++] = (byte)(crc >> 24);
        png[pos++] = (byte)(crc >> 16);
        png[pos++] = (byte)(crc >> 8);
        png[pos++] = (byte)crc;
        int chunkSize = palette.length * 3;
        pos += 2;
        png[pos++] = (byte)(chunkSize >> 8);
        png[pos++] = (byte)chunkSize;
        png[pos++] = 80;
        png[pos++] = 76;
        png[pos++] = 84;
        png[pos++] = 69;
        // Palette entries are unpacked from the top three bytes of each int, as loadImage packs
        // them.
        for (int i = 0; i < palette.length; ++i) {
            png[pos++] = (byte)(palette[i] >> 24);
            png[pos++] = (byte)(palette[i] >> 16);
            png[pos++] = (byte)(palette[i] >> 8);
        }
        crc = crc32(png, pos - chunkSize - 4, chunkSize + 4);
        png[pos++] = (byte)(crc >>> 24);
        png[pos++] = (byte)(crc >>> 16);
        png[pos++] = (byte)(crc >>> 8);
        png[pos++] = (byte)crc;
        // A tRNS chunk with a single 0 entry makes palette index 0 fully transparent.
        pos += 3;
        png[pos++] = 1;
        png[pos++] = 116;
        png[pos++] = 82;
        png[pos++] = 78;
        png[pos++] = 83;
        png[pos++] = 0;
        crc = crc32(png, pos - 5, 5);
        png[pos++] = (byte)(crc >>> 24);
        png[pos++] = (byte)(crc >>> 16);
        png[pos++] = (byte)(crc >>> 8);
        png[pos++] = (byte)crc;
        // Each row is a filter byte 0 followed by width pixel indexes, wrapped in a zlib stream
        // with one stored deflate block. The IDAT length adds 2 zlib header bytes, 5 block header
        // bytes and 4 Adler-32 bytes: 16 by 16 gives 272 data bytes and a length of 283.
        int dataSize = width * height + height;
        int idatSize = dataSize + 7 + 4;
        pos++;
        png[pos++] = (byte)(idatSize >> 16);
        png[pos++] = (byte)(idatSize >> 8);
        png[pos++] = (byte)idatSize;
        png[pos++] = 73;
        png[pos++] = 68;
        png[pos++] = 65;
        png[pos++] = 84;
        // Zlib header, then block header byte 1 (final, stored) and LEN with its complement NLEN,
        // little-endian. LEN is 16-bit, so width * height + height must stay at or below 65535.
        png[pos++] = 120;
        png[pos++] = 1;
        png[pos++] = 1;
        png[pos++] = (byte)dataSize;
        png[pos++] = (byte)(dataSize >> 8);
        int complement = dataSize ^ 65535;
        png[pos++] = (byte)complement;
        png[pos++] = (byte)(complement >> 8);
        int p = 0;
        for (int y = 0; y < height; ++y) {
            png[pos++] = 0;
            for (int x = 0; x < width; ++x) {
                png[pos++] = data[p++];
            }
        }
        // The zlib stream ends with the big-endian Adler-32 of the uncompressed bytes.
        int adler = adler32(png, pos - dataSize, dataSize);
        png[pos++] = (byte)(adler >>> 24);
        png[pos++] = (byte)(adler >>> 16);
        png[pos++] = (byte)(adler >>> 8);
        png[pos++] = (byte)adler;
        crc = crc32(png, pos - idatSize - 4, idatSize + 4);
        png[pos++] = (byte)(crc >>> 24);
        png[pos++] = (byte)(crc >>> 16);
        png[pos++] = (byte)(crc >>> 8);
        png[pos++] = (byte)crc;
        // IEND chunk: zero length, its type and its fixed CRC.
        pos += 4;
        png[pos++] = 73;
        png[pos++] = 69;
        png[pos++] = 78;
        png[pos++] = 68;
        png[pos++] = -82;
        png[pos++] = 66;
        png[pos++] = 96;
        png[pos] = -126;
        return png;
    }

    /**
     * Adler-32 as zlib defines it: s1 sums the bytes starting from 1, s2 sums the running s1, both
     * modulo 65521, and the result is s2 << 16 plus s1. An empty range gives 1.
     */
    private static int adler32(byte[] data, int pos, int length) {
        int s1 = 1;
        int s2 = 0;
        int end = pos + length;
        for (int i = pos; i < end; ++i) {
            s1 = (s1 + (255 & data[i])) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        return (s2 << 16) + s1;
    }

    /**
     * CRC-32 as PNG uses it: the 256-entry table is built once, on the first call, by eight shifts
     * per entry with the reflected polynomial, and the register starts and ends inverted.
     */
    private static int crc32(byte[] data, int offset, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; ++n) {
                int c = n;
                for (int k = 0; k < 8; ++k) {
                    if ((c & 1) != 0) {
                        c = -306674912 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                    crcTable[n] = c;
                }
            }
        }
        int crc = -1;
        int end = offset + length;
        for (int i = offset; i < end; ++i) {
            // The sign-extended byte is masked by & 255 before indexing, so only its low 8 bits
            // choose the entry.
            crc = crcTable[(crc ^ data[i]) & 255] ^ crc >>> 8;
        }
        return crc ^ -1;
    }
}
