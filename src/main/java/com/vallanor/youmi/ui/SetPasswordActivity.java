/*
 * Lets the user choose a new password. onClick's submit path runs setPassword, which checks the
 * two fields and, if they pass, calls HttpConnection.modifyPassword on a worker thread. The worker
 * reports through _handler with what 0 for success, 1 with the server message, or 2 with the
 * exception. _handler closes the progress view on the UI thread. Success, the back button and a
 * confirmed Back key all finish with RESULT_OK.
 */
package com.vallanor.youmi.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.vallanor.youmi.core.User;
import com.vallanor.youmi.net.HttpConnection;
import com.vallanor.youmi.net.HttpContext;
import com.vallanor.youmi.tools.Util;
import com.vallanor.youmi.ui.views.DialogueView;
import com.vallanor.youmi.ui.views.ProgressView;
import com.p2p.jingdai.youmi.R;

import org.json.JSONObject;

/**
 * 修改密码窗口
 * 
 */
public class SetPasswordActivity extends Activity {
	EditText _phoneNumber;
	EditText _password;
	EditText _passwordComfirm;

	private ProgressView _progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_setpassword);

		initView();
	}

	private void initView() {
		_phoneNumber = (EditText) findViewById(R.id.id_et_phonenumber);
		// Filled from the User singleton for display only; setPassword never reads this field.
		_phoneNumber.setText(User.getInstance().getPhoneNumber());
		_password = (EditText) findViewById(R.id.id_et_password);
		_passwordComfirm = (EditText) findViewById(R.id.id_et_passwordconfirm);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_btn_submit:
			setPassword();
			break;
		case R.id.id_btn_back:
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	private void setPassword() {
		// Unlike registration, the password is not trimmed, so spaces count toward the
		// six-character minimum.
		final String newPassword = _password.getText().toString();
		String comfirmPassword = _passwordComfirm.getText().toString();
		if (Util.isEmpty(newPassword)) {
			Toast.makeText(this, R.string.str_newpasswordprompt, Toast.LENGTH_SHORT).show();
		}
		else if (newPassword.length() < 6) {
			Toast.makeText(this, R.string.str_passwordtooshort, Toast.LENGTH_SHORT).show();
		}
		else if (!newPassword.equals(comfirmPassword)) {
			Toast.makeText(this, R.string.str_notsame, Toast.LENGTH_SHORT).show();
		}
		else {
			_progress = new ProgressView(this);
			_progress.setMessage(R.string.str_modifingpassword);
			_progress.show();
			Thread thread = new Thread() {
				@Override
				public void run() {
					Message message = new Message();
					try {
						Looper.prepare();
						HttpConnection conn = HttpContext.getConnection();
						// Only the new password is sent; the first argument is null.
						String content = conn.modifyPassword(null, newPassword);
						JSONObject result = new JSONObject(content);
						if (result != null) {
							// The -1 default means a reply without "code" counts as failure, and a
							// missing "msg" leaves obj null.
							int code = result.optInt("code", -1);
							String msg = result.optString("msg", null);
							if (code == 0) {
								message.what = 0;
							}
							else {
								message.what = 1;
								message.obj = msg;
							}
						}
						_handler.sendMessage(message);
					}
					catch (Exception e) {
						e.printStackTrace();
						message.what = 2;
						message.obj = e;
						_handler.sendMessage(message);
					}
				}
			};
			thread.start();
		}
	}

	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			_progress.cancel();
			_progress.dismiss();
			switch (msg.what) {
			case 0:
				setResult(RESULT_OK);
				finish();
				break;
			case 1:
				Toast.makeText(SetPasswordActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			case 2:
				Util.exceptionDeal(SetPasswordActivity.this, (Exception) msg.obj, false);
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press is handled, and returning true keeps the screen open until the
		// dialog's confirm button finishes it.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			DialogueView.Builder builder = new DialogueView.Builder(this);
			builder.setTitle(R.string.str_warning)
					.setMessage(R.string.str_aucancelsetpassword)
					.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// This is the same RESULT_OK as a successful change, so the caller
							// cannot tell from the result code whether the password changed.
							setResult(RESULT_OK);
							finish();
						}
					});
			builder.create().show();
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
