/*
 * Resets a password by phone verification. The user requests an SMS code, which starts a 60-second
 * cooldown, then submits the phone number, the code and the new password typed twice. Both
 * requests share one pattern: show a ProgressView, run the HTTP call on a worker thread, then post
 * a Message to a main-thread Handler. In that Message, what 0 is success, 1 carries the server's
 * error text and 2 carries an exception; the handler dismisses the progress view and reacts. The
 * get-code button is enabled only while the phone field has text and _canRegetVerity is true, and
 * countDown clears that flag until its timer finishes.
 */
package com.vallanor.youmi.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.vallanor.youmi.core.User;
import com.vallanor.youmi.net.HttpConnection;
import com.vallanor.youmi.net.HttpContext;
import com.vallanor.youmi.tools.Util;
import com.vallanor.youmi.ui.views.DialogueView;
import com.vallanor.youmi.ui.views.NavigatorView;
import com.vallanor.youmi.ui.views.ProgressView;
import com.p2p.jingdai.youmi.R;

import org.json.JSONObject;

public class FindPasswordActivity extends Activity implements TextWatcher,NavigatorView.OnNavigatorEventLisnter {
	/**
	 * Reassigned for each request and read by both handlers, which dismiss whichever instance is
	 * current.
	 */
	private ProgressView _progress = null;
	NavigatorView _navigator = null;
	EditText _phone;
	/**
	 * onTextChanged checks this flag, so typing during a cooldown cannot re-enable the get-code
	 * button.
	 */
	boolean _canRegetVerity = true;
	/**
	 * Kept so onDestroy can cancel a running cooldown; it stays null until a code request
	 * succeeds.
	 */
	CountDownTimer _timer = null;

