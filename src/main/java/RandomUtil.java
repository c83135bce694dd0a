import java.util.Random;

/**
 * Random numbers and the direction helper of StageView.
 */
public class RandomUtil {
	private static Random random;

	public static void init() {
		random = new Random(System.currentTimeMillis());
	}

	public static int nextInt() {
		return random.nextInt();
	}

	/**
	 * Direction of (x, y) as a fraction of a turn in 0..1: 0 along +y, 0.25 along +x
	 * (atan2(x, y) / 2pi), the sense both StageView callers need. CLDC has no atan2.
	 */
	public static float angleOf(float x, float y) {
		float ax = Math.abs(x);
		float ay = Math.abs(y);
		if (ax == 0.0f && ay == 0.0f) {
			return 0.0f;
		}
		float a = ax <= ay ? atan(ax / ay) : 0.25f - atan(ay / ax);
		if (y < 0.0f) {
			a = 0.5f - a;
		}
		return x < 0.0f ? 1.0f - a : a;
	}

	// atan(z) / 2pi for z in 0..1 (error below 0.0015 rad)
	private static float atan(float z) {
		return z * (0.125f - (z - 1.0f) * (0.038945f + 0.010552f * z));
	}
}
