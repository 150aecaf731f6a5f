/*
 * Caches R-tree nodes by node ID, with one table per layer source ID kept in a static map. Every
 * pool built with the same ID therefore shares one table for the life of the class.
 */
package com.norvato.emap.index.rt.dynamic;

import java.util.HashMap;

public class D_RTreeNodePool
{
    private static HashMap<String, HashMap<Integer, D_RTreeNode>> PoolPool = new HashMap<String, HashMap<Integer, D_RTreeNode>>();
    private HashMap<Integer, D_RTreeNode> table;

    public D_RTreeNodePool(String layersourceid)
    {
        if(PoolPool.containsKey(layersourceid))
        {
            table = PoolPool.get(layersourceid);
        }
        else
        {
            table = new HashMap<Integer, D_RTreeNode>();
            PoolPool.put(layersourceid, table);
        }
    }
    
    /**
     * The first node stored under an ID wins; a later node with the same ID is ignored.
     */
    public void AddNode(D_RTreeNode node)
    {
        if (!table.containsKey(node.NodeID))
        {
        	table.put(node.NodeID, node);
        }
    }

    public D_RTreeNode GetRTreeNode(int NodeID)
    {
        return (table.containsKey(NodeID)) ? table.get(NodeID) : null;
    }
}
