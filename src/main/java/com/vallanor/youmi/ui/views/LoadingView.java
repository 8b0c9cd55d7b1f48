/*
 * A loading placeholder with three states: hidden, loading (progress bar and loading image) and
 * failed (reload image). startLoading shows it and calls the listener, and loadingFaild switches
 * to the reload image. A click on the view then retries, while loadingSuccess hides it for good.
 */
package com.vallanor.youmi.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.p2p.jingdai.youmi.R;

public class LoadingView extends LinearLayout implements OnClickListener {
	public interface OnLoadingListener {
		public void onLoading();
	}
	
	OnLoadingListener _loadingListener = null;
	ProgressBar _progressBar = null;
	ImageView _loading = null;
	ImageView _reloading = null;
	boolean _isLoading = false;
	boolean _isLoaded = false;
	
	public LoadingView(Context context) {
		super(context);
		setVisibility(View.GONE);
	}
	
	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(View.GONE);
	}
	
	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		setVisibility(View.GONE);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// The three children are looked up after inflation, so this view must be inflated from a
		// layout holding these ids before startLoading or the result methods run.
		_progressBar = (ProgressBar) findViewById(R.id.pb_loading);
		_loading = (ImageView) findViewById(R.id.iv_loading);
		_reloading = (ImageView) findViewById(R.id.iv_reloading);
		setOnClickListener(this);
	}
	
	 public void setOnLoadingListener(OnLoadingListener loadingListener) {
		_loadingListener = loadingListener;
	}
	 
	 public void setBlackBackground() {
		 if (_reloading != null) {
			_reloading.setBackgroundResource(R.drawable.ym_bg_reloading_white);
		}
	 }
	 
	 public void startLoading() {
		 // The two flags make loading one-shot: a call while loading, or any call after
		 // loadingSuccess, does nothing.
		 if (!_isLoading && !_isLoaded) {
			setVisibility(View.VISIBLE);
			_isLoading = true;
			_progressBar.setVisibility(View.VISIBLE);
			_loading.setVisibility(View.VISIBLE);
			_reloading.setVisibility(View.GONE);
			if (_loadingListener != null) {
				_loadingListener.onLoading();
			}
		}
	 }
	 
	 public void loadingFaild() {
		 // Clearing only _isLoading keeps the view shown and lets the next click start a retry.
		 _isLoading = false;
		 _progressBar.setVisibility(View.INVISIBLE);
		 _loading.setVisibility(View.GONE);
		 _reloading.setVisibility(View.VISIBLE);
	 }
	 
	 public void loadingSuccess() {
		 _isLoading = false;
		 _isLoaded = true;
		 setVisibility(View.GONE);
	 }

	@Override
	public void onClick(View v) {
		startLoading();
	}
}
