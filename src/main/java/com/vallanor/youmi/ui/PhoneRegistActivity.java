/*
 * Collects a mobile number, asks the user to confirm it in a dialog, then asks the server on a
 * background thread to send a verification code to it. Typing in the number field toggles the
 * register button, and a format check runs before the dialog appears. The worker thread reports
 * back through _handler with a code in Message.what: 0 for success, 1 for a server refusal
 * carrying its message, 2 for an exception. On success the number is stored on the User singleton
 * and PhoneVeritycateActivity opens in place of this screen.
 */
package com.vallanor.youmi.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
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

public class PhoneRegistActivity extends Activity implements
		NavigatorView.OnNavigatorEventLisnter, TextWatcher {

	/**
	 * Created anew by each getVerityCode call and dismissed by _handler when the worker reports,
	 * so _handler relies on a request having set it first.
	 */
	private ProgressView _progress = null;
	EditText _phoneNumber;
	NavigatorView _navigator = null;
	CheckBox _allowRecMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_phoneregist);

		_navigator = (NavigatorView) findViewById(R.id.nv_navigator);
		_navigator.setTitle(R.string.str_bindphone);
		_navigator.setRButtonVisibility(View.INVISIBLE);
		// Routes navigator button events to the onNav* methods below; only the left button does
		// anything.
		_navigator.setEventListner(this);

		_phoneNumber = (EditText) findViewById(R.id.et_phonenumber);
		// Lets onTextChanged enable or disable the register button on every edit.
		_phoneNumber.addTextChangedListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// getCurrentFocus returns null when no view has focus; without this check getWindowToken
		// would throw a NullPointerException.
		if (this.getCurrentFocus() != null) {
			InputMethodManager manager = ((InputMethodManager) this
					.getSystemService(Activity.INPUT_METHOD_SERVICE));
			manager.hideSoftInputFromWindow(this.getCurrentFocus()
					.getWindowToken(), 0);
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_regist) {
			// The same trimmed text is validated, shown in the dialog and sent, so surrounding
			// spaces never reach the server.
			if (Util.isValidMobiNumber(_phoneNumber.getText().toString().trim())) {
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
										// Only the confirm button starts the network request;
										// cancel just closes the dialog.
										getVerityCode(_phoneNumber.getText()
												.toString().trim());
									}
								});
				builder.create().show();
			} else {
				Toast.makeText(this, R.string.str_phonenumbererror,
						Toast.LENGTH_SHORT).show();
			}

		} else if (v.getId() == R.id.id_btn_promise) {
			this.startActivity(new Intent(this, ProtocolActivity.class));
		}
	}

	/**
	 * Shows a progress dialog, then runs the captcha request on a new thread, because Android
	 * throws NetworkOnMainThreadException for network I/O on the main thread.
	 */
	private void getVerityCode(final String phoneNum) {
		_progress = new ProgressView(this);
		_progress.setMessage(R.string.str_getingveritycode);
		_progress.show();

		final Thread thread = new Thread() {
			public void run() {
				final Message msg = new Message();
				msg.what = 1;
				try {
					// Gives this fresh thread its own Looper; a second call on the same thread
					// would throw, which cannot happen because each request starts a new thread.
					Looper.prepare();
					final HttpConnection connection = HttpContext
							.getConnection();
					final String result = connection.getCaptcha(phoneNum);
					// A reply that is not valid JSON throws JSONException, which the catch below
					// turns into code 2.
					final JSONObject json = new JSONObject(result);
					if (json != null) {
						// optInt returns 0 when "code" is missing or not numeric, so a reply such
						// as {"msg":"x"} takes the success branch.
						final int resultCode = json.optInt("code");
						final String resultMessage = json.optString("msg");
						if (resultCode == 0) {
							// PhoneVeritycateActivity reads this value to display the number and
							// to resend the code.
							User.getInstance().setPhoneNumber(phoneNum);
							msg.what = 0;
						} else {
							msg.what = 1;
							msg.obj = resultMessage;
						}
					}
					// Posts to _handler, whose Looper is the main thread's, so all UI changes
					// happen there.
					_handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					// Network errors and parse errors alike become code 2, with the exception as
					// the payload.
					msg.what = 2;
					msg.obj = e;
					_handler.sendMessage(msg);
				}
			}

		};
		thread.start();
	}

	@Override
	public void onNavLbtnClick() {
		this.finish();
	}

	@Override
	public void onNavRbtnClick() {
	}

	@Override
	public void onNavExtraClick() {

	}

	@Override
	public void onNavTitleClick() {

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
		// Any non-empty text, even spaces, enables the button; the full number check waits until
		// onClick.
		Button regist = (Button) findViewById(R.id.btn_regist);
		if (s.length() > 0) {
			regist.setEnabled(true);
		} else {
			regist.setEnabled(false);
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so it handles messages there;
	 * it dismisses the progress dialog first so the dialog closes on every outcome.
	 */
	private Handler _handler = new Handler() {
		public void handleMessage(Message msg) {
			_progress.dismiss();
			switch (msg.what) {
			case 0:
				startActivity(new Intent(PhoneRegistActivity.this,
						PhoneVeritycateActivity.class));
				// Finishing removes number entry from the back stack behind the verification
				// screen.
				finish();
				break;
			case 1:
				Toast.makeText(PhoneRegistActivity.this, (String) msg.obj,
						Toast.LENGTH_LONG).show();
				break;
			case 2:
				Util.exceptionDeal(PhoneRegistActivity.this, (Exception) msg.obj, false);
				break;
			}
		};
	};
}
