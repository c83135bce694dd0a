/*
 * Builds the 3D geometry of a track from three byte tables and draws it each frame. load runs the
 * build once, in a fixed order. First buildEdges turns edge lines into raised strips 40 units
 * wide, with walls, joints and end caps; their corner quads are also used to clip floor shapes.
 * Then buildFloor adds the floor quads, triangles and textured patches of each cell, plus
 * vertical faces wherever the height steps along a cell border. Last, buildBuffers converts the
 * static float staging lists into per-instance fixed-point int arrays and drops the staging lists.
 * render culls faces turned away from the eye and hands the rest to Graphics3D.renderPrimitives in
 * batches of at most 255.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class TrackRenderer {
   /**
    * One rectangle per special subtype, read as u, v, width, height. Rows 0 to 2 texture the
    * static special quads and row 3 the animated strip.
    */
   private static final int[][] textureRects = new int[][]{{96, 64, 31, 31}, {224, 64, 31, 31}, {224, 96, 31, 31}, {176, 192, 31, 31}};
   /**
    * Each row holds three RGB triples, and paletteIndex picks the row. addTriangle and addPolygon
    * choose the triple by colorIndex (0 floor, 1 step faces, 2 edge geometry) and scale it by the
    * light factor.
    */
   private static final int[][] paletteTable = new int[][]{{182, 75, 31, 111, 65, 11, 255, 202, 70}, {101, 191, 156, 154, 196, 231, 0, 164, 226}};
   /**
    * Each entry is {x1, y1, x2, y2, kind}. kind is the polygon type that produced the segment, or
    * -1 for a piece split off by the split methods.
    */
   private static int[][] segments;
   private static int segmentCount;
   /**
    * Each row is read as {type, left, top, right, bottom}, with corners in cell units that
    * buildFloor scales by 120.
    */
   private static byte[][] polygonData;
   /**
    * load always sets this to 1, so every build colours from the second palette row.
    */
   private static int paletteIndex;
   private static float[] vertices;
   private static float[] normals;
   private static int triangleCount;
   private static byte[][] triangleColors;
   /**
    * polyCount right after all edge geometry is added. Quads below this index are edge strips,
    * joints and caps; render closes a batch at index edgeQuadCount - 1.
    */
   private static int edgeQuadCount;
   /**
    * Four corners per edge, each stored as x, y, z. Corners 0 and 1 are the start and end shifted
    * to one side; corners 2 and 3 are the end and start shifted to the other side. Valid only
    * during load.
    */
   private float[][] edgeCoords;
   /**
    * The x, y of the four edgeCoords corners (8 floats), used as the clip polygon in clipToEdges.
    * Valid only during load.
    */
   private float[][] edgeBounds;
   private static int polyCount;
   private static float[] polyVertices;
   private static float[] polyNormals;
   private static byte[][] polyColors;
   private static int specialCount;
   private static float[] specialVertices;
   private static float[] specialNormals;
   private static byte[][] specialColors;
   /**
    * Subtype of each special quad. 0 comes from type 21, 1 from 22, 2 from 20, and 3 from the
    * corner patches 16 to 19.
    */
   private static int[] specialTypes;
   /**
    * How many special quads of each subtype 0 to 3 were added. Index 3 decides whether animated
    * quads are built and drawn.
    */
   private static int[] specialTypeCounts;
   private int totalTriangles;
   private int[] triVertices;
   private int[] triNormals;
   private int[] triColors;
   private int[] triUvs;
   private int[] visibleVertices;
   private int[] visibleNormals;
   private int[] visibleColors;
   private int quadTotal;
   private int[] quadVertices;
   private int[] quadNormals;
   private int[] quadColors;
   private int[] quadUvs;
   /**
    * Per-frame batches of visible quads, filled by render. Every batch is sized for all quads, so
    * a batch can never overflow even before the 255 limit splits it.
    */
   private int[][] chunkVertices;
   private int[][] chunkNormals;
   private int[][] chunkColors;
   private int[] chunkCounts;
   private int animatedCount;
   private int[] animVertices;
   private int[] animNormals;
   private int[] animColors;
   /**
    * Sixteen complete UV arrays for the animated quads, one per animation frame. render picks one
    * of them by time.
    */
   private int[][] animUvFrames;
   private int specialQuadCount;
   private int[] specialQuadVertices;
   private int[] specialQuadNormals;
   private int[] specialQuadUvs;
   private Texture texture;
   private Effect3D effect = new Effect3D();

   /**
    * Must run before render. It rebuilds everything from the three tables, and the markers table
    * is not read.
    */
   public final void load(byte[][] edges, byte[][] polygons, byte[][] markers) {
      paletteIndex = 1;
      polyCount = 0;
      specialCount = 0;
      triangleCount = 0;
      // Reset here because addPolygon increments these counts for every special quad.
      specialTypeCounts = new int[4];
      polygonData = polygons;
      // Edges go first. buildFloor clips floor shapes against edgeBounds, and edgeQuadCount
      // must count only edge quads.
      this.buildEdges(edges);
      this.buildFloor();
      this.buildBuffers();
      // The edge corners are only needed while building, because clipToEdges runs only from load.
      this.edgeCoords = (float[][])null;
      this.edgeBounds = (float[][])null;
   }

   /**
    * Converts the staged float geometry to the int form that renderPrimitives takes. The quad,
    * special and animated steps run first because buildAnimQuads still reads the special staging
    * lists.
    */
   private void buildBuffers() {
      this.buildQuads();
      this.buildSpecialQuads();
      this.buildAnimQuads();
      // Triangles past the first 255 are dropped, so the single triangle draw call never gets more
      // than 255 primitives.
      this.totalTriangles = Math.min(triangleCount, 255);
      this.triVertices = new int[this.totalTriangles * 3 * 3];
      this.triNormals = new int[this.totalTriangles * 3];
      this.triColors = new int[this.totalTriangles];
      this.triUvs = new int[this.totalTriangles];
      this.visibleVertices = new int[this.totalTriangles * 3 * 3];
      this.visibleNormals = new int[this.totalTriangles * 3];
      this.visibleColors = new int[this.totalTriangles];

      for(int t = 0; t < this.totalTriangles; ++t) {
         // Packs the three signed colour bytes into 0xRRGGBB. & 255 undoes the sign, so a stored
         // byte of -68 becomes 188.
         this.triColors[t] = ((triangleColors[t][0] & 255) << 16) + ((triangleColors[t][1] & 255) << 8) + (triangleColors[t][2] & 255);

         for(int v = 0; v < 3; ++v) {
            // A unit normal becomes 12-bit fixed point. For example, 0.5 becomes 2048 and -1
            // becomes -4096.
            this.triNormals[t * 3 + v] = (int)(4096.0F * normals[t * 3 + v]);

            for(int c = 0; c < 3; ++c) {
               this.triVertices[t * 3 * 3 + v * 3 + c] = (int)vertices[t * 3 * 3 + v * 3 + c];
            }
         }
      }

      // The static staging arrays are released once their int copies exist. A later load starts
      // them again from count 0.
      vertices = null;
      normals = null;
      triangleColors = (byte[][])null;
      this.texture = Renderer3D.getTexture(0);
   }

   /**
    * Copies every staged shaded quad into int arrays, and sizes the per-frame batch buffers.
    */
   private void buildQuads() {
      this.quadTotal = polyCount;
      this.quadVertices = new int[polyCount * 4 * 3];
      this.quadNormals = new int[polyCount * 3];
      this.quadColors = new int[polyCount];
      this.quadUvs = new int[polyCount];
      // Room for the full 255-quad batches, one partial batch, and one extra batch because render
      // also cuts a batch at the edge/floor boundary. For example, 300 quads give 1 + 1 + 1 = 3
      // batches.
      int chunks = polyCount / 255 + Math.min(1, polyCount % 255) + 1;
      this.chunkVertices = new int[chunks][this.quadTotal * 4 * 3];
      this.chunkNormals = new int[chunks][this.quadTotal * 3];
      this.chunkColors = new int[chunks][this.quadTotal];
      this.chunkCounts = new int[chunks];

      for(int q = 0; q < polyCount; ++q) {
         this.quadColors[q] = ((polyColors[q][0] & 255) << 16) + ((polyColors[q][1] & 255) << 8) + (polyColors[q][2] & 255);

         for(int c = 0; c < 3; ++c) {
            this.quadNormals[q * 3 + c] = (int)(4096.0F * polyNormals[q * 3 + c]);

            for(int v = 0; v < 4; ++v) {
               // The index q*12 + c*4 + v walks 0..11 in order, so the twelve x, y, z values of
               // the four corners are copied unchanged and truncated to int.
               this.quadVertices[q * 3 * 4 + c * 4 + v] = (int)polyVertices[q * 3 * 4 + c * 4 + v];
            }
         }
      }

      polyVertices = null;
      polyNormals = null;
      polyColors = (byte[][])null;
   }

   /**
    * Keeps only special quads of subtype 0 to 2, packed in order, each with the texture rectangle
    * of its subtype. Subtype 3 is handled by buildAnimQuads.
    */
   private void buildSpecialQuads() {
      this.specialQuadCount = Math.min(specialCount, 255);
      this.specialQuadVertices = new int[this.specialQuadCount * 4 * 3];
      this.specialQuadNormals = new int[this.specialQuadCount * 3];
      this.specialQuadUvs = new int[this.specialQuadCount * 4 * 2];
      int s = 0;

      for(int k = 0; k < specialCount; ++k) {
         // s counts only the quads kept, so their order in the output matches their order in the
         // staging list.
         if (specialTypes[k] < 3) {
            // The corner UVs go (u, v+h), (u, v), (u+w, v), (u+w, v+h). This maps the whole
            // rectangle onto the four quad corners in their stored order.
            this.specialQuadUvs[s * 4 * 2 + 0] = textureRects[specialTypes[k]][0];
            this.specialQuadUvs[s * 4 * 2 + 1] = textureRects[specialTypes[k]][1] + textureRects[specialTypes[k]][3];
            this.specialQuadUvs[s * 4 * 2 + 2] = textureRects[specialTypes[k]][0];
            this.specialQuadUvs[s * 4 * 2 + 3] = textureRects[specialTypes[k]][1];
            this.specialQuadUvs[s * 4 * 2 + 4] = textureRects[specialTypes[k]][0] + textureRects[specialTypes[k]][2];
            this.specialQuadUvs[s * 4 * 2 + 5] = textureRects[specialTypes[k]][1];
            this.specialQuadUvs[s * 4 * 2 + 6] = textureRects[specialTypes[k]][0] + textureRects[specialTypes[k]][2];
            this.specialQuadUvs[s * 4 * 2 + 7] = textureRects[specialTypes[k]][1] + textureRects[specialTypes[k]][3];

            for(int c = 0; c < 3; ++c) {
               this.specialQuadNormals[s * 3 + c] = (int)(4096.0F * specialNormals[k * 3 + c]);

               for(int v = 0; v < 4; ++v) {
                  this.specialQuadVertices[s * 3 * 4 + c * 4 + v] = (int)specialVertices[k * 3 * 4 + c * 4 + v];
               }
            }

            ++s;
         }
      }

   }

   /**
    * Builds the subtype-3 quads with 16 sets of UVs. Each set slides the texture window right by a
    * fraction of the strip width.
    */
   private void buildAnimQuads() {
      this.animatedCount = Math.min(specialTypeCounts[3], 255);
      this.animVertices = new int[this.animatedCount * 4 * 3];
      this.animNormals = new int[this.animatedCount * 3];
      this.animColors = new int[this.animatedCount];
      this.animUvFrames = new int[16][this.animatedCount * 4 * 2];
      if (specialTypeCounts[3] > 0) {
         // With a width of 31 the step is 1.9375. Frame 5 therefore shifts u by (int)9.6875 = 9,
         // and frame 15 shifts it by 29.
         float frameStep = (float)textureRects[3][2] / 16.0F;
         int s = 0;

         for(int k = 0; k < specialCount; ++k) {
            if (specialTypes[k] == 3) {
               // one set of texture coordinates per animation frame, shifted along the strip
               for(int frame = 0; frame < 16; ++frame) {
                  this.animUvFrames[frame][s * 4 * 2 + 0] = textureRects[3][0] + (int)(frameStep * (float)frame);
                  this.animUvFrames[frame][s * 4 * 2 + 1] = textureRects[3][1] + textureRects[3][3];
                  this.animUvFrames[frame][s * 4 * 2 + 2] = textureRects[3][0] + (int)(frameStep * (float)frame);
                  this.animUvFrames[frame][s * 4 * 2 + 3] = textureRects[3][1];
                  this.animUvFrames[frame][s * 4 * 2 + 4] = textureRects[3][0] + textureRects[3][2] + (int)(frameStep * (float)frame);
                  this.animUvFrames[frame][s * 4 * 2 + 5] = textureRects[3][1];
                  this.animUvFrames[frame][s * 4 * 2 + 6] = textureRects[3][0] + textureRects[3][2] + (int)(frameStep * (float)frame);
                  this.animUvFrames[frame][s * 4 * 2 + 7] = textureRects[3][1] + textureRects[3][3];
               }

               for(int c = 0; c < 3; ++c) {
                  this.animNormals[s * 3 + c] = (int)(4096.0F * specialNormals[k * 3 + c]);

                  for(int v = 0; v < 4; ++v) {
                     this.animVertices[s * 3 * 4 + c * 4 + v] = (int)specialVertices[k * 3 * 4 + c * 4 + v];
                  }
               }

               ++s;
            }
         }
      }

      // Runs after buildSpecialQuads, which also reads these arrays.
      specialNormals = null;
      specialVertices = null;
   }

   // Splits two overlapping collinear sloped segments so that they no longer overlap.
   private final boolean splitSlopedOverlap(int a, int b) {
      // Only non-vertical segments that lie on the same integer line y = slope * x + intercept are
      // handled. The slope uses integer division, so slopes that differ by less than one can look
      // equal. Vertical pairs go to splitVerticalOverlap.
      int x1 = segments[a][0];
      int x2 = segments[a][2];
      int y1 = segments[a][1];
      int y2 = segments[a][3];
      int x3 = segments[b][0];
      int x4 = segments[b][2];
      int y3 = segments[b][1];
      int y4 = segments[b][3];
      if (x1 == x2) {
         return false;
      } else if (x3 == x4) {
         return false;
      } else {
         int slopeA = (y2 - y1) / (x2 - x1);
         int slopeB = (y4 - y3) / (x4 - x3);
         if (slopeA != slopeB) {
            return false;
         } else {
            // Both segments must also share the intercept computed from their first end points;
            // otherwise they are parallel but on different lines.
            int intercept = y1 - slopeA * x1;
            if (intercept != y3 - slopeB * x3) {
               return false;
            } else {
               int min = Math.min(x1, x2);
               int max = Math.max(x1, x2);
               int min1 = Math.min(x3, x4);
               int max1 = Math.max(x3, x4);
               // The comparisons are strict, so exact duplicates and segments that only touch at
               // an end count as no overlap and stay as they are.
               if (min1 < min && min < max1 || min1 < max && max < max1 || min < min1 && min1 < max || min < max1 && max1 < max) {
                  int tmp;
                  // The three swaps sort the four x values into min <= min1 <= max <= max1. The
                  // last swap covers the case where one segment contains the other.
                  if (min > min1) {
                     tmp = min;
                     min = min1;
                     min1 = tmp;
                  }

                  if (max > max1) {
                     tmp = max;
                     max = max1;
                     max1 = tmp;
                  }

                  if (min1 > max) {
                     tmp = max;
                     max = min1;
                     min1 = tmp;
                  }

                  // Segment a becomes [min, min1], b becomes [min1, max], and a new segment covers
                  // [max, max1], with y values recomputed on the line. For example, a = 0..240 and
                  // b = 120..360 become 0..120, 120..240 and 240..360. Original direction and kind
                  // are lost.
                  segments[a][0] = min;
                  segments[a][1] = intercept + min * slopeA;
                  segments[a][2] = min1;
                  segments[a][3] = intercept + min1 * slopeA;
                  segments[b][0] = min1;
                  segments[b][1] = segments[a][3];
                  segments[b][2] = max;
                  segments[b][3] = intercept + max * slopeA;
                  // The new segment gets kind -1 and goes to the end of the list, so the restart
                  // loop in buildFloor will also test it.
                  addSegment(max, segments[b][3], max1, intercept + max1 * slopeA, -1);
                  return true;
               } else {
                  return false;
               }
            }
         }
      }
   }

   // Splits two overlapping segments on the same vertical line so that they no longer overlap.
   private final boolean splitVerticalOverlap(int a, int b) {
      // Same split as in splitSlopedOverlap, applied to y for two vertical segments on the same
      // x. For example, y 0..240 and 120..360 become 0..120, 120..240 and 240..360.
      if (segments[a][0] == segments[a][2] && segments[b][0] == segments[b][2]) {
         if (segments[a][0] != segments[b][0]) {
            return false;
         } else {
            int y1 = segments[a][1];
            int y2 = segments[a][3];
            int y3 = segments[b][1];
            int y4 = segments[b][3];
            int x = segments[b][0];
            int min = Math.min(y1, y2);
            int max = Math.max(y1, y2);
            int min1 = Math.min(y3, y4);
            int max1 = Math.max(y3, y4);
            // Strict tests again, so identical or end-to-end vertical segments are left alone.
            if (min1 < min && min < max1 || min1 < max && max < max1 || min < min1 && min1 < max || min < max1 && max1 < max) {
               int tmp;
               if (min > min1) {
                  tmp = min;
                  min = min1;
                  min1 = tmp;
               }

               if (max > max1) {
                  tmp = max;
                  max = max1;
                  max1 = tmp;
               }

               if (min1 > max) {
                  tmp = max;
                  max = min1;
                  min1 = tmp;
               }

               // Only the y values change here; x is shared by both segments and by the new piece.
               segments[a][1] = min;
               segments[a][3] = min1;
               segments[b][1] = min1;
               segments[b][3] = max;
               addSegment(x, max, x, max1, -1);
               return true;
            } else {
               return false;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * First turns every cell polygon into floor geometry plus its border segments. It then removes
    * partial overlaps between segments, and finally adds vertical faces along each segment where
    * the heights on its two sides differ.
    */
   private void buildFloor() {
      segmentCount = 0;

      for(int p = 0; p < polygonData.length; ++p) {
         // One table unit is a 120-unit cell, so a value of 2 becomes 240.
         int left = (int)(120.0F * polygonData[p][1]);
         int top = (int)(120.0F * polygonData[p][2]);
         int right = (int)(120.0F * polygonData[p][3]);
         int bottom = (int)(120.0F * polygonData[p][4]);
         byte type;
         // The polygon type decides the shape: 1 to 5 a full quad, 8 to 11 a triangle in one of
         // four orientations, 16 to 19 a textured corner patch, 20 to 22 textured quads. Every
         // shape also records its outline as segments.
         switch(type = polygonData[p][0]) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
            // Corner heights are sampled one unit inside the rectangle, so StageView.terrainHeight
            // reads this cell and not its neighbour.
            addPolygon(1, (float)right, (float)top, StageView.terrainHeight((float)(right - 1), (float)(top + 1)), (float)left, (float)top, StageView.terrainHeight((float)(left + 1), (float)(top + 1)), (float)left, (float)bottom, StageView.terrainHeight((float)(left + 1), (float)(bottom - 1)), (float)right, (float)bottom, StageView.terrainHeight((float)(right - 1), (float)(bottom - 1)), (float[])null);
            addSegment(right, top, left, top, type);
            addSegment(left, top, left, bottom, type);
            addSegment(left, bottom, right, bottom, type);
            addSegment(right, bottom, right, top, type);
            break;
         // Types 6, 7 and any unlisted type add neither geometry nor segments.
         case 6:
         case 7:
         default:
            break;
         case 8:
            // Types 8 to 11 keep three of the four rectangle corners. The same triangles are
            // tested in floorHeight, and some heights are sampled two units inside.
            addTriangle(1, (float)left, (float)top, StageView.terrainHeight((float)(left + 1), (float)(top + 1)), (float)left, (float)bottom, StageView.terrainHeight((float)(left + 1), (float)(bottom - 1)), (float)right, (float)bottom, StageView.terrainHeight((float)(right - 1), (float)(bottom - 1)));
            addSegment(left, top, left, bottom, type);
            addSegment(left, bottom, right, bottom, type);
            addSegment(right, bottom, left, top, type);
            break;
         case 9:
            addTriangle(1, (float)right, (float)bottom, StageView.terrainHeight((float)(right - 2), (float)(bottom - 2)), (float)right, (float)top, StageView.terrainHeight((float)(right - 2), (float)(top + 1)), (float)left, (float)top, StageView.terrainHeight((float)(left + 1), (float)(top + 1)));
            addSegment(right, bottom, right, top, type);
            addSegment(right, top, left, top, type);
            addSegment(left, top, right, bottom, type);
            break;
         case 10:
            addTriangle(1, (float)left, (float)bottom, StageView.terrainHeight((float)(left + 1), (float)(bottom - 2)), (float)right, (float)bottom, StageView.terrainHeight((float)(right - 2), (float)(bottom - 2)), (float)right, (float)top, StageView.terrainHeight((float)(right - 2), (float)(top + 1)));
            addSegment(left, bottom, right, bottom, type);
            addSegment(right, bottom, right, top, type);
            addSegment(right, top, left, bottom, type);
            break;
         case 11:
            addTriangle(1, (float)right, (float)top, StageView.terrainHeight((float)(right - 2), (float)(top + 1)), (float)left, (float)top, StageView.terrainHeight((float)(left + 1), (float)(top + 1)), (float)left, (float)bottom, StageView.terrainHeight((float)(left + 1), (float)(bottom - 2)));
            addSegment(right, top, left, top, type);
            addSegment(left, top, left, bottom, type);
            addSegment(left, bottom, right, top, type);
            break;
         case 16:
         case 17:
         case 18:
         case 19:
            // The rectangle outline is still added as four segments, even though the patch is
            // built as a tessellated parallelogram.
            this.addCornerPatch(polygonData[p][0], left, top, right, bottom);
            addSegment(right, top, left, top, type);
            addSegment(left, top, left, bottom, type);
            addSegment(left, bottom, right, bottom, type);
            addSegment(right, bottom, right, top, type);
            break;
         case 20:
            // The parallelogram from (right, top) towards (left, top) and (right, bottom) covers
            // the whole rectangle. The fourth corner's height is interpolated, not sampled.
            this.tessellateParallelogram(20, (float)right, (float)top, StageView.terrainHeight((float)(right - 1), (float)(top + 1)), (float)left, (float)top, StageView.terrainHeight((float)(left + 1), (float)(top + 1)), (float)right, (float)bottom, StageView.terrainHeight((float)(right - 1), (float)(bottom - 1)));
            addSegment(right, top, left, top, type);
            addSegment(left, top, left, bottom, type);
            addSegment(left, bottom, right, bottom, type);
            addSegment(right, bottom, right, top, type);
            break;
         case 21:
            this.tessellateParallelogram(21, (float)right, (float)top, StageView.terrainHeight((float)(right - 1), (float)(top + 1)), (float)left, (float)top, StageView.terrainHeight((float)(left + 1), (float)(top + 1)), (float)right, (float)bottom, StageView.terrainHeight((float)(right - 1), (float)(bottom - 1)));
            addSegment(right, top, left, top, type);
            addSegment(left, top, left, bottom, type);
            addSegment(left, bottom, right, bottom, type);
            addSegment(right, bottom, right, top, type);
            break;
         case 22:
            addPolygon(22, (float)right, (float)top, StageView.terrainHeight((float)(right - 1), (float)(top + 1)), (float)left, (float)top, StageView.terrainHeight((float)(left + 1), (float)(top + 1)), (float)left, (float)bottom, StageView.terrainHeight((float)(left + 1), (float)(bottom - 1)), (float)right, (float)bottom, StageView.terrainHeight((float)(right - 1), (float)(bottom - 1)), (float[])null);
            addSegment(right, top, left, top, type);
            addSegment(left, top, left, bottom, type);
            addSegment(left, bottom, right, bottom, type);
            addSegment(right, bottom, right, top, type);
         }
      }

      // repeat until no pair of segments overlaps any more
      int changed;
      // Each pass stops at the first pair that changed and starts over, because a split rewrites
      // both segments and appends a new one.
      do {
         changed = 0;

         for(int s1 = 0; changed == 0 && s1 < segmentCount; ++s1) {
            for(int s2 = s1 + 1; changed == 0 && s2 < segmentCount; ++s2) {
               if (this.splitSlopedOverlap(s1, s2)) {
                  changed = 1;
               }

               if (this.splitVerticalOverlap(s1, s2)) {
                  changed = 1;
               }
            }
         }
      } while(changed != 0);

      // For each segment, samples heights just inside each end on both sides; this happens after
      // the overlap loop. Ends whose heights differ by 5 or more get a vertical face.
      for(int s = 0; s < segmentCount; ++s) {
         int x1 = segments[s][0];
         int y1 = segments[s][1];
         int x2 = segments[s][2];
         int y2 = segments[s][3];
         // Zero-length segments are skipped; they have no direction for the offset tables.
         if (x1 != x2 || y1 != y2) {
            // sample offsets on both sides of each segment end, depending on its direction
            int[] dx = new int[4];
            int[] dy = new int[4];
            // dx, dy hold four sample offsets: 0 and 1 near the start, 3 and 2 near the end.
            // Offsets 0 and 3 lie on one side, 1 and 2 on the other. For a segment going up in y,
            // the start samples are (x1+1, y1+2) and (x1-1, y1+2).
            if (x1 == x2) {
               if (y1 < y2) {
                  dx[0] = 1;
                  dx[1] = -1;
                  dx[2] = -1;
                  dx[3] = 1;
                  dy[0] = 2;
                  dy[1] = 2;
                  dy[2] = -2;
                  dy[3] = -2;
               } else {
                  dx[0] = -1;
                  dx[1] = 1;
                  dx[2] = 1;
                  dx[3] = -1;
                  dy[0] = -2;
                  dy[1] = -2;
                  dy[2] = 2;
                  dy[3] = 2;
               }
            } else if (y1 == y2) {
               if (x1 < x2) {
                  dx[0] = 2;
                  dx[1] = 2;
                  dx[2] = -2;
                  dx[3] = -2;
                  dy[0] = -1;
                  dy[1] = 1;
                  dy[2] = 1;
                  dy[3] = -1;
               } else {
                  dx[0] = -2;
                  dx[1] = -2;
                  dx[2] = 2;
                  dx[3] = 2;
                  dy[0] = 1;
                  dy[1] = -1;
                  dy[2] = -1;
                  dy[3] = 1;
               }
            } else if (x1 < x2) {
               if (y1 < y2) {
                  dx[0] = 2;
                  dx[1] = 1;
                  dx[2] = -2;
                  dx[3] = -1;
                  dy[0] = 1;
                  dy[1] = 2;
                  dy[2] = -1;
                  dy[3] = -2;
               } else {
                  dx[0] = 1;
                  dx[1] = 2;
                  dx[2] = -1;
                  dx[3] = -2;
                  dy[0] = -2;
                  dy[1] = -1;
                  dy[2] = 2;
                  dy[3] = 1;
               }
            } else if (y1 < y2) {
               dx[0] = -1;
               dx[1] = -2;
               dx[2] = 1;
               dx[3] = 2;
               dy[0] = 2;
               dy[1] = 1;
               dy[2] = -2;
               dy[3] = -1;
            } else {
               dx[0] = -2;
               dx[1] = -1;
               dx[2] = 2;
               dx[3] = 1;
               dy[0] = -1;
               dy[1] = -2;
               dy[2] = 1;
               dy[3] = 2;
            }

            // v1 and v3 are the same side at start and end, and v2 and v4 are the other side.
            // addStepFace relies on this pairing.
            float v1 = floorHeight((float)(x1 + dx[0]), (float)(y1 + dy[0]));
            float v2 = floorHeight((float)(x1 + dx[1]), (float)(y1 + dy[1]));
            float v3 = floorHeight((float)(x2 + dx[3]), (float)(y2 + dy[3]));
            float v4 = floorHeight((float)(x2 + dx[2]), (float)(y2 + dy[2]));
            // A face is attempted only when some sample differs; addStepFace still ignores
            // differences under 5.
            if (v1 != v2 || v2 != v3 || v3 != v4) {
               this.addStepFace((float)x1, (float)y1, v1, v2, (float)x2, (float)y2, v3, v4);
            }
         }
      }

   }

   // Height at the given point, or 0 where the cell is empty or the point lies outside its triangle.
   private static float floorHeight(float x, float y) {
      // Cells 0 and 7 return 0 whatever their height. For cells 8 to 11, the point is taken modulo
      // the 120-unit cell and tested against the same triangle that buildFloor builds for that
      // type.
      int cell = StageView.tileTypeAt(x, y);
      float height = StageView.terrainHeight(x, y);
      float lx = x % 120.0F;
      float ly = y % 120.0F;
      if (cell == 0 || cell == 7) {
         return 0.0F;
      } else if (cell == 8 && !containsPoint(lx, ly, new float[]{0.0F, 0.0F, 0.0F, 120.0F, 120.0F, 120.0F})) {
         return 0.0F;
      } else if (cell == 9 && !containsPoint(lx, ly, new float[]{0.0F, 0.0F, 120.0F, 120.0F, 120.0F, 0.0F})) {
         return 0.0F;
      } else {
         return cell == 10 && !containsPoint(lx, ly, new float[]{0.0F, 120.0F, 120.0F, 120.0F, 120.0F, 0.0F}) ? 0.0F : (cell == 11 && !containsPoint(lx, ly, new float[]{0.0F, 0.0F, 0.0F, 120.0F, 120.0F, 0.0F}) ? 0.0F : height);
      }
   }

   /**
    * Builds the vertical face between the heights on the two sides of a segment, with colour 1
    * (type -1). If only one end has a step of at least 5, the result is a triangle that narrows to
    * a point at the other end.
    */
   private final void addStepFace(float x1, float y1, float shade1, float shade2, float x2, float y2, float shade3, float shade4) {
      if (Math.abs(shade1 - shade2) < 5.0F) {
         if (Math.abs(shade3 - shade4) > 5.0F) {
            // Small step at the start, large at the end: the triangle runs from the start to both
            // heights at the end.
            addTriangle(-1, x1, y1, shade1, x2, y2, shade4, x2, y2, shade3);
            return;
         }
      } else {
         if (Math.abs(shade3 - shade4) < 5.0F) {
            // Large step at the start, small at the end: the triangle is the mirror of the
            // previous case.
            addTriangle(-1, x1, y1, shade1, x1, y1, shade2, x2, y2, shade3);
            return;
         }

         // Steps at both ends give a full quad, for example (x1,y1,0), (x1,y1,30), (x2,y2,30),
         // (x2,y2,0). If one end steps less than 5 and the other exactly 5, nothing is added.
         addPolygon(-1, x1, y1, shade1, x1, y1, shade2, x2, y2, shade4, x2, y2, shade3, (float[])null);
      }

   }

   private void addCornerPatch(int type, int x1, int y1, int x2, int y2) {
      // Picks one rectangle corner as the origin and its two neighbours as the directions. Type 19
      // keeps the defaults, with the origin at (x1, y1). Every corner height is sampled one unit
      // inside the rectangle.
      int ax = x1;
      int ay = y1;
      float fa = StageView.terrainHeight((float)(x1 + 1), (float)(y1 + 1));
      int bx = x1;
      int by = y2;
      float fb = StageView.terrainHeight((float)(x1 + 1), (float)(y2 - 1));
      int cx = x2;
      int cy = y1;
      float fc = StageView.terrainHeight((float)(x2 - 1), (float)(y1 + 1));
      if (type == 18) {
         ax = x2;
         ay = y1;
         fa = StageView.terrainHeight((float)(x2 - 1), (float)(y1 + 1));
         bx = x1;
         by = y1;
         fb = StageView.terrainHeight((float)(x1 + 1), (float)(y1 + 1));
         cx = x2;
         cy = y2;
         fc = StageView.terrainHeight((float)(x2 - 1), (float)(y2 - 1));
      } else if (type == 16) {
         ax = x2;
         ay = y2;
         fa = StageView.terrainHeight((float)(x2 - 1), (float)(y2 - 1));
         bx = x2;
         by = y1;
         fb = StageView.terrainHeight((float)(x2 - 1), (float)(y1 + 1));
         cx = x1;
         cy = y2;
         fc = StageView.terrainHeight((float)(x1 + 1), (float)(y2 - 1));
      } else if (type == 17) {
         ax = x1;
         ay = y2;
         fa = StageView.terrainHeight((float)(x1 + 1), (float)(y2 - 1));
         bx = x2;
         by = y2;
         fb = StageView.terrainHeight((float)(x2 - 1), (float)(y2 - 1));
         cx = x1;
         cy = y1;
         fc = StageView.terrainHeight((float)(x1 + 1), (float)(y1 + 1));
      }

      // Type 16 is passed for all four variants, so every patch is stored as special subtype 3,
      // which is animated.
      this.tessellateParallelogram(16, ax, ay, fa, bx, by, fb, cx, cy, fc);
   }

   // Builds a widened quad around each edge and its wall polygons.
   private void buildEdges(byte[][] edges) {
      int length;
      // Each edge row is read as {unused, x1, y1, x2, y2, flag}. Coordinates are scaled by 60
      // here, half the cell size used for polygons.
      int[][] segs = new int[length = edges.length][5];
      this.edgeCoords = new float[length][12];
      this.edgeBounds = new float[length][9];

      int x;
      for(x = 0; x < length; ++x) {
         for(int k = 1; k < 5; ++k) {
            // segs[x][0] stays 0; joinEdges and addEdgeJoint read only columns 1 to 4.
            segs[x][k] = (int)(edges[x][k] * 60.0F);
         }

         int dx = segs[x][3] - segs[x][1];
         int dy = segs[x][4] - segs[x][2];
         // (offsetX, offsetY) is perpendicular to the edge with length about 20, so the strip is
         // 40 wide. For dx = dy = 60: 3600*400/7200 = 200, offsetY ≈ 14.14 and offsetX ≈ -14.14.
         // The integer division truncates before the square root.
         float offsetY = dy == 0 ? 20.0F : (float)Math.sqrt((double)(dx * dx * 400 / (dx * dx + dy * dy)));
         float offsetX = dx == 0 ? 20.0F : -(dy * offsetY) / dx;
         int sign = 1;
         // The side flip makes corner 0 lie on the same side for edges drawn in either direction.
         if (dx < 0 || dx == 0 && dy > 0) {
            sign = -1;
         }

         // Corners run start+offset, end+offset, end-offset, start-offset, which forms a closed
         // outline that containsPoint can test.
         this.edgeCoords[x][0] = (float)segs[x][1] + (float)sign * offsetX;
         this.edgeCoords[x][1] = (float)segs[x][2] + (float)sign * offsetY;
         // Both corners at an end take the height at the edge's centre line, so the strip is level
         // across its width.
         this.edgeCoords[x][2] = StageView.terrainHeight(60.0F * edges[x][1], 60.0F * edges[x][2]);
         this.edgeCoords[x][3] = (float)segs[x][3] + (float)sign * offsetX;
         this.edgeCoords[x][4] = (float)segs[x][4] + (float)sign * offsetY;
         this.edgeCoords[x][5] = StageView.terrainHeight(60.0F * edges[x][3], 60.0F * edges[x][4]);
         this.edgeCoords[x][6] = (float)segs[x][3] - (float)sign * offsetX;
         this.edgeCoords[x][7] = (float)segs[x][4] - (float)sign * offsetY;
         this.edgeCoords[x][8] = StageView.terrainHeight(60.0F * edges[x][3], 60.0F * edges[x][4]);
         this.edgeCoords[x][9] = (float)segs[x][1] - (float)sign * offsetX;
         this.edgeCoords[x][10] = (float)segs[x][2] - (float)sign * offsetY;
         this.edgeCoords[x][11] = StageView.terrainHeight(60.0F * edges[x][1], 60.0F * edges[x][2]);
      }

      // Drops z from the four corners, giving the xy outline that clipToEdges clips against.
      for(x = 0; x < length; ++x) {
         for(int k = 0; k < 4; ++k) {
            this.edgeBounds[x][k * 2] = this.edgeCoords[x][k * 3];
            this.edgeBounds[x][k * 2 + 1] = this.edgeCoords[x][k * 3 + 1];
         }
      }

      // Must run before the walls are added, because addEdgeJoint moves corners of
      // edgeCoords. It also adds the joint and cap quads first.
      this.joinEdges(segs);

      for(x = 0; x < length; ++x) {
         // A flag of 0 gives the normal edge colour (type -2); any other value gives type -3,
         // which addPolygon colours red.
         int kind = edges[x][5] == 0 ? -2 : -3;
         // The top face, lifted 25 units above the corner heights.
         addPolygon(kind, this.edgeCoords[x][0], this.edgeCoords[x][1], this.edgeCoords[x][2] + 25.0F, this.edgeCoords[x][3], this.edgeCoords[x][4], this.edgeCoords[x][5] + 25.0F, this.edgeCoords[x][6], this.edgeCoords[x][7], this.edgeCoords[x][8] + 25.0F, this.edgeCoords[x][9], this.edgeCoords[x][10], this.edgeCoords[x][11] + 25.0F, (float[])null);
         // The side wall between corners 1 and 0, from ground height up to the top.
         addPolygon(kind, this.edgeCoords[x][3], this.edgeCoords[x][4], this.edgeCoords[x][5] + 0.0F, this.edgeCoords[x][3], this.edgeCoords[x][4], this.edgeCoords[x][5] + 25.0F, this.edgeCoords[x][0], this.edgeCoords[x][1], this.edgeCoords[x][2] + 25.0F, this.edgeCoords[x][0], this.edgeCoords[x][1], this.edgeCoords[x][2] + 0.0F, (float[])null);
         // The side wall between corners 3 and 2.
         addPolygon(kind, this.edgeCoords[x][9], this.edgeCoords[x][10], this.edgeCoords[x][11] + 0.0F, this.edgeCoords[x][9], this.edgeCoords[x][10], this.edgeCoords[x][11] + 25.0F, this.edgeCoords[x][6], this.edgeCoords[x][7], this.edgeCoords[x][8] + 25.0F, this.edgeCoords[x][6], this.edgeCoords[x][7], this.edgeCoords[x][8] + 0.0F, (float[])null);
      }

      // Everything added so far is edge geometry; render uses this index to close a batch.
      edgeQuadCount = polyCount;
   }

   // Joins edges that share an end point and closes the ends that are shared with none.
   private void joinEdges(int[][] segs) {
      // An end counts as shared when another edge has an end point with exactly the same integer
      // coordinates.
      for(int i = 0; i < segs.length; ++i) {
         boolean openStart = true;
         boolean openEnd = true;

         for(int j = 0; j < segs.length; ++j) {
            if (i != j) {
               boolean shared = false;
               int flipA = 0;
               int flipB = 0;
               // The first matching case wins. flipA = 1 means the shared point is i's start, and
               // flipB = 1 means it is j's start.
               if (segs[i][1] == segs[j][1] && segs[i][2] == segs[j][2]) {
                  shared = true;
                  openStart = false;
                  flipA = 1;
                  flipB = 1;
               } else if (segs[i][1] == segs[j][3] && segs[i][2] == segs[j][4]) {
                  shared = true;
                  openStart = false;
                  flipA = 1;
                  flipB = 0;
               } else if (segs[i][3] == segs[j][1] && segs[i][4] == segs[j][2]) {
                  shared = true;
                  openEnd = false;
                  flipA = 0;
                  flipB = 1;
               } else if (segs[i][3] == segs[j][3] && segs[i][4] == segs[j][4]) {
                  shared = true;
                  openEnd = false;
                  flipA = 0;
                  flipB = 0;
               }

               // Open ends are marked for every j, but each pair is joined only once, when j > i.
               if (j >= i && shared) {
                  this.addEdgeJoint(segs, i, j, flipA, flipB);
               }
            }
         }

         // An open start gets a vertical cap between corners 0 and 3, and an open end gets one
         // between corners 2 and 1.
         if (openStart) {
            addPolygon(-2, this.edgeCoords[i][0], this.edgeCoords[i][1], this.edgeCoords[i][2] + 0.0F, this.edgeCoords[i][0], this.edgeCoords[i][1], this.edgeCoords[i][2] + 25.0F, this.edgeCoords[i][9], this.edgeCoords[i][10], this.edgeCoords[i][11] + 25.0F, this.edgeCoords[i][9], this.edgeCoords[i][10], this.edgeCoords[i][11] + 0.0F, (float[])null);
         }

         if (openEnd) {
            addPolygon(-2, this.edgeCoords[i][6], this.edgeCoords[i][7], this.edgeCoords[i][8] + 0.0F, this.edgeCoords[i][6], this.edgeCoords[i][7], this.edgeCoords[i][8] + 25.0F, this.edgeCoords[i][3], this.edgeCoords[i][4], this.edgeCoords[i][5] + 25.0F, this.edgeCoords[i][3], this.edgeCoords[i][4], this.edgeCoords[i][5] + 0.0F, (float[])null);
         }
      }

   }

   private final void addEdgeJoint(int[][] segs, int i, int j, int flipA, int flipB) {
      // The flips make both direction vectors point towards the shared point. For example, with
      // flipA = 1 the vector is start minus end.
      float dxA = (float)(segs[i][3 - flipA * 2] - segs[i][1 + flipA * 2]);
      float dyA = (float)(segs[i][4 - flipA * 2] - segs[i][2 + flipA * 2]);
      float dzA = this.edgeCoords[i][8 - flipA * 6] - this.edgeCoords[i][2 + flipA * 6];
      float invLenA = 1.0F / (float)Math.sqrt((double)(dxA * dxA + dyA * dyA));
      float axA = dxA * invLenA;
      float ayA = dyA * invLenA;
      float azA = dzA * (1.0F / (float)Math.sqrt((double)(axA * axA + ayA * ayA + dzA * dzA)));
      float dxB = (float)(segs[j][3 - flipB * 2] - segs[j][1 + flipB * 2]);
      float dyB = (float)(segs[j][4 - flipB * 2] - segs[j][2 + flipB * 2]);
      float dzB = this.edgeCoords[j][8 - flipB * 6] - this.edgeCoords[j][2 + flipB * 6];
      float invLenB = 1.0F / (float)Math.sqrt((double)(dxB * dxB + dyB * dyB));
      float axB = dxB * invLenB;
      float ayB = dyB * invLenB;
      float azB = dzB * (1.0F / (float)Math.sqrt((double)(axB * axB + ayB * ayB + dzB * dzB)));
      // Nearly straight continuations (|dot| > 0.99) need no joint, so their corners stay as they
      // are.
      float dot = axA * axB + ayA * ayB;
      if (!(dot > 0.99F) && !(dot < -0.99F)) {
         // pull the shared ends of both edges back before joining them
         float shift = (dot + 0.8F) * 20.0F;
         int slotA1;
         int slotA2;
         // A1 and A2 are the corner slots of i at the shared end, and B1 and B2 are the matching
         // slots of j on the same sides.
         if (flipA == 1) {
            slotA1 = 9;
            slotA2 = 0;
         } else {
            slotA1 = 3;
            slotA2 = 6;
         }

         this.edgeCoords[i][slotA1] -= axA * shift;
         this.edgeCoords[i][slotA1 + 1] -= ayA * shift;
         this.edgeCoords[i][slotA1 + 2] -= azA * shift;
         this.edgeCoords[i][slotA2] -= axA * shift;
         this.edgeCoords[i][slotA2 + 1] -= ayA * shift;
         this.edgeCoords[i][slotA2 + 2] -= azA * shift;
         int slotB1;
         int slotB2;
         if (flipB == 1) {
            slotB1 = 0;
            slotB2 = 9;
         } else {
            slotB1 = 6;
            slotB2 = 3;
         }

         this.edgeCoords[j][slotB1] -= axB * shift;
         this.edgeCoords[j][slotB1 + 1] -= ayB * shift;
         this.edgeCoords[j][slotB1 + 2] -= azB * shift;
         this.edgeCoords[j][slotB2] -= axB * shift;
         this.edgeCoords[j][slotB2 + 1] -= ayB * shift;
         this.edgeCoords[j][slotB2 + 2] -= azB * shift;
         // The gaps between matching corners of the two edges decide which joint pieces are
         // needed.
         float dxFA = this.edgeCoords[i][slotA1] - this.edgeCoords[j][slotB1];
         float dyFA = this.edgeCoords[i][slotA1 + 1] - this.edgeCoords[j][slotB1 + 1];
         float dzFA = this.edgeCoords[i][slotA1 + 2] - this.edgeCoords[j][slotB1 + 2];
         float dxFB = this.edgeCoords[i][slotA2] - this.edgeCoords[j][slotB2];
         float dyFB = this.edgeCoords[i][slotA2 + 1] - this.edgeCoords[j][slotB2 + 1];
         float dzFB = this.edgeCoords[i][slotA2 + 2] - this.edgeCoords[j][slotB2 + 2];
         // Corners within 5 units in x and y snap together, so nearly closed sides join exactly.
         if (Math.abs(dxFA) <= 5.0F && Math.abs(dyFA) <= 5.0F) {
            this.edgeCoords[i][slotA1] = this.edgeCoords[j][slotB1];
            this.edgeCoords[i][slotA1 + 1] = this.edgeCoords[j][slotB1 + 1];
            dxFA = 0.0F;
            dyFA = 0.0F;
         }

         if (Math.abs(dxFB) <= 5.0F && Math.abs(dyFB) <= 5.0F) {
            this.edgeCoords[i][slotA2] = this.edgeCoords[j][slotB2];
            this.edgeCoords[i][slotA2 + 1] = this.edgeCoords[j][slotB2 + 1];
            dxFB = 0.0F;
            dyFB = 0.0F;
         }

         // A side still open after snapping has a gap over 5 in any axis, height included.
         boolean overlapA = Math.abs(dxFA) > 5.0F || Math.abs(dyFA) > 5.0F || Math.abs(dzFA) > 5.0F;
         boolean overlapB = Math.abs(dxFB) > 5.0F || Math.abs(dyFB) > 5.0F || Math.abs(dzFB) > 5.0F;
         // One side open: the gap is closed with a top triangle at +25 and a wall quad below it.
         if (overlapA && !overlapB) {
            addTriangle(-2, this.edgeCoords[i][slotA1], this.edgeCoords[i][slotA1 + 1], this.edgeCoords[i][slotA1 + 2] + 25.0F, this.edgeCoords[i][slotA1] - dxFA, this.edgeCoords[i][slotA1 + 1] - dyFA, this.edgeCoords[i][slotA1 + 2] - dzFA + 25.0F, this.edgeCoords[i][slotA2], this.edgeCoords[i][slotA2 + 1], this.edgeCoords[i][slotA2 + 2] + 25.0F);
         }

         if (!overlapA && overlapB) {
            addTriangle(-2, this.edgeCoords[i][slotA1], this.edgeCoords[i][slotA1 + 1], this.edgeCoords[i][slotA1 + 2] + 25.0F, this.edgeCoords[i][slotA2] - dxFB, this.edgeCoords[i][slotA2 + 1] - dyFB, this.edgeCoords[i][slotA2 + 2] - dzFB + 25.0F, this.edgeCoords[i][slotA2], this.edgeCoords[i][slotA2 + 1], this.edgeCoords[i][slotA2 + 2] + 25.0F);
         }

         if (overlapA && !overlapB) {
            addPolygon(-2, this.edgeCoords[i][slotA1], this.edgeCoords[i][slotA1 + 1], this.edgeCoords[i][slotA1 + 2], this.edgeCoords[i][slotA1] - dxFA, this.edgeCoords[i][slotA1 + 1] - dyFA, this.edgeCoords[i][slotA1 + 2] - dzFA, this.edgeCoords[i][slotA1] - dxFA, this.edgeCoords[i][slotA1 + 1] - dyFA, this.edgeCoords[i][slotA1 + 2] - dzFA + 25.0F, this.edgeCoords[i][slotA1], this.edgeCoords[i][slotA1 + 1], this.edgeCoords[i][slotA1 + 2] + 25.0F, (float[])null);
         }

         if (overlapB && !overlapA) {
            addPolygon(-2, this.edgeCoords[i][slotA2], this.edgeCoords[i][slotA2 + 1], this.edgeCoords[i][slotA2 + 2] + 25.0F, this.edgeCoords[i][slotA2] - dxFB, this.edgeCoords[i][slotA2 + 1] - dyFB, this.edgeCoords[i][slotA2 + 2] - dzFB + 25.0F, this.edgeCoords[i][slotA2] - dxFB, this.edgeCoords[i][slotA2 + 1] - dyFB, this.edgeCoords[i][slotA2 + 2] - dzFB, this.edgeCoords[i][slotA2], this.edgeCoords[i][slotA2 + 1], this.edgeCoords[i][slotA2 + 2], (float[])null);
         }

         // The four top corners of the joint: q1 and q4 are i's shared-end corners, and q2 and q3
         // are the matching corners of j.
         float q1x = this.edgeCoords[i][slotA1];
         float q1y = this.edgeCoords[i][slotA1 + 1];
         float q1z = this.edgeCoords[i][slotA1 + 2] + 25.0F;
         float q2x = this.edgeCoords[i][slotA1] - dxFA;
         float q2y = this.edgeCoords[i][slotA1 + 1] - dyFA;
         float q2z = this.edgeCoords[i][slotA1 + 2] - dzFA + 25.0F;
         float q3x = this.edgeCoords[i][slotA2] - dxFB;
         float q3y = this.edgeCoords[i][slotA2 + 1] - dyFB;
         float q3z = this.edgeCoords[i][slotA2 + 2] - dzFB + 25.0F;
         float q4x = this.edgeCoords[i][slotA2];
         float q4y = this.edgeCoords[i][slotA2 + 1];
         float q4z = this.edgeCoords[i][slotA2 + 2] + 25.0F;
         // Both sides open: the joint becomes two top quads through the midpoints of the two gaps,
         // plus four wall quads under their outer sides.
         if (overlapA && overlapB) {
            float[][] quadA = new float[][]{{this.edgeCoords[i][0], this.edgeCoords[i][1], this.edgeCoords[i][2]}, {this.edgeCoords[i][3], this.edgeCoords[i][4], this.edgeCoords[i][5]}, {this.edgeCoords[i][6], this.edgeCoords[i][7], this.edgeCoords[i][8]}, {this.edgeCoords[i][9], this.edgeCoords[i][10], this.edgeCoords[i][11]}};
            float[] nA = computeNormal(quadA);
            float[][] quadB = new float[][]{{this.edgeCoords[j][0], this.edgeCoords[j][1], this.edgeCoords[j][2]}, {this.edgeCoords[j][3], this.edgeCoords[j][4], this.edgeCoords[j][5]}, {this.edgeCoords[j][6], this.edgeCoords[j][7], this.edgeCoords[j][8]}, {this.edgeCoords[j][9], this.edgeCoords[j][10], this.edgeCoords[j][11]}};
            float[] nB = computeNormal(quadB);
            // The sum of both strip normals; addPolygon normalises it, so the division by 1 does
            // not change it.
            float[] nAvg = new float[]{(nA[0] + nB[0]) / 1.0F, (nA[1] + nB[1]) / 1.0F, (nA[2] + nB[2]) / 1.0F};
            float m1x = q1x + (q2x - q1x) / 2.0F;
            float m1y = q1y + (q2y - q1y) / 2.0F;
            float m1z = q1z + (q2z - q1z) / 2.0F;
            float m2x = q4x + (q3x - q4x) / 2.0F;
            float m2y = q4y + (q3y - q4y) / 2.0F;
            float m2z = q4z + (q3z - q4z) / 2.0F;
            // One midpoint moves along the line between the two midpoints so that they end up
            // exactly 40 apart, the strip width. The sign of the cross product chooses which one
            // moves, based on the turn direction.
            float dist = (float)Math.sqrt((double)((m1x - m2x) * (m1x - m2x) + (m1y - m2y) * (m1y - m2y)));
            float cross = axA * ayB - ayA * axB;
            if (cross > 0.0F) {
               m1x = m2x + (m1x - m2x) / dist * 2.0F * 20.0F;
               m1y = m2y + (m1y - m2y) / dist * 2.0F * 20.0F;
            } else {
               m2x = m1x + (m2x - m1x) / dist * 2.0F * 20.0F;
               m2y = m1y + (m2y - m1y) / dist * 2.0F * 20.0F;
            }

            // The two top quads share the averaged normal, so their shading matches across the
            // joint.
            addPolygon(-2, q1x, q1y, q1z, m1x, m1y, m1z, m2x, m2y, m2z, q4x, q4y, q4z, nAvg);
            addPolygon(-2, m1x, m1y, m1z, q2x, q2y, q2z, q3x, q3y, q3z, m2x, m2y, m2z, nAvg);
            // Each wall quad runs from 25 below the top corners up to them.
            addPolygon(-2, q1x, q1y, q1z - 25.0F, m1x, m1y, m1z - 25.0F, m1x, m1y, m1z, q1x, q1y, q1z, (float[])null);
            addPolygon(-2, m1x, m1y, m1z - 25.0F, q2x, q2y, q2z - 25.0F, q2x, q2y, q2z, m1x, m1y, m1z, (float[])null);
            addPolygon(-2, q3x, q3y, q3z - 25.0F, m2x, m2y, m2z - 25.0F, m2x, m2y, m2z, q3x, q3y, q3z, (float[])null);
            addPolygon(-2, m2x, m2y, m2z - 25.0F, q4x, q4y, q4z - 25.0F, q4x, q4y, q4z, m2x, m2y, m2z, (float[])null);
         }

      }
   }

   private static final float lambert(float nx, float ny, float nz) {
      // Brightness from a fixed light direction (0, 0.5, -0.92), never below 0.25 and capped at
      // 0.999. For example, normal (0,0,-1) gives 0.25 + 0.75*0.92 = 0.94. The cap keeps 255 *
      // light under 255.
      float factor = Math.max(nx * 0.0F + ny * 0.5F + nz * -0.92F, 0.0F);
      return Math.min(0.25F + 0.75F * factor, 0.999F);
   }

   private void addTriangle(int type, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3) {
      // The staging lists grow by one element per call: each call allocates new arrays and copies
      // every earlier triangle.
      float[] newVerts = new float[(triangleCount + 1) * 3 * 3];
      float[] newNormals = new float[(triangleCount + 1) * 3];
      byte[][] newColors = new byte[triangleCount + 1][3];

      for(int j = 0; j < triangleCount * 3 * 3; ++j) {
         newVerts[j] = vertices[j];
      }

      int i;
      for(i = 0; i < triangleCount * 3; ++i) {
         newNormals[i] = normals[i];
      }

      for(i = 0; i < triangleCount; ++i) {
         newColors[i][0] = triangleColors[i][0];
         newColors[i][1] = triangleColors[i][1];
         newColors[i][2] = triangleColors[i][2];
      }

      // The normal comes from the corners as passed in, before any clipping or inflating changes x
      // and y.
      float[][] tri = new float[][]{{x1, y1, z1}, {x2, y2, z2}, {x3, y3, z3}};
      float[] nrm = computeNormal(tri);
      float nx = nrm[0];
      float ny = nrm[1];
      float nz = nrm[2];
      float invLen = 1.0F / (float)Math.sqrt((double)(nx * nx + ny * ny + nz * nz));
      float unitX = nx * invLen;
      float unitY = ny * invLen;
      float unitZ = nz * invLen;
      float[] clip;
      // Only floor triangles (type 1) are clipped against the edge strips, and z keeps its
      // original value.
      if (type == 1) {
         clip = new float[]{x1, y1, x2, y2, x3, y3};
         this.clipToEdges(clip);
         x1 = clip[0];
         y1 = clip[1];
         x2 = clip[2];
         y2 = clip[3];
         x3 = clip[4];
         y3 = clip[5];
      }

      newVerts[triangleCount * 3 * 3] = x1;
      newVerts[triangleCount * 3 * 3 + 1] = y1;
      newVerts[triangleCount * 3 * 3 + 2] = z1;
      newVerts[triangleCount * 3 * 3 + 3] = x2;
      newVerts[triangleCount * 3 * 3 + 4] = y2;
      newVerts[triangleCount * 3 * 3 + 5] = z2;
      newVerts[triangleCount * 3 * 3 + 6] = x3;
      newVerts[triangleCount * 3 * 3 + 7] = y3;
      newVerts[triangleCount * 3 * 3 + 8] = z3;
      if (type == 1) {
         // push each corner 8 units away from the centre
         clip = new float[]{(x1 + x2 + x3) / 3.0F, (y1 + y2 + y3) / 3.0F};

         // For example, centre (40, 80) moves corner (0, 120) to (-8, 128). Each axis moves away
         // from the centre separately.
         for(i = 0; i < 3; ++i) {
            float vx = newVerts[triangleCount * 3 * 3 + i * 3];
            float vy = newVerts[triangleCount * 3 * 3 + i * 3 + 1];
            float adjX;
            if (vx > clip[0]) {
               adjX = vx + 8.0F;
            } else {
               adjX = vx - 8.0F;
            }

            float adjY;
            if (vy > clip[1]) {
               adjY = vy + 8.0F;
            } else {
               adjY = vy - 8.0F;
            }

            newVerts[triangleCount * 3 * 3 + i * 3] = adjX;
            newVerts[triangleCount * 3 * 3 + i * 3 + 1] = adjY;
         }
      }

      newNormals[triangleCount * 3] = unitX;
      newNormals[triangleCount * 3 + 1] = unitY;
      newNormals[triangleCount * 3 + 2] = unitZ;
      float light = lambert(unitX, unitY, unitZ);
      // Types other than 1, -1 and -2 keep colour triple 0.
      int colorIndex = 0;
      switch(type) {
      case -2:
         colorIndex = 2;
         break;
      case -1:
         colorIndex = 1;
         break;
      case 1:
         colorIndex = 0;
      }

      // For example, a channel of 200 lit at 0.94 gives 188, stored as the byte -68.
      int red = (int)((float)paletteTable[paletteIndex][colorIndex * 3 + 0] * light);
      int green = (int)((float)paletteTable[paletteIndex][colorIndex * 3 + 1] * light);
      int blue = (int)((float)paletteTable[paletteIndex][colorIndex * 3 + 2] * light);
      newColors[triangleCount][0] = (byte)red;
      newColors[triangleCount][1] = (byte)green;
      newColors[triangleCount][2] = (byte)blue;
      vertices = newVerts;
      normals = newNormals;
      triangleColors = newColors;
      ++triangleCount;
   }

   // Splits the parallelogram spanned by the two sides into quads of at most 240 units per side.
   private void tessellateParallelogram(int type, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3) {
      float size = 240.0F;
      // Counts how many steps of at most 240 units fit along AB and along AC, rounding up. For
      // example, lengths 480 and 600 give 2 and 3 steps, so 6 quads of 240 by 200. A zero-length
      // side gives 0 steps and no quads.
      int nAB = (int)(Math.sqrt((double)((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) + (z2 - z1) * (z2 - z1))) / (double)size);
      int nAC = (int)(Math.sqrt((double)((x3 - x1) * (x3 - x1) + (y3 - y1) * (y3 - y1) + (z3 - z1) * (z3 - z1))) / (double)size);
      // This remainder test turns the truncated division into a round-up, but an exact multiple is
      // not rounded up.
      if (Math.sqrt((double)((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) + (z2 - z1) * (z2 - z1))) % (double)size > 0.0D) {
         ++nAB;
      }

      if (Math.sqrt((double)((x3 - x1) * (x3 - x1) + (y3 - y1) * (y3 - y1) + (z3 - z1) * (z3 - z1))) % (double)size > 0.0D) {
         ++nAC;
      }

      // One grid step along each side; the grid spans the parallelogram A + s*AB + t*AC, not the
      // triangle ABC.
      float abX = (x2 - x1) / (float)nAB;
      float abY = (y2 - y1) / (float)nAB;
      float abZ = (z2 - z1) / (float)nAB;
      float acX = (x3 - x1) / (float)nAC;
      float acY = (y3 - y1) / (float)nAC;
      float acZ = (z3 - z1) / (float)nAC;

      for(int row = 0; row < nAC; ++row) {
         for(int col = 0; col < nAB; ++col) {
            // Each quad lists its corners in order (row,col), (row,col+1), (row+1,col+1),
            // (row+1,col), so all quads keep the same winding as A, B, C.
            addPolygon(type, x1 + (float)row * acX + (float)col * abX, y1 + (float)row * acY + (float)col * abY, z1 + (float)row * acZ + (float)col * abZ, x1 + (float)row * acX + (float)(col + 1) * abX, y1 + (float)row * acY + (float)(col + 1) * abY, z1 + (float)row * acZ + (float)(col + 1) * abZ, x1 + (float)(row + 1) * acX + (float)(col + 1) * abX, y1 + (float)(row + 1) * acY + (float)(col + 1) * abY, z1 + (float)(row + 1) * acZ + (float)(col + 1) * abZ, x1 + (float)(row + 1) * acX + (float)col * abX, y1 + (float)(row + 1) * acY + (float)col * abY, z1 + (float)(row + 1) * acZ + (float)col * abZ, (float[])null);
         }
      }

   }

   // Unnormalized normal from the first corner that gives a non-zero cross product; triangles use only the first corner.
   private static float[] computeNormal(float[][] points) {
      // The cross product (p[i+1] - p[i]) × (p[i+2] - p[i]). It is not normalised, and callers
      // normalise it themselves.
      float[][] pts = points;
      float[] doubleNormal = new float[3];

      int i;
      // A quad tries up to four starting corners until one gives a non-zero vector. If all four
      // are degenerate, the result stays zero.
      for(i = 0; doubleNormal[0] == 0.0F && doubleNormal[1] == 0.0F && doubleNormal[2] == 0.0F && i < 4; ++i) {
         doubleNormal[0] = (pts[(i + 1) % 4][1] - pts[i % 4][1]) * (pts[(i + 2) % 4][2] - pts[i % 4][2]) - (pts[(i + 1) % 4][2] - pts[i % 4][2]) * (pts[(i + 2) % 4][1] - pts[i % 4][1]);
         doubleNormal[1] = (pts[(i + 1) % 4][2] - pts[i % 4][2]) * (pts[(i + 2) % 4][0] - pts[i % 4][0]) - (pts[(i + 1) % 4][0] - pts[i % 4][0]) * (pts[(i + 2) % 4][2] - pts[i % 4][2]);
         doubleNormal[2] = (pts[(i + 1) % 4][0] - pts[i % 4][0]) * (pts[(i + 2) % 4][1] - pts[i % 4][1]) - (pts[(i + 1) % 4][1] - pts[i % 4][1]) * (pts[(i + 2) % 4][0] - pts[i % 4][0]);
         // A triangle gets only one try; with i = 0 the modulo-4 indices stay within its three
         // points.
         if (pts.length == 3) {
            break;
         }
      }

      return doubleNormal;
   }

   // Appends a quad either to the shaded quads or, for textured types 16-22, to the special quads.
   private void addPolygon(int type, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4, float[] normal) {
      // Each call copies the whole list into arrays one element larger. Colours are computed only
      // for shaded quads; special quads store a subtype instead.
      int[] oldTypes = null;
      int subtype = 0;
      int count;
      float[] oldVerts;
      float[] oldNormals;
      byte[][] oldColors;
      // Types 16 to 22 are textured and go to the special list; every other type, including -1, -2
      // and -3, is a shaded quad.
      if (type != 21 && type != 22 && type != 20 && type != 16 && type != 17 && type != 18 && type != 19) {
         count = polyCount;
         oldVerts = polyVertices;
         oldNormals = polyNormals;
         oldColors = polyColors;
      } else {
         count = specialCount;
         oldVerts = specialVertices;
         oldNormals = specialNormals;
         oldColors = specialColors;
         oldTypes = specialTypes;
         // Type 20 maps to subtype 2, 21 to 0, 22 to 1, and 16 to 19 to 3. The subtype also
         // selects the textureRects row.
         if (type == 20) {
            subtype = 2;
         }

         if (type == 21) {
            subtype = 0;
         }

         if (type == 22) {
            subtype = 1;
         }

         if (type == 16 || type == 17 || type == 18 || type == 19) {
            subtype = 3;
         }

         ++specialTypeCounts[subtype];
      }

      float[] newVerts = new float[(count + 1) * 4 * 3];
      float[] newNormals = new float[(count + 1) * 3];
      byte[][] newColors = new byte[count + 1][3];
      int[] newTypes = new int[count + 1];

      int j;
      for(j = 0; j < count * 4 * 3; ++j) {
         newVerts[j] = oldVerts[j];
      }

      for(j = 0; j < count * 3; ++j) {
         newNormals[j] = oldNormals[j];
      }

      // The joint quads pass their own normal; everything else computes one from the four corners.
      if (normal == null) {
         float[][] quad = new float[][]{{x1, y1, z1}, {x2, y2, z2}, {x3, y3, z3}, {x4, y4, z4}};
         normal = computeNormal(quad);
      }

      float nx = normal[0];
      float ny = normal[1];
      float nz = normal[2];
      // A zero normal from a degenerate quad makes invLen infinite here.
      float invLen = 1.0F / (float)Math.sqrt((double)(nx * nx + ny * ny + nz * nz));
      float unitX = nx * invLen;
      float unitY = ny * invLen;
      float unitZ = nz * invLen;
      float[] clip;
      // Floor and textured quads are clipped against the edge strips. Edge geometry (types -1 to
      // -3) is never clipped.
      if (type == 1 || type == 21 || type == 20 || type == 22 || type == 16 || type == 17 || type == 18 || type == 19) {
         clip = new float[]{x1, y1, x2, y2, x3, y3, x4, y4};
         this.clipToEdges(clip);
         x1 = clip[0];
         y1 = clip[1];
         x2 = clip[2];
         y2 = clip[3];
         x3 = clip[4];
         y3 = clip[5];
         x4 = clip[6];
         y4 = clip[7];
      }

      newVerts[count * 4 * 3] = x1;
      newVerts[count * 4 * 3 + 1] = y1;
      newVerts[count * 4 * 3 + 2] = z1;
      newVerts[count * 4 * 3 + 3] = x2;
      newVerts[count * 4 * 3 + 4] = y2;
      newVerts[count * 4 * 3 + 5] = z2;
      newVerts[count * 4 * 3 + 6] = x3;
      newVerts[count * 4 * 3 + 7] = y3;
      newVerts[count * 4 * 3 + 8] = z3;
      newVerts[count * 4 * 3 + 9] = x4;
      newVerts[count * 4 * 3 + 10] = y4;
      newVerts[count * 4 * 3 + 11] = z4;
      if (type == 1) {
         // push each corner 8 units away from the centre
         clip = new float[]{(x1 + x2 + x3 + x4) / 4.0F, (y1 + y2 + y3 + y4) / 4.0F};

         // Same 8-unit push as in addTriangle, applied to the four corners around the quad's
         // centre.
         for(j = 0; j < 4; ++j) {
            float vx = newVerts[count * 4 * 3 + j * 3];
            float vy = newVerts[count * 4 * 3 + j * 3 + 1];
            float adjX;
            if (vx > clip[0]) {
               adjX = vx + 8.0F;
            } else {
               adjX = vx - 8.0F;
            }

            float adjY;
            if (vy > clip[1]) {
               adjY = vy + 8.0F;
            } else {
               adjY = vy - 8.0F;
            }

            newVerts[count * 4 * 3 + j * 3] = adjX;
            newVerts[count * 4 * 3 + j * 3 + 1] = adjY;
         }
      }

      newNormals[count * 3] = unitX;
      newNormals[count * 3 + 1] = unitY;
      newNormals[count * 3 + 2] = unitZ;
      // Colours are rebuilt only for the shaded list; newColors is not stored for special quads.
      if (type != 21 && type != 22 && type != 20 && type != 16 && type != 17 && type != 18 && type != 19) {
         for(j = 0; j < count; ++j) {
            newColors[j][0] = oldColors[j][0];
            newColors[j][1] = oldColors[j][1];
            newColors[j][2] = oldColors[j][2];
         }

         float light = lambert(unitX, unitY, unitZ);
         int colorIndex = 0;
         switch(type) {
         case -2:
            colorIndex = 2;
            break;
         case -1:
            colorIndex = 1;
            break;
         case 1:
            colorIndex = 0;
         }

         int red = (int)((float)paletteTable[paletteIndex][colorIndex * 3 + 0] * light);
         int green = (int)((float)paletteTable[paletteIndex][colorIndex * 3 + 1] * light);
         int blue = (int)((float)paletteTable[paletteIndex][colorIndex * 3 + 2] * light);
         // Type -3 replaces the palette colour with lit pure red.
         if (type == -3) {
            red = (int)(255.0F * light);
            green = (int)(0.0F * light);
            blue = (int)(0.0F * light);
         }

         newColors[count][0] = (byte)red;
         newColors[count][1] = (byte)green;
         newColors[count][2] = (byte)blue;
         polyNormals = null;
         polyNormals = newNormals;
         polyVertices = null;
         polyVertices = newVerts;
         polyColors = newColors;
         ++polyCount;
      } else {
         // The special subtypes are copied forward so that buildSpecialQuads and buildAnimQuads
         // can sort the quads by subtype.
         for(j = 0; j < count; ++j) {
            newTypes[j] = oldTypes[j];
         }

         newTypes[count] = subtype;
         specialNormals = null;
         specialNormals = newNormals;
         specialVertices = null;
         specialVertices = newVerts;
         specialTypes = newTypes;
         ++specialCount;
      }
   }

   // Culls faces turned away from the eye position, then draws the remaining geometry.
   public final void render(Graphics3D graphics, FigureLayout layout, AffineTrans trans, int eyeX, int eyeY, int eyeZ) {
      // Needs a completed load; the culling loops run outside the try block.
      layout.setAffineTrans(trans);
      int fill = 0;
      int chunk = 0;
      int lastChunk = 0;
      int unused1 = 0;
      int unused2 = 0;
      int unused3 = 0;
      int unused4 = 0;

      // Packs the visible shaded quads into batches of at most 255. A batch is also closed after
      // the last edge quad, so edge and floor geometry never share a batch.
      for(int q = 0; q < polyCount; ++q) {
         int x = this.quadVertices[q * 4 * 3];
         int y = this.quadVertices[q * 4 * 3 + 1];
         int z = this.quadVertices[q * 4 * 3 + 2];
         int dot;
         // A face is kept when the vector from the eye to its first corner has a positive dot
         // product with its 4096-scaled normal.
         if ((dot = (x - eyeX) * this.quadNormals[q * 3] + (y - eyeY) * this.quadNormals[q * 3 + 1] + (z - eyeZ) * this.quadNormals[q * 3 + 2]) > 0) {
            for(int v = 0; v < 12; ++v) {
               this.chunkVertices[chunk][fill * 4 * 3 + v] = this.quadVertices[q * 4 * 3 + v];
            }

            for(int v = 0; v < 3; ++v) {
               this.chunkNormals[chunk][fill * 3 + v] = this.quadNormals[q * 3 + v];
            }

            this.chunkColors[chunk][fill] = this.quadColors[q];
            ++fill;
            this.chunkCounts[chunk] = fill;
            // The batch is cut at the boundary whether or not the last edge quad is visible.
            // lastChunk records the final batch that holds edge quads.
            if (q == edgeQuadCount - 1) {
               this.chunkCounts[chunk] = fill;
               lastChunk = chunk;
               fill = 0;
               ++chunk;
            } else if (fill == 255) {
               this.chunkCounts[chunk] = fill;
               fill = 0;
               ++chunk;
            }
         } else if (q == edgeQuadCount - 1) {
            this.chunkCounts[chunk] = fill;
            lastChunk = chunk;
            fill = 0;
            ++chunk;
         }
      }

      int visible = 0;

      // The same facing test for triangles, copying survivors into the compact visible arrays.
      for(int t = 0; t < this.totalTriangles; ++t) {
         int x = this.triVertices[t * 3 * 3];
         int y = this.triVertices[t * 3 * 3 + 1];
         int z = this.triVertices[t * 3 * 3 + 2];
         int dot;
         if ((dot = (x - eyeX) * this.triNormals[t * 3] + (y - eyeY) * this.triNormals[t * 3 + 1] + (z - eyeZ) * this.triNormals[t * 3 + 2]) > 0) {
            for(int v = 0; v < 9; ++v) {
               this.visibleVertices[visible * 3 * 3 + v] = this.triVertices[t * 3 * 3 + v];
            }

            for(int v = 0; v < 3; ++v) {
               this.visibleNormals[visible * 3 + v] = this.triNormals[t * 3 + v];
            }

            this.visibleColors[visible] = this.triColors[t];
            ++visible;
         }
      }

      // Any exception from the draw calls is dropped, so the rest of that frame's draws are
      // skipped.
      try {
         int command = 67111424;

         // Batches up to lastChunk hold edge geometry; later batches use a different command
         // value. With no edges lastChunk stays 0, so even a floor batch 0 keeps the first value.
         for(int c = 0; c <= chunk; ++c) {
            if (c > lastChunk) {
               command = 67111428;
            }

            graphics.renderPrimitives(this.texture, 0, 0, layout, this.effect, command, this.chunkCounts[c], this.chunkVertices[c], this.chunkNormals[c], this.quadUvs, this.chunkColors[c]);
         }

         if (visible != 0) {
            graphics.renderPrimitives(this.texture, 0, 0, layout, this.effect, 50334212, visible, this.visibleVertices, this.visibleNormals, this.triUvs, this.visibleColors);
         }

         if (specialCount > 0) {
            // The static textured quads are all drawn every frame, with no culling.
            graphics.renderPrimitives(this.texture, 0, 0, layout, this.effect, 67121668, this.specialQuadCount, this.specialQuadVertices, this.specialQuadNormals, this.specialQuadUvs, this.animColors);
         }

         if (specialTypeCounts[3] > 0) {
            // The frame advances every 80 ms and cycles through all 16 in 1280 ms. For example,
            // 1000 ms gives 12 % 16 = frame 12.
            int frame = (int)(System.currentTimeMillis() / 80L % 16L);
            graphics.renderPrimitives(this.texture, 0, 0, layout, this.effect, 67121668, this.animatedCount, this.animVertices, this.animNormals, this.animUvFrames[frame], this.animColors);
         }

      } catch (Exception ignored) {
      }
   }

   // True if the point lies on the inner side of every edge of the polygon.
   public static final boolean containsPoint(float x, float y, float[] poly) {
      // The vertices are taken in order, with the last one wrapping to the first. A point on an
      // edge counts as inside.
      int count = poly.length / 2;

      for(int v = 0; v < count; ++v) {
         float ax = poly[(v * 2 + 0) % (count * 2)];
         float ay = poly[(v * 2 + 1) % (count * 2)];
         float bx = poly[(v * 2 + 2) % (count * 2)];
         float by = poly[(v * 2 + 3) % (count * 2)];
         // The value is the cross product of (b - a) and (p - a). For example, point (10, 60) and
         // edge (0,0) to (0,120) give -1200, which keeps the point inside.
         if ((x - ax) * (ay - by) + (y - ay) * (bx - ax) > 0.0F) {
            return false;
         }
      }

      return true;
   }

   private static final float[] lineIntersection(float px, float py, float qx, float qy, float rx, float ry, float sx, float sy) {
      // t is the position along P→Q where it meets the line R→S: t = 0 gives P and t = 1 gives Q.
      float denom = (sy - ry) * (qx - px) - (sx - rx) * (qy - py);
      float t = 0.0F;
      if (denom != 0.0F || denom != -0.0F) {
         t = ((sx - rx) * (py - ry) - (sy - ry) * (px - rx)) / denom;
      }

      float pad1 = 0.0F;
      // The result lies on the infinite line through P and Q, not only between them.
      float ix = px + t * (qx - px);
      float pad2 = 0.0F;
      float iy = py + t * (qy - py);
      return new float[]{ix, iy};
   }

   // Moves polygon corners that fall inside an edge quad onto the quad's border.
   private void clipToEdges(float[] poly) {
      // Changes poly in place, as x, y pairs; the callers copy the changed values back. Every edge
      // strip is tested against every corner.
      int count = poly.length / 2;

      for(int e = 0; e < this.edgeBounds.length; ++e) {
         for(int v = 0; v < count; ++v) {
            // Indices wrap around the polygon, so corner 0's previous corner is the last one.
            float prevX = poly[(v + (count - 1)) * 2 % (count * 2)];
            float prevY = poly[((v + (count - 1)) * 2 + 1) % (count * 2)];
            float curX = poly[v * 2];
            float curY = poly[v * 2 + 1];
            float nextX = poly[(v + 1) * 2 % (count * 2)];
            float nextY = poly[((v + 1) * 2 + 1) % (count * 2)];
            float afterX = poly[(v + 2) * 2 % (count * 2)];
            float afterY = poly[((v + 2) * 2 + 1) % (count * 2)];
            // Acts only when two neighbouring corners both lie inside the same strip.
            if (containsPoint(curX, curY, this.edgeBounds[e]) && containsPoint(nextX, nextY, this.edgeBounds[e])) {
               // The strip's two long sides run between corners 1 and 0 and between corners 3 and
               // 2, which are the lines the corner can be moved onto.
               float[] hitA = lineIntersection(curX, curY, prevX, prevY, this.edgeBounds[e][2], this.edgeBounds[e][3], this.edgeBounds[e][0], this.edgeBounds[e][1]);
               float[] hitB = lineIntersection(curX, curY, prevX, prevY, this.edgeBounds[e][6], this.edgeBounds[e][7], this.edgeBounds[e][4], this.edgeBounds[e][5]);
               // A hit is used only if it lies inside the polygon as changed so far. If both hits
               // qualify, hitB wins because it is written last.
               if (containsPoint(hitA[0], hitA[1], poly)) {
                  poly[v * 2] = hitA[0];
                  poly[v * 2 + 1] = hitA[1];
               }

               if (containsPoint(hitB[0], hitB[1], poly)) {
                  poly[v * 2] = hitB[0];
                  poly[v * 2 + 1] = hitB[1];
               }

               // The next corner is moved the same way along the line from the corner after it.
               hitA = lineIntersection(afterX, afterY, nextX, nextY, this.edgeBounds[e][2], this.edgeBounds[e][3], this.edgeBounds[e][0], this.edgeBounds[e][1]);
               hitB = lineIntersection(afterX, afterY, nextX, nextY, this.edgeBounds[e][6], this.edgeBounds[e][7], this.edgeBounds[e][4], this.edgeBounds[e][5]);
               if (containsPoint(hitA[0], hitA[1], poly)) {
                  poly[(v + 1) * 2 % (count * 2)] = hitA[0];
                  poly[((v + 1) * 2 + 1) % (count * 2)] = hitA[1];
               }

               if (containsPoint(hitB[0], hitB[1], poly)) {
                  poly[(v + 1) * 2 % (count * 2)] = hitB[0];
                  poly[((v + 1) * 2 + 1) % (count * 2)] = hitB[1];
               }
            }
         }
      }

   }

   // Appends a segment, growing the array by one.
   private static void addSegment(int x1, int y1, int x2, int y2, int kind) {
      // The array is reallocated one entry larger on every call; segmentCount must match
      // segments.length on entry.
      int[][] grown = new int[segmentCount + 1][5];

      int k;
      for(k = 0; k < segmentCount; ++k) {
         for(int j = 0; j < 5; ++j) {
            grown[k][j] = segments[k][j];
         }
      }

      grown[segmentCount][0] = x1;
      grown[segmentCount][1] = y1;
      grown[segmentCount][2] = x2;
      grown[segmentCount][3] = y2;
      grown[segmentCount][4] = kind;
      segments = grown;
      ++segmentCount;
   }

   /**
    * Drops the int arrays that hold shaded quads and triangles; special and animated quads stay.
    * render must not run again until load has rebuilt them.
    */
   public final void release() {
      this.quadVertices = null;
      this.quadNormals = null;
      this.quadColors = null;
      this.chunkVertices = (int[][])null;
      this.chunkNormals = (int[][])null;
      this.chunkColors = (int[][])null;
      this.triVertices = null;
      this.triNormals = null;
      this.triColors = null;
      this.visibleVertices = null;
      this.visibleNormals = null;
      this.visibleColors = null;
      // Asks the collector to reclaim the arrays just released.
      System.gc();
   }
}
