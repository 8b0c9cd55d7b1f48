/*
 * Shows a static contact screen from its layout and only sets the navigator bar's title; it loads
 * no data and handles no events.
 */
package com.vallanor.youmi.ui;

import android.app.Activity;
import android.os.Bundle;

import com.vallanor.youmi.ui.views.NavigatorView;
import com.p2p.jingdai.youmi.R;

/**
 * 联系我们
 * ClassName: ConnectUsActivity
 *
 */
public class ConnectUsActivity extends Activity{
	private NavigatorView _navigator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_connectus);
		
		initView();
	}
	
	private void initView(){
		_navigator = (NavigatorView)findViewById(R.id.nv_navigator);
		_navigator.setTitle(R.string.str_connectus);
	}
}
