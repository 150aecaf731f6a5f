/*
 * Route preferences RoutingAgent maps to mode strings; null falls back to Best.
 */
package com.norvato.emap.lbs;

public enum RoutingMode {
	BEST,
	SHORTEST,
	NO_FREEWAY,
	FREEWAY1_FIRST,
	FREEWAY2_FIRST;

}
