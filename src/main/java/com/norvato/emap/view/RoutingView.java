package com.norvato.emap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.norvato.emap.sdo.coord.CoordTransformation;
import com.norvato.emap.sdo.geometry.GeoPoint;
import com.norvato.emap.sdo.geometry.LineString;
import com.norvato.emap.sdo.geometry.SRID;
import com.norvato.emap.tools.XMLValues;

/**
 * Draws a routing path as line segments inside a view sized to the route's bounding box, with a
 * 5-pixel margin on every side.
 */
public class RoutingView extends View {
	
	// geometry point data of routing path
	private GeoPoint[] mPoints;
	private LineString mLine;
	private int countPoints;
	
	// canvas-paint object setting variables
	private Paint mPointPaint;		// temporal no use this object
	private Paint mLinePaint;		// drawing paint object
	private Paint mCirclePaint;	// temporal no use this object
	
	private XMLValues.GetCHTRoutingValues mGcrv;	// routing support data
	
	// geometry point xy values pre-calculating with earth coordinate data, to adjust the translation from line geometry to canvas view
	// renew calculating while initial this view and transformation is unchanged
	private double[] LLXY;
	private double[] TM2XY;
	private double[][] pointsLLXY;
	private double[][] pointsTM2XY;
	private double[] minTM2XY;
	private int[] minScrnXY;
	private double[] maxTM2XY;
	private int[] maxScrnXY;
	
	private final void initRoutingView()
	{
		// initial the setting of paint object to draw line segment in applet view of map
		mPointPaint = new Paint();
		mPointPaint.setAntiAlias(true);
		mLinePaint = new Paint();
		mLinePaint.setAntiAlias(true);
		mLinePaint.setColor(Color.DKGRAY);
		mLinePaint.setStrokeWidth(10);
		// Alpha must come after setColor, because setColor also replaces the alpha and DKGRAY
		// alone is opaque.
		mLinePaint.setAlpha(100);
		mCirclePaint = new Paint();
		mCirclePaint.setAntiAlias(true);
		mCirclePaint.setColor(Color.DKGRAY);
		mCirclePaint.setAlpha(100);
	}//end method of initRoutingView
	
	// === mild-level coordination parts ===<>
	private final void initPointsXYData()
	{
		LLXY[0] = Double.valueOf(mGcrv.minX);
		LLXY[1] = Double.valueOf(mGcrv.minY);
		// TM2XY is the bounding box's minimum corner in TM-2; getRViewXYinScrn uses it as this
		// view's origin.
		TM2XY = CoordTransformation.Transfer(SRID.TWD97_LL, SRID.TWD97_TM2_121, LLXY[0], LLXY[1]);
		
		// Only TM-2 values are cached here. Screen positions are derived on every draw, since they
		// depend on the parent's current transform.
		for (int i=0; i<countPoints; i++)
		{
			//=== transform geometry points to TM-2 coordinations first
			pointsLLXY[i] = new double[2];
			pointsLLXY[i][0] = mPoints[i].getX();
			pointsLLXY[i][1] = mPoints[i].getY();
			pointsTM2XY[i] = CoordTransformation.Transfer(SRID.TWD97_LL, SRID.TWD97_TM2_121, pointsLLXY[i][0], pointsLLXY[i][1]);
		}//end for-loop
		
		// bounding box of the routing in TM-2 coordinations
		minTM2XY = CoordTransformation.Transfer(SRID.TWD97_LL, SRID.TWD97_TM2_121, mGcrv.minX, mGcrv.minY);
		maxTM2XY = CoordTransformation.Transfer(SRID.TWD97_LL, SRID.TWD97_TM2_121, mGcrv.maxX, mGcrv.maxY);
	}//end method of initPointsXYData
	
	public RoutingView(Context context, XMLValues.GetCHTRoutingValues gcrv)
	{
		super(context);
		
		// initial member objects
		mGcrv = gcrv;
		mPoints = gcrv.Points;
		mLine = new LineString(mPoints);
		// Sets the length of every per-point array below, so it must be assigned before they are
		// allocated.
		countPoints = mPoints.length;	// initial size pls refer to getPointsXYin methods
		LLXY = new double[2];
		TM2XY = new double[2];
		pointsLLXY = new double[countPoints][2];
		pointsTM2XY = new double[countPoints][2];
		
		minTM2XY = new double[2];
		minScrnXY = new int[2];
		maxTM2XY = new double[2];
		maxScrnXY = new int[2];
		
		// init paints and pre-calculate point coordinations
		initRoutingView();
		// Must run after the arrays above exist, since it fills them in place.
		initPointsXYData();
	}
	
