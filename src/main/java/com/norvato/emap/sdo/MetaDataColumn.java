/*
 * Holds the settings of one schema column; MetaData reads columnName directly to match attribute
 * names.
 */
package com.norvato.emap.sdo;

public class MetaDataColumn
{
	/**
	 * MetaDataColumn的物件，可用以描述MetaData內元素的屬性
	 */
	String caption;
	/**
	 * Package-visible so MetaData can compare it without the getter.
	 */
	String columnName;
	int maxLength;
	Object defaultValue;
	String expression;
      boolean allowNull;
  	boolean isIDColumn;
  	
	/**
	 * Leaves caption and columnName empty and maxLength at 0, with nulls allowed.
	 */
	public MetaDataColumn()
	{
		maxLength = 0;
		defaultValue = null;
		isIDColumn = false;
		expression = "";
		allowNull = true;
		caption = "";
		columnName = "";
	}
	
	/**
	 * Uses the name as both caption and column name, and sets maxLength to 200, replacing the 0
	 * assigned first.
	 */
	public MetaDataColumn(String ColumnName)
	{
		maxLength = 0;
		defaultValue = null;
		isIDColumn = false;
		expression = "";
		allowNull = true;
		caption = ColumnName;
		columnName = ColumnName;
		maxLength = 200;
		defaultValue = null;
	}
	
	public String getCaption()
	{
		return caption;
	}
	
	public void setCaption(String Caption)
	{
		this.caption = Caption;
	}
	
	public String getColumnName()
	{
		return this.columnName;
	}
	
	public void setColumnName(String name)
	{
		this.columnName = name;
	}
	
	public int getMaxLength()
	{
		return this.maxLength;
	}

	public void setMaxLength(int Len)
	{
		this.maxLength = Len;
	}
	
	public String getExpression()
	{
		return this.expression;
	}
	
	public void setExpression(String Expression)
	{
		this.expression = Expression;
	}
	
	public boolean IsAllowNull()
	{
		return this.allowNull;
	}
	
	public void setAllowNull(boolean nullable)
	{
		this.allowNull = nullable;
	}
}
