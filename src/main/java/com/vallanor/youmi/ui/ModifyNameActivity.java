/*
 * Edits the signed-in user's display name. The field starts with User's current name, the submit
 * button sends the edited text on a worker thread, and _handler applies the reply on the UI
 * thread. Only after the server accepts the change is the name stored in User and returned to the
 * caller as the "name" extra with RESULT_OK.
 */
package com.vallanor.youmi.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.vallanor.youmi.core.User;
import com.vallanor.youmi.net.HttpConnection;
import com.vallanor.youmi.net.HttpContext;
import com.vallanor.youmi.tools.Util;
import com.vallanor.youmi.ui.views.NavigatorView;
import com.vallanor.youmi.ui.views.ProgressView;
import com.p2p.jingdai.youmi.R;

import org.json.JSONObject;

public class ModifyNameActivity extends Activity {

	private NavigatorView _navigator = null;
	private EditText _nameView = null;
	private ProgressView _progress = null;

	/**
	 * Codes are 0 for accepted, 1 for refused with the server's msg, and 2 for an exception. Case
	 * 0 reads the field again, so it stores whatever the field holds when the message arrives.
	 */
	private Handler _handler = new Handler() {
		public void handleMessage(Message msg) {
			_progress.cancel();
			_progress.dismiss();

			switch (msg.what) {
			case 0:
				User.getInstance().setName(_nameView.getText().toString());
				Intent intent = new Intent();
				intent.putExtra("name", _nameView.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
				break;
			case 1:
				Toast.makeText(ModifyNameActivity.this, (String) msg.obj,
						Toast.LENGTH_LONG).show();
				break;
			case 2:
				Util.exceptionDeal(ModifyNameActivity.this, (Exception) msg.obj,
						false);
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_modifyname);

		initView();
	}

	private void initView() {
		_navigator = (NavigatorView) findViewById(R.id.nv_navigator);
		_navigator.setTitle(R.string.str_modifyname);

		_nameView = (EditText) findViewById(R.id.id_et_name);
		_nameView.setText(User.getInstance().getName());
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_btn_submit:
			modifyName();
			break;
		}
	}

	/**
	 * No local check is made here, so an empty name is sent as it is.
	 */
	public void modifyName() {
		_progress = new ProgressView(ModifyNameActivity.this);
		_progress.setMessage(R.string.str_modifingname);
		_progress.show();

		Thread thread = new Thread() {
			public void run() {
				Message m = new Message();
				try {
					Looper.prepare();

					HttpConnection connection = HttpContext.getConnection();
					// The field is read on the worker thread at the moment the request is built.
					String str = connection.modifyUserInfo(_nameView.getText()
							.toString());

					JSONObject json = new JSONObject(str);
					int status = json.optInt("code", -1);
					if (status == 0) {
						m.what = 0;
					} else {
						m.what = 1;
						// opt yields null when msg is absent, and the handler casts obj to String
						// for the toast.
						m.obj = json.opt("msg");
					}

					_handler.sendMessage(m);
				} catch (Exception e) {
					e.printStackTrace();
					m.what = 2;
					m.obj = e;
					_handler.sendMessage(m);
				}
			};
		};
		thread.start();
	}
}
