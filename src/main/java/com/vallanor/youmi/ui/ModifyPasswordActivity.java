/*
 * Changes the signed-in user's password. modifyPassword checks the three fields locally, then
 * sends the old and new passwords on a worker thread, and _handler handles the reply on the UI
 * thread. On success the worker logs the User singleton off, and the handler opens LoginActivity
 * and closes this screen, so the user must sign in again with the new password.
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

public class ModifyPasswordActivity extends Activity {

	private ProgressView _progress = null;

	private EditText _oldPassword = null;
	private EditText _newPassword = null;
	private EditText _comfirmPassword = null;

	/**
	 * Codes are 0 for success, 1 for a refusal with the server's msg, and 2 for an exception; the
	 * progress dialog is closed first in every case.
	 */
	private Handler _handler = new Handler() {
		public void handleMessage(Message msg) {
			_progress.cancel();
			_progress.dismiss();

			switch (msg.what) {
			case 0:
				startActivity(new Intent(ModifyPasswordActivity.this,
						LoginActivity.class));
				finish();
				break;
			case 1:
				Toast.makeText(ModifyPasswordActivity.this, (String) msg.obj,
						Toast.LENGTH_LONG).show();
				break;
			case 2:
				Util.exceptionDeal(ModifyPasswordActivity.this,
						(Exception) msg.obj, false);
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_modifypassword);

		initView();
	}

	private void initView() {
		_oldPassword = (EditText) findViewById(R.id.id_et_oldpassword);
		_newPassword = (EditText) findViewById(R.id.id_et_password);
		_comfirmPassword = (EditText) findViewById(R.id.id_et_passwordconfirm);

		NavigatorView navigator = (NavigatorView) findViewById(R.id.nv_navigator);
		navigator.setTitle(R.string.str_modifypassword);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_btn_modifypsw:
			modifyPassword();
			break;
		}
	}

	private void modifyPassword() {
		final String oldPassword = _oldPassword.getText().toString();
		final String newPassword = _newPassword.getText().toString();
		String comfirmPassword = _comfirmPassword.getText().toString();

		// The checks run in order and the first failure wins: the old password must be present,
		// the new one must be present and at least 6 characters long as on the login screen, and
		// it must equal the confirmation. For example, "abc12" is rejected for length before the
		// confirmation is compared. The old password gets no length check.
		if (Util.isEmpty(oldPassword)) {
			Toast.makeText(ModifyPasswordActivity.this, R.string.str_passwordprompt,
					Toast.LENGTH_SHORT).show();
		} else if (Util.isEmpty(newPassword)) {
			Toast.makeText(ModifyPasswordActivity.this,
					R.string.str_newpasswordprompt, Toast.LENGTH_SHORT).show();
		} else if (newPassword.length()<6) {
			Toast.makeText(ModifyPasswordActivity.this,
					R.string.str_passwordtooshort, Toast.LENGTH_SHORT).show();
		} else if (!newPassword.equals(comfirmPassword)) {
			Toast.makeText(ModifyPasswordActivity.this, R.string.str_notsame,
					Toast.LENGTH_SHORT).show();
		} else {
			_progress = new ProgressView(ModifyPasswordActivity.this);
			_progress.setMessage(R.string.str_modifingpassword);
			_progress.show();

			Thread thread = new Thread() {
				public void run() {
					Message m = new Message();
					try {
						Looper.prepare();
						HttpConnection connection = HttpContext.getConnection();
						String str = connection.modifyPassword(oldPassword,
								newPassword);

						JSONObject json = new JSONObject(str);
						// The JSONObject constructor either returns an object or throws, so parse
						// errors always arrive as message 2 rather than skipping this block.
						if (json != null) {
							int code = json.optInt("code", -1);
							String msg = json.optString("msg", null);
							if (code == 0) {
								m.what = 0;
								// The logoff happens on the worker thread before the message is
								// posted, so User is already logged off when LoginActivity opens.
								User.getInstance().logoffed();
							} else {
								m.what = 1;
								m.obj = msg;
							}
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
}
