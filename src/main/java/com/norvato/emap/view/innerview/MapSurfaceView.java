/*
 * Shows a slippy tile map: a center in map units and a zoom level decide which grid cells cover
 * the screen, worker threads fetch each missing cell as an image over HTTP into a concurrent cache
 * keyed "x_y", and a timer thread composes the cached tiles into one bitmap that onDraw paints.
 * Touch drags move the center, and on release either the job queue is rebuilt with distant tiles
 * evicted or the paused workers just resume. Zooming scales the old composition in an animation,
 * then changes the level and empties the cache. Workers, the timer and the UI thread share
 * jobQueue, imageBoxlist, updateScreenCheck and currentImage, the last guarded by
 * syncCurrentImage.
 */
package com.norvato.emap.view.innerview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MapSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * One scale denominator per level 1 to 10, read at index scaleLevel - 1; GetPicURL and
	 * GetPicPath put the entry for the current level into the tile path.
	 */
	private final int[] AllScale = { 5536, 11072, 22145, 44291, 88582, 177165,
			354330, 708661, 1417322, 2834645 };
	/**
	 * Divided by 300, each entry gives map units per screen pixel for that level, each about
	 * double the one before; at level 3, 1757.7594 / 300 ≈ 5.859 units per pixel.
	 */
	private final float[] resolution300 = { 439.42F, 878.84F, 1757.7594F,
			3515.5981F, 7031.1963F, 14062.472F, 28124.943F, 56249.97F,
			112499.94F, 224999.95F };
	/**
	 * 1-based level into both tables; zoomIn and zoomOut keep it within 1 to 10.
	 */
	private int scaleLevel = 3;
	/**
	 * Visible cell range taken at touch down, compared with the range at release.
	 */
	private int[] lastDownload = null;

	/**
	 * Map-unit origin of the cell grid: cell 0_0 has its lower-left corner here.
	 */
	private final double BaseMinPointX = -50000;
	private final double BaseMinPointY = 2400000;
	/**
	 * Map coordinates of the screen center; map y grows upward while screen y grows downward.
	 */
	private double centerX = 302357;
	private double centerY = 2771260;

	private int oldx = 0;
	private int oldy = 0;
	private int moveCX = 0;
	private int moveCY = 0;
	/**
	 * Eviction runs only when this count is a multiple of 5, so on the first call and every fifth
	 * after it.
	 */
	private int ClearMapCellOutBoundTimes = 0; // rating cache clear times..

	private String host = "tiles.example";
	private String url = "/mobilemapgif";
	private String imageFileType = "gif";
	/**
	 * Cell side in pixels for cell arithmetic; drawing uses each bitmap's own size.
	 */
	private int picWidth = 128;
	private String dir = "";
	private boolean drag;
	private double currentResolution;
	private Bitmap prepareImage;
	private Bitmap currentImage;
	/**
	 * Cell range used by the latest composition.
	 */
	private int[] currentCells;
	/**
	 * Lock shared by the composition in CombineAllImage and the draw in onDraw, so a half-drawn
	 * bitmap is not painted.
	 */
	private Object syncCurrentImage = new Object();
	/**
	 * Set by a worker after each download attempt and cleared by the timer after it recomposes.
	 */
	private boolean updateScreenCheck = false;
	private boolean cache2temp = false;

	// Animation
	private boolean doanimation = false;
	private double[] old_mbr;
	private double oldCenterX;
	private double oldCenterY;
	private AnimateDrawable animateMap;

	private Point lastMouseDownPoint;
	private Point lastMouseUpPoint;
	/**
	 * Tile cache for the current level only, keyed "column_row".
	 */
	private ConcurrentHashMap<String, Bitmap> imageBoxlist = new ConcurrentHashMap<String, Bitmap>();
	/**
	 * Keys waiting to be fetched; several workers poll it, so one key can be taken only once per
	 * entry.
	 */
	private ConcurrentLinkedQueue<String> jobQueue = new ConcurrentLinkedQueue<String>();
	private ScreenUpdateTimer timer;

	private Mapdownloader[] downloadthreads;
	private final int minWidth = 300;
	private final int minHeight = 300;
	/**
	 * Created on the constructing thread, so posted runnables run on that thread's looper.
	 */
	final Handler handler = new Handler();
	final Runnable UpdateMapScreen = new Runnable() {
		public void run() {
			invalidate();
		}
	};

	/**
	 * Runs on the handler thread when a worker finds no usable job; it re-enqueues every visible
	 * cell not yet cached. Repeated posts can enqueue a key twice, but workers skip keys already
	 * in the cache.
	 */
	final Runnable FinalCheck = new Runnable() {
		public void run() {
			int[] after = GetCellIdMBRDemand();
			for (int x = after[0]; x <= after[2]; x++) {
				for (int y = after[1]; y <= after[3]; y++) {
					String key = x + "_" + y;
					if (!imageBoxlist.containsKey(key)) {
						jobQueue.add(key);
					}
				}
			}
		}
	};

	/**
	 * Only builds the timer and an empty worker array; no thread starts until startDownload runs,
	 * through Goto or a drag that changes the visible cells.
	 */
	public MapSurfaceView(Context context) {
		super(context);
		timer = new ScreenUpdateTimer(500);
		downloadthreads = new Mapdownloader[5];
		init(context);
	}

	public MapSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		timer = new ScreenUpdateTimer(500);
		downloadthreads = new Mapdownloader[5];
		init(context);
	}

	/**
	 * Loads the image drawn in place of a cell not yet downloaded, and lets onDraw run (a
	 * SurfaceView skips it by default).
	 */
	private void init(Context context) {
		setWillNotDraw(false);
		try {
			// If the asset is missing, prepareImage stays null.
			InputStream is = context.getAssets().open("cht.png");
			prepareImage = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			Log.d("Not Found", "could not found cht.png in asset folder");
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The last composition; while a zoom animates, the old image scales on top of it.
		synchronized (syncCurrentImage) {
			if (currentImage != null)
				canvas.drawBitmap(currentImage, 0, 0, null);
		}
		if (animateMap != null) {
			animateMap.draw(canvas);
			// Requests the next frame while the animation exists; onAnimationEnd sets animateMap
			// to null, which ends this loop.
			invalidate();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// After a detach that stopped them, the redraw loop and the workers start again.
		if (timer.quit) {
			// A finished Thread cannot be started again, so new timer and worker objects are
			// created.
			timer = new ScreenUpdateTimer(500);
			downloadthreads = new Mapdownloader[5];
			startDownload();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Threads stop through their quit flags, finishing their current sleep or download first.
		if (timer.isAlive()) {
			timer.quit = true;
			for (Mapdownloader thread : downloadthreads)
				thread.quit = true;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Drawing goes through onDraw and invalidate, not through the surface holder, so these
	 * callbacks do nothing.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {

		// The raw action is compared, so only single-pointer down, up and move are handled.
		switch (evt.getAction()) {
		case MotionEvent.ACTION_DOWN:
			doDownEvent(evt);
			break;
		case MotionEvent.ACTION_UP:
			doUpEvent(evt);
			break;
		case MotionEvent.ACTION_MOVE:
			doMoveEvent(evt);
			break;

		}

		// Returning true keeps the following MOVE and UP events coming to this view.
		return true; // indicate event was handled

	}

	private void doDownEvent(MotionEvent evt) {
		// 按下事件
		oldx = (int) evt.getX();
		oldy = (int) evt.getY();
		moveCX = 0;
		moveCY = 0;
		lastMouseDownPoint = new Point(oldx, oldy);
		oldCenterX = centerX;
		oldCenterY = centerY;
		// Saves the screen bounds in map units at drag start.
		old_mbr = GetMBR();
		drag = true;

		// 紀錄狀態
		lastDownload = GetCellIdMBRDemand();
	}

	/**
	 * Converts the pixel delta since the last event into map units at the current resolution. At
	 * level 3 (≈5.859 units per pixel), dragging 10 px right lowers centerX by ≈58.6 so the map
	 * follows the finger, and dragging 10 px down raises centerY by ≈58.6 because the axes run
	 * opposite.
	 */
	private void doMoveEvent(MotionEvent evt) {
		int newx = (int) evt.getX();
		int newy = (int) evt.getY();
		int move_x = newx - oldx;
		int move_y = newy - oldy;
		moveCX += move_x;
		moveCY += move_y;
		centerX += move_x * this.GetResolution() * -1;
		centerY += move_y * this.GetResolution();
		oldx = newx;
		oldy = newy;
		// Repaints the last composition as it is; the composition follows the new center only when
		// CombineAllImage next runs.
		invalidate();
	}

	private void doUpEvent(MotionEvent evt) {
		lastMouseUpPoint = new Point((int) evt.getX(), (int) evt.getY());

		// 檢查可見格網是否有變化...
		if (drag) {
			// Applies the final movement from the UP coordinates before comparing ranges.
			this.doMoveEvent(evt);
			boolean reStartDownload = true;
			int[] after = GetCellIdMBRDemand();
			// When no cell entered or left view, the paused workers resume on the existing queue
			// instead of rebuilding it.
			if (this.isTheSameCells(this.lastDownload, after))
				reStartDownload = false;

			drag = false;
			oldx = 0;
			oldy = 0;
			moveCX = 0;
			moveCY = 0;

			// 判斷有跨格網的拖放動作
			if (reStartDownload) {
				ClearMapCellOutBound();
			}
			if (reStartDownload)
				this.startDownload();
			else
				this.resumeDownload();

		}
	}

	/**
	 * The guard allows levels up to 9, so the level after the increment is at most 10.
	 */
	public void zoomOut() {
		if (scaleLevel <= AllScale.length - 1) {

			int targetScaleLevel = scaleLevel + 1;
			// Width / 2 is integer division before the multiply, so an odd width loses half a
			// pixel; these are the current screen bounds in map units.
			double origin_X = centerX - this.getMeasuredWidth() / 2
					* this.GetResolution();
			double origin_Y = centerY + this.getMeasuredHeight() / 2
					* this.GetResolution();
			double maxX = centerX + this.getMeasuredWidth() / 2
					* this.GetResolution();
			double maxY = centerY - this.getMeasuredHeight() / 2
					* this.GetResolution();

			// Measures those bounds in pixels at the target level to get the shrink factor; going
			// from level 3 to 4 doubles the resolution, so w ≈ width / 2 and scaleX ≈ 0.5.
			int[] xy1 = this.TransReal2Screen(targetScaleLevel, origin_X,
					origin_Y);
			int[] xy2 = this.TransReal2Screen(targetScaleLevel, maxX, maxY);
			int w = Math.abs(xy1[0] - xy2[0]);
			int h = Math.abs(xy1[1] - xy2[1]);

			float scaleX = (float)w / this.getMeasuredWidth();
			float scaleY = (float)h / this.getMeasuredHeight();
			ScaleAnimation ani = new ScaleAnimation(1.0f, scaleX, 1.0f, scaleY,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			// Builds a composition first if none exists, so the animation has an image to scale.
			if (currentImage == null)
				CombineAllImage();
			// Gives the animation the object and parent sizes it needs to resolve the 0.5 relative
			// pivot, the bitmap's center.
			ani.initialize(currentImage.getWidth(), currentImage.getHeight(),
					this.getMeasuredWidth(), this.getMeasuredHeight());
			ani.setDuration(2 * 1000);
			// Keeps the final scale after the two seconds until the listener drops the drawable.
			ani.setFillAfter(true);
			ani.setInterpolator(new AccelerateInterpolator());
			ani.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					MapSurfaceView.this.invalidate();
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					doanimation = false;
					animateMap = null;
				}
			});
			// Wraps the same bitmap that CombineAllImage later draws into, so new compositions
			// show through the scaling drawable.
			BitmapDrawable dr = new BitmapDrawable(currentImage);
			dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
			animateMap = new AnimateDrawable(new ProxyDrawable(dr), ani);

			doanimation = true;
			ani.startNow();

			// The level changes only after the animation is built from the old image, so the next
			// composition uses the new resolution. Cells are keyed by column and row alone, so the
			// other level's tiles go.
			scaleLevel++;
			imageBoxlist.clear();
			// No job list is built here; queued keys are fetched at whatever level is current when
			// a worker takes them, and idle workers' FinalCheck posts enqueue the new level's
			// visible cells.
			ClearMapCellOutBound();

		}
	}

	public void zoomIn() {

		// Levels 2 and up only, so the level never drops below 1; going from 3 to 2 halves the
		// resolution, giving scaleX ≈ 2.0.
		if (scaleLevel >= 2) {

			int targetScaleLevel = scaleLevel - 1;
			double origin_X = centerX - this.getMeasuredWidth() / 2
					* this.GetResolution();
			double origin_Y = centerY + this.getMeasuredHeight() / 2
					* this.GetResolution();
			double maxX = centerX + this.getMeasuredWidth() / 2
					* this.GetResolution();
			double maxY = centerY - this.getMeasuredHeight() / 2
					* this.GetResolution();

			int[] xy1 = this.TransReal2Screen(targetScaleLevel, origin_X,
					origin_Y);
			int[] xy2 = this.TransReal2Screen(targetScaleLevel, maxX, maxY);
			int w = Math.abs(xy1[0] - xy2[0]);
			int h = Math.abs(xy1[1] - xy2[1]);

			float scaleX = (float) w / this.getMeasuredWidth();
			float scaleY = (float) h / this.getMeasuredHeight();

			ScaleAnimation ani = new ScaleAnimation(1.0f, scaleX, 1.0f, scaleY,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			if (currentImage == null)
				CombineAllImage();
			ani.initialize(currentImage.getWidth(), currentImage.getHeight(),
					this.getMeasuredWidth(), this.getMeasuredHeight());
			ani.setDuration(2 * 1000);
			ani.setFillAfter(true);
			ani.setInterpolator(new AccelerateInterpolator());
			ani.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					MapSurfaceView.this.invalidate();
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					doanimation = false;
					animateMap = null;
				}
			});
			BitmapDrawable dr = new BitmapDrawable(currentImage);
			dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
			animateMap = new AnimateDrawable(new ProxyDrawable(dr), ani);

			doanimation = true;
			ani.startNow();

			scaleLevel--;
			// Cells are keyed by column and row alone, so the other level's tiles go.
			imageBoxlist.clear();
			ClearMapCellOutBound();
		}
	}

	/**
	 * Like the two-argument form, but places the screen's top-left corner around the same center
	 * at the target level's resolution. A point at centerX gives X = width / 2; Y is negated
	 * because map y grows upward.
	 */
	private int[] TransReal2Screen(int TargetScaleLvl, double x, double y) {
		double zeroX = centerX - this.getMeasuredWidth() / 2
				* this.GetResolution(TargetScaleLvl);
		double zeroY = centerY + this.getMeasuredHeight() / 2
				* this.GetResolution(TargetScaleLvl);

		double resolution = GetResolution(TargetScaleLvl);

		int X = (int) ((x - zeroX) / resolution);
		int Y = ((int) ((y - zeroY) / resolution)) * -1;
		int[] output = { X, Y };
		return output;
	}

	/**
	 * Levels outside 1 to 10 give 0.
	 */
	private double GetResolution(int targetScaleLevel) {
		if (targetScaleLevel >= 1 && targetScaleLevel <= 10) {
			return this.resolution300[targetScaleLevel - 1] / 300;
		}
		return 0;
	}

	/**
	 * 暫停下載動作.
	 */
	private void freezeDownload() {
		for (int i = 0; i < downloadthreads.length; i++) {
			Mapdownloader thread = downloadthreads[i];
			if (thread != null && thread.isAlive())
				downloadthreads[i].block = true;
			else {
				downloadthreads[i] = new Mapdownloader();
				downloadthreads[i].setName("DownloadThread" + i + "1");
			}
		}

	}

	/**
	 * 恢復下載動作.
	 */
	private void resumeDownload() {
		// Unpauses live workers and starts fresh ones in place of missing or dead threads.
		for (int i = 0; i < downloadthreads.length; i++) {
			Mapdownloader thread = downloadthreads[i];
			if (thread != null && thread.isAlive())
				downloadthreads[i].block = false;
			else {
				downloadthreads[i] = new Mapdownloader();
				downloadthreads[i].setName("DownloadThread" + i + "1");
				downloadthreads[i].start();
			}

		}
	}

	/**
	 * 開始下載地圖圖片.
	 */
	private void startDownload() {
		// The redraw loop is started once and runs until quit is set.
		if (!timer.isAlive())
			timer.start();
		// Workers are paused before the queue is cleared and refilled and released after it, so
		// the list is rebuilt while none is polling.
		this.freezeDownload();
		int[] after = GetCellIdMBRDemand();
		jobQueue.clear();

		// Enqueues missing cells column by column; a range [2,1,3,2] with an empty cache gives
		// 2_1, 2_2, 3_1, 3_2.
		for (int x = after[0]; x <= after[2]; x++) {
			for (int y = after[1]; y <= after[3]; y++) {
				String key = x + "_" + y;
				if (!imageBoxlist.containsKey(key)) {
					jobQueue.add(key);
				}
			}
		}

		for (int i = 0; i < downloadthreads.length; i++) {
			Mapdownloader thread = downloadthreads[i];
			// freezeDownload has filled every slot, so each thread here is either unstarted or
			// live and paused.
			if (!thread.isAlive()) {
				thread.start();
			} else {
				thread.block = false;
			}

		}
	}

	/**
	 * 直接移動至中心位置
	 */
	public void Goto(double x, double y) {
		// Recomposes at once from whatever is cached, drawing placeholders elsewhere, then queues
		// the missing cells; the cache is not evicted here.
		this.centerX = x;
		this.centerY = y;
		this.CombineAllImage();
		this.startDownload();
	}

	/**
	 * 清除影像快取.
	 */
	private void ClearMapCellOutBound() {
		if (ClearMapCellOutBoundTimes % 5 == 0) {
			ArrayList<String> key2del = new ArrayList<String>();
			for (String key : this.imageBoxlist.keySet()) {
				// Only keys longer than three characters are checked, so a key such as 5_7 is
				// never evicted.
				if (key != null & key.length() > ("0_0").length()) {
					int underline = key.indexOf("_");
					String XString = key.substring(0, underline);
					String YString = key.substring(underline + 1);
					// Negative ids keep their minus sign, so "-1_3" parses to -1 and 3.
					int x = new Integer(XString);
					int y = new Integer(YString);
					boolean inBound = isCellInCache(x, y);
					if (!inBound) {
						key2del.add(key);
					}
				}
			}

			// Deletions are gathered first and then applied in one pass.
			for (int i = 0; i < key2del.size(); i++) {
				String key = key2del.get(i);
				imageBoxlist.remove(key);
			}
		}
		ClearMapCellOutBoundTimes++;
	}

	/**
	 * 檢查這個cell是否存在於圖片快取中。
	 */
	private boolean isCellInCache(int x, int y) {
		// Pads the visible range by its own width and height on every side; visible [10,20,12,21]
		// (3 columns, 2 rows) keeps cells in [7,18,15,23], 9 by 6. The range is recomputed for
		// each key checked.
		int[] mbr = this.GetCellIdMBRDemand();
		int mbr_width = mbr[2] - mbr[0] + 1;
		int mbr_height = mbr[3] - mbr[1] + 1;
		int[] CacheMBR = { mbr[0] - mbr_width, mbr[1] - mbr_height,
				mbr[2] + mbr_width, mbr[3] + mbr_height };

		return (x >= CacheMBR[0] & x <= CacheMBR[2] & y >= CacheMBR[1] & y <= CacheMBR[3]);
	}

	/**
	 * 比較兩個區塊是否相同.
	 */
	private boolean isTheSameCells(int[] before, int[] after) {
		// Two nulls count as equal and one null as different; otherwise all four bounds must
		// match.
		boolean output = true;
		if ((before == null & after != null)
				| (before != null & after == null))
			output = false;
		else {
			if (before == null & after == null)
				output = true;
			else {
				for (int i = 0; i < 4; i++) {
					if (before[i] != after[i])
						return false;
				}
			}

		}
		return output;
	}

	/**
	 * 取得目前使用者在螢幕上所看見區間內的 [IdXMin,IdYMin,IdXMax,IdYMax]
	 * 
	 * @return [IdXMin,IdYMin,IdXMax,IdYMax]
	 */
	private int[] GetCellIdMBRDemand() {
		double resolution = this.GetResolution();

		double minX = centerX - this.getMeasuredWidth() / 2 * resolution;
		// minY uses minus because map y grows upward, so IdYMin is the bottom row on screen.
		double minY = centerY - this.getMeasuredHeight() / 2 * resolution;
		double maxX = centerX + this.getMeasuredWidth() / 2 * resolution;
		double maxY = centerY + this.getMeasuredHeight() / 2 * resolution;
		// At level 3 a cell spans 128 × 5.859 ≈ 750 units; with width 480 and centerX 302357, minX
		// ≈ 300950.8 gives column 467 and maxX ≈ 303763.2 gives 471, five columns in all.
		int[] minXY_Id = GetCellId(minX, minY);
		int[] maxXY_Id = GetCellId(maxX, maxY);
		int[] output = { minXY_Id[0], minXY_Id[1], maxXY_Id[0], maxXY_Id[1] };
		return output;
	}

	/**
	 * 目前螢幕的邊界.
	 * 
	 * @return [BeginX,BeginY,EndX,EndY]
	 */
	public double[] GetMBR() {
		// Bottom-left and top-right pixels give the minimum and maximum corners in map units.
		double[] min = TransScreen2Real(0, (int) this.getMeasuredHeight() - 1);
		double[] max = TransScreen2Real((int) this.getMeasuredWidth() - 1, 0);
		double[] output = { min[0], min[1], max[0], max[1] };
		return output;
	}

	private Point GetCellLocation(int cellidx, int cellidy) {
		double resolution = this.GetResolution();
		// A cell's left edge is base + x × cell size and its top edge is base + (y + 1) × cell
		// size, since map y grows upward; these map to the top-left pixel where the tile is drawn.
		double minx = BaseMinPointX + cellidx * picWidth * resolution;
		double miny = BaseMinPointY;
		double maxy = miny + (cellidy + 1) * picWidth * resolution;
		int[] xy = this.TransReal2Screen(minx, maxy);
		Point p = new Point(xy[0], xy[1]);
		return p;
	}

	private Bitmap CombineAllImage() {

		int[] effect = this.GetCellIdMBRDemand();
		this.currentCells = effect;
		Bitmap newImage = null;
		// The first call allocates a screen-sized bitmap; later calls draw over the same bitmap
		// again.
		if (currentImage == null)
			newImage = Bitmap.createBitmap(this.getMeasuredWidth(),
					this.getMeasuredHeight(), Bitmap.Config.ARGB_4444);
		else
			newImage = currentImage;
		synchronized (this.syncCurrentImage) {
			Canvas canvas = new Canvas(newImage);
			// White clears the previous frame, since the bitmap is reused.
			canvas.drawColor(Color.WHITE);
			Paint paint = new Paint();
			for (int x = effect[0]; x <= effect[2]; x++) {
				for (int y = effect[1]; y <= effect[3]; y++) {
					String key = x + "_" + y;
					Point location = this.GetCellLocation(x, y);
					if (imageBoxlist.containsKey(key)) {
						// ====正常顯示==========================================
						Bitmap truemap = imageBoxlist.get(key);
						// Tiles are drawn at their natural size, so they line up only when the
						// bitmaps measure picWidth pixels.
						Rect dst = new Rect(location.x, location.y,
								location.x + truemap.getWidth(), location.y
										+ truemap.getHeight());
						Rect src = new Rect(0, 0, truemap.getWidth(),
								truemap.getHeight());
						canvas.drawBitmap(truemap, src, dst, new Paint());

					} else {
						// prepareImage is drawn in the place of a cell not cached yet.
						Bitmap p = prepareImage;

						// ====填補背景圖像======================================
						Rect dst = new Rect(location.x, location.y,
								location.x + p.getWidth(), location.y
										+ p.getHeight());
						Rect src = new Rect(0, 0, p.getWidth(), p.getHeight());
						canvas.drawBitmap(p, src, dst, paint);

					}
				}
			}

			// While a drag is active, two red rings mark the center: radius min(width, height) / 8
			// at stroke 3, then 5 px larger at stroke 1; a 480 × 800 view gives radii 60 and 65.
			if (this.drag) {
				int cx = this.getMeasuredWidth() / 2;
				int cy = this.getMeasuredHeight() / 2;
				int R = Math.min(this.getMeasuredWidth(),
						this.getMeasuredHeight()) / 8;
				paint.setColor(Color.RED);
				paint.setStrokeWidth(3);

				paint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(cx, cy, R, paint);
				R += 5;
				paint.setStrokeWidth(1);
				canvas.drawCircle(cx, cy, R, paint);
			}
			currentImage = newImage;
			return newImage;
		}
	}

	private int[] GetCellId(double x, double y) {

		// The cast truncates toward zero, so for a point left of the base the check lowers the id
		// by one to get a floor; an offset of -100 with a 750-unit cell gives 0, then -1.
		int X = (int) ((x - BaseMinPointX) / (this.GetResolution() * picWidth));
		if (X * (this.GetResolution() * picWidth) > x - BaseMinPointX)
			X--;
		int Y = (int) ((y - BaseMinPointY) / (this.GetResolution() * picWidth));
		if (Y * (this.GetResolution() * picWidth) > y - BaseMinPointY)
			Y--;
		int[] output = { X, Y };
		return output;
	}

	private double GetResolution() {
		// Also stores the value in currentResolution; scaleLevel must be within 1 to 10.
		this.currentResolution = this.resolution300[scaleLevel - 1] / 300;
		return currentResolution;
	}

	/**
	 * Map units to screen pixels at the current level, with the screen's top-left corner as zero.
	 */
	private int[] TransReal2Screen(double x, double y) {
		double zeroX = centerX - this.getMeasuredWidth() / 2
				* this.GetResolution();
		double zeroY = centerY + this.getMeasuredHeight() / 2
				* this.GetResolution();
		double resolution = this.GetResolution();
		int X = (int) ((x - zeroX) / resolution);
		int Y = ((int) ((y - zeroY) / resolution)) * -1;
		int[] output = { X, Y };
		return output;
	}

	/**
	 * Inverse of TransReal2Screen: pixel x adds resolution units, and pixel y subtracts them
	 * because the axes run opposite.
	 */
	private double[] TransScreen2Real(int x, int y) {
		double zeroX = centerX - this.getMeasuredWidth() / 2
				* this.GetResolution();
		double zeroY = centerY + this.getMeasuredHeight() / 2
				* this.GetResolution();
		double resolution = this.GetResolution();
		double X = zeroX + x * resolution;
		double Y = zeroY - y * resolution;
		double[] output = { X, Y };
		return output;

	}

	private String GetPicPath(int cellidx, int cellidy) {
		// Backslash-separated form of the tile path: scale, column, then column_row with the file
		// type.
		return dir + "\\" + this.AllScale[scaleLevel - 1] + "\\" + cellidx
				+ "\\" + cellidx + "_" + cellidy + "." + imageFileType;
	}

	private String GetPicURL(int cellidx, int cellidy) {
		// Level 3, cell 467_3 gives url + /22145/467/467_3.gif after the host.
		return "http://" + host + url + "/" + this.AllScale[scaleLevel - 1]
				+ "/" + cellidx + "/" + cellidx + "_" + cellidy + "."
				+ imageFileType;
	}

	/**
	 * Background loop that recomposes only after a download has flagged a change.
	 */
	class ScreenUpdateTimer extends Thread {

		private long timespan = 500;
		/**
		 * Volatile because the UI thread sets it while this thread reads it.
		 */
		volatile boolean quit = false;

		public ScreenUpdateTimer(long TimeSpan) {
			this.timespan = TimeSpan;
		}

		@Override
		public void run() {
			// Composes on this thread and posts only invalidate() to the UI thread. When nothing
			// has changed it sleeps timespan ms. It ends once quit is set.
			while (!quit) {
				if (updateScreenCheck) {
					CombineAllImage();
					updateScreenCheck = false;
					handler.post(UpdateMapScreen);
				} else {
					try {
						Thread.sleep(timespan);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			} // while true

		}
	}

	/**
	 * Blocking; called on worker threads. Makes up to five attempts, each with a new client, and
	 * returns null if none yields a readable body.
	 */
	protected Bitmap downloadPic(int cellidx, int cellidy) {
		Log.i(this.getClass().getSimpleName(),
				"background download - start to download " + cellidx + "_"
						+ cellidy);
		Bitmap output = null;
		String url = GetPicURL(cellidx, cellidy);
		boolean check = false;
		int trytime = 5;
		while (!check & trytime > 0) {
			trytime--;
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = null;
			HttpEntity entity = null;
			try {
				response = httpclient.execute(httpget);
			} catch (ClientProtocolException e) {
				Log.e(this.getClass().getSimpleName(), "problem encountered", e);
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				Log.e(this.getClass().getSimpleName(), sw.getBuffer()
						.toString(), e);
			} catch (IOException e) {
				Log.e(this.getClass().getSimpleName(), "problem encountered", e);
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				Log.e(this.getClass().getSimpleName(), sw.getBuffer()
						.toString(), e);
			}
			if (response != null)
				entity = response.getEntity();

			if (entity != null) {
				InputStream instream = null;
				try {
					instream = entity.getContent();
					Bitmap bmp;
					BufferedInputStream bis = new BufferedInputStream(instream);

					bmp = BitmapFactory.decodeStream(bis);
					output = bmp;
					// Reading the body ends the retries even if decodeStream returned null for a
					// body that is not an image, so the method returns null then.
					check = true;

				} catch (IOException ex) {
					Log.e(this.getClass().getSimpleName(), "problem encountered", ex);
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					ex.printStackTrace(pw);
					Log.e(this.getClass().getSimpleName(), sw.getBuffer()
							.toString(), ex);
				} catch (RuntimeException ex) {
					// Aborting releases the connection of the failed request before the next
					// attempt.
					httpget.abort();
					Log.e(this.getClass().getSimpleName(), "problem encountered", ex);
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					ex.printStackTrace(pw);
					Log.e(this.getClass().getSimpleName(), sw.getBuffer()
							.toString(), ex);
				} finally {
					try {
						// Closes the body stream whether or not decoding worked.
						if (instream != null)
							instream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} // while not check

		return output;
	}

	/**
	 * Worker shared with the other four: each takes keys from jobQueue, downloads them and stores
	 * the bitmaps in imageBoxlist.
	 */
	class Mapdownloader extends Thread {
		/**
		 * Set by freezeDownload and cleared by resumeDownload or startDownload; while set, the
		 * worker sleeps in 100 ms steps.
		 */
		boolean block = false;
		volatile boolean quit = false;

		public Mapdownloader() {
		}

		@Override
		public void run() {
			while (!quit) {
				if (block == false) {
					String job = jobQueue.poll();
					if (job != null && job.length() >= 1
							&& !imageBoxlist.containsKey(job)) {
						String cell_X = job.substring(0, job.indexOf("_"));
						String cell_Y = job.substring(job.indexOf("_") + 1);
						int cellx = Integer.valueOf(cell_X);
						int celly = Integer.valueOf(cell_Y);
						Bitmap bmp = downloadPic(cellx, celly);
						if (bmp != null) {
							// putIfAbsent keeps the first bitmap if two workers fetched the same
							// cell.
							imageBoxlist.putIfAbsent(cellx + "_" + celly, bmp);
						} else {
							// A failed cell goes back to the tail of the queue, so it is tried
							// again after the others, with no limit.
							jobQueue.add(job);
						}
						// Set after every attempt, success or not, so the timer recomposes.
						MapSurfaceView.this.updateScreenCheck = true;
					} else {
						try {
							// With nothing to do, each idle worker asks the UI thread to
							// re-enqueue missing visible cells and then waits 300 ms.
							handler.post(FinalCheck);
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}

			}
		}

	}

}
