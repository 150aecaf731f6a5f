/*
 * Implements a node of a file-backed R-tree: a list of entries plus a bounding rectangle that
 * grows as entries are added. Queries walk down the tree, loading children through each entry's
 * getChildNode. RangeQuery collects every leaf pointer under an entry the bound fully contains,
 * using GetAllPointerEntries, and recurses only into entries that merely intersect. Both methods
 * return null instead of an empty array when they find nothing. The size limits are static and
 * shared by every node.
 */
package com.norvato.emap.index.rt.dynamic;

import java.util.ArrayList;

public class D_RTreeNode
{
	
	/**
	 * MinEntrySize (40) and ReInsertSize (30) are computed once when the class loads, so changing
	 * MaxEntrySize later leaves them unchanged.
	 */
	public static double MaxEntrySize = 100;
	public static int MinEntrySize = (int) (MaxEntrySize * 0.4);
	public static int ReInsertSize = (int) (MaxEntrySize * 0.3);

	public D_RTreeEntry NodeEntry;
	public int NodeID = 0;

	//level information
	public int Level = 0;

	D_Region mbr = new D_Region();
	ArrayList<D_RTreeEntry> list = new ArrayList<D_RTreeEntry>();
	boolean leaf = false;

	public D_RTreeNode(int node_id, boolean isleaf)
	{
		NodeID = node_id;
		leaf = isleaf;
	}

	public D_Region getMBR()
	{
		return mbr;
	}

	public int size()
	{
		return list.size();
	}

	/**
	 * The first entry's region object becomes the node's mbr; each later region is merged into it
	 * through combinedRegion.
	 */
	public void AddEntry(D_RTreeEntry entry)
	{
		if (list.size() == 0)
		{
			mbr = entry.getMBR();
		}
		else
		{
			AddMBR(entry.getMBR());
		}
		list.add(entry);
	}

	//用以refresh所有level的值,葉節點為0
	public int FlushLevel()
	{
		// Follows only the first child down, so it assumes every leaf sits at the same depth: leaf
		// 0, its parent 1, the grandparent 2. A non-leaf node with no entries would throw on
		// get(0).
		if (this.IsLeaf())
		{
			this.Level = 0;
		}
		else
		{
			D_RTreeNode child1;
			child1 = list.get(0).getChildNode();
			this.Level = child1.FlushLevel() + 1;
		}
		return this.Level;
	}

	/**
	 * Gathers leaf-level entries under this node by recursing through every child, reading
	 * children from the file when the pool lacks them.
	 */
	public D_RTreeEntry[] GetAllPointerEntries()
	{
		ArrayList<D_RTreeEntry> output = new ArrayList<D_RTreeEntry>();
		if (this.IsLeaf())
		{
			for (D_RTreeEntry entry : list)
			{
				output.add(entry);
			}
		}
		else
		{
			for (D_RTreeEntry entry : list)
			{
				D_RTreeEntry[] entryout = entry.getChildNode().GetAllPointerEntries();
				if (entryout != null)
				{
					for (D_RTreeEntry eout : entryout)
					{
						output.add(eout);
					}
				}
			}
		}

		D_RTreeEntry[] result = null;
		if (output.size() > 0)
		{
			result = new D_RTreeEntry[output.size()];
		}
		//no entries: null
		return (result == null) ? null : output.toArray(result);
	}

	//type=0 contain,type=1 intersect
	public String[] RangeQuery(int type, D_Region bound)
	{
		ArrayList<String> output = new ArrayList<String>();
		// At leaf level, type 0 keeps entries whose rectangle lies inside bound; any other type
		// value keeps entries that intersect it.
		if (this.IsLeaf())
		{//leaf
			for (D_RTreeEntry entry : list)
			{
				if (entry.isLeaf())
				{
					if (type == 0)
					{
						if (bound.contains(entry.getMBR()))
						{
							output.add(String.valueOf(entry.DataPointer));
						}
					}
					else
					{
						if (bound.intersects(entry.getMBR()))
						{
							output.add(String.valueOf(entry.DataPointer));
						}
					}
				}
			}
		}
		else
		{
			// A child fully inside bound has every leaf beneath it qualify under either type, so
			// its pointers are taken without further tests; otherwise an intersecting child is
			// searched recursively, which type 0 still needs because some of its leaves may fit.
			for (D_RTreeEntry entry : list)
			{
				if (bound.contains(entry.getMBR()))
				{
					D_RTreeEntry[] allentry = entry.getChildNode().GetAllPointerEntries();
					if (allentry != null)
					{
						for (D_RTreeEntry e : allentry)
						{
							if(e != null){
								if (e.isLeaf())
								{
									output.add(String.valueOf(e.DataPointer));
								}
							}
						}
					}
				}
				else
				{
					if (bound.intersects(entry.getMBR()))
					{
						String[] entryout = entry.getChildNode().RangeQuery(type, bound);
						if (entryout != null)
						{
							for (String eout : entryout)
							{
								output.add(eout);
							}
						}
					}
				}
			}
		}
		String[] result = null;
		if (output.size() > 0)
		{
			result = new String[output.size()];
		}
		//no results: null
		return (result == null) ? null : output.toArray(result);
	}

	public boolean IsLeaf()
	{
		return leaf;
	}

	/**
	 * Compares the int size with the double limit, so a node is full at 100 entries.
	 */
	public boolean IsFull()
	{
		return (size() >= MaxEntrySize) ? true : false;
	}

	public void Clear()
	{
		list.clear();
		NodeEntry = null;
	}

	public ArrayList<D_RTreeEntry> getEntries()
	{
		return list;
	}

	public double getArea()
	{
		return mbr.getArea();
	}

	/**
	 * ArrayList.remove uses equals, which D_RTreeEntry does not override, so only this exact entry
	 * object is removed.
	 */
	public void RemoveEntry(D_RTreeEntry entry)
	{
		list.remove(entry);
		ReloadMBR();
	}

	/**
	 * Starts from the first entry's region and merges all entries, including the first again; an
	 * emptied node gets a fresh default region.
	 */
	public void ReloadMBR()
	{
		if (list.size() > 0)
		{
			//rebuild from the remaining entries only
			mbr = list.get(0).getMBR();
			for (D_RTreeEntry entry : list)
			{
				AddMBR(entry.getMBR());
			}
		}
		else
		{
			mbr = new D_Region();
		}
	}

	/**
	 * AddEntry calls this only when the list is non-empty, so that path always merges.
	 */
	private void AddMBR(D_Region mbr1)
	{
		if (list.size() == 0)
		{
			mbr = mbr1;
		}
		else
		{
			mbr = mbr.combinedRegion(mbr1);
		}
	}
}
