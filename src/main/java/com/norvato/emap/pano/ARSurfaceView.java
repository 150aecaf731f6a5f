/*
 * Shows the live camera preview on a surface and hands that surface and the sensor manager to a
 * GISOverlayer, which draws road, POI and building data over it. The surface callbacks set the
 * order of work: surfaceCreated opens the camera and attaches the preview, surfaceChanged restarts
 * the preview at the supported size nearest the surface and triggers a draw, and surfaceDestroyed
 * drops the overlay and releases the camera. setGISData must run before surfaceChanged for
 * anything to be drawn.
 */
package com.norvato.emap.pano;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.norvato.emap.sdo.GeoObjFolder;

import java.io.IOException;
import java.util.List;

// SurfaceView 类，负责显示摄像头获取的图片，并回调GISOverlayer类作图
public class ARSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "PANO COMPASS";
    private SurfaceHolder mHolder;
    /**
     * Null whenever no camera is held, which is before surfaceCreated, after a failed preview
     * setup and after surfaceDestroyed; the other callbacks check for this before using it.
     */
    private Camera mCamera;
    private float currentAngle = 0;

    // 投影叠加类，参数：相机焦距+宽*高，方向经纬度高程，空间数据
    private GISOverlayer gisOverlay;
    private SensorManager mSensorManager;
    
    // 定义SurfaceView含义
    public ARSurfaceView(Context context) {
        super(context);

        // 获得SurfaceView持有类
        mHolder = getHolder();
        // 将AR投影作为回调函数
        mHolder.addCallback(this);
        // 设置SurfaceView类型
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        // 获得传感器管理器
		mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    // 定义SurfaceView含义
    public ARSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 获得SurfaceView持有类
        mHolder = getHolder();
        // 將AR投影作為回調函數
        mHolder.addCallback(this);
        // 設置SurfaceView類型
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        // 獲得傳感器管理器
		mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    // 設定道路、POI、建物資料並建立投影顯示類
    public void setGISData(GeoObjFolder mRoad, GeoObjFolder mPoi, GeoObjFolder mBuilding) {
		// 生成投影顯示類
		gisOverlay = new GISOverlayer(mSensorManager, mHolder, mRoad, mPoi, mBuilding);
		
		// 。。。硬編碼
        gisOverlay.setSensorDim(0.0236, 0.0158);
        gisOverlay.setIntrict(0.035, new double[]{0.0236, 0.0158}, new double[]{302825.709229427, 1.6, 2770553.98093622});
    }
    
    // 以下函复写的方法
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
 		mCamera = Camera.open();
 		try {
 			// 把mCamera设置到surface中
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// If the preview display cannot be set, the camera is released and nulled so that
			// surfaceChanged skips it rather than starting a preview with no surface.
			mCamera.release();
			mCamera = null;
		}
    }

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The overlay is discarded together with the surface, so once the surface is recreated
		// nothing is drawn until setGISData is called again.
		gisOverlay = null;
		if (mCamera == null) {
			return;
		}
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    	if (mCamera == null) {
    		return;
    	}
    	// The preview is stopped before the new size is applied and restarted afterwards.
    	mCamera.stopPreview();
    	Camera.Parameters parameters = mCamera.getParameters();
    	Camera.Size size = getClosestPreviewSize(parameters.getSupportedPreviewSizes(), w, h);
    	if (size != null) {
    		parameters.setPreviewSize(size.width, size.height);
    	}
    	mCamera.setParameters(parameters);
    	mCamera.startPreview();
    	if (gisOverlay != null) {
            gisOverlay.setSensorDim(0.0236, 0.0158);
            gisOverlay.setIntrict(0.035, new double[]{0.0236, 0.0158}, new double[]{302825.709229427, 1.6, 2770553.98093622});
            // 回调进行画图
        	gisOverlay.doDraw();
    	}
    }

    private static Camera.Size getClosestPreviewSize(List<Camera.Size> sizes, int w, int h) {
    	Camera.Size best = null;
    	int bestDiff = Integer.MAX_VALUE;
    	if (sizes == null) {
    		return null;
    	}
    	for (Camera.Size s : sizes) {
    		// Closeness is the sum of the width and height gaps. For a 1280x720 surface, 1280x768
    		// scores 48 and 1024x768 scores 304, so the first is chosen; on a tie the earlier size
    		// is kept, because only a strictly smaller score replaces it.
    		int diff = Math.abs(s.width - w) + Math.abs(s.height - h);
    		if (diff < bestDiff) {
    			bestDiff = diff;
    			best = s;
    		}
    	}
    	return best;
    }
}
