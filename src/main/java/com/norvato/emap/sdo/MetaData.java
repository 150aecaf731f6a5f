/*
 * Describes a table schema as an ordered list of named columns plus one geometry type, and checks
 * whether an object's attribute names fit it. GeoObjCollection builds one from its first object
 * through init and then calls valid on each later one.
 */
package com.norvato.emap.sdo;

import com.norvato.emap.sdo.geometry.GeometryType;

import java.util.ArrayList;
import java.util.Iterator;

/**提供一組合為MetaData的物件，用來表示一資料表（數）屬性的結構
 */
public class MetaData implements Iterable<MetaDataColumn>
{
	private GeometryType geoType;

	ArrayList<MetaDataColumn> list;
	public MetaData()
	{
		list = new ArrayList<MetaDataColumn>();
	}
	
	/*
	 * 以物件的屬性清單與幾何型態來進行初始化
	 */
	public MetaData(IGeoObj obj)
	{
		list = new ArrayList<MetaDataColumn>();
		init(obj);
	}
	public MetaData(String[] attrNames)
	{
		list = new ArrayList<MetaDataColumn>();		
		for(String name : attrNames){
			MetaDataColumn mdc = new MetaDataColumn(name);
			this.add(mdc);
		}
	}
	
	/**
	 * Names match when equal ignoring case, in any order. For example, columns NAME, ID accept
	 * {"id","name"} but reject {"name","tel"} at TEL, and an array of a different length fails at
	 * once. The geometry type is not checked here.
	 */
	public boolean valid(String[] objAttrs)
	{
		if (objAttrs == null){
			return false;
		}
		
		if (objAttrs.length != list.size())
			return false;
		
		for (String objAttr : objAttrs){
			boolean checkExist = false;
			for (int i=0;i<list.size();i++ )
			{
				String mdcName = list.get(i).columnName;
				
				if (mdcName.toUpperCase().equals(objAttr.toUpperCase())){
					checkExist = true;
				}
			}
			if (!checkExist)
				return false;
		}
		
		
		return true;
	}
	
	public boolean valid( IGeoObj obj )
	{
		String[] objAttrs = obj.getAttributeNames();
		
		// Same name test as the array form, plus the object's geometry type must equal the stored
		// one; obj must return a non-null name array, since its length is read directly.
		if (objAttrs.length != list.size())
			return false;
		else if (obj.getGeometryType() != this.geoType){
			return false;
		}
		for (String objAttr : objAttrs){
			boolean checkExist = false;
			for (int i=0;i<list.size();i++ )
			{
				String mdcName = list.get(i).columnName;
				
				if (mdcName.toUpperCase().equals(objAttr.toUpperCase())){
					checkExist = true;
				}
			}
			if (!checkExist)
				return false;
		}
		return true;
	}
	
	public void init(IGeoObj obj)
	{
		String[] attrNames = obj.getAttributeNames();
		// Appends to the current list, so calling init twice on one instance doubles the columns.
		for(String name : attrNames){
			MetaDataColumn mdc = new MetaDataColumn(name);
			this.add(mdc);
		}
		
		this.setGeometryType(obj.getGeometryType());
	}
	
	public GeometryType getGeometryType()
	{
		return geoType;
	}
	
	public void setGeometryType(GeometryType GType)
	{
		this.geoType = GType;
	}
	
	public boolean add(MetaDataColumn mdc)
	{
		return list.add(mdc);
	}
	
	public boolean remove(MetaDataColumn mdc)
	{
		return list.remove(mdc);
	}
	
	public MetaDataColumn[] getMetaDataColumnArray()
	{
		MetaDataColumn[] mdcs = new MetaDataColumn[list.size()];
		return list.toArray(mdcs);
	}
	
	public String[] getMetaDataNameArray()
	{
		String[] output = new String[list.size()];
		int i=0;
		
		for (MetaDataColumn mdc : list)
		{
			output[i] = mdc.columnName;
			i++;
		}
		
		return output;
	}

	@Override
	public Iterator<MetaDataColumn> iterator() {
		return list.iterator();
	}
}
