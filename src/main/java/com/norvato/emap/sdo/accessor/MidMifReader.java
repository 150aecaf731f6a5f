/*
 * Reads a MIF/MID file pair into geographic objects. The MIF file holds a header whose Columns
 * section names the attributes, followed by one geometry per object after the DATA line. The MID
 * file holds one comma-separated attribute row per object, in the same order. The constructor
 * pairs the two paths, counts MID lines as the object count, builds metadata and column names, and
 * moves the MIF stream past DATA. After that, read() takes one geometry and one row per call.
 * readAllGeoObjs instead reopens both files and reads them in a single pass, and regions with
 * several rings are merged by BuildPolygon.
 */
package com.norvato.emap.sdo.accessor;

import com.norvato.emap.sdo.GeoObjCollection;
import com.norvato.emap.sdo.GeoObject;
import com.norvato.emap.sdo.MetaData;
import com.norvato.emap.sdo.MetaDataColumn;
import com.norvato.emap.sdo.geometry.Envelope;
import com.norvato.emap.sdo.geometry.GeoPoint;
import com.norvato.emap.sdo.geometry.Geometry;
import com.norvato.emap.sdo.geometry.GeometryType;
import com.norvato.emap.sdo.geometry.LineString;
import com.norvato.emap.sdo.geometry.MultiLineString;
import com.norvato.emap.sdo.geometry.MultiPolygon;
import com.norvato.emap.sdo.geometry.Polygon;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class MidMifReader  implements GeoReader {
    /**
     * Paths of the paired files; the constructor derives each one from the other.
     */
    private String midfilename;
    private String miffilename;
    /**
     * linecount counts the MIF lines consumed. midcount counts the MID rows consumed, and
     * readAllGeoObjs reports it as the line number in its error message.
     */
    private int linecount = 0, midcount = 0;
    private MetaData metaData = null;
    /**
     * totalobjs is the MID line count taken at construction. currentPointer counts read() calls,
     * and hasMore compares the two.
     */
    int totalobjs=0, currentPointer=0;
    /**
     * Column names from the MIF Columns section, in file order; the i-th comma-separated MID field
     * is stored under the i-th name.
     */
    private String [] attributes;

    /**
     * Accepts either file of the pair by a .mid/.MID or .mif/.MIF ending. Any other ending leaves
     * both paths null, so the opens below fail, the error is printed rather than thrown, and mif
     * and mid stay unopened.
     */
    public MidMifReader(String FileName) {
        try {
            /*  parse by user specific filename  */
            if (FileName.endsWith(".mid") || FileName.endsWith(".MID")) {
                this.midfilename = FileName;
                this.miffilename = FileName.substring(0,FileName.lastIndexOf("."));
                // The sibling keeps the base name and takes the lowercase extension if that file
                // exists, otherwise the uppercase one without checking it; for example roads.MID
                // looks for roads.mif and falls back to roads.MIF.
                this.miffilename ="" + miffilename + (new java.io.File(miffilename + ".mif").exists() ? ".mif" : ".MIF");
            } else if (FileName.endsWith(".mif") || FileName.endsWith(".MIF")) {
                this.miffilename = FileName;
                this.midfilename = FileName.substring(0,FileName.lastIndexOf("."));
                this.midfilename ="" + midfilename + (new java.io.File(midfilename + ".mid").exists() ? ".mid" : ".MID");
            }

            // Each of these three calls opens and closes its own reader over a whole file, so they
            // do not move the two streams opened below.
            this.totalobjs = this.getCountOfObj();
            this.metaData  = this.BuildMetaData();
            this.attributes =  this.getAttr();

            this.mif = new BufferedReader(new FileReader(this.miffilename));
            this.mid = new BufferedReader(new FileReader(this.midfilename));
            // Advances the MIF stream up to and including the DATA line, so the first read()
            // starts at the first object's line.
            while (true) {
                String mifline = mif.readLine();
                if (mifline == null) {
                    break;
                }
                linecount++;
                String[] token = mifline.split(" ");
                String name = token[0];
                if (name.toUpperCase().equals("DATA")) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BufferedReader mif,mid;

    /**
     * Returns the next MID row, or null at end of file or on a read error, which is printed.
     */
    public String MidReadLine() {
        String output = null;
        try {
            output = mid.readLine();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Pairs the next MIF object with the next MID row. A null geometry (an unsupported object or
     * end of file) still consumes a row, which keeps the two files aligned. When MID is exhausted,
     * attrvalue is null and no attributes are set.
     */
    @Override
    public GeoObject read() {
        GeoObject obj = new GeoObject();
        Geometry geometry = this.ReadGeometry(mif);
        String[] attrvalue = this.getAttrValues( this.MidReadLine());  // get attributes
        midcount++;
        obj.setGeometry(geometry);
        if (attrvalue!=null) {
            // When the field count still differs from the column count after merging, every column
            // gets an empty string instead of a positional value.
            if (attrvalue.length!=attributes.length) {
                // 防呆機制
                for (int i=0;i<this.attributes.length;i++) {
                    obj.addAttribute(attributes[i],"");
                }
            } else {
                for (int i=0;i<this.attributes.length;i++) {
                    obj.addAttribute(attributes[i],attrvalue[i]);
                }
            }
        }
        // Counts calls rather than successful reads, so hasMore turns false after as many calls as
        // MID has lines.
        this.currentPointer ++;
        return obj;
    }
    /**
     * Scans MIF lines from the stream's current position until it handles one object line; lines
     * with other first words, such as style settings, are skipped. Returns null at end of file,
     * for the unsupported kinds below, or when parsing throws, because the exception is printed
     * and swallowed.
     */
    private Geometry ReadGeometry(BufferedReader mif) {
        Geometry output = null;
        try {
            while (true) {
                String mifline = mif.readLine();
                if (mifline == null) {
                    break;
                }
                linecount++;
                mifline = mifline.trim();
                String[] token = mifline.split(" ");
                String name = token[0];
                String upper = name.toUpperCase();
                // These kinds end the scan with no geometry. Their following lines stay in the
                // stream and are passed over on the next call unless their first word matches a
                // handled keyword.
                if (upper.equals("NONE") || upper.equals("ARC") || upper.equals("ELLIPSE") || upper.equals("ROUNDRECT") || upper.equals("MULTIPOINT")) {
                    break;
                }  else
                if (name.toUpperCase().equals("TEXT")) {  // 把Text轉為Point
                    mif.readLine();  // skip 第5行文字
                    linecount++;
                    mifline = mif.readLine(); // 文字範圍座標
                    linecount++;

                    // The point is the centre of the text's bounding box: x1 y1 x2 y2 of 0 0 10 4
                    // gives (5, 2).
                    String locationline = mifline.trim();
                    String[] locations = locationline.split(" ");
                    double x1 = Double.valueOf(locations[0]);
                    double y1 = Double.valueOf(locations[1]);
                    double x2 = Double.valueOf(locations[2]);
                    double y2 = Double.valueOf(locations[3]);
                    double X = (x1+x2)/2;
                    double Y = (y1+y2)/2;
                    GeoPoint p = new GeoPoint(X,Y);
                    output = p;

                } else if (name.toUpperCase().equals("POINT")) {
                    // POINT carries its coordinates on the same line: POINT x y.
                    double x = Double.valueOf(token[1]);
                    double y = Double.valueOf(token[2]);
                    GeoPoint p = new GeoPoint(x, y);
                    output = p;
                } else if (name.toUpperCase().equals("Line".toUpperCase())) {

                    double x1 = Double.valueOf(token[1]);
                    double y1 = Double.valueOf(token[2]);
                    double x2 = Double.valueOf(token[3]);
                    double y2 = Double.valueOf(token[4]);
                    GeoPoint p1 = new GeoPoint(x1, y1);
                    GeoPoint p2 = new GeoPoint(x2, y2);

                    // A LINE becomes a two-point LineString built from the four numbers on its own
                    // line.
                    Geometry ls = new LineString(new GeoPoint[] {p1,p2});
                    output = ls;
                } else if (name.toUpperCase().equals("Pline".toUpperCase())) {



                    Geometry ls = null;

                    // "PLINE MULTIPLE n" announces n sections, each a point-count line followed by
                    // that many coordinate lines. Any other PLINE takes its last token as the
                    // point count, so "PLINE 4" is followed by four coordinate lines.
                    if (token.length==3 && token[1].toUpperCase().equals("MULTIPLE")) {  //multipline 模式
                        int numofSeg = Integer.valueOf(token[token.length-1]);

                        // When n is 1 or less, no section lines are read and ls stays null.
                        if (numofSeg>1) {
                            LineString[] lss = new LineString[numofSeg];
                            for (int k=0;k<numofSeg;k++) {
                                String countofPline = mif.readLine();
                                linecount++;
                                // Each section opens with its own point-count line.
                                int countofP = Integer.valueOf(countofPline.trim());

                                GeoPoint[] points = new GeoPoint[countofP];
                                for (int i=0;i<countofP;i++) {
                                    mifline = mif.readLine();
                                    linecount++;
                                    GeoPoint p = Line2Point(mifline);

                                    points[i]=p;
                                }
                                LineString linearS = new LineString(points);
                                lss[k] = linearS;
                            }
                            ls = new MultiLineString(lss);
                        }
                    } else {   //single line 模式
                        int numofpoints = Integer.valueOf(token[token.length-1]);
                        // With fewer than two points, no coordinate lines are read and ls stays
                        // null.
                        if (numofpoints>1) {
                            GeoPoint[] points = new GeoPoint[numofpoints];
                            for (int i=0;i<numofpoints;i++) {
                                mifline =  mif.readLine();
                                linecount++;
                                GeoPoint p = Line2Point(mifline);
                                points[i] = p;
                            }
                            ls = new LineString(points);
                        }
                    }
                    output = ls;


                } else if (name.toUpperCase().equals("Rect".toUpperCase())) {
                    double x1 = Double.valueOf(token[1]);
                    double y1 = Double.valueOf(token[2]);
                    double x2 = Double.valueOf(token[3]);
                    double y2 = Double.valueOf(token[4]);
                    // RECT x1 y1 x2 y2 becomes a closed five-point ring around the corners; 0 0 2
                    // 1 gives (0,0),(2,0),(2,1),(0,1),(0,0).
                    Geometry polygon = new Polygon(new LineString(new GeoPoint[] {new GeoPoint(x1,y1),new GeoPoint(x2,y1),new GeoPoint(x2,y2),new GeoPoint(x1,y2),new GeoPoint(x1,y1)}));
                    output = polygon;
                } else if (name.toUpperCase().equals("Region".toUpperCase())) {
                    // "REGION n" is followed by n rings, each a point-count line and that many
                    // coordinate lines. BuildPolygon then sorts them into an outer ring, holes and
                    // separate parts.
                    int regionnum = Integer.valueOf(token[token.length-1]);
                    ArrayList<Polygon> geometrylist = new ArrayList<Polygon>();
                    for (int k=0;k<regionnum;k++) {//首先，計算出不含洞部份,為了知道那一坨是最大的
                        mifline = mif.readLine();
                        linecount++;
                        int numofpoints= Integer.valueOf(mifline.trim());
                        GeoPoint[] points = new GeoPoint[numofpoints];
                        for (int i=0;i<numofpoints;i++) {
                            mifline = mif.readLine();
                            linecount++;
                            GeoPoint p = Line2Point(mifline);
                            points[i] = p;
                        }
                        LineString ls = new LineString(points);
                        Polygon polygon= new Polygon(ls);
                        geometrylist.add(polygon);
                    }
                    Geometry g = this.BuildPolygon(geometrylist);
                    output = g;
                } else {
                    // Unmatched lines do not end the scan.
                    continue;
                }
                // A handled kind ends the scan after one object, leaving the stream at the line
                // that follows it.
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }
    /**
     * Reads every object from the start of both files, regardless of earlier read() calls, and
     * closes both streams at the end. Points and lines are added as they are met. Rectangles and
     * regions are held until end of file and appended afterwards, so they follow all other objects
     * in the collection.
     */
    @Override
    public GeoObjCollection readAllGeoObjs() {
        GeoObjCollection collection = new GeoObjCollection();
        try {


            if (this.mif!=null) {
                this.mif.close();
                this.mif = new BufferedReader(new FileReader(this.miffilename));
            } else {
                this.mif = new BufferedReader(new FileReader(this.miffilename));
            }
            if (mid!=null) {
                this.mid.close();
                this.mid = new BufferedReader(new FileReader(this.midfilename));
            } else {
                this.mid = new BufferedReader(new FileReader(this.midfilename));
            }
            // Stays false until the DATA line, so header lines are never parsed as objects.
            boolean checkpoint = false;
            // Holds the type of the most recently handled object; the metadata receives whatever
            // value it has at end of file.
            GeometryType gtype = GeometryType.NONE;
            // One entry per polygon object, holding its list of rings; the attribute row for that
            // object sits at the same index in polygonvalues.
            ArrayList<ArrayList<Polygon>> polygonlist = new ArrayList<ArrayList<Polygon>>();
            ArrayList<String[]> polygonvalues = new ArrayList<String[]>();
            boolean polygontype = false;

            while (true) {
                String mifline = this.mif.readLine();
                if (mifline == null) {
                    // The held polygon objects are built in order. A single ring is used as it is;
                    // several rings go through BuildPolygon.
                    if (polygontype) {
                        for (ArrayList<Polygon> list : polygonlist) {
                            Geometry poly = null;
                            if (list.size()==1) {
                                poly = (Polygon) list.get(0);
                            } else {
                                poly = this.BuildPolygon(list);
                            }
                            GeoObject obj = new GeoObject();
                            String[] objValues = polygonvalues.get(polygonlist.indexOf(list));
                            midcount++;
                            if (objValues!=null) {
                                // Sets only as many attributes as both the row and the column list
                                // have: a row of 3 fields with 2 columns sets 2, and the extra
                                // field is dropped.
                                for (int i=0;i<objValues.length && i<this.attributes.length;i++) {
                                    String attrname =  this.attributes[i];
                                    String attrvalue = objValues[i];
                                    obj.addAttribute(attrname,attrvalue);
                                }
                            }

                            obj.setGeometry(poly);


                            try {
                                // A failing add closes both streams and throws with the MID path
                                // and the row count reached.
                                collection.add(obj);
                            } catch (Exception e) {
                                this.mid.close();
                                this.mif.close();
                                throw new Exception("obj format is wrong on file '" + this.midfilename + "' Line '" + this.midcount + "'");

                            }

                        }
                    }

                    // This is the same MetaData object that getMetaData() returns, so callers see
                    // the type set here.
                    this.metaData.setGeometryType(gtype);
                    collection.setMetaData(this.metaData);
                    this.mif.close();
                    this.mid.close();



                    break;
                }
                linecount++;

                mifline = mifline.trim();
                String[] token = mifline.split(" ");
                String name = token[0];



                if (!checkpoint) {
                    if (name.toUpperCase().equals("Data".toUpperCase()) ) {
                        checkpoint = true;
                    }
                    continue;
                }
                GeoObject obj=null;
                String[] objValues = null;
                int i;

                // Same TEXT handling as in ReadGeometry, followed by one MID row for the object.
                if (name.toUpperCase().equals("TEXT")) {  // 把Text轉為Point
                    this.mif.readLine();  // skip 第5行文字
                    linecount++;
                    mifline = this.mif.readLine(); // 文字範圍座標
                    linecount++;

                    String locationline = mifline.trim();
                    String[] locations = locationline.split(" ");
                    double x1 = Double.valueOf(locations[0]);
                    double y1 = Double.valueOf(locations[1]);
                    double x2 = Double.valueOf(locations[2]);
                    double y2 = Double.valueOf(locations[3]);
                    double X = (x1+x2)/2;
                    double Y = (y1+y2)/2;
                    GeoPoint p = new GeoPoint(X, Y);


                    obj = new GeoObject();

                    objValues = this.getAttrValues( this.MidReadLine());  //get attributes
                    midcount++;
                    if (objValues!=null) {
                        for (i=0;i<objValues.length && i<this.attributes.length;i++) {
                            String attrname =  this.attributes[i];
                            String attrvalue = objValues[i];
                            obj.addAttribute(attrname,attrvalue);
                        }
                    }
                    obj.setGeometry(p);
                    gtype = p.getGeometryType();
                    try {
                        collection.add(obj);
                    } catch (Exception e) {
                        this.mid.close();
                        this.mif.close();
                        throw new Exception("obj format is wrong on file '" + this.midfilename + "' Line '" + this.midcount + "'");
                    }

                }  else if (name.toUpperCase().equals("Point".toUpperCase())) {
                    double x = Double.valueOf(token[1]);
                    double y = Double.valueOf(token[2]);
                    GeoPoint p = new GeoPoint(x, y);

                    obj = new GeoObject();
                    objValues = this.getAttrValues( this.MidReadLine());  //get attributes
                    midcount++;
                    if (objValues!=null) {
                        for (i=0;i<objValues.length && i<this.attributes.length;i++) {
                            String attrname =  this.attributes[i];
                            String attrvalue = objValues[i];
                            obj.addAttribute(attrname,attrvalue);
                        }
                    }
                    obj.setGeometry(p);
                    gtype = p.getGeometryType();
                    try {
                        collection.add(obj);
                    } catch (Exception e) {
                        this.mid.close();
                        this.mif.close();
                        throw new Exception("obj format is wrong on file '" + this.midfilename + "' Line '" + this.midcount + "'");
                    }

                }

                // An independent if, not else-if: a point or text line also runs through the
                // checks below, matches none of them, and ends in the final else, which only
                // continues.
                if (name.toUpperCase().equals("Line".toUpperCase())) {
                    gtype = GeometryType.POLYLINE;

                    double x1 = Double.valueOf(token[1]);
                    double y1 = Double.valueOf(token[2]);
                    double x2 = Double.valueOf(token[3]);
                    double y2 = Double.valueOf(token[4]);
                    GeoPoint p1 = new GeoPoint(x1, y1);
                    GeoPoint p2 = new GeoPoint(x2, y2);

                    Geometry ls = new LineString(new GeoPoint[] {p1,p2});
                    obj = new GeoObject();
                    objValues = this.getAttrValues( this.MidReadLine());   //get attributes
                    midcount++;
                    if (objValues!=null) {
                        for (i=0;i<objValues.length && i<this.attributes.length;i++) {
                            String attrname =  this.attributes[i];
                            String attrvalue = objValues[i];
                            obj.addAttribute(attrname,attrvalue);
                        }
                    }
                    obj.setGeometry(ls);
                    try {
                        collection.add(obj);
                    } catch (Exception e) {
                        this.mid.close();
                        this.mif.close();
                        throw new Exception("obj format is wrong on file '" + this.midfilename + "' Line '" + this.midcount + "'");
                    }
                }

                if (name.toUpperCase().equals("Pline".toUpperCase())) {
                    gtype = GeometryType.POLYLINE;

                    Geometry ls = null;

                    if (token.length==3 && token[1].toUpperCase().equals("MULTIPLE")) {  //multipline 模式
                        int numofSeg = Integer.valueOf(token[token.length-1]);

                        if (numofSeg>1) {
                            LineString[] lss = new LineString[numofSeg];
                            for (int k=0;k<numofSeg;k++) {
                                String countofPline = this.mif.readLine();
                                linecount++;
                                int countofP = Integer.valueOf(countofPline.trim());

                                GeoPoint[] points = new GeoPoint[countofP];
                                for (i=0;i<countofP;i++) {
                                    mifline = this.mif.readLine();
                                    linecount++;
                                    GeoPoint p = Line2Point(mifline);

                                    points[i]=p;
                                }
                                LineString linearS = new LineString(points);
                                lss[k] = linearS;
                            }
                            ls = new MultiLineString(lss);
                        }
                    } else {   //single line 模式
                        int numofpoints = Integer.valueOf(token[token.length-1]);
                        if (numofpoints>1) {
                            GeoPoint[] points = new GeoPoint[numofpoints];
                            for (i=0;i<numofpoints;i++) {
                                mifline =  this.mif.readLine();
                                linecount++;
                                GeoPoint p = Line2Point(mifline);
                                points[i] = p;
                            }
                            ls = new LineString(points);
                        }
                    }

                    obj = new GeoObject();
                    objValues = this.getAttrValues( this.MidReadLine());    //get attributes
                    midcount++;
                    if (objValues!=null) {
                        for (i=0;i<objValues.length && i<this.attributes.length;i++) {
                            String attrname =  this.attributes[i];
                            String attrvalue = objValues[i];
                            obj.addAttribute(attrname,attrvalue);
                        }
                    }

                    // The MID row was read even when no geometry was built, so the rows stay
                    // aligned; such a polyline is left out of the collection.
                    if (ls!=null) {
                        obj.setGeometry(ls);
                        gtype = ls.getGeometryType();
                        try {
                            collection.add(obj);
                        } catch (Exception e) {
                            this.mid.close();
                            this.mif.close();
                            throw new Exception("obj format is wrong on file '" + this.midfilename + "' Line '" + this.midcount + "'");
                        }
                    }


                }

                // A rectangle becomes a one-ring group that is held until end of file with its
                // attribute row.
                if (name.toUpperCase().equals("Rect".toUpperCase())) {
                    polygontype = true;
                    gtype = GeometryType.POLYGON;
                    double x1 = Double.valueOf(token[1]);
                    double y1 = Double.valueOf(token[2]);
                    double x2 = Double.valueOf(token[3]);
                    double y2 = Double.valueOf(token[4]);
                    Geometry polygon = new Polygon(new LineString(new GeoPoint[] {new GeoPoint(x1,y1),new GeoPoint(x2,y1),new GeoPoint(x2,y2),new GeoPoint(x1,y2),new GeoPoint(x1,y1)}));
                    ArrayList<Polygon> geometrylist = new ArrayList<Polygon>();
                    geometrylist.add( (Polygon) polygon );
                    polygonlist.add(geometrylist);
                    // The row is read now, so rows are consumed in MIF order even though the
                    // object is built later.
                    polygonvalues.add(this.getAttrValues(this.MidReadLine()));
                } else if (name.toUpperCase().equals("Region".toUpperCase())) {
                    polygontype = true;
                    gtype = GeometryType.POLYGON;

                    int regionnum = Integer.valueOf(token[token.length-1]);
                    for (int k=0;k<regionnum;k++) {//首先，計算出不含洞部份,為了知道那一坨是最大的
                        mifline = this.mif.readLine();
                        linecount++;
                        int numofpoints= Integer.valueOf(mifline.trim());
                        GeoPoint[] points = new GeoPoint[numofpoints];
                        for (i=0;i<numofpoints;i++) {
                            mifline = this.mif.readLine();
                            linecount++;
                            GeoPoint p = Line2Point(mifline);
                            points[i] = p;
                        }
                        LineString ls = new LineString(points);
                        Polygon polygon= new Polygon(ls);
                        // The first ring opens a new group and takes the object's MID row. Later
                        // rings join the last group, so one region yields one object however many
                        // rings it has.
                        if (k==0) {
                            ArrayList<Polygon> geometrylist = new ArrayList<Polygon>();
                            geometrylist.add(polygon);
                            polygonlist.add(geometrylist);
                            polygonvalues.add(this.getAttrValues(this.MidReadLine()));
                        } else {
                            ArrayList<Polygon> geometrylist = polygonlist.get(polygonlist.size()-1);
                            geometrylist.add(polygon);
                        }
                    }
                } else {
                    // Every line that is not a rectangle or region reaches here, including points,
                    // lines and polylines already handled above. Only the listed unsupported kinds
                    // consume a row.
                    String upper = name.toUpperCase();
                    if (upper.equals("NONE") || upper.equals("ARC") || upper.equals("ELLIPSE") || upper.equals("ROUNDRECT") || upper.equals("MULTIPOINT")) {
                        this.MidReadLine();  // unsupported objects still own one attribute row
                        midcount++;
                    }
                    continue;
                }




            }

        } catch (Exception e) {
            // A layer read only in part is no result: the caller gets the error, with its file and line.
            throw new IllegalStateException(e.getMessage(), e);
        }
        return collection;
    }
    /**
     * Takes the ring with the largest area as the outer ring, or the first ring if no area exceeds
     * zero. Each other ring becomes a hole when its bounding box lies inside the outer ring's box
     * and its first vertex lies inside the outer ring; any other ring stays a separate polygon.
     * For example, an outer square over 0..10 with a square over 2..4 gives one polygon with a
     * hole. A square over 20..24 instead gives a MultiPolygon. Holes are added to the polygon
     * object in the list itself.
     */
    private Geometry BuildPolygon(ArrayList<Polygon> list) {
        int maxPoly=0;
        double maxarea = 0;
        for (int i=0 ; i < list.size() ; i++) { //首先，計算出不含洞部份,為了要知道那一塊是最大的
            Polygon p = list.get(i);

            double area = p.area();
            if (area> maxarea) {
                maxarea = area;
                maxPoly=i;
            }
        }
        Polygon polygon = list.get(maxPoly);
        Geometry geometry = polygon;

        ArrayList<Polygon> outside = new ArrayList<Polygon>();
        for (int j=0 ; j < list.size(); j++) {
            if (j!=maxPoly) {
                Polygon p = list.get(j);
                double[] mbr = p.getMBR();
                double d = mbr[0];
                if (polygon.getEnvelope().contains(new Envelope(mbr) )) {
                    LineString ls = p.getExteriorRing();
                    GeoPoint[] lspoints = ls.getPointArray();
                    boolean check = true;
                    // A ring with a null point array stays separate; one with an empty array skips
                    // the vertex test and becomes a hole.
                    if (lspoints==null) {
                        check = false;
                    } else if (lspoints.length!=0) {
                        GeoPoint point = lspoints[0];
                        check = inRing(point, polygon.getExteriorRing());
                    }

                    if (check) {
                        polygon.addInteriorRing(ls);
                    } else {
                        outside.add(p);
                    }
                } else {
                    outside.add(p);
                }
            }
        }
        // The outer polygon always comes first in the array, followed by the remaining parts in
        // list order.
        if (outside.size()!=0) {
            Polygon[] parray = new Polygon[outside.size()+1];
            parray[0] = polygon;
            int s = 1;
            for (Polygon gon : outside) {
                parray[s] = gon;
                s++;
            }
            return new MultiPolygon(parray);
        } else {
            return geometry;
        }

    }
    // Ray casting: whether p lies inside the closed ring.
    private static boolean inRing(GeoPoint p, LineString ring) {
        GeoPoint[] v = ring.getPointArray();
        boolean in = false;
        // Each edge from v[j] to v[i] that straddles p's y toggles the result when p lies left of
        // where the edge crosses that y. The straddle test runs first, so the divisor v[j].y -
        // v[i].y is never zero. For a square (0,0),(10,0),(10,10),(0,10) and p (5,5), only the
        // edges at x=0 and x=10 straddle y=5, and only 5 < 10 holds, so one toggle gives true.
        for (int i = 0, j = v.length - 1; i < v.length; j = i++) {
            if ((v[i].getY() > p.getY()) != (v[j].getY() > p.getY()) && p.getX() < (v[j].getX() - v[i].getX())
                    * (p.getY() - v[i].getY()) / (v[j].getY() - v[i].getY()) + v[i].getX())
                in = !in;
        }
        return in;
    }

    /**
     * Splits a MID row on commas; a null or empty row gives null. A quoted value containing a
     * comma splits into several pieces, so when the piece count differs from the column count,
     * mergeTokens rejoins them before filter22 cleans each value.
     */
    private String[] getAttrValues(String line) {

        String[] tokens = null;
        if (line==null || line.length()<1) {
        } else {
            line = line.trim();
            try {

                tokens = line.split(",");

            } catch (Exception e) {
                e.printStackTrace();
            }

            boolean check = true;
            if (tokens.length != this.attributes.length) {
                check = false;
            }
            if (!check) {
                tokens = this.mergeTokens(tokens);
            }
            for (int i=0;i<tokens.length;i++) {
                tokens[i] =  this.filter22(tokens[i]);
            }

        }

        return tokens;
    }



    //合併tokens
    private String[] mergeTokens(String[] tokens) {
        // Joins a piece that opens a quote without closing it to the next piece when that one
        // closes the quote, putting " | " where the comma was. For example, the row "Smith,
        // John",12 splits into "Smith, then  John", then 12, and the first two become "Smith |
        // John". Only two pieces are ever joined, so a value with two commas stays split.
        ArrayList<String> list = new ArrayList<String>();
        for (int i =0;i< tokens.length;i++) {
            boolean check = true;
            String attrValue = tokens[i];
            if ( attrValue.startsWith("\"") && !attrValue.endsWith("\"")) {
                if ( i+1 < tokens.length) {
                    String next = tokens[i+1];
                    if ( !next.startsWith("\"") &&  next.endsWith("\"")) {
                        String trueValue = attrValue + " | " + next;
                        list.add(trueValue);
                        i++;
                        check = false;
                    }
                }
            }
            if (check) {
                list.add(attrValue);
            }
        }
        String[] output = new String[list.size()];
        output = list.toArray(output);
        return output;
    }
    /**
     * Trims, drops one leading and one trailing double quote, trims again and removes every single
     * quote; a quoted O'Neil gives ONeil.
     */
    private String filter22(String term) {
        String t = term.trim();
        if (t.startsWith("\"")) {
            t = t.substring(1);
        }
        if (t.endsWith("\"")) {
            t = t.substring(0,t.length()-1);
        }
        String attrvalue = t.trim();
        String s = "";
        if (attrvalue.indexOf("'")>=0) {
            // 去除單引號
            for (int i=0; i < attrvalue.length(); i++) {
                String w = attrvalue.substring(i,i+1);
                if (!w.equals("'")) {
                    s = s + w;
                }
            }
            return s;
        } else {
            return attrvalue;
        }

    }
    /**
     * Takes x and y from the first two tokens of a trimmed coordinate line split on single spaces,
     * so they must be separated by exactly one space.
     */
    private GeoPoint Line2Point(String line) {
        String[] token = line.trim().split(" ");
        double x = Double.valueOf(token[0]);
        double y = Double.valueOf(token[1]);
        GeoPoint p = new GeoPoint(x, y);
        return p;
    }

    /**
     * Counts every MID line, blank ones included, as one object. If reading fails, the count
     * reached so far is returned, which is 0 when the file cannot be opened.
     */
    @Override
    public int getCountOfObj() {
        int count_of_object = 0 ;
        try {
            BufferedReader sr = new BufferedReader(new FileReader(this.midfilename));

            String line = null;
            while ((line = sr.readLine()) != null) {
                count_of_object ++;
            }

            sr.close();
            return count_of_object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count_of_object;
    }

    @Override
    public MetaData getMetaData() {
        return metaData;
    }

    @Override
    public void close() {
        try {
            this.mif.close();
            this.mid.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasMore() {
        return (this.currentPointer < this.totalobjs );
    }

    /**
     * Scans the MIF header for "Columns n" and turns each of the next n lines into a column named
     * by its first word. A type with parentheses sets the maximum length from them: Char(20) gives
     * 20, while a pair such as Decimal(10,2) gives 100. Types without parentheses get no length.
     */
    private  MetaData BuildMetaData() {
        MetaData output = new  MetaData();

        try {
            BufferedReader sr = new BufferedReader(new FileReader(this.miffilename));

            String line = null;
            int numofColumn = 0;
            boolean checkpoint = false;
            int index=0;
            while ((line = sr.readLine()) != null) {
                String[] tokens = line.trim().split(" ");
                String name=tokens[0];


                if (!checkpoint) {
                    if (name.toUpperCase().equals("Columns".toUpperCase())) {
                        numofColumn = Integer.valueOf(tokens[1]);
                        checkpoint = true;
                    }
                    continue;
                }
                MetaDataColumn mdc = new MetaDataColumn(name);
                String typestring = tokens[tokens.length-1];
                if (typestring.indexOf("(")>0) {
                    String lengths =  typestring.substring(typestring.indexOf("(")+1);
                    lengths =  lengths.substring(0,lengths.indexOf(")"));
                    if (lengths.indexOf(",")>=0) {
                        mdc.setMaxLength(100);
                    } else {
                        mdc.setMaxLength(Integer.valueOf(lengths));
                    }
                }
                output.add(mdc);
                index++;

                if (index==numofColumn ) {
                    break;
                }
            }
            sr.close();
            return output;

        } catch (IOException e) {
            // Only I/O errors are caught here; other exceptions reach the constructor's catch.
            e.printStackTrace();
        }
        return output;
    }
    /**
     * Runs the same Columns scan as BuildMetaData but keeps only the names; their order is the
     * order in which MID fields are mapped.
     */
    private  String[] getAttr() {
        ArrayList<String> attrlist = new ArrayList<String>();
        try {
            BufferedReader sr = new BufferedReader(new FileReader(this.miffilename));

            String line = null;
            int numofColumn = 0;
            boolean checkpoint = false;
            int index=0;
            while ((line = sr.readLine()) != null) {
                String[] tokens = line.trim().split(" ");
                String name=tokens[0];

                if (!checkpoint) {
                    if (name.toUpperCase().equals("Columns".toUpperCase())) {
                        numofColumn = Integer.valueOf(tokens[1]);
                        checkpoint = true;
                    }
                    continue;
                }
                attrlist.add(name);
                index++;

                if (index==numofColumn ) {
                    break;
                }
            }
            sr.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] output = new String[attrlist.size()];
        output = attrlist.toArray(output);
        return  output;
    }

}
