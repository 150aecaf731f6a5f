/*
 * Names the geo gateway interfaces; GetURIStart turns each into its query-string name.
 */
package com.norvato.emap.lbs;

public enum GeoServiceInterface {
  
	MobileRefinedQuery,
	MobileRefinedQueryByDist,
	GetAddress, 
	GetCHTRouting, 
	GetNearestAddress, 
	GetNearbyFeature,
	GetNearbyFeatureInRange,
	GetPreciseAddress;
}
