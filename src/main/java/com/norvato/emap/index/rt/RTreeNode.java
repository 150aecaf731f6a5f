/*
 * Each node holds a list of entries that are either data entries or pointer entries, where a
 * pointer entry's ChildNode is the next level down, and isLeaf judges the whole node by its first
 * entry. The node's MBR is kept as the union of its entries' MBRs: AddEntry and RemoveEntry
 * refresh it, and AddEntry moves an entry out of its previous node through Location. Queries such
 * as RangeQuery, NotIntersect and FindLeaf recurse through pointer entries, prune on MBR tests,
 * and return null instead of an empty array. For insertion, ChooseLeaf descends to a target level.
 * When a node overflows, Split moves its entries into two new nodes, using the axis from
 * ChooseSplitAxis and the index from ChooseSplitIndex.
 */
package com.norvato.emap.index.rt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

//跟表现型树的结点概念不同，
//在RTree中，结点既可以放数据型的Entry也可以放指针型的
public class RTreeNode {
	public static int MaxEntrySize = 100;			// max entry size of leaf & pointer node
	/**
	 * Static initializers run once at class load, so with the default 100 this is 40, and later
	 * changes to MaxEntrySize do not update it.
	 */
	public static int MinEntrySize = (int) (MaxEntrySize * 0.4);	// min entry size of leaf & pointer node, used for node split
	/**
	 * 30 with the default MaxEntrySize of 100.
	 */
	public static int ReInsertSize = (int) (MaxEntrySize * 0.3);	// re-insert size, 0.3 times of maxentry
	public int NodeID = 0;
	/**
	 * Set by FlushLevel and Split; ChooseLeaf compares it against the demanded level.
	 */
	int Level = 0;	//0 for leaf, each parent is one above its children
	Region MBR = new Region();
	ArrayList<RTreeEntry> list = new ArrayList<RTreeEntry>();   //Entry的集合
	/**
	 * IsRoot treats a null value here as the root.
	 */
	public RTreeEntry NodeEntry;	//每一个节点对应的Entry，只有Root的NodeEntry为null
	
	public int size(){
		return this.list.size();
	}
	
	/**
	 * Besides appending, this detaches the entry from any node it was in, so each entry sits in
	 * only one node's list.
	 */
	public void AddEntry(RTreeEntry entry){
		if (this.list.size() == 0)
			this.MBR = entry.getMBR();
		else{
			this.AddMBR(entry.getMBR());
		}

		// Removing the entry from its old node also shrinks that node's MBR;
		// GetSubTreeLeavesEntries nulls Location first so this step is skipped.
		if (entry.Location != null){
			entry.Location.RemoveEntry(entry);
			entry.Location.ReloadMBR();
		}
		
		entry.Location = this;
		this.list.add(entry);
		this.ReloadMBR();
		
		// Sorting after every add keeps the list ascending by element 0 of each MBR, so positions
		// such as get(0) shift as entries arrive.
		Collections.sort(this.list, new XLowEntryCompare());
	}
	
	public void SortByXLow(){
		Collections.sort(this.list, new XLowEntryCompare());
	}

	
	//获得以该结点为根的子树的深度
	public int FlushLevel(){
		// Only the first child is followed, so this relies on all subtrees having the same height;
		// a root above pointer nodes above leaves gets 2.
		if (this.isLeaf()){
			this.Level = 0;
		}
		else{
			RTreeNode child = this.list.get(0).ChildNode;
			this.Level = child.FlushLevel() + 1;
		}
		
		return this.Level;
	}

