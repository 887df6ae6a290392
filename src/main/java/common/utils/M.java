package common.utils;

/**
 * Short form for layout code: M.d(dp) gives pixels.
 */
public class M {
	public static int d(int dp) {
		return MeasureUtils.dipToPixel(dp);
	}
}
