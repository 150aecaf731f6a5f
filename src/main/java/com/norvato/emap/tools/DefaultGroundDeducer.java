/*
 * Ground deducer that reports flat ground at 0 for every x and z.
 */
package com.norvato.emap.tools;

public class DefaultGroundDeducer implements IGroundDeducer
{
	@Override
	public double getGroundCoordinate(float x, float z)
	{
		return 0;
	}
}
