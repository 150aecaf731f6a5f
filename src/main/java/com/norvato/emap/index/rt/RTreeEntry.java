/*
 * Represents one slot of an R-tree node: an internal entry points to a child node and reports that
 * child's bounds, while a leaf entry stores an object's bounds converted to int Sys97 with a data
 * pointer and object id. Location names the node holding the entry, and Dist2Center is scratch
 * space for reinsertion ordering.
 */
package com.norvato.emap.index.rt;

import com.norvato.emap.sdo.GeoObject;
import com.norvato.emap.sdo.coord.CoordTransformation;
import com.norvato.emap.sdo.geometry.SRID;

public class RTreeEntry {
	public RTreeNode Location;
	public double Dist2Center = 0;
	private boolean leaf = false;
	private boolean p2Id = true;
	
	Region mbr = new Region();
	
	public RTreeNode ChildNode;
	public String DataPointer;
	
	public String ObjId;
	
	public RTreeEntry(RTreeNode childNode) {
		this.ChildNode = childNode;
		// Sets the child's back-link so the tree can reach the parent node via NodeEntry.Location.
		this.ChildNode.NodeEntry = this;
		leaf = false;
	}

	public RTreeEntry(GeoObject obj) {
		ChildNode = null;
		DataPointer = obj.GetObjID();
		ObjId = obj.GetObjID();
		leaf = true;
		int[] intmbr = double2int32(obj.getMBR());
		mbr = new Region(intmbr);
		p2Id = true;
	}
	
	/**
	 * The pointer is the tuple number as text, e.g. 7 becomes "7".
	 */
	public RTreeEntry(GeoObject obj, int NumOfTuple) {
		ChildNode = null;
		DataPointer = NumOfTuple+"";
		ObjId = obj.GetObjID();
		int[] intmbr = double2int32(obj.getMBR());
		mbr = new Region(intmbr);
		leaf = true;
		p2Id = false;
	}
	

	
	public RTreeEntry(GeoObject obj, String Pointer) {
		ChildNode = null;
		DataPointer = Pointer;
		ObjId = obj.GetObjID();
		int[] intmbr = double2int32(obj.getMBR());
		mbr = new Region(intmbr);
		leaf = true;
		p2Id = false;
	}

	/**
	 * Leaves ObjId null and the bounds as a default Region.
	 */
	public RTreeEntry(String Pointer) {
		this.ChildNode = null;
		this.DataPointer = Pointer;
		leaf = true;
	}
	


	// Transforms the bound from TWD97 TM2 to Sys97 and truncates the coordinates to int.
	private int[] double2int32(double[] da) {
		 int[] output ;
		 if (da == null) {
			 output = null;
		} else {
			output = new int[da.length];
			double[] trans = new double[4];
			double[] r1 = CoordTransformation.Transfer(SRID.TWD97_TM2_121,SRID.Sys97,da[0],da[1]);
			trans[0]= r1[0];
			trans[1]= r1[1];
			double[] r2 = CoordTransformation.Transfer(SRID.TWD97_TM2_121,SRID.Sys97,da[2],da[3]);
			trans[2]= r2[0];
			trans[3]= r2[1];
			for (int i=0; i<trans.length; i++) {
				output[i] = (int) trans[i];
			}
		}
		 return output;
	}

	/**
	 * Only internal entries have a child node to ask.
	 */
	public double  getArea() { 
		return this.ChildNode.getArea();
	}

	public RTreeNode getLocation() {
		return Location;
	}
	
	public void setLocation(RTreeNode LocateNode) {
		Location = LocateNode; 
	}
	
	public boolean IsLeaf() {
		return leaf;
	}
	
	public double getDist2Center() {
		return Dist2Center;
	}
	public void setDist2Center(double dist) {
		Dist2Center = dist;
	}
	public RTreeNode getChildNode() {
		return ChildNode;
	}

	public void setChildNode(RTreeNode childNode) {
		ChildNode = childNode;
	}


	public String getDataPointer() {
		return DataPointer;
	}

	public void setDataPointer(String datapointer) {
		this.DataPointer = datapointer;
	}

	public String getObjID() {
		return ObjId;
	}
	
	/**
	 * Internal entries return the child's live MBR, so they follow any later ReloadMBR on that
	 * child.
	 */
	public Region getMBR() {
		if (IsLeaf()) {
			return mbr;
		}
		return ChildNode.MBR;
	}

}
