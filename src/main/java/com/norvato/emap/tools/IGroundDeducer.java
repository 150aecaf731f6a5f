/*
 * Contract that maps an x, z position to the ground's remaining coordinate.
 */
package com.norvato.emap.tools;

public interface IGroundDeducer
{
	double getGroundCoordinate(float x, float z);
}
