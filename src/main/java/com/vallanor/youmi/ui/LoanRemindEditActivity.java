/*
 * Adds a new loan reminder, or updates the one passed in the "remind" extra, depending on whether
 * that extra is present. The repayment date comes from DatePickerActivity as milliseconds in
 * _timeInterval and is shown as yyyy-MM-dd text. Submitting checks that the name, description and
 * date text are non-empty. addRemind or updateRemind then sends the request on a worker thread and
 * posts to _handler. On success the handler returns RESULT_OK and closes the screen, so
 * LoanRemindActivity reloads its list.
 */
package com.vallanor.youmi.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.youmi.models.LoanRemind;
import com.vallanor.youmi.net.HttpConnection;
import com.vallanor.youmi.net.HttpContext;
import com.vallanor.youmi.tools.Util;
import com.vallanor.youmi.ui.commons.DatePickerActivity;
import com.vallanor.youmi.ui.views.NavigatorView;
import com.vallanor.youmi.ui.views.ProgressView;
import com.p2p.jingdai.youmi.R;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * 编辑或者添加借款提醒
 *
 */
public class LoanRemindEditActivity extends Activity {
	
	/**
	 * Request code for DatePickerActivity, matched again in onActivityResult.
	 */
	private final static int REQUESTCODE_DATEPICKER = 1;

	private NavigatorView _navigator;
	private EditText _nameEdit;
	private EditText _descriptionEdit;
	private DatePicker _datePicker;
	private TextView _repaymentTime;
	/**
	 * Repayment date in milliseconds since the epoch, as java.sql.Date takes it; stays 0 for a new
	 * reminder until a date is picked.
	 */
	private long _timeInterval;
	private Button _submitButton;
	private ProgressView _progress;
	