	//获得所有的叶子节点的数据型Entry，没有时返回null
	public RTreeEntry[] GetAllPointerEntries(){		
		// Despite the name, this collects the entries stored in the leaf nodes of this subtree.
		ArrayList<RTreeEntry> output = new ArrayList<RTreeEntry>();
		
		if (this.isLeaf()){
			for (RTreeEntry entry : this.list){
				output.add(entry);
			}
		}
		else{
			for (RTreeEntry entry : this.list){
				RTreeEntry[] entryout = entry.ChildNode.GetAllPointerEntries();
				// An empty child leaf returns null and is skipped.
				if (entryout == null) continue;
				for (RTreeEntry eout : entryout){
					output.add(eout);
				}
			}
		}

		RTreeEntry[] result = null;
		if (output.size() > 0) result = new RTreeEntry[output.size()];

		return result == null ? null : (RTreeEntry[]) output.toArray(result);
	}
	
	//获得所有叶子节点对应的具体空间对象的id
	public String[] GetAllObjIDs(){	
		// Returns null, not an empty array, when the subtree holds no entries.
		RTreeEntry[] entrys = this.GetAllPointerEntries();
		String[] output = null;
		if(entrys == null) return output;	
		output = new String[entrys.length];
		for(int i = 0;i < entrys.length;i++){
			output[i] = entrys[i].getObjID();
		}
		return output;
	
	}

	//从LBS数据角度上讲，范围查询类型分两种：相交和在内，这种分类实际上是Geometry中的两类运算。
	//此函数用于范围查询中的outside查询，参数bound就是outside范围，返回不与bound相交的对象的DataPointer
	public String[] NotIntersect(Region bound){
		ArrayList<String> output = new ArrayList<String>();
		
		if (this.isLeaf()){
			for (RTreeEntry entry : this.list){
				// At leaf level each data entry is tested on its own.
				if (!bound.intersects(entry.getMBR())) 
					output.add(entry.DataPointer);
			}
		}
		else{
			for (RTreeEntry entry : this.list){
				// A child box that meets bound may still hold entries outside it, so the search
				// descends.
				if (bound.intersects(entry.getMBR())){
					String[] entryout = entry.ChildNode.NotIntersect(bound);
					if (entryout != null){
						for (String eout : entryout){
							output.add(eout);
						}
					}
				}
				else{
					// A child box that misses bound lies wholly outside it, so all of its leaf
					// entries qualify without testing.
					RTreeEntry[] allentry = entry.ChildNode.GetAllPointerEntries();
					if (allentry == null) 
						continue;
					for (RTreeEntry e : allentry){
						if(e != null && e.IsLeaf()){
							output.add(e.DataPointer);
						}
					}
				}		
			}
		}

		String[] finalresult = null;
		if (output.size() > 0) finalresult = new String[output.size()];
		return finalresult == null ? null : output.toArray(finalresult);
	}
	
	//范围查询，type为0时返回完全在bound内的对象，否则返回与bound相交的对象
	public String[] RangeQuery(int type, Region bound){
		ArrayList<String> output = new ArrayList<String>();
		
		if (this.isLeaf()){
			for (RTreeEntry entry : this.list){
				// Only data entries are reported.
				if (!entry.IsLeaf()) continue;
				// For example, with type 0 an entry that crosses the edge of bound is dropped,
				// while any other type keeps it.
				if (type == 0){
					if (bound.contains(entry.getMBR()))
						output.add(entry.DataPointer);
				}
				else if (bound.intersects(entry.getMBR()))
					output.add(entry.DataPointer);
			}
		}
		else{
			for (RTreeEntry entry : this.list){
				// A child box inside bound makes every entry beneath it both contained and
				// intersecting, so this branch serves either type.
				if (bound.contains(entry.getMBR())){
					//子树整体在bound内，直接取出所有叶子
					RTreeEntry[] allentry = entry.ChildNode.GetAllPointerEntries();
					if (allentry == null)
						continue;
					for (RTreeEntry e : allentry){
						if(e != null && e.IsLeaf()){
							output.add(e.DataPointer);
						}
					}
				}
				else if (bound.intersects(entry.getMBR())){
					String[] entryout = entry.ChildNode.RangeQuery(type, bound);
					if (entryout != null){
						for (String eout : entryout){
							output.add(eout);
						}
					}
				}
			}
		}

		String[] result = null;
		if (output.size() > 0) result = new String[output.size()];
		return result == null ? null : output.toArray(result);
	}
	
