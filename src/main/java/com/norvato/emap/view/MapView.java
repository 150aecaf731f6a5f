/*
 * Shows a tiled raster map inside an AbsoluteLayout, lets the user drag, fling and pinch it, and
 * places feature, route and my-location child views over it. The view keeps a real-world center
 * (centerX, centerY), a 1-based scaleLevel that picks a per-level resolution, and a scaleFactor
 * that stretches tiles between levels. Every screen/real conversion and every cell range is
 * derived from these three values. When the view moves or changes level, startDownload fills
 * jobQueue with "level_x_y" cell keys (plus "T"-prefixed traffic keys), six Mapdownloader threads
 * fetch them over HTTP into imageBoxlist, and ScreenUpdateTimer posts UpdateMapScreen so
 * CombineAllImage composes currentImage on the UI thread for onDraw. A Timer with FadeTask and
 * fadeHandler hides the zoom buttons after 5 seconds without a touch, and in rotate mode an
 * orientation sensor turns the map.
 */
package com.norvato.emap.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import com.norvato.emap.lbs.SearchAgent;
import com.norvato.emap.sdo.GeoFeature;
import com.norvato.emap.sdo.coord.CoordTransformation;
import com.norvato.emap.sdo.geometry.GeoPoint;
import com.norvato.emap.sdo.geometry.LineString;
import com.norvato.emap.sdo.geometry.SRID;
import com.norvato.emap.tools.MyAlphaAnimation;
import com.norvato.emap.tools.MyAnimateDrawable;
import com.norvato.emap.view.innerview.AnimateDrawable;
import com.norvato.emap.view.innerview.CHTZoomButton;
import com.norvato.emap.view.innerview.ProxyDrawable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/*
 * A view container which provides a panel for all application views
 */

public class MapView extends AbsoluteLayout implements SensorEventListener {

	/**
	 * Scale values per level, index 0 for level 1; they form the level folder of each tile URL,
	 * and their length (10) is the number of levels and the coarsest scaleLevel.
	 */
	private final int AllScale[] = { 5536, 11072, 22145, 44291, 88582, 177165, 354330, 708661, 1417322, 2834645 };
	/**
	 * Per-level values that GetResolution divides by 300 to get real units per screen pixel; for
	 * level 3, 1757.7594 / 300 ≈ 5.859. Each level doubles the one before it.
	 */
	private final float resolution300[] = { 439.42f, 878.84f, 1757.7594f, 3515.5981f, 7031.1963f, 14062.472f,
			28124.943f, 56249.97f, 112499.94f, 224999.95f };
	/**
	 * 1-based index into AllScale and resolution300; 1 is the finest level and AllScale.length the
	 * coarsest.
	 */
	public int scaleLevel = 3;
	/**
	 * Real-world origin of the cell grid: cell (0,0) starts at (BaseMinPointX, BaseMinPointY), and
	 * x and y cell indices grow east and north from here.
	 */
	private final double BaseMinPointX = -50000.0;
	private final double BaseMinPointY = 2400000.0;

	/** mask to show mouse state **/
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	private double currentResolution;
	private double[] old_mbr;
	/**
	 * Real coordinates of the map point drawn at the middle of the view; both are moved by drags,
	 * flings, pinches and Goto animations.
	 */
	private double centerX = 302272.0;

	private double centerY = 2769930.0;
	/**
	 * Last pointer position used to turn each move into a delta; doDownEvent sets it, doMoveEvent
	 * and the fling step in onDraw advance it, and doUpEvent resets it to 0.
	 */
	private float oldx = 0;
	private float oldy = 0;

	/**
	 * Screen pixels moved since the last touch down, summed from each move delta and reset on down
	 * and up.
	 */
	private float moveCX = 0;
	private float moveCY = 0;
	@SuppressWarnings("unused")
	private double oldCenterX;

	@SuppressWarnings("unused")
	private double oldCenterY;
	@SuppressWarnings("unused")
	private int ClearMapCellOutBoundTimes = 0;

	/**
	 * Host, path, extension and tile size used by GetPicURL and GetCellId; init switches the last
	 * three to the gif path and 256 px when HD_Mode is set.
	 */
	private String host = "tileserver.example";
	private String url = "/mobilemappng";
	private String imageFileType = "png";
	private int picWidth = 128;

	private String dir = "";
	private Bitmap prepareImage;
	private String proxyHost = null;
	private String proxyPort = null;
	/**
	 * Held while CombineAllImage builds and swaps currentImage.
	 */
	private Object syncCurrentImage = new Object();
	/**
	 * Lock shared by startDownload, ClearMapCell, setRotateMapMode and the downloader threads, so
	 * that queue clears, refills and polls do not interleave.
	 */
	private Object syncJob = new Object();
	private Paint mapPaint;

	private boolean drag; // whether dragging or not
	/**
	 * Set by a downloader thread after it stores a tile and cleared by ScreenUpdateTimer, which
	 * then posts a redraw; volatile so the timer thread sees the write.
	 */
	private volatile boolean updateScreenCheck = false;

	private boolean cache2temp = false;
	private boolean doanimation = false; // whether a zoom in/out animation is running
	private long lastTouchTime = 0; // time of the last touch, used to detect double taps
	/**
	 * Cell range needed at touch down; doUpEvent compares it with the range after the drag to
	 * decide whether tiles outside the cache area should be dropped.
	 */
	private int[] lastDownload = null;

	/**
	 * Tile cache keyed "level_x_y" for map cells and "Tlevel_x_y" for traffic cells; written by
	 * downloader threads and read on the UI thread, hence the concurrent map.
	 */
	private ConcurrentHashMap<String, Bitmap> imageBoxlist = new ConcurrentHashMap<String, Bitmap>();
	/**
	 * Drawables that drawAlphaMap draws, keyed like imageBoxlist.
	 */
	private ConcurrentHashMap<String, MyAnimateDrawable> downloadedPool = new ConcurrentHashMap<String, MyAnimateDrawable>();
	private ConcurrentHashMap<String, MyAlphaAnimation> aniPool = new ConcurrentHashMap<String, MyAlphaAnimation>();

	private Object alphaobj = new Object();
	/**
	 * FIFO of cell keys waiting for download; startDownload adds visible cells first, so they are
	 * polled first.
	 */
	private ConcurrentLinkedQueue<String> jobQueue = new ConcurrentLinkedQueue<String>();
	public MyLocationFeatureView myLocation;
	private AnimateDrawable moveMap;
	private AnimateDrawable routeCar;
	private AlphaAnimation fadeOut;
	private AlphaAnimation fadeIn;

	private final int minWidth = 300;
	private final int minHeight = 300;
	final Handler handler = new Handler();
	/**
	 * Copy of an earlier composed image, and lastMBR its real-world extent as {minX, minY, maxX,
	 * maxY}; CombineAllImage stretches it under new tiles while they load.
	 */
	private Bitmap lastImage;
	private Bitmap currentImage;
	private double[] lastMBR;

	/**
	 * When true, startDownload queues traffic cells as well and CombineAllImage draws them over
	 * the map cells.
	 */
	private boolean Traffic_Mode = false;
	private CHTZoomButton zoomInBtn;

	private CHTZoomButton zoomOutBtn;

	/**
	 * Runs FadeTask 5000 ms after construction, attach or the last touch up; a cancelled Timer
	 * takes no new tasks, so onAttachedToWindow creates a new one.
	 */
	private Timer fadeTimer;

	private FadeTask fadeTask;

	public MapView(Context context) {
		super(context);
		init(context);
	}

	public MapView(Context context, AttributeSet attset) {
		super(context, attset);
		init(context);
	}

	/**
	 * Copies oldImage rather than keeping a reference because CombineAllImage recycles
	 * currentImage at the next redraw. The previous copy is recycled first, and a null oldImage
	 * leaves lastImage and lastMBR unchanged.
	 */
	private void updateLastImage(Bitmap oldImage, double[] mbr) {
		if (oldImage != null) {
			if (lastImage != null) {
				lastImage.recycle();
				lastImage = null;
			}

			this.lastImage = Bitmap.createBitmap(oldImage, 0, 0, oldImage.getWidth(), oldImage.getHeight());
			this.lastMBR = mbr;
		}
	}

	/**
	 * Places each GeoFeatureView child at the screen position it computes for the current center
	 * and scale, using its own width and height; call it after any change of center, scale or
	 * angle.
	 */
	public void setGFViewParam() {
		int[] scrnXY = null;
		List<GeoFeatureView> gfvBucket = getAllGeoFeatureViews();
		for (int i = 0; i < gfvBucket.size(); i++) {
			scrnXY = gfvBucket.get(i).getGFViewXYinScrnAdjust();
			LayoutParams param = new LayoutParams(gfvBucket.get(i).getGFViewWidth(), gfvBucket.get(i).getGFViewHeight(),
					scrnXY[0], scrnXY[1]);
			gfvBucket.get(i).setLayoutParams(param);
		}
	}

	/**
	 * Each RoutingLineView child covers the whole view at (0,0), so it can draw its line in view
	 * coordinates.
	 */
	public void setRLViewParm() {
		List<RoutingLineView> rlvBucket = getAllRoutingLineViews();
		for (int i = 0; i < rlvBucket.size(); i++) {
			LayoutParams param = new LayoutParams(getWidth(), getHeight(), 0, 0);
			rlvBucket.get(i).setLayoutParams(param);
		}
	}

	/**
	 * Same placement as setGFViewParam, for MyLocationFeatureView children.
	 */
	public void setMyLFView() {
		int[] scrnXY = null;
		List<MyLocationFeatureView> mlfvBucket = getAllMyLocationFeatureViews();
		for (int i = 0; i < mlfvBucket.size(); i++) {
			scrnXY = mlfvBucket.get(i).getGFViewXYinScrnAdjust();
			LayoutParams param = new LayoutParams(mlfvBucket.get(i).getGFViewWidth(), mlfvBucket.get(i)
					.getGFViewHeight(), scrnXY[0], scrnXY[1]);
			mlfvBucket.get(i).setLayoutParams(param);
		}
	}

	public void setGFViewParam(GeoFeatureView v) {
		int[] scrnXY = v.getGFViewXYinScrnAdjust();
		LayoutParams param = new LayoutParams(v.getGFViewWidth(), v.getGFViewHeight(), scrnXY[0], scrnXY[1]);
		v.setLayoutParams(param);
	}

	/**
	 * Creates and starts one Mapdownloader per slot of downloadthreads, named DownloadThread1 to
	 * DownloadThread6.
	 */
	private void initThreads() {
		for (int i = 0; i < downloadthreads.length; i++) {
			downloadthreads[i] = new Mapdownloader();
			downloadthreads[i].setName("DownloadThread" + (i + 1));
			downloadthreads[i].start();
		}
	}

	/**
	 * The port stays a string here; downloadPic and downloadTrafficPic parse it with
	 * Integer.parseInt when proxyHost is not null.
	 */
	public void setProxy(String ProxyHost, String ProxyPort) {
		this.proxyHost = ProxyHost;
		this.proxyPort = ProxyPort;
	}

	/**
	 * Lays out the zoom buttons, feature views and route views, then lets AbsoluteLayout apply
	 * their LayoutParams, then queues the tiles for the new size.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (!_rotateMap) {
			// Centers the two buttons side by side, zoom-out on the left, 70 px above the bottom;
			// for a 480 px wide view and two 60 px buttons, xOut = (480 - 60 - 60) / 2 = 180 and
			// xIn = 240. Rotate mode leaves the buttons where they are.
			int xOut = (this.getMeasuredWidth() - zoomInBtn.getMeasuredWidth() - zoomOutBtn.getMeasuredWidth()) / 2;
			int xIn = xOut + zoomInBtn.getMeasuredWidth();
			int y = this.getMeasuredHeight() - 70;
			LayoutParams paramIn = new LayoutParams(zoomInBtn.getMeasuredWidth(), zoomInBtn.getMeasuredHeight(),
					xIn, y);
			LayoutParams paramOut = new LayoutParams(zoomOutBtn.getMeasuredWidth(), zoomOutBtn.getMeasuredHeight(),
					xOut, y);
			zoomInBtn.setLayoutParams(paramIn);
			zoomOutBtn.setLayoutParams(paramOut);
		}
		// The child LayoutParams must be set before super.onLayout, which positions children from
		// them.
		setGFViewParam();
		setRLViewParm();
		super.onLayout(changed, left, top, right, bottom);
		// Called on every layout pass; startDownload clears jobQueue and queues only cells not yet
		// in imageBoxlist.
		startDownload();
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
		// Repeats the button and child placement of onLayout for the new size, then requests a
		// redraw instead of starting downloads.
		super.onSizeChanged(width, height, oldwidth, oldheight);
		if (!_rotateMap) {
			int xOut = (this.getMeasuredWidth() - zoomInBtn.getMeasuredWidth() - zoomOutBtn.getMeasuredWidth()) / 2;
			int xIn = xOut + zoomInBtn.getMeasuredWidth();
			int y = this.getMeasuredHeight() - 70;
			LayoutParams paramIn = new LayoutParams(zoomInBtn.getMeasuredWidth(), zoomInBtn.getMeasuredHeight(),
					xIn, y);
			LayoutParams paramOut = new LayoutParams(zoomOutBtn.getMeasuredWidth(), zoomOutBtn.getMeasuredHeight(),
					xOut, y);
			zoomInBtn.setLayoutParams(paramIn);
			zoomOutBtn.setLayoutParams(paramOut);
		}
		setGFViewParam();
		setRLViewParm();
		invalidate();
	}

	/**
	 * Collects the children first and removes them afterwards, because removing a view while
	 * walking child indices would shift the indices and skip views.
	 */
	public void removeAllFeatureView() {
		List<GeoFeatureView> views = getAllGeoFeatureViews();
		for (GeoFeatureView g : views)
			this.removeView(g);
		List<RoutingLineView> views2 = getAllRoutingLineViews();
		for (RoutingLineView g : views2)
			this.removeView(g);
	}

