package com.norvato.emap.sdo.accessor;

import static org.junit.Assert.assertEquals;

import com.norvato.emap.sdo.GeoObjCollection;
import com.norvato.emap.sdo.IGeoObj;
import com.norvato.emap.sdo.geometry.GeometryType;
import com.norvato.emap.sdo.geometry.Polygon;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MidMifReaderTest {

    /** A point, a region with a hole, a line and a plain region, with their attribute rows. */
    @Test
    public void readsMixedObjectsWithTheirRowsAndHoles() throws Exception {
        File dir = Files.createTempDirectory("midmif").toFile();
        File mif = new File(dir, "layer.mif");
        Files.write(mif.toPath(), String.join("\n",
                "Version 300", "Charset \"WindowsLatin1\"", "Delimiter \",\"", "Columns 2", "  ID Char(10)",
                "  NAME Char(20)", "Data", "",
                "Point 300000 2770000",
                "Region 2", "  5", "0 0", "100 0", "100 100", "0 100", "0 0",
                "  5", "40 40", "60 40", "60 60", "40 60", "40 40",
                "Pline 3", "0 0", "10 10", "20 0",
                "Region 1", "  4", "200 200", "300 200", "250 300", "200 200", "").getBytes("UTF-8"));
        Files.write(new File(dir, "layer.mid").toPath(),
                "\"1\",\"Station\"\n\"2\",\"Park\"\n\"3\",\"Road\"\n\"4\",\"Lot\"\n".getBytes("UTF-8"));

        GeoObjCollection all = new MidMifReader(mif.getPath()).readAllGeoObjs();

        assertEquals(4, all.size());
        StringBuilder seen = new StringBuilder();
        for (IGeoObj o : all)
            seen.append(o.GetObjID()).append(o.getAttributeValue("name")).append(o.getGeometryType()).append(' ');
        assertEquals("1StationPOINT 3RoadPOLYLINE 2ParkPOLYGON 4LotPOLYGON ", seen.toString());
        Polygon park = (Polygon) all.getGeoObjArray()[2].getGeometry();
        assertEquals(1, park.getNumOfInteriorRing());
        assertEquals(GeometryType.POLYGON, all.getMetaData().getGeometryType());
    }
}
