/*
 * Reads R-tree nodes from a read-only index file of fixed-size records. The file begins with a
 * 4-byte entry capacity. Each node record then holds a 4-byte entry count, a 1-byte leaf flag and,
 * for every slot, 20 bytes: a 4-byte pointer and four 4-byte rectangle values. Node IDs start at
 * 1. Each entry built here receives this reader and the pool, so its child can be loaded lazily.
 */
package com.norvato.emap.index.rt.dynamic;

import com.norvato.emap.tools.BitConverter;

import java.io.IOException;
import java.io.RandomAccessFile;

public class D_RTreeReader
{

	String indexDir = "";
	int maxEntrySize = 0;
	RandomAccessFile raf;
	D_RTreeNodePool pool;

	/**
	 * If the open or the header read throws, the trace is printed, maxEntrySize stays 0 and pool
	 * is left unassigned, so entries created later get a null pool.
	 */
	public D_RTreeReader(String IndxPath, D_RTreeNodePool POOL)
    {
        this.indexDir = IndxPath;
        try
        {
            raf = new RandomAccessFile(indexDir, "r");

            //读取前4个字节，为MaxEntrySize;
            byte[] buffer = new byte[4];
            raf.read(buffer, 0, 4);
            maxEntrySize = BitConverter.toInt32(buffer, 0);
            pool = POOL;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void close()
    {
        Close();
    }

    private void Close()
    {
        try
        {
            raf.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public D_RTreeNode ReadNode(int nodeid)
    {
        D_RTreeNode node;
        try
        {
            // Every record reserves space for maxEntrySize entries; with a capacity of 100 a
            // record is 2005 bytes, and node 3 starts at 2 * 2005 + 4 = 4014.
            int nodeSize = maxEntrySize * 20 + 5;
            int start = (nodeid - 1) * nodeSize + 4;
            raf.seek(start);
            byte[] b_node = new byte[nodeSize];
            raf.read(b_node, 0, nodeSize);
            node = ReadNode(nodeid, b_node);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            node = null;
        }

        return node;
    }

    //从整个节点的字节数组解析节点
    private D_RTreeNode ReadNode(int nodeid, byte[] b_node) throws IOException
    {
        //读取前4个字节，为此节点内含Entry的数目
    	int idx = 0;
        // Only numOfEntries slots are parsed; the rest of the record is ignored.
        int numOfEntries = Read(b_node, idx);
        idx += 4;

        boolean isleaf = BitConverter.toBoolean(b_node, idx);
        idx += 1;
        D_RTreeNode node = new D_RTreeNode(nodeid, isleaf);
        for (int i = 0; i < numOfEntries; i++)
        {
            //读取Pointer
            int nodeid_idxvalue = Read(b_node, idx);
            idx += 4;
            
            //读取MBR   
            int[] mbr = new int[4];
            mbr[0] = Read(b_node, idx);
            idx += 4;

            mbr[1] = Read(b_node, idx);
            idx += 4;
            
            mbr[2] = Read(b_node, idx);
            idx += 4;
            
            mbr[3] = Read(b_node, idx);
            idx += 4;

            // Every entry takes its node's leaf flag, so it tells RangeQuery whether the pointer
            // is an object ID.
            D_RTreeEntry entry = new D_RTreeEntry(isleaf, nodeid_idxvalue, mbr, pool, this);
            node.AddEntry(entry);
        }
        return node;
    }
    
    /**
     * Reads the four bytes at the stream's current position, advancing it.
     */
    private int Read(RandomAccessFile stream) throws IOException
    {
    	byte[] bytes = new byte[4];
    	stream.read(bytes, 0, bytes.length);
    	int output = BitConverter.toInt32(bytes, 0);
    	return output;
    }
    
    private int Read(byte[] source, int start) throws IOException
    {
    	int output = BitConverter.toInt32(source, start);
    	return output;
    }
}
