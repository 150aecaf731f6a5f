/*
 * Checks the R-tree index against a brute-force scan: random points go into an in-memory tree and
 * a box query is compared with the exact set, then the tree is renumbered, written with
 * RTree32BinaryFormatter and queried again through D_RTreeReader. A second test checks that Remove
 * lowers size. Runs as plain JUnit, without Robolectric.
 */
package com.norvato.emap.index.rt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norvato.emap.index.rt.dynamic.D_RTreeNodePool;
import com.norvato.emap.index.rt.dynamic.D_RTreeReader;
import com.norvato.emap.index.rt.dynamic.D_Region;
import com.norvato.emap.sdo.GeoObject;
import com.norvato.emap.sdo.coord.CoordTransformation;
import com.norvato.emap.sdo.geometry.GeoPoint;
import com.norvato.emap.sdo.geometry.SRID;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.TreeSet;

import org.junit.Test;

public class RTreeTest {

    /** Builds a tree of 500 TM2 points, queries it by box, saves it and queries the saved index the same way. */
    @Test
    public void queriesInMemoryAndFromTheSavedIndexMatchBruteForce() throws Exception {
        // Seed 7 makes the 500 points, and so the expected set, the same on every run.
        Random rnd = new Random(7);
        double[][] pts = new double[500][];
        RTree tree = new RTree();
        for (int i = 0; i < pts.length; i++) {
            pts[i] = new double[] { 300000 + rnd.nextInt(10000), 2770000 + rnd.nextInt(10000) };
            GeoObject o = new GeoObject();
            o.setGeometry(new GeoPoint(pts[i][0], pts[i][1]));
            o.addAttribute("ID", String.valueOf(i));
            tree.Add(o, String.valueOf(i));
        }
        // Order is minX, minY, maxX, maxY, matching the brute-force test below, which counts
        // points on the edges as inside.
        double[] box = { 302000, 2772000, 305000, 2776000 };
        TreeSet<Integer> expected = new TreeSet<Integer>();
        for (int i = 0; i < pts.length; i++)
            if (pts[i][0] >= box[0] && pts[i][0] <= box[2] && pts[i][1] >= box[1] && pts[i][1] <= box[3])
                expected.add(i);

        assertArrayEquals(expected.toArray(), sorted(tree.IntersectionQuery(box)));
        // A box missing every point yields null, not an empty array.
        assertNull(tree.IntersectionQuery(new double[] { 0, 0, 10, 10 }));

        // After this call the tree hands back different ids, so the expected set for the saved
        // index is taken from the renumbered tree.
        tree.SetAllPointerbySequence();
        TreeSet<Integer> renumbered = new TreeSet<Integer>();
        for (String p : tree.IntersectionQuery(box))
            renumbered.add(Integer.valueOf(p));
        File file = File.createTempFile("rtree", ".idx");
        file.deleteOnExit();
        RTree32BinaryFormatter.writeRTree(tree, new FileOutputStream(file));

        // The reader works in another coordinate system with int coordinates, so both corners are
        // converted and truncated.
        double[] lo = CoordTransformation.Transfer(SRID.TWD97_TM2_121, SRID.Sys97, box[0], box[1]);
        double[] hi = CoordTransformation.Transfer(SRID.TWD97_TM2_121, SRID.Sys97, box[2], box[3]);
        D_RTreeReader reader = new D_RTreeReader(file.getPath(), new D_RTreeNodePool("test-layer"));
        String[] hits = reader.ReadNode(1).RangeQuery(1,
                new D_Region(new int[] { (int) lo[0], (int) lo[1], (int) hi[0], (int) hi[1] }));
        assertArrayEquals(renumbered.toArray(), sorted(hits));
    }

    /** Removing a stored object takes it out of the count. */
    @Test
    public void removeLowersTheSize() {
        RTree tree = new RTree();
        GeoObject[] objs = new GeoObject[3];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = new GeoObject();
            objs[i].setGeometry(new GeoPoint(300000 + 1000 * i, 2770000 + 1000 * i));
            objs[i].addAttribute("ID", String.valueOf(i));
            tree.Add(objs[i], String.valueOf(i));
        }
        tree.Remove(objs[1]);
        assertEquals(2, tree.size());
    }

    private static Object[] sorted(String[] ids) {
        // Ids are compared as numbers so 10 sorts after 9, matching TreeSet's Integer order; a
        // non-numeric id throws.
        Integer[] out = new Integer[ids.length];
        for (int i = 0; i < ids.length; i++)
            out[i] = Integer.valueOf(ids[i]);
        Arrays.sort(out);
        return out;
    }
}
