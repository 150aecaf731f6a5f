/*
 * Takes a list of 3D SVG polygons and reads the "name" property from each one's property set, in
 * list order.
 */
package com.norvato.emap.pano.transform;

import com.norvato.emap.pano.transform.svg3d.SVGPolygon3D;

import java.util.ArrayList;
import java.util.List;

public class LabelCleaner
{
	public static List<LabelEntry> clean(List<SVGPolygon3D> polys)
	{
		List<LabelEntry> res = new ArrayList<LabelEntry>(polys.size());
		for (SVGPolygon3D poly : polys)
		{
			String label = poly.getProps().getProperty("name");
		}

		return null;
	}
}
