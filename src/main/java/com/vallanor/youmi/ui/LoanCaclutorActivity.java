/*
 * Inflates its layout and sets the navigator bar title from a string resource; it holds no other
 * state and makes no requests.
 */
package com.vallanor.youmi.ui;

import android.app.Activity;
import android.os.Bundle;

import com.vallanor.youmi.ui.views.NavigatorView;
import com.p2p.jingdai.youmi.R;

public class LoanCaclutorActivity extends Activity
{
	private NavigatorView _navigator;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ym_layout_activity_loancaclutor);
		initView();
	}

	private void initView()
	{
		_navigator = (NavigatorView) findViewById(R.id.nv_navigator);
		_navigator.setTitle(R.string.str_loancacluctor);
	}
}