	//确定结点是否为枝叶结点
	public boolean isLeaf(){
		// The node is judged by its first entry alone, and an empty node counts as a leaf.
		if(this.list.size() > 0) {
			RTreeEntry entry = this.list.get(0); 		
			return entry.IsLeaf();
		}
		return true;
	}
	


	//为指定的空间对象确定所在的叶子结点
	public RTreeNode FindLeaf(String objId, Region bound){
		// Returns the first leaf found that holds objId, descending only into children whose MBR
		// intersects bound.
		if (this.isLeaf()){
			boolean check = false;
			for (RTreeEntry entry : this.list){
				if (entry.getObjID().equals(objId)){
					check = true; 
					break;
				}
			}
			if (check) return this;
			return null;
		} else{
			RTreeNode LEAF = null;
			for (RTreeEntry entry : this.list){
				if (bound.intersects(entry.getMBR())){
					LEAF = entry.ChildNode.FindLeaf(objId,bound);
					if (LEAF != null)
						break;
				}
			}
			return LEAF;
		}
	}
	
	/*
	 * 获得子树下最底层的叶子结点的条目，并清空这些条目的Location
	 * 
	 */
	public ArrayList<RTreeEntry> GetSubTreeLeavesEntries(){
		// Location is cleared so that re-adding these entries through AddEntry does not try to
		// remove them from nodes they are being taken out of.
		if (this.isLeaf()){	//level 0
			ArrayList<RTreeEntry> list = new ArrayList<RTreeEntry>();
			for (RTreeEntry entries : this.list){
				entries.Location = null;
				list.add(entries);
			}
			return list;
		} else{	//level 1-n
			ArrayList<RTreeEntry> all = new ArrayList<RTreeEntry>();
			for (RTreeEntry entries : this.list){
				ArrayList<RTreeEntry> leaf = entries.ChildNode.GetSubTreeLeavesEntries();
				for (RTreeEntry entry : leaf){
					all.add(entry);
				}
			}
            return all;
		}
	}
	
	//同上，只是不考虑空间范围
	public RTreeNode FindLeaf(String objId){
		// Tries every child in list order, with no spatial pruning, until one subtree returns a
		// leaf.
		if (this.isLeaf()){
			boolean check = false;
		for (RTreeEntry entry : this.list){
				if (entry.getObjID().equals(objId)){
					check = true; break;
				}
			}
			
			if (check) return this;
			return null;
		}
		else{
			RTreeNode LEAF = null;
			for (RTreeEntry entry : this.list){
				LEAF = entry.ChildNode.FindLeaf(objId);
				if (LEAF != null) break;
			}
			
			return LEAF;
		}
	}
	
	//判断目前节点中存储的Entry个数是否满了，注意Entry包括data和指针型，一个大结点给定的最大max个entry	
	public boolean IsFull(){
		// A node holding exactly MaxEntrySize entries already counts as full.
		return list.size() >= RTreeNode.MaxEntrySize;
	}
	
	//计算两个空间对象的交集面积，注意可能不相交
	private double OverlapArea(Region r1, Region r2){
		return r1.getIntersectingArea(r2);
	}
	
