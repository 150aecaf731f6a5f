/*
 * Draws a route as a dashed polyline of arrow stamps over a parent MapView. Points come from the
 * feature's LineString geometry, or from a "Points" attribute of "x,y" pairs separated by
 * semicolons. When the first x is below 150, the points are converted from TWD97
 * longitude/latitude to TWD97 TM2 zone 121. The converted points are kept in pointsTM2XY together
 * with bounding corners. Each onDraw projects the points to the screen through the parent,
 * rotating them in rotate mode, splits them into on-screen runs and shifts the dash phase by an
 * amount chosen from the scale level. It then calls invalidate again, so it redraws continuously.
 */
package com.norvato.emap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.view.View;

import com.norvato.emap.sdo.GeoFeature;
import com.norvato.emap.sdo.coord.CoordTransformation;
import com.norvato.emap.sdo.geometry.GeoPoint;
import com.norvato.emap.sdo.geometry.LineString;
import com.norvato.emap.sdo.geometry.SRID;

import java.util.ArrayList;

public class RoutingLineView extends View {
	
	private Paint mPathPaint;
	private PathEffect mEffect;
	private float mPhase;
	
	private ArrayList<Path> mPaths;
	private LineString mLineString;
	private GeoPoint[] mPoints;
	/**
	 * pointsTM2XY stores points as interleaved x,y pairs, so its length is 2 × countPoints.
	 */
	private double[] maxTM2XY,minTM2XY,pointsTM2XY;
	private int[] maxScrnXY,minScrnXY;
	private GeoFeature mFeature;
	private int countPoints;
	private float dashRatio = 1.0f,dashSpace = 12.0f;

	public RoutingLineView(Context context,GeoFeature gf) {
		super(context);
		// For a feature whose name contains "None", only the feature is stored; the paint, the
		// points and mPaths are left unset.
		if(gf.getFeatureName().contains("None")){
			mFeature = gf;
		}else {
			initRoutingView();
			initPoints(gf);
		}  
	}
	
	private final void initRoutingView() {
		mPathPaint = new Paint();
		mPathPaint.setAntiAlias(true);
		mPathPaint.setColor(Color.DKGRAY);
		mPathPaint.setStrokeWidth(10);
		// Calling setAlpha after setColor replaces the full opacity of DKGRAY with 100.
		mPathPaint.setAlpha(100);
	}
	
	private void initPoints(GeoFeature gf) {
		mFeature = gf;
		double[] tmpD = new double[2];
		minTM2XY = new double[2];
		maxTM2XY = new double[2];
		// Without a "Points" attribute, the geometry is cast to LineString and its points are
		// converted in place.
		if(mFeature.getAttributeValue("Points")==null){
			mLineString = (LineString) this.mFeature.getGeometry();
			mPoints = mLineString.getPointArray(); 
			countPoints = mPoints.length;
			pointsTM2XY = new double[countPoints*2];
			if(mPoints[0].getX() < 150) {
				for(int i = 0; i < countPoints; i++){  
					tmpD = CoordTransformation.Transfer(SRID.TWD97_LL,SRID.TWD97_TM2_121,mPoints[i].getX(),mPoints[i].getY());
					mPoints[i].setXY(tmpD[0], tmpD[1]);
				}
			}
		}else {
			// Expected format: "121.5,25.0;121.6,25.1" gives two points, and because 121.5 is
			// below 150 both are converted.
			String[] Points = gf.getAttributeValue("Points").split(";");
			String[] SysXY = Points[0].split(",");
			tmpD[0] = Double.valueOf(SysXY[0]);
			tmpD[1] = Double.valueOf(SysXY[1]);
			countPoints = Points.length;
			mPoints = new GeoPoint[countPoints];
			pointsTM2XY = new double[countPoints*2];
			// Only the first point's x decides whether every point is converted.
			if(tmpD[0] < 150) {
				for(int i = 0; i < countPoints; i++){ 
					SysXY = Points[i].split(",");
					tmpD[0] = Double.valueOf(SysXY[0]);
					tmpD[1] = Double.valueOf(SysXY[1]);
					tmpD = CoordTransformation.Transfer(SRID.TWD97_LL,SRID.TWD97_TM2_121,tmpD[0],tmpD[1]);
					mPoints[i] = new GeoPoint(tmpD[0], tmpD[1]);
				}
			}else {
				for(int i = 0; i < countPoints; i++){ 
					SysXY = Points[i].split(",");
					tmpD[0] = Double.valueOf(SysXY[0]);
					tmpD[1] = Double.valueOf(SysXY[1]);
					mPoints[i] = new GeoPoint(tmpD[0], tmpD[1]);
				}
			}
		}
		
		// Seeds both corners and the first pair from point 0, so at least one point is required.
		minTM2XY[0] = mPoints[0].getX();
		maxTM2XY[0] = mPoints[0].getX();
		minTM2XY[1] = mPoints[0].getY();
		maxTM2XY[1] = mPoints[0].getY();
		pointsTM2XY[0] = mPoints[0].getX();
		pointsTM2XY[1] = mPoints[0].getY();
		for(int i = 1; i < countPoints; i++){ 
			tmpD[0] = mPoints[i].getX();
			tmpD[1] = mPoints[i].getY();
			if(minTM2XY[0] > tmpD[0]) minTM2XY[0] = tmpD[0];
			if(maxTM2XY[0] < tmpD[0]) maxTM2XY[0] = tmpD[0];
			// minTM2XY[1] keeps the largest y and maxTM2XY[1] the smallest, so each corner pairs
			// an extreme x with the opposite extreme y.
			if(minTM2XY[1] < tmpD[1]) minTM2XY[1] = tmpD[1];
			if(maxTM2XY[1] > tmpD[1]) maxTM2XY[1] = tmpD[1];
			pointsTM2XY[i*2] = mPoints[i].getX();
			pointsTM2XY[i*2+1] = mPoints[i].getY();
		}
		mLineString = new LineString(mPoints);
		
		mPaths = new ArrayList<Path>();
	}
	
