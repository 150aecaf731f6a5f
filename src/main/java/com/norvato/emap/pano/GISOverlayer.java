/*
 * Projects the stored road, POI and building data into screen space for the current compass
 * heading, tilt and camera model, then paints the result as coloured shapes with text labels onto
 * a surface. The orientation sensor listener updates the heading and triggers a redraw, which
 * locks the surface canvas, runs doProjects and hands the projected polygons to renderSVG.
 * renderSVG sorts the polygons by their "tag" property and draws roads, then buildings, then POIs.
 * setGISData, which the constructor calls, and setIntrict must both run before any draw, because
 * projection reads the folders, location and sensorDim.
 */
package com.norvato.emap.pano;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.SurfaceHolder;

import com.norvato.emap.pano.transform.SVGTransformer;
import com.norvato.emap.pano.transform.svg3d.APathProcessor;
import com.norvato.emap.pano.transform.svg3d.APolygonProcessor;
import com.norvato.emap.pano.transform.svg3d.SVGPolygon3D;
import com.norvato.emap.sdo.GeoObjFolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.math.geometry.Vector3D;

public class GISOverlayer {
	private static final String TAG = "PANO COMPASS";
	private SensorManager mSensorManager;

	/**
	 * Source data for projection; doProjects rebuilds both worker lists from these folders on
	 * every call.
	 */
	private GeoObjFolder RoadFolder, PoiFolder, BuildingFolder;
	private ArrayList<APathProcessor> pathWorkers = null;
	private ArrayList<APolygonProcessor> polyWorkers = null;

	private double currentTilt = 0;
	private double currentAngle;
	/**
	 * Rotation in degrees sent to the transformer on the last projection, stored after each
	 * transform.
	 */
	private double lastAngle;
	private double lastTilt = 0;
	private double[] sensorDim;
	private double focusLen;
	private double[] location;
	private SurfaceHolder holder;

	private float[] mValues;
	private int outputHeight = 0;

	private int poiColor = Color.BLUE;
	private int roadColor = Color.YELLOW;
	private int buildingColor = Color.rgb(204, 153, 102);

