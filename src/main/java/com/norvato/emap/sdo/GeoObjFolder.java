/*
 * Builds a tree of geo objects: each folder keeps its own objects plus child folders, and the
 * recursive queries walk it depth-first, taking the folder's own objects before each subfolder's,
 * in insertion order. filter returns a new tree of the same shape holding only objects whose
 * envelope intersects a rectangle. The type queries collect points, polylines or polygons either
 * from one folder or from the whole subtree. Array getters return null instead of an empty array
 * when nothing matches, so callers must check for null.
 */
package com.norvato.emap.sdo;

import com.norvato.emap.sdo.geometry.Envelope;
import com.norvato.emap.sdo.geometry.GeometryType;

import java.util.ArrayList;

public class GeoObjFolder{

	ArrayList<IGeoObj> objlist = new ArrayList<IGeoObj>();
	ArrayList<GeoObjFolder> fldlist = new ArrayList<GeoObjFolder>();

	String FolderName = "";
	
	public GeoObjFolder()
	{
		
	}
	
	/**
	 * Copies the collection's objects in iteration order; the name stays the empty string and no
	 * schema check is made here.
	 */
	public GeoObjFolder(GeoObjCollection objcollection)
	{
		for (IGeoObj obj : objcollection)
		{
			this.add(obj);
		}
	}
	
	public GeoObjFolder(String folderName) 
	{
		this.FolderName = folderName;
	}
	
	public GeoObjFolder(String folderName, GeoObjCollection collection) 
	{
		for (IGeoObj obj : collection)
		{
			this.add(obj);
		}
		this.FolderName = folderName;
	}

	public String getFolderName() {
		return FolderName;
	}
	
	public void setFolderName(String folderName)
	{
		FolderName = folderName;
	}

	public boolean add(IGeoObj obj)
	{
		return objlist.add(obj);
	}
	
	/**
	 * 過濾內部所有GeoObj實體，只有在查詢長方形框抬內的實體才會被回傳
	 * 
	 * @param mbr 查詢長方形框抬
	 */
	public GeoObjFolder filter(double[] mbr)
	{
		// Objects are shared with the source, not copied; only the folder structure is new. Every
		// subfolder is kept even when its filtered copy holds nothing, so the result has the same
		// nesting as the source.
		GeoObjFolder newFolder = new GeoObjFolder(this.FolderName);
		
		for (IGeoObj obj : objlist)
		{
			if(this.inFilter(obj, mbr))
				newFolder.add(obj);
		}
		
		for (GeoObjFolder sub : fldlist)
		{
			newFolder.add(sub.filter(mbr));
		}
		
		return newFolder;
	}
	
	private boolean inFilter(IGeoObj obj, double[] mbr)
	{
		obj.getGeometry();
		// The envelope comes from obj's geometry, so obj must have one set; mbr is passed to
		// Envelope unchanged.
		if (obj.getEnvelope().isIntersects(new Envelope(mbr)))
			return true;
		else
			return false;
	}
	
	public boolean add(GeoObjFolder Subfolder)
	{
		return fldlist.add(Subfolder);
	}
	
	/**
	 * Counts only this folder's direct objects, not those in subfolders.
	 */
	public int getNumOfGeoObj()
	{
		return objlist.size();
	}
	
	/**
	 * 取得所有幾何類型為單點的GeoObj實體（含子目錄）
	 */
	public IGeoObj[] getAllGeoObjWithPointType()
	{
		IGeoObj[] objs;
		ArrayList<IGeoObj> outputlist = new ArrayList<IGeoObj>();
		
		for (IGeoObj obj : objlist)
		{
			if (obj.getGeometryType() == GeometryType.POINT)
			{
				outputlist.add(obj);
			}
		}
		
		for (GeoObjFolder subf : fldlist)
		{
			IGeoObj[] subObjs = subf.getAllGeoObjWithPointType();
			// Subfolder calls return null when they find nothing, so the null check lets empty
			// branches be skipped. Example: a root with one point and a child with two points
			// yields three objects, the root's point first.
			if (subObjs != null && subObjs.length > 0)
				for (IGeoObj obj : subObjs)
				{
					outputlist.add(obj);
				}
		}		
				
		// Returns null rather than a zero-length array when no point exists anywhere in the
		// subtree.
		if (outputlist.size() > 0 ){
			IGeoObj[] output = new IGeoObj[outputlist.size()];
			objs = outputlist.toArray(output);
		}
		else
			objs = null;
		
		return objs;
	}

	/**
	 * 取得所有幾何類型為線段的GeoObj實體（含子目錄）
	 */
	public IGeoObj[] getAllGeoObjWithLineStringType()
	{
		IGeoObj[] objs;
		ArrayList<IGeoObj> outputlist = new ArrayList<IGeoObj>();
		
		for (IGeoObj obj : objlist)
		{
			// Lines are matched on POLYLINE, the same type getGeoObjWithLineStringType uses.
			if (obj.getGeometryType() == GeometryType.POLYLINE)
			{
				outputlist.add(obj);
			}
		}
		
		for (GeoObjFolder subf : fldlist)
		{
			IGeoObj[] subObjs = subf.getAllGeoObjWithLineStringType();
			if (subObjs != null && subObjs.length > 0)
				for (IGeoObj obj : subObjs)
				{
					outputlist.add(obj);
				}
		}		
				
		if (outputlist.size() > 0 ){
			IGeoObj[] output = new IGeoObj[outputlist.size()];
			objs = outputlist.toArray(output);
		}
		else
			objs = null;
		
		return objs;
	}
	
