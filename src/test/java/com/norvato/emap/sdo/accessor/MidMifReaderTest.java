package com.norvato.emap.sdo.accessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.norvato.emap.sdo.GeoObjCollection;
import com.norvato.emap.sdo.IGeoObj;
import com.norvato.emap.sdo.geometry.GeoPoint;
import com.norvato.emap.sdo.geometry.GeometryType;
import com.norvato.emap.sdo.geometry.Polygon;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MidMifReaderTest {

    /** A region with a hole and a plain region, with their attribute rows. */
    @Test
    public void readsRegionsWithTheirRowsAndHoles() throws Exception {
        String mif = layer("Region 2", "  5", "0 0", "100 0", "100 100", "0 100", "0 0",
                "  5", "40 40", "60 40", "60 60", "40 60", "40 40",
                "Region 1", "  4", "200 200", "300 200", "250 300", "200 200");
        GeoObjCollection all = new MidMifReader(mif).readAllGeoObjs();

        assertEquals(2, all.size());
        assertEquals("1a 2b ", ids(all));
        Polygon park = (Polygon) all.getGeoObjArray()[0].getGeometry();
        assertEquals(1, park.getNumOfInteriorRing());
        assertEquals(GeometryType.POLYGON, all.getMetaData().getGeometryType());
    }

    /**
     * A region, a two-section line with indented section counts as MapInfo writes them, and a point: the line
     * keeps both sections and its own row; objects of another type than the first one added are dropped.
     */
    @Test
    public void keepsIndentedPlineSectionsAndDropsOtherTypes() throws Exception {
        String mif = layer("Region 1", "  4", "200 200", "300 200", "250 300", "200 200",
                "Pline Multiple 2", "  2", "0 0", "10 10", "  3", "20 0", "30 10", "40 0", "Point 5 5");
        GeoObjCollection all = new MidMifReader(mif).readAllGeoObjs();

        assertEquals("2b ", ids(all));
        assertEquals(5, all.getGeoObjArray()[0].getGeometry().getPointArray().length);
        MidMifReader one = new MidMifReader(mif);
        one.read();
        assertEquals(GeometryType.MULTIPOLYLINES, one.read().getGeometryType());
    }

    /** A Rect reads as a closed rectangle ring with its own row. */
    @Test
    public void readsARectAsAClosedRing() throws Exception {
        GeoObjCollection all = new MidMifReader(layer("Rect 0 0 100 50")).readAllGeoObjs();

        assertEquals("1a ", ids(all));
        Polygon rect = (Polygon) all.getGeoObjArray()[0].getGeometry();
        GeoPoint[] ring = rect.getPointArray();
        assertEquals(5, ring.length);
        assertEquals(ring[0].getX() + " " + ring[0].getY(), ring[4].getX() + " " + ring[4].getY());
        assertEquals(5000, rect.area(), 1e-9);
    }

    /** An unsupported object still owns its attribute row, so the point after it gets the next one. */
    @Test
    public void anUnsupportedObjectKeepsTheRowsAligned() throws Exception {
        GeoObjCollection all = new MidMifReader(layer("Ellipse 0 0 10 10", "Point 5 5")).readAllGeoObjs();

        assertEquals("2b ", ids(all));
    }

    /** A malformed number fails the read, instead of giving the objects before it as the whole layer. */
    @Test
    public void aMalformedNumberFailsTheRead() throws Exception {
        MidMifReader reader = new MidMifReader(layer("Point 5 5", "Point 6 x6"));
        assertThrows(IllegalStateException.class, reader::readAllGeoObjs);
    }

    private static String layer(String... objects) throws Exception {
        File dir = Files.createTempDirectory("midmif").toFile();
        File mif = new File(dir, "layer.mif");
        Files.write(mif.toPath(), ("Version 300\nCharset \"WindowsLatin1\"\nDelimiter \",\"\nColumns 2\n  ID Char(10)\n"
                + "  NAME Char(20)\nData\n\n" + String.join("\n", objects) + "\n").getBytes("UTF-8"));
        Files.write(new File(dir, "layer.mid").toPath(), "1,a\n2,b\n3,c\n".getBytes("UTF-8"));
        return mif.getPath();
    }

    private static String ids(GeoObjCollection all) {
        StringBuilder seen = new StringBuilder();
        for (IGeoObj o : all)
            seen.append(o.GetObjID()).append(o.getAttributeValue("name")).append(' ');
        return seen.toString();
    }
}
