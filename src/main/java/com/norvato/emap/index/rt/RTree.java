/*
 * Indexes geo objects in an R-tree whose bounds are converted from TWD97 TM2 to Sys97 and
 * truncated to ints before being stored or queried. An overfull non-root node first reinserts its
 * farthest entries, once per level per insertion, and splits on any later overflow; an overfull
 * root splits under a new root. Removal detaches underfull nodes, reinserts their entries at their
 * old level and collapses a single-child root.
 */
package com.norvato.emap.index.rt;

import com.norvato.emap.sdo.GeoObjCollection;
import com.norvato.emap.sdo.GeoObject;
import com.norvato.emap.sdo.IGeoObj;
import com.norvato.emap.sdo.coord.CoordTransformation;
import com.norvato.emap.sdo.geometry.SRID;

import java.util.ArrayList;
import java.util.Collections;

public class RTree implements IRTree {
	Object syncRoot = new Object();
	/**
	 * Leaf entries added minus those removed; objects without geometry are never counted.
	 */
	int count = 0; 
	
	/**
	 * Replaced when the root splits, and by its only child when removal leaves one internal entry.
	 */
	RTreeNode root = new RTreeNode();
	
	public RTree() {
	}
	
	public RTree(GeoObjCollection geoObjs) {
		syncRoot = new Object();
		for (IGeoObj iobj : geoObjs) {
			GeoObject geoobj = (GeoObject)iobj;
			Add(geoobj , geoobj.GetObjID());
		}
	}


	/**
	 * Objects without geometry are skipped. The flag array has one slot per level and allows one
	 * forced reinsertion per level during this insertion.
	 */
	public void Add(GeoObject  geoObj , String  pointer) {
		if (geoObj.getGeometry() != null) {
			RTreeEntry entry = new RTreeEntry(geoObj, pointer);
			boolean[] overflowTable = new boolean[root.Level + 1];
			for (int i = 0; i < overflowTable.length; i++) {
				overflowTable[i] = false;
			}
			InsertEntry(entry, 0, overflowTable);
			count = count+ 1;
		}
	}
	
	public void Add(GeoObject geoObj) {
		if (geoObj.getGeometry() != null) {
			RTreeEntry entry = new RTreeEntry(geoObj, geoObj.GetObjID());
			boolean[] overflowTable = new boolean[root.Level + 1];
			for (int i = 0; i < overflowTable.length; i++) {
				overflowTable[i] = false;
			}
			InsertEntry(entry, 0, overflowTable);
			count = count+ 1;
		}
	}



	public int size() {
		return count;

	}

	public RTreeNode getROOT() {
		return root;
	}

	
	@Override
	public String[] ContainmentQuery(double[] mbr) {
		return RangeQuery(0, mbr);
	}

	@Override
	public String[] IntersectionQuery(double[] mbr) {
		return RangeQuery(1, mbr);
	}
	
	public String[] NotIntersectionQuery(double[] mbr) {
		int[] intmbr = double2int32(mbr);
		Region r = new Region(intmbr);
		return root.NotIntersect(r);	
	}
	
	/**
	 * Returns null when the root reports no leaf entries, otherwise each leaf entry's ObjId.
	 */
	public String[] GetAllObjIDs() {
		RTreeEntry[] entries = root.GetAllPointerEntries();
		String[] output ;
		if (entries == null) {
			output = null;
		} else {
			output = new String[entries.length];
			int c = 0;
			for (RTreeEntry entry: entries) {
				output[c] = entry.getObjID();
				c++;
			}
		}
		return output;
	}

	// type 0: containment query, type 1: intersection query
	private String[] RangeQuery(int type, double[] mbr) {
		int[] intmbr = double2int32(mbr);
		return root.RangeQuery(type, new Region(intmbr));
	}
	
	// Transforms the bound from TWD97 TM2 to Sys97 and truncates the coordinates to int.
	private int[] double2int32(double[] da) {
		 int[] output ;
		 // Expects corners as x1, y1, x2, y2; each point is transformed separately and the int
		 // cast truncates toward zero, so 12.9 becomes 12 and -12.9 becomes -12.
		 if (da == null) {
			 output = null;
		} else {
			output = new int[da.length];
			double[] trans = new double[4];
			double[] result1 = CoordTransformation.Transfer(SRID.TWD97_TM2_121,SRID.Sys97,da[0],da[1]);
			trans[0]= result1[0];
			trans[1]= result1[1];
			double[] result2 = CoordTransformation.Transfer(SRID.TWD97_TM2_121,SRID.Sys97,da[2],da[3]);
			trans[2]= result2[0];
			trans[3]= result2[1];
			for (int i=0; i<trans.length; i++) {
				output[i] = (int) (trans[i]);
			}
		}
		 return output;
	}
	
