/*
 * Fetches the user's loan reminders on a worker thread and hands the result to _handler, which
 * refreshes the list. Deletes go through deleteRemind and _deleteHandler in the same way. In both
 * flows the worker posts a Message whose what is 0 for success, 1 for a server message shown as a
 * toast and 2 for an exception passed to Util.exceptionDeal. Tapping a row opens
 * LoanRemindEditActivity with that reminder, and the navigator's right button opens it empty; both
 * use REQUESTCODE_REFRESH. Both handlers dismiss the single shared _progress field and end the
 * pull-to-refresh state.
 */
package com.vallanor.youmi.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.vallanor.youmi.app.App;
import com.vallanor.youmi.database.DatabaseConnection;
import com.vallanor.youmi.models.LoanRemind;
import com.vallanor.youmi.net.HttpConnection;
import com.vallanor.youmi.net.HttpContext;
import com.vallanor.youmi.parser.JsonParser;
import com.vallanor.youmi.tools.Util;
import com.vallanor.youmi.ui.adapter.LoanRemindListViewAdapter;
import com.vallanor.youmi.ui.views.NavigatorView;
import com.vallanor.youmi.ui.views.ProgressView;
import com.vallanor.youmi.ui.views.RefreshListView;
import com.p2p.jingdai.youmi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists loan reminders. It reloads on pull-to-refresh and when the edit or add screen returns
 * RESULT_OK. Each successful load also replaces the local database copy, and each confirmed delete
 * removes the reminder from it.
 */
public class LoanRemindActivity extends Activity implements RefreshListView.OnRefreshListener,AdapterView.OnItemClickListener,NavigatorView.OnNavigatorEventLisnter{
	