	//从以现在结点为根节点的树中为给予的空间对象选择一个合适的子树或者叶子
	//如果level = 0，就是指定选择出的是叶子结点，如果是树的深度就指技选择出那一层（离叶子结点的距离）的子树
	public RTreeNode ChooseLeaf(Region bound, int demandLevel){
		// Stops at a leaf or at the node whose Level equals demandLevel; level 0 selects a leaf.
		if (this.isLeaf() || this.Level == demandLevel) return this; //如果该结点本身就是叶子直接返回，否则递归查找符合level要求的叶子结点

		ArrayList<RTreeEntry> contains = new ArrayList<RTreeEntry>();
		for (RTreeEntry entry : this.list){
			// Children whose box already covers bound need no enlargement and are preferred.
			if (entry.getMBR().contains(bound)){
				contains.add(entry);
			}
		}

		//如果指定结点包含了bound则在该节点中递归查找其叶子，并且在查找过程中，如果有面积较小的包含子结点则选它继承下去
		if (contains.size() > 0){
			if (contains.size() == 1)
				return contains.get(0).ChildNode.ChooseLeaf(bound,demandLevel);
			else{	//包含bound的子结点不止一个时，选面积最小的继续往下找
				RTreeNode output = null;
				double minarea = Double.MAX_VALUE;
				for (RTreeEntry entry : contains){
					if (entry.getMBR().getArea() < minarea){
						minarea = entry.getMBR().getArea();
						output = entry.ChildNode;
					}
				}
				
				return output.ChooseLeaf(bound,demandLevel);
			}
		}
		
		//指定结点中的子结点（level－1），都没有完全包含bound
		RTreeNode output = null;
		//if children are leaves, use minimum overlap cost
		if (this.list.get(0).ChildNode.isLeaf()){	//子结点都为叶，应该每个子结点都计算一遍Bound以及子树所有子节点组成的集合的叠加面积
			double omin = Double.MAX_VALUE, fmin = Double.MAX_VALUE, amin = Double.MAX_VALUE;
			
			for (int i = 0; i < this.list.size(); i++){
				RTreeEntry entry = this.list.get(i);
				
				//calculate area increase
				double f = CaculateIncrease(entry.getMBR(), bound);
				double a = entry.getMBR().getArea();
				//calculate overlap increase
				double old_o = 0.0;
				double o = 0.0;
				for (int j = 0; j < this.list.size(); j++){
					RTreeEntry entry1 = this.list.get(j);
					if (j == i) continue;
					old_o += entry.getMBR().getIntersectingArea(entry1.getMBR());	//子树本身有可能叠加
					o += entry.getMBR().combinedRegion(bound).getIntersectingArea(entry1.getMBR());//把新加的对象包含进子树后的面积
				}
				
				// Subtracting the old overlap leaves only the overlap added by growing this child
				// to cover bound.
				o -= old_o;	//增加的面积，不考虑子树本身之间的叠加
				
				//choose the leaf minimum cost
				if (o < omin || (o == omin && f < fmin) || (o == omin && f == fmin && a < amin)){
					output = entry.ChildNode;
					omin = o; fmin = f; amin = a;
				}
			}
			
			return output.ChooseLeaf(bound, demandLevel);
		}
		else{	//if children are not leaves
			// Otherwise the child with the least area enlargement wins, and ties are collected in
			// temp and broken by the fewest entries.
			ArrayList<RTreeNode> temp = new ArrayList<RTreeNode>();
			
			RTreeNode minSizeNode = null;
			double MinIncrease = -1;
			//choose the minimum increase			
			for (RTreeEntry entry : this.list){
				double increase = CaculateIncrease(entry.getMBR(), bound);
				if (minSizeNode == null){	//init min node
					minSizeNode = entry.ChildNode;
					MinIncrease = increase;
					temp.add(entry.ChildNode);
				}
				
				if (increase < MinIncrease){
					minSizeNode = entry.ChildNode;
					MinIncrease = increase;
					// A strictly smaller increase discards the earlier tied candidates.
					temp = new ArrayList<RTreeNode>();
					temp.add(entry.ChildNode);
				}
				else if (increase == MinIncrease){
					temp.add(entry.ChildNode);
				}
			}
			
			if (minSizeNode == null) return null;
			if (temp.size() <= 1) return minSizeNode.ChooseLeaf(bound, demandLevel);
			
			int mincount = 0; output = null;
			
			//choose the minimum number of entries
			for (RTreeNode n : temp){
				//init output node
				if (output == null) {
					mincount = n.size();
					output = n;					
				}
				
				if (n.size() < mincount){
					mincount = n.size();
					output = n;
				}
			}
			
			return output.ChooseLeaf(bound, demandLevel);
		}
	}
	
