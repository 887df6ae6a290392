package common.utils;

/**
 * Mutable pair of double coordinates; the empty constructor leaves both at 0.
 */
public class Point2D {
	public double x, y;

	public Point2D() {
	}

	public Point2D(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
