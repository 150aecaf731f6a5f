/*
 * Fixed filesystem paths: a script directory and the Python generator inside it.
 */
package com.norvato.emap.pano.transform;

public class GlobalParams {
	private static final String prefix=
			"/home/panouser";
	public static final String scriptBinDir =
			prefix+"/work/gis/code/script";

	public static final String pythonGenImageBin =
			scriptBinDir+"/generate_image.py";

}
