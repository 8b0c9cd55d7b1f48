/*
 * Shows a titled screen whose web view displays an HTML page bundled with the app; all setup
 * happens once in onCreate through initView.
 */
package com.vallanor.youmi.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.vallanor.youmi.ui.views.NavigatorView;
import com.p2p.jingdai.youmi.R;

/**
 * 关于我们
 * ClassName: AboutUsActivity
 *
 */
public class AboutUsActivity extends Activity {
	private NavigatorView _navigator;
	private WebView _webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_aboutus);
		
		initView();
	}

	private void initView() {
		_navigator = (NavigatorView)findViewById(R.id.nv_navigator);
		_navigator.setTitle(R.string.str_aboutus);
		
		_webView = (WebView)findViewById(R.id.id_wb_aboutus);
		_webView.loadUrl("file:///android_asset/aboutus.html");
	}
}