	public boolean Contains(GeoObject geo) {
		boolean put = false;
		int[] intMBR = double2int32(geo.getMBR());
		RTreeNode leaf = root.FindLeaf(geo.GetObjID(),new Region(intMBR));
		if (leaf != null) {
			put = true;
		}
		return put;
	}
	
	/**
	 * Renumbers leaf pointers as "0", "1", "2" in traversal order; the binary formatter parses
	 * each leaf DataPointer as an int.
	 */
	public void SetAllPointerbySequence() {
		RTreeEntry[] entries = root.GetAllPointerEntries();
		if (entries == null) {
			return;
		}
		int i =0 ;
		for (RTreeEntry entry : entries) {
			entry.DataPointer = i+"";
			i=i+1;
		}		
	}

	
	
	
	/**
	 * Runs after the extra entry is already added, so the node holds one more than it can. A
	 * non-root node reinserts entries on its level's first overflow in this insertion and splits
	 * on a later one; a split swaps the parent's old entry for two new ones and may overflow the
	 * parent in turn.
	 */
	private void OverFlowTreat(RTreeNode full, boolean[] overflowTable) {
		if (!full.IsRoot()) {
			if (overflowTable[full.Level] == false) {
				overflowTable[full.Level] = true;
				ReInsertNode(full, overflowTable);
			}else {
				RTreeNode[] NewNode = full.Split();
				RTreeNode node1 = NewNode[0];
				RTreeNode node2 = NewNode[1];
				RTreeNode old = full;
				node1.ReloadMBR();
				node2.ReloadMBR();
				RTreeEntry entry1 = new RTreeEntry(node1);
				RTreeEntry entry2 = new RTreeEntry(node2);
				
				RTreeNode parent = old.NodeEntry.Location;
				parent.RemoveEntry(old.NodeEntry);
				parent.AddEntry(entry1);
				// One entry was removed and one added, so the parent's size is unchanged; if it
				// was full, the second entry overflows it.
				if (parent.IsFull()) {
					parent.AddEntry(entry2);
					parent.ReloadMBR();
					OverFlowTreat(parent, overflowTable);
				} else {
					parent.AddEntry(entry2);
					AdjustTree(parent);
				}
			}
		} else {
			RTreeNode NewRoot = new RTreeNode();
			RTreeNode[] NewNode = full.Split();
			NewNode[0].ReloadMBR();
			NewNode[1].ReloadMBR();
			
			RTreeEntry entry1 = new RTreeEntry(NewNode[0]);
			RTreeEntry entry2 = new RTreeEntry(NewNode[1]);
			NewRoot.AddEntry(entry1);
			NewRoot.AddEntry(entry2);
			NewRoot.ReloadMBR();
			NewRoot.Level = NewNode[0].Level + 1;
			root = NewRoot;
		}
	}
	

	/**
	 * Measures each entry's center against the node's center, sorts farthest first, detaches the
	 * first ReInsertSize entries, shrinks the node's bounds up the tree, then reinserts them at
	 * the node's level.
	 */
	private void ReInsertNode(RTreeNode node, boolean[] overflowTable) {
		ArrayList<RTreeEntry> entries = node.getEntries();
		boolean[] OverflowTable = overflowTable;
		double[] center = ((Region)node.MBR).GetCenter();
		for (RTreeEntry entry : entries) {
			entry.Dist2Center = CaculateDist(((Region)entry.getMBR()).GetCenter(), center);
		}
		Collections.sort(entries, new CenterDistComparer());
		ArrayList<RTreeEntry> temp = new ArrayList<RTreeEntry>();
		for (int i = 0; i < RTreeNode.ReInsertSize; i++) {
			temp.add(entries.get(i));
		}

		for (RTreeEntry entry : temp) {
			node.RemoveEntry(entry);
			// Clearing Location keeps InsertEntry from removing the entry from this node again.
			entry.Location = null;
		}

		AdjustTree(node);
		node.SortByXLow();
		

		for (RTreeEntry entry : temp) {
			InsertEntry(entry, node.Level, OverflowTable);
		}
	}
	
	private double CaculateDist(double[] c1, double[] c2) {
		double x, y ;
		x= Math.abs(c1[0] - c2[0]);
		y = Math.abs(c1[1] - c2[1]);
		return Math.sqrt(x * x + y * y);
	}
	
