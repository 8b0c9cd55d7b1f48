/*
 * Signs a user in by checking the username and password fields, running the login request on a
 * worker thread, filling the shared User singleton on success and passing the outcome back to the
 * UI thread through _handler. A successful login is broadcast as Constants.M_LOGIN_SUCCESSED, and
 * this activity's own receiver catches that broadcast to set RESULT_OK and finish. A successful
 * registration started from the navigator's right button closes the screen the same way. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.vallanor.youmi.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.vallanor.youmi.commons.Constants;
import com.vallanor.youmi.core.User;
import com.vallanor.youmi.net.HttpConnection;
import com.vallanor.youmi.net.HttpContext;
import com.vallanor.youmi.tools.Util;
import com.vallanor.youmi.ui.views.NavigatorView;
import com.vallanor.youmi.ui.views.ProgressView;
import com.p2p.jingdai.youmi.R;

import org.json.JSONObject;

public class LoginActivity extends Activity implements NavigatorView.OnNavigatorEventLisnter{

	private NavigatorView _navigator=null;
	private ProgressView _progress=null;
	private EditText _etUsername=null;
	private EditText _etPassword=null;
	
	/**
	 * onActivityResult matches this request code to recognise a return from RegistActivity.
	 */
	private final int REQUESTCODE_REGIST=1000;
	
	/**
	 * Runs on the UI thread with three message codes: 0 for success, 1 for a refusal with the
	 * server's text in obj, and 2 for an exception in obj. It closes the progress dialog first, so
	 * it relies on login() having created _progress before the worker thread starts.
	 */
	private Handler _handler=new Handler(){
		public void handleMessage(Message msg) {
			_progress.cancel();
			_progress.dismiss();
			
			switch (msg.what) {
			case 0:
				// The broadcast also reaches this activity's own receiver below, which sets
				// RESULT_OK; both it and this finish() run.
				sendBroadcast(new Intent(Constants.M_LOGIN_SUCCESSED));
				finish();
				break;
			case 1:
				Toast.makeText(LoginActivity.this, (String)msg.obj,Toast.LENGTH_LONG).show();
				break;
			case 2:
				Util.exceptionDeal(LoginActivity.this, (Exception)msg.obj, false);
				break;
			}
		};
	};
	
	/**
	 * Catches the login-success broadcast, including the one this activity sends itself, so the
	 * caller always sees RESULT_OK after a login.
	 */
	BroadcastReceiver receiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LoginActivity.this.setResult(RESULT_OK);
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_login);
		
		IntentFilter filter=new IntentFilter();
		filter.addAction(Constants.M_LOGIN_SUCCESSED);
		this.registerReceiver(receiver, filter);
		
		initView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(receiver);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from registration closes this screen and passes RESULT_OK up; a
		// cancelled registration leaves the login screen open.
		if(resultCode==RESULT_OK && requestCode==REQUESTCODE_REGIST){
			setResult(resultCode);
			finish();
		}
	}
	
	private void initView() {
		_navigator=(NavigatorView)findViewById(R.id.nv_navigator);
		_navigator.setTitle(R.string.str_login);
		_navigator.setRButtonText(R.string.str_regist);
		_navigator.setEventListner(this);
		
		_etUsername=(EditText)findViewById(R.id.id_et_username);
		_etPassword=(EditText)findViewById(R.id.id_et_password);
	}
	
	@Override
	public void onNavLbtnClick() {
		
	}
	
	@Override
	public void onNavRbtnClick() {
		Intent regist=new Intent(this, RegistActivity.class);
		startActivityForResult(regist, REQUESTCODE_REGIST);
	}

	@Override
	public void onNavTitleClick() {
		
	}

	@Override
	public void onNavExtraClick() {

	}

	public void onClick(View v){
		switch (v.getId()) {
		case R.id.id_btn_login:
			login();
			break;
		case R.id.id_tv_findpsw:
			startActivity(new Intent(this, FindPasswordActivity.class));
			break;
		}
	}
	
	private void login() {
		final String userName=_etUsername.getText().toString();
		final String password=_etPassword.getText().toString();
		
		// The checks run in order and stop at the first failure, each with its own short toast.
		// For example, a 5-character password passes the emptiness check but is rejected by the
		// length check.
		if(Util.isEmpty(userName)){
			Toast.makeText(LoginActivity.this, R.string.str_usernameprompt, Toast.LENGTH_SHORT).show();
		}else if(Util.isEmpty(password)){
			Toast.makeText(LoginActivity.this, R.string.str_passwordprompt, Toast.LENGTH_SHORT).show();
		}else if(password.length()<6){
			Toast.makeText(LoginActivity.this, R.string.str_passwordtooshort, Toast.LENGTH_SHORT).show();
		}else {
			_progress=new ProgressView(LoginActivity.this);
			_progress.setMessage(R.string.str_logining);
			_progress.show();
			
			Thread thread=new Thread(){
				public void run() {
					Message m=new Message();
					try {
						Looper.prepare();
						HttpConnection connection=HttpContext.getConnection();
						String str=connection.login(userName, password);
						
						JSONObject json=new JSONObject(str);
						if(json!=null){
							// A missing code reads as -1 and a missing token as null, so either
							// one falls into the failure branch with the server's msg, possibly
							// null, in obj.
							int code=json.optInt("code", -1);
							String msg=json.optString("msg", null);
							String token=json.optString("token", null);
							if(code==0 && token!=null){
								User user = User.getInstance();
								user.setPhoneNumber(userName);
								user.setPassword(password);
								user.setToken(token);
								// A second request fetches the profile, and its "name" field fills
								// User before logined() marks the session active. An exception
								// here arrives as message 2 even though the token is already
								// stored.
								user.setName(new JSONObject(connection.getUserInfo()).optString("name"));
								user.logined();
								m.what=0;
							}
							else{
								m.what=1;
								m.obj = msg;
							}
						}
						
						// Sent from the worker thread, and received by _handler, which was created
						// on the UI thread together with the activity.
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