	private NavigatorView _navigator;
	private RefreshListView _listView;
	private LoanRemindListViewAdapter _adapter;
	private ProgressView _progress;
	/**
	 * Rows shown by the adapter; positions from the delete listener and onItemClick index into it,
	 * and the handlers change it in place before notifyDataSetChanged.
	 */
	private List<LoanRemind> _reminds = new ArrayList<LoanRemind>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_loanremind);
		initView();
		
		getReminds();
	}
	
	private void initView()
	{
		_navigator = (NavigatorView)findViewById(R.id.nv_navigator);
		_navigator.setTitle(R.string.str_loanremind);
		_navigator.setRButtonIcon(R.drawable.ym_ic_nav_add);
		_navigator.setEventListner(this);
		_listView = (RefreshListView)findViewById(R.id.rlv_listview);
		_listView.setOnRefreshListener(this);
		_listView.setOnItemClickListener(this);
		_adapter = new LoanRemindListViewAdapter(this, _listView, _reminds);
		_adapter.setOnDeleteListener(new LoanRemindListViewAdapter.OnDeleteListener() {
			@Override
			public void onDelete(int position) {
				// The position is resolved to a LoanRemind on the main thread before the worker
				// starts, so the worker and _deleteHandler work with that object rather than an
				// index.
				deleteRemind(_reminds.get(position));
			}
		});
		_listView.setAdapter(_adapter);
	}
	
	/**
	 * 读取借款提醒
	 */
	private void getReminds()
	{
		// Each load and each delete assigns a new ProgressView here; whichever handler runs next
		// dismisses the one currently held.
		_progress = new ProgressView(this);
		_progress.setMessage(R.string.str_getreminds);
		_progress.show();
		Thread thread = new Thread(){
			@Override
			public void run() {
				Message m = new Message();
				try {
					Looper.prepare();
					HttpConnection connection = HttpContext.getConnection();
					String result = connection.getReminds();
					JSONObject json = new JSONObject(result);
					if(json != null)
					{
						// optInt yields 0 when "code" is missing, so such a response counts as
						// success.
						int resultCode = json.optInt("code");
						String resultMessage = json.optString("msg");
						if(resultCode == 0)
						{
							m.what = 0;
							// optJSONArray returns null when "reminds" is missing or not an array,
							// and the handler then leaves the list and database unchanged.
							m.obj = json.optJSONArray("reminds");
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
	
	//处理提醒列表读取请求结果
	private Handler _handler = new Handler(){
		@Override
		public void handleMessage(Message m) {
			_progress.dismiss();
			// Called on every outcome so a pull-to-refresh started by onRefresh ends even when the
			// request fails.
			_listView.finishedRefresh();
			switch(m.what)
			{
			case 0:
					JSONArray reminds = (JSONArray)m.obj;
					if(reminds != null)
					{
						try {
							// Parsing, the list update and the database write share one try; a
							// parse failure is only printed, leaving both the list and the stored
							// reminders as they were.
							List<LoanRemind> loanRemindList = Arrays.asList((LoanRemind[])JsonParser.parseArray(LoanRemind.class, reminds));
							_reminds.clear();
							_reminds.addAll(loanRemindList);
							_adapter.notifyDataSetChanged();
							DatabaseConnection connection = new DatabaseConnection(App.getInstance());
							// Clearing before adding replaces the stored set instead of appending
							// the new reminders to the old ones.
							connection.deleteReminds();
							connection.addReminds(loanRemindList);
							connection.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
			case 1:
					Toast.makeText(LoanRemindActivity.this, (String)m.obj, Toast.LENGTH_LONG).show();
					break;
			case 2:
					Util.exceptionDeal(LoanRemindActivity.this, (Exception)m.obj, false);
					break;
			}
		}
	};
	
	
	/**
	 * 删除指定的提醒
	 */
	private void deleteRemind(final LoanRemind remind)
	{
		_progress = new ProgressView(this);
		_progress.setMessage(R.string.str_deleteremind);
		_progress.show();
		Thread thread = new Thread(){
			@Override
			public void run() {
				Message m = new Message();
				try {
					Looper.prepare();
					HttpConnection connection = HttpContext.getConnection();
					String result = connection.deleteRemind(remind.id);
					JSONObject json = new JSONObject(result);
					if(json != null)
					{
						int resultCode = json.optInt("code");
						String resultMessage = json.optString("msg");
						if(resultCode == 0)
						{
							m.what = 0;
							m.obj = remind;
							// The local row is deleted on the worker thread, only after the server
							// reported code 0, and before the main thread learns of the success.
							DatabaseConnection database = new DatabaseConnection(App.getInstance());
							database.deleteRemind(remind.id);
							database.close();
						}
						else
						{
							m.what = 1;
							m.obj = resultMessage;
						}
					}
					_deleteHandler.sendMessage(m);
				} catch (Exception e) {
					e.printStackTrace();
					m.what = 2;
					m.obj = e;
					_deleteHandler.sendMessage(m);
				}
			}
		};
		thread.start();
	}
	
	//删除结果处理
	private Handler _deleteHandler = new Handler(){
		@Override
		public void handleMessage(Message m) {
			_progress.dismiss();
			_listView.finishedRefresh();
			switch(m.what)
			{
			case 0:
					LoanRemind remind = (LoanRemind)m.obj;
					if(remind != null)
					{
						// m.obj is the very instance taken from _reminds in the delete listener,
						// so remove finds it even when equality is by identity.
						_reminds.remove(remind);
						_adapter.notifyDataSetChanged();
					}
					break;
			case 1:
					Toast.makeText(LoanRemindActivity.this, (String)m.obj, Toast.LENGTH_LONG).show();
					break;
			case 2:
					Util.exceptionDeal(LoanRemindActivity.this, (Exception)m.obj, false);
					break;
			}
		}
	};
	
	
	@Override
	public void onRefresh() {
		getReminds();
	}
	
	@Override
	public void onLoadMore() {
		//不需要处理，暂不用到
	}
	
	/**
	 * Shared by the edit and add paths; LoanRemindEditActivity sets RESULT_OK only after its
	 * server call succeeds, so a cancelled or failed edit does not trigger a reload.
	 */
	static final int REQUESTCODE_REFRESH = 1;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUESTCODE_REFRESH &&
				resultCode == RESULT_OK)
		{
			getReminds();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, LoanRemindEditActivity.class);
		// The cast requires LoanRemind to be Parcelable; the editor reads it back with
		// getParcelableExtra("remind") and switches to update mode when it is present.
		intent.putExtra("remind", (Parcelable)_reminds.get(position));
		startActivityForResult(intent, REQUESTCODE_REFRESH);
	}

	/**
	 * Left button, title and extra navigator events do nothing on this screen.
	 */
	@Override
	public void onNavLbtnClick() {}

	@Override
	public void onNavRbtnClick() {
		//添加提醒
		Intent intent = new Intent(this, LoanRemindEditActivity.class);
		// Without a "remind" extra the editor runs in add mode.
		startActivityForResult(intent, REQUESTCODE_REFRESH);
	}

	@Override
	public void onNavTitleClick() {}

	@Override
	public void onNavExtraClick() {}
	
}
