package com.norvato.emap.sdo;

/**提供OGIS物件的抽象實體
 * <br/>
 *用戶可利用此一物件來描述OGIS的物件的內容
 * <ul>
 * <li>物件名稱 Name ： getFeatureName</li>
 * <li>物件描述 Description ： getDescription</li>
 * <li>地址 Address ： getAddress</li>
 * </ul>
 */
public interface IGeoFeature extends IGeoObj {

	/**
	 * In GeoFeature, each getter returns the matching attribute, or null if it was never set.
	 */
	public abstract String getFeatureName();
	
	public abstract String getDescription();
	
	public abstract String getAddress();
}
