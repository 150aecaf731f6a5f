/*
 * Ground deducer for a fixed 5 degree slope along z: z = 10 gives about -0.875.
 */
package com.norvato.emap.tools;

public class HackyGroundDeducer implements IGroundDeducer
{
	@Override
	public double getGroundCoordinate(float x, float z)
	{
		return -z * Math.tan(5 * Math.PI / 180);
	}
}
