/*
 * Wraps GeoObject's attribute table with named accessors for name, description, address, telephone
 * and time. Each setter stores the value in a field and in the inherited table, but every getter
 * reads back from the table through getAttributeValue, so the table, not the fields, is what
 * callers see. addAttribute copies four of the keys into fields and then hands the pair to the
 * parent, which uppercases the key.
 */
package com.norvato.emap.sdo;

public class GeoFeature extends GeoObject implements IGeoFeature {

	String FeatureName;
	String Description;
	String Address;
	String tel;
	String Time;
	
	
	public GeoFeature(String featureName) {
		super();
		// Goes through the overriding addAttribute, so the name lands in both FeatureName and the
		// table under NAME.
		this.addAttribute("NAME", featureName);
	}
	
	@Override
	public void addAttribute(String AttrName, String Attrvalue) {
		
		// Matching ignores case, so "name" and "Name" both fill FeatureName; TIME has no branch
		// here and only reaches the table.
		if (AttrName.toUpperCase().equals("NAME"))
		{
			FeatureName = Attrvalue;
		}
		else if (AttrName.toUpperCase().equals("DESCRIPTION"))
		{
			Description = Attrvalue;
		}
		else if (AttrName.toUpperCase().equals("ADDRESS"))
		{
			Address = Attrvalue;
		}
		else if (AttrName.toUpperCase().equals("TEL"))
		{
			tel = Attrvalue;
		}
		
		super.addAttribute(AttrName, Attrvalue);
	}

	@Override
	public String getFeatureName() {
		return super.getAttributeValue("NAME");
	}

	public void setFeatureName(String Name) {
		this.FeatureName = Name;
		
		if (table.containsKey("NAME"))
			table.remove("NAME");
		table.put("NAME", Name);
	}
	
	public void setDescription(String description) {
		Description = description;
		
		if (table.containsKey("DESCRIPTION"))
			table.remove("DESCRIPTION");
		table.put("DESCRIPTION", description);
	}

	public void setAddress(String Addr) {
		this.Address = Addr;
		
		if (table.containsKey("ADDRESS"))
			table.remove("ADDRESS");
			
		table.put("ADDRESS", Address);
	}

	@Override
	public String getAddress() {
		return super.getAttributeValue("ADDRESS");
	}

	@Override
	public String getDescription() {
		return super.getAttributeValue("DESCRIPTION");
	}

	public String getTEL() {
		return super.getAttributeValue("TEL");
	}
	
	public void setTel(String TEL) {
		this.tel = TEL;
		
		if (table.containsKey("TEL"))
			table.remove("TEL");
		table.put("TEL",TEL);
	}
	
	public String getTime() {
		return super.getAttributeValue("TIME");
	}

	public void setTime(String TimeInfo) {
		this.Time = TimeInfo;
		
		if (table.containsKey("TIME"))
			table.remove("TIME");
		table.put("TIME", TimeInfo);
	}
	
	/**
	 * Unlike addAttribute, this stores the key exactly as given and leaves the ID column and the
	 * named fields untouched.
	 */
	public void setAttributeValue(String Attr, String Value)
	{
		if (table.containsKey(Attr))
			table.remove(Attr);
		
		table.put(Attr, Value);
	}
	
	/**
	 * 是否有指定SQL欄位名稱的內容值。
	 * 若有則回傳true，否則回傳false
	 * 
	 * @param AttrName SQL欄位名稱
	 */
	public boolean hasAttributeValue(String AttrName)
	{
		// An empty string counts the same as a missing attribute.
		return super.getAttributeValue(AttrName) != null && !super.getAttributeValue(AttrName).equals("");
	}
}