	/**
	 * An entry still attached elsewhere is detached first and that node's bounds reloaded. A full
	 * target still takes the entry and then goes through overflow handling; otherwise bounds and
	 * levels are refreshed up to the root.
	 */
	private void InsertEntry(RTreeEntry entry, int demandLevel,boolean[] overflowTable) {
		if (entry.Location != null) {
			entry.Location.RemoveEntry(entry);
			entry.Location.ReloadMBR();
			entry.Location = null;
		}
		RTreeNode leaf = root.ChooseLeaf(((Region)entry.getMBR()), demandLevel);
		if (leaf.IsFull()) {
			leaf.AddEntry(entry);
			leaf.ReloadMBR();
			OverFlowTreat(leaf, overflowTable);	
		} else {
			leaf.AddEntry(entry);
			AdjustTree(leaf);
		}
	}
	
	public double[] GetMBR() {
		return ((Region)root.MBR).getMBR();
	}

	public void Remove(GeoObject geoObj) {
		Remove(geoObj.getMBR(), geoObj.GetObjID());
	}

	/**
	 * Does nothing if no leaf matches the id within the bound. The count drops only when the entry
	 * is found, but the tree is condensed either way.
	 */
	public void Remove(double[] bound, String objId) {
		RTreeNode leaf = FindLeaf(objId,bound);
		RTreeEntry Entry = null;
		if (leaf != null) {
			for (RTreeEntry entry : leaf.getEntries()) {
				if (entry.getObjID().equals(objId)) {
					Entry = entry;
					break;
				}
			}
			if (Entry != null) {
				leaf.RemoveEntry(Entry);
				leaf.ReloadMBR();
				count = count - 1;
			}
			ArrayList<RTreeNode> nodes2ReInstall = new ArrayList<RTreeNode>();
			CondenseTree(leaf, nodes2ReInstall);
			for (RTreeNode oldnode : nodes2ReInstall) {
				ReInstall(oldnode);
			}
			// A root left with one internal entry is replaced by that child, lowering the height
			// by one.
			if (root.size() == 1) {
				RTreeEntry firstEntry = root.getEntries().get(0);
				if (!firstEntry.IsLeaf()) {
					RTreeNode child = root.getEntries().get(0).ChildNode;
					child.NodeEntry = null;
					root = child;
				}
			}
		}else 
			return;

	}

	private void ReInstall(RTreeNode OldNode) {
		ReInstall(OldNode.getEntries(),OldNode.Level);
		
	}

	/**
	 * Each entry gets a fresh flag array and goes to the level of the node it came from, keeping
	 * subtrees at their proper height.
	 */
	private void ReInstall(ArrayList<RTreeEntry> entries, int demandLevel) {
		for (RTreeEntry entry : entries) {
			boolean[] overflowTable = new boolean[root.Level + 1];
			for (int i = 0; i < overflowTable.length; i++) {
				overflowTable[i] = false;
			}
			InsertEntry(entry, demandLevel,overflowTable);
		}	
	}

	public void Clear() {	
		root = new RTreeNode();
		count = 0;
	}

	/**
	 * Recomputes bounds and level up to the root; a leaf is level 0, any other node one above its
	 * first child.
	 */
	private void AdjustTree(RTreeNode node) {
		node.ReloadMBR();
		if (node.isLeaf()) {
			node.Level = 0;
		} else
			node.Level = node.getEntries().get(0).ChildNode.Level + 1;

		if (!node.IsRoot()) {
			RTreeNode parent = node.NodeEntry.Location;
			AdjustTree(parent);
		}
	}

	/**
	 * Walks up to the root: a non-root node with fewer than MinEntrySize entries is detached and
	 * queued, otherwise its bounds are reloaded. The root is never detached.
	 */
	private void CondenseTree(RTreeNode node, ArrayList<RTreeNode> queue) {
		// queue is OUT
		RTreeNode N = node;
		
		if (!N.IsRoot()) {
			RTreeNode parent = N.NodeEntry.Location;
			if (N.size() < RTreeNode.MinEntrySize) {
				parent.RemoveEntry(N.NodeEntry);
				N.NodeEntry = null;
				queue.add(N);
			} else {
				N.ReloadMBR();
			}
			CondenseTree(parent, queue);

		}

	}

	private RTreeNode FindLeaf(String objId, double[] bound) {
		int[] intmbr = double2int32(bound);
		return root.FindLeaf(objId,new Region(intmbr));
	}

}