	public int getRViewWidth()
	{
		// MapView(activity parent) original view to CHT coordinate transfer
		minScrnXY = ((MapView) this.getParent()).TransReal2Screen(minTM2XY[0], minTM2XY[1]);
		maxScrnXY = ((MapView) this.getParent()).TransReal2Screen(maxTM2XY[0], maxTM2XY[1]);
		// Adds the two 5-pixel margins; e.g. min x 100 and max x 300 give 210.
		int ans = maxScrnXY[0] - minScrnXY[0] + 10;
		return ans;
	}
	public int getRViewHeight()
	{
		minScrnXY = ((MapView) this.getParent()).TransReal2Screen(minTM2XY[0], minTM2XY[1]);
		maxScrnXY = ((MapView) this.getParent()).TransReal2Screen(maxTM2XY[0], maxTM2XY[1]);
		int ans = maxScrnXY[1] - minScrnXY[1] + 10;
		return ans;
	}
	
	public double[][] getPointsXYinLL()
	{
		return pointsLLXY;
	}
	public double[][] getPointsXYinTM2()
	{
		return pointsTM2XY;
	}
	
	/**
	 * Builds the flat array Canvas.drawLines expects: four floats (x0, y0, x1, y1) per segment,
	 * countPoints-1 segments. For points p0, p1, p2 the result is p0 p1 p1 p2, eight floats. Needs
	 * at least two points, since the array has no slot for a lone one.
	 */
	public float[] getPointsXYinScrnAdjust() 
	{
		// return screen pixel adjust for drawing geometry
		//=== based on CHT original view scales
		// CHT coordinate to screen coordinate translate info
		int[] ScrnXY = this.getRViewXYinScrn();
		// initial the converting array between continuous points, will lost 2 point 
		//   because both start and end point joined to each other, no need to draw twice
		float[] pointsScrnXY = new float[(countPoints-1)*4];
		
		// set original first point for later iterator
		int[] tmpXY = ((MapView) this.getParent()).TransReal2Screen(pointsTM2XY[0][0], pointsTM2XY[0][1]);
		// draw line based on routing view left-up screen xy
		tmpXY[0] -= ScrnXY[0]; 
		// Offsets are relative to the view's top-left, so points land on this view's own canvas.
		tmpXY[1] -= ScrnXY[1];
		pointsScrnXY[0] = tmpXY[0];
		pointsScrnXY[1] = tmpXY[1];
		
		// each point ends one segment and starts the next one
		for (int i=1; i<countPoints; i++)
		{
			tmpXY = ((MapView) this.getParent()).TransReal2Screen(pointsTM2XY[i][0], pointsTM2XY[i][1]);
			tmpXY[0] -= ScrnXY[0]; tmpXY[1] -= ScrnXY[1];
			// Point i ends segment i-1, whose end slots are 4(i-1)+2 and 4(i-1)+3.
			pointsScrnXY[i*4-2] = tmpXY[0];
			pointsScrnXY[i*4-1] = tmpXY[1];
			if (i+1<countPoints){		// the last point starts no further segment
				pointsScrnXY[i*4] = tmpXY[0];
				pointsScrnXY[i*4+1] = tmpXY[1];
			}//end if-checking
		}//end for-counter
		return pointsScrnXY;
	}//end method of getPointsXYinScrnAdjust
	
	public int[] getRViewXYinScrn()
	{
		// return left-top origin point in drawing routing view canvas in screen
		int[] rvXY = ((MapView) this.getParent()).TransReal2Screen(this.TM2XY[0], this.TM2XY[1]);
		// The margin is half the default 10-pixel stroke, so a line on the box edge is not
		// clipped; it matches the +10 in width and height.
		rvXY[0] -= 5;
		rvXY[1] -= 5;
		return rvXY;
	}//end function of getRViewXYinScrn
	
	public void setRoutingColor(int routingColor)
	{
		// setColor also replaces alpha, so this discards any earlier setRoutingAlpha value.
		mLinePaint.setColor(routingColor);
		// Redraw the view
		this.invalidate();
	}//end method of setRoutingColor
	public void setRoutingPathWidth(float routingWidth)
	{
		mLinePaint.setStrokeWidth(routingWidth);
		this.invalidate();
	}//end method of setRoutingPathWidth
	public void setRoutingAlpha(int routingAlpha)
	{
		mLinePaint.setAlpha(routingAlpha);
		this.invalidate();
	}
	/**
	 * Overloads View.setVisibility(int). Hidden means INVISIBLE, so the view keeps its layout
	 * space.
	 */
	public void setVisibility(boolean vF)
	{
		if (vF){
			this.setVisibility(VISIBLE);
		}
		else {
			this.setVisibility(INVISIBLE);
		}//end if-statement
		this.invalidate();
	}//end method of setVisibility
	
 /* === PAGE BOUNDARY OF METHOD === */
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// draw line segments of the routing path
		float[] pointsScrnXY = getPointsXYinScrnAdjust();
		// routing is connected lines
		canvas.drawLines(pointsScrnXY, mLinePaint);
	}//end override method of onDraw
	
}//end class of RoutingView