	/**
	 * Picks the level whose resolution best matches the current stretch, as a ratio to the base
	 * factor of 2. For each level it computes res(i)/res(current) * currentfactor/2, ignores
	 * ratios under 0.9, inverts ratios under 1, and keeps the level with the smallest result.
	 * Example: at level 3 after pinching to 4, f = 2; level 3 gives 2, level 2 gives
	 * 878.84/1757.7594 * 2 ≈ 0.99998, inverted ≈ 1.00002, so level 2 wins.
	 */
	private int caculateBestLevel(int currentSLevel, float currentfactor) {
		// Starts at resolution300.length, so the coarsest level is returned when every ratio is
		// below 0.9.
		float f = currentfactor / 2;
		double factor = 0;
		double minfactor = 1000000;
		int outputlvl = resolution300.length;
		for (int i = 1; i <= resolution300.length; i++) {
			if (i != currentSLevel) {
				double resolution = GetResolution(currentSLevel);
				double targetResolution = GetResolution(i);
				factor = targetResolution / resolution * f;
			} else {
				factor = f;
			}

			// Ratios below 0.9 would show that level's tiles shrunk by more than 10 percent, so
			// those levels are skipped.
			if (factor < 0.9f) {
				continue;
			} else if (factor == 0) {
				outputlvl = i;
				break;
			} else {
				// Inverting makes a ratio of 0.95 and one of 1/0.95 equally good, so the closest
				// level wins whichever side of 1 it lies on.
				if ((factor < 1) && (factor != 0)) {
					factor = 1 / factor;
				}
				if (factor < minfactor) {
					minfactor = factor;
					outputlvl = i;
				} else
					System.out.print("======> no");
			}
		}

		return outputlvl;
	}

	/**
	 * Moves to targetLvl while keeping the on-screen scale, by multiplying scaleFactor by
	 * res(target)/res(current). Example: from level 3 at 4.0 to level 2, factor = 0.5 * 4 = 2, so
	 * the picture stays the same size while finer tiles are fetched.
	 */
	private void changeScale(int targetLvl) {
		// GetResolution() reads scaleLevel, so it must be called before scaleLevel is changed
		// below.
		double resolution = this.GetResolution();
		double targetResolution = this.GetResolution(targetLvl);
		double factor = (targetResolution / resolution) * scaleFactor;
		scaleFactor = (float) factor;
		scaleLevel = targetLvl;
		this.ClearMapCellOutBoundTimes = 0;
		// Empties the whole tile cache and queue, so every cell of the new level and of its upper
		// level is downloaded again.
		this.ClearMapCell();
		this.startDownload();
		this.CombineAllImage();
		this.invalidate();
	}

	/**
	 * Fits the map to the union of the bounding boxes of all GeoFeatureView and RoutingLineView
	 * children, each as {minX, minY, maxX, maxY}.
	 */
	public void changeScaleLvlByChildViews() {
		double[] viewmbr = null;
		// Max seeds start at 0, so the first GeoFeatureView copies its box outright instead of
		// comparing with it.
		double[] mbr = { Double.MAX_VALUE, Double.MAX_VALUE, 0, 0 };
		int idx = 0;
		List<GeoFeatureView> pviews = getAllGeoFeatureViews();
		if (pviews != null && pviews.size() > 0) {
			for (GeoFeatureView pview : pviews) {
				viewmbr = pview.getGeoFeature().getGeometry().getMBR();
				if (idx == 0) {
					mbr[0] = viewmbr[0];
					mbr[1] = viewmbr[1];
					mbr[2] = viewmbr[2];
					mbr[3] = viewmbr[3];
				} else {
					if (viewmbr[0] < mbr[0])
						mbr[0] = viewmbr[0];
					if (viewmbr[1] < mbr[1])
						mbr[1] = viewmbr[1];
					if (viewmbr[2] > mbr[2])
						mbr[2] = viewmbr[2];
					if (viewmbr[3] > mbr[3])
						mbr[3] = viewmbr[3];
				}
				idx++;
			}
		}
		List<RoutingLineView> lviews = getAllRoutingLineViews();
		if (lviews != null && lviews.size() > 0) {
			for (RoutingLineView pview : lviews) {
				viewmbr = pview.getGeoFeature().getGeometry().getMBR();
				if (viewmbr[0] < mbr[0])
					mbr[0] = viewmbr[0];
				if (viewmbr[1] < mbr[1])
					mbr[1] = viewmbr[1];
				if (viewmbr[2] > mbr[2])
					mbr[2] = viewmbr[2];
				if (viewmbr[3] > mbr[3])
					mbr[3] = viewmbr[3];
			}
		}

		// Returns without change when there were no children (max x still 0) or the union has no
		// width, for example a single point.
		if (mbr[2] == 0 || mbr[0] == mbr[2]) {
			return;
		}
		this.changeScaleLvlByMBR(mbr);
	}

	public void changeScaleLvlByLineView(RoutingLineView lineview) {
		LineString line = (LineString) lineview.getGeoFeature().getGeometry();
		double[] mbr = line.getMBR();
		this.changeScaleLvlByMBR(mbr);

	}

	/**
	 * Fewer than two POIs give no extent to fit, so nothing happens.
	 */
	public void changeScaleLvlByPOIs(ArrayList<GeoFeatureView> pois) {
		if (pois == null || pois.size() <= 1)
			return;
		GeoFeatureView[] array = new GeoFeatureView[pois.size()];
		for (int i = 0; i < pois.size(); i++)
			array[i] = pois.get(i);

		this.changeScaleLvlByPOIs(array);
	}

	/**
	 * Centers the map on the box and picks the finest level at which the box fits inside the view,
	 * with scaleFactor reset to 2. A box whose minX is below 200 is taken as SRID.TWD97_LL and
	 * converted in place to SRID.TWD97_TM2_121, which changes the caller's array.
	 */
	public void changeScaleLvlByMBR(double[] mbr) {
		double[] xy1 = null;
		double[] xy2 = null;
		if (mbr[0] < 200) {
			xy1 = CoordTransformation.Transfer(SRID.TWD97_LL, SRID.TWD97_TM2_121, mbr[0], mbr[1]);
			xy2 = CoordTransformation.Transfer(SRID.TWD97_LL, SRID.TWD97_TM2_121, mbr[2], mbr[3]);
			mbr[0] = xy1[0];
			mbr[1] = xy1[1];
			mbr[2] = xy2[0];
			mbr[3] = xy2[1];
		}
		double minx = mbr[0];
		double miny = mbr[1];
		double maxx = mbr[2];
		double maxy = mbr[3];
		int[] p1;
		int[] p2;
		int W = this.getMeasuredWidth();
		int H = this.getMeasuredHeight();
		int output = 0;
		// Levels are tried from finest to coarsest, and the first level where both the pixel width
		// and the pixel height are smaller than the view wins.
		for (int i = 1; i <= AllScale.length; i++) {
			p1 = TransReal2Screen(i, minx, miny);
			p2 = TransReal2Screen(i, maxx, maxy);
			int w = Math.abs(p1[0] - p2[0]);
			int h = Math.abs(p1[1] - p2[1]);
			// TransReal2Screen(int, ...) is used only for differences here, so its origin offset
			// cancels and w = |maxx - minx| / res(i) * scaleFactor.
			if (w < W && h < H) {
				output = i;
				break;
			}
		}
		// Goto animates the center over about 650 ms, while the level change below takes effect at
		// once.
		if (output != 0) {
			Goto((maxx + minx) / 2, (maxy + miny) / 2);
			changeScaleLvl(output, 2f);
		} else {
			// Nothing fits even at the coarsest level, so the coarsest level is used.
			Goto((maxx + minx) / 2, (maxy + miny) / 2);
			changeScaleLvl(AllScale.length, 2f);
		}
	}

	/**
	 * Each POI geometry is cast to GeoPoint, so a view holding any other geometry throws
	 * ClassCastException; the fit then follows changeScaleLvlByMBR with the TM2 boxes.
	 */
	public void changeScaleLvlByPOIs(GeoFeatureView[] pois) {
		if (pois == null || pois.length <= 1)
			return;
		GeoFeatureView first = pois[0];
		// The first box seeds the extent, and the loop below widens it with every other POI.
		double[] firstmbr = ((GeoPoint) first.getGeoFeature().getGeometry()).getTM2MBR();
		double minx = firstmbr[0];
		double miny = firstmbr[1];
		double maxx = firstmbr[2];
		double maxy = firstmbr[3];

		for (int i = 1; i < pois.length; i++) {
			GeoFeatureView featureview = pois[i];
			double[] mbr = ((GeoPoint) featureview.getGeoFeature().getGeometry()).getTM2MBR();
			if (mbr[0] < minx)
				minx = mbr[0];
			if (mbr[1] < miny)
				miny = mbr[1];
			if (mbr[2] > maxx)
				maxx = mbr[2];
			if (mbr[3] > maxy)
				maxy = mbr[3];
		}

		int[] p1;
		int[] p2;
		int W = this.getMeasuredWidth();
		int H = this.getMeasuredHeight();
		int output = 0;
		for (int i = 1; i <= AllScale.length; i++) {
			p1 = TransReal2Screen(i, minx, miny);
			p2 = TransReal2Screen(i, maxx, maxy);
			int w = Math.abs(p1[0] - p2[0]);
			int h = Math.abs(p1[1] - p2[1]);
			if (w < W && h < H) {
				output = i;
				break;
			}

		}
		if (output != 0) {
			Goto((maxx + minx) / 2, (maxy + miny) / 2);
			changeScaleLvl(output, 2f);
		} else {
			Goto((maxx + minx) / 2, (maxy + miny) / 2);
			changeScaleLvl(AllScale.length, 2f);
		}
	}

	/**
	 * Sets a level but keeps the current scaleFactor, clears every cached tile and queues the new
	 * cells; the caller must trigger a redraw.
	 */
	public void changeScaleLvl(int targetLvl) {
		scaleLevel = targetLvl;
		this.ClearMapCellOutBoundTimes = 0;
		this.ClearMapCell();
		this.startDownload();
	}

