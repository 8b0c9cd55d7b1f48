/*
 * Lets the user type the code that was sent to the stored phone number, check it with the server,
 * or ask for a new code after a 60-second wait. Both requests run on worker threads and report to
 * the main thread through two handlers that share the what codes 0 (success), 1 (server refusal
 * with its message) and 2 (exception). A successful check opens RegistActivity, and a successful
 * resend restarts the countdown. _canRegetVerity, set by the countdown timer, gates the resend
 * dialog, and Back asks for confirmation before returning to number entry.
 */
package com.vallanor.youmi.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.vallanor.youmi.core.User;
import com.vallanor.youmi.net.HttpConnection;
import com.vallanor.youmi.net.HttpContext;
import com.vallanor.youmi.tools.Util;
import com.vallanor.youmi.ui.views.DialogueView;
import com.vallanor.youmi.ui.views.NavigatorView;
import com.vallanor.youmi.ui.views.ProgressView;
import com.p2p.jingdai.youmi.R;

import org.json.JSONObject;

public class PhoneVeritycateActivity extends Activity implements
		TextWatcher {

	/**
	 * Shared by both requests; each request replaces it, and whichever handler answers dismisses
	 * the latest one.
	 */
	private ProgressView _progress = null;
	TextView _phoneNumber;
	EditText _veritcate;
	NavigatorView _navigator = null;
	/**
	 * False while the countdown runs and true after onFinish; the resend dialog opens only while
	 * it is true.
	 */
	boolean _canRegetVerity = false;
	/**
	 * Holds the latest timer so that onDestroy can cancel it; countDown replaces it on every
	 * resend.
	 */
	CountDownTimer _timer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_veriticateactivity);

		_navigator = (NavigatorView) findViewById(R.id.nv_navigator);
		_navigator.setTitle(R.string.str_bindphone);
		_navigator.setRButtonVisibility(View.INVISIBLE);
		// Both navigator buttons are hidden, so leaving goes through the Back key handled in
		// onKeyDown.
		_navigator.setLButtonVisibility(View.INVISIBLE);

		_phoneNumber = (TextView) findViewById(R.id.tv_phonenumber);
		// PhoneRegistActivity stores this number on User just before it opens this screen.
		_phoneNumber.setText(User.getInstance().getPhoneNumber());

		_veritcate = (EditText) findViewById(R.id.et_veriticate);
		_veritcate.addTextChangedListener(this);

		// The first code was already requested on the previous screen, so the wait before a resend
		// starts at once.
		countDown();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops onTick and onFinish from touching views after destruction; _timer is non-null here
		// because onCreate always calls countDown.
		_timer.cancel();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (this.getCurrentFocus() != null) {
			InputMethodManager manager = ((InputMethodManager) this
					.getSystemService(Activity.INPUT_METHOD_SERVICE));
			manager.hideSoftInputFromWindow(this.getCurrentFocus()
					.getWindowToken(), 0);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_getverity:
			// Clicks made before the countdown ends do nothing.
			if (_canRegetVerity) {
				DialogueView.Builder builder = new DialogueView.Builder(this);
				builder.setTitle(R.string.str_reming)
						.setMessage(
								getResources().getString(
										R.string.str_confirephonenumber)
										+ _phoneNumber.getText()
												.toString().trim())
						.setNegativeButton(R.string.str_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										dialogInterface.dismiss();
									}
								})
						.setPositiveButton(R.string.str_confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										dialogInterface.dismiss();
										// Resends to the number held on User, which is the same
										// number shown in _phoneNumber.
										getVerityCode(User.getInstance()
												.getPhoneNumber());
									}
								});
				builder.create().show();
			}
			break;
		case R.id.btn_next:
			// Empty and non-numeric codes get the same prompt; only a trimmed code that passes
			// Util.isNumber is sent.
			if (Util.isEmpty(_veritcate.getText().toString().trim())) {
				Toast.makeText(this, R.string.str_veritecateprompt,
						Toast.LENGTH_SHORT).show();
			}
			else if (!Util.isNumber(_veritcate.getText().toString().trim())) {
				Toast.makeText(this, R.string.str_veritecateprompt,
						Toast.LENGTH_SHORT).show();
			}
			else {
				checkVerityCode(_phoneNumber.getText().toString().trim(),
						_veritcate.getText().toString().trim());
			}
			break;
		}
	}

	/**
	 * Works like getVerityCode but calls validateCaptcha and reports to _checkhandler, so success
	 * opens RegistActivity instead of restarting the timer.
	 */
	private void checkVerityCode(final String phoneNum, final String code) {
		_progress = new ProgressView(this);
		_progress.setMessage(R.string.str_checkingveritycode);
		_progress.show();

		final Thread thread = new Thread() {
			public void run() {
				// A new Message starts with what equal to 0; both reply branches set it explicitly
				// anyway.
				final Message msg = new Message();
				try {
					Looper.prepare();
					final HttpConnection connection = HttpContext
							.getConnection();
					final String result = connection.validateCaptcha(phoneNum,
							code);
					final JSONObject json = new JSONObject(result);
					if (json != null) {
						// optInt gives 0 when "code" is absent, so a reply with no code counts as
						// a valid code.
						final int resultCode = json.optInt("code");
						final String resultMessage = json.optString("msg");
						if (resultCode == 0) {
							msg.what = 0;
						} else {
							msg.what = 1;
							msg.obj = resultMessage;
						}
					}
					_checkhandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					// Network errors and JSON parse errors both become code 2, with the exception
					// as the payload.
					msg.what = 2;
					msg.obj = e;
					_checkhandler.sendMessage(msg);
				}
			}

		};
		thread.start();
	}

	/**
	 * Resends the code; unlike the version in PhoneRegistActivity, it does not store the number
	 * again because the number already comes from User.
	 */
	private void getVerityCode(final String phoneNum) {
		_progress = new ProgressView(this);
		_progress.setMessage(R.string.str_getingveritycode);
		_progress.show();

		final Thread thread = new Thread() {
			public void run() {
				final Message msg = new Message();
				try {
					Looper.prepare();
					final HttpConnection connection = HttpContext
							.getConnection();
					final String result = connection.getCaptcha(phoneNum);
					final JSONObject json = new JSONObject(result);
					if (json != null) {
						final int resultCode = json.optInt("code");
						final String resultMessage = json.optString("msg");
						if (resultCode == 0) {
							msg.what = 0;
						} else {
							msg.what = 1;
							msg.obj = resultMessage;
						}
					}
					_handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = 2;
					msg.obj = e;
					_handler.sendMessage(msg);
				}
			}

		};
		thread.start();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Button regist = (Button) findViewById(R.id.btn_next);
		// Any non-empty input enables the next button; emptiness and number format are checked
		// again in onClick.
		if (s.length() > 0) {
			regist.setEnabled(true);
		} else {
			regist.setEnabled(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 reacts only to the first event of a held key, so holding Back opens
		// one dialog, not many.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			DialogueView.Builder builder = new DialogueView.Builder(this);
			builder.setTitle(R.string.str_warning)
					.setMessage(R.string.str_aureregist)
					.setNegativeButton(R.string.str_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
								}
							})
					.setPositiveButton(R.string.str_confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
									// Confirming opens a new number-entry screen and closes this
									// one; cancelling leaves the countdown running.
									startActivity(new Intent(
											PhoneVeritycateActivity.this,
											PhoneRegistActivity.class));
									finish();
								}
							});
			builder.create().show();
			// Returning true consumes Back, so the default handling does not close the activity.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void countDown() {
		_canRegetVerity = false;
		// Runs for 60000 ms and ticks every 1000 ms; a tick at 59990 ms left shows 59990 / 1000 =
		// 59 seconds, because long division truncates.
		_timer = new CountDownTimer(60 * 1000, 1000) {
			public void onTick(long millisUntilFinished) {
				Button btn = (Button) findViewById(R.id.btn_getverity);
				// The button stays disabled while ticks arrive, matching _canRegetVerity being
				// false.
				btn.setEnabled(false);
				btn.setText(String.format(
						getResources().getString(R.string.str_regetverityhint),
						millisUntilFinished / 1000));
			}

			public void onFinish() {
				// Allows the resend dialog again and restores the button's normal label.
				_canRegetVerity = true;
				Button btn = (Button) findViewById(R.id.btn_getverity);
				btn.setEnabled(true);
				btn.setText(getResources().getString(R.string.str_regetverity));
			}
		}.start();
	}

	private Handler _checkhandler = new Handler() {
		public void handleMessage(Message msg) {
			// Dismisses the progress dialog before branching, so it closes on success, refusal or
			// error.
			_progress.dismiss();
			switch (msg.what) {
			case 0:
				startActivity(new Intent(PhoneVeritycateActivity.this,
						RegistActivity.class));
				// Finishing means Back from RegistActivity does not return to code entry.
				finish();
				break;
			case 1:
				Toast.makeText(PhoneVeritycateActivity.this, (String) msg.obj,
						Toast.LENGTH_LONG).show();
				break;
			case 2:
				Util.exceptionDeal(PhoneVeritycateActivity.this,
						(Exception) msg.obj, false);
				break;
			}
		};
	};

	private Handler _handler = new Handler() {
		public void handleMessage(Message msg) {
			_progress.dismiss();
			switch (msg.what) {
			
			case 0:
				// A successful resend starts a new 60-second wait and sets _canRegetVerity back to
				// false.
				countDown();
				break;
			case 1:
				Toast.makeText(PhoneVeritycateActivity.this, (String) msg.obj,
						Toast.LENGTH_LONG).show();
				break;
			case 2:
				Util.exceptionDeal(PhoneVeritycateActivity.this,
						(Exception) msg.obj, false);
				break;
			}
		};
	};
}
