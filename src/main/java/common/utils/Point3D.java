package common.utils;

/**
 * Mutable triple of double coordinates; the empty constructor leaves all three at 0.
 */
public class Point3D {
	public double x, y, z;

	public Point3D() {
	}

	public Point3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