	//清空该结点中的所有Entry并且把该结点所对应的Entry赋空
	public void Clear(){
		this.list.clear();
		this.NodeEntry = null;
	}
	
	public ArrayList<RTreeEntry> getEntries(){
		return this.list;
	}
	
	//获得该结点所占的面积
	public double getArea(){
		return this.MBR.getArea();
	}
	
	
	public void RemoveEntry(RTreeEntry entry){
		this.list.remove(entry);
		this.ReloadMBR();
	}
	
	
	/**
	 * Recomputes the union from scratch, so the box can shrink after a removal; an empty node gets
	 * a fresh Region.
	 */
	public void ReloadMBR(){
		if (this.list.size() > 0){
			this.MBR = this.list.get(0).getMBR();
			for (RTreeEntry entry : this.list){
				this.AddMBR(entry.getMBR());
			}
		} else{
			this.MBR = new Region();
		}
	}
	
	/*
	 * 计算指定的grpMBR中添加bound后，其所占面积的变化幅度
	 */
	private double CaculateIncrease(Region grpMBR, Region bound){
		// For example, a 2x2 box (area 4) grown to 3x2 to cover bound (area 6) gives 2.
		Region small = grpMBR;
		Region big = grpMBR.combinedRegion(bound);
		double s = small.getArea(); double b = big.getArea();
		return Math.abs(b - s);
	}
	
	//判断结点是否是根结点，根结点的对应的Entry为null
	public boolean IsRoot(){
		return this.NodeEntry == null;
	}
	
	//把mbr1并入结点的MBR，结点为空时直接取mbr1
	private void AddMBR(Region mbr1) {
		// When the list is empty there is nothing to merge with, so mbr1 is taken directly.
		if (this.list.size() == 0) 
			this.MBR = mbr1;
		else
			this.MBR = this.MBR.combinedRegion(mbr1);
	}

	//把结点的Entry分到两个新结点中
	public RTreeNode[] Split(){
		int distIdx = -1;
		
		//Start to choose an axis;
		int axis = this.ChooseSplitAxis();
		//	return a list which firstly contains the split index, secondly contains the sorted entries
		this.Level = this.FlushLevel();
		// The result is a list of two items: element 0 is the split index and element 1 is the
		// entries in the chosen sort order.
		ArrayList result = this.ChooseSplitIndex(axis, distIdx);
		distIdx = (Integer)result.get(0);
		RTreeEntry[] entrys = (RTreeEntry[])result.get(1);	//entrys为按选定顺序排好的Entry
		
		RTreeNode node1 = new RTreeNode();
		RTreeNode node2 = new RTreeNode();
		// Entries go into temp lists first because AddEntry removes each one from this node, which
		// would shrink this.size() during distribution and leaves this node empty afterwards.
		ArrayList<RTreeEntry> temp1 = new ArrayList<RTreeEntry>();
		ArrayList<RTreeEntry> temp2 = new ArrayList<RTreeEntry>();
		//distriute the entries into two temp Entry vectors
		for (int i = 0; i < distIdx; i++) temp1.add(entrys[i]);
		for (int j = distIdx; j < this.size(); j++)
			temp2.add(entrys[j]);
		//add back
		for (RTreeEntry entry : temp1)
			node1.AddEntry(entry);
		for (RTreeEntry entry : temp2)
			node2.AddEntry(entry);
	
		node1.Level = this.Level;
		node2.Level = this.Level;
		RTreeNode[] output = new RTreeNode[]{node1,node2};
		return output;		
	}
	
