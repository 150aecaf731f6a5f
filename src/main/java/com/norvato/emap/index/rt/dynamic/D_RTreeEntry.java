/*
 * Holds one R-tree entry: a bounding rectangle plus an integer pointer, which is a child node ID
 * in an internal node and an object ID in a leaf. The shared pool and the index reader are kept so
 * that a child can be loaded on demand.
 */
package com.norvato.emap.index.rt.dynamic;

import com.norvato.emap.sdo.coord.CoordTransformation;
import com.norvato.emap.sdo.geometry.SRID;

public class D_RTreeEntry
{
	String ObjId;
	int locationid;
	String pointer;

	boolean leaf = false;
	D_Region mbr = new D_Region();
	public int DataPointer;

	D_RTreeNodePool pool;
	D_RTreeReader reader;

	/**
	 * isleaf is the owning node's leaf flag, as set by D_RTreeReader; RangeQuery reports only
	 * entries whose own flag is true.
	 */
	public D_RTreeEntry(boolean isleaf, int childNodeId, int[] MBR, D_RTreeNodePool POOL, D_RTreeReader nodeReader)
	{
		this.leaf = isleaf;
		this.DataPointer = childNodeId;
		mbr = new D_Region(MBR);
		this.pool = POOL;
		this.reader = nodeReader;
	}

	/**
	 * Transforms the two corner points (da[0], da[1]) and (da[2], da[3]) from TWD97_TM2_121 to
	 * Sys97, then truncates each coordinate toward zero, so 123.9 becomes 123; da needs at least
	 * four values.
	 */
	private int[] double2int32(double[] da)
	{
		int[] output;
		if(da==null) output = null;
		else
		{
			output = new int[da.length];
			double[] trans = new double[4];
			//For MBR request in LLx,LLy,UXx,UXy
			double[] r1 = CoordTransformation.Transfer(SRID.TWD97_TM2_121, SRID.Sys97, da[0], da[1]);
			trans[0] = r1[0];
			trans[1] = r1[1];
			double[] r2 = CoordTransformation.Transfer(SRID.TWD97_TM2_121, SRID.Sys97, da[2], da[3]);
			trans[2] = r2[0];
			trans[3] = r2[1];
			for(int i=0; i<trans.length; i++)
			{
				output[i] = (int)trans[i];
			}
		}
		return output;
	}

	/**
	 * locationid stays 0 until setLocation runs; the pool returns null for an ID it does not hold.
	 */
	public D_RTreeNode getLocation()
	{
		return pool.GetRTreeNode(locationid);
	}

	public void setLocation(D_RTreeNode node)
	{
		this.locationid = node.NodeID;
	}

	public boolean isLeaf()
	{
		return leaf;
	}

	/**
	 * Looks in the pool first and falls back to reading the record from the file; a node read here
	 * is not put into the pool, so every miss reads the file again.
	 */
	public D_RTreeNode getChildNode()
	{
		D_RTreeNode cnode = pool.GetRTreeNode(DataPointer);
		if (cnode == null)
		{
			//not in the pool, read it from the index file
			cnode = reader.ReadNode(DataPointer);
		}
		return cnode;
	}

	public void setChildNode(D_RTreeNode node)
	{
		DataPointer = node.NodeID;
	}

	public int getChildNodeID()
	{
		return DataPointer;
	}

	/**
	 * Returns the same field as getChildNodeID; which meaning applies depends on isLeaf().
	 */
	public int getObjID()
	{
		return DataPointer;
	}

	public D_Region getMBR()
	{
		return mbr;
	}
}
