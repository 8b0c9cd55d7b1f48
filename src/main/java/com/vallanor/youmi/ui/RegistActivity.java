/*
 * Runs phone-number sign-up: the user enters a phone number, asks the server for a verification
 * code, then submits the code, name and password. onClick checks the input on the main thread and
 * hands off to getVerityCode or regist. Each of those shows a ProgressView and calls
 * HttpConnection on a new worker thread. The worker posts a Message to _verityHandler or _handler:
 * what 0 for success, 1 with the server message in obj, 2 with the exception in obj. The handler
 * then dismisses the shared _progress on the UI thread. A successful code request starts a
 * 60-second countdown that keeps the request button disabled through _canRegetVerity, which
 * onTextChanged also checks.
 */
package com.vallanor.youmi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.youmi.commons.Constants;
import com.vallanor.youmi.core.User;
import com.vallanor.youmi.net.HttpConnection;
import com.vallanor.youmi.net.HttpContext;
import com.vallanor.youmi.tools.Md5;
import com.vallanor.youmi.tools.Util;
import com.vallanor.youmi.ui.views.DialogueView;
import com.vallanor.youmi.ui.views.NavigatorView;
import com.vallanor.youmi.ui.views.ProgressView;
import com.p2p.jingdai.youmi.R;

import org.json.JSONObject;

public class RegistActivity extends Activity implements TextWatcher {
	EditText _phone;
	EditText _password;
	EditText _passwordComfirm;
	TextView _username;

	private ProgressView _progress = null;

	NavigatorView _navigator = null;

