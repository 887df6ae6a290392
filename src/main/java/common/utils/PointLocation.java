/*
 * Holds a latitude and longitude in degrees and converts them to Earth-centred Cartesian
 * coordinates in metres on a sphere of radius EARTH_RADIUS.
 */
package common.utils;

public class PointLocation {
	/**
	 * 6371 km in metres.
	 */
	public static double EARTH_RADIUS = 6371*1000;
	
	public double longitude;
	public double latitude;
	
	public PointLocation(double gLatidude, double gLongitude) {
		latitude=gLatidude;
		longitude=gLongitude;
	}

	public Point3D toPoint3D() {
		double latitudeRadian = latitude * Math.PI / 180;
		double longitudeRadian = longitude * Math.PI / 180;
		// Spherical-to-Cartesian formulas. For example, latitude 0 and longitude 0 give (6371000,
		// 0, 0), and latitude 90 gives (0, 0, 6371000).
		return new Point3D(
				EARTH_RADIUS * Math.cos(longitudeRadian) * Math.cos(latitudeRadian),
				EARTH_RADIUS * Math.sin(longitudeRadian) * Math.cos(latitudeRadian),
				EARTH_RADIUS * Math.sin(latitudeRadian)
				);	
	}	
}