	//在指定坐标轴上按下界和上界分别排序，选出交叠面积最小（其次死区面积最小）的分割位置
	private ArrayList ChooseSplitIndex(int  splitAxis, int distIdx){
		// For each candidate k, the first group is the first m1+k entries and the second group is
		// the rest, tried in both the lower-bound and upper-bound sort orders.
		ArrayList output = new ArrayList();
		
		int D = splitAxis;
		RTreeEntry[] xl_list;
		if (D == 0)
			xl_list = this.GetSortedEntry(new XLowEntryCompare());
		else
			xl_list = this.GetSortedEntry(new YLowEntryCompare());
		RTreeEntry[] xu_list;
		if (D == 0)
			xu_list = this.GetSortedEntry(new XUpEntryCompare());
		else
			xu_list = this.GetSortedEntry(new YUpEntryCompare());
		
		double minover = Double.MAX_VALUE;
		double mindead = Double.MAX_VALUE;
		
		//store the result temporal
		Region MBR1 = new Region();
		Region MBR2 = new Region();
		int m1 = RTreeNode.MinEntrySize;

		int i = 0;
		//for checking which entry list
		boolean checklu = false;
		
		// The loop runs size - 2*m1 + 1 times, for example 22 times for 101 entries; with 79 or
		// fewer entries it does not run, so the result is index 0 with the upper-sorted array.
		for (int k = 0; k < this.size() - m1 * 2 + 1; k++){
			//first, select minimum overlap algorithm

			double dead = 0.0;
			//1. in lower value sequence
			//1.1 lower MBR
			MBR1.setValue(0, Integer.MAX_VALUE);
			MBR1.setValue(1, Integer.MAX_VALUE);
			MBR1.setValue(2, Integer.MIN_VALUE);
			MBR1.setValue(3, Integer.MIN_VALUE);
			int l;
			for (l = 0; l < m1 + k; l++) {
				MBR1 = MBR1.combinedRegion(xl_list[l].getMBR()); 
				// The dead area is each group's union area minus the areas of its members, summed
				// over both groups.
				dead -= xl_list[l].getMBR().getArea();
			}
			double area = MBR1.getArea();
			dead += area;
			
			//1.2 higher MBR
			MBR2.setValue(0, Integer.MAX_VALUE);
			MBR2.setValue(1, Integer.MAX_VALUE);
			MBR2.setValue(2, Integer.MIN_VALUE);
			MBR2.setValue(3, Integer.MIN_VALUE);
			for (; l < this.size(); l++){
				MBR2 = MBR2.combinedRegion(xl_list[l].getMBR());
				dead -= xl_list[l].getMBR().getArea();
			}
			area = MBR2.getArea();
			dead += area;
			
			//1.3 caculate cost
			double over = OverlapArea(MBR1, MBR2);
			// The smaller overlap wins, and on equal overlap the smaller dead area wins.
			if (over < minover || ((over == minover) && (dead < mindead))){
				minover = over;
				mindead = dead;
				i = m1 + k;
				checklu = true;
			}

			//2. in bigger value sequence
			dead = 0;
			//2.1 lower MBR
			MBR1.setValue(0, Integer.MAX_VALUE);
			MBR1.setValue(1, Integer.MAX_VALUE);
			MBR1.setValue(2, Integer.MIN_VALUE);
			MBR1.setValue(3, Integer.MIN_VALUE);
			for (l = 0; l < m1 + k; l++) {
				MBR1 = MBR1.combinedRegion(xu_list[l].getMBR()); 
				dead -= xu_list[l].getMBR().getArea();
			}
			area = MBR1.getArea();
			dead += area;
			
			//2.2 higher MBR
			MBR2.setValue(0, Integer.MAX_VALUE);
			MBR2.setValue(1, Integer.MAX_VALUE);
			MBR2.setValue(2, Integer.MIN_VALUE);
			MBR2.setValue(3, Integer.MIN_VALUE);
			for (; l < this.size(); l++){
				MBR2 = MBR2.combinedRegion(xu_list[l].getMBR());
				dead -= xu_list[l].getMBR().getArea();
			}
			area = MBR2.getArea();
			dead += area;
			
			//2.3 caculate cost
			over = OverlapArea(MBR1, MBR2);
			// Because both comparisons are strict, the upper-bound order replaces an earlier
			// candidate only when it is strictly better.
			if (over < minover || ((over == minover) && (dead < mindead))){
				minover = over;
				mindead = dead;
				i = m1 + k;
				checklu = false;
			}
		}
			
		output.add(new Integer(i));
		if (checklu) output.add(xl_list);
		else output.add(xu_list);
		
		return output;
	}
	
