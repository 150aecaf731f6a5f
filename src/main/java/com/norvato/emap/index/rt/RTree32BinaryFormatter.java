/*
 * Serializes an RTree as binary: nodes are numbered from 1 in preorder, the largest entry count of
 * any node is written as an int, then one record per node in the same preorder. Each record holds
 * the entry count, the leaf flag and exactly that maximum number of entry slots, empty ones
 * zero-filled, so all records share one layout. A slot is the child's node id or the leaf's data
 * pointer as an int, then the low x, low y, high x and high y bounds.
 */
package com.norvato.emap.index.rt;

import com.norvato.emap.tools.BitConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class RTree32BinaryFormatter {
	/**
	 * Static, so the numbering is shared and restarts at 1 on each Serialize call.
	 */
	public static int id_counter = 1;


	public static void writeRTree(RTree tree, OutputStream stream) throws IOException {
		id_counter = 1; //reset
		RTree32BinaryFormatter tree2b = new RTree32BinaryFormatter(); 
		tree2b.Serialize(stream, tree);
	}

	public RTree32BinaryFormatter() {
		
	}

	public void Serialize(OutputStream stream, RTree tree) throws IOException {
		id_counter = 1;
		write2Stream(tree, stream);
	}

	private int caculateMaxEntrySize(RTree tree) {
		RTreeNode root = tree.getROOT();
		return caculateMaxEntrySize(root);
	}
	
	
	/**
	 * Takes the largest entry count over this node and all its descendants.
	 */
	private int caculateMaxEntrySize(RTreeNode node) {
		int node_size = node.getEntries().size();
		if (!node.isLeaf()) {
			int max = node_size;
			for (RTreeEntry entry : node.getEntries()) {
				RTreeNode child = entry.ChildNode;
				int childsize = caculateMaxEntrySize(child);
				if (max < childsize) {
					max = childsize;
				}
			}
			return max;
		 }
		return node_size;
	}

	private void write2Stream(RTree tree, OutputStream stream) throws IOException {
		RTree ptree = processRTree(tree);
		int maxSize = caculateMaxEntrySize(ptree);
		byte[] b_maxSize = BitConverter.getBytes(maxSize);
		stream.write(b_maxSize,0,b_maxSize.length);
		writeNode(tree.getROOT(), stream, maxSize);
		// Closes the caller's stream once the whole tree is written.
		stream.close();
	}
	
	private void writeNode(RTreeNode node, OutputStream stream, int maxSize) throws IOException {
		byte[] b_node = ConvertNode2Binary(node, maxSize);
		stream.write(b_node, 0, b_node.length);
		if (!node.isLeaf()) {
			for (RTreeEntry entry : node.getEntries()) {
				writeNode(entry.ChildNode, stream, maxSize);
			}
		} else 
			return;
		
	}
	

	private RTree processRTree(RTree tree) {
		// numbers the tree nodes so they can be found through their id
		RTree idtree = markNodeId(tree);
		return idtree;
	}

	private RTree markNodeId(RTree tree) {
		RTreeNode root = tree.getROOT();
		markNodeId(root);
		return tree;
	}

	/**
	 * Preorder numbering matches writeNode's order, so the n-th record written has NodeID n; a
	 * root with two leaf children gets 1, then 2 and 3.
	 */
	private void markNodeId(RTreeNode node) {	
		node.NodeID = id_counter;
		id_counter = id_counter+1;
		for(RTreeEntry entry : node.getEntries()) {
			if (!entry.IsLeaf()) {	
				RTreeNode childnode = entry.ChildNode;
				markNodeId(childnode);
			}
		}
	}

	private byte[] ConvertNode2Binary(RTreeNode node, int maxEntrySize) throws IOException {
		 ByteArrayOutputStream ms = new ByteArrayOutputStream();
		int numOfEntry = node.getEntries().size();
		byte[] b_numOfEntry = BitConverter.getBytes(numOfEntry);
		ms.write(b_numOfEntry, 0, b_numOfEntry.length);
		boolean isleaf = node.isLeaf();
		byte[] b_isleaf = BitConverter.getBytes(isleaf);
		ms.write(b_isleaf, 0, b_isleaf.length);
		for (int i=0; i< maxEntrySize;i++) {
			if (i>=node.getEntries().size()) {
				// 20 zero bytes stand for one missing entry, five ints if each is written as four
				// bytes.
				byte[] empty = new byte[20];
				ms.write(empty, 0, empty.length);
			} else {
				RTreeEntry entry = node.getEntries().get(i);
				byte[] b_entry = ConvertEntry2Binary(entry);
				ms.write(b_entry, 0, b_entry.length);
			}
		
		}
		byte[] output = ms.toByteArray();
		ms.close();
		 return output;
	}

	
	private byte[] ConvertEntry2Binary(RTreeEntry entry) throws IOException {
		 ByteArrayOutputStream ms = new ByteArrayOutputStream();
		if (!entry.IsLeaf()) {
			int childnode = entry.ChildNode.NodeID;
			byte[] b_childnode = BitConverter.getBytes(childnode);
			ms.write(b_childnode, 0, b_childnode.length);
		} else {
			// Leaf pointers must parse as ints, else Integer.valueOf throws NumberFormatException;
			// SetAllPointerbySequence produces such values.
			int idxvalue = Integer.valueOf(entry.DataPointer);
			byte[] b_idxvalue = BitConverter.getBytes(idxvalue);
			ms.write(b_idxvalue, 0, b_idxvalue.length);
		}
		Region region = (Region)entry.getMBR();
		int[] mbr = new int[]{region.m_pLow[0], region.m_pLow[1], region.m_pHigh[0], region.m_pHigh[1]};
		for (int xy: mbr) {
			byte[] b_xy = BitConverter.getBytes(xy);
			ms.write(b_xy, 0, b_xy.length);
		}
		byte[] output = ms.toByteArray();
		ms.close();
		return output;
	}
	
}