	/**
	 * Reparses everything but does not invalidate; the change appears on the next frame.
	 */
	public void setPoints(GeoFeature gf) {
		initPoints(gf);
	}
	
	/**
	 * Get every point of RoutingLineView (Coor: Screen)
	 */
	public float[] getPointsScrnXY(){
		int[] tmpI;	
		float[] pointsScrnXY = new float[countPoints*2];
		if(((MapView) getParent()).getRotateMapMode()){
			int cX=((MapView) getParent()).getWidth()/2;
			int cY=((MapView) getParent()).getHeight()/2;	
			int[] rotateXY;
			rotateXY = new int[2];
			
			// Points are rotated by (360 - current angle) degrees about the parent's centre. At
			// 90°, a point 10 px right of centre (dx 10, dy 0) maps to x' = 0, y' = -10, that is,
			// 10 px above centre.
			double angle = (360-((MapView) getParent()).getCurrentAngle())*Math.PI/180; 
			for(int i=0;i < countPoints*2; i+=2){						
				tmpI = ((MapView) getParent()).TransReal2Screen(pointsTM2XY[i],pointsTM2XY[i+1]);
				rotateXY[0]=(int)((tmpI[0]-cX)*Math.cos(angle)-(tmpI[1]-cY)*Math.sin(angle))+cX; 
				rotateXY[1]=(int)((tmpI[0]-cX)*Math.sin(angle)+(tmpI[1]-cY)*Math.cos(angle))+cY;
				pointsScrnXY[i] = rotateXY[0];
				pointsScrnXY[i+1] = rotateXY[1];
			}
			return pointsScrnXY;
		}else {
			for(int i=0;i < countPoints*2; i+=2){						
				tmpI = ((MapView) getParent()).TransReal2Screen(pointsTM2XY[i],pointsTM2XY[i+1]);
				pointsScrnXY[i] = tmpI[0];
				pointsScrnXY[i+1] = tmpI[1];
			}
			return pointsScrnXY;
		}
	}
	
	/**
	 * Get Every Points of RoutingLineView (Coor: TM2)
	 */
	public double[] getPointsTM2XY(){
		return pointsTM2XY;
	}
	
	/**
	 * Get minTM2 point coordinate in Screen
	 * @return minX ,minY
	 */
	public int[] getRLViewXYinScrn(){
		int[] rlvXY = new int[2];
		rlvXY = ((MapView) getParent()).TransReal2Screen(minTM2XY[0],minTM2XY[1]);
		// The 50 px shift on each side matches the 100 px added to the width and the height.
		rlvXY[0] = rlvXY[0] - 50;
		rlvXY[1] = rlvXY[1] - 50;
		return rlvXY;
	}
	
	/**
	 * Get RoutingLineView Width (Scrn)
	 */
	public int getRLViewWidth(){
		// Uses the unrotated projection and overwrites the cached screen corners on each call; the
		// height getter does the same.
		minScrnXY = ((MapView) getParent()).TransReal2Screen(minTM2XY[0],minTM2XY[1]);
		maxScrnXY = ((MapView) getParent()).TransReal2Screen(maxTM2XY[0],maxTM2XY[1]);
		return maxScrnXY[0] - minScrnXY[0] + 100; //100 is addition space
	}
	
	/**
	 * Get RoutingLineView GeoFeature
	 */
	public GeoFeature getGeoFeature(){
		return mFeature;
	}
	
	/**
	 * Get RoutingLineView Height (Scrn)
	 */
	public int getRLViewHeight(){
		minScrnXY = ((MapView) getParent()).TransReal2Screen(minTM2XY[0],minTM2XY[1]);
		maxScrnXY = ((MapView) getParent()).TransReal2Screen(maxTM2XY[0],maxTM2XY[1]);
		return maxScrnXY[1] - minScrnXY[1] + 100; //100 is addition space
	}
	
