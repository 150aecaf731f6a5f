/*
 * Declares three layout variant constants with no fields or behavior.
 */
package com.norvato.emap.view;

public enum GeoFeatureViewLayout {
	MobileLife,
	ShowMiaMia,
	ShowMiaMia_New
}