	/**
	 * Registers the orientation listener only when a sensor manager is given, so a null manager
	 * yields an overlay that redraws only on explicit calls.
	 */
	public GISOverlayer(SensorManager sensorManager, SurfaceHolder surfaceHolder,
			GeoObjFolder roadFolder, GeoObjFolder poiFolder, GeoObjFolder buildingFolder) {
		holder = surfaceHolder;

		if (sensorManager != null) {
			mSensorManager = sensorManager;
			mSensorManager.registerListener(mListener, SensorManager.SENSOR_ORIENTATION,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		setGISData(roadFolder, poiFolder, buildingFolder);
	}

	private final SensorListener mListener = new SensorListener() {
		public void onSensorChanged(int sensor, float[] values) {
			Log.d(TAG, "sensorChanged (" + values[0] + ", " + values[1] + ", " + values[2] + ")");

			mValues = values;

			// Redraws only when the azimuth has moved more than 5 degrees from the last drawn
			// heading, for example 100 to 104 is ignored but 100 to 106 redraws; currentAngle
			// changes only on a redraw, so small steps add up until they pass the threshold.
			if (Math.abs(currentAngle - mValues[0]) > 5) {
				currentAngle = mValues[0];
				doDraw();
			}
		}

		public void onAccuracyChanged(int sensor, int accuracy) {
		}
	};

	/**
	 * Draws onto a canvas the caller supplies and owns, so no locking or posting happens here;
	 * height drives the projected output width.
	 */
	public void doDraw(Canvas canvas) {
		if (pathWorkers == null || polyWorkers == null) {
			return;
		}

		if (canvas != null) {
			int height = canvas.getHeight();

			ArrayList<SVGPolygon3D> toDraw = doProjects(true, height);

			renderSVG(canvas, toDraw);
		}
	}

	public void doDraw() {
		if (holder == null || pathWorkers == null || polyWorkers == null) {
			return;
		}

		// lockCanvas can return null when the surface is not ready, in which case nothing is drawn
		// and nothing is unlocked.
		Canvas canvas = holder.lockCanvas();
		if (canvas != null) {
			int height = canvas.getHeight();

			ArrayList<SVGPolygon3D> toDraw = doProjects(true, height);

			renderSVG(canvas, toDraw);
			// Posting only after a successful lock keeps each lock paired with one unlock.
			holder.unlockCanvasAndPost(canvas);
		}
	}

	private void renderSVG(Canvas canvas, ArrayList<SVGPolygon3D> polygons) {
		Paint p = new Paint();

		Hashtable<String, ArrayList<SVGPolygon3D>> typedPolygons = filterType(polygons);

		// Drawing order sets stacking: roads lie at the bottom, buildings over them and POIs on
		// top; filterType always supplies all three lists, so these lookups never return null.
		renderRoad(canvas, typedPolygons.get("road"));
		renderBuilding(canvas, typedPolygons.get("building"));
		renderPOI(canvas, typedPolygons.get("poi"));
	}

	private void renderPOI(Canvas canvas, ArrayList<SVGPolygon3D> poiPolygons) {
		for (SVGPolygon3D p3d : poiPolygons) {
			renderPOI(canvas, p3d);
		}
	}

	/**
	 * Builds a closed outline from the projected vertices, tracking their screen bounding box for
	 * label placement; needs at least one vertex, since firstPoint stays null otherwise.
	 */
	private void renderPOI(Canvas canvas, SVGPolygon3D poiPolygon) {
		Paint p = new Paint();
		Vector3D[] vertices = poiPolygon.getVerticesArray();

		Path path = new Path();
		int i = 0;
		double top = Double.MAX_VALUE;
		double bottom = -Double.MAX_VALUE;
		double left = Double.MAX_VALUE;
		double right = -Double.MAX_VALUE;

		Point firstPoint = null;
		for (Vector3D v : vertices) {

			if (i == 0) {
				// Every vertex is drawn 5 pixels above its projected position, while the bounding
				// box uses the unshifted coordinates.
				path.moveTo((int) v.getX(), (int) (v.getY() - 5));
				firstPoint = new Point((int) v.getX(), (int) v.getY() - 5);
				i++;
			} else {
				path.lineTo((int) v.getX(), (int) (v.getY() - 5));
				i++;
			}

			if (v.getY() > bottom)
				bottom = v.getY();
			if (v.getY() < top)
				top = v.getY();
			if (v.getX() < left)
				left = v.getX();
			if (v.getX() > right)
				right = v.getX();
		}
		path.lineTo(firstPoint.x, firstPoint.y);

		p.setColor(poiColor);
		p.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, p);

		p.reset();
		p.setColor(Color.RED);
		p.setStrokeWidth(2);
		p.setStyle(Paint.Style.STROKE);
		// The same path is drawn twice, first blue filled and then with a 2 pixel red outline.
		canvas.drawPath(path, p);

		// Text Display Part

		String name = poiPolygon.getProps().getProperty("name");
		if (name != null) {
			// Returns the name as is.
			name = convertBig5toUTF8(name);

			Paint p1 = new Paint();
			p1.setTextAlign(Paint.Align.LEFT);
			p1.setTextSize(20);

			// Get the width and the height of the texts
			Rect bounds = new Rect();
			float widths[] = new float[name.length()];
			p1.getTextWidths(name, 0, name.length(), widths);
			float textwidth = p1.measureText(name, 0, name.length());

			p1.getTextBounds(name, 0, name.length(), bounds);
			float textheight = bounds.height();

			// Set the location of the text
			int centerX = (int) (left + right) / 2;
			// The label sits above the shape: its box is placed one pixel plus the text height
			// above the topmost vertex, centred on the box's horizontal middle, for example left
			// 100, right 200 and text width 60 give x 120.
			int centery = (int) (top - 1 - textheight);
			float xlocation = centerX - textwidth / 2;
			int ylocation = centery;

			p1.setColor(Color.WHITE);
			p1.setAlpha(190);
			// getTextBounds reports bounds relative to the baseline origin, so adding the computed
			// x and y moves the rectangle to the label position; the x range is widened by one
			// pixel on each side.
			bounds.set(bounds.left + (int) xlocation - 1, bounds.top + ylocation,
					bounds.right + 1 + (int) xlocation, bounds.bottom + ylocation);
			canvas.drawRect(bounds, p1);
			p1.reset(); // Border line
			p1.setStyle(Paint.Style.STROKE);
			p1.setStrokeWidth(2);
			p1.setColor(Color.RED);
			canvas.drawRect(bounds, p1);

			Paint p2 = new Paint();
			p2.setColor(Color.BLACK);
			p2.setTextAlign(Paint.Align.LEFT);
			p2.setTextSize(20);
			p2.setTypeface(Typeface.DEFAULT_BOLD);
			// Text starts at the box bottom as its baseline, one pixel in from the left edge.
			canvas.drawText(name, bounds.left + 1, bounds.bottom, p2);
		}
	}

	private void renderBuilding(Canvas canvas, ArrayList<SVGPolygon3D> buildingPolygons) {
		for (SVGPolygon3D p3d : buildingPolygons) {
			renderBuilding(canvas, p3d);
		}
	}

	/**
	 * Same outline building as renderPOI, but filled and stroked in one translucent pass, with the
	 * label centred on the shape instead of above it.
	 */
	private void renderBuilding(Canvas canvas, SVGPolygon3D buildingPolygon) {
		Paint p = new Paint();
		Vector3D[] vertices = buildingPolygon.getVerticesArray();

		Path path = new Path();
		int i = 0;
		double top = Double.MAX_VALUE;
		double bottom = -Double.MAX_VALUE;
		double left = Double.MAX_VALUE;
		double right = -Double.MAX_VALUE;
		Point firstPoint = null;
		for (Vector3D v : vertices) {

			if (i == 0) {
				path.moveTo((int) v.getX(), (int) (v.getY() - 5));
				firstPoint = new Point((int) v.getX(), (int) v.getY() - 5);
				i++;
			} else {
				path.lineTo((int) v.getX(), (int) (v.getY() - 5));
				i++;
			}
			// Calculate the boundary of a shape

			if (v.getY() > bottom)
				bottom = v.getY();
			if (v.getY() < top)
				top = v.getY();
			if (v.getX() < left)
				left = v.getX();
			if (v.getX() > right)
				right = v.getX();
		}
		path.lineTo(firstPoint.x, firstPoint.y);

		p.setColor(buildingColor);
		p.setAlpha(100);
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawPath(path, p);

		String name = buildingPolygon.getProps().getProperty("name");
		if (name != null) {
			name = convertBig5toUTF8(name);

			Paint p1 = new Paint();
			p1.setTextAlign(Paint.Align.LEFT);
			p1.setTextSize(20);

			// Get the width and the height of the texts
			Rect bounds = new Rect();
			float widths[] = new float[name.length()];
			p1.getTextWidths(name, 0, name.length(), widths);
			float textwidth = p1.measureText(name, 0, name.length());

			p1.getTextBounds(name, 0, name.length(), bounds);
			float textheight = bounds.height();

			// Set the location of the text
			int centerX = (int) (left + right) / 2;
			// Vertical label position is the bounding box middle minus one pixel and the text
			// height, for example top 100, bottom 200 and text height 15 give 134.
			int centery = (int) ((top + bottom) / 2 - 1 - textheight);
			float xlocation = centerX - textwidth / 2;
			int ylocation = centery;

			p1.setColor(Color.WHITE);
			bounds.set(bounds.left + (int) xlocation, bounds.top + ylocation, bounds.right
					+ (int) xlocation, bounds.bottom + ylocation);
			canvas.drawRect(bounds, p1);
			p1.reset(); // Border line
			p1.setStyle(Paint.Style.STROKE);
			p1.setStrokeWidth(2);
			p1.setColor(Color.RED);
			canvas.drawRect(bounds, p1);

			Paint p2 = new Paint();
			p2.setColor(Color.BLACK);
			p2.setTextAlign(Paint.Align.LEFT);
			p2.setTextSize(20);
			canvas.drawText(name, bounds.left, bounds.bottom, p2);
		}
	}

	/**
	 * Fills every road shape, then keeps one polygon per road name so each name is labelled once.
	 */
	private void renderRoad(Canvas canvas, ArrayList<SVGPolygon3D> roadPolygons) {
		// First Step: Draw all shapes
		Hashtable<String, SVGPolygon3D> maxPoly = new Hashtable<String, SVGPolygon3D>();
		for (SVGPolygon3D p3d : roadPolygons) {
			renderRoad(canvas, p3d);

			// Roads without a name property get no label, because Hashtable rejects null keys.
			String roadName = p3d.getProps().getProperty("name");
			if (roadName == null) {
				continue;
			}
			// Among polygons sharing a name, the one whose lowest vertex has the largest y (mbr
			// index 3) wins; on a tie the first one seen stays.
			if (maxPoly.containsKey(roadName)) {
				float[] mbr1 = getPolygonMBR(p3d);
				float[] mbr2 = getPolygonMBR((SVGPolygon3D) maxPoly.get(roadName));

				float shape1 = mbr1[3];
				float shape2 = mbr2[3];

				if (shape1 > shape2) {
					maxPoly.remove(roadName);
					maxPoly.put(roadName, p3d); // Store bigger one only
				}
			} else {
				maxPoly.put(roadName, p3d);
			}
		}
		// Second Step: Draw road Tag
		SVGPolygon3D[] tagArray = new SVGPolygon3D[maxPoly.size()];
		// Converts the kept polygons to an array; an empty map yields an empty array, so no labels
		// are drawn.
		SVGPolygon3D[] tagPolys = maxPoly.values().toArray(tagArray);

		if (tagPolys != null) {
			renderRoadTag(canvas, tagPolys);
		}
	}

	public double getCurrentAngle() {
		return currentAngle;
	}

	public void setCurrentAngle(double ca) {
		currentAngle = ca;
	}

	/**
	 * Labels each chosen road at the mean of its vertices, keeping the white box horizontally
	 * inside the canvas.
	 */
	private void renderRoadTag(Canvas canvas, SVGPolygon3D[] tagPolys) {
		Paint p = new Paint();

		for (SVGPolygon3D poly : tagPolys) {
			float[] centerxy = getCenter(poly);
			String roadName = poly.getProps().getProperty("name");

			p.setTextAlign(Paint.Align.LEFT);
			p.setTextSize(20);

			// Get the width and the height of the texts
			Rect bounds = new Rect();
			float widths[] = new float[roadName.length()];
			p.getTextWidths(roadName, 0, roadName.length(), widths);

			float textwidth = p.measureText(roadName, 0, roadName.length());

			p.getTextBounds(roadName, 0, roadName.length(), bounds);
			float textheight = bounds.height();

			// Set the location of the text
			int centerX = (int) centerxy[0];
			float xlocation = centerX - textwidth / 2;
			// Vertical offset centres the text on the vertex mean, one pixel higher.
			int ylocation = (int) (centerxy[1] - textheight / 2 - 1);

			p.setColor(Color.WHITE);
			bounds.set(bounds.left + (int) xlocation, bounds.top + ylocation, bounds.right
					+ (int) xlocation, bounds.bottom + ylocation);

			// Determine if exist collision with canvas right boundary
			if (bounds.right >= canvas.getWidth()) {
				// Shifts the box left by its overflow, for example width 480 and right 500 move it
				// by 20 so right equals the width.
				int range = bounds.right - canvas.getWidth();
				bounds.left -= range;
				bounds.right -= range;
			}
			// Determine if exist collision with canvas left boundary
			if (bounds.left < 0) {
				// The left check runs second, so a label wider than the canvas ends up pinned to
				// the left edge.
				int range = bounds.left - 0;
				bounds.left -= range;
				bounds.right -= range;
			}
			canvas.drawRect(bounds, p);

			// Border line
			p.reset();
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(2);
			p.setColor(Color.RED);
			canvas.drawRect(bounds, p);

			// Text
			p = new Paint();
			// The paint is replaced because reset left it in stroke mode.
			p.setColor(Color.BLACK);
			p.setTextAlign(Paint.Align.LEFT);
			p.setTextSize(20);
			canvas.drawText(roadName, bounds.left, bounds.bottom, p);
		}
	}

	/**
	 * Returns the arithmetic mean of the vertex x and y values; with no vertices both become NaN
	 * from dividing zero by zero.
	 */
	private float[] getCenter(SVGPolygon3D poly) {
		float sumx = 0;
		float sumy = 0;
		Vector3D[] array = poly.getVerticesArray();

		for (Vector3D v : array) {
			sumx += v.x;
			sumy += v.y;
		}

		int pointNumbers = array.length;
		float[] coords = new float[] { sumx / (float) pointNumbers, sumy / (float) pointNumbers };
		return coords;
	}

	/**
	 * Returns the screen bounding box as {left, top, right, bottom}, where top is the smallest y
	 * and bottom the largest.
	 */
	private float[] getPolygonMBR(SVGPolygon3D poly) {
		float right = -Float.MAX_VALUE;
		float bottom = -Float.MAX_VALUE;
		float left = Float.MAX_VALUE;
		float top = Float.MAX_VALUE;

		Vector3D[] array = poly.getVerticesArray();

		for (Vector3D v : array) {
			if (v.x < left)
				left = v.x;
			if (v.x > right)
				right = v.x;
			if (v.y < top)
				top = v.y;
			if (v.y > bottom)
				bottom = v.y;
		}
		float[] coords = new float[] { left, top, right, bottom };
		return coords;
	}

	private String convertBig5toUTF8(String big5Str) {
		String output = big5Str;
		return output;
	}

	/**
	 * Fills the road outline in translucent yellow with no border or bounding box; like the other
	 * shape builders, it requires at least one vertex.
	 */
	private void renderRoad(Canvas canvas, SVGPolygon3D roadPolygon) {
		Paint p = new Paint();
		Vector3D[] vertices = roadPolygon.getVerticesArray();

		Path path = new Path();
		int i = 0;
		Point firstPoint = null;
		for (Vector3D v : vertices) {
			if (i == 0) {
				path.moveTo((int) v.getX(), (int) (v.getY() - 5));
				firstPoint = new Point((int) v.getX(), (int) v.getY() - 5);
				i++;
			} else {
				path.lineTo((int) v.getX(), (int) (v.getY() - 5));
				i++;
			}
		}
		path.lineTo(firstPoint.x, firstPoint.y);

		p.setColor(roadColor);
		p.setAlpha(150);
		p.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, p);
	}