	/**
	 * Set Color of RoutingLine
	 * @param c
	 */
	public void setColor(int c){
		mPathPaint.setColor(c);
		invalidate();
	}
	
	public void setPathWidth(float w){
		mPathPaint.setStrokeWidth(w);
		invalidate();
	}
	
	public void setDashRatio(float r) {
		dashRatio = r;
		invalidate();
	}
	
	public void setDashSpace(float af) {
		dashSpace = af;
		invalidate();
	}
	
	public void setStyle(Paint.Style style){
		mPathPaint.setStyle(style);
	}
	
	public void setAlpha(int a){
		mPathPaint.setAlpha(a);
		invalidate();
	}
	
	/**
	 * Builds an arrow stamp 12 × ratio long and 8 × ratio tall pointing along +x; the ROTATE style
	 * turns it to follow the path.
	 */
	private Path makePathDash(float ratio) {
		Path p = new Path();
		p.moveTo(4*ratio, 0);
		p.lineTo(0, -4*ratio);
		p.lineTo(8*ratio, -4*ratio);
		p.lineTo(12*ratio, 0);
		p.lineTo(8*ratio, 4*ratio);
		p.lineTo(0, 4*ratio);
	    return p;
	}
	
	/**
	 * make Path for RoutingViewLine
	 */
	private ArrayList<Path> makeRoutingPaths(){
		ArrayList<Path> ps = new ArrayList<Path>();
		float[] pointsScrnXY = getPointsScrnXY();
		
		for(int i=0; i< countPoints*2; i+=2){
			if((int)pointsScrnXY[i]>=0 && (int)pointsScrnXY[i]<=((MapView) getParent()).getMeasuredWidth() && 
					(int)pointsScrnXY[i+1]>=0 && (int)pointsScrnXY[i+1]<=((MapView) getParent()).getMeasuredHeight()){
				Path p = new Path();
				p.moveTo(pointsScrnXY[i], pointsScrnXY[i+1]);
				for(int j=i+2; j < countPoints*2; j+=2){
					if((int)pointsScrnXY[j]<0 || (int)pointsScrnXY[j]>((MapView) getParent()).getMeasuredWidth() || 
							(int)pointsScrnXY[j+1]<0 || (int)pointsScrnXY[j+1]>((MapView) getParent()).getMeasuredHeight()){
						ps.add(p);
						// Setting i to j - 2 lets the outer loop's i += 2 resume exactly at point
						// j.
						i = j -2;
						break;
					}else {
						// The final point is always added, even when it lands on the same pixel as
						// the previous point.
						if(j==(countPoints-1)*2){
							p.lineTo(pointsScrnXY[j], pointsScrnXY[j+1]);
							ps.add(p);
							i = j -2;
							break;
						}else { //Skip a point that falls on the previous one on screen
							if((int)pointsScrnXY[j-2] != (int)pointsScrnXY[j] || 
									(int)pointsScrnXY[j-1] != (int)pointsScrnXY[j+1]){
								p.lineTo(pointsScrnXY[j], pointsScrnXY[j+1]);
							}
						}
					}
				}
			}
		}
		return ps;
	}

	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        mPaths.clear();
        // The paths are rebuilt every frame, so panning, zooming and rotation are picked up
        // without any explicit update.
        mPaths = makeRoutingPaths();
        
        int level = ((MapView) getParent()).scaleLevel;
		// The phase step shrinks from 1.0 at level 0 to 0.1 at level 9 and above; any other value,
		// including a negative one, also falls to 0.1.
		switch (level) {
		case 0 :
			mPhase -= 1;
			break;
		case 1 :
			mPhase -= 0.9;
			break;
		case 2 :
			mPhase -= 0.8;
			break;
		case 3 :
			mPhase -= 0.7;
			break;
		case 4 :
			mPhase -= 0.6;
			break;
		case 5 :
			mPhase -= 0.5;
			break;
		case 6 :
			mPhase -= 0.4;
			break;
		case 7 :
			mPhase -= 0.3;
			break;
		case 8 :
			mPhase -= 0.2;
			break;
		default :
			mPhase -= 0.1;
			break;
		}
		
        // Android applies the inner effect first, so corners are rounded to a radius of 10 before
        // arrows are stamped every dashSpace px.
        mEffect = new ComposePathEffect(
        		new PathDashPathEffect(makePathDash(dashRatio), dashSpace, mPhase, 
        				PathDashPathEffect.Style.ROTATE), new CornerPathEffect(10));
        mPathPaint.setPathEffect(mEffect);
        for(Path p : mPaths){
        	canvas.drawPath(p, mPathPaint);
        }
        
        // Requesting another frame from inside onDraw keeps the phase shifting continuously.
        invalidate();
	}
}
