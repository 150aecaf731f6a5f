package com.norvato.emap.sdo.geometry;

/** Spatial reference of coordinates: none, TWD97 lon/lat, TWD97 TM2 (121) metres, Sys97 (TM2 in whole centimetres, for int32 indexes). */
public enum SRID {
	NONE, TWD97_LL, TWD97_TM2_121, Sys97
}
