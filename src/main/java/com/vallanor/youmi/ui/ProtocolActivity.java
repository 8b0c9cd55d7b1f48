/*
 * Shows the user agreement: a titled navigator bar above a WebView that displays an HTML page
 * bundled with the app.
 */
package com.vallanor.youmi.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.vallanor.youmi.ui.views.NavigatorView;
import com.p2p.jingdai.youmi.R;

public class ProtocolActivity extends Activity {
	
	private NavigatorView _navigator;
	private WebView _webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_protocol);
		
		_navigator = (NavigatorView) findViewById(R.id.nv_navigator);
		_navigator.setTitle(R.string.str_promise);
		
		_webView = (WebView) findViewById(R.id.id_wb_protocol);
		_webView.loadUrl("file:///android_asset/protocol.html");
		
	}

}
