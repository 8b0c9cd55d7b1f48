/*
 * Collects a name, phone number and SMS captcha, submits a loan application, then sends the user
 * to a password screen or a credit report. Each network call runs on a new worker thread. That
 * thread posts a Message to a main-thread Handler with what 0 for success, 1 for a server error
 * text and 2 for an exception. A logged-in user skips validation, and the form is submitted from
 * initView, after a LoginActivity result, or on the login broadcast. When the apply response
 * carries a token, the worker logs the user in and sets needSetPassword, which the apply handler
 * reads to pick the next screen.
 */
package com.vallanor.youmi.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.vallanor.youmi.commons.Constants;
import com.vallanor.youmi.core.User;
import com.vallanor.youmi.net.HttpConnection;
import com.vallanor.youmi.net.HttpContext;
import com.vallanor.youmi.parser.JsonSerializer;
import com.vallanor.youmi.tools.Util;
import com.vallanor.youmi.ui.views.DialogueView;
import com.vallanor.youmi.ui.views.ProgressView;
import com.p2p.jingdai.youmi.R;

import org.json.JSONObject;

public class LoanApplyActivity extends Activity {
	
	private EditText _name, _phoneNumber, _captcha;
	private ProgressView _progress;
	private Button _getCaptcha;
	private CountDownTimer _timer = null;
	
	private boolean _canRegetVerity = false;	
	
	private final int REQUESTCODE_LOGIN = 1000;
	private final int REQUESTCODE_SET_PASSWORD = 1001;
	