	//选择以哪个坐标轴（X or Y）分裂，使各种分法得到的MBR边长总和最小
	private int ChooseSplitAxis(){
		// For each axis, the margins of both groups are summed over every split position in both
		// sort orders, and the axis with the smaller total is chosen; a tie keeps axis 0.
		int split_axis = -1;
		double minmarg = Double.MAX_VALUE;
		
		int m1 = RTreeNode.MinEntrySize;

		Region MBR = new Region();
		
		for (int D = 0; D < 2; D++){
			double marg = 0.0;

			RTreeEntry[] entrys = new RTreeEntry[this.size()];
			RTreeEntry[] entrys1 = new RTreeEntry[this.size()];

			RTreeEntry[] xl_list;
			// D 0 uses the comparators on elements 0 and 2, and D 1 uses those on elements 1 and
			// 3.
			if (D == 0)
				xl_list = this.GetSortedEntry(new XLowEntryCompare());
			else
				xl_list = this.GetSortedEntry(new YLowEntryCompare());
			RTreeEntry[] xu_list;
			if (D == 0)
				xu_list = this.GetSortedEntry(new XUpEntryCompare());
			else
				xu_list = this.GetSortedEntry(new YUpEntryCompare());
			
			int k, l; 
			for (k = 0; k < this.size() - m1 * 2 + 1; k++){
				//init MBR
				MBR.setValue(0, Integer.MAX_VALUE);
				MBR.setValue(1, Integer.MAX_VALUE);
				MBR.setValue(2, Integer.MIN_VALUE);
				MBR.setValue(3, Integer.MIN_VALUE);
				for (l = 0; l < m1 + k; l++) 
					MBR = MBR.combinedRegion(xl_list[l].getMBR());
				marg += MBR.getMargin();
				
				MBR.setValue(0, Integer.MAX_VALUE);
				MBR.setValue(1, Integer.MAX_VALUE);
				MBR.setValue(2, Integer.MIN_VALUE);
				MBR.setValue(3, Integer.MIN_VALUE);
				for (; l < this.size(); l++) 
					MBR = MBR.combinedRegion(xl_list[l].getMBR());
				marg += MBR.getMargin();
			}
			for (k = 0; k < this.size() - m1 * 2 + 1; k++){
				MBR.setValue(0, Integer.MAX_VALUE);
				MBR.setValue(1, Integer.MAX_VALUE);
				MBR.setValue(2, Integer.MIN_VALUE);
				MBR.setValue(3, Integer.MIN_VALUE);
				for (l = 0; l < m1 + k; l++) 
					MBR = MBR.combinedRegion(xu_list[l].getMBR());
				marg += MBR.getMargin();
				
				MBR.setValue(0, Integer.MAX_VALUE);
				MBR.setValue(1, Integer.MAX_VALUE);
				MBR.setValue(2, Integer.MIN_VALUE);
				MBR.setValue(3, Integer.MIN_VALUE);
				for (; l < this.size(); l++) 
					MBR = MBR.combinedRegion(xu_list[l].getMBR());
				marg += MBR.getMargin();
			}
			
			if (marg < minmarg){
				minmarg = marg;
				split_axis = D;
			}
		}
		
		return split_axis;
	}
	
	private RTreeEntry[] GetSortedEntry(Comparator<RTreeEntry> comparer){
		// Sorting a copy leaves this.list in its XLow order.
		ArrayList<RTreeEntry> newlist = new ArrayList<RTreeEntry>();
		for (RTreeEntry entry : this.list)
			newlist.add(entry);
		
		Collections.sort(newlist,comparer);
		
		RTreeEntry[] output = null;
		if (this.list.size() > 0) output = new RTreeEntry[this.list.size()];
		return newlist.toArray(output);
	}

}
