/*
 * Checks that longitude 121, latitude 0 maps to the TM2 origin (250000, 0), and that 121.5, 25.03
 * maps to TM2 metres within a centimetre and converts back within 1e-7 degrees.
 */
package com.norvato.emap.sdo;

import static org.junit.Assert.assertEquals;

import com.norvato.emap.sdo.coord.CoordTransformation;
import com.norvato.emap.sdo.coord.TransverseMercator;
import com.norvato.emap.sdo.geometry.SRID;

import org.junit.Test;

public class CoordTest {

    @Test
    public void lonLatToTm2AndBack() {
        TransverseMercator tm2 = TransverseMercator.getTaiwan_121_TM2_TWD97();
        double[] origin = tm2.LL2XY(121, 0);
        assertEquals(250000, origin[0], 1e-6);
        assertEquals(0, origin[1], 1e-6);

        double[] xy = CoordTransformation.Transfer(SRID.TWD97_LL, SRID.TWD97_TM2_121, 121.5, 25.03);
        assertEquals(300458.15, xy[0], 0.01);
        assertEquals(2769193.58, xy[1], 0.01);
        double[] ll = CoordTransformation.Transfer(SRID.TWD97_TM2_121, SRID.TWD97_LL, xy[0], xy[1]);
        assertEquals(121.5, ll[0], 1e-7);
        assertEquals(25.03, ll[1], 1e-7);
    }
}
