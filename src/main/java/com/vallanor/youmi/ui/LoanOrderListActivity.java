/*
 * Shows the sub-orders of one main order in a pull-to-refresh list and opens LoanProductActivity
 * for a tapped row. getOrderList runs the request on a worker thread that posts to _handler: what
 * 0 with the orders array, 1 with the server message, or 2 with an exception. The handler updates
 * the shared _loanOrders list behind the adapter. A pull to refresh reruns the same full fetch.
 */
package com.vallanor.youmi.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.vallanor.youmi.models.LoanOrder;
import com.vallanor.youmi.net.HttpConnection;
import com.vallanor.youmi.net.HttpContext;
import com.vallanor.youmi.parser.JsonParser;
import com.vallanor.youmi.tools.Util;
import com.vallanor.youmi.ui.adapter.LoanOrderListViewAdapter;
import com.vallanor.youmi.ui.views.NavigatorView;
import com.vallanor.youmi.ui.views.ProgressView;
import com.vallanor.youmi.ui.views.RefreshListView;
import com.p2p.jingdai.youmi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoanOrderListActivity extends Activity implements AdapterView.OnItemClickListener, RefreshListView.OnRefreshListener
{
	private RefreshListView _listView;
	private LoanOrderListViewAdapter _adapter;
	/**
	 * Owned by this activity and shared with the adapter; it is refilled in place so the adapter
	 * sees changes.
	 */
	private List<LoanOrder> _loanOrders = new ArrayList<LoanOrder>();
	private ProgressView _progress;
    private NavigatorView _navigator;
    
    /**
     * Id of the main order whose sub-orders are listed; 0 when the launching intent has no
     * mainOrderId extra.
     */
    private long _mainOrderId;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ym_layout_activity_loanproductlist);
		initView();
		// Must be read before getOrderList, since the worker thread sends this value.
		_mainOrderId = getIntent().getLongExtra("mainOrderId", 0);
		getOrderList();
	}

	private void initView()
	{
	    // 初始化NavigatorView
        _navigator = (NavigatorView) findViewById(R.id.nv_navigator);
        _navigator.setTitle(R.string.str_loanprogress);
        
		_listView = (RefreshListView)findViewById(R.id.rlv_listview);
		_adapter = new LoanOrderListViewAdapter(this, _loanOrders);
		_listView.setAdapter(_adapter);
		
		_listView.setOnItemClickListener(this);
		_listView.setOnRefreshListener(this);
	}

	private void getOrderList()
	{
		_progress = new ProgressView(this);
		_progress.setMessage(R.string.str_getloanorder);
		_progress.show();

		Thread thread = new Thread()
		{
			public void run()
			{
				Message m = new Message();
				try
				{
					Looper.prepare();
					HttpConnection conn = HttpContext.getConnection();
					String responseString = conn.getOrderList(_mainOrderId);

					JSONObject object = new JSONObject(responseString);
					if (object != null)
					{
						int code = object.optInt("code");
						String msg = object.optString("msg");

						if (code == 0)
						{
							m.what = 0;
							m.obj = object.optJSONArray("orders");
						} else
						{
							m.what = 1;
							m.obj = msg;
						}
					}
					_handler.sendMessage(m);
				} catch (Exception e)
				{
					e.printStackTrace();
					m.what = 2;
					m.obj = e;
					_handler.sendMessage(m);
				}
			};
		};
		thread.start();
	}

	private Handler _handler = new Handler()
	{
		public void handleMessage(Message m)
		{
			_progress.dismiss();
			// Called for every outcome, including errors, so the refresh indicator stops whatever
			// the result.
			_listView.finishedRefresh();
			switch (m.what)
			{
			case 0:
			{
				JSONArray orders = (JSONArray)m.obj;
				if (orders != null)
				{
					try
					{
						// Parsed into a local list first, so a parse failure leaves the current
						// rows untouched.
						List<LoanOrder> loanOrders = Arrays.asList((LoanOrder[]) JsonParser.parseArray(LoanOrder.class, orders));
						
						_loanOrders.clear();
						_loanOrders.addAll(loanOrders);
						_adapter.notifyDataSetChanged();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
				break;
			case 1:
				Toast.makeText(LoanOrderListActivity.this, (String) m.obj, Toast.LENGTH_LONG).show();
				break;
			case 2:
			{
				Util.exceptionDeal(LoanOrderListActivity.this, (Exception) m.obj, false);
			}
				break;
			}
		}
	};
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent intent = new Intent(this, LoanProductActivity.class);
		// position is used as an index into _loanOrders, and the order number is passed in the
		// order extra.
		intent.putExtra("order", _loanOrders.get(position).orderNumber);
		startActivity(intent);
	}
	
	@Override
	public void onRefresh()
	{
		// A refresh shows the progress view again and replaces the whole list.
		getOrderList();
	}

	@Override
	public void onLoadMore()
	{
	}
}
