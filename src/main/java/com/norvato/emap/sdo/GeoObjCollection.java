/*
 * Holds a list of geo objects that must all share the attribute names and geometry type recorded
 * in a MetaData built from the first object added.
 */
package com.norvato.emap.sdo;

import java.util.ArrayList;
import java.util.Iterator;

public class GeoObjCollection implements Iterable<IGeoObj> {
	// MetaData與所屬的實體是對應的！
	MetaData metaData;
	
	private ArrayList<IGeoObj> list;
	public GeoObjCollection()
	{
		list = new ArrayList<IGeoObj>();
	}

	public boolean isEmpty()
	{
		return size() == 0;
	}
	
	public boolean add(IGeoObj obj)
	{
		boolean output = false;
		
		// An empty list rebuilds the schema from obj, replacing any schema set through
		// setMetaData, so after clear the next add starts a new schema. Later objects that fail
		// valid are not added, and false is returned.
		if (metaData == null || list.size() == 0)
		{
			metaData = new MetaData(obj);
			output = list.add(obj);
		}
		else
		{
			if (metaData.valid(obj))
				output = list.add(obj);
		}
		
		return output;
	}
	
	public MetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaData md) {
		this.metaData = md;
	}

	public int size() {
		return list.size();
	}
	
	public void clear()
	{
		list.clear();
	}
	
	public IGeoObj[] getGeoObjArray()
	{
		IGeoObj[] output = new IGeoObj[list.size()];
		
		return list.toArray(output);
	}

	@Override
	public Iterator<IGeoObj> iterator() {
		return list.iterator();
	}
}