	/**
	 * 取得所有幾何類型為多邊形的GeoObj實體（含子目錄）
	 */
	public IGeoObj[] getAllGeoObjWithPolygonType()
	{
		IGeoObj[] objs;
		ArrayList<IGeoObj> outputlist = new ArrayList<IGeoObj>();
		
		for (IGeoObj obj : objlist)
		{
			if (obj.getGeometryType() == GeometryType.POLYGON)
			{
				outputlist.add(obj);
			}
		}
		
		for (GeoObjFolder subf : fldlist)
		{
			// The recursion mirrors the point version: each subfolder's polygons are appended
			// after this folder's own.
			IGeoObj[] subObjs = subf.getAllGeoObjWithPolygonType();
			if (subObjs != null && subObjs.length > 0)
				for (IGeoObj obj : subObjs)
				{
					outputlist.add(obj);
				}
		}		
				
		if (outputlist.size() > 0 ){
			IGeoObj[] output = new IGeoObj[outputlist.size()];
			objs = outputlist.toArray(output);
		}
		else
			objs = null;
		
		return objs;
	}

	
	/**
	 * 取得本目錄中幾何類型為單點的GeoObj實體
	 */
	public IGeoObj[] getGeoObjWithPointType()
	{
		IGeoObj[] objs;
		ArrayList<IGeoObj> outputlist = new ArrayList<IGeoObj>();
		
		// Looks only at objlist, so points in subfolders are left out; getAllGeoObjWithPointType
		// is the recursive form.
		for (IGeoObj obj : objlist)
		{
			if (obj.getGeometryType() == GeometryType.POINT)
			{
				outputlist.add(obj);
			}
		}
				
		if (outputlist.size() > 0 ){
			IGeoObj[] output = new IGeoObj[outputlist.size()];
			objs = outputlist.toArray(output);
		}
		else
			objs = null;
		
		return objs;
	}

	
	/**
	 * 取得本目錄中幾何類型為線段的GeoObj實體
	 */
	public IGeoObj[] getGeoObjWithLineStringType()
	{
		IGeoObj[] objs;
		ArrayList<IGeoObj> outputlist = new ArrayList<IGeoObj>();
		
		for (IGeoObj obj : objlist)
		{
			if (obj.getGeometryType() == GeometryType.POLYLINE)
			{
				outputlist.add(obj);
			}
		}
				
		if (outputlist.size() > 0 ){
			IGeoObj[] output = new IGeoObj[outputlist.size()];
			objs = outputlist.toArray(output);
		}
		else
			objs = null;
		
		return objs;
	}
	
	/**
	 * 取得本目錄中幾何類型為多邊形的GeoObj實體
	 */
	public IGeoObj[] getGeoObjWithPolygonType()
	{
		IGeoObj[] objs;
		ArrayList<IGeoObj> outputlist = new ArrayList<IGeoObj>();
		
		for (IGeoObj obj : objlist)
		{
			if (obj.getGeometryType() == GeometryType.POLYGON)
			{
				outputlist.add(obj);
			}
		}
				
		if (outputlist.size() > 0 ){
			IGeoObj[] output = new IGeoObj[outputlist.size()];
			objs = outputlist.toArray(output);
		}
		else
			objs = null;
		
		return objs;
	}
	
	public int getNumOfSubFolder()
	{
		return fldlist.size();
	}
	
	public IGeoObj[] getIGeoObjsArray()
	{
		IGeoObj[] objs;
		// Null, not an empty array, for a folder with no direct objects.
		if (objlist.size() == 0)
			objs = null;
		else
		{
			IGeoObj[] output = new IGeoObj[objlist.size()];
			objs = objlist.toArray(output);
		}
		
		return objs;
	}
	
	public GeoObjFolder[] getSubFoldersArray()
	{
		GeoObjFolder[] folders;
		
		// Null when there are no direct subfolders.
		if (fldlist.size() == 0)
			folders = null;
		else
		{
			GeoObjFolder[] subfolder = new GeoObjFolder[fldlist.size()];
			folders = fldlist.toArray(subfolder);
		}
		
		return folders;
	}
		
	public GeoObjFolder[] getSubFolder(String folderName)
	{
		ArrayList<GeoObjFolder> temp = new ArrayList<GeoObjFolder>();
		for (GeoObjFolder sub : fldlist)
		{
			// Exact, case-sensitive match against direct children only; several children may share
			// a name, so all matches are returned, or null if there are none.
			if (sub.getFolderName().equals(folderName))
				temp.add(sub);
		}
	
		GeoObjFolder[] output = null;
		if (temp.size() > 0) {
			output = new GeoObjFolder[temp.size()];
			output = temp.toArray(output);
		} 
		
		return output;
	}
	
	
	public IGeoObj[] getALLIGeoObjs()
	{
		@SuppressWarnings("unchecked")
		ArrayList<IGeoObj> output = (ArrayList<IGeoObj>) objlist.clone();
		for (GeoObjFolder subs : fldlist)
		{
			IGeoObj[] allsubs = subs.getALLIGeoObjs(); 
			if (allsubs != null && allsubs.length > 0)
				for(IGeoObj subObj : allsubs)
				{
					output.add(subObj);
				}
		}
		
		IGeoObj[] objs;
		// Null when neither this folder nor any descendant holds an object.
		if (output.size() <= 0)
			objs = null;
		else
		{
			IGeoObj[] outarray = new IGeoObj[output.size()];
			objs = output.toArray(outarray);
		}
			
		
		return objs;
	}
}