	/**
	 * Polygons without a "tag" count as roads, and any other unrecognised tag is dropped from
	 * drawing.
	 */
	private Hashtable<String, ArrayList<SVGPolygon3D>> filterType(List<SVGPolygon3D> allpolygons) {
		Hashtable<String, ArrayList<SVGPolygon3D>> output = new Hashtable<String, ArrayList<SVGPolygon3D>>();
		ArrayList<SVGPolygon3D> pois = new ArrayList<SVGPolygon3D>();
		ArrayList<SVGPolygon3D> buildings = new ArrayList<SVGPolygon3D>();
		ArrayList<SVGPolygon3D> roads = new ArrayList<SVGPolygon3D>();

		for (SVGPolygon3D p3d : allpolygons) {
			String tag = p3d.getProps().getProperty("tag");

			if (tag == null) {
				roads.add(p3d);
			} else if (tag.equals("road")) {
				roads.add(p3d);
			} else if (tag.equals("poi")) {
				pois.add(p3d);
			} else if (tag.equals("building")) {
				buildings.add(p3d);
			}
		}

		// All three keys are always present, even with empty lists.
		output.put("road", roads);
		output.put("poi", pois);
		output.put("building", buildings);
		return output;
	}

	/**
	 * Keeps the given arrays themselves, so setFocusHeight writes into the caller's focusCoord
	 * array; location holds three values and sensor_size two, as doProjects reads them.
	 */
	public void setIntrict(double focalLength, double[] sensor_size, double[] focusCoord) {
		sensorDim = sensor_size;
		focusLen = focalLength;
		location = focusCoord;
	}

