package com.norvato.emap.tools;

public class TiltedGroundDeducer implements IGroundDeducer
{
	private double[] tiltedPlane = null;

	/**
	 * @param plane the ground plane's a, b, c and d in ax + by + cz + d = 0
	 */
	public TiltedGroundDeducer(double[] plane)
	{
		tiltedPlane = plane;
	}

	@Override
	public double getGroundCoordinate(float x, float z)
	{
		// Solves ax + by + cz + d = 0 for y; tiltedPlane[1] must be nonzero.
		return (-tiltedPlane[0] * x - tiltedPlane[2] * z - tiltedPlane[3]) / tiltedPlane[1];
	}
}