	/**
	 * Null in add mode, since getParcelableExtra returns null when the caller put no "remind"
	 * extra, as the list screen's add button does.
	 */
	private LoanRemind _loanRemind;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_loanremindedit);
		_loanRemind = getIntent().getParcelableExtra("remind");
		initView();
	}
	
	private void initView()
	{
		_navigator = (NavigatorView)findViewById(R.id.nv_navigator);
		_nameEdit = (EditText)findViewById(R.id.id_et_name);
		_descriptionEdit = (EditText)findViewById(R.id.id_et_description);
		_submitButton = (Button)findViewById(R.id.id_btn_submit);
		_repaymentTime = (TextView)findViewById(R.id.id_tv_timeinterval);
		
		if(_loanRemind != null)
		{
			_navigator.setTitle(R.string.str_loanremind_update);
			_nameEdit.setText(_loanRemind.name);
			_descriptionEdit.setText(_loanRemind.description);
			_timeInterval = _loanRemind.timeInterval;
			// SimpleDateFormat uses the default time zone, so 86400000 ms shows as 1970-01-02
			// under UTC but can show the previous day in zones west of it.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date(_timeInterval);
			_repaymentTime.setText(format.format(date));
		}else
		{
			_navigator.setTitle(R.string.str_loanremind_add);
		}
	}
	
	public void onClick(View v)
	{
		switch(v.getId())
		{
		//提交
		case R.id.id_btn_submit:
				String name = _nameEdit.getText().toString();
				String description = _descriptionEdit.getText().toString();
				// The date check reads the displayed text rather than _timeInterval; in this code
				// that text is set only in initView for an existing reminder and in
				// onActivityResult after a pick.
				String timeInterval = _repaymentTime.getText().toString();
				if(Util.isEmpty(name)){
					Toast.makeText(this, R.string.str_loanremind_nameprompt, Toast.LENGTH_SHORT).show();
				}
				else if(Util.isEmpty(description)){
					Toast.makeText(this, R.string.str_loanremind_descriptionprompt, Toast.LENGTH_SHORT).show();
				}
				else if(Util.isEmpty(timeInterval)){
					Toast.makeText(this, R.string.str_loanremind_timeprompt, Toast.LENGTH_SHORT).show();
				}
				else{
					// Update versus add depends only on whether a reminder was passed in, not on
					// what the user changed.
					if(_loanRemind != null)
					{
						updateRemind(name, description);
					}else
					{
						addRemind(name, description);
					}
				}
				break;
		//选择时间
		case R.id.id_ll_timeinterval:
				// The picked date comes back through onActivityResult under
				// REQUESTCODE_DATEPICKER.
				Intent intent = new Intent(this, DatePickerActivity.class);
				startActivityForResult(intent, REQUESTCODE_DATEPICKER);
				break;
		}
	}
	
	private Handler _handler = new Handler(){
		@Override
		public void handleMessage(Message m) {
			// Shared by addRemind and updateRemind; both assign _progress before starting the
			// worker that posts here.
			_progress.dismiss();
			switch(m.what)
			{
			case 0:
					// RESULT_OK makes LoanRemindActivity reload; on what 1 or 2 this screen stays
					// open with the user's input so the submit can be retried.
					setResult(RESULT_OK);
					finish();
					break;
			case 1:
					Toast.makeText(LoanRemindEditActivity.this, (String)m.obj, Toast.LENGTH_LONG).show();
					break;
			case 2:
					Util.exceptionDeal(LoanRemindEditActivity.this, (Exception)m.obj, false);
					break;
			}
		}
	};
	
	private void addRemind(final String name,final String description)
	{
		_progress = new ProgressView(this);
		_progress.setMessage(R.string.str_addremind);
		_progress.show();
		Thread thread = new Thread(){
			@Override
			public void run() {
				Message m = new Message();
				try {
					Looper.prepare();
					HttpConnection connection = HttpContext.getConnection();
					// _timeInterval is read when the worker runs, taking the value last set on the
					// main thread.
					String result = connection.createRemind(name, 
							description,
							_timeInterval);
					JSONObject json = new JSONObject(result);
					if(json != null)
					{
						// optInt yields 0 when "code" is missing, so such a response counts as
						// success and closes the screen.
						int resultCode = json.optInt("code");
						String resultMessage = json.optString("msg");
						if(resultCode == 0)
						{
							m.what = 0;
						}
						else
						{
							m.what = 1;
							m.obj = resultMessage;
						}
					}
					_handler.sendMessage(m);
				} catch (Exception e) {
					e.printStackTrace();
					m.what = 2;
					m.obj = e;
					_handler.sendMessage(m);
				}
			}
		};
		thread.start();
	}
	
	/**
	 * 执行更新操作
	 */
	private void updateRemind(final String name,final String description)
	{
		_progress = new ProgressView(this);
		_progress.setMessage(R.string.str_updatereminds);
		_progress.show();
		Thread thread = new Thread(){
			@Override
			public void run() {
				Message m = new Message();
				try {
					Looper.prepare();
					HttpConnection connection = HttpContext.getConnection();
					// _loanRemind is non-null here because onClick calls updateRemind only when it
					// is set.
					String result = connection.updateRemind(_loanRemind.id,name,
							description,
							_timeInterval);
					JSONObject json = new JSONObject(result);
					if(json != null)
					{
						int resultCode = json.optInt("code");
						String resultMessage = json.optString("msg");
						if(resultCode == 0)
						{
							m.what = 0;
						}
						else
						{
							m.what = 1;
							m.obj = resultMessage;
						}
					}
					_handler.sendMessage(m);
				} catch (Exception e) {
					e.printStackTrace();
					m.what = 2;
					m.obj = e;
					_handler.sendMessage(m);
				}
			}
		};
		thread.start();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUESTCODE_DATEPICKER &&
				resultCode == RESULT_OK)
		{
			// A result without a "date" extra sets _timeInterval to 0, which then displays as the
			// epoch date.
			_timeInterval = data.getLongExtra("date", 0);
			
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date(_timeInterval);
			_repaymentTime.setText(format.format(date));
		}
	}
	
}
