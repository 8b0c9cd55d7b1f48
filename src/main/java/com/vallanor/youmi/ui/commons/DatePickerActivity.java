/*
 * Lets the user pick a calendar day and returns it to the caller as epoch milliseconds in the
 * "date" extra; cancel just finishes, so the caller sees RESULT_CANCELED.
 */
package com.vallanor.youmi.ui.commons;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;

import com.p2p.jingdai.youmi.R;

import java.util.Date;

public class DatePickerActivity extends Activity implements OnDateChangedListener{
	private DatePicker _datePicker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_datepicker);
		initView();
	}

	private void initView() {
		_datePicker = (DatePicker) findViewById(R.id.id_dp_datepicker);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {}
	
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.id_btn_ok:
			// Date's deprecated constructor takes years since 1900 and a 0-based month, which
			// matches DatePicker's 0-based getMonth, so a picked year Y is passed as Y - 1900; the
			// time of day is fixed at 09:00:00 local time.
			Date date = new Date(_datePicker.getYear() - 1900, _datePicker.getMonth(), _datePicker.getDayOfMonth(), 9, 0, 0);
			Intent intent = new Intent();
			intent.putExtra("date", date.getTime());
			setResult(RESULT_OK, intent);
			this.finish();
			break;
		case R.id.id_btn_cancel:
			this.finish();
			break;
		default:
			break;
		}
	}
}
