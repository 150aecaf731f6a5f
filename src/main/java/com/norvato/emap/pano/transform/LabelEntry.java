/*
 * Holds a text label, a 3D center point and a signpost stored as one from-to pair in a
 * SingletonMap. The constructor builds new vectors by scaling each input by 1.0 and a new label
 * string.
 */
package com.norvato.emap.pano.transform;

import org.apache.commons.collections.map.SingletonMap;
import org.apache.commons.math.geometry.Vector3D;

public class LabelEntry
{
	private String label;
	private Vector3D center;
	private SingletonMap signpost;

	public LabelEntry(String label, Vector3D center, Vector3D signPostFrom,
			Vector3D signPostTo)
	{
		this.label = new String(label);
		this.center = new Vector3D(1.0, center);
		this.signpost = new SingletonMap(new Vector3D(1.0, signPostFrom),
				new Vector3D(1.0, signPostTo));
	}

	public String getLabel()
	{
		return label;
	}

	public Vector3D getCenter()
	{
		return center;
	}

	public SingletonMap getSignpost()
	{
		return signpost;
	}

}