	/**
	 * Set by the apply worker thread when a response carries a token, and cleared by _applyHandler
	 * once it opens SetPasswordActivity. After a failed response it stays set until a later
	 * success consumes it.
	 */
	boolean needSetPassword = false;
	/**
	 * Order id from the last successful apply. It is kept so the REQUESTCODE_SET_PASSWORD result
	 * can pass it to CreditReportActivity after the password screen returns.
	 */
	Long orderId = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_loanapply);
		
		// Registered here and unregistered in onDestroy, so a login success broadcast received
		// while this screen exists triggers a submission.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.M_LOGIN_SUCCESSED);
		registerReceiver(receiver, filter);
		
		initView();
	}
	
	private void initView()
	{
		_name = (EditText)findViewById(R.id.id_et_name);
		_phoneNumber = (EditText)findViewById(R.id.id_et_phonenumber);
		_captcha = (EditText)findViewById(R.id.id_et_captcha);
		_getCaptcha = (Button)findViewById(R.id.id_btn_getcaptcha);
		// An already logged-in user is not asked to fill the form: the fields are filled from User
		// and the application is sent at once with a null captcha.
		if (User.getInstance().isLogin()) {
			_name.setText(User.getInstance().getName());
			_phoneNumber.setText(User.getInstance().getPhoneNumber());
			submitLoanApply(User.getInstance().getPhoneNumber(), User.getInstance().getName(), null);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		if (_timer != null) {
			_timer.cancel();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled child screens are ignored. A login result resubmits only if the user really
		// ended up logged in. A set-password result opens the credit report with the stored
		// orderId and closes this screen.
		if( resultCode == RESULT_OK )
		{
			switch (requestCode) {
			case REQUESTCODE_LOGIN: {
				if (User.getInstance().isLogin()) {
					submitLoanApply(User.getInstance().getPhoneNumber(), User.getInstance().getName(), null);
				}
			}
				break;
			case REQUESTCODE_SET_PASSWORD:
			{
				Intent intent = new Intent(this, CreditReportActivity.class);
				intent.putExtra("orderMainId", orderId);
				startActivity(intent);
				finish();
			}
				break;
			}
		}
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (User.getInstance().isLogin()) 
			{
				submitLoanApply(User.getInstance().getPhoneNumber(), User.getInstance().getName(), null);
			}
		}
	};
	
    /**
     * Click dispatcher for the submit, captcha and login buttons; other view ids fall through the
     * switch and do nothing.
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.id_btn_submit: //提交申请
                applyLoan();
                break;
            case R.id.id_btn_getcaptcha: // 获取验证码
                getVerityCode();
                break;
            case R.id.id_btn_login: //已有账号，直接登录
            	startActivityForResult(new Intent( this, LoginActivity.class ), REQUESTCODE_LOGIN );
            	break;
        }
    }
    
    private void applyLoan()
    {
    	String name = _name.getText().toString();
		String phoneNumber = _phoneNumber.getText().toString();
		String captcha = _captcha.getText().toString();
		// Checks run only for a guest, in this order: name, empty phone, phone format, captcha.
		// The first failure shows a toast and stops. A logged-in user is submitted with whatever
		// the fields hold.
		if (!User.getInstance().isLogin())
		{
			if (Util.isEmpty(name)) {
				Toast.makeText(this, R.string.str_nameprompt, Toast.LENGTH_SHORT).show();
				return;
			}
			if (Util.isEmpty(phoneNumber)) {
				Toast.makeText(this, R.string.str_phonenumprompt, Toast.LENGTH_SHORT).show();
				return;
			}
			if (!Util.isValidMobiNumber(phoneNumber)) {
				Toast.makeText(this, R.string.str_phonenumbererror, Toast.LENGTH_SHORT).show();
				return;
			}
			if (Util.isEmpty(captcha)) {
				Toast.makeText(this, R.string.str_veritecateprompt, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		submitLoanApply(phoneNumber, name, captcha);
    }
    
    private void submitLoanApply(final String phoneNumber, final String name, final String captcha)
    {
    	// Shown before the worker starts and dismissed by _applyHandler for every outcome.
    	_progress = new ProgressView(this);
		_progress.setMessage(R.string.str_applyloaning);
		_progress.show();
		
		Thread thread = new Thread()
		{
			public void run()
			{
				Message m = new Message();
				try {
					Looper.prepare();
					HttpConnection conn = HttpContext.getConnection();
					
					String responseString = conn.applyLoan(name, phoneNumber, captcha, 
							JsonSerializer.toJsonObject(User.getInstance().getSolution()));
					
					JSONObject object = new JSONObject(responseString);
                    if (object != null)
                    {
                    	int code = object.optInt("code");
                    	String msg = object.optString("msg");
                    	Long orderMainId = object.optLong("orderMainId");
                    	// With a null fallback, optString yields null when the key is absent, so
                    	// only a response that includes a token logs the user in. optLong gives 0
                    	// when orderMainId is missing.
                    	String token = object.optString("token", null);
                    					
                    	// The login happens whether or not code is 0, so needSetPassword may be
                    	// set even when the application itself is rejected.
                    	if (token != null) {
                    		User.getInstance().setPhoneNumber(phoneNumber);
                    		User.getInstance().setToken(token);
                    		User.getInstance().setName(name);
							User.getInstance().logined();
							
							needSetPassword = true;
						}
                    	
                    	if( code == 0 )
                    	{
							m.what = 0;
							m.obj = orderMainId;
							// Stored as well as sent, so onActivityResult can reach it after
							// SetPasswordActivity returns.
							orderId = orderMainId;
						} else
                    	{
							m.what = 1;
							m.obj = msg;
						}
                    }
					_applyHandler.sendMessage(m);
				} catch (Exception e) {
					e.printStackTrace();
					m.what = 2;
					m.obj = e;
					_applyHandler.sendMessage(m);
				}
			};
		};
		thread.start();
    }
    
    /**
     * Validates the phone number with the same checks and toasts as applyLoan, then requests a
     * captcha on a worker thread. _verityHandler starts the resend countdown only on success.
     */
    private void getVerityCode()
    {
    	final String phoneNum = _phoneNumber.getText().toString();
    	if (Util.isEmpty(phoneNum)) {
			Toast.makeText(this, R.string.str_phonenumprompt, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!Util.isValidMobiNumber(phoneNum)) {
			Toast.makeText(this, R.string.str_phonenumbererror, Toast.LENGTH_SHORT).show();
			return;
		}
	
    	_progress = new ProgressView(this);
		_progress.setMessage(R.string.str_getingveritycode);
		_progress.show();
		
		Thread thread = new Thread()
		{
			public void run()
			{
				Message m = new Message();
				try {
					Looper.prepare();
					HttpConnection conn = HttpContext.getConnection();
					String responseString = conn.getCaptcha(phoneNum);
					
					JSONObject object = new JSONObject(responseString);
                    if (object != null)
                    {
                    	int code = object.optInt("code");
                    	String msg = object.optString("msg");
                    
                    	if( code == 0 )
                    	{
                    		// The number is saved into User only after the server accepts the
                    		// captcha request.
                    		User.getInstance().setPhoneNumber(phoneNum);
							m.what = 0;
						} else
                    	{
							m.what = 1;
							m.obj = msg;
						}
                    }
					_verityHandler.sendMessage(m);
				} catch (Exception e) {
					e.printStackTrace();
					m.what = 2;
					m.obj = e;
					_verityHandler.sendMessage(m);
				}
			};
		};
		thread.start();
    }
    
    private void countDown()
    {
    	_canRegetVerity = false;
        // Counts 60 seconds in 1-second ticks. Each tick disables the button and writes the whole
        // seconds left into its label; for example, 42700 ms left shows 42. onFinish re-enables
        // the button with the resend text.
        _timer = new CountDownTimer(60000 , 1000)
        {  
            @Override  
            public void onTick(long millisUntilFinished)
            {  
            	_getCaptcha.setEnabled(false);
                _getCaptcha.setText(String.format(getResources().getString(R.string.str_regetverityhint), millisUntilFinished / 1000));
            }  
            @Override  
            public void onFinish() 
            {  
                _canRegetVerity = true;
                _getCaptcha.setEnabled(true);
                _getCaptcha.setText(getResources().getString(R.string.str_regetverity));
            }  
        }.start();  
    }
    
    
    /**
     * Created as a field on the main thread, so handleMessage runs there and may touch views.
     * Every message dismisses the progress view first.
     */
    private Handler _applyHandler = new Handler()
    {
        public void handleMessage(Message m)
        {
            _progress.dismiss();
            switch (m.what)
            {
                case 0:
                {
                	// A newly created account goes to SetPasswordActivity first and the flag is
                	// cleared. Otherwise the order id in m.obj opens the credit report and this
                	// screen closes.
                	if (needSetPassword) {
                		needSetPassword = false;
                		startActivityForResult(new Intent( LoanApplyActivity.this, SetPasswordActivity.class), REQUESTCODE_SET_PASSWORD );
					}
                	else
                	{
                		Intent intent = new Intent(LoanApplyActivity.this, CreditReportActivity.class);
                		intent.putExtra("orderMainId", (Long)m.obj);
                		startActivity(intent);
                		finish();
                	}
                }
                    break;
                case 1:
                    Toast.makeText(LoanApplyActivity.this, (String)m.obj, Toast.LENGTH_LONG).show();
                    break;
                case 2:
                {
                	Util.exceptionDeal(LoanApplyActivity.this, (Exception)m.obj, false);
                }
                    break;
            }
        }
    };
    
    private Handler _verityHandler = new Handler()
    {
        public void handleMessage(Message m)
        {
            _progress.dismiss();
            switch (m.what)
            {
                case 0:
                    // The countdown blocks new captcha requests for 60 seconds after a successful
                    // send.
                    countDown();
                    Toast.makeText(LoanApplyActivity.this, R.string.str_getingveritycodesuccuss, Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    Toast.makeText(LoanApplyActivity.this, (String)m.obj, Toast.LENGTH_LONG).show();
                    break;
                case 2:
                {
                	Util.exceptionDeal(LoanApplyActivity.this, (Exception)m.obj, false);
                }
                	break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first back press event is handled, not key repeats. Returning true consumes it,
        // so the activity stays open until the user confirms in the dialog.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
        {
        		DialogueView.Builder builder = new DialogueView.Builder(this);
        		builder.setTitle(R.string.str_warning)
        			.setMessage(R.string.str_aucancelallpyloan )
        			.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() 
        			{    
        				@Override    
        				public void onClick(DialogInterface dialog, int which) 
        				{    
        					dialog.dismiss();
        				}    
        			})
   	     			.setPositiveButton( R.string.str_confirm,new DialogInterface.OnClickListener(){
     				
     				@Override    
     				public void onClick(DialogInterface dialog, int which) 
     				{    
     					dialog.dismiss();
     					finish();
     				}  
     			});
        		builder.create().show();
			return true;
        } else
        {
            return super.onKeyDown(keyCode, event);
        }
    }
}
