/*
 * Fragment that copies three screen metrics from its argument bundle when created and displays the
 * R.layout.index layout.
 */
package com.galvonex.custservice;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

@SuppressLint("ValidFragment")
public class Index extends BaseFragment {

	private float density, screenHeight, screenWidth;

	/* life cycle */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps this object across configuration changes, so onCreate and
		// the argument reads below run once rather than on each rotation.
		setRetainInstance(true);
		Log.d("index", "onCreate");
		// Arguments must be set before creation because getArguments() is dereferenced directly; a
		// missing key reads as 0.
		density = getArguments().getFloat("density");
		screenHeight = getArguments().getFloat("screenHeight");
		screenWidth = getArguments().getFloat("screenWidth");
	}

	@Override
	public void onDestroy() {
		Log.d("index", "onDestroy");
		super.onDestroy();
	}

	/* UI */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("index", "onCreateView");
		View view = inflater.inflate(R.layout.index, null);

		return view;
	}

}
