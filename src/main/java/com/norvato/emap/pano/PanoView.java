/*
 * Shows a horizontal window of a panoramic bitmap and draws map layers (roads, buildings, points
 * of interest) over it, projected for the current view heading. The heading lives in currentAngle.
 * In TOUCH mode a horizontal drag changes it, and in COMPASS mode the orientation sensor does.
 * After each change, doProjects rebuilds the worker lists from the three folders, runs
 * SVGTransformer, and stores polygons in toDraw and road centre paths in roadLinePerspective.
 * onDraw then cuts the scene with PanoCutter, paints those results onto it through renderSVG, and
 * crops or stretches it to the view. setGISData must come before setIntrinsic, because
 * setIntrinsic projects at once and reads the folders and location.
 */
package com.norvato.emap.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;

import com.norvato.emap.pano.transform.SVGTransformer;
import com.norvato.emap.pano.transform.svg3d.APathProcessor;
import com.norvato.emap.pano.transform.svg3d.APolygonProcessor;
import com.norvato.emap.pano.transform.svg3d.SVGPath3D;
import com.norvato.emap.pano.transform.svg3d.SVGPolygon3D;
import com.norvato.emap.sdo.GeoFeature;
import com.norvato.emap.sdo.GeoObjFolder;
import com.norvato.emap.sdo.GeoObject;
import com.norvato.emap.sdo.geometry.GeoPoint;
import com.norvato.emap.sdo.geometry.LineString;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.math.geometry.Vector3D;

public class PanoView extends AbsoluteLayout {
	private static final String TAG = "PANO COMPASS";

	/**
	 * Full panorama; null until a setPanoImage call, and both onDraw and the start of a drag check
	 * it.
	 */
	private Bitmap panoImage;

	private String panoID;

	private double centerAngle;

	private boolean SensorMode = true;

	/**
	 * X of the previous touch sample, -1 before any touch; doMoveEvent needs it above 0, so a drag
	 * that starts at x = 0 never rotates.
	 */
	private int lastMouseX = -1;

	private boolean drag = false;

	/**
	 * Sensor size divided by 1000; only the width/height ratio feeds the pixel width, e.g. 0.0236
	 * / 0.0158 ≈ 1.494 times the view height.
	 */
	private double sensorW = 23.6 / 1000d;

	private double sensorH = 15.8 / 1000d;

	/**
	 * Array form of sensorW/sensorH that the transformer reads, while PanoCutter reads the
	 * scalars; setSensorDim rewrites both so they stay equal.
	 */
	private double[] sensorDim = { sensorW, sensorH };

	/**
	 * Gate for the overlay in onDraw; the up and move handlers set it back to true after
	 * reprojecting.
	 */
	private boolean drawGIS = true;

	private double focusLen = 35 / 1000d;

	private double focusTilt = 0d;

	/**
	 * Three-element focus coordinate set by setIntrinsic; doProjects reads indexes 0 to 2, so it
	 * must be set before any projection, and setFocusHeight writes index 1.
	 */
	private double[] location;

	/**
	 * Built by doProjects; stays null until the first projection, and the touch handlers and the
	 * height and tilt setters reproject only once both worker lists exist.
	 */
	private ArrayList<APathProcessor> pathWorkers;

	private ArrayList<APolygonProcessor> polyWorkers;

	/**
	 * Polygons from the last projection, in scene-bitmap pixels; renderSVG sorts them by their
	 * "tag" property.
	 */
	private ArrayList<SVGPolygon3D> toDraw = new ArrayList<SVGPolygon3D>();

	private GeoObjFolder RoadFolder;

	private GeoObjFolder PoiFolder;

	private GeoObjFolder BuildingFolder;

	/**
	 * View heading in degrees; the drag code keeps it in [0, 360), while the compass handler
	 * copies the sensor reading straight in.
	 */
	private double currentAngle;

	/**
	 * Projected road paths from the last transformPath call; road names are drawn along them, and
	 * the polygons in toDraw are not used for that.
	 */
	private ArrayList<SVGPath3D> roadLinePerspective = new ArrayList<SVGPath3D>();

	private boolean birdViewOpen = true;

	/**
	 * When true, renderSVG first fills the scene dark gray and the polygon renderers skip their
	 * 5-pixel upward shift.
	 */
	private boolean BirdEyeViewAll = false;

	private int poiColor = Color.BLUE;

	private int roadColor = Color.YELLOW;

	private int buildingColor = Color.rgb(204, 153, 102);

	/**
	 * Read on attach and detach to decide on sensor registration, and by the touch and sensor
	 * handlers to decide who may change the heading.
	 */
	private RotateMode rotateMode = RotateMode.TOUCH;

	private final int minWidth = 300, minHeight = 300;

	/**
	 * Query angle of the previous successful projection, stored at the end of doProjects.
	 */
	private double lastAngle = 0d;

	public static enum RotateMode {

		TOUCH, COMPASS

	};

	private SensorManager mSensorManager;

	/**
	 * Last values from the legacy orientation sensor; index 0 is the azimuth in degrees, which the
	 * compass mode uses as the heading.
	 */
	private float[] mValues;

