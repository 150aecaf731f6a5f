/*
 * Contract for reading geographic objects one by one or all at once, along with their metadata and
 * an object count.
 */
package com.norvato.emap.sdo.accessor;

import com.norvato.emap.sdo.GeoObjCollection;
import com.norvato.emap.sdo.GeoObject;
import com.norvato.emap.sdo.MetaData;

public interface GeoReader{ 
	int getCountOfObj();
	boolean hasMore();
	GeoObjCollection readAllGeoObjs();
	MetaData getMetaData();
	GeoObject read();
	void close();
}
