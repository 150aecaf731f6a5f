/*
 * Builds a tiny scene in local metres, projects it with SVGTransformer in perspective mode and
 * checks where its vertices land. The scene holds a road line, a square building and a point of
 * interest. The output list must end up with four entries, and every vertex of the polygon list at
 * index 2 must fall strictly inside x from -1 to 801 and y from -1 to 536. That is an 800 pixel
 * wide frame with one pixel of slack on each side.
 */
package com.norvato.emap.pano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvato.emap.pano.transform.SVGTransformer;
import com.norvato.emap.pano.transform.svg3d.APathProcessor;
import com.norvato.emap.pano.transform.svg3d.APolygonProcessor;
import com.norvato.emap.pano.transform.svg3d.SVGPolygon3D;
import com.norvato.emap.sdo.GeoFeature;
import com.norvato.emap.sdo.GeoObjFolder;
import com.norvato.emap.sdo.geometry.GeoPoint;
import com.norvato.emap.sdo.geometry.LineString;
import com.norvato.emap.sdo.geometry.Polygon;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math.geometry.Vector3D;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.norvato.emap.EmapTestRunner;

/** Projects a small road/building/POI scene (local metres) to an 800 px wide perspective view. */
@RunWith(EmapTestRunner.class)
public class SVGTransformerTest {

    @Test
    public void projectsRoadsBuildingsAndPoisIntoTheView() {
        GeoObjFolder roads = new GeoObjFolder("road"), buildings = new GeoObjFolder("building"), pois = new GeoObjFolder("poi");
        // A two-point line at x -5, running from y 5 to y 200.
        roads.add(feature("大路", new LineString(new GeoPoint[] { p(-5, 5), p(-5, 200) })));
        // The ring repeats its first point to close it, so five points describe a 20 by 20 square.
        buildings.add(feature("大樓", new Polygon(new LineString(new GeoPoint[] { p(10, 40), p(30, 40), p(30, 60), p(10, 60), p(10, 40) }))));
        pois.add(feature("商店", p(-10, 30)));

        ArrayList<Object> out = new ArrayList<Object>();
        // Both worker factories get the mode "perspective" and null; the test then checks only
        // where vertices land, not how each number is used.
        new SVGTransformer().transform(APathProcessor.getPathWorkers(roads, "perspective", null),
                (ArrayList<APolygonProcessor>) APolygonProcessor.getPolygonWorkers(pois, buildings, "perspective", null), out,
                0, new double[] { 0, 1.6, 0 }, 0.035, new double[] { 0.0236, 0.0158 }, 0, 800);

        // transform is expected to fill out with exactly four entries, and the third is read as
        // the projected polygon list.
        assertEquals(4, out.size());
        @SuppressWarnings("unchecked")
        List<SVGPolygon3D> polys = (List<SVGPolygon3D>) out.get(2);
        assertTrue(polys.size() > 0);
        for (SVGPolygon3D poly : polys)
            for (Vector3D v : poly.getVerticesArray())
                assertTrue(v.x + "," + v.y, v.x > -1 && v.x < 801 && v.y > -1 && v.y < 536);
    }

    private static GeoPoint p(double x, double y) {
        return new GeoPoint(x, y);
    }

    /**
     * Names a feature and attaches the geometry; no attributes are set.
     */
    private static GeoFeature feature(String name, com.norvato.emap.sdo.geometry.Geometry g) {
        GeoFeature f = new GeoFeature(name);
        f.setGeometry(g);
        return f;
    }
}
