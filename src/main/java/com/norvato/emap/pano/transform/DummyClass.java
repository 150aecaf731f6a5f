/*
 * Defines an empty entry point; running it does nothing.
 */
package com.norvato.emap.pano.transform;

public class DummyClass {
	public static void main(String[] args)
	{

	}

}