	/**
	 * Same as changeScaleLvl(int) but also replaces the stretch factor, for example 2f from the
	 * fit methods.
	 */
	public void changeScaleLvl(int targetLvl, float factor) {
		scaleLevel = targetLvl;
		scaleFactor = factor;
		this.ClearMapCellOutBoundTimes = 0;
		this.ClearMapCell();
		this.startDownload();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Runs from both constructors. It loads the placeholder and sea bitmaps from assets, starts
	 * the download threads, adds the two zoom buttons, schedules the first button fade, and
	 * applies the HD tile settings. HD_Mode is a field initializer, so it is already set when this
	 * runs.
	 */
	private void init(Context context) {
		mapPaint = new Paint();
		mapPaint.setAntiAlias(true);
		this.setBackgroundColor(android.graphics.Color.WHITE);
		this.setMinimumWidth(minWidth);
		this.setMinimumHeight(minHeight);
		this.dir = "./temp";

		InputStream is;
		try {
			// A missing asset is only logged and leaves the bitmap null; for seaImage this means
			// downloadPic returns null where it would return the sea tile.
			if (HD_Mode)
				is = context.getAssets().open("cht256.jpg");
			else
				is = context.getAssets().open("cht.png");
			prepareImage = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e1) {
			Log.d("Not Found", "could not found cht.png in asset folder");
		}
		try {
			if (HD_Mode)
				is = context.getAssets().open("sea256.png");
			else
				is = context.getAssets().open("sea.png");
			seaImage = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e1) {
			Log.d("Not Found", "could not found sea.png in asset folder");
		}

		// Threads start polling the empty queue now; tiles are queued by startDownload once the
		// view has been laid out.
		initThreads();

		zoomInBtn = new CHTZoomButton(context, 0);
		zoomOutBtn = new CHTZoomButton(context, 1);
		this.addView(zoomInBtn);
		this.addView(zoomOutBtn);
		// The first FadeTask runs 5000 ms after construction and hides the buttons if no touch has
		// rescheduled it.
		fadeTimer = new Timer();
		fadeTimer.schedule(fadeTask = new FadeTask(), 5000);
		// HD mode switches to 256 px gif tiles, which changes the cell size in GetCellId and every
		// tile URL.
		if (HD_Mode) {
			url = "/mobilemaphdgif";
			imageFileType = "gif";
			picWidth = 256;
		}
	}

	/**
	 * Drops cached tiles and pending jobs without stopping the threads or recycling bitmaps.
	 */
	public void release() {
		imageBoxlist.clear();
		jobQueue.clear();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// After a detach, the workers, the redraw loop, the fade timer and the location listeners
		// are started again.
		if (timer.quit) {
			fadeTimer = new Timer();
			fadeTimer.schedule(fadeTask = new FadeTask(), 5000);
			// A Thread that has finished cannot be started again, so new ScreenUpdateTimer and
			// Mapdownloader objects replace the stopped ones.
			timer = new ScreenUpdateTimer(500);
			initThreads();
			if (myLocation != null)
				registerMyLocation();
		}
	}

	/**
	 * Stops the fade timer, the redraw loop and all downloaders by flag, and removes the sensor
	 * and GPS listeners before the view leaves the window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		// After cancel this Timer accepts no new tasks, so onAttachedToWindow must create a new
		// one before anything schedules on it.
		fadeTimer.cancel();
		timer.quit = true;
		for (Mapdownloader thread : downloadthreads)
			thread.quit = true;
		unregisterMyLocation();
		super.onDetachedFromWindow();
	}

	/**
	 * Sends the first orientation sensor to both myLocation and this view (for map rotation) and
	 * asks for GPS fixes every 1000 ms with no minimum distance; only called when myLocation
	 * exists.
	 */
	private void registerMyLocation() {
		SensorManager mSensorManager = (SensorManager) this.getContext().getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> mySensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		if (mySensors.size() > 0) {
			mSensorManager.registerListener(myLocation, mySensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
			mSensorManager.registerListener(this, mySensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
		}
		LocationManager mLocationManager = (LocationManager) this.getContext().getSystemService(Context.LOCATION_SERVICE);
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, myLocation);
	}

	/**
	 * Mirrors registerMyLocation; without a myLocation there is nothing to remove.
	 */
	private void unregisterMyLocation() {
		if (myLocation == null)
			return;
		SensorManager mSensorManager = (SensorManager) this.getContext().getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.unregisterListener(myLocation);
		mSensorManager.unregisterListener(this);
		LocationManager mLocationManager = (LocationManager) this.getContext().getSystemService(Context.LOCATION_SERVICE);
		mLocationManager.removeUpdates(myLocation);
	}

	/**
	 * Draws each pooled drawable at the top-left of its cell for the current level; the cell x and
	 * y are parsed back from the drawable's strings.
	 */
	private void drawAlphaMap(Canvas canvas) {
		Collection<MyAnimateDrawable> collection = downloadedPool.values();
		for (MyAnimateDrawable dr : collection) {
			int xid = Integer.parseInt(dr.GetCellX());
			int yid = Integer.parseInt(dr.GetCellY());
			Point location = GetCellLocation(this.scaleLevel, xid, yid);
			Bitmap bmp = dr.GetSourceBitmap();
			// Tiles are stretched by scaleFactor and get one extra pixel so that truncation to int
			// leaves no gap between neighbours.
			Rect dst = new Rect(location.x, location.y, (int) (location.x + bmp.getWidth() * scaleFactor + 1),
					(int) (location.y + bmp.getHeight() * scaleFactor + 1));
			dr.setBounds(dst);
			dr.draw(canvas);
		}
	}

	/**
	 * Draws currentImage (rotated in rotate mode), then any running drawable animations, then one
	 * fling step while inertia is allowed.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int mapWidth = this.getMeasuredWidth();
		int mapHeight = this.getMeasuredHeight();

		// Builds the first image on demand when no download has produced one yet.
		if (currentImage == null)
			CombineAllImage();

		if (_rotateMap) {
			Matrix rotateMtx = new Matrix();
			int outputWidth = getDrawImageWidth();
			int outputHeight = getDrawImageHeight();

			// Rotates by 360 - currentAngle around the center of the diagonal-sized image, so the
			// map turns against the device heading.
			rotateMtx.preRotate(360 - currentAngle, outputWidth / 2, outputHeight / 2);
			// Centers the larger rotated image on the view: for 480x800 the image is 932x932 and
			// the offset is (-226, -66).
			rotateMtx.postTranslate((mapWidth - outputWidth) / 2, (mapHeight - outputHeight) / 2);

			canvas.drawBitmap(currentImage, rotateMtx, mapPaint);
		} else {
			canvas.drawBitmap(currentImage, 0, 0, mapPaint);
		}

		// Each animation drawable invalidates the view after drawing so the next frame is drawn
		// while it runs.
		if (routeCar != null) {
			routeCar.draw(canvas);
			this.invalidate();
		}
		if (moveMap != null) {
			moveMap.draw(canvas);
			this.invalidate();
		}
		if (animateMap != null) {
			animateMap.draw(canvas);
			this.invalidate();
		}

		// One fling frame: the last drag delta is scaled by velocity, and velocity shrinks by
		// FRICTION each frame. With delta 20 px and velocity 1 the steps are 20, 11, 6.05, ... and
		// stop after about 9 frames, once both parts fall below 0.1 px.
		if ((_rotateMap || allowInert)) {
			float deltaX = lastDelta.x * velocity;
			float deltaY = lastDelta.y * velocity;
			float width = getMeasuredWidth();
			float height = getMeasuredHeight();
			// A step wider or taller than the view ends the fling without moving.
			if (deltaX > width || deltaY > height)
				return;
			velocity *= FRICTION;
			if (Math.abs(deltaX) < 0.1 && Math.abs(deltaY) < 0.1)
				return;
			float newx = oldx + deltaX;
			float newy = oldy + deltaY;
			float move_x = newx - oldx;
			float move_y = newy - oldy;
			moveCX += move_x;
			moveCY += move_y;

			// Screen x grows right and screen y grows down, while real y grows north: dragging 10
			// px right at level 3 with scaleFactor 2 lowers centerX by 10 / 2 * 5.859 ≈ 29.3
			// units.
			centerX += (move_x / scaleFactor) * GetResolution() * -1;
			centerY += (move_y / scaleFactor) * GetResolution();
			oldx = newx;
			oldy = newy;
			CombineAllImage();
			this.invalidate();
			canvas.drawBitmap(currentImage, 0, 0, mapPaint);
			setGFViewParam();
			setRLViewParm();
		}
	}

	/**
	 * Euclidean distance in screen pixels.
	 */
	private double distanceBetween(PointF left, PointF right) {
		return Math.sqrt(Math.pow(left.x - right.x, 2.0) + Math.pow(left.y - right.y, 2.0));
	}

	/**
	 * Drives drag, pinch zoom and fling; rotate mode ignores touches. It always returns true so
	 * the view receives the rest of every gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!_rotateMap) {
			PointF curr = new PointF(event.getX(), event.getY());
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// Down
			case MotionEvent.ACTION_DOWN:
				start.set(event.getX(), event.getY());
				allowInert = false;
				// A single finger starts in DRAG mode; a second finger more than 10 px away
				// switches to ZOOM on ACTION_POINTER_DOWN.
				touchmode = DRAG;
				doDownEvent(event);
				break;
			// Move
			case MotionEvent.ACTION_MOVE:
				allowInert = false;
				if (touchmode == DRAG) {
					doMoveEvent(event);
					float deltaX = curr.x - last.x;
					float deltaY = curr.y - last.y;
					long dragTime = System.currentTimeMillis();
					// Speed in px per ms times FRICTION; Math.max(1, ...) avoids a division by
					// zero when two moves share a millisecond. 30 px in 15 ms gives 2 * 0.55 =
					// 1.1.
					velocity = (float) distanceBetween(curr, last) / Math.max(1, dragTime - lastDragTime) * FRICTION;
					lastDragTime = dragTime;
					setGFViewParam();
					setRLViewParm();
					CombineAllImage();
					this.invalidate();
					lastDelta.set(deltaX, deltaY);
					last.set(curr.x, curr.y);
				} else if (touchmode == ZOOM) {
					midPoint(mid, event);
					double newDist = spacing(event);
					// The new stretch is the starting factor times the ratio of finger spacings:
					// spacing 100 px growing to 200 px at factor 2 gives 4.
					float f = (float) (oldScaleF * newDist / oldDist);
					// At the coarsest level the factor is held at 1.8, and at the finest at 4.0,
					// since there is no further level for caculateBestLevel to switch to.
					if (scaleLevel == AllScale.length && f <= 1.8f)
						zoomPoint(mid, _minScaleFactor);
					else if (scaleLevel == 1 && f >= 4.0f)
						zoomPoint(mid, _maxScaleFactor);
					else
						zoomPoint(mid, f);
					setGFViewParam();
					setRLViewParm();
					CombineAllImage();
					this.invalidate();
				}
				break;
			// Pointer down
			case MotionEvent.ACTION_POINTER_DOWN:
				// Records the spacing and factor at the start of the pinch as the base for each
				// later move.
				oldDist = spacing(event);
				oldScaleF = scaleFactor;
				if (oldDist > 10f) {
					midPoint(mid, event);
					touchmode = ZOOM;
					// Keeps the image from before the pinch, with its extent, as a backdrop under
					// tiles that are not yet loaded.
					updateLastImage(currentImage, GetMBR_extension());
				}
				break;
			// up event
			case MotionEvent.ACTION_UP: {
				// Lets onDraw continue the motion as a fling, then snaps to the level whose
				// resolution best matches the pinch.
				allowInert = true;
				doUpEvent(event);
				int targetLvl = caculateBestLevel(this.scaleLevel, scaleFactor);
				if (scaleLevel == 9 && targetLvl == 10) {
					System.out.println();
				}
				if (targetLvl != scaleLevel) {
					changeScale(targetLvl);
				}

				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting one of two fingers ends the pinch and zeroes velocity, so no fling
				// follows a zoom.
				touchmode = NONE;
				velocity = 0;
				break;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Sets a new stretch while keeping the real point under the pinch center at the same screen
	 * position. The center becomes that point minus its screen offset from the view middle,
	 * converted with the new factor.
	 */
	private void zoomPoint(PointF midpoint, float scaleF) {
		double[] xy = TransScreen2Real(midpoint.x, midpoint.y);
		scaleFactor = scaleF;
		float deltaX = midpoint.x - this.getMeasuredWidth() / 2;
		// Negated because screen y grows down while real y grows north.
		float deltaY = (midpoint.y - this.getMeasuredHeight() / 2) * -1;
		double resolution = GetResolution();
		// keep the real point under the pinch center fixed on screen
		double cx = xy[0] - deltaX / scaleFactor * resolution;
		double cy = xy[1] - deltaY / scaleFactor * resolution;
		this.centerX = cx;
		this.centerY = cy;
		this.invalidate();
	}

	/**
	 * Distance between the first two pointers; the event must carry at least two.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Writes the midpoint of the first two pointers into point instead of allocating a new one.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Returns a new list of the current GeoFeatureView children in child order; changing it does
	 * not change the view.
	 */
	public List<GeoFeatureView> getAllGeoFeatureViews() {
		List<GeoFeatureView> gfvBucket = new ArrayList<GeoFeatureView>();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof GeoFeatureView) {
				gfvBucket.add((GeoFeatureView) getChildAt(i));
			}
		}
		return gfvBucket;
	}