	private Handler _findHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The progress view is dismissed first so that it closes on every outcome.
			_progress.dismiss();
			switch (msg.what) {
			case 0:
				Toast.makeText(FindPasswordActivity.this, "修改密码成功",
						Toast.LENGTH_LONG).show();
				// Only success closes the screen; failures keep it open so the user can correct
				// the input.
				finish();
				break;
			case 1:
				Toast.makeText(FindPasswordActivity.this, (String) msg.obj,Toast.LENGTH_LONG).show();
				break;
			case 2:
				Exception error = (Exception) msg.obj;
				Util.exceptionDeal(FindPasswordActivity.this, error, false);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_findpsw);
		_navigator = (NavigatorView)findViewById(R.id.nv_navigator);
		_navigator.setTitle(R.string.str_findpassword) ;
		_navigator.setRButtonVisibility(View.INVISIBLE);
		_navigator.setEventListner(this);
		_phone = (EditText) findViewById(R.id. id_et_phonenumber);
		_phone.addTextChangedListener(this);
	}

	/**
	 * Dispatches the two buttons by view id; any other id does nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id. id_btn_getverity:
			getVerityCode();
			break;
		case R.id. id_btn_findpsw:
			findPassword();
			break;
		}
	}

	/***************** 验证数据 ********************/

	private void getVerityCode() {
		// The input is trimmed, so a phone field holding only spaces counts as empty.
		String phone = _phone.getText().toString().trim();
		if (Util.isEmpty(phone)) {
			Toast.makeText(this, R.string.str_phonenumprompt, Toast.LENGTH_SHORT).show();
		} else if (!Util.isValidMobiNumber(phone)) {
			Toast.makeText(this, R.string.str_phonenumbererror,Toast.LENGTH_SHORT).show();
		} else {
			getVerityCode(phone);
		}
	}

	/**
	 * Checks run in order and only the first failure is shown: a valid phone, an empty code and
	 * the password "abc" report the missing code, not the short password.
	 */
	private void findPassword() {
		String phone = _phone.getText().toString().trim();
		String veritycode = ((EditText) findViewById(R.id.id_et_veriticate))
				.getText().toString().trim();
		String password = ((EditText) findViewById(R.id.id_et_password))
				.getText().toString().trim();
		String passwordConfirm = ((EditText) findViewById(R
				.id.id_et_passwordconfime)).getText().toString().trim();

		if (Util.isEmpty(phone)) {
			Toast.makeText(this, R.string.str_phonenumprompt, Toast.LENGTH_SHORT).show();
		} else if (!Util.isValidMobiNumber(phone)) {
			Toast.makeText(this, R.string.str_phonenumbererror,Toast.LENGTH_SHORT).show();
		} else if (Util.isEmpty(veritycode)) {
			Toast.makeText(this, R.string.str_veritecateprompt,Toast.LENGTH_SHORT).show();
		} else if (Util.isEmpty(password)) {
			Toast.makeText(this, R.string.str_passwordprompt, Toast.LENGTH_SHORT).show();
		} else if (password.length() < 6) {
			Toast.makeText(this, R.string.str_passwordtooshort,Toast.LENGTH_SHORT).show();
		} else if (!password.equals(passwordConfirm)) {
			Toast.makeText(this, R.string.str_notsame,Toast.LENGTH_SHORT).show();
		} else {
			resetPassword(phone, veritycode,password);
		}
	}

	// 重置密码
	private void resetPassword(final String phone, final String code,
			final String password) {
		// 显示进度框
		_progress = new ProgressView(this);
		_progress.setMessage(R.string.str_modifypassword);
		_progress.show();
		// 使用线程重置密码
		Thread readThread = new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					// Prepares a Looper on this worker thread; loop() is never started.
					Looper.prepare();
					HttpConnection httpService = HttpContext.getConnection();
					String content = httpService.resetPassword(phone, code,
							password);
					JSONObject json = new JSONObject(content);
					// The constructor above never yields null, so this branch always runs; a body
					// that is not JSON throws and is reported as code 2.
					if (json != null) {
						int resultCode = json.optInt("code");
						String resultMsg = json.optString("msg");
						if (resultCode == 0) {
							// The new password is stored locally only after the server returns
							// code 0.
							User.getInstance().setPassword(password);
							msg.what = 0;
						} else {
							msg.what = 1;
							msg.obj = resultMsg;
						}
					}
					_findHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = 2;
					msg.obj = e;
					_findHandler.sendMessage(msg);
				}
			};
		};
		readThread.start();
	}

	/****************** 监听EditText ****************************/

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Runs on every edit: clearing the field disables the button, and during a cooldown the
		// button stays disabled even when there is text.
		Button verity = (Button) findViewById(R.id. id_btn_getverity);
		if (s.length() > 0 && _canRegetVerity) {
			verity.setEnabled(true);
		} else {
			verity.setEnabled(false);
		}
	}

	// 返回键弹出取消确认框
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press opens the dialog; returning true consumes the key, so the screen
		// closes only through the confirm button.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// 创建退出对话框
			DialogueView.Builder builder = new DialogueView.Builder(this);
			builder.setTitle(R.string.str_warning)
					.setMessage(R.string.str_aucancelfindpassword)
					.setNegativeButton(R.string.str_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(R.string.str_confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							});
			builder.create().show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/*********** 网络请求II ************/

	private Handler _verityHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// _progress here is the instance created by getVerityCode(String) for this request.
			_progress.dismiss();
			switch (msg.what) {
			case 0:
				// The cooldown starts only after the server accepts the request, so a failed send
				// leaves the button usable for another try.
				countDown();
				Toast.makeText(FindPasswordActivity.this,
						R.string.str_getingveritycodesuccuss, Toast.LENGTH_LONG)
						.show();
				break;
			case 1:
				Toast.makeText(FindPasswordActivity.this, (String) msg.obj,
						Toast.LENGTH_LONG).show();
				break;
			case 2:
				Exception error = (Exception) msg.obj;
				Util.exceptionDeal(FindPasswordActivity.this, error, false);
				break;
			}
		}
	};

	private void getVerityCode(final String phoneNum) {
		// 显示进度框
		_progress = new ProgressView(FindPasswordActivity.this);
		_progress.setMessage(R.string.str_getingveritycode);
		_progress.show();
		// 使用线程获取验证码
		Thread readThread = new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					Looper.prepare();
					HttpConnection httpService = HttpContext.getConnection();
					String content = httpService.getCaptcha(phoneNum);
					JSONObject json = new JSONObject(content);
					if (json != null) {
						int resultCode = json.optInt("code");
						String resultMsg = json.optString("msg");
						if (resultCode == 0) {
							// The phone number is stored on the User singleton only when the
							// server returns code 0.
							User.getInstance().setPhoneNumber(phoneNum);
							msg.what = 0;
						} else {
							msg.what = 1;
							msg.obj = resultMsg;
						}
					}
					_verityHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = 2;
					msg.obj = e;
					_verityHandler.sendMessage(msg);
				}
			};
		};
		readThread.start();
	}

	private void countDown() {
		_canRegetVerity = false;
		// Counts 60000 ms with a tick every 1000 ms; the label shows millisUntilFinished / 1000 by
		// integer division, so 59400 ms displays 59.
		_timer = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				Button btn = (Button) findViewById(R.id. id_btn_getverity);
				// Disabled on every tick; onTextChanged also keeps it off, because _canRegetVerity
				// is false.
				btn.setEnabled(false);
				String str = FindPasswordActivity.this.getResources().getString(R.string.str_regetverityhint);
				btn.setText(String.format(str, millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				// The flag is reset before the button is enabled, so later edits in onTextChanged
				// keep the button on while the field has text.
				_canRegetVerity = true;
				Button btn = (Button) findViewById(R.id. id_btn_getverity);
				btn.setEnabled(true);
				String str = FindPasswordActivity.this.getResources().getString(R.string.str_regetverity);
				btn.setText(str);
			}
		};
		_timer.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops ticks that would otherwise keep updating this activity's button after
		// destruction.
		if (_timer != null) {
			_timer.cancel();
		}
	}

	@Override
	public void onNavLbtnClick() {
		// The left navigator button closes at once, without the confirmation dialog that the back
		// key shows.
		this.finish();
	}

	@Override
	public void onNavRbtnClick() {

	}

	@Override
	public void onNavTitleClick() {

	}

	@Override
	public void onNavExtraClick() {

	}
}
