/*
 * Turns map geometry from path and polygon workers into image coordinates for a camera at a focal
 * point. Each shape is rotated about the focus, first by a heading around the Y axis and then by a
 * tilt around the X axis, clipped against planes that bound the view, shifted so the focus is the
 * origin, and passed to a projector. The setup step of every public transform method builds the
 * projector and the cropper list and stores them in instance fields, which the later crop and
 * projection steps read, so setup must run first and each call replaces the previous call's state.
 * The command-line overload parses options with Apache Commons CLI and feeds the same pipeline,
 * and can instead map ground X and Z straight to image coordinates with one matrix. The full
 * transforms return their results in a caller-supplied list at the HO_* indices, and private
 * helpers group and crop SVG use elements by ground position and write polygons, names and labels
 * as SVG elements.
 */
package com.norvato.emap.pano.transform;

import android.util.Log;

import com.norvato.emap.pano.transform.svg3d.APathProcessor;
import com.norvato.emap.pano.transform.svg3d.APolygonProcessor;
import com.norvato.emap.pano.transform.svg3d.CylindricalProjector;
import com.norvato.emap.pano.transform.svg3d.ICropper;
import com.norvato.emap.pano.transform.svg3d.IProjector;
import com.norvato.emap.pano.transform.svg3d.IdentityProjector;
import com.norvato.emap.pano.transform.svg3d.PerspectiveProjector;
import com.norvato.emap.pano.transform.svg3d.PlaneCropper;
import com.norvato.emap.pano.transform.svg3d.SVGPath3D;
import com.norvato.emap.pano.transform.svg3d.SVGPolygon3D;
import com.norvato.emap.tools.GeometryUtils;
import com.norvato.emap.tools.IGroundDeducer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.collections.map.SingletonMap;
import org.apache.commons.math.geometry.Rotation;
import org.apache.commons.math.geometry.Vector3D;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealMatrixImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SVGTransformer {
    /**
     * When true, writePolygons prints a running index and each polygon's vertex count to standard
     * output.
     */
    private boolean debug = false;
    /**
     * Slots in the caller's hackedOut list: after a full transform, indices 0 and 1 hold empty
     * placeholder lists, index 2 the final polygons and index 3 the rotated paths.
     */
    public final static int HO_3DPOLYGON_IND = 0;
    public final static int HO_3DPATH_IND = 1;
    public final static int HO_2DPOLYGON_IND = 2;
    public final static int HO_2DPATH_IND = 3;
    /**
     * SVG namespace URI from the SVG standard, used for every element created with createElementNS
     * so the output is recognised as SVG.
     */
    private String svgNS = "http://www.w3.org/2000/svg";
    private double[] scaleToRealWorld = new double[] { 0.35669291338582676, 0.34186284544524054 };
    private double[] focus;
    /**
     * Computed once per instance from the first factor of scaleToRealWorld: 1.5 divided by about
     * 0.3567 is about 4.205.
     */
    private double focalHeight = 1.5 / scaleToRealWorld[0];
    /**
     * Written by the setup step of every transform method and read when shapes are projected; each
     * call replaces the previous value, so calls on one instance must not overlap.
     */
    private IProjector projector = null;
    /**
     * Also replaced on each transform call: plane croppers for the perspective and birdseye modes,
     * an empty list for panorect, in which case the crop helpers hand back copies of their input
     * unchanged.
     */
    private List<ICropper> croppers = null;
    private IGroundDeducer groundDeducer;
    /**
     * Built per instance by createOptions and used by the String[] transform overload to parse its
     * arguments.
     */
    private Options options = createOptions();

    private static boolean verbose = false;

    /**
     * Build uselements into groups based on points
     */
    private List<List<Element>> groupCloseUseElems(List<Element> useElems) {
        List<Element> curUseElems = new ArrayList<Element>();
        List<List<Element>> retMe = new ArrayList<List<Element>>();
        Element curUseElem, useElem;
        // Elements chain into one group while each lies within 30 units of the element just before
        // it, not of the group's first element; comparing squared distances avoids a square root.
        double threshold = 30.0;
        double thresholdSq = threshold * threshold;
        // Empty input gives no groups and a single element gives one singleton group, both before
        // any attribute is read.
        if (useElems.isEmpty()) {
            return retMe;
        } else if (useElems.size() == 1) {
            useElem = useElems.get(0);
            retMe.add(Arrays.asList(useElem));
            return retMe;
        }

        curUseElem = useElems.get(0);
        curUseElems.add(curUseElem);
        // The SVG y attribute is read as the ground Z coordinate; both attributes must parse as
        // numbers or parseDouble throws NumberFormatException.
        double prevX = Double.parseDouble(curUseElem.getAttribute("x"));
        double prevZ = Double.parseDouble(curUseElem.getAttribute("y"));
        double curX, curZ;
        double distanceSq;

        for (int i = 1; i < useElems.size(); i++) {
            useElem = useElems.get(i);
            curX = Double.parseDouble(useElem.getAttribute("x"));
            curZ = Double.parseDouble(useElem.getAttribute("y"));
            distanceSq = Math.pow((curX - prevX), 2) + Math.pow((curZ - prevZ), 2);
            // Example: x positions 0, 20, 40 and 100 with equal y give gaps of 20, 20 and 60, so
            // squared gaps 400, 400 and 3600 against 900 yield the groups [0, 20, 40] and [100].
            if (distanceSq <= thresholdSq) {
                // close so add to this group
                curUseElems.add(useElem);
            } else {
                // far so add group to group list and create new group
                retMe.add(curUseElems);
                curUseElems = new ArrayList<Element>();
                curUseElems.add(useElem);
            }
            // Moving the reference point every step makes this a chain rule: a long row of
            // elements 25 apart stays one group however long it gets.
            prevX = curX;
            prevZ = curZ;
        }

        // The open group always holds at least one element at this point, so the last group is
        // always added to the result.
        if (!curUseElems.isEmpty()) {
            retMe.add(curUseElems);
        }

        return retMe;
    }

    /**
     * Crop any uselement have centers outside of specified boundary planes
     */
    private Map<List<Element>, SingletonMap> cropUseElems(Map<List<Element>, SingletonMap> useElemsPoints,
        List<ICropper> croppers) {
        // The result starts as a copy, so removals never touch the caller's map; keys are lists,
        // so lookups depend on list contents and a key list must not change while it is in a map.
        Map<List<Element>, SingletonMap> retMe = new HashMap<List<Element>, SingletonMap>(useElemsPoints);
        List<List<Element>> removeMes;
        SingletonMap sm;
        Vector3D newMassCenter;
        // Each cropper drops the groups whose stored center fails its isGood test; removals pile
        // up in retMe, so a group survives only if every cropper accepts it, and an empty cropper
        // list returns the unfiltered copy.
        for (int i = 0; i < croppers.size(); i++) {
            removeMes = new ArrayList<List<Element>>(useElemsPoints.size());

            // Keys are read from the input map, not from retMe, and collected first so no map is
            // changed while its key set is being iterated.
            for (List<Element> useElems : useElemsPoints.keySet()) {
                sm = useElemsPoints.get(useElems);
                // The center tested is the SingletonMap value, the second of the two vectors
                // stored by groupedUseElemsToMap.
                newMassCenter = (Vector3D) sm.getValue();
                if (!croppers.get(i).isGood(newMassCenter)) {
                    removeMes.add(useElems);
                }
            }
            for (List<Element> useElem : removeMes) {
                retMe.remove(useElem);
            }
        }
        return retMe;
    }

    private ArrayList<SVGPath3D> cropSvgPaths(List<SVGPath3D> svgRoads, List<ICropper> croppers) {
        // Copying the input lets every stage build a fresh list without altering the structure of
        // the caller's list.
        ArrayList<SVGPath3D> prevCroppedPaths = new ArrayList<SVGPath3D>(svgRoads);
        ArrayList<SVGPath3D> curCroppedPaths = prevCroppedPaths;

        // Stages run in cropper order: every piece left by one cropper is cut by the next, and
        // cutPath may return zero, one or several pieces, so the count can shrink or grow at each
        // stage.
        for (int i = 0, croppersize = croppers.size(); i < croppersize; i++) {
            curCroppedPaths = new ArrayList<SVGPath3D>();
            for (SVGPath3D svgPath : prevCroppedPaths) {
                curCroppedPaths.addAll(svgPath.cutPath(croppers.get(i)));
            }
            prevCroppedPaths = curCroppedPaths;
        }

        // With an empty cropper list this returns the copied input.
        return curCroppedPaths;
    }

    private ArrayList<SVGPolygon3D> cropSvgPolygons(List<SVGPolygon3D> polygons, List<ICropper> croppers) {
        // As with paths, the input list is copied so the caller's list keeps its structure.
        ArrayList<SVGPolygon3D> prevCroppedPolygons = new ArrayList<SVGPolygon3D>(polygons);
        ArrayList<SVGPolygon3D> curCroppedPolygons = prevCroppedPolygons;
        // Unlike cutPath, cutPolygon3 yields one polygon per input; a polygon judged degenerate is
        // dropped at that stage and never reaches later croppers.
        for (int i = 0, croppersSize = croppers.size(); i < croppersSize; i++) {
            // for each ICropper instance
            curCroppedPolygons = new ArrayList<SVGPolygon3D>();
            // Iterate over all polygons
            for (SVGPolygon3D svgPolygon : prevCroppedPolygons) {
                // Partly cropping each polygon
                SVGPolygon3D croppedPolygon = svgPolygon.cutPolygon3(croppers.get(i));
                if (!croppedPolygon.isDegenerate()) {
                    // collect cropped polygons if cropped polygon is not
                    // degenerated
                    curCroppedPolygons.add(croppedPolygon);
                }
            }
            // updating the list of cropped polygons to current cropped ones
            prevCroppedPolygons = curCroppedPolygons;
        }
        // With an empty cropper list this returns the copied input.
        return curCroppedPolygons;
    }

    /**
     * Convert final grouping of use elements to a map of use elements with
     * their centers and calculated center on the ground
     */
    private Map<List<Element>, SingletonMap> groupedUseElemsToMap(List<List<Element>> groupedUseElems,
        float groundCoordinate) {
        Vector3D massCenter;
        Map<List<Element>, SingletonMap> useElemsPoints = new HashMap<List<Element>, SingletonMap>(
            groupedUseElems.size());
        float x, z;
        // Each group's center is the mean of its members' (x, ground, y) positions, with the SVG y
        // attribute as Z and the same ground Y for every member.
        for (List<Element> group : groupedUseElems) {
            if (group.isEmpty()) {
                // Only a message is printed and processing continues; for a group of size zero,
                // 1.0 / 0 is infinity, and the zero center scaled by it gets NaN components.
                System.err.println("gruopedUseElemsToMap should not have empty gruops!");
            }

            massCenter = new Vector3D(0, 0, 0);
            for (Element useElem : group) {
                x = Float.parseFloat(useElem.getAttribute("x"));
                z = Float.parseFloat(useElem.getAttribute("y"));
                // Float parsing rounds the attribute values before they are summed.
                massCenter = massCenter.add(new Vector3D(x, groundCoordinate, z));
            }
            // Example: members at (0, 10) and (20, 30) with ground 0 sum to (20, 0, 40) and scale
            // by 1/2 to the center (10, 0, 20).
            massCenter = massCenter.scalarMultiply(1.0 / group.size());
            // Key and value are two separate vectors equal to the center, each built as 1.0 times
            // it, and cropUseElems tests the value; groups are map keys, so two groups with equal
            // element lists would share one entry.
            useElemsPoints.put(group, new SingletonMap(new Vector3D(1.0, massCenter), new Vector3D(1.0, massCenter)));
        }
        return useElemsPoints;
    }

    /**
     * @return a RealMatrix whose rows are the lower, upper, left, right and far
     *         bounding planes of the view
     */
    private RealMatrix getViewBoundingPlanes(double[] focus, double focalLength, double sensorWidth,
        double sensorHeight) {
        // A factor of 0.5 places each corner half a sensor width and half a sensor height from the
        // focal axis.
        double marginBuffer = 0.5;  // just to generate baseline orientation for
                                    // constructing the planes in 3D space
        double far = 1000.0;
        // The sensor rectangle sits focalLength behind the focus in Z, so rays from the focus
        // through it form the view pyramid. Example: focus (0, 0, 0), focalLength 0.05 and a 0.036
        // by 0.024 sensor give ll = (-0.018, -0.012, -0.05).
        double[] ll = { focus[0] - marginBuffer * sensorWidth, focus[1] - marginBuffer * sensorHeight,
                  focus[2] - focalLength, 1 };  // lower-left point
        double[] lr = { focus[0] + marginBuffer * sensorWidth, focus[1] - marginBuffer * sensorHeight,
                  focus[2] - focalLength, 1 };  // lower-right point
        double[] ul = { focus[0] - marginBuffer * sensorWidth, focus[1] + marginBuffer * sensorHeight,
                  focus[2] - focalLength, 1 };  // upper-left point
        double[] ur = { focus[0] + marginBuffer * sensorWidth, focus[1] + marginBuffer * sensorHeight,
                  focus[2] - focalLength, 1 };  // upper-right point
        // The far rectangle keeps the sensor's X and Y extents but lies 1000 units ahead of the
        // focus in +Z, so it has the sensor's size rather than the pyramid's width at that depth.
        double[] farLl = { focus[0] - marginBuffer * sensorWidth, focus[1] - marginBuffer * sensorHeight,
                   focus[2] + far, 1 };  // far counterpart of ll
        double[] farLr = { focus[0] + marginBuffer * sensorWidth, focus[1] - marginBuffer * sensorHeight,
                   focus[2] + far, 1 };  // far counterpart of lr
        double[] farUl = { focus[0] - marginBuffer * sensorWidth, focus[1] + marginBuffer * sensorHeight,
                   focus[2] + far, 1 };  // far counterpart of ul

        // points used to orient each bounding plane
        double[] excludeMe4Right = new double[] { focus[0], focus[1], focus[2] - 5.0 * focalLength, 1 };
        // These points lie five focal lengths from the focus along the axis facing each plane, or
        // twice the far distance for the far plane, well clear of the plane they go with.
        double[] excludeMe4Left = new double[] { focus[0], focus[1], focus[2] - 5.0 * focalLength, 1 };
        double[] excludeMe4Lower = new double[] { focus[0], focus[1] - 5.0 * focalLength, focus[2], 1 };
        double[] excludeMe4Upper = new double[] { focus[0], focus[1] + 5.0 * focalLength, focus[2], 1 };
        double[] excludeMeFar = new double[] { focus[0], focus[1], focus[2] + 2.0 * far, 1 };

        // calculate each bounding plane using infinite plane calculation
        double[] lowerBdPlane = GeometryUtils.getHyperplane3D(focus, ul, ur, excludeMe4Lower);
        double[] upperBdPlane = GeometryUtils.getHyperplane3D(focus, ll, lr, excludeMe4Upper);
        double[] leftBdPlane = GeometryUtils.getHyperplane3D(focus, lr, ur, excludeMe4Left);
        double[] rightBdPlane = GeometryUtils.getHyperplane3D(focus, ll, ul, excludeMe4Right);
        // The far plane is fixed by three far corners alone, without the focus.
        double[] farBdPlane = GeometryUtils.getHyperplane3D(farLl, farLr, farUl, excludeMeFar);
        // The row order lower, upper, left, right, far is the order in which
        // PlaneCropper.constructPlaneCroppers receives the planes, and each row is exactly what
        // getHyperplane3D returned.
        RealMatrix retMe = new RealMatrixImpl(new double[][] { lowerBdPlane, upperBdPlane, leftBdPlane, rightBdPlane,
                  farBdPlane });

        return retMe;
    }

    /**
     * Static, so the field initialiser can call it; every option takes one argument and none is
     * marked required, so an absent option only shows up later as a null value.
     */
    public static Options createOptions() {
        Options options = new Options();

        // OptionBuilder keeps its settings in static state that create consumes and resets, so
        // each group of calls must stay together just before its create, and this method must not
        // run on two threads at once.
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("input file");
        Option input = OptionBuilder.create("input");

        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("output file");
        Option output = OptionBuilder.create("output");

        OptionBuilder.withArgName("degree");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("rotation in degrees");
        Option rotdeg = OptionBuilder.create("rotdeg");

        OptionBuilder.withArgName("projection");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("mode of projection");
        Option projmode = OptionBuilder.create("projmode");

        OptionBuilder.withArgName("#,#,#");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("focal point coordinate (m)");
        Option focus = OptionBuilder.create("focus");

        OptionBuilder.withArgName("#");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("focal length (m)");
        Option flen = OptionBuilder.create("flen");

        OptionBuilder.withArgName("#,#");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("sensor dimensions (m)");
        Option sensor = OptionBuilder.create("sensor");

        OptionBuilder.withArgName("#");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("final image width (m)");
        Option width = OptionBuilder.create("width");

        OptionBuilder.withArgName("#");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("view tilt");
        // viewtilt is read as degrees by the CommandLine transform and turned about the X axis
        // after the heading.
        Option viewtilt = OptionBuilder.create("viewtilt");

        options.addOption(input);
        options.addOption(output);
        options.addOption(rotdeg);
        options.addOption(projmode);
        options.addOption(focus);
        options.addOption(flen);
        options.addOption(sensor);
        options.addOption(width);
        options.addOption(viewtilt);

        return options;
    }

    public static CommandLine processCmd(Options options, String args[]) {
        // PosixParser matches the arguments against the given options; a ParseException is printed
        // to standard error and null is returned.
        CommandLineParser parser = new PosixParser();
        CommandLine cmd = null;

        try {
            cmd = parser.parse(options, args);
        } catch (ParseException pe) {
            System.err.println(pe);
        }

        return cmd;
    }

    private void setCroppers(List<ICropper> croppers) {
        this.croppers = croppers;
    }

    private void setProjector(IProjector projector) {
        this.projector = projector;
    }

    public static void main(String[] args) {
    }

    public Document transform(ArrayList<APathProcessor> pathWorkers, ArrayList<APolygonProcessor> polyWorkers,
        String[] args, ArrayList<Object> hackedOut) {
        // On a parse error this returns null before any setup runs, so projector and croppers keep
        // their previous values; otherwise the CommandLine overload does all the work.
        CommandLine cmd = processCmd(options, args);
        if (cmd == null) {
            return null;
        }
        return transform(pathWorkers, polyWorkers, cmd, hackedOut);
    }

    /**
     * Rotates the given points about the focal point by the view orientation
     * and tilt.
     */
    public ArrayList<Vector3D> transformPoint(ArrayList<Vector3D> pointArrayList, double rotDeg, double[] focusPoint,
        double focusLen, double[] sensorWH, double ViewTilt, int outputWidth) {
        long t0 = Calendar.getInstance().getTimeInMillis();
        // Heading in degrees to radians: 90 becomes about 1.5708.
        double rotateRad = Math.PI * rotDeg / 180;
        double[] focusd = focusPoint;
        // The focus is rounded to float, matching the float[] that the path and polygon methods
        // take, and every rotation below pivots on this rounded point.
        float[] focus = new float[3];
        focus[0] = (float) focusd[0];
        focus[1] = (float) focusd[1];
        focus[2] = (float) focusd[2];
        double focalLength = focusLen;
        double[] sensorDims = sensorWH;
        double finalImageWidth = outputWidth;
        // Output height keeps the sensor's aspect ratio: width 800 with a 0.036 by 0.024 sensor
        // gives about 533.33.
        double finalImageHeight = finalImageWidth * sensorDims[1] / sensorDims[0];
        double sensorWidth = sensorDims[0];
        double sensorHeight = sensorDims[1];
        // The mode is fixed here, so the perspective branch runs and installs a projector and
        // plane croppers on the instance even though this method only rotates points.
        String projectionMode = "perspective";
        if ("perspective".equals(projectionMode) || "birdseye".equals(projectionMode)) {
            // Both scalers map sensor units to output units. With width 800, focal length 0.05 and
            // a 0.036 by 0.024 sensor both are about 22222, giving projector arguments of about
            // 1111, -1111, 400 and 266.67; the last two always equal half the output width and
            // half the output height.
            double xScaler = finalImageWidth / sensorDims[0];
            double yScaler = finalImageHeight / sensorDims[1];
            IProjector proj = new PerspectiveProjector(xScaler * focalLength, (-yScaler) * focalLength, xScaler
                * sensorWidth / 2.0, yScaler * sensorHeight / 2.0);
            setProjector(proj);

            RealMatrix boundingPlanes = getViewBoundingPlanes(focusd, focalLength, sensorWidth, sensorHeight);
            List<ICropper> croppers = PlaneCropper.constructPlaneCroppers(boundingPlanes);
            setCroppers(croppers);
        }
        else if ("panorect".equals(projectionMode)) {
            double radius = focalLength;
            double xScaler = finalImageWidth / (2 * Math.PI * radius);
            double yScaler = finalImageHeight / sensorHeight;

            IProjector proj = new CylindricalProjector(radius, xScaler, -yScaler, 0, finalImageHeight / 2.0);
            setProjector(proj);

            double tempRot = Math.atan(2 * radius / sensorHeight);
            List<ICropper> croppers = new ArrayList<ICropper>();
            setCroppers(croppers);
        }
        else {
            System.err.println("Sorry, projection mode " + projectionMode + " is not supported.");
            System.exit(1);
        }
        double viewTiltAngle;
        String viewTiltAngleStr;
        viewTiltAngleStr = ViewTilt + "";
        viewTiltAngle = Double.parseDouble(viewTiltAngleStr);
        // Tilt in degrees to radians: 10 becomes about 0.1745.
        viewTiltAngle = Math.PI * viewTiltAngle / 180;
        Vector3D planeNormal = new Vector3D(0, 1, 0);
        RealMatrix trans = new RealMatrixImpl(new double[][] { { 1, 0, 0, -focus[0] }, { 0, 1, 0, -focus[1] },
            { 0, 0, 1, -focus[2] }, { 0, 0, 0, 1 } });
        trans = trans.inverse();
        // The heading turns about the Y axis and the tilt about X; in Commons Math,
        // rotationView.applyTo(rotationOrientation) composes them so the heading acts first and
        // the tilt second.
        Rotation rotationOrientation = new Rotation(new Vector3D(0, 1, 0), rotateRad);
        Rotation rotationView = new Rotation(new Vector3D(1, 0, 0), viewTiltAngle);
        Rotation rotation = rotationView.applyTo(rotationOrientation);
        planeNormal = rotationView.applyTo(planeNormal);
        int numPoints = 0;
        Vector3D focusp = new Vector3D(focus[0], focus[1], focus[2]);
        // Each point is shifted so the focus is the origin, rotated and shifted back, which pivots
        // the rotation on the focus. The list is changed in place and the same list object is
        // returned.
        for (int i = 0; i < pointArrayList.size(); i++) {
            Vector3D point = pointArrayList.get(i);
            point = point.subtract(focusp);
            point = rotation.applyTo(point);
            point = point.add(focusp);
            pointArrayList.set(i, point);

            numPoints++;
        }
        return pointArrayList;
    }

    /**
     * Reads paths from every worker, flattens them onto y = 0, rotates them about the focus, clips
     * them against the view planes and projects them, returning the projected paths in worker
     * order.
     */
    public ArrayList<SVGPath3D> transformPath(ArrayList<APathProcessor> pathWorkers, double rotDeg, double[] focusPoint,
        double focusLen, double[] sensorWH, double ViewTilt, int outputWidth) {
        long t0 = Calendar.getInstance().getTimeInMillis();
        double rotateRad = Math.PI * rotDeg / 180;
        double[] focusd = focusPoint;
        float[] focus = new float[3];
        focus[0] = (float) focusd[0];
        focus[1] = (float) focusd[1];
        focus[2] = (float) focusd[2];
        double focalLength = focusLen;
        double[] sensorDims = sensorWH;
        double finalImageWidth = outputWidth;
        double finalImageHeight = finalImageWidth * sensorDims[1] / sensorDims[0];
        double sensorWidth = sensorDims[0];
        double sensorHeight = sensorDims[1];
        // Cropping stays on unless the mode is birdseye, and the mode is fixed to perspective in
        // this method.
        boolean cropRoads = true;
        String projectionMode = "perspective";
        if ("perspective".equals(projectionMode) || "birdseye".equals(projectionMode)) {
            double xScaler = finalImageWidth / sensorDims[0];
            double yScaler = finalImageHeight / sensorDims[1];
            IProjector proj = new PerspectiveProjector(xScaler * focalLength, (-yScaler) * focalLength, xScaler
                * sensorWidth / 2.0, yScaler * sensorHeight / 2.0);
            setProjector(proj);

            RealMatrix boundingPlanes = getViewBoundingPlanes(focusd, focalLength, sensorWidth, sensorHeight);
            // This local croppers lives only inside the branch; the crop step further down reads
            // the field written by setCroppers.
            List<ICropper> croppers = PlaneCropper.constructPlaneCroppers(boundingPlanes);
            setCroppers(croppers);

            cropRoads = ("birdseye".equals(projectionMode)) ? false : true;
        }
        else if ("panorect".equals(projectionMode)) {
            double radius = focalLength;
            double xScaler = finalImageWidth / (2 * Math.PI * radius);
            double yScaler = finalImageHeight / sensorHeight;
            IProjector proj = new CylindricalProjector(radius, xScaler, -yScaler, 0.0, finalImageHeight / 2.0);
            setProjector(proj);

            double tempRot = Math.atan(2 * radius / sensorHeight);
            List<ICropper> croppers = new ArrayList<ICropper>();
            setCroppers(croppers);
        }
        else {
            System.err.println("Sorry, projection mode " + projectionMode + " is not supported.");
            System.exit(1);
        }
        double viewTiltAngle;
        String viewTiltAngleStr;
        viewTiltAngleStr = ViewTilt + "";
        viewTiltAngle = Double.parseDouble(viewTiltAngleStr);
        viewTiltAngle = Math.PI * viewTiltAngle / 180;
        Vector3D planeNormal = new Vector3D(0, 1, 0);
        ArrayList<ArrayList<SVGPath3D>> pathLists = new ArrayList<ArrayList<SVGPath3D>>();
        if (pathWorkers != null) {
            for (APathProcessor pathWorker : pathWorkers) {
                // Workers receive the heading and the focus X and Z; the returned list must be an
                // ArrayList, or the cast throws ClassCastException.
                ArrayList<SVGPath3D> list = (ArrayList<SVGPath3D>) pathWorker.getPaths(rotDeg, focus[0], focus[2]);
                // flatten every vertex onto the ground plane
                for (SVGPath3D svgPath : list) {
                    Vector3D[] all = svgPath.getVerticesArray();
                    for (Vector3D v : all) {
                        // Y is zeroed on each vertex object before rotation, so every road starts
                        // on the ground plane; the heading about Y keeps it there, and only the
                        // tilt moves it off.
                        v.y = 0;
                    }
                }
                pathLists.add(list);
            }
        }
        RealMatrix trans = new RealMatrixImpl(new double[][] { { 1, 0, 0, -focus[0] }, { 0, 1, 0, -focus[1] },
            { 0, 0, 1, -focus[2] }, { 0, 0, 0, 1 } });
        trans = trans.inverse();
        Rotation rotationOrientation = new Rotation(new Vector3D(0, 1, 0), rotateRad);
        Rotation rotationView = new Rotation(new Vector3D(1, 0, 0), viewTiltAngle);
        Rotation rotation = rotationView.applyTo(rotationOrientation);
        planeNormal = rotationView.applyTo(planeNormal);
        SVGPath3D path = null;
        int numPaths = 0;
        for (List<SVGPath3D> pathList : pathLists) {
            // Subtract, rotate, add back: the same pivot on the focus as transformPoint, done
            // through the path's own methods, which change each path in place.
            for (int i = 0, pathListSize = pathList.size(); i < pathListSize; i++) {
                path = (SVGPath3D) pathList.get(i);
                path.minusFocusPoint(focus);
                path.rotate(rotation);
                path.plusFocusPoint(focus);
                numPaths++;
            }
        }

        // Clip the path apt to perspective coordinates
        long t1 = Calendar.getInstance().getTimeInMillis();
        Date timecheck = new Date((long) (t1 - t0));
        // Elapsed milliseconds are shown as the minute and second fields of a Date built from
        // them, followed by the remainder modulo 1000.
        Log.d("transform", "  Before Crop: " + timecheck.getMinutes() + ":" + timecheck.getSeconds() + ":"
            + timecheck.getTime() % 1000);

        ArrayList<SVGPath3D> curPathList = null;

        // Clipping comes after the focus has been added back, because the bounding planes were
        // built around the focus in world coordinates.
        if (cropRoads) {
            numPaths = 0;  // reuse numPaths variable for cropped roads

            // Each worker's list is replaced by its cropped pieces, so there is still one list per
            // worker, in the same order.
            for (int i = 0, pathlistsSize = pathLists.size(); i < pathlistsSize; i++) {
                // Get original pathList
                curPathList = pathLists.get(i);

                // Crop them for the current croppers
                curPathList = cropSvgPaths(curPathList, croppers);

                // Reset original pathList as cropped pathList
                pathLists.set(i, curPathList);
                numPaths += curPathList.size();
            }

        }

        long t2 = Calendar.getInstance().getTimeInMillis();
        timecheck = new Date((long) (t2 - t1));
        Log.d("transform", "  After Crop: " + timecheck.getMinutes() + ":" + timecheck.getSeconds() + ":"
            + timecheck.getTime() % 1000);

        long t35 = Calendar.getInstance().getTimeInMillis();
        int pathSize = pathLists.size();
        ArrayList<SVGPath3D> output = new ArrayList<SVGPath3D>();
        // The focus is subtracted again so the projector works in focus-centred coordinates; the
        // projected copy from prjectTo is collected, not the shifted original.
        for (int i = 0; i < pathSize; i++) {
            for (SVGPath3D p : pathLists.get(i)) {
                p.minusFocusPoint(focus);
                SVGPath3D pPath = p.prjectTo(projector);
                output.add(pPath);
            }
        }
        long t4 = Calendar.getInstance().getTimeInMillis();
        Date timecheck3 = new Date((long) (t4 - t35));
        Log.d("transform", "  Perspective transform: " + timecheck3.getMinutes() + ":" + timecheck3.getSeconds() + ":"
            + timecheck3.getTime() % 1000);

        return output;
    }

    /**
     * Runs the pipeline of transformPath on polygons from the polygon workers, without flattening,
     * and returns one flat list of projected polygons.
     */
    public ArrayList<SVGPolygon3D> transformPolygon(ArrayList<APolygonProcessor> polyWorkers, double rotDeg,
        double[] focusPoint, double focusLen, double[] sensorWH, double ViewTilt, int outputWidth) {
        long t0 = Calendar.getInstance().getTimeInMillis();
        double rotateRad = Math.PI * rotDeg / 180;
        double[] focusd = focusPoint;
        float[] focus = new float[3];
        focus[0] = (float) focusd[0];
        focus[1] = (float) focusd[1];
        focus[2] = (float) focusd[2];
        double focalLength = focusLen;
        double[] sensorDims = sensorWH;
        double finalImageWidth = outputWidth;
        double finalImageHeight = finalImageWidth * sensorDims[1] / sensorDims[0];
        double sensorWidth = sensorDims[0];
        double sensorHeight = sensorDims[1];
        boolean cropRoads = true;
        String projectionMode = "perspective";
        if ("perspective".equals(projectionMode) || "birdseye".equals(projectionMode)) {
            double xScaler = finalImageWidth / sensorDims[0];
            double yScaler = finalImageHeight / sensorDims[1];
            IProjector proj = new PerspectiveProjector(xScaler * focalLength, (-yScaler) * focalLength, xScaler
                * sensorWidth / 2.0, yScaler * sensorHeight / 2.0);
            setProjector(proj);

            RealMatrix boundingPlanes = getViewBoundingPlanes(focusd, focalLength, sensorWidth, sensorHeight);
            List<ICropper> croppers = PlaneCropper.constructPlaneCroppers(boundingPlanes);
            setCroppers(croppers);

            cropRoads = ("birdseye".equals(projectionMode)) ? false : true;
        }
        else if ("panorect".equals(projectionMode)) {
            double radius = focalLength;
            double xScaler = finalImageWidth / (2 * Math.PI * radius);
            double yScaler = finalImageHeight / sensorHeight;
            IProjector proj = new CylindricalProjector(radius, xScaler, -yScaler, 0.0, finalImageHeight / 2.0);
            setProjector(proj);

            double tempRot = Math.atan(2 * radius / sensorHeight);
            List<ICropper> croppers = new ArrayList<ICropper>();
            setCroppers(croppers);
        }
        else {
            System.err.println("Sorry, projection mode " + projectionMode + " is not supported.");
            System.exit(1);
        }
        double viewTiltAngle;
        String viewTiltAngleStr;
        viewTiltAngleStr = ViewTilt + "";
        viewTiltAngle = Double.parseDouble(viewTiltAngleStr);
        viewTiltAngle = Math.PI * viewTiltAngle / 180;
        Vector3D planeNormal = new Vector3D(0, 1, 0);
        ArrayList<ArrayList<SVGPolygon3D>> polyLists = new ArrayList<ArrayList<SVGPolygon3D>>();
        if (polyWorkers != null) {
            for (APolygonProcessor polyWorker : polyWorkers) {
                // As with paths, each worker gets the heading and focus X and Z and must return an
                // ArrayList for the cast to succeed.
                ArrayList<SVGPolygon3D> list = (ArrayList<SVGPolygon3D>) polyWorker.getPolygons(rotDeg, focus[0],
                    focus[2]);
                polyLists.add(list);
            }
        }
        RealMatrix trans = new RealMatrixImpl(new double[][] { { 1, 0, 0, -focus[0] }, { 0, 1, 0, -focus[1] },
            { 0, 0, 1, -focus[2] }, { 0, 0, 0, 1 } });
        trans = trans.inverse();
        Rotation rotationOrientation = new Rotation(new Vector3D(0, 1, 0), rotateRad);
        Rotation rotationView = new Rotation(new Vector3D(1, 0, 0), viewTiltAngle);
        Rotation rotation = rotationView.applyTo(rotationOrientation);
        planeNormal = rotationView.applyTo(planeNormal);
        SVGPolygon3D poly = null;
        int numPolys = 0;
        // Each polygon is pivoted on the focus in place by subtracting it, rotating and adding it
        // back.
        for (List<SVGPolygon3D> polyList : polyLists) {
            for (int i = 0, polyListSize = polyList.size(); i < polyListSize; i++) {
                poly = (SVGPolygon3D) polyList.get(i);
                poly.minusFocusPoint(focus);
                poly.rotate(rotation);
                poly.plusFocusPoint(focus);
                numPolys++;
            }
        }

        // ***********************************************************************************************************
        // Clip the path to perspective coordinates
        // ***********************************************************************************************************
        long t1 = Calendar.getInstance().getTimeInMillis();
        Date timecheck = new Date((long) (t1 - t0));
        Log.d("transform Polygon", "  Before Crop: " + timecheck.getMinutes() + ":" + timecheck.getSeconds() + ":"
            + timecheck.getTime() % 1000);

        ArrayList<SVGPolygon3D> curPolyList = null;

        // Cropping replaces each worker's list by the polygons that are still non-degenerate after
        // every cropper has cut them.
        if (cropRoads) {
            numPolys = 0;  // reuse numPolys variable for cropped polys

            for (int i = 0, polyListsSize = polyLists.size(); i < polyListsSize; i++) {
                // Get original polyList
                curPolyList = polyLists.get(i);

                // Crop them for the current croppers
                curPolyList = cropSvgPolygons(curPolyList, croppers);

                // Reset original polyList as cropped polyList
                polyLists.set(i, curPolyList);
                numPolys += curPolyList.size();
            }
        }

        long t2 = Calendar.getInstance().getTimeInMillis();
        timecheck = new Date((long) (t2 - t1));
        Log.d("transform Polygon", "  After Crop: " + timecheck.getMinutes() + ":" + timecheck.getSeconds() + ":"
            + timecheck.getTime() % 1000);

        // Flattening
        int numPolygons = 0;
        // allPolys is the destination for all flattened SVGPolygon
        ArrayList<SVGPolygon3D> allPolys = new ArrayList<SVGPolygon3D>(numPolys);
        // The per-worker lists are concatenated in worker order; the starting capacity is the
        // count of polygons left after cropping.
        for (ArrayList<SVGPolygon3D> polyList : polyLists) {
            allPolys.addAll(polyList);
        }
        long t35 = Calendar.getInstance().getTimeInMillis();

        timecheck = new Date((long) (t35 - t2));
        Log.d("transform Polygon", "  Flatten: " + timecheck.getMinutes() + ":" + timecheck.getSeconds() + ":"
            + timecheck.getTime() % 1000);

        SVGPolygon3D oldPoly, persPoly;
        // Each polygon is shifted to focus-centred coordinates and, while cropping is on, replaced
        // in place by its projection; with cropping off, the shifted polygon stays in the list.
        for (int polyIndex = 0, allpolysSize = allPolys.size(); polyIndex < allpolysSize; polyIndex++) {
            oldPoly = (SVGPolygon3D) allPolys.get(polyIndex);
            oldPoly.minusFocusPoint(focus);
            if (cropRoads) {
                persPoly = oldPoly.projectTo(projector);
                allPolys.set(polyIndex, persPoly);
            }
            numPolygons++;
        }
        long t4 = Calendar.getInstance().getTimeInMillis();
        Date timecheck2 = new Date((long) (t4 - t35));
        Log.d("transform Polygon", "  Perspective transform: " + timecheck2.getMinutes() + ":" + timecheck2.getSeconds()
            + ":" + timecheck2.getTime() % 1000);
        return allPolys;
    }

    /**
     * Runs the full pipeline on both kinds of worker with explicit parameters: rotates paths and
     * polygons, turns paths into polygons, clips, projects and hands the results back through
     * hackedOut. The Document return is null in every case.
     */
    public Document transform(ArrayList<APathProcessor> pathWorkers, ArrayList<APolygonProcessor> polyWorkers,
        ArrayList<Object> hackedOut, double rotDeg, double[] focusPoint, double focusLen, double[] sensorWH,
        double ViewTilt, int outputWidth) {
        long t0 = Calendar.getInstance().getTimeInMillis();
        double rotateRad = Math.PI * rotDeg / 180;
        double[] focusd = focusPoint;
        float[] focus = new float[3];
        focus[0] = (float) focusd[0];
        focus[1] = (float) focusd[1];
        focus[2] = (float) focusd[2];
        double focalLength = focusLen;
        double[] sensorDims = sensorWH;
        double finalImageWidth = outputWidth;
        double finalImageHeight = finalImageWidth * sensorDims[1] / sensorDims[0];
        double sensorWidth = sensorDims[0];
        double sensorHeight = sensorDims[1];
        boolean cropRoads = true;
        String projectionMode = "perspective";
        if ("perspective".equals(projectionMode) || "birdseye".equals(projectionMode)) {
            double xScaler = finalImageWidth / sensorDims[0];
            double yScaler = finalImageHeight / sensorDims[1];
            IProjector proj = new PerspectiveProjector(xScaler * focalLength, (-yScaler) * focalLength, xScaler
                * sensorWidth / 2.0, yScaler * sensorHeight / 2.0);
            setProjector(proj);

            RealMatrix boundingPlanes = getViewBoundingPlanes(focusd, focalLength, sensorWidth, sensorHeight);
            List<ICropper> croppers = PlaneCropper.constructPlaneCroppers(boundingPlanes);
            setCroppers(croppers);

            cropRoads = ("birdseye".equals(projectionMode)) ? false : true;
        }
        else if ("panorect".equals(projectionMode)) {
            double radius = focalLength;
            double xScaler = finalImageWidth / (2 * Math.PI * radius);
            double yScaler = finalImageHeight / sensorHeight;
            IProjector proj = new CylindricalProjector(radius, xScaler, -yScaler, 0.0, finalImageHeight / 2.0);
            setProjector(proj);

            double tempRot = Math.atan(2 * radius / sensorHeight);
            List<ICropper> croppers = new ArrayList<ICropper>();
            setCroppers(croppers);
        }
        else {
            System.err.println("Sorry, projection mode " + projectionMode + " is not supported.");
            System.exit(1);
        }
        double viewTiltAngle;
        String viewTiltAngleStr;
        viewTiltAngleStr = ViewTilt + "";
        viewTiltAngle = Double.parseDouble(viewTiltAngleStr);
        viewTiltAngle = Math.PI * viewTiltAngle / 180;
        Vector3D planeNormal = new Vector3D(0, 1, 0);
        ArrayList<ArrayList<SVGPath3D>> pathLists = new ArrayList<ArrayList<SVGPath3D>>();
        if (pathWorkers != null) {
            for (APathProcessor pathWorker : pathWorkers) {
                // Each worker gets the heading and the focus X and Z, and must return an ArrayList
                // for the cast to succeed.
                ArrayList<SVGPath3D> list = (ArrayList<SVGPath3D>) pathWorker.getPaths(rotDeg, focus[0], focus[2]);

                pathLists.add(list);
            }
        }
        ArrayList<ArrayList<SVGPolygon3D>> polyLists = new ArrayList<ArrayList<SVGPolygon3D>>();
        if (polyWorkers != null) {
            for (APolygonProcessor polyWorker : polyWorkers) {
                ArrayList<SVGPolygon3D> list = (ArrayList<SVGPolygon3D>) polyWorker.getPolygons(rotDeg, focus[0],
                    focus[2]);
                polyLists.add(list);
            }
        }
        RealMatrix trans = new RealMatrixImpl(new double[][] { { 1, 0, 0, -focus[0] }, { 0, 1, 0, -focus[1] },
            { 0, 0, 1, -focus[2] }, { 0, 0, 0, 1 } });
        trans = trans.inverse();
        Rotation rotationOrientation = new Rotation(new Vector3D(0, 1, 0), rotateRad);
        Rotation rotationView = new Rotation(new Vector3D(1, 0, 0), viewTiltAngle);
        Rotation rotation = rotationView.applyTo(rotationOrientation);
        // The ground normal (0, 1, 0) is turned by the tilt alone; the heading turns about Y,
        // which leaves that vector unchanged, so the result equals applying the full rotation.
        planeNormal = rotationView.applyTo(planeNormal);
        SVGPath3D path = null;
        int numPaths = 0;
        for (List<SVGPath3D> pathList : pathLists) {
            for (int i = 0, pathListSize = pathList.size(); i < pathListSize; i++) {
                path = (SVGPath3D) pathList.get(i);
                path.minusFocusPoint(focus);
                path.rotate(rotation);
                path.plusFocusPoint(focus);
                numPaths++;
            }
        }
        SVGPolygon3D poly = null;
        int numPolys = 0;
        for (List<SVGPolygon3D> polyList : polyLists) {
            for (int i = 0, polyListSize = polyList.size(); i < polyListSize; i++) {
                poly = (SVGPolygon3D) polyList.get(i);
                poly.minusFocusPoint(focus);
                poly.rotate(rotation);
                poly.plusFocusPoint(focus);
                numPolys++;
            }
        }
        long t_crop1 = Calendar.getInstance().getTimeInMillis();
        // Each path becomes a polygon through toSVGPolygon3D with the tilted ground normal. The
        // road polygon lists are appended after every worker polygon list, so roads follow the
        // other polygons in the flattened output.
        ArrayList<ArrayList<SVGPolygon3D>> roadPolygons = new ArrayList<ArrayList<SVGPolygon3D>>(pathLists.size());
        ArrayList<SVGPath3D> pathList = null;
        ArrayList<SVGPolygon3D> polyList = null;
        int pathListsSize = pathLists.size();
        for (int i = 0; i < pathListsSize; i++) {
            pathList = pathLists.get(i);
            polyList = new ArrayList<SVGPolygon3D>(pathList.size());
            for (SVGPath3D svgPath : pathList) {
                SVGPolygon3D pathPolygon = svgPath.toSVGPolygon3D(planeNormal);
                polyList.add(pathPolygon);
                numPolys++;
            }
            roadPolygons.add(polyList);
        }
        polyLists.addAll(roadPolygons);
        long t_crop2 = Calendar.getInstance().getTimeInMillis();
        Date timecheck = new Date((long) (t_crop2 - t_crop1));
        Log.d("transform", "  road 2 polygons: " + timecheck.getMinutes() + ":" + timecheck.getSeconds() + ":"
            + timecheck.getTime() % 1000);

        long t1 = Calendar.getInstance().getTimeInMillis();
        Date timecheck1 = new Date((long) (t1 - t0));
        Log.d("transform", "  Before Crop: " + timecheck1.getMinutes() + ":" + timecheck1.getSeconds() + ":"
            + timecheck1.getTime() % 1000);

        // Only the polygon lists are clipped, roads included; pathLists keeps the rotated paths
        // uncut, and those are what reach hackedOut.
        if (cropRoads) {
            numPaths = 0;  // reuse numPaths variable for cropped roads
            numPolys = 0;  // reuse numPolys variable for cropped polygons
            for (int i = 0, polyListsSize = polyLists.size(); i < polyListsSize; i++) {
                polyList = polyLists.get(i);
                // Crop them for the current croppers
                polyList = cropSvgPolygons(polyList, croppers);

                // Reset original polyList as cropped polyList
                polyLists.set(i, polyList);
                numPolys += polyList.size();
            }
        }

        long t2 = Calendar.getInstance().getTimeInMillis();
        Date timecheck2 = new Date((long) (t2 - t1));
        Log.d("transform", "  After Crop: " + timecheck2.getMinutes() + ":" + timecheck2.getSeconds() + ":"
            + timecheck2.getTime() % 1000);
        // hackedOut is reset to two empty lists at HO_3DPOLYGON_IND and HO_3DPATH_IND, so the two
        // lists added at the end land at HO_2DPOLYGON_IND and HO_2DPATH_IND.
        if (hackedOut != null) {
            hackedOut.clear();
            ArrayList<SVGPolygon3D> argSvgPolygons = new ArrayList<SVGPolygon3D>();
            hackedOut.add(argSvgPolygons);
            List<SVGPath3D> argSvgPaths = new ArrayList<SVGPath3D>();
            hackedOut.add(argSvgPaths);
        }
        // Flattening
        int numPolygons = 0;
        // allPolys is the destination for all flattened SVGPolygon
        ArrayList<SVGPolygon3D> allPolys = new ArrayList<SVGPolygon3D>(numPolys);
        for (ArrayList<SVGPolygon3D> polyListElement : polyLists) {
            allPolys.addAll(polyListElement);
        }
        long t35 = Calendar.getInstance().getTimeInMillis();
        Date timecheck3 = new Date((long) (t35 - t2));
        Log.d("transform", "  Flatten: " + timecheck3.getMinutes() + ":" + timecheck3.getSeconds() + ":"
            + timecheck3.getTime() % 1000);

        SVGPolygon3D oldPoly, persPoly;
        for (int polyIndex = 0, allpolysSize = allPolys.size(); polyIndex < allpolysSize; polyIndex++) {
            oldPoly = (SVGPolygon3D) allPolys.get(polyIndex);
            // In this overload minusFocusPoint runs for every polygon whatever cropRoads is; only
            // the projection depends on it.
            oldPoly.minusFocusPoint(focus);
            if (cropRoads) {
                persPoly = oldPoly.projectTo(projector);
                allPolys.set(polyIndex, persPoly);
            }
            numPolygons++;
        }
        long t4 = Calendar.getInstance().getTimeInMillis();
        Date timecheck4 = new Date((long) (t4 - t35));
        Log.d("transform", "  Perspective transform: " + timecheck4.getMinutes() + ":" + timecheck4.getSeconds() + ":"
            + timecheck4.getTime() % 1000);
        // This matrix step runs only with cropping off, which needs the birdseye mode; the
        // CommandLine overload shows the same matrix worked through.
        if (!cropRoads) {
            RealMatrix transMat = new RealMatrixImpl(new double[][] { { 1, 0, 0, 0 }, { 0, 0, 1, 0 }, { 0, 1, 0, 0 },
                { 0, 0, 0, 1 } });

            transMat = transMat.preMultiply(new RealMatrixImpl(new double[][] { { 1, 0, 0, -focus[0] },
                { 0, -1, 0, focus[2] }, { 0, 0, 1, 0 }, { 0, 0, 0, 1 } }));
            transMat = transMat.preMultiply(new RealMatrixImpl(new double[][] { { 1, 0, 0, finalImageWidth / 2.0 },
                { 0, 1, 0, finalImageHeight / 2.0 }, { 0, 0, 1, 0 }, { 0, 0, 0, 1 } }));
            for (int i = 0; i < allPolys.size(); i++) {
                oldPoly = allPolys.get(i);
                persPoly = oldPoly.operatedBy(transMat);
                allPolys.set(i, persPoly);
            }
        }
        if (hackedOut != null) {
            // The final polygons are copied into a new list for index 2, and every rotated path
            // from every worker, in worker order, is gathered for index 3.
            ArrayList<SVGPolygon3D> argSvgPolygons = new ArrayList<SVGPolygon3D>(allPolys);
            hackedOut.add(argSvgPolygons);
            List<SVGPath3D> argSvgPaths = new ArrayList<SVGPath3D>(numPaths);
            for (List<SVGPath3D> pathListElement : pathLists) {
                argSvgPaths.addAll(pathListElement);
            }
            hackedOut.add(argSvgPaths);
            return null;
        }
        return null;
    }

    /**
     * Master transform method, taking its parameters from the command line.
     */
    public Document transform(ArrayList<APathProcessor> pathWorkers, ArrayList<APolygonProcessor> polyWorkers,
        CommandLine cmd, ArrayList<Object> hackedOut) {
        // Every getOptionValue call here needs its option present: an absent one yields null, and
        // parseDouble or split on null throws NullPointerException.
        long t0 = Calendar.getInstance().getTimeInMillis();
        double rotDeg = Double.parseDouble(cmd.getOptionValue("rotdeg"));
        double rotateRad = Math.PI * rotDeg / 180;
        // focus is written as three comma-separated numbers, such as 100,1.5,200; fewer parts
        // throw ArrayIndexOutOfBoundsException. The float values are copied into focusd, so the
        // bounding planes use the same rounded point as the rotations.
        String[] focusStrs = cmd.getOptionValue("focus").split(",");
        float[] focus = new float[3];
        focus[0] = Float.parseFloat(focusStrs[0]);
        focus[1] = Float.parseFloat(focusStrs[1]);
        focus[2] = Float.parseFloat(focusStrs[2]);
        double[] focusd = new double[3];
        focusd[0] = focus[0];
        focusd[1] = focus[1];
        focusd[2] = focus[2];
        double focalLength = Double.parseDouble(cmd.getOptionValue("flen"));
        // sensor is two comma-separated numbers, width first and height second.
        String[] sensorStrs = cmd.getOptionValue("sensor").split(",");
        double[] sensorDims = new double[2];
        sensorDims[0] = Double.parseDouble(sensorStrs[0]);
        sensorDims[1] = Double.parseDouble(sensorStrs[1]);
        double finalImageWidth = Double.parseDouble(cmd.getOptionValue("width"));
        double finalImageHeight = finalImageWidth * sensorDims[1] / sensorDims[0];
        double sensorWidth = sensorDims[0];
        double sensorHeight = sensorDims[1];
        boolean cropRoads = true;
        // The mode comes from projmode: perspective and birdseye share the projector and plane
        // croppers, with birdseye turning off cropping and projection; panorect installs a
        // cylindrical projector and no croppers; any other value, null included, prints a message
        // and ends the process with exit code 1.
        String projectionMode = cmd.getOptionValue("projmode");
        if ("perspective".equals(projectionMode) || "birdseye".equals(projectionMode)) {
            double xScaler = finalImageWidth / sensorDims[0];
            double yScaler = finalImageHeight / sensorDims[1];
            IProjector proj = new PerspectiveProjector(xScaler * focalLength, (-yScaler) * focalLength, xScaler
                * sensorWidth / 2.0, yScaler * sensorHeight / 2.0);
            setProjector(proj);

            RealMatrix boundingPlanes = getViewBoundingPlanes(focusd, focalLength, sensorWidth, sensorHeight);
            List<ICropper> croppers = PlaneCropper.constructPlaneCroppers(boundingPlanes);
            setCroppers(croppers);

            cropRoads = ("birdseye".equals(projectionMode)) ? false : true;
        }
        else if ("panorect".equals(projectionMode)) {
            double radius = focalLength;
            // The cylinder radius is the focal length, and the X scaler spreads one full turn of
            // circumference 2πr over the output width: radius 0.05 and width 800 give about
            // 2546.5. The Y scaler maps sensor height to output height.
            double xScaler = finalImageWidth / (2 * Math.PI * radius);
            double yScaler = finalImageHeight / sensorHeight;
            // As in the perspective case, Y is scaled by a negated factor, and the offset is half
            // the output height.
            IProjector proj = new CylindricalProjector(radius, xScaler, -yScaler, 0.0, finalImageHeight / 2.0);
            setProjector(proj);

            double tempRot = Math.atan(2 * radius / sensorHeight);
            List<ICropper> croppers = new ArrayList<ICropper>();
            setCroppers(croppers);
        }
        else {
            System.err.println("Sorry, projection mode " + projectionMode + " is not supported.");
            System.exit(1);
        }
        double viewTiltAngle;
        String viewTiltAngleStr = cmd.getOptionValue("viewtilt");
        viewTiltAngle = Double.parseDouble(viewTiltAngleStr);
        viewTiltAngle = Math.PI * viewTiltAngle / 180;
        Vector3D planeNormal = new Vector3D(0f, 1f, 0f);
        ArrayList<ArrayList<SVGPath3D>> pathLists = new ArrayList<ArrayList<SVGPath3D>>();
        if (pathWorkers != null) {
            for (APathProcessor pathWorker : pathWorkers) {
                ArrayList<SVGPath3D> list = (ArrayList<SVGPath3D>) pathWorker.getPaths(rotDeg, focus[0], focus[2]);
                pathLists.add(list);
            }
        }
        ArrayList<ArrayList<SVGPolygon3D>> polyLists = new ArrayList<ArrayList<SVGPolygon3D>>();
        if (polyWorkers != null) {
            for (APolygonProcessor polyWorker : polyWorkers) {
                ArrayList<SVGPolygon3D> list = (ArrayList<SVGPolygon3D>) polyWorker.getPolygons(rotDeg, focus[0],
                    focus[2]);
                polyLists.add(list);
            }
        }
        RealMatrix trans = new RealMatrixImpl(new double[][] { { 1, 0, 0, -focus[0] }, { 0, 1, 0, -focus[1] },
            { 0, 0, 1, -focus[2] }, { 0, 0, 0, 1 } });
        trans = trans.inverse();
        Rotation rotationOrientation = new Rotation(new Vector3D(0, 1, 0), rotateRad);
        Rotation rotationView = new Rotation(new Vector3D(1, 0, 0), viewTiltAngle);
        Rotation rotation = rotationView.applyTo(rotationOrientation);
        // Only the tilt turns the ground normal, since the heading about Y leaves (0, 1, 0)
        // unchanged.
        planeNormal = rotationView.applyTo(planeNormal);
        SVGPath3D path = null;
        int numPaths = 0;
        for (List<SVGPath3D> pathList : pathLists) {
            for (int i = 0, pathListSize = pathList.size(); i < pathListSize; i++) {
                path = (SVGPath3D) pathList.get(i);
                path.minusFocusPoint(focus);
                path.rotate(rotation);
                path.plusFocusPoint(focus);
                numPaths++;
            }
        }
        SVGPolygon3D poly = null;
        int numPolys = 0;
        for (List<SVGPolygon3D> polyList : polyLists) {
            for (int i = 0, polyListSize = polyList.size(); i < polyListSize; i++) {
                poly = (SVGPolygon3D) polyList.get(i);
                poly.minusFocusPoint(focus);
                poly.rotate(rotation);
                poly.plusFocusPoint(focus);
                numPolys++;
            }
        }
        long t_crop1 = Calendar.getInstance().getTimeInMillis();
        ArrayList<ArrayList<SVGPolygon3D>> roadPolygons = new ArrayList<ArrayList<SVGPolygon3D>>(pathLists.size());
        ArrayList<SVGPath3D> pathList = null;
        ArrayList<SVGPolygon3D> polyList = null;
        for (int i = 0, pathListsSize = pathLists.size(); i < pathListsSize; i++) {
            pathList = pathLists.get(i);
            polyList = new ArrayList<SVGPolygon3D>(pathList.size());
            for (SVGPath3D svgPath : pathList) {
                // Paths become polygons with the tilted normal, and the road lists are appended
                // after the worker polygon lists.
                SVGPolygon3D pathPolygon = svgPath.toSVGPolygon3D(planeNormal);
                polyList.add(pathPolygon);
                numPolys++;
            }
            roadPolygons.add(polyList);
        }
        polyLists.addAll(roadPolygons);
        long t_crop2 = Calendar.getInstance().getTimeInMillis();
        Date timecheck = new Date((long) (t_crop2 - t_crop1));
        Log.d("transform", "  road 2 polygons: " + timecheck.getMinutes() + ":" + timecheck.getSeconds() + ":"
            + timecheck.getTime() % 1000);

        // /////////////////////////////////////////////////
        // Clip the path and poly to perspective coordinates
        // /////////////////////////////////////////////////

        long t1 = Calendar.getInstance().getTimeInMillis();
        Date timecheck1 = new Date((long) (t1 - t0));
        Log.d("transform", "  Before Crop: " + timecheck1.getMinutes() + ":" + timecheck1.getSeconds() + ":"
            + timecheck1.getTime() % 1000);

        // Clipping covers worker polygons and road polygons alike; each list is replaced by the
        // polygons that remain non-degenerate after all croppers.
        if (cropRoads) {
            numPaths = 0;  // reuse numPaths variable for cropped roads
            numPolys = 0;  // reuse numPolys variable for cropped polygons
            for (int i = 0, polyListsSize = polyLists.size(); i < polyListsSize; i++) {
                polyList = polyLists.get(i);
                // Crop them for the current croppers
                polyList = cropSvgPolygons(polyList, croppers);

                // Reset original polyList as cropped polyList
                polyLists.set(i, polyList);
                numPolys += polyList.size();
            }
        }

        long t2 = Calendar.getInstance().getTimeInMillis();
        Date timecheck2 = new Date((long) (t2 - t1));
        Log.d("transform", "  After Crop: " + timecheck2.getMinutes() + ":" + timecheck2.getSeconds() + ":"
            + timecheck2.getTime() % 1000);
        // The two empty placeholders fill HO_3DPOLYGON_IND and HO_3DPATH_IND, so the results added
        // at the end sit at HO_2DPOLYGON_IND and HO_2DPATH_IND.
        if (hackedOut != null) {
            hackedOut.clear();
            ArrayList<SVGPolygon3D> argSvgPolygons = new ArrayList<SVGPolygon3D>();
            hackedOut.add(argSvgPolygons);
            List<SVGPath3D> argSvgPaths = new ArrayList<SVGPath3D>();
            hackedOut.add(argSvgPaths);
        }
        // Flattening
        SVGPolygon3D oldPoly, persPoly;
        int numPolygons = 0;
        // allPolys is the destination for all flattened SVGPolygon
        ArrayList<SVGPolygon3D> allPolys = new ArrayList<SVGPolygon3D>(numPolys);
        for (ArrayList<SVGPolygon3D> polyListElement : polyLists) {
            allPolys.addAll(polyListElement);
        }
        long t35 = Calendar.getInstance().getTimeInMillis();
        Date timecheck3 = new Date((long) (t35 - t2));
        Log.d("transform", "  Flatten: " + timecheck3.getMinutes() + ":" + timecheck3.getSeconds() + ":"
            + timecheck3.getTime() % 1000);

        for (int i = 0, allpolysSize = allPolys.size(); i < allpolysSize; i++) {
            oldPoly = (SVGPolygon3D) allPolys.get(i);
            // In this overload the focus is subtracted only when projecting; in birdseye mode the
            // polygons keep world coordinates for the matrix below, which subtracts the focus
            // itself.
            if (cropRoads) {
                oldPoly.minusFocusPoint(focus);
                persPoly = oldPoly.projectTo(projector);
                allPolys.set(i, persPoly);
            }
            numPolygons++;
        }
        long t4 = Calendar.getInstance().getTimeInMillis();
        Date timecheck4 = new Date((long) (t4 - t35));
        Log.d("transform", "  Perspective transform: " + timecheck4.getMinutes() + ":" + timecheck4.getSeconds() + ":"
            + timecheck4.getTime() % 1000);
        if (!cropRoads) {
            // With preMultiply as left multiplication, the combined matrix swaps Y and Z, then
            // maps to (x - fx, fz - z), then adds half the output size. Example: focus (100, 1.5,
            // 200), output 800 by about 533.33 and point (110, 0, 190) give (410, about 276.67,
            // 0), so larger world Z moves up the image.
            RealMatrix transMat = new RealMatrixImpl(new double[][] { { 1, 0, 0, 0 }, { 0, 0, 1, 0 }, { 0, 1, 0, 0 },
                { 0, 0, 0, 1 } });

            transMat = transMat.preMultiply(new RealMatrixImpl(new double[][] { { 1, 0, 0, -focus[0] },
                { 0, -1, 0, focus[2] }, { 0, 0, 1, 0 }, { 0, 0, 0, 1 } }));
            transMat = transMat.preMultiply(new RealMatrixImpl(new double[][] { { 1, 0, 0, finalImageWidth / 2.0 },
                { 0, 1, 0, finalImageHeight / 2.0 }, { 0, 0, 1, 0 }, { 0, 0, 0, 1 } }));
            for (int i = 0; i < allPolys.size(); i++) {
                oldPoly = (SVGPolygon3D) allPolys.get(i);
                persPoly = oldPoly.operatedBy(transMat);
                allPolys.set(i, persPoly);
            }
        }
        if (hackedOut != null) {
            // As in the other overload, index 2 gets a copy of the final polygons and index 3 gets
            // every rotated, uncut path in worker order.
            ArrayList<SVGPolygon3D> argSvgPolygons = new ArrayList<SVGPolygon3D>(allPolys);
            hackedOut.add(argSvgPolygons);
            List<SVGPath3D> argSvgPaths = new ArrayList<SVGPath3D>(numPaths);
            for (List<SVGPath3D> pathListElement : pathLists) {
                argSvgPaths.addAll(pathListElement);
            }
            hackedOut.add(argSvgPaths);
            // The Document return is null here and in every other case; callers read hackedOut.
            return null;
        }
        return null;
    }

    /**
     * Appends one SVG polygon element per polygon to g, in list order, and optionally a text
     * element carrying each polygon's name.
     */
    private void writePolygons(List<SVGPolygon3D> polyList, Document writeMe, Element g, boolean writeNames) {
        Element polygonElem, textElem;
        List<Element> textElems = new ArrayList<Element>(polyList.size());
        int k = 0;
        for (SVGPolygon3D svgPolygon : polyList) {
            polygonElem = writeMe.createElementNS(svgNS, "polygon");
            if (debug) {
                // k advances only while debug is on.
                System.out.println(k++ + " " + svgPolygon.numVertices());
            }
            // setElement fills the polygon element through an IdentityProjector; the name text
            // below reads cmx and cmy from that element, so this call must come first.
            svgPolygon.setElement(polygonElem, new IdentityProjector());
            g.appendChild(polygonElem);

            if (writeNames) {
                textElem = writeMe.createElementNS(svgNS, "text");
                textElem.setAttribute("x", polygonElem.getAttribute("cmx"));
                textElem.setAttribute("y", polygonElem.getAttribute("cmy"));
                textElem.setTextContent(svgPolygon.getName());
                textElems.add(textElem);
            }
        }
        if (writeNames) {
            // appending all text elements after all polygons to ensure z order
            for (Element textElemBis : textElems) {
                g.appendChild(textElemBis);
            }
        }
    }

    /**
     * Writes one text element for each entry that LabelCleaner.clean returns for the polygons, and
     * a straight leader line for each entry that has a signpost.
     */
    private void writeLabels(List<SVGPolygon3D> polyList, Document writeMe, Element g) {
        Element textElem, pathElem;
        List<LabelEntry> entries = LabelCleaner.clean(polyList);
        List<Element> textElems = new ArrayList<Element>(entries.size());
        List<Element> pathElems = new ArrayList<Element>(entries.size());
        for (LabelEntry entry : entries) {
            textElem = writeMe.createElementNS(svgNS, "text");
            Vector3D center = entry.getCenter();
            // Coordinates use Java's default double formatting: 12.5 becomes "12.5" and 10 becomes
            // "10.0".
            textElem.setAttribute("x", center.getX() + "");
            textElem.setAttribute("y", center.getY() + "");

            textElem.setTextContent(entry.getLabel());
            textElems.add(textElem);
            SingletonMap signpost = entry.getSignpost();
            if (signpost != null) {
                pathElem = writeMe.createElementNS(svgNS, "path");
                // The signpost holds the line's start as its key and its end as its value; both
                // must be Vector3D or the cast throws ClassCastException.
                Vector3D signStart = (Vector3D) signpost.getKey();
                Vector3D signFinish = (Vector3D) signpost.getValue();

                // Example: start (10, 20) and end (30, 40) give d = "M 10.0 20.0 L 30.0 40.0", a
                // single straight segment.
                String dStr = "M " + signStart.getX() + " " + signStart.getY() + " L " + signFinish.getX() + " "
                    + signFinish.getY();
                pathElem.setAttribute("d", dStr);
                pathElem.setAttribute("stroke", "black");
                pathElem.setAttribute("stroke-width", "1");
                pathElems.add(pathElem);
            }
        }
        // All lines are appended before any text, so in SVG painting order the labels are drawn
        // over the leader lines.
        for (Element pathElemBis : pathElems) {
            g.appendChild(pathElemBis);
        }
        for (Element textElemBis : textElems) {
            g.appendChild(textElemBis);
        }
    }
}