	public void setSensorDim(double width, double height) {
		sensorDim = new double[] { width, height };
	}

	/**
	 * Builds both worker lists in perspective mode; doDraw and the focus setters do nothing while
	 * either list is null.
	 */
	public void setGISData(GeoObjFolder roadFolder, GeoObjFolder poiFolder,
			GeoObjFolder buildingFolder) {
		RoadFolder = roadFolder;
		PoiFolder = poiFolder;
		BuildingFolder = buildingFolder;
		pathWorkers = APathProcessor.getPathWorkers(RoadFolder, "perspective", null);
		polyWorkers = (ArrayList) APolygonProcessor.getPolygonWorkers(PoiFolder, BuildingFolder,
				"perspective", null);
	}

	/**
	 * Changes the second focus coordinate used by the next projection; ignored before data is set
	 * or after release.
	 */
	public void setFocusHeight(double height) {
		if (pathWorkers == null || polyWorkers == null) {
			return;
		}
		location[1] = height;
	}

	public void setFocusTilt(double tilt) {
		if (pathWorkers == null || polyWorkers == null) {
			return;
		}
		currentTilt = tilt;
	}

	/**
	 * Rebuilds the workers, builds command-style arguments from the current heading, tilt, focus,
	 * focal length and sensor size, and runs the transformer, which fills hackedOut with result
	 * lists; index 2 holds the projected polygons returned for drawing.
	 */
	protected ArrayList<SVGPolygon3D> doProjects(boolean perspective, int height) {
		ArrayList<Object> pts_rotated = new ArrayList<Object>();
		ArrayList<Point> pts_focusProjected = new ArrayList<Point>();
		ArrayList<SVGPolygon3D> polys_rotated = new ArrayList<SVGPolygon3D>();
		ArrayList<SVGPolygon3D> polys_focusProjected = new ArrayList<SVGPolygon3D>();
		// Filled by the transformer with the projected results
		ArrayList<Object> hackedOut = new ArrayList<Object>();
		SVGTransformer transformer;

		pathWorkers = APathProcessor.getPathWorkers(RoadFolder, "perspective", null);
		polyWorkers = (ArrayList) APolygonProcessor.getPolygonWorkers(PoiFolder, BuildingFolder,
				"perspective", null);

		if (pathWorkers != null && polyWorkers != null) {
			transformer = new SVGTransformer();

			// Converts the heading into a clockwise rotation in 0..360, for example heading 90
			// gives 270 and heading 0 gives 360.
			double rotdeg = 360 - currentAngle;
			if (rotdeg > 360) {
				rotdeg = rotdeg - 360;
			}
			if (rotdeg < 0) {
				rotdeg = rotdeg + 360;
			}

			double turnDegree = rotdeg - lastAngle;
			if (turnDegree > 360) {
				turnDegree = turnDegree - 360;
			}
			if (turnDegree < 0) {
				turnDegree = turnDegree + 360;
			}

			double tiltDegree = currentTilt - lastTilt;

			String proj_mode;
			if (perspective) {
				proj_mode = "perspective";
			} else {
				proj_mode = "birdseye";
			}

			String tilt_deg = currentTilt + "";
			String mpFocus = location[0] + "," + location[1] + "," + location[2];
			String sensorDim = this.sensorDim[0] + "," + this.sensorDim[1];

			// Output width keeps the sensor aspect ratio, for example height 480 with a 0.0236 by
			// 0.0158 sensor gives 716.
			int width = (int) (height * this.sensorDim[0] / this.sensorDim[1]);

			String requestParams[] = { "-projmode", proj_mode, "-rotdeg", rotdeg + "", "-viewtilt",
					tilt_deg + "", "-focus", mpFocus, "-flen", focusLen + "", "-sensor", sensorDim,
					"-width", width + "" };
			long tic = Calendar.getInstance().getTimeInMillis();
			// Elapsed time around the transform is logged as minutes and seconds of a Date built
			// from the millisecond difference.
			transformer.transform(pathWorkers, polyWorkers, requestParams, hackedOut);
			long tac = Calendar.getInstance().getTimeInMillis();
			Date elapsedTime = new Date(tac - tic);

			Log.d("", elapsedTime.getMinutes() + ":" + elapsedTime.getSeconds() + "   degree: "
					+ currentAngle + " Tilt: " + tilt_deg);
			// Stored after transforming so the next call compares against what was actually
			// projected.
			lastAngle = rotdeg; // Store current rotation degree
			lastTilt = currentTilt;
		}

		polys_focusProjected = (ArrayList<SVGPolygon3D>) hackedOut.get(2);
		ArrayList pts_conicHorizontalProjected = (ArrayList) hackedOut.get(3);
		ArrayList lines_conicProjected = (ArrayList) hackedOut.get(0);
		ArrayList lines_rotated = (ArrayList) hackedOut.get(1);

		return polys_focusProjected;
	}

	/**
	 * After release both worker lists are null, so draws return early until setGISData runs again,
	 * and the orientation listener stops receiving updates.
	 */
	public void release() {
		if (pathWorkers != null) {
			pathWorkers.clear();
			pathWorkers = null;
		}

		if (polyWorkers != null) {
			polyWorkers.clear();
			polyWorkers = null;
		}

		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mListener);
		}
	}
}
