/*
 * Keeps three layers of streak-shaped particle bursts, each with a fixed number of reusable slots,
 * and draws them through the shared Renderer3D graphics. initialize must run first because it
 * allocates every buffer, builds a random dome-shaped template of start vectors and fills the
 * colour palettes. spawnBurst and spawnSparks copy scaled template vectors into the next slot of
 * layer 0 or 1 and set its origin and lifetime. advance ages every slot and integrates live
 * particles, and render turns each live particle into one triangle, placed by the slot origin and
 * the view transform.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;

import java.util.Random;

public final class ParticleLayers {
  /**
   * Slots per layer; spawns overwrite them round-robin through nextSlot, so a new burst replaces
   * the oldest one once all slots are used.
   */
  private static final int[] layerCounts = {2, 3, 1};
  /**
   * Particles per slot; segments is the same array, and render emits one triangle per particle, so
   * this is also the primitive count.
   */
  private static final int[] layerSizes = {20, 15, 25};
  private static final int[] segments = layerSizes;
  /**
   * Added to each particle's z velocity on every advance; layer 0 gets no change.
   */
  private static final int[] zAccelerations = {0, -18, -35};
  /**
   * Added to the z of the third vertex of each streak triangle, which gives it its tail.
   */
  private static final int[] tailLengths = {300, 240, 240};
  /**
   * Packed 0xRRGGBB colours, used as a flat colour for every layer except layer 1.
   */
  private static final int[] colors = {16769040, 16777215, 6352895};
  /**
   * Left shift applied to a velocity before it becomes the half-length of a streak, so layer 2
   * streaks are four times as long as their velocity.
   */
  private static final int[] shifts = {0, 1, 2};
  private short[][][] vertexBuffers = new short[3][][];
  private short[][][] vertexPositions = new short[3][][];
  private short[][][] vertexVelocities = new short[3][][];
  /**
   * Remaining life per slot; a slot is moved and drawn only while this is above zero, and it
   * starts at zero, so a slot stays idle until spawned.
   */
  private int[][] lifetimes = new int[3][];
  private int[] nextSlot = new int[3];
  private Effect3D effect;
  private AffineTrans tempTransform;
  private AffineTrans layerTransform;
  private int[][][] origins;
  /**
   * Nine ints per particle, three vertices of x, y, z, rebuilt each render.
   */
  private int[][][] triangleVertices;
  private int[][] colorLookup;
  /**
   * Each row holds 30 + size entries so the window copied at frameIndex 0..29 never runs past its
   * end.
   */
  private int[][] palette;
  /**
   * 32 xyz triples shared by every spawn: startPositions for bursts and startOffsets for sparks.
   */
  private int[] startPositions = new int[96];
  private int[] startOffsets = new int[96];
  public int frameIndex = 0;

  /**
   * Allocates every per-layer buffer, so no other method can run before this one.
   */
  public final void initialize() {
    for (int layer = 0; layer < 3; layer++) {
      int count = layerCounts[layer];
      this.lifetimes[layer] = new int[count];
      int size = segments[layer];
      this.vertexBuffers[layer] = new short[count][];
      this.vertexPositions[layer] = new short[count][];
      this.vertexVelocities[layer] = new short[count][];
      int verts = size * 3;
      for (int slot = 0; slot < count; slot++) {
        this.vertexBuffers[layer][slot] = new short[verts * 3];
        this.vertexPositions[layer][slot] = new short[size * 3];
        this.vertexVelocities[layer][slot] = new short[size * 3];
      }
    }
    this.effect = new Effect3D();
    this.tempTransform = new AffineTrans();
    this.layerTransform = new AffineTrans();
    this.triangleVertices = new int[3][][];
    this.colorLookup = new int[3][];
    this.palette = new int[3][];
    this.origins = new int[3][][];
    for (int layer = 0; layer < 3; layer++) {
      int count = layerCounts[layer];
      int size = segments[layer];
      this.triangleVertices[layer] = new int[count][];
      this.colorLookup[layer] = new int[size];
      this.palette[layer] = new int[30 + size];
      this.origins[layer] = new int[count][];
      int verts = size * 3;
      for (int slot = 0; slot < count; slot++) {
        this.triangleVertices[layer][slot] = new int[verts * 3];
        this.origins[layer][slot] = new int[3];
      }
    }
    Random random = new Random();
    // x and y fall in -32767..32768. z drops as the distance from the axis grows, which puts the
    // vectors on a dome. Example: x = 6400, y = 0 gives z = 32767 - 6400 + 8192 = 34559.
    for (int i = 0; i < this.startPositions.length; i += 3) {
      int x = (random.nextInt() & 0xFFFF) - 32767;
      int y = (random.nextInt() & 0xFFFF) - 32767;
      int z = 32767 - (int)Math.sqrt((x * x + y * y)) + 8192;
      // For that example, positions get (100, 0, 539) and offsets get (50, 0, 1079 + 450 = 1529),
      // so sparks start with a steeper upward component.
      this.startPositions[i + 0] = x >> 6;
      this.startPositions[i + 1] = y >> 6;
      this.startPositions[i + 2] = z >> 6;
      this.startOffsets[i + 0] = x >> 7;
      this.startOffsets[i + 1] = y >> 7;
      this.startOffsets[i + 2] = (z >> 5) + 450;
    }
    this.initPalette();
  }

  // Layer 1 cycles through a striped colour ramp; the other layers use a flat colour.
  private void initPalette() {
    for (int layer = 0; layer < 3; layer++) {
      int[] colorsRow = this.palette[layer];
      for (int index = 0; index < colorsRow.length; index++) {
        if (layer == 1) {
          int red;
          int green;
          int blue;
          // In each run of 15 indices, the first 5 are white and the rest follow a ramp. Example:
          // index 6 gives red 768/30 = 25, green 16128/30 = 537 & 0x7F = 25, and blue 7168/30 =
          // 238 & 0x7F = 110.
          if (index % 15 < 5) {
            red = 255;
            green = 255;
            blue = 255;
          } else {
            red = (index << 7) / 30 & 0x7F;
            green = (index + 120 << 7) / 30 & 0x7F;
            blue = (index + 50 << 7) / 30 & 0x7F;
          }
          colorsRow[index] = (red << 16) + (green << 8) + blue;
        } else {
          colorsRow[index] = colors[layer];
        }
      }
    }
  }

  /**
   * Fills the whole of out, so src must have at least out.length entries. scale is in 1/256 units:
   * src 100 with scale 600 gives 60000 >> 8 = 234.
   */
  private static void scaleInto(short[] out, int[] src, int scale) {
    int length = out.length;
    for (int index = 0; index < length; index++) {
      out[index] = (short)(src[index] * scale >> 8);
    }
  }

  /**
   * Takes the next layer 0 slot. Its lifetime of 1400 loses 50 per advance, so it moves on the
   * first 27 advances.
   */
  public final void spawnBurst(float x, float y, float z) {
    int slot = this.nextSlot[0];
    this.nextSlot[0] = (slot + 1) % layerCounts[0];
    this.lifetimes[0][slot] = 1400;
    // Positions and velocities come from the same template vectors, so each particle keeps moving
    // away from the origin along its start direction, and its speed is half its offset.
    scaleInto(this.vertexPositions[0][slot], this.startPositions, 600);
    scaleInto(this.vertexVelocities[0][slot], this.startPositions, 300);
    int[] origin = this.origins[0][slot];
    origin[0] = (int)x;
    origin[1] = (int)y;
    origin[2] = (int)z;
  }

  /**
   * Same as spawnBurst but for layer 1, using the offset template. A lifetime of 1800 allows 35
   * moving advances.
   */
  public final void spawnSparks(float x, float y, float z) {
    int slot = this.nextSlot[1];
    this.nextSlot[1] = (slot + 1) % layerCounts[1];
    this.lifetimes[1][slot] = 1800;
    scaleInto(this.vertexPositions[1][slot], this.startOffsets, 110);
    scaleInto(this.vertexVelocities[1][slot], this.startOffsets, 115);
    int[] origin = this.origins[1][slot];
    origin[0] = (int)x;
    origin[1] = (int)y;
    origin[2] = (int)z;
  }

  /**
   * frameIndex wraps within 0..29 to match the extra palette entries. Each slot loses 50 life
   * every call, and live slots move each particle by its velocity.
   */
  public final void advance() {
    this.frameIndex++;
    if (this.frameIndex >= 30) {
      this.frameIndex = 0;
    }
    for (int layer = 0; layer < this.lifetimes.length; layer++) {
      for (int slot = 0; slot < this.lifetimes[layer].length; slot++) {
        // Keeps decrementing after a slot has died, so the slot stays below zero until it is
        // spawned again.
        this.lifetimes[layer][slot] -= 50;
        if (this.lifetimes[layer][slot] > 0) {
          short[] velocities = this.vertexVelocities[layer][slot];
          short[] positions = this.vertexPositions[layer][slot];
          short zAcceleration = (short)zAccelerations[layer];
          int length = velocities.length;
          for (int v = 0; v < length; v += 3) {
            // The position uses the velocity from before this step's acceleration is applied.
            positions[v + 0] += velocities[v + 0];
            positions[v + 1] += velocities[v + 1];
            positions[v + 2] += velocities[v + 2];
            velocities[v + 2] += zAcceleration;
          }
        }
      }
    }
  }

  public final void render() {
    for (int layer = 0; layer < this.lifetimes.length; layer++) {
      int[] colorRow = this.colorLookup[layer];
      // Copies the palette window that starts at frameIndex, so layer 1's stripes shift by one
      // colour each advance.
      System.arraycopy(this.palette[layer], this.frameIndex, colorRow, 0, colorRow.length);
      for (int slot = 0; slot < this.lifetimes[layer].length; slot++) {
        if (this.lifetimes[layer][slot] > 0) {
          short[] positions = this.vertexPositions[layer][slot];
          short[] velocities = this.vertexVelocities[layer][slot];
          int tailLength = tailLengths[layer];
          int shift = shifts[layer];
          int[] triangles = this.triangleVertices[layer][slot];
          // The triangle spans p + v' to p - v' along the (shifted) velocity, and its third vertex
          // sits at p + v' raised by tailLength. Particle i sits at v = 3i and fills triangle
          // entries 9i..9i+8.
          for (int v = 0; v < positions.length; v += 3) {
            int vx = velocities[v + 0] << shift;
            int vy = velocities[v + 1] << shift;
            int vz = velocities[v + 2] << shift;
            short px = positions[v + 0];
            short py = positions[v + 1];
            short pz = positions[v + 2];
            triangles[v * 3 + 0] = px + vx;
            triangles[v * 3 + 1] = py + vy;
            triangles[v * 3 + 2] = pz + vz;
            triangles[v * 3 + 3] = px - vx;
            triangles[v * 3 + 4] = py - vy;
            triangles[v * 3 + 5] = pz - vz;
            triangles[v * 3 + 6] = px + vx;
            triangles[v * 3 + 7] = py + vy;
            triangles[v * 3 + 8] = pz + vz + tailLength;
          }
          int[] origin = this.origins[layer][slot];
          // Translates to the slot origin and scales the local axes down by 16 before the view
          // transform is applied.
          this.tempTransform.setIdentity();
          this.tempTransform.m03 = origin[0];
          this.tempTransform.m13 = origin[1];
          this.tempTransform.m23 = origin[2];
          this.tempTransform.m00 >>= 4;
          this.tempTransform.m11 >>= 4;
          this.tempTransform.m22 >>= 4;
          this.layerTransform.mul(Renderer3D.getViewTrans(), this.tempTransform);
          int[] lookup = this.colorLookup[layer];
          Renderer3D.getLayout().setAffineTrans(this.layerTransform);
          // Draws segments[layer] primitives from triangles and passes the colour row in each of
          // the three trailing array arguments.
          Renderer3D.getGraphics3D().renderPrimitives(Renderer3D.getTexture(0), 0, 0, Renderer3D.getLayout(), this.effect, 50333728, segments[layer], triangles, lookup, lookup, lookup);
        }
      }
    }
  }
}