	public PanoView(Context context) {
		super(context);
		this.setBackgroundColor(Color.WHITE);
		this.setMinimumWidth(minWidth);
		this.setMinimumHeight(minHeight);
		// The sensor manager is fetched in both constructors so that onAttachedToWindow can
		// register at once.
		this.mSensorManager = (SensorManager) this.getContext()
				.getSystemService(getContext().SENSOR_SERVICE);
		init();
	}

	public PanoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setBackgroundColor(Color.WHITE);
		this.mSensorManager = (SensorManager) this.getContext()
				.getSystemService(getContext().SENSOR_SERVICE);
		this.setMinimumWidth(minWidth);
		this.setMinimumHeight(minHeight);
		init();
	}

	private void init() {
	}

	/**
	 * Registers the orientation listener at game rate only in COMPASS mode; onDetachedFromWindow
	 * makes the matching unregister call.
	 */
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		android.util.Log.d(TAG, "onResume");
		if (this.rotateMode == RotateMode.COMPASS)
			mSensorManager.registerListener(mListener,
					SensorManager.SENSOR_ORIENTATION,
					SensorManager.SENSOR_DELAY_GAME);
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		android.util.Log.d(TAG, "onStop");
		if (this.rotateMode == RotateMode.COMPASS)
			mSensorManager.unregisterListener(mListener);
	}

	/**
	 * Sets the heading to CenterAngle minus 180, wrapped once: 90 gives -90 and then 270, and 200
	 * gives 20. A single wrap keeps the result in [0, 360) for any CenterAngle in [0, 540).
	 */
	public void setPanoImage(String PanoID, Bitmap PANO, double CenterAngle) {
		this.panoImage = PANO;
		this.panoID = PanoID;
		this.centerAngle = CenterAngle;
		this.currentAngle = CenterAngle - 180d;
		if (this.currentAngle < 0d) {
			this.currentAngle += 360d;
		}
		this.invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * The scene bitmap's height follows the measured height, so a resize needs a fresh cut and
	 * redraw.
	 */
	@Override
	protected void onSizeChanged(int width, int height, int oldwidth,
			int oldheight) {
		super.onSizeChanged(width, height, oldwidth, oldheight);
		this.invalidate();
	}

	/**
	 * Each frame builds a new PanoCutter and scene bitmap at the measured height. The overlay is
	 * drawn into that bitmap, so overlay coordinates are scene pixels, not view pixels. Only then
	 * is the result mapped onto the view. The blue fill stays visible when no image is loaded.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		canvas.drawColor(Color.BLUE);

		if (this.panoImage != null) {
			PanoCutter pc = new PanoCutter(panoImage, centerAngle, sensorW,
					sensorH);
			Bitmap temp = pc.getPanoScene(currentAngle, this.getMeasuredHeight());

			Canvas c = new Canvas(temp);

			// The worker lists are null until doProjects has run once, so no overlay appears
			// before setIntrinsic.
			if (this.drawGIS && this.pathWorkers != null
					&& this.polyWorkers != null && toDraw != null) {
				this.renderSVG(c, toDraw);// draw GIS layers onto the scene
			}

			// A scene wider than the view is cropped to its centre. For example, a scene 896 wide
			// in a view 480 wide gives startX = 448 - 240 = 208, so source columns 208 to 688 are
			// shown.
			if (temp.getWidth() > this.getMeasuredWidth()) {
				int startX = (temp.getWidth() / 2 - this.getMeasuredWidth() / 2);

				Rect src = new Rect(startX, 0,
						startX + this.getMeasuredWidth(), temp.getHeight());
				Rect dst = new Rect(0, 0, this.getMeasuredWidth(), this
						.getMeasuredHeight());
				canvas.drawBitmap(temp, src, dst, paint);
			} else {
				Rect src = new Rect(0, 0, temp.getWidth(), temp.getHeight());
				Rect dst = new Rect(0, 0, this.getMeasuredWidth(), this
						.getMeasuredHeight());
				canvas.drawBitmap(temp, src, dst, paint);
			}
		}
	}

	/**
	 * Returns true for every event so that the view keeps receiving MOVE and UP after DOWN; in
	 * COMPASS mode touches are consumed but ignored.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent evt) {

		if (this.rotateMode == RotateMode.TOUCH) {
			switch (evt.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.doDownEvent(evt);
				break;
			case MotionEvent.ACTION_UP:
				this.doUpEvent(evt);
				break;
			case MotionEvent.ACTION_MOVE:
				this.doMoveEvent(evt);
				break;
			}
		}
		return true;
	}

	/**
	 * Rebuilds the road, point and building workers from the folders on every call, then projects
	 * them for the current heading. transform fills hackedOut, and transformPath gives the road
	 * centre paths. Timing for each stage goes to the log.
	 */
	protected ArrayList<SVGPolygon3D> doProjects(boolean perspective) {
		ArrayList<SVGPolygon3D> polygonsOut = new ArrayList<SVGPolygon3D>();
		ArrayList<Object> linesOut = new ArrayList<Object>();
		ArrayList<SVGPolygon3D> polygonsOut2 = new ArrayList<SVGPolygon3D>();
		ArrayList<Object> linesOut2 = new ArrayList<Object>();
		ArrayList<Object> hackedOut = new ArrayList<Object>();

		long t1 = System.currentTimeMillis();
		pathWorkers = APathProcessor.getPathWorkers(this.RoadFolder,
				"perspective", null);
		long t2 = System.currentTimeMillis();

		polyWorkers = (ArrayList<APolygonProcessor>) APolygonProcessor.getPolygonWorkers(this.PoiFolder,
				this.BuildingFolder, "perspective", null);

		long t3 = System.currentTimeMillis();

		Date span1 = new Date(t2 - t1);
		Date span2 = new Date(t3 - t2);
		Log.d("", "   Convert Road:" + span1.getMinutes() + ":"
				+ span1.getSeconds() + ":" + span1.getTime() % 1000);
		Log.d("", "   Convert Others:" + span2.getMinutes() + ":"
				+ span2.getSeconds() + ":" + span2.getTime() % 1000);
		// Projection runs only when both worker lists were built; the reads of hackedOut below
		// expect transform to have put at least four entries in it.
		if (pathWorkers != null && polyWorkers != null) {

			SVGTransformer transformer = new SVGTransformer();

			// Turns the heading into the rotation the transformer takes. currentAngle 270 gives
			// 90, and 0 gives 360, which the > check leaves as is, so the result lies in (0, 360].
			double queryAngle = 360d - this.currentAngle;
			if (queryAngle > 360d) {
				queryAngle -= 360d;
			}
			if (queryAngle < 0d) {
				queryAngle += 360d;
			}
			// Angle turned since the previous projection, brought into the same range by one wrap
			// each way.
			double qa = queryAngle - lastAngle;
			if (qa > 360d) {
				qa -= 360d;
			}
			if (qa < 0d) {
				qa += 360d;
			}

			String projmode;
			if (perspective)
				projmode = "perspective";
			else
				projmode = "birdseye";
			String viewtilt = "" + this.focusTilt;
			String locationStr = this.location[0] + "," + this.location[1]
					+ "," + this.location[2];
			String sensorDStr = this.sensorDim[0] + "," + this.sensorDim[1];
			// Pixel width of the scene for the current view height and sensor ratio, e.g. 600 ×
			// 0.0236 / 0.0158 ≈ 896.
			int imageWidth = (int) (this.getMeasuredHeight() * this.sensorDim[0] / this.sensorDim[1]);

			// The same projection settings written out as option/value pairs.
			String[] ss = { "-projmode", projmode, "-rotdeg",
					"" + queryAngle, "-viewtilt", viewtilt, "-focus",
					locationStr, "-flen", "" + this.focusLen, "-sensor",
					sensorDStr, "-width", "" + imageWidth };
			long tic = java.util.Calendar.getInstance().getTimeInMillis();

			transformer.transform(pathWorkers, polyWorkers, hackedOut,
					queryAngle, this.location, this.focusLen, this.sensorDim, this.focusTilt, imageWidth);
			long tac = java.util.Calendar.getInstance().getTimeInMillis();

			Date d2 = new Date(tac - tic);

			Log.d("", d2.getMinutes() + ":" + d2.getSeconds() + ":"
					+ d2.getTime() % 1000 + "   degree: " + this.currentAngle);

			// The road workers are built again from RoadFolder, so transformPath gets a newly
			// built set rather than the instances already passed to transform.
			this.pathWorkers = APathProcessor.getPathWorkers(this.RoadFolder,
					"perspective", null);

			ArrayList<SVGPath3D> pathlist = transformer.transformPath(
					this.pathWorkers, queryAngle, this.location, this.focusLen, this.sensorDim, this.focusTilt, imageWidth);

			this.roadLinePerspective = pathlist;

			// Remembered so that the next call can work out qa.
			lastAngle = queryAngle;
		}

		// Layout of hackedOut: index 0 holds 3D lines, 1 holds 2D lines, 2 holds 3D polygons and 3
		// holds 2D polygons; only index 2 is returned.
		polygonsOut = (ArrayList<SVGPolygon3D>) hackedOut.get(2);

		ArrayList<SVGPolygon3D> polygonsOut2D = (ArrayList<SVGPolygon3D>) hackedOut
				.get(3);

		ArrayList<Object> linesOut3D = (ArrayList<Object>) hackedOut
				.get(0);
		ArrayList<Object> linesOut2D = (ArrayList<Object>) hackedOut
				.get(1);
		return polygonsOut;
	}

	/**
	 * Builds three line strings from four fixed points, puts a feature for the first one in a new
	 * folder, and runs both transformer passes at rotation 90 with a width of 876. doDownEvent
	 * calls it at the start of each drag.
	 */
	private void doaTest() {

		GeoPoint v1, v2, v3, v4;

		v1 = new GeoPoint(302565.6, 2770623.0);

		v2 = new GeoPoint(302731.38, 2770579.80);

		v3 = new GeoPoint(302739.34, 2770577.80);

		v4 = new GeoPoint(302917.72, 2770530.50);

		LineString ls1, ls2, ls3;

		ls1 = new LineString(new GeoPoint[] { v1, v2, v3, v4 });

		ls2 = new LineString(new GeoPoint[] { v2, v3 });

		ls3 = new LineString(new GeoPoint[] { v3, v4 });

		GeoObject r1, r2, r3;

		r1 = new GeoObject();
		r1.setGeometry(ls1);
		r1.addAttribute("id", "road1");

		r2 = new GeoObject();
		r1.setGeometry(ls2);
		r1.addAttribute("id", "road2");

		r3 = new GeoObject();
		r1.setGeometry(ls3);
		r1.addAttribute("id", "road3");

		GeoFeature f1, f2, f3;

		f1 = new GeoFeature("road1");
		f1.setGeometry(ls1);

		f2 = new GeoFeature("road2");
		f2.setGeometry(ls2);

		f3 = new GeoFeature("road3");
		f3.setGeometry(ls3);

		GeoObjFolder folder = new GeoObjFolder();
		folder.add(f1);

		ArrayList<APathProcessor> rsp = APathProcessor.getPathWorkers(folder,
				"perspective", null);

		SVGTransformer transformer = new SVGTransformer();

		ArrayList<Object> anotheroutput = new ArrayList<Object>();

		transformer.transform(rsp, null, anotheroutput, 90d, this.location,
				this.focusLen, this.sensorDim, this.focusTilt, 876);

		transformer.transformPath(rsp, 90d, this.location, this.focusLen, this.sensorDim, this.focusTilt, 876);

		for (Object o : anotheroutput) {

		}

	}

	/**
	 * Deep-copies an object graph by serializing it into a byte buffer and reading it back, so
	 * every object reached must be Serializable. After an IOException or ClassNotFoundException it
	 * logs and returns null, and the caller has to cast the result.
	 */
	private Object cloneWorkers(Object source) {
		Object output = null;

		try {
			FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(fbos);
			out.writeObject(source);
			out.flush();
			out.close();

			ObjectInputStream in = new ObjectInputStream(fbos.getInputStream());

			output = in.readObject();
		} catch (IOException e) {
			e.printStackTrace();
			android.util.Log.w("binary Clone", e.toString());
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		}
		return output;
	}

	/**
	 * Ends the drag and reprojects once for the heading where the finger stopped, then redraws
	 * with the overlay on.
	 */
	private void doUpEvent(MotionEvent evt) {

		this.drag = false;
		this.invalidate();

		if (pathWorkers != null && polyWorkers != null) {
			this.toDraw = this.doProjects(!this.BirdEyeViewAll);
		}

		this.drawGIS = true;

		this.drawGIS = true;
		this.invalidate();
	}

	/**
	 * Turns horizontal finger movement into degrees. totalWidth is the on-screen pixel count for a
	 * full 360° turn. For example, a 4000×1000 panorama at view height 500 gives 2000. With a
	 * scene width of 747 (500 × 1.494) stretched into an 800-wide view, it becomes about 2142, and
	 * a 100-pixel drag turns the view by about 16.8°.
	 */
	private void doMoveEvent(MotionEvent evt) {
		if (this.rotateMode == RotateMode.TOUCH && this.drag
				&& this.lastMouseX > 0) {

			double currentX = evt.getX();

			double panoH = this.panoImage.getHeight();
			double panoW = this.panoImage.getWidth();
			double measuredHeight = this.getMeasuredHeight();
			double measuredWidth = this.getMeasuredWidth();
			double imageWidth = measuredHeight
					* (this.sensorDim[0] / this.sensorDim[1]);
			double sceneWidth = panoW / panoH;
			double totalWidth = measuredHeight / panoH * panoW;

			// When the scene is stretched to the view width, each scene pixel covers more screen,
			// so the pixel count for a full turn grows by the same factor.
			if (imageWidth < measuredWidth)
				totalWidth = totalWidth * this.getMeasuredWidth()
						/ imageWidth;
			int moveXpixel = (int) (currentX - lastMouseX);
			double moveAngle = moveXpixel / totalWidth * 360d;
			// A rightward drag (positive delta) lowers the heading, so the picture follows the
			// finger.
			this.currentAngle -= moveAngle;

			// One wrap each way is enough as long as a single move step turns less than a full
			// circle.
			if (this.currentAngle < 0d) {
				this.currentAngle += 360d;
			}
			if (this.currentAngle >= 360d) {
				this.currentAngle -= 360d;
			}

			this.lastMouseX = (int) currentX;
			// Reprojecting on every move keeps the overlay matched to the new heading during the
			// drag.
			if (pathWorkers != null && polyWorkers != null) {

				this.toDraw = this.doProjects(!this.BirdEyeViewAll);
				this.drawGIS = true;
			}
			this.invalidate();
		}
	}

	/**
	 * Starts a drag only when an image is loaded and no drag is active, and records the starting x
	 * for the first move delta.
	 */
	private void doDownEvent(MotionEvent evt) {
		if (this.rotateMode == RotateMode.TOUCH && !this.drag
				&& this.panoImage != null) {
			this.drag = true;
			this.lastMouseX = (int) evt.getX();
			this.doaTest();
		}
	}

	/**
	 * In COMPASS mode each reading triggers a redraw, but it reprojects only when the azimuth
	 * differs from the heading by more than 5°. With heading 100, a reading of 104 only redraws,
	 * while 106 sets the heading to 106 and reprojects. The difference is not wrapped, so 358
	 * against 2 counts as 356.
	 */
	private SensorListener mListener = new SensorListener() {
		public void onSensorChanged(int sensor, float[] values) {

			if (rotateMode == RotateMode.COMPASS) {

				android.util.Log.d(TAG, "sensorChanged (" + values[0] + ", "
						+ values[1] + ", " + values[2] + ")");
				mValues = values;
				if (Math.abs(currentAngle - mValues[0]) > 5d) {
					currentAngle = mValues[0];

					toDraw = doProjects(true);
				}
				invalidate();
			}
		}

		public void onAccuracyChanged(int sensor, int accuracy) {

		}
	};

	/**
	 * Sorts polygons by tag and draws them in the order roads, buildings, points, so later layers
	 * paint over earlier ones. The road step draws only name labels along roadLinePerspective.
	 */
	private void renderSVG(Canvas canvas, ArrayList<SVGPolygon3D> polygons) {
		Paint paint = new Paint();

		if (this.BirdEyeViewAll) {
			canvas.drawColor(Color.DKGRAY);
		}

		Hashtable<String, ArrayList<SVGPolygon3D>> table = filterType(polygons);

		this.renderRoad(canvas, table.get("road"));// draw Road

		this.renderBuilding(canvas, table.get("building"));// draw Building

		this.renderPOI(canvas, table.get("poi"));// draw POI

	}

	/**
	 * The list comes from filterType, which always stores all three keys, so it is never null
	 * there, though it may be empty.
	 */
	private void renderPOI(Canvas canvas, ArrayList<SVGPolygon3D> poiPolygons) {
		for (SVGPolygon3D p3d : poiPolygons) {
			this.renderPOI(canvas, p3d);
		}
	}

	/**
	 * Outlines a point polygon as a closed path, raised 5 pixels outside bird's-eye mode, while
	 * tracking its bounding box in unshifted coordinates. The fill uses poiColor at alpha 50 under
	 * a 2-pixel red stroke. If a "name" property exists, it is drawn in a green box centred above
	 * the box's top edge.
	 */
	private void renderPOI(Canvas canvas, SVGPolygon3D poiPolygon) {
		Paint paint = new Paint();
		Vector3D[] vertices = poiPolygon.getVerticesArray();

		Path path = new Path();

		double maxY = -Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;

		int index = 0;
		Point first = null;
		for (Vector3D v : vertices) {

			if (index == 0) {

				if (this.BirdEyeViewAll) {

					path.moveTo((int) v.getX(), (int) v.getY());

					first = new Point((int) v.getX(), (int) v.getY());

				} else {
					path.moveTo((int) v.getX(), (int) (v.getY() - 5d));

					first = new Point((int) v.getX(), (int) v.getY() - 5);

				}

				index++;
			} else {
				if (this.BirdEyeViewAll)
					path.lineTo((int) v.getX(), (int) v.getY());
				else
					path.lineTo((int) v.getX(), (int) (v.getY() - 5d));

				index++;
			}

			if (v.getY() > maxY) {
				maxY = v.getY();
			}
			if (v.getY() < minY) {
				minY = v.getY();
			}

			if (v.getX() < minX) {
				minX = v.getX();
			}
			if (v.getX() > maxX) {
				maxX = v.getX();
			}
		}
		// Draws back to the first vertex to close the outline; an empty vertex array leaves first
		// null.
		path.lineTo(first.x, first.y);

		paint.setColor(this.poiColor);
		paint.setAlpha(50);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);

		paint.reset();
		paint.setColor(Color.RED);
		paint.setStrokeWidth(2f);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(path, paint);

		String name = poiPolygon.getProps().getProperty("name");

		if (name != null) {
			name = convertBig5toUTF8(name);

			Paint paint1 = new Paint();
			paint1.setTextAlign(Paint.Align.LEFT);
			paint1.setTextSize(20f);

			Rect bounds = new Rect();

			float[] widths = new float[name.length()];

			int exceptedWidth = paint1.getTextWidths(name, 0, name.length(),
					widths);

			float w = paint1.measureText(name, 0, name.length());

			paint1.getTextBounds(name, 0, name.length(), bounds);

			float stringwidth = w;
			float stringheight = bounds.height();

			// The cast binds before the division: maxX 101.7 and minX 50.2 give (int) 151.9 = 151,
			// then 151 / 2 = 75.
			int centerX = (int) (maxX + minX) / 2;

			// Places the label one pixel plus the text height above the topmost vertex, since y
			// grows downward.
			int centery = (int) (minY - 1 - stringheight);

			float startX = centerX - stringwidth / 2;
			int startY = centery;

			paint1.setColor(Color.GREEN);
			paint1.setAlpha(190);

			// getTextBounds returns a rectangle relative to the text origin with a negative top,
			// so adding startX and startY moves it to the label spot; it is widened by one pixel
			// on each side.
			bounds.set(bounds.left + (int) startX - 1, bounds.top + startY,
					bounds.right + 1 + (int) startX, bounds.bottom + startY);

			canvas.drawRect(bounds, paint1);

			paint1.reset();
			paint1.setStyle(Paint.Style.STROKE);
			paint1.setStrokeWidth(1f);
			paint1.setColor(Color.RED);

			canvas.drawRect(bounds, paint1);

			Paint paint2 = new Paint();
			paint2.setColor(Color.BLACK);
			paint2.setTextAlign(Paint.Align.LEFT);
			paint2.setTextSize(20f);
			paint2.setTypeface(Typeface.DEFAULT_BOLD);

			// The text is drawn with its baseline on the box bottom and one pixel inside the left
			// edge.
			startX = bounds.left;

			startY = bounds.bottom;

			canvas.drawText(name, (int) startX + 1, startY, paint2);

		}

	}

	private void renderBuilding(Canvas canvas,
			ArrayList<SVGPolygon3D> buildingPolygons) {
		for (SVGPolygon3D p3d : buildingPolygons) {
			this.renderBuilding(canvas, p3d);
		}

	}

	/**
	 * Draws a building in the same way as a point, with these differences: buildingColor at alpha
	 * 100 filled and stroked with no outline pass, and a white label box placed above the bottom
	 * edge (maxY) rather than the top.
	 */
	private void renderBuilding(Canvas canvas, SVGPolygon3D buildingPolygon) {
		Paint paint = new Paint();
		Vector3D[] vertices = buildingPolygon.getVerticesArray();

		Path path = new Path();

		double maxY = -Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;

		int index = 0;
		Point first = null;
		for (Vector3D v : vertices) {

			if (index == 0) {

				if (this.BirdEyeViewAll) {

					path.moveTo((int) v.getX(), (int) v.getY());

					first = new Point((int) v.getX(), (int) v.getY());

				} else {
					path.moveTo((int) v.getX(), (int) (v.getY() - 5d));

					first = new Point((int) v.getX(), (int) v.getY() - 5);

				}

				index++;
			} else {
				if (this.BirdEyeViewAll)
					path.lineTo((int) v.getX(), (int) v.getY());
				else
					path.lineTo((int) v.getX(), (int) (v.getY() - 5d));

				index++;
			}

			if (v.getY() > maxY) {
				maxY = v.getY();
			}
			if (v.getY() < minY) {
				minY = v.getY();
			}

			if (v.getX() < minX) {
				minX = v.getX();
			}
			if (v.getX() > maxX) {
				maxX = v.getX();
			}
		}
		path.lineTo(first.x, first.y);

		paint.setColor(this.buildingColor);
		paint.setAlpha(100);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawPath(path, paint);

		String name = buildingPolygon.getProps().getProperty("name");

		if (name != null) {
			name = convertBig5toUTF8(name);

			Paint paint1 = new Paint();
			paint1.setTextAlign(Paint.Align.LEFT);
			paint1.setTextSize(20f);

			Rect bounds = new Rect();

			float[] widths = new float[name.length()];

			int exceptedWidth = paint1.getTextWidths(name, 0, name.length(),
					widths);

			float w = paint1.measureText(name, 0, name.length());

			paint1.getTextBounds(name, 0, name.length(), bounds);

			float stringwidth = w;
			float stringheight = bounds.height();

			int centerX = (int) (maxX + minX) / 2;

			// The anchor is maxY, the bottom of the shape, minus the text height and one pixel.
			int centery = (int) (maxY - 1 - stringheight);

			float startX = centerX - stringwidth / 2;

			int startY = centery;

			paint1.setColor(Color.WHITE);

			bounds.set(bounds.left + (int) startX, bounds.top + startY,
					bounds.right + (int) startX, bounds.bottom + startY);

			canvas.drawRect(bounds, paint1);

			paint1.reset();
			paint1.setStyle(Paint.Style.STROKE);
			paint1.setStrokeWidth(2f);
			paint1.setColor(Color.RED);

			canvas.drawRect(bounds, paint1);

			Paint paint2 = new Paint();
			paint2.setColor(Color.BLACK);
			paint2.setTextAlign(Paint.Align.LEFT);
			paint2.setTextSize(20f);

			startX = bounds.left;

			startY = bounds.bottom;

			canvas.drawText(name, startX, startY, paint2);

		}

	}

	/**
	 * For each road name it keeps one polygon, the one whose box reaches lowest on screen (largest
	 * maxY), and skips unnamed polygons. The drawing itself uses the projected road paths in
	 * roadLinePerspective.
	 */
	private void renderRoad(Canvas canvas,
			ArrayList<SVGPolygon3D> roadPolygons) {

		Hashtable<String, SVGPolygon3D> table = new Hashtable<String, SVGPolygon3D>();

		for (SVGPolygon3D p3d : roadPolygons) {

			String roadName = p3d.getProps().getProperty("name");

			if (roadName == null) {
				continue;
			}

			if (table.containsKey(roadName)) {

				float[] mbr1 = this.getPolygonMBR(p3d);

				float[] mbr2 = this.getPolygonMBR(table.get(roadName));

				// Index 3 of the bounding-box array is maxY.
				if (mbr1[3] > mbr2[3]) {
					table.remove(roadName);
					table.put(roadName, p3d);
				}
			} else {

				table.put(roadName, p3d);

			}

		}

		SVGPolygon3D[] NamePolys = new SVGPolygon3D[table.size()];

		SVGPolygon3D[] ds = table.values().toArray(NamePolys);

		this.renderRoadTag(canvas, this.roadLinePerspective);// Draw Road Tag

	}

	/**
	 * Keeps one path per road name, the one with the largest maxY, then draws the name along it
	 * twice. The white pass is drawn first, and the black pass goes on top, shifted 2 pixels along
	 * and 2 pixels off the path.
	 */
	private void renderRoadTag(Canvas canvas, ArrayList<SVGPath3D> pps) {

		Hashtable<String, SVGPath3D> table = new Hashtable<String, SVGPath3D>();

		for (SVGPath3D path : pps) {

			String roadName = path.getProps().getProperty("name");

			if (roadName == null) {
				continue;
			}

			if (table.containsKey(roadName)) {

				float[] mbr1 = this.getPathMBR(path);

				float[] mbr2 = this.getPathMBR(table.get(roadName));

				if (mbr1[3] > mbr2[3]) {
					table.remove(roadName);
					table.put(roadName, path);
				}
			} else {

				table.put(roadName, path);

			}

		}

		SVGPath3D[] namepath = new SVGPath3D[table.size()];

		SVGPath3D[] namepath1 = table.values().toArray(namepath);

		if (namepath1 != null) {

			Paint paint = new Paint();
			paint.setTextSize(22f);
			paint.setTextAlign(Paint.Align.CENTER);

			for (SVGPath3D shape : namepath1) {
				Path line = new Path();

				Vector3D[] vs = shape.getVerticesArray();

				for (int i = 0; i < vs.length; i++) {
					Vector3D v = vs[i];

					if (i == 0) {
						line.moveTo(v.x, v.y);
					} else {
						line.lineTo(v.x, v.y);
					}
				}

				String name = shape.getProps().getProperty("name");
				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);

				canvas.drawTextOnPath(name, line, 0f, 0f, paint);// draw white
																	// text
				paint.setColor(Color.BLACK);
				canvas.drawTextOnPath(name, line, 2f, 2f, paint);// draw black
																	// text
			}

		}

	}

	/**
	 * Draws each name in a white, red-framed box centred on the vertex average of its polygon. The
	 * box is slid to stay between x = 0 and the measured width: a right edge of 500 in a 480-wide
	 * view moves it 20 left, and a left edge of -5 moves it 5 right.
	 */
	private void renderRoadTag(Canvas canvas, SVGPolygon3D[] NamePolys) {
		Paint paint = new Paint();

		for (SVGPolygon3D poly : NamePolys) {

			float[] centerxy = this.getCenter(poly);

			String name = poly.getProps().getProperty("name");

			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(20f);

			Rect bounds = new Rect();

			float[] widths = new float[name.length()];

			int exceptedWidth = paint.getTextWidths(name, 0, name.length(),
					widths);

			float w = paint.measureText(name, 0, name.length());

			paint.getTextBounds(name, 0, name.length(), bounds);

			float stringwidth = w;
			float stringheight = bounds.height();

			int centerX = (int) centerxy[0];

			int centery = (int) (centerxy[1] - stringheight / 2 - 1);

			float startX = centerX - stringwidth / 2;
			int startY = centery;

			paint.setColor(Color.WHITE);

			bounds.set(bounds.left + (int) startX, bounds.top + startY,
					bounds.right + (int) startX, bounds.bottom + startY);

			if (bounds.right >= this.getMeasuredWidth()) {
				int shift = bounds.right - this.getMeasuredWidth();
				bounds.left -= shift;
				bounds.right -= shift;
			}

			if (bounds.left < 0) {
				int shift = bounds.left;
				bounds.left -= shift;
				bounds.right -= shift;
			}

			canvas.drawRect(bounds, paint);

			paint.reset();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2f);
			paint.setColor(Color.RED);

			canvas.drawRect(bounds, paint);

			paint = new Paint();
			paint.setColor(Color.BLACK);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(20f);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);

			startX = bounds.left;

			canvas.drawText(name, startX, bounds.bottom, paint);

		}

	}

	/**
	 * Plain mean of the vertex x and y values, not an area centroid; an empty array gives 0/0,
	 * which is NaN in float arithmetic.
	 */
	private float[] getCenter(SVGPolygon3D poly) {
		float x = 0, y = 0;
		Vector3D[] array = poly.getVerticesArray();
		for (Vector3D v : array) {
			x += v.x;
			y += v.y;
		}
		int pointssize = array.length;
		return new float[] { x / pointssize, y / pointssize };
	}

	/**
	 * Returns {minX, minY, maxX, maxY}; for an empty array the values stay at the ±Float.MAX_VALUE
	 * starting sentinels.
	 */
	private float[] getPolygonMBR(SVGPolygon3D polygon) {
		float maxY = -Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		float minX = Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;

		Vector3D[] all = polygon.getVerticesArray();// get all vectors

		for (Vector3D v : all) {
			if (v.x < minX) {
				minX = (float) v.x;
			}
			if (v.x > maxX) {
				maxX = (float) v.x;
			}
			if (v.y < minY) {
				minY = (float) v.y;
			}
			if (v.y > maxY) {
				maxY = (float) v.y;
			}
		}

		return new float[] { minX, minY, maxX, maxY };

	}

	/**
	 * Same box as getPolygonMBR, computed over a path's vertices.
	 */
	private float[] getPathMBR(SVGPath3D path) {
		float maxY = -Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		float minX = Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;

		Vector3D[] allv = path.getVerticesArray();// get all vectors

		for (Vector3D v : allv) {
			if (v.x < minX) {
				minX = (float) v.x;
			}
			if (v.x > maxX) {
				maxX = (float) v.x;
			}
			if (v.y < minY) {
				minY = (float) v.y;
			}
			if (v.y > maxY) {
				maxY = (float) v.y;
			}
		}

		return new float[] { minX, minY, maxX, maxY };

	}

	// Currently returns the string unchanged.
	private String convertBig5toUTF8(String big5String) {
		return big5String;
	}

	/**
	 * Fills a road polygon with roadColor at alpha 150, raised 5 pixels outside bird's-eye mode
	 * and closed back to its first vertex; no label is drawn.
	 */
	private void renderRoad(Canvas canvas, SVGPolygon3D roadPolygon) {
		Paint paint = new Paint();
		Vector3D[] vertices = roadPolygon.getVerticesArray();

		Path path = new Path();

		int index = 0;
		Point first = null;
		for (Vector3D v : vertices) {

			if (index == 0) {

				if (this.BirdEyeViewAll) {
					path.moveTo((int) v.getX(), (int) v.getY());

					first = new Point((int) v.getX(), (int) v.getY());
				} else {
					path.moveTo((int) v.getX(), (int) (v.getY() - 5d));

					first = new Point((int) v.getX(), (int) v.getY() - 5);

				}

				index++;
			} else {
				if (this.BirdEyeViewAll)
					path.lineTo((int) v.getX(), (int) v.getY());
				else
					path.lineTo((int) v.getX(), (int) (v.getY() - 5d));

				index++;
			}

		}
		path.lineTo(first.x, first.y);

		paint.setColor(this.roadColor);
		paint.setAlpha(150);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);

	}

	/**
	 * A null tag or "road" goes to roads, "poi" and "building" go to their own lists, and any
	 * other tag is dropped. All three keys are always stored, even with empty lists, so the
	 * renderers can loop without null checks.
	 */
	private Hashtable<String, ArrayList<SVGPolygon3D>> filterType(
			List<SVGPolygon3D> allpolygons) {

		Hashtable<String, ArrayList<SVGPolygon3D>> output = new Hashtable<String, ArrayList<SVGPolygon3D>>();

		ArrayList<SVGPolygon3D> pois = new ArrayList<SVGPolygon3D>();
		ArrayList<SVGPolygon3D> buildings = new ArrayList<SVGPolygon3D>();
		ArrayList<SVGPolygon3D> roads = new ArrayList<SVGPolygon3D>();

		for (SVGPolygon3D p3d : allpolygons) {

			String tag = p3d.getProps().getProperty("tag");


			if (tag == null) {
				roads.add(p3d);
			} else {
				if (tag.equals("road")) {
					roads.add(p3d);
				} else {
					if (tag.equals("poi")) {
						pois.add(p3d);
					} else {
						if (tag.equals("building")) {
							buildings.add(p3d);

						}
					}
				}
			}
		}

		output.put("road", roads);

		output.put("poi", pois);

		output.put("building", buildings);

		return output;
	}

	/**
	 * Only stores the folders; nothing is projected until setIntrinsic or a later heading change.
	 */
	public void setGISData(GeoObjFolder roadFolder, GeoObjFolder poiFolder,
			GeoObjFolder buildingFolder) {

		this.RoadFolder = roadFolder;

		this.PoiFolder = poiFolder;

		this.BuildingFolder = buildingFolder;
	}

	/**
	 * Stores the camera settings and projects at once, so the folders must already be set. The
	 * location array is kept by reference, so setFocusHeight later writes into the caller's array.
	 */
	public void setIntrinsic(String panoid, double FocusLen,
			double[] SensorD, double[] focus3Coord) {

		this.panoID = panoid;

		this.location = focus3Coord;

		this.focusLen = FocusLen;

		this.setSensorDim(SensorD[0], SensorD[1]);

		this.toDraw = this.doProjects(!this.BirdEyeViewAll);

		this.invalidate();
	}

	/**
	 * Updates both the scalars and the array, but neither reprojects nor redraws.
	 */
	public void setSensorDim(double width, double height) {
		this.sensorW = width;

		this.sensorH = height;

		this.sensorDim = new double[] { this.sensorW, this.sensorH };

	}

	public void setPanoImage(Bitmap PanoImage, double CenterAngle) {
		this.panoImage = PanoImage;
		this.centerAngle = CenterAngle;
		this.currentAngle = this.centerAngle;
		this.invalidate();
	}

	/**
	 * Index 1 of location is treated as the height. Before the first projection the call does
	 * nothing and the value is dropped.
	 */
	public void setFocusHeight(double height) {

		if (this.pathWorkers != null && this.polyWorkers != null) {
			this.location[1] = height;

			this.toDraw = this.doProjects(!this.BirdEyeViewAll);

			this.invalidate();

		}
	}

	/**
	 * As with the height, a tilt given before the first projection is discarded rather than
	 * stored.
	 */
	public void setFocusTilt(double tilt) {

		if (this.pathWorkers != null && this.polyWorkers != null) {
			this.focusTilt = tilt;

			this.toDraw = this.doProjects(!this.BirdEyeViewAll);

			this.invalidate();

		}
	}

}