	// 标志是否可以重新请求验证码（解决一分钟内请求两次验证码）
	boolean _canRegetVerity = true;
	/**
	 * Set only by countDown and kept so onDestroy can cancel a running countdown.
	 */
	CountDownTimer _timer = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_regist);

		_navigator = (NavigatorView) findViewById(R.id.nv_navigator);
		_navigator.setTitle(R.string.str_regist);
		_navigator.setRButtonVisibility(View.INVISIBLE);
		_navigator.setLButtonVisibility(View.INVISIBLE);

		_username = (TextView) findViewById(R.id.id_et_username);
		_password = (EditText) findViewById(R.id.id_et_password);
		_passwordComfirm = (EditText) findViewById(R.id.id_et_comfirmPsw);
		_phone = (EditText) findViewById(R.id.id_et_phonenumber);
		// The activity itself is the TextWatcher, so every edit of the phone field re-evaluates
		// whether the verification button is enabled.
		_phone.addTextChangedListener(this);
		
		_phone.requestFocus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops onTick and onFinish from touching the button after the activity is
		// gone; _timer stays null if no code was ever requested.
		if (_timer != null) {
			_timer.cancel();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// getCurrentFocus is null when no view holds focus, and then there is no window token to
		// hide the keyboard from.
		if (this.getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Called only after every check in onClick passes; the outcome reaches the user through
	 * _handler rather than a return value.
	 */
	private void regist(final String phoneNumber, final String captcha, final String password, final String name) {
		_progress = new ProgressView(this);
		_progress.setMessage(R.string.str_registing);
		_progress.show();
		Thread thread = new Thread() {
			@Override
			public void run() {
				Message message = new Message();
				try {
					// Each request starts a fresh Thread, so prepare runs once on each worker and
					// is never repeated on the same thread.
					Looper.prepare();
					HttpConnection conn = HttpContext.getConnection();
					String content = conn.regist(phoneNumber, captcha, password, name);
					JSONObject result = new JSONObject(content);
					if (result != null) {
						// optInt without a default yields 0 when "code" is absent, so a reply with
						// no code field is treated as success here.
						int code = result.optInt("code");
						String msg = result.optString("msg");
						String token = result.optString("token");
						if (code == 0) {
							// The User singleton is updated on the worker thread before the
							// success message is posted, so it is already logged in when _handler
							// runs.
							User.getInstance().setPhoneNumber(phoneNumber);
							User.getInstance().setName(name);
							User.getInstance().setToken(token);
							User.getInstance().logined();

							message.what = 0;
						}
						else {
							message.what = 1;
							message.obj = msg;
						}
					}
					// Sent on both the success and the server-error path; the catch block sends
					// its own message with what 2 instead.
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

	public void onClick(View v) {
		// Every field is trimmed before checking, so "  abc12 " becomes "abc12", which has five
		// characters and is rejected as too short.
		String phone = _phone.getText().toString().trim();
		String veritycode = ((EditText) findViewById(R.id.id_et_veriticate)).getText().toString().trim();
		String username = _username.getText().toString().trim();
		String password = _password.getText().toString().trim();
		String passwordComfirm = _passwordComfirm.getText().toString().trim();
		// The checks run in order and only the first failing one shows a toast; regist is reached
		// only when all seven pass.
		if (v.getId() == R.id.id_btn_regist) {
			if (Util.isEmpty(phone)) {
				Toast.makeText(this, R.string.str_phonenumprompt, Toast.LENGTH_SHORT).show();
			}
			else if (!Util.isValidMobiNumber(phone)) {
				Toast.makeText(this, R.string.str_phonenumbererror, Toast.LENGTH_SHORT).show();
			}
			else if (Util.isEmpty(veritycode)) {
				Toast.makeText(this, R.string.str_veritecateprompt, Toast.LENGTH_SHORT).show();
			}
			else if (Util.isEmpty(username)) {
				Toast.makeText(this, R.string.str_nameprompt, Toast.LENGTH_SHORT).show();
			}
			else if (Util.isEmpty(password)) {
				Toast.makeText(this, R.string.str_passwordprompt, Toast.LENGTH_SHORT).show();
			}
			else if (password.length() < 6) {
				Toast.makeText(this, R.string.str_passwordtooshort, Toast.LENGTH_SHORT).show();
			}
			else if (!password.equals(passwordComfirm)) {
				Toast.makeText(this, R.string.str_notsame, Toast.LENGTH_SHORT).show();
			}
			else {
				regist(phone, veritycode, password, username);
			}
		}
		else if (v.getId() == R.id.id_btn_getverity) {
			// A code request checks only that the field is non-empty, not the mobile-number format
			// that registration requires.
			if (Util.isEmpty(phone)) {
				Toast.makeText(this, R.string.str_phonenumprompt, Toast.LENGTH_SHORT).show();
			}
			else {
				getVerityCode(phone);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 reacts only to the first press, so holding Back does not stack
		// dialogs. Returning true keeps the activity open until the positive button calls finish.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			DialogueView.Builder builder = new DialogueView.Builder(this);
			builder.setTitle(R.string.str_warning)
					.setMessage(R.string.str_aureregist)
					.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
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

	/**
	 * Created on the main thread while the activity is constructed, so handleMessage runs on the
	 * UI thread and may touch views and _progress.
	 */
	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			_progress.dismiss();
			switch (msg.what) {
			case 0:
				Toast.makeText(RegistActivity.this, "注册成功", Toast.LENGTH_LONG).show();

				// 将用户名和密码的MD5存入缓存
				SharedPreferences settings = getSharedPreferences(Constants.S_IDENTIFIER, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// The stored name is reread from the field at this moment, not taken from the
				// values passed to regist.
				editor.putString(Constants.USER_ID, _username.getText().toString().trim());
				// Only the result of Md5.getCapMD5 is written, never the plain password.
				editor.putString(Constants.USER_PWD, Md5.getCapMD5(_password.getText().toString().trim()));
				editor.commit();

				// The broadcast and RESULT_OK are sent before finish, so listeners and the caller
				// both learn of the login.
				sendBroadcast(new Intent(Constants.M_LOGIN_SUCCESSED));
				RegistActivity.this.setResult(RESULT_OK);
				finish();
				break;
			case 1:
				Toast.makeText(RegistActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			case 2:
				Util.exceptionDeal(RegistActivity.this, (Exception) msg.obj, false);
				break;
			}
		}
	};
	private Handler _verityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			_progress.dismiss();
			switch (msg.what) {
			case 0:
				// The countdown starts only after the server accepts the request, so a failed
				// request leaves the button usable.
				countDown();
				Toast.makeText(RegistActivity.this, R.string.str_getingveritycodesuccuss, Toast.LENGTH_LONG).show();
				break;
			case 1:
				Toast.makeText(RegistActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			case 2:
				Util.exceptionDeal(RegistActivity.this, (Exception) msg.obj, false);
				break;
			}
		}
	};

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Button verity = (Button) findViewById(R.id.id_btn_getverity);
		// The button is enabled only when the field is non-empty and no countdown is running.
		// Clearing the field disables it, and typing during a countdown cannot re-enable it.
		if (s.length() > 0 && _canRegetVerity) {
			verity.setEnabled(true);
		}
		else {
			verity.setEnabled(false);
		}
	}

	/**
	 * 获取验证码
	 * 
	 */
	private void getVerityCode(final String phoneNum) {
		_progress = new ProgressView(this);
		_progress.setMessage(R.string.str_getingveritycode);
		_progress.show();
		Thread thread = new Thread() {
			@Override
			public void run() {
				Message message = new Message();
				try {
					Looper.prepare();
					HttpConnection conn = HttpContext.getConnection();
					String content = conn.getCaptcha(phoneNum);
					JSONObject result = new JSONObject(content);
					if (result != null) {
						int code = result.optInt("code");
						String msg = result.optString("msg");
						if (code == 0) {
							// The phone number is recorded in User only when the server accepts
							// the code request.
							User.getInstance().setPhoneNumber(phoneNum);
							message.what = 0;
						}
						else {
							message.what = 1;
							message.obj = msg;
						}
					}
					_verityHandler.sendMessage(message);
				}
				catch (Exception e) {
					e.printStackTrace();
					message.what = 2;
					message.obj = e;
					_verityHandler.sendMessage(message);
				}
			}
		};
		thread.start();
	}

	/**
	 * 验证码获取倒计时
	 */
	private void countDown() {
		// 不允许重新获取验证码
		_canRegetVerity = false;

		// Runs 60000 ms with a tick every 1000 ms. millisUntilFinished / 1000 truncates, so 5400
		// ms left shows as 5.
		_timer = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				Button btn = (Button) findViewById(R.id.id_btn_getverity);
				// Disabling on every tick keeps the button off for the whole countdown, since
				// countDown does not disable it itself.
				btn.setEnabled(false);
				btn.setText(String.format(getResources().getString(R.string.str_regetverityhint),
						millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				// 开始允许重新获取验证码
				_canRegetVerity = true;

				Button btn = (Button) findViewById(R.id.id_btn_getverity);
				btn.setEnabled(true);
				btn.setText(getResources().getString(R.string.str_regetverity));
			}
		};

		_timer.start();
	}
}