	private List<RoutingLineView> getAllRoutingLineViews() {
		List<RoutingLineView> rlvBucket = new ArrayList<RoutingLineView>();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof RoutingLineView) {
				rlvBucket.add((RoutingLineView) getChildAt(i));
			}
		}
		return rlvBucket;
	}

	private List<MyLocationFeatureView> getAllMyLocationFeatureViews() {
		List<MyLocationFeatureView> mlfvBucket = new ArrayList<MyLocationFeatureView>();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof MyLocationFeatureView) {
				mlfvBucket.add((MyLocationFeatureView) getChildAt(i));
			}
		}
		return mlfvBucket;
	}

	/**
	 * The first tap shows the dialog and, if the view is not already centered, clears the centered
	 * flag of the other centered view and animates to this one. A second tap only hides the
	 * dialog.
	 */
	protected void moveCenterShowDialog(View view) {
		if (!((GeoFeatureView) view).getShowDialogFlag()) {
			if (!((GeoFeatureView) view).getInScreenCenter()) {
				List<GeoFeatureView> gfvBucket = getAllGeoFeatureViews();
				for (int i = 0; i < gfvBucket.size(); i++) {
					if (gfvBucket.get(i).getInScreenCenter()) {
						gfvBucket.get(i).setInScreenCenter(false);
						break;
					}
				}
				this.Goto((GeoFeatureView) view);
			}
			((GeoFeatureView) view).setShowDialogFlag(true);
		} else
			((GeoFeatureView) view).setShowDialogFlag(false);
	}

	/**
	 * Starts a drag: records the pointer and the state before the move, shows hidden zoom buttons
	 * and cancels the pending fade.
	 */
	private void doDownEvent(MotionEvent evt) {

		oldx = (int) evt.getX();
		oldy = (int) evt.getY();

		moveCX = 0;
		moveCY = 0;
		lastMouseDownPoint = new PointF(oldx, oldy);
		this.oldCenterX = this.centerX;
		this.oldCenterY = this.centerY;
		this.old_mbr = GetMBR();

		drag = true;
		// Saves the cached cell range so that doUpEvent can tell whether the drag crossed a cell
		// border.
		lastDownload = GetCellIdMBRDemand(this.scaleLevel);
		// purge then drops the cancelled task from the timer queue; doUpEvent schedules a new
		// FadeTask.
		fadeTask.cancel();
		fadeTimer.purge();
		// Fades the buttons in only when they are INVISIBLE from a fade; buttons set GONE by
		// setZoomBtnVisibility stay hidden.
		if (zoomInBtn.getVisibility() == View.INVISIBLE)
			fadeHandler.sendEmptyMessage(1);

	}

	private void doMoveEvent(MotionEvent evt) {
		float newx = evt.getX();
		float newy = evt.getY();
		float move_x = newx - oldx;
		float move_y = newy - oldy;
		moveCX += move_x;
		moveCY += move_y;

		centerX += (move_x / scaleFactor) * GetResolution() * -1;

		centerY += (move_y / scaleFactor) * GetResolution();
		oldx = newx;
		oldy = newy;
		List<GeoFeatureView> gfvBucket = getAllGeoFeatureViews();
		for (int i = 0; i < gfvBucket.size(); i++) {
			if (gfvBucket.get(i).getInScreenCenter()) {
				gfvBucket.get(i).setInScreenCenter(false);
				break;
			}
		}
	}

	/**
	 * Ends a drag: prunes tiles that left the cache range if the range changed, queues downloads,
	 * and restarts the 5 s fade countdown.
	 */
	private void doUpEvent(MotionEvent evt) {

		lastMouseUpPoint = new PointF(evt.getX(), evt.getY());

		if (drag) {
			int[] before = lastDownload;
			int[] after = GetCellIdMBRDemand(this.scaleLevel);
			drag = false;
			oldx = 0;
			oldy = 0;
			moveCX = 0;
			moveCY = 0;

			// Both ranges are {minX, minY, maxX, maxY} cell indices; pruning only runs when at
			// least one edge moved.
			if (!isTheSameCells(before, after)) {
				Calendar startCal = Calendar.getInstance();
				long t1 = startCal.getTimeInMillis();
				this.ClearMapCellOutBound();
				Calendar endCal = Calendar.getInstance();
				long t2 = endCal.getTimeInMillis();
				Date time = new Date(t2 - t1);
				Log.d("Clear Cell OutBound", "   " + time.getMinutes() + ": " + time.getSeconds());
			}
			// Queued even when no cell changed, so cells still missing from the cache are
			// requested again.
			startDownload();

		}
		fadeTimer.schedule(fadeTask = new FadeTask(), 5000);
	}

	/**
	 * Steps one level coarser with a 2000 ms shrinking animation of the current image; does
	 * nothing at the coarsest level.
	 */
	public void zoomOut() {
		if (scaleLevel <= AllScale.length - 1) {
			int targetScaleLevel = scaleLevel + 1;
			int outputWidth = getDrawImageWidth();
			int outputHeight = getDrawImageHeight();
			// Real extent of the drawn image at the current resolution, used to find where its
			// corners land at the next level.
			double origin_X = centerX - (outputWidth / 2) * GetResolution();
			double origin_Y = centerY + (outputHeight / 2) * GetResolution();
			double maxX = centerX + (outputWidth / 2) * GetResolution();
			double maxY = centerY - (outputHeight / 2) * GetResolution();

			int[] xy1 = TransReal2InnerScreen(targetScaleLevel, origin_X, origin_Y);
			int[] xy2 = TransReal2InnerScreen(targetScaleLevel, maxX, maxY);

			int w = Math.abs(xy1[0] - xy2[0]);
			int h = Math.abs(xy1[1] - xy2[1]);

			// The animation's end scale is the image span at the new level divided by the view
			// size.
			float scaleX = (float) w / this.getMeasuredWidth();
			float scaleY = (float) h / this.getMeasuredHeight();

			// Pivot at the middle of the image so the map shrinks toward the view center.
			ScaleAnimation ani = new ScaleAnimation(1.0f, scaleX, 1.0f, scaleY, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			ani.initialize(currentImage.getWidth(), currentImage.getHeight(), this.getMeasuredWidth(),
					this.getMeasuredHeight());
			ani.setDuration(2000);
			ani.setFillEnabled(true);
			ani.setFillAfter(true);
			ani.setInterpolator(new AccelerateInterpolator());
			ani.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					invalidate();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					doanimation = false;
					animateMap = null;
					invalidate();
				}
			});

			// Animates a copy, because currentImage is recycled by the next CombineAllImage while
			// the animation is still running.
			BitmapDrawable dr = new BitmapDrawable(Bitmap.createBitmap(currentImage));
			dr.setBounds(0, 0, currentImage.getWidth(), currentImage.getHeight());
			animateMap = new AnimateDrawable(new ProxyDrawable(dr), ani);
			doanimation = true;
			ani.startNow();

			// The level changes right away; the animation only covers the wait for the new tiles.
			scaleLevel += 1;
			this.ClearMapCell();
			this.startDownload();

			this.invalidate();
		}
	}

	/**
	 * Steps one level finer at once, keeping the old tiles as a backdrop.
	 */
	public void zoomIn() {
		if (scaleLevel >= 2) {
			scaleLevel = scaleLevel - 1;
			// Composes at the new level while the old level's tiles are still cached; they are now
			// the upper level, so they are drawn stretched as the background.
			CombineAllImage();
			// That image becomes lastImage before ClearMapCell drops the tiles it was built from.
			this.updateLastImage(currentImage, GetMBR_extension());
			this.ClearMapCell();
			this.startDownload();
		}
	}

	/**
	 * Flags a double tap when two downs come within 250 ms, then passes the event on unchanged so
	 * children still get it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent evt) {
		if (evt.getAction() == MotionEvent.ACTION_DOWN && !this._rotateMap) {
			long thisTime = System.currentTimeMillis();
			// After a double tap lastTouchTime is set to -1, so the next tap cannot pair with the
			// second tap of this one.
			if (thisTime - lastTouchTime < 250) {
				// Double tap
				lastTouchTime = -1;
			} else {
				// Too slow
				lastTouchTime = thisTime;
			}
		}
		return super.onInterceptTouchEvent(evt);
	}

	/**
	 * Zooms one level finer toward (x, y) in TM2 units with a 2000 ms scale and move animation;
	 * the level, cache and center change only when the animation ends.
	 */
	public void zoomIn(final double x, final double y) {
		if (scaleLevel >= 2) {
			final int targetScaleLevel = scaleLevel - 1;
			double origin_X = centerX - (this.getMeasuredWidth() / 2) * GetResolution();
			double origin_Y = centerY + (this.getMeasuredHeight() / 2) * GetResolution();
			double maxX = centerX + (this.getMeasuredWidth() / 2) * GetResolution();
			double maxY = centerY - (this.getMeasuredHeight() / 2) * GetResolution();

			int[] xy1 = TransReal2Screen(targetScaleLevel, origin_X, origin_Y);
			int[] xy2 = TransReal2Screen(targetScaleLevel, maxX, maxY);

			int w = Math.abs(xy1[0] - xy2[0]);
			int h = Math.abs(xy1[1] - xy2[1]);

			float scaleX = (float) w / this.getMeasuredWidth();
			float scaleY = (float) h / this.getMeasuredHeight();

			int[] xyc = TransReal2Screen(centerX, centerY);
			int[] movec = TransReal2Screen(x, y);

			AccelerateInterpolator acc = new AccelerateInterpolator();
			// Moves the image by the screen offset between the target point and the current
			// center, in the opposite direction, so the target slides toward the middle.
			TranslateAnimation transAni = new TranslateAnimation(0, 0, (movec[0] - xyc[0]) * -1,
					(movec[1] - xyc[1]) * -1);
			transAni.initialize(currentImage.getWidth(), currentImage.getHeight(), this.getMeasuredWidth(),
					this.getMeasuredHeight());
			transAni.setDuration(2000);
			transAni.setFillEnabled(true);
			transAni.setFillAfter(true);

			ScaleAnimation ani = new ScaleAnimation(1.0f, scaleX, 1.0f, scaleY, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			ani.initialize(currentImage.getWidth(), currentImage.getHeight(), this.getMeasuredWidth(),
					this.getMeasuredHeight());
			ani.setDuration(2000);
			ani.setFillEnabled(true);
			ani.setFillAfter(true);
			ani.setInterpolator(acc);

			// true makes the scale and move share one interpolator.
			AnimationSet as = new AnimationSet(true);
			as.initialize(currentImage.getWidth(), currentImage.getHeight(), this.getMeasuredWidth(),
					this.getMeasuredHeight());
			as.setDuration(2000);
			as.addAnimation(ani);
			as.addAnimation(transAni);
			as.setFillEnabled(true);
			as.setFillAfter(true);
			as.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				// The finer level, the cleared cache and the new center are applied together here,
				// and the downloads for them are queued.
				@Override
				public void onAnimationEnd(Animation animation) {
					doanimation = false;
					animateMap = null;
					scaleLevel = scaleLevel - 1;
					ClearMapCell();
					centerX = x;
					centerY = y;
					startDownload();
				}
			});
			as.setInterpolator(new AccelerateInterpolator());

			// Draws a copy for the same reason as in zoomOut.
			BitmapDrawable dr = new BitmapDrawable(Bitmap.createBitmap(currentImage));
			dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
			animateMap = new AnimateDrawable(new ProxyDrawable(dr), as);
			doanimation = true;

			ani.startNow();
		}
	}

	/**
	 * Moves the center at once with no animation; an x between 0 and 150 is read as SRID.TWD97_LL
	 * and converted, so 121.5 is converted and 302272 is used as is.
	 */
	public void setMapViewCenter(double x, double y) {
		if (x < 150 && x > 0) {
			double[] tm2 = CoordTransformation.Transfer(SRID.TWD97_LL, SRID.TWD97_TM2_121, x, y);
			this.centerX = tm2[0];
			this.centerY = tm2[1];
		} else {
			this.centerX = x;
			this.centerY = y;
		}
		// Children, the composed image and the screen are all refreshed for the new center.
		setGFViewParam();
		setRLViewParm();
		CombineAllImage();
		this.invalidate();
	}

	public void setMapViewCenter(GeoFeatureView view) {
		GeoPoint point = (GeoPoint) view.getGeoFeature().getGeometry();
		setMapViewCenter(point.x, point.y);
	}

	/**
	 * Projects a real point into the drawn image as if targetLevel's resolution were current, with
	 * the image's top-left as the origin and y pointing down.
	 */
	private int[] TransReal2InnerScreen(int TargetScaleLvl, double x, double y) {
		int outputWidth = getDrawImageWidth();
		int outputHeight = getDrawImageHeight();
		double zeroX = centerX - outputWidth / scaleFactor / 2 * GetResolution(TargetScaleLvl);
		double zeroY = centerY + outputHeight / scaleFactor / 2 * GetResolution(TargetScaleLvl);
		double resolution = GetResolution(TargetScaleLvl);
		double X = (x - zeroX) / resolution * scaleFactor;
		double Y = (y - zeroY) / resolution * scaleFactor * -1;
		int[] output = { (int) X, (int) Y };
		return output;
	}

	/**
	 * Wakes live downloaders and replaces any that have died with new started threads.
	 */
	private void resumeDownload() {
		for (int i = 0; i < downloadthreads.length; i++) {
			Mapdownloader thread = downloadthreads[i];
			if (thread != null && thread.isAlive()) {
				downloadthreads[i].block = false;
			} else {
				downloadthreads[i] = new Mapdownloader();
				downloadthreads[i].setName("DownloadThread" + (i + 1));
				downloadthreads[i].start();
			}
		}
	}

	/**
	 * Refills jobQueue for the current view: upper-level cells first, then current-level cells,
	 * then traffic cells, each in rings from the visible range outward to the cached range, and
	 * wakes the downloaders.
	 */
	private void startDownload() {
		// quit tells a thread that already ran apart from one never started, since starting a
		// finished Thread throws.
		if (!timer.isAlive() && !timer.quit)
			timer.start();
		// Any cells still queued for the old view are dropped first.
		synchronized (syncJob) {
			jobQueue.clear();
		}
		// queue the cells of the upper level first, ring by ring from the visible area outwards
		if (scaleLevel <= AllScale.length - 1) {
			synchronized (syncJob) {
				int upperScale = scaleLevel + 1;
				int[] after = GetCellIdMBRDemandNormal(upperScale);
				int[] after2 = GetCellIdMBRDemand(upperScale);
				Hashtable<String, String> table = new Hashtable<String, String>();
				// deltx and delty count how many cells the cached range reaches past the visible
				// one; for visible x 234..236 and cached x 233..237, deltx = 1, so two rings are
				// queued.
				int deltx = after[0] - after2[0];
				int delty = after[1] - after2[1];
				int maxexpend = Math.max(deltx, delty);
				// Each ring re-walks the whole enlarged rectangle, and the local table keeps a key
				// from being queued twice; keys already in imageBoxlist are skipped.
				for (int expand = 0; expand <= maxexpend; expand++) {
					for (int x = after[0] - expand; x <= after[2] + expand; x++) {
						for (int y = after[1] - expand; y <= after[3] + expand; y++) {
							String key = upperScale + "_" + x + "_" + y;
							if (!imageBoxlist.containsKey(key) && !table.containsKey(key)) {
								jobQueue.add(key);
								table.put(key, key);
							}
						}
					}
				}
			}
		}
		// Current-level cells queue after the upper level, whose fewer, larger cells quickly fill
		// the backdrop.
		synchronized (syncJob) {
			int[] after = GetCellIdMBRDemandNormal(scaleLevel);
			int[] after2 = GetCellIdMBRDemand(scaleLevel);
			Hashtable<String, String> table = new Hashtable<String, String>();
			int deltx = after[0] - after2[0];
			int delty = after[1] - after2[1];
			int maxexpend = Math.max(deltx, delty);
			for (int expand = 0; expand <= maxexpend; expand++) {
				for (int x = after[0] - expand; x <= after[2] + expand; x++) {
					for (int y = after[1] - expand; y <= after[3] + expand; y++) {
						String key = scaleLevel + "_" + x + "_" + y;
						if (!imageBoxlist.containsKey(key) && !table.containsKey(key)) {
							jobQueue.add(key);
							table.put(key, key);
						}
					}
				}
			}
		}
		// Traffic keys carry a T prefix so the downloaders fetch them from the traffic URL.
		if (Traffic_Mode) {
			synchronized (syncJob) {
				int[] after = GetCellIdMBRDemandNormal(scaleLevel);
				int[] after2 = GetCellIdMBRDemand(scaleLevel);
				Hashtable<String, String> table = new Hashtable<String, String>();
				int deltx = after[0] - after2[0];
				int delty = after[1] - after2[1];
				int maxexpend = Math.max(deltx, delty);
				for (int expand = 0; expand <= maxexpend; expand++) {
					for (int x = after[0] - expand; x <= after[2] + expand; x++) {
						for (int y = after[1] - expand; y <= after[3] + expand; y++) {
							String key = "T" + scaleLevel + "_" + x + "_" + y;
							if (!imageBoxlist.containsKey(key) && !table.containsKey(key)) {
								jobQueue.add(key);
								table.put(key, key);
							}
						}
					}
				}
			}
		}
		// Threads never started are started; running threads have block cleared so they poll
		// again.
		for (int i = 0; i < downloadthreads.length; i++) {
			Mapdownloader thread = downloadthreads[i];
			if (!thread.isAlive() && !thread.quit)
				thread.start();
			else
				thread.block = false;
		}
	}

	public void Goto_LonLat(double x, double y) {
		double[] tm2 = CoordTransformation.Transfer(SRID.TWD97_LL, SRID.TWD97_TM2_121, x, y);
		Goto(tm2[0], tm2[1]);
	}

	/**
	 * Animates the center to (x, y) over 650 ms; an x between 0 and 150 is first converted from
	 * SRID.TWD97_LL.
	 */
	public void Goto(double x, double y) {
		if (x < 150 && x > 0) {
			Goto_LonLat(x, y);
		} else {
			final Interpolator interpolator = new AccelerateDecelerateInterpolator();
			final long startTime = System.currentTimeMillis();
			final double toX = x;
			final double toY = y;
			final double orignialx = centerX;
			final double orignialy = centerY;
			animationRatio = 0;
			// Each frame is a Runnable on the UI thread that reposts itself until the ratio
			// reaches 1, then queues the downloads for the final center.
			post(new Runnable() {
				@Override
				public void run() {
					// Elapsed time over 650 ms, clamped to 1; at 325 ms the ratio is 0.5, and the
					// accelerate-decelerate curve also gives 0.5, so the center is halfway.
					animationRatio = (System.currentTimeMillis() - startTime) / 650.0f;
					animationRatio = animationRatio > 1.0f ? 1.0f : animationRatio;
					float interpolatedRatio = interpolator.getInterpolation(animationRatio);
					double cx = orignialx + (toX - orignialx) * interpolatedRatio;
					double cy = orignialy + (toY - orignialy) * interpolatedRatio;
					setMapViewCenter(cx, cy);
					if (animationRatio < 1.0)
						post(this);
					else
						startDownload();
				}
			});
		}
	}

	/**
	 * Marks the view as centered before the move starts; the geometry must be a GeoPoint.
	 */
	public void Goto(GeoFeatureView gfv) {
		GeoFeature f = gfv.getGeoFeature();
		GeoPoint p = (GeoPoint) f.getGeometry();
		gfv._inScrnCenter = true;
		Goto(p.getX(), p.getY());
	}

	/**
	 * Drops all pending jobs and every cached tile, so a level change fetches every cell again.
	 */
	private void ClearMapCell() {
		synchronized (syncJob) {
			jobQueue.clear();
		}
		imageBoxlist.clear();
	}

	/**
	 * Removes tiles of levels other than the current and the next coarser one, and tiles outside
	 * the cached cell range of their level.
	 */
	private void ClearMapCellOutBound() {
		ArrayList<String> key2del = new ArrayList<String>();
		for (String key : imageBoxlist.keySet()) {
			// Keys of three characters or fewer are left alone; any other key must split into
			// level, x and y on "_".
			if (key != null && key.length() > 3) {
				String[] tokens = key.split("_");
				String scale = tokens[0];
				if (scale.startsWith("T"))
					scale = scale.substring(1);
				String XString = tokens[1];
				String YString = tokens[2];
				int scaleLv = Integer.valueOf(scale);
				int x = Integer.valueOf(XString);
				int y = Integer.valueOf(YString);
				// Only the current level and its upper level are ever drawn, so tiles of any other
				// level are dropped.
				if (scaleLv != scaleLevel && scaleLv != scaleLevel + 1) {
					key2del.add(key);
					continue;
				}
				if (!isCellInCache(scaleLv, x, y))
					key2del.add(key);
			}
		}
		for (int i = 0; i < key2del.size(); i++) {
			String key = key2del.get(i);
			Bitmap cellmap = imageBoxlist.get(key);
			imageBoxlist.remove(key);
			// seaImage is one bitmap shared by many cells, so it is removed from the map but not
			// recycled.
			if (cellmap != seaImage)
				cellmap.recycle();
		}
		ClearMapCellOutBoundTimes++;
	}

	/**
	 * True when the cell lies inside the cached range of that level, edges included.
	 */
	private boolean isCellInCache(int scaleLv, int x, int y) {
		int[] mbr = GetCellIdMBRDemand(scaleLv);
		int cellsX = mbr[2] - mbr[0] + 1;
		int cellsY = mbr[3] - mbr[1] + 1;
		int[] CacheMBR = mbr;
		int minx = CacheMBR[0];
		int miny = CacheMBR[1];
		int maxx = CacheMBR[2];
		int maxy = CacheMBR[3];
		return x >= minx && x <= maxx && y >= miny && y <= maxy;
	}

	/**
	 * Two nulls are equal, one null is not, and otherwise the four range values must match.
	 */
	private boolean isTheSameCells(int[] before, int[] after) {
		if ((before == null && after != null) || (before != null && after == null))
			return false;
		if (before == null && after == null)
			return true;
		for (int i = 0; i < 4; i++) {
			if (before[i] != after[i])
				return false;
		}
		return true;
	}

	/**
	 * Cell range, as {minX, minY, maxX, maxY} indices of scaleLv, covering cacheSize times the
	 * drawn image around the center.
	 */
	private int[] GetCellIdMBRDemand(int scaleLv) {
		double resolution = GetResolution();
		int outputWidth = getDrawImageWidth();
		int outputHeight = getDrawImageHeight();
		// Half-width in real units is outputWidth * cacheSize / scaleFactor / 2 * resolution: for
		// 480 px, cacheSize 2, scaleFactor 2 and level 3 that is 480 * 2 / 2 / 2 * 5.859 ≈ 1406,
		// about one 1500-unit cell either side.
		double minX = centerX - outputWidth * cacheSize / scaleFactor / 2 * resolution;
		double minY = centerY - outputHeight * cacheSize / scaleFactor / 2 * resolution;
		double maxX = centerX + outputWidth * cacheSize / scaleFactor / 2 * resolution;
		double maxY = centerY + outputHeight * cacheSize / scaleFactor / 2 * resolution;
		int[] minXY_Id = GetCellId(scaleLv, minX, minY);
		int[] maxXY_Id = GetCellId(scaleLv, maxX, maxY);
		int[] output = { minXY_Id[0], minXY_Id[1], maxXY_Id[0], maxXY_Id[1] };
		return output;
	}

	/**
	 * Floor division of the offset from the grid origin by the cell span of picWidth pixels at
	 * that level.
	 */
	private int[] GetCellId(int scaleLvl, double x, double y) {
		// At level 3 with 256 px cells the span is ≈ 1499.95, so x = 302272 gives (302272 + 50000)
		// / 1499.95 ≈ 234.85, cell 234.
		int X = (int) ((x - BaseMinPointX) / (GetResolution(scaleLvl) * picWidth));
		// The int cast truncates toward zero, so a negative quotient such as -0.3 first gives 0;
		// this check lowers it to -1, making it a true floor.
		if (X * (GetResolution(scaleLvl) * picWidth) > x - BaseMinPointX)
			X--;
		int Y = (int) ((y - BaseMinPointY) / (GetResolution(scaleLvl) * picWidth));
		if (Y * (GetResolution(scaleLvl) * picWidth) > y - BaseMinPointY)
			Y--;
		int[] output = { X, Y };
		return output;
	}

	/**
	 * Same as GetCellIdMBRDemand but only for the drawn area, without the cacheSize margin.
	 */
	private int[] GetCellIdMBRDemandNormal(int scaleLv) {
		double resolution = GetResolution();
		int outputWidth = getDrawImageWidth();
		int outputHeight = getDrawImageHeight();
		double minX = centerX - outputWidth / scaleFactor / 2 * resolution;
		double minY = centerY - outputHeight / scaleFactor / 2 * resolution;
		double maxX = centerX + outputWidth / scaleFactor / 2 * resolution;
		double maxY = centerY + outputHeight / scaleFactor / 2 * resolution;
		int[] minXY_Id = GetCellId(scaleLv, minX, minY);
		int[] maxXY_Id = GetCellId(scaleLv, maxX, maxY);
		int[] output = { minXY_Id[0], minXY_Id[1], maxXY_Id[0], maxXY_Id[1] };
		return output;
	}

	/**
	 * Screen y grows down, so the bottom-left pixel gives the real minimum and the top-right pixel
	 * the real maximum.
	 */
	public double[] GetMBR() {
		double[] min = TransScreen2Real(0, this.getMeasuredHeight());
		double[] max = TransScreen2Real(this.getMeasuredWidth(), 0);
		double[] output = { min[0], min[1], max[0], max[1] };
		return output;
	}

	/**
	 * In rotate mode the image is as wide as the view diagonal so that no corner is empty at any
	 * angle; 480x800 gives (int) sqrt(870400) = 932.
	 */
	private int getDrawImageWidth() {
		int nowWidth = this.getMeasuredWidth();
		int nowHeight = this.getMeasuredHeight();
		// a rotated map needs an image as wide as the screen diagonal
		int outputWidth = (int) Math.sqrt(nowWidth * nowWidth + nowHeight * nowHeight);
		if (!_rotateMap)
			outputWidth = nowWidth;
		return outputWidth;
	}

	private int getDrawImageHeight() {
		int nowWidth = this.getMeasuredWidth();
		int nowHeight = this.getMeasuredHeight();
		int outputHeight = (int) Math.sqrt(nowWidth * nowWidth + nowHeight * nowHeight);
		if (!_rotateMap)
			outputHeight = nowHeight;
		return outputHeight;
	}

	/**
	 * Real extent of the drawn image from its top-left pixel, which can be larger than GetMBR in
	 * rotate mode.
	 */
	private double[] GetMBR_extension() {
		int outputWidth = getDrawImageWidth();
		int outputHeight = getDrawImageHeight();
		double[] min = TransScreen2Real(0, outputHeight);
		double[] max = TransScreen2Real(outputWidth, 0);
		double[] output = { min[0], min[1], max[0], max[1] };
		return output;
	}

	/**
	 * Corners in SRID.TWD97_LL, in the order CoordTransformation.Transfer returns them.
	 */
	public double[] GetMBR_LonLat() {
		double[] min = TransScreen2RealLonLat(0, this.getMeasuredHeight());
		double[] max = TransScreen2RealLonLat(this.getMeasuredWidth(), 0);
		double[] output = { min[0], min[1], max[0], max[1] };
		return output;
	}

	/**
	 * Screen pixel of the cell's top-left corner: its west edge and its north edge, (cellidy + 1)
	 * * span, since cell y grows north.
	 */
	private Point GetCellLocation(int scaleLv, int cellidx, int cellidy) {
		double resolution = GetResolution(scaleLv);
		double minx = picWidth * cellidx * resolution + BaseMinPointX;
		// For cell y 246 at level 3 the north edge is 247 * 1499.95 + 2400000 ≈ 2770488.
		double maxy = (cellidy + 1) * picWidth * resolution + BaseMinPointY;
		int[] xy = TransReal2InnerScreen(minx, maxy);
		Point p = new Point(xy[0], xy[1]);
		return p;
	}

	private Point GetCellLocationAnimate(int scaleLv, int cellidx, int cellidy) {
		double resolution = GetResolution(scaleLv);
		double minx = picWidth * cellidx * resolution + BaseMinPointX;
		double maxy = (cellidy + 1) * picWidth * resolution + BaseMinPointY;
		int[] xy = TransReal2InnerScreenAnimate(minx, maxy);
		Point p = new Point(xy[0], xy[1]);
		return p;
	}

	private Point GetCellLocationAnimate(int cellidx, int cellidy) {
		double resolution = GetResolution();
		double minx = picWidth * cellidx * resolution + BaseMinPointX;
		double maxy = (cellidy + 1) * picWidth * resolution + BaseMinPointY;
		int[] xy = TransReal2InnerScreenAnimate(minx, maxy);
		Point p = new Point(xy[0], xy[1]);
		return p;
	}

	/**
	 * Draws lastImage stretched to where its saved extent falls inside the current drawn area, so
	 * the old picture keeps matching the map after a pan or zoom.
	 */
	private void drawLastImageOn(Canvas canvas, Paint paint) {
		double resolution = GetResolution();
		int outputWidth = getDrawImageWidth();
		int outputHeight = getDrawImageHeight();
		double minX = centerX - outputWidth / scaleFactor / 2 * resolution;
		double minY = centerY - outputHeight / scaleFactor / 2 * resolution;
		double maxX = centerX + outputWidth / scaleFactor / 2 * resolution;
		double maxY = centerY + outputHeight / scaleFactor / 2 * resolution;
		// Pixels per real unit in each direction.
		double imgW = outputWidth / (maxX - minX);
		double imgH = outputHeight / (maxY - minY);
		float x0 = (float) ((lastMBR[0] - minX) * imgW);
		float y0 = (float) ((lastMBR[1] - minY) * imgH);
		float x1 = (float) ((lastMBR[2] - minX) * imgW);
		float y1 = (float) ((lastMBR[3] - minY) * imgH);
		// Real y grows up while pixel y grows down, so the top is outputHeight - y1 and the bottom
		// outputHeight - y0.
		RectF dst = new RectF(x0, outputHeight - y1, x1, outputHeight - y0);
		Rect src = new Rect(0, 0, lastImage.getWidth(), lastImage.getHeight());
		canvas.drawBitmap(lastImage, src, dst, paint);
	}

	/**
	 * Builds an image cacheSize times the view size from the cached cells in the same layers as
	 * CombineAllImage, using the enlarged origin of TransReal2InnerScreenAnimate; returns null
	 * before the view is measured.
	 */
	private Bitmap CombineAllImageMoveAnimate() {
		Bitmap newImage = null;
		if (this.getMeasuredWidth() > 0) {
			int outputWidth = (int) (this.getMeasuredWidth() * cacheSize);
			int outputHeight = (int) (this.getMeasuredHeight() * cacheSize);
			newImage = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(newImage);
			canvas.drawColor(android.graphics.Color.LTGRAY);
			Paint paint = new Paint();
			if (scaleLevel <= AllScale.length - 1) {
				int upperLvl = scaleLevel + 1;
				int[] effect = GetCellIdMBRDemand(upperLvl);
				for (int x = effect[0]; x <= effect[2]; x++) {
					for (int y = effect[1]; y <= effect[3]; y++) {
						String key = upperLvl + "_" + x + "_" + y;
						Point location = GetCellLocationAnimate(upperLvl, x, y);
						Point locationNext = GetCellLocationAnimate(upperLvl, x + 1, y - 1);
						int cellwidth = locationNext.x - location.x;
						int cellheight = locationNext.y - location.y;
						if (imageBoxlist.containsKey(key)) {
							Bitmap truemap = imageBoxlist.get(key);
							Rect dst = new Rect(location.x, location.y, location.x + cellwidth, location.y + cellheight);
							Rect src = new Rect(0, 0, truemap.getWidth(), truemap.getHeight());
							canvas.drawBitmap(truemap, src, dst, paint);
						}
					}
				}
			}
			int[] effect = GetCellIdMBRDemand(scaleLevel);
			for (int x = effect[0]; x <= effect[2]; x++) {
				for (int y = effect[1]; y <= effect[3]; y++) {
					String key = scaleLevel + "_" + x + "_" + y;
					Point location = GetCellLocationAnimate(scaleLevel, x, y);
					if (imageBoxlist.containsKey(key)) {
						Bitmap truemap = imageBoxlist.get(key);
						Rect dst = new Rect(location.x, location.y,
								(int) (location.x + truemap.getWidth() * scaleFactor + 1),
								(int) (location.y + truemap.getHeight() * scaleFactor + 1));
						Rect src = new Rect(0, 0, truemap.getWidth(), truemap.getHeight());
						canvas.drawBitmap(truemap, src, dst, paint);
					}
				}
			}
			if (Traffic_Mode) {
				int[] effect2 = GetCellIdMBRDemand(scaleLevel);
				for (int x = effect2[0]; x <= effect2[2]; x++) {
					for (int y = effect2[1]; y <= effect2[3]; y++) {
						String key = "T" + scaleLevel + "_" + x + "_" + y;
						Point location = GetCellLocationAnimate(scaleLevel, x, y);
						Point locationNext = GetCellLocationAnimate(scaleLevel, x + 1, y - 1);
						int cellwidth = locationNext.x - location.x;
						int cellheight = locationNext.y - location.y;
						if (imageBoxlist.containsKey(key)) {
							Bitmap truemap = imageBoxlist.get(key);
							Rect dst = new Rect(location.x, location.y,
									(int) (location.x + truemap.getWidth() * scaleFactor + 1),
									(int) (location.y + truemap.getHeight() * scaleFactor + 1));
							Rect src = new Rect(0, 0, truemap.getWidth(), truemap.getHeight());
							canvas.drawBitmap(truemap, src, dst, paint);
						}
					}
				}
			}
		}
		return newImage;
	}

	/**
	 * Rebuilds currentImage from cached tiles in layers: a gray fill, the stretched lastImage, the
	 * upper level, the current level and, in traffic mode, the traffic overlay; does nothing
	 * before the view is measured.
	 */
	private void CombineAllImage() {
		if (this.getMeasuredWidth() > 0) {
			int outputWidth;
			int outputHeight;
			// In rotate mode the image is diagonal-sized so that onDraw can rotate it without
			// exposing corners.
			if (_rotateMap) {
				outputWidth = getDrawImageWidth();
				outputHeight = getDrawImageHeight();
			} else {
				outputWidth = this.getMeasuredWidth();
				outputHeight = this.getMeasuredHeight();
			}
			// The whole build and the swap run under syncCurrentImage, so the old image is
			// recycled only after the new one is ready.
			synchronized (syncCurrentImage) {
				Bitmap newImage = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_4444);
				Canvas canvas = new Canvas(newImage);
				canvas.drawColor(android.graphics.Color.LTGRAY);
				Paint paint = new Paint();
				// lastImage sits below every tile layer, so fresh tiles cover it as they arrive.
				if (lastImage != null)
					drawLastImageOn(canvas, paint);
				// the upper level is drawn first as a background for cells not yet downloaded
				if (scaleLevel <= AllScale.length - 1) {
					int upperLvl = scaleLevel + 1;
					int[] effect = GetCellIdMBRDemandNormal(upperLvl);
					for (int x = effect[0]; x <= effect[2]; x++) {
						for (int y = effect[1]; y <= effect[3]; y++) {
							String key = upperLvl + "_" + x + "_" + y;
							Point location = GetCellLocation(upperLvl, x, y);
							// The next cell's corner gives the exact on-screen size of an
							// upper-level cell; y - 1 because cell y grows north while screen y
							// grows down. At scaleFactor 2, an upper cell is 256 * 2 * 2 = 1024
							// px.
							Point locationNext = GetCellLocation(upperLvl, x + 1, y - 1);
							int cellwidth = locationNext.x - location.x;
							int cellheight = locationNext.y - location.y;
							if (imageBoxlist.containsKey(key)) {
								Bitmap truemap = imageBoxlist.get(key);
								Rect dst = new Rect(location.x, location.y, location.x + cellwidth,
										location.y + cellheight);
								Rect src = new Rect(0, 0, truemap.getWidth(), truemap.getHeight());
								canvas.drawBitmap(truemap, src, dst, paint);
							}
						}
					}
				}
				// Only the visible range is drawn here; the cached margin is used for downloading
				// only.
				int[] effect = GetCellIdMBRDemandNormal(scaleLevel);
				// Kept as the cell range of the latest composition.
				currentCells = effect;
				for (int x = effect[0]; x <= effect[2]; x++) {
					for (int y = effect[1]; y <= effect[3]; y++) {
						String key = scaleLevel + "_" + x + "_" + y;
						Point location = GetCellLocation(scaleLevel, x, y);
						if (imageBoxlist.containsKey(key)) {
							Bitmap truemap = imageBoxlist.get(key);
							Rect dst = new Rect(location.x, location.y,
									(int) (location.x + truemap.getWidth() * scaleFactor + 1),
									(int) (location.y + truemap.getHeight() * scaleFactor + 1));
							Rect src = new Rect(0, 0, truemap.getWidth(), truemap.getHeight());
							canvas.drawBitmap(truemap, src, dst, paint);
						}
					}
				}
				// Traffic tiles are drawn last so that they overlay the map cells of the same
				// level.
				if (Traffic_Mode) {
					int[] effect2 = GetCellIdMBRDemandNormal(scaleLevel);
					for (int x = effect2[0]; x <= effect2[2]; x++) {
						for (int y = effect2[1]; y <= effect2[3]; y++) {
							String key = "T" + scaleLevel + "_" + x + "_" + y;
							Point location = GetCellLocation(scaleLevel, x, y);
							Point locationNext = GetCellLocation(scaleLevel, x + 1, y - 1);
							int cellwidth = locationNext.x - location.x;
							int cellheight = locationNext.y - location.y;
							if (imageBoxlist.containsKey(key)) {
								Bitmap truemap = imageBoxlist.get(key);
								Rect dst = new Rect(location.x, location.y,
										(int) (location.x + truemap.getWidth() * scaleFactor + 1),
										(int) (location.y + truemap.getHeight() * scaleFactor + 1));
								Rect src = new Rect(0, 0, truemap.getWidth(), truemap.getHeight());
								canvas.drawBitmap(truemap, src, dst, paint);
							}
						}
					}
				}
				// The previous image is recycled before the swap; any bitmap still holding it must
				// be a copy, as in updateLastImage and the zoom animations.
				if (currentImage != null) {
					currentImage.recycle();
					currentImage = null;
				}
				currentImage = newImage;
			}
		}
	}

	private int[] mapview(int scaleLv, double x, double y) {
		int X = (int) ((x - BaseMinPointX) / (GetResolution(scaleLv) * picWidth));
		if (X * (GetResolution() * picWidth) > x - BaseMinPointX)
			X--;
		int Y = (int) ((y - BaseMinPointY) / (GetResolution(scaleLv) * picWidth));
		if (Y * (GetResolution(scaleLv) * picWidth) > y - BaseMinPointY)
			Y--;
		int[] output = { X, Y };
		return output;
	}

	/**
	 * Real units per screen pixel for the current level (before scaleFactor), also stored in
	 * currentResolution; scaleLevel must lie in 1..AllScale.length.
	 */
	private double GetResolution() {
		currentResolution = resolution300[scaleLevel - 1] / 300.0f;
		return currentResolution;
	}

	/**
	 * Returns 0.0 for a level outside 1..AllScale.length instead of throwing.
	 */
	private double GetResolution(int targetScaleLevel) {
		return targetScaleLevel >= 1 && targetScaleLevel <= AllScale.length
				? resolution300[targetScaleLevel - 1] / 300.0f : 0.0;
	}

	/**
	 * Real to view pixels: zeroX is the real x of the left edge and zeroY the real y of the top
	 * edge; the center maps to (width / 2, height / 2).
	 */
	public int[] TransReal2Screen(double x, double y) {
		double zeroX = centerX - this.getMeasuredWidth() / scaleFactor / 2 * GetResolution();
		double zeroY = centerY + this.getMeasuredHeight() / scaleFactor / 2 * GetResolution();
		double resolution = GetResolution();
		int X = (int) ((x - zeroX) / resolution * scaleFactor);
		// The y value is truncated to int before being negated.
		int Y = (int) ((y - zeroY) / resolution * scaleFactor) * -1;
		int[] output = { X, Y };
		return output;
	}

	/**
	 * Projects at targetLevel's resolution with the current scaleFactor; callers here only use the
	 * difference of two results or compare it with another point, and the origin term drops out of
	 * a difference.
	 */
	private int[] TransReal2Screen(int targetLevel, double x, double y) {
		int idx = targetLevel - 1;
		double scrollviewWidth = this.getMeasuredWidth();
		double scrollviewHeight = this.getMeasuredHeight();
		double resolution = resolution300[idx] / 300.0f;
		double zeroX = centerX - scrollviewWidth / 2.0 / 2.0 * resolution;
		double zeroY = centerY - scrollviewHeight / 2.0 / 2.0 * resolution;
		int X = (int) ((x - zeroX) / resolution * scaleFactor);
		int Y = (int) ((y - zeroY) / resolution * scaleFactor) * -1;
		int[] output = { X, Y };
		return output;
	}

	/**
	 * Same as TransReal2Screen(double, double), but each value is truncated to a whole pixel
	 * before it becomes a float.
	 */
	public float[] TransReal2ScreenFloat(double x, double y) {
		double zeroX = centerX - this.getMeasuredWidth() / scaleFactor / 2 * GetResolution();
		double zeroY = centerY + this.getMeasuredHeight() / scaleFactor / 2 * GetResolution();
		double resolution = GetResolution();
		float X = (int) ((x - zeroX) / resolution * scaleFactor);
		float Y = (int) ((y - zeroY) / resolution * scaleFactor) * -1;
		float[] output = { X, Y };
		return output;
	}

	/**
	 * Like TransReal2Screen(double, double) but relative to the drawn image, which is larger than
	 * the view in rotate mode.
	 */
	private int[] TransReal2InnerScreen(double x, double y) {
		int outputWidth = getDrawImageWidth();
		int outputHeight = getDrawImageHeight();
		double zeroX = centerX - outputWidth / scaleFactor / 2 * GetResolution();
		double zeroY = centerY + outputHeight / scaleFactor / 2 * GetResolution();
		double resolution = GetResolution();
		int X = (int) ((x - zeroX) / resolution * scaleFactor);
		int Y = (int) ((y - zeroY) / resolution * scaleFactor) * -1;
		int[] output = { X, Y };
		return output;
	}

	/**
	 * Like TransReal2InnerScreen but with an origin cacheSize times further out, matching the
	 * enlarged image of CombineAllImageMoveAnimate.
	 */
	private int[] TransReal2InnerScreenAnimate(double x, double y) {
		int outputWidth = getDrawImageWidth();
		int outputHeight = getDrawImageHeight();
		double zeroX = centerX - outputWidth * cacheSize / scaleFactor / 2 * GetResolution();
		double zeroY = centerY + outputHeight * cacheSize / scaleFactor / 2 * GetResolution();
		double resolution = GetResolution();
		int X = (int) ((x - zeroX) / resolution * scaleFactor);
		int Y = (int) ((y - zeroY) / resolution * scaleFactor) * -1;
		int[] output = { X, Y };
		return output;
	}

	/**
	 * Same projection as TransReal2Screen(double, double) for TM2 input.
	 */
	public int[] TransRealTM22Screen(double x1, double y1) {
		double x = x1;
		double y = y1;
		double zeroX = centerX - this.getMeasuredWidth() / scaleFactor / 2 * GetResolution();
		double zeroY = centerY + this.getMeasuredHeight() / scaleFactor / 2 * GetResolution();
		double resolution = GetResolution();
		int X = (int) ((x - zeroX) / resolution * scaleFactor);
		int Y = (int) ((y - zeroY) / resolution * scaleFactor) * -1;
		int[] output = { X, Y };
		return output;
	}

	/**
	 * Converts from SRID.TWD97_LL to SRID.TWD97_TM2_121 first, then projects like
	 * TransReal2Screen.
	 */
	public int[] TransRealLL2Screen(double longitude, double latitude) {
		double[] tm2 = CoordTransformation.Transfer(SRID.TWD97_LL, SRID.TWD97_TM2_121, longitude, latitude);
		double x = tm2[0];
		double y = tm2[1];
		double zeroX = centerX - this.getMeasuredWidth() / scaleFactor / 2 * GetResolution();
		double zeroY = centerY + this.getMeasuredHeight() / scaleFactor / 2 * GetResolution();
		double resolution = GetResolution();
		int X = (int) ((x - zeroX) / resolution * scaleFactor);
		int Y = (int) ((y - zeroY) / resolution * scaleFactor) * -1;
		int[] output = { X, Y };
		return output;
	}

	/**
	 * Inverse of TransReal2Screen: the view center gives (centerX, centerY), and each pixel right
	 * adds resolution / scaleFactor real units.
	 */
	public double[] TransScreen2Real(int x, int y) {
		double zeroX = centerX - this.getMeasuredWidth() / scaleFactor / 2 * GetResolution();
		double zeroY = centerY + this.getMeasuredHeight() / scaleFactor / 2 * GetResolution();
		double resolution = GetResolution();
		double X = zeroX + x * resolution / scaleFactor;
		double Y = zeroY - y * resolution / scaleFactor;
		double[] output = { X, Y };
		return output;
	}

	/**
	 * Float version of the same inverse, used for pinch midpoints.
	 */
	public double[] TransScreen2Real(float x, float y) {
		double zeroX = centerX - this.getMeasuredWidth() / scaleFactor / 2 * GetResolution();
		double zeroY = centerY + this.getMeasuredHeight() / scaleFactor / 2 * GetResolution();
		double resolution = GetResolution();
		double X = zeroX + x * resolution / scaleFactor;
		double Y = zeroY - y * resolution / scaleFactor;
		double[] output = { X, Y };
		return output;
	}

	/**
	 * Screen pixel to SRID.TWD97_LL, by the same inverse followed by a conversion.
	 */
	public double[] TransScreen2RealLonLat(int x, int y) {
		double zeroX = centerX - this.getMeasuredWidth() / scaleFactor / 2 * GetResolution();
		double zeroY = centerY + this.getMeasuredHeight() / scaleFactor / 2 * GetResolution();
		double resolution = GetResolution();
		double X = zeroX + x * resolution / scaleFactor;
		double Y = zeroY - y * resolution / scaleFactor;
		double[] Latlon = CoordTransformation.Transfer(SRID.TWD97_TM2_121, SRID.TWD97_LL, X, Y);
		return Latlon;
	}

	/**
	 * Float version of TransScreen2RealLonLat.
	 */
	public double[] TransScreen2RealLonLat(float x, float y) {
		double zeroX = centerX - this.getMeasuredWidth() / scaleFactor / 2 * GetResolution();
		double zeroY = centerY + this.getMeasuredHeight() / scaleFactor / 2 * GetResolution();
		double resolution = GetResolution();
		double X = zeroX + x * resolution / scaleFactor;
		double Y = zeroY - y * resolution / scaleFactor;
		double[] Latlon = CoordTransformation.Transfer(SRID.TWD97_TM2_121, SRID.TWD97_LL, X, Y);
		return Latlon;
	}

	/**
	 * Path is the level's AllScale value, then the cell x folder, then "x_y" with the file type;
	 * level 3 cell (234, 246) in HD mode ends "/22145/234/234_246.gif". scaleLv must be
	 * 1..AllScale.length.
	 */
	private String GetPicURL(int scaleLv, int cellidx, int cellidy) {
		return "http://" + host + url + "/" + AllScale[scaleLv - 1] + "/" + cellidx + "/" + cellidx + "_" + cellidy
				+ "." + imageFileType;
	}

	/**
	 * Same path layout as GetPicURL on a separate host and folder, with png files only.
	 */
	private String GetTrafficPicURL(int scaleLv, int cellidx, int cellidy) {
		String traffichost = "roadinfo.example";
		String trafficdir = "/RealTimeTraffic";
		return "http://" + traffichost + trafficdir + "/" + AllScale[scaleLv - 1] + "/" + cellidx + "/" + cellidx
				+ "_" + cellidy + ".png";
	}

	/**
	 * Fetches one map tile with up to three attempts, a new HttpClient each time. Cells with a
	 * negative index, and cells past the coarse-level limits checked against scaleLevel, get
	 * seaImage with no request.
	 */
	protected Bitmap downloadPic(int scaleLv, int cellidx, int cellidy) {
		if (cellidx < 0 || cellidy < 0)
			return seaImage;
		// cells outside the covered area of the two smallest scales are drawn with the sea image
		if (scaleLevel == AllScale.length) {
			if (!HD_Mode) {
				if (cellidx > 10 || cellidy > 10)
					return seaImage;
			} else {
				if (cellidx > 5 || cellidy > 5)
					return seaImage;
			}
		} else if (scaleLevel == AllScale.length - 1) {
			if (!HD_Mode) {
				if (cellidx > 20 || cellidy > 21)
					return seaImage;
			} else {
				if (cellidx > 10 || cellidy > 11)
					return seaImage;
			}
		}
		Bitmap output = null;
		String url = GetPicURL(scaleLv, cellidx, cellidy);
		boolean check = false;
		boolean serverError = false;
		int trytime = 3;
		// The loop ends on the first response whose body was read, even if decoding it gave no
		// bitmap; that case then falls back to seaImage.
		while (!check && trytime > 0) {
			trytime--;
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = null;
			HttpEntity entity = null;
			try {
				// A set proxy host is applied through the client's default-route parameter;
				// proxyPort must then be a number, or parseInt throws.
				if (proxyHost != null) {
					HttpHost proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort));
					httpclient.getParams().setParameter("http.route.default-proxy", proxy);
				}
				response = httpclient.execute(httpget);
			} catch (ClientProtocolException e) {
				Log.e(getClass().getSimpleName(), "problem encountered", e);
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				Log.e(getClass().getSimpleName(), sw.getBuffer().toString(), e);
			} catch (IOException e) {
				Log.e(getClass().getSimpleName(), "problem encountered", e);
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				Log.e(getClass().getSimpleName(), sw.getBuffer().toString(), e);
			}
			// A 5xx status skips the body and the loop tries again, and serverError is kept for
			// the final check below.
			serverError = response != null && response.getStatusLine().getStatusCode() >= 500;
			if (response != null && !serverError)
				entity = response.getEntity();
			if (entity != null) {
				InputStream instream = null;
				try {
					instream = entity.getContent();
					BufferedInputStream bis = new BufferedInputStream(instream);
					output = BitmapFactory.decodeStream(bis);
					// Set before the streams are closed, so a failure while closing still counts
					// as a finished attempt.
					check = true;
					bis.close();
					instream.close();
				} catch (IOException e) {
					Log.e(getClass().getSimpleName(), "problem encountered", e);
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					Log.e(getClass().getSimpleName(), sw.getBuffer().toString(), e);
				} catch (RuntimeException e) {
					httpget.abort();
					Log.e(getClass().getSimpleName(), "problem encountered", e);
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					Log.e(getClass().getSimpleName(), sw.getBuffer().toString(), e);
				} finally {
					try {
						if (instream != null)
							instream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// A server error status on the last attempt returns null so the downloader requeues the
		// cell. Every other failure ends in seaImage, so map cells otherwise come back null only
		// if seaImage itself failed to load.
		if (output == null && serverError)
			return null;
		// Network failures, non-5xx errors and undecodable bodies all end here as the sea tile.
		if (output == null)
			output = seaImage;
		return output;
	}

	/**
	 * Same retry loop as downloadPic without the 5xx check; any failure returns null, and the
	 * downloader then drops the cell.
	 */
	protected Bitmap downloadTrafficPic(int scaleLv, int cellidx, int cellidy) {
		// Negative cell indices have no traffic tile and return null at once.
		if (cellidx < 0 || cellidy < 0)
			return null;
		Bitmap bitmap = null;
		String url = GetTrafficPicURL(scaleLv, cellidx, cellidy);
		boolean check = false;
		int trytime = 3;
		while (!check && trytime > 0) {
			trytime--;
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = null;
			HttpEntity entity = null;
			try {
				if (proxyHost != null) {
					HttpHost proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort));
					httpclient.getParams().setParameter("http.route.default-proxy", proxy);
				}
				response = httpclient.execute(httpget);
			} catch (ClientProtocolException e) {
				Log.e(getClass().getSimpleName(), "problem encountered", e);
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				Log.e(getClass().getSimpleName(), sw.getBuffer().toString(), e);
			} catch (IOException e) {
				Log.e(getClass().getSimpleName(), "problem encountered", e);
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				Log.e(getClass().getSimpleName(), sw.getBuffer().toString(), e);
			}
			// Any status is accepted here, so an error page is read and decoded like a tile.
			if (response != null)
				entity = response.getEntity();
			if (entity != null) {
				InputStream instream = null;
				try {
					instream = entity.getContent();
					BufferedInputStream bis = new BufferedInputStream(instream);
					bitmap = BitmapFactory.decodeStream(bis);
					check = true;
					bis.close();
					instream.close();
				} catch (IOException e) {
					Log.e(getClass().getSimpleName(), "problem encountered", e);
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					Log.e(getClass().getSimpleName(), sw.getBuffer().toString(), e);
				} catch (RuntimeException e) {
					httpget.abort();
					Log.e(getClass().getSimpleName(), "problem encountered", e);
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					Log.e(getClass().getSimpleName(), sw.getBuffer().toString(), e);
				} finally {
					try {
						if (instream != null)
							instream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// May be null after three failed attempts, or when the body did not decode.
		return bitmap;
	}

	/**
	 * Toggling clears all tiles, not just the traffic ones, and queues the map again with or
	 * without traffic cells.
	 */
	public void setTrafficMode(boolean traffic) {
		if (Traffic_Mode != traffic) {
			Traffic_Mode = traffic;
			ClearMapCell();
			invalidate();
			startDownload();
		}
	}

	/**
	 * Pinch limits used at the coarsest and finest levels, where no level switch can absorb
	 * further zoom.
	 */
	private static final float _minScaleFactor = 1.8f;
	private static final float _maxScaleFactor = 4.0f;
	/**
	 * Neutral stretch: caculateBestLevel divides by 2, and the fit methods reset the factor to 2f.
	 */
	private final static float _baseScaleFactor = 2.0f;
	/**
	 * Share of the fling speed kept each frame, and the multiplier applied to drag speed.
	 */
	static final float FRICTION = 0.55f;
	/**
	 * How many times the drawn area the cached and prefetched cell range spans; setRotateMapMode
	 * uses 1 because the rotated image is already diagonal-sized.
	 */
	float cacheSize = 2.0f;
	float scaleFactor = _baseScaleFactor;
	private Bitmap seaImage;
	private AnimateDrawable animateMap;
	int touchmode = NONE;
	// Mouse Action parameters
	float oldDist = 0;
	float oldScaleF = 1;
	PointF start = new PointF(0, 0);

	PointF last = new PointF(0, 0);
	PointF mid = new PointF(0, 0);
	private PointF lastMouseDownPoint;
	private PointF lastMouseUpPoint;

	/**
	 * Posted through handler by ScreenUpdateTimer so that composing and invalidating run on the UI
	 * thread.
	 */
	final Runnable UpdateMapScreen = new Runnable() {
		public void run() {
			CombineAllImage();
			invalidate();
		}
	};

	private float currentAngle = 0;
	/**
	 * When true, touches are ignored, the image is drawn rotated by currentAngle, and the zoom
	 * buttons are not repositioned.
	 */
	private boolean _rotateMap = false;

	private int routingX = 0, routingY = 0;

	private ScreenUpdateTimer timer = new ScreenUpdateTimer(500);

	boolean HD_Mode = true;
	/**
	 * Six download workers created by initThreads and replaced on reattach.
	 */
	private Mapdownloader[] downloadthreads = new Mapdownloader[6];
	private int[] currentCells;
	/**
	 * FadeTask runs on the Timer thread, so it sends a message here and the button changes run on
	 * the thread that created this Handler: 0 fades out over 1000 ms and hides, 1 fades in over
	 * 500 ms and shows.
	 */
	private Handler fadeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setDuration(1000);
				zoomInBtn.startAnimation(fadeOut);
				zoomOutBtn.startAnimation(fadeOut);
				zoomInBtn.setVisibility(View.INVISIBLE);
				zoomOutBtn.setVisibility(View.INVISIBLE);
			} else if (msg.what == 1) {
				fadeIn = new AlphaAnimation(0.0f, 1.0f);
				fadeIn.setDuration(500);
				zoomInBtn.startAnimation(fadeIn);
				zoomOutBtn.startAnimation(fadeIn);
				zoomInBtn.setVisibility(View.VISIBLE);
				zoomOutBtn.setVisibility(View.VISIBLE);
			}
		}

	};
	/**
	 * Fling state: velocity decays in onDraw, lastDelta is the last drag step in pixels, and
	 * lastDragTime gives the time between moves.
	 */
	protected float velocity;
	protected long lastDragTime;
	protected PointF lastDelta = new PointF(0, 0);
	boolean allowInert = false;
	private float animationRatio = 0;

	/**
	 * Enters or leaves rotate mode: clears queued jobs, in rotate mode makes sure a my-location
	 * view exists and is centered, sets cacheSize, and rebuilds and reloads the map.
	 */
	public void setRotateMapMode(boolean toggle) {
		synchronized (syncJob) {
			jobQueue.clear();
		}
		if (toggle) {
			List<MyLocationFeatureView> mlfvBucket = getAllMyLocationFeatureViews();
			// With no my-location view yet, one is created, registered and animated to the center.
			if (mlfvBucket.isEmpty()) {
				addMyLocationFeatureView();
				this.Goto(myLocation);
			} else if (!mlfvBucket.get(0)._inScrnCenter) {
				this.Goto(mlfvBucket.get(0));
			}
			// The rotated image already spans the view diagonal, so no extra cache margin is
			// needed.
			cacheSize = 1.0f;
			_rotateMap = toggle;
		} else {
			cacheSize = 2.0f;
			_rotateMap = toggle;
		}
		CombineAllImage();
		this.invalidate();
		setGFViewParam();
		setRLViewParm();
		startDownload();
	}

	public boolean getRotateMapMode() {
		return _rotateMap;
	}

	/**
	 * Worker that takes cell keys from jobQueue, downloads them and stores the bitmaps in
	 * imageBoxlist. It sleeps 50 ms when the queue is empty and 100 ms while blocked, and exits
	 * once quit is set.
	 */
	class Mapdownloader extends Thread {

		boolean block = false;

		/**
		 * Volatile so the UI thread's stop request is seen by this thread.
		 */
		volatile boolean quit = false;

		public Mapdownloader() {
		}

		@Override
		public void run() {

			// Each pass polls one key; an empty queue, or a key already cached, leads to a 50 ms
			// sleep.
			while (!quit) {
				if (!block) {
					String job = null;
					// Polled under syncJob so that a poll cannot fall in the middle of a
					// startDownload clear or refill block.
					synchronized (syncJob) {
						job = jobQueue.poll();
					}

					if (job != null && job.length() >= 1 && !imageBoxlist.containsKey(job)) {

						// Keys are "level_x_y" or "Tlevel_x_y"; the T prefix selects the traffic
						// download.
						String tokens[] = job.split("_");
						String scalestring = tokens[0];
						boolean t_pic = false;
						if (scalestring.startsWith("T")) {
							t_pic = true;
							scalestring = scalestring.substring(1);
						}
						String cell_X = tokens[1];
						String cell_Y = tokens[2];

						int scaleLv = Integer.valueOf(scalestring);
						int cellx = Integer.valueOf(cell_X);
						int celly = Integer.valueOf(cell_Y);

						Bitmap bmp = null;
						Calendar startCal = Calendar.getInstance();
						long t1 = startCal.getTimeInMillis();
						if (!t_pic)
							bmp = downloadPic(scaleLv, cellx, celly);
						else
							bmp = downloadTrafficPic(scaleLv, cellx, celly);
						Calendar endCal = Calendar.getInstance();
						long t2 = endCal.getTimeInMillis();
						Date time = new Date(t2 - t1);
						Log.d("Thread Download Time", getName() + ",   " + time.getMinutes() + ": "
								+ time.getSeconds());

						// putIfAbsent keeps the first bitmap if two threads fetched the same key,
						// and setting the flag makes ScreenUpdateTimer schedule a redraw.
						if (bmp != null) {
							imageBoxlist.putIfAbsent(job, bmp);
							updateScreenCheck = true;
						} else if (!t_pic) {
							// map cells are retried, failed traffic cells are dropped
							jobQueue.add(job);
						}
					} else {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Redraw loop: while quit is false it checks updateScreenCheck and posts UpdateMapScreen to
	 * the UI handler, and sleeps timespan ms between checks when nothing is new.
	 */
	class ScreenUpdateTimer extends Thread {

		private long timespan = 200;

		volatile boolean quit = false;

		public ScreenUpdateTimer(long TimeSpan) {
			timespan = TimeSpan;
		}

		@Override
		public void run() {
			while (!quit) {
				if (updateScreenCheck) {
					// Cleared before posting, so a tile stored while the redraw runs sets the flag
					// again and causes one more redraw.
					updateScreenCheck = false;
					handler.post(UpdateMapScreen);
				} else {
					try {
						Thread.sleep(timespan);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	/**
	 * Replaces the my-location view with a new one at a fixed longitude/latitude, registers it for
	 * orientation and GPS updates, and adds it as a child.
	 */
	public void addMyLocationFeatureView() {
		// Removes the old listeners first so that no earlier myLocation keeps receiving updates.
		unregisterMyLocation();
		SearchAgent mSearchAgent = new SearchAgent();
		// The nearest-address lookup supplies the feature, and its geometry is then set to the
		// same point as a GeoPoint.
		GeoFeature myView = mSearchAgent.searchNearestAddress(121.512437, 25.039985);
		myView.setGeometry(new GeoPoint(121.512437, 25.039985));
		myLocation = new MyLocationFeatureView(getContext(), myView, false);
		myLocation.setDialogFadeOut(true);

		SensorManager mSensorManager = (SensorManager) this.getContext().getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> mySensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		if (mySensors.size() > 0) {
			mSensorManager.registerListener(myLocation, mySensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
			mSensorManager.registerListener(this, mySensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			Toast.makeText(this.getContext(), "No ORIENTATION Sensor", Toast.LENGTH_LONG).show();
		}

		LocationManager mLocationManager = (LocationManager) this.getContext().getSystemService(Context.LOCATION_SERVICE);
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, myLocation);

		myLocation.setDialogFadeOut(true);
		this.addView(myLocation);
		myLocation.openEclipse(200);

	}

	public float getCurrentAngle() {
		return currentAngle;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Only in rotate mode: stores the azimuth from values[0], moves the children and redraws;
	 * onDraw turns the map by 360 minus this angle.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (this._rotateMap) {
			currentAngle = event.values[0];
			setGFViewParam();
			setRLViewParm();
			this.invalidate();
		}
	}

	/**
	 * Runs on the Timer thread; it only sends message 0 to fadeHandler, and only while the buttons
	 * are visible.
	 */
	private class FadeTask extends TimerTask {

		@Override
		public void run() {
			if (zoomInBtn.getVisibility() == View.VISIBLE) {
				fadeHandler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Hiding uses GONE rather than INVISIBLE, so neither FadeTask nor doDownEvent will show the
	 * buttons again until this is called with true.
	 */
	public void setZoomBtnVisibility(boolean toggle) {
		if (toggle) {
			zoomInBtn.setVisibility(View.VISIBLE);
			zoomOutBtn.setVisibility(View.VISIBLE);
		} else {
			zoomInBtn.setVisibility(View.GONE);
			zoomOutBtn.setVisibility(View.GONE);
		}
		invalidate();
	}

	public void moveAnimateLL(double[] LLXY) {

	}

	/**
	 * Takes a flat array of TM2 pairs x0, y0, x1, y1, ... and animates a star icon along it as
	 * routeCar, which onDraw draws.
	 */
	public void moveAnimateTM2(double[] TM2XY) {
		int i, j;
		int width = this.getMeasuredWidth();
		int height = this.getMeasuredHeight();
		Bitmap you = BitmapFactory
				.decodeResource(this.getResources(), android.R.drawable.btn_star_big_on);
		int youW = you.getWidth();
		int youH = you.getHeight();
		BitmapDrawable dr = new BitmapDrawable(you);
		dr.setBounds(-youW / 2, -youH / 2, youW / 2, youH / 2);
		i = 0;
		// Each outer pass centers the map on the current point and starts one AnimationSet for as
		// many following segments as fit on screen.
		while (i < TM2XY.length / 2 - 1) {
			setMapViewCenter(TM2XY[i * 2], TM2XY[i * 2 + 1]);
			startDownload();
			TranslateAnimation[] ta = new TranslateAnimation[TM2XY.length / 2];
			AnimationSet as = new AnimationSet(true);
			as.setInterpolator(new LinearInterpolator());

			// The first segment runs between absolute screen points of the newly centered map.
			float[] scrntmp1 = TransReal2ScreenFloat(TM2XY[i * 2], TM2XY[i * 2 + 1]);
			float[] scrntmp2 = TransReal2ScreenFloat(TM2XY[i * 2 + 2], TM2XY[i * 2 + 3]);
			// Each further segment is a relative move delayed by j * 100 ms, and the chain stops
			// at the first segment with an end off screen or on its edge.
			ta[i] = new TranslateAnimation(scrntmp1[0], scrntmp2[0], scrntmp1[1], scrntmp2[1]);
			ta[i].setDuration(1000);
			ta[i].initialize(you.getWidth(), you.getHeight(), you.getWidth(), you.getHeight());
			as.addAnimation(ta[i]);
			// chain the following segments as long as they stay on screen
			for (j = i + 1; j < TM2XY.length / 2 - 1; j++) {
				scrntmp1 = TransReal2ScreenFloat(TM2XY[j * 2], TM2XY[j * 2 + 1]);
				scrntmp2 = TransReal2ScreenFloat(TM2XY[j * 2 + 2], TM2XY[j * 2 + 3]);
				if ((scrntmp1[0] > 0) && (scrntmp1[0] < width) && (scrntmp1[1] > 0) && (scrntmp1[1] < height)
						&& (scrntmp2[0] > 0) && (scrntmp2[0] < width) && (scrntmp2[1] > 0) && (scrntmp2[1] < height)) {
					ta[j] = new TranslateAnimation(0, scrntmp2[0] - scrntmp1[0], 0, scrntmp2[1] - scrntmp1[1]);
					ta[j].setDuration(1000);
					ta[j].setStartOffset(j * 100);
					ta[j].initialize(you.getWidth(), you.getHeight(), width, height);
					as.addAnimation(ta[j]);
				} else {
					break;
				}
			}
			// The next pass starts from the first segment that was not chained.
			i = j;
			// Each pass replaces routeCar, so only the animation from the latest pass is drawn.
			routeCar = new AnimateDrawable(dr, as);
			as.startNow();
		}
	}
}
