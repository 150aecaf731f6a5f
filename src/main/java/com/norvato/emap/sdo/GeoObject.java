/*
 * Holds one geometry plus a table of string attributes whose names are uppercased on entry and on
 * lookup, so attribute access ignores case. Adding an attribute named like one of the known ID
 * columns records it as the object's ID column, which GetObjID reads back.
 */
package com.norvato.emap.sdo;

import com.norvato.emap.sdo.geometry.Envelope;
import com.norvato.emap.sdo.geometry.Geometry;
import com.norvato.emap.sdo.geometry.GeometryType;

import java.util.HashMap;
import java.util.Set;

/**
 * 用來表達OGIS的物件型態
 * @see IGeoObj
 */
public class GeoObject implements IGeoObj {

	/**
	 * Checked against the uppercased attribute name to spot an ID column.
	 */
	private static String[]IDCOLNAMELIST = 
		new String[]{"OBJID","ID","UID","OID","OBJID","OID"};
	
	private Geometry geometry;
	
	protected HashMap<String,String> table;
	
	String IDColumnName = null;
	
	public GeoObject()
	{
		table = new HashMap<String, String>();
	}
	
	@Override
	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry g)
	{
		this.geometry = g;
	}
	
	@Override
	public double[] getMBR() {
		// Needs setGeometry first; with no geometry this call throws NullPointerException, as do
		// getGeometryType and getEnvelope.
		double[] output = getGeometry().getMBR();
		return output;
	}

	/**
	 * 加入一成對的屬性、屬性名稱
	 * 
	 * @param attrName 屬性名稱
	 * @param attrValue 屬性值
	 */
	public void addAttribute(String attrName, String attrValue) {
		
		// 如果欄位重複，會被進入下一個敘述取代掉!!
		if (table.containsKey(attrName.toUpperCase()))
		{
			table.remove(attrName.toUpperCase());
		}
		
		// When several ID-like names are added, the last one wins: adding OID and then ID makes
		// GetObjID return the ID value.
		if (checkIdColumn(attrName))
			IDColumnName = attrName.toUpperCase();
		
		table.put(attrName.toUpperCase(), attrValue);
	}
	
	@Override
	public String GetObjID(){
		return IDColumnName == null ? null : getAttributeValue(IDColumnName);
	}
	
	private boolean checkIdColumn(String columnName)
	{
		boolean output = false;
		
		for (String idname :IDCOLNAMELIST)
		{
			if (columnName.toUpperCase().equals(idname))
			{
				output = true;
				break;
			}
		}
		return output;
	}
	
	@Override
	public String[] getAttributeNames() {
		
		// The order follows HashMap iteration, not insertion, and the names come back uppercased.
		Set<String> keys = table.keySet();
		
		String[] output = new String[table.size()]; 
		
		int i = 0;
		for (String key: keys){
			output[i] = key;
			i++;
		}
		
		return output;		
	}

	/**
	 * 取得指定屬性名稱的屬性值
	 * 
	 * @param AttrName : 屬性名稱
	 */
	@Override
	public String getAttributeValue(String AttrName) {
		return table.get(AttrName.toUpperCase());
	}

	/**
	 * 取得OGIS物件的幾合型態
	 */
	@Override
	public GeometryType getGeometryType() {
		return geometry.getGeometryType();
	}

	@Override
	public Envelope getEnvelope() {
		return geometry.getEnvelope();
	}

}
