/*
 * Fetches main loan orders once on creation and shows them in a LinearLayoutListView. getOrderList
 * shows a progress view and runs the request on a worker thread. That thread posts to _handler on
 * the main thread: what 0 with the orders JSON array, 1 with the server message, or 2 with an
 * exception. The handler replaces the contents of _loanOrders, the list the adapter was built on,
 * so the adapter sees the new data.
 */
package com.vallanor.youmi.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.vallanor.youmi.models.LoanMainOrder;
import com.vallanor.youmi.models.LoanOrder;
import com.vallanor.youmi.net.HttpConnection;
import com.vallanor.youmi.net.HttpContext;
import com.vallanor.youmi.parser.JsonParser;
import com.vallanor.youmi.tools.Util;
import com.vallanor.youmi.ui.adapter.LoanMainOrderListViewAdapter;
import com.vallanor.youmi.ui.views.LinearLayoutListView;
import com.vallanor.youmi.ui.views.NavigatorView;
import com.vallanor.youmi.ui.views.ProgressView;
import com.p2p.jingdai.youmi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists main loan orders with their sub-orders. Tapping a main order opens its sub-order list;
 * tapping a sub-order opens LoanProductActivity with its order number.
 */
public class LoanMainOrderListActivity extends Activity implements LinearLayoutListView.OnItemClickListener
{
	private LinearLayoutListView _listView;
	private LoanMainOrderListViewAdapter _adapter;
	/**
	 * Shared with the adapter by reference. It is only cleared and refilled, never reassigned, so
	 * the adapter keeps pointing at the live data.
	 */
	private List<LoanMainOrder> _loanOrders = new ArrayList<LoanMainOrder>();
	private ProgressView _progress;
    private NavigatorView _navigator;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ym_layout_activity_loanorder);
		initView();
		getOrderList();
	}

	private void initView()
	{
	    // 初始化NavigatorView
        _navigator = (NavigatorView) findViewById(R.id.nv_navigator);
        _navigator.setTitle(R.string.str_loanprogress);
        
		_listView = (LinearLayoutListView)findViewById(R.id.id_listview_orders);
		_adapter = new LoanMainOrderListViewAdapter(this, _loanOrders);
		_listView.setAdapter(_adapter);
		
		_listView.setOnItemClickListener(this);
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
					// The fixed arguments 0 and 100 are sent on each call; no further page is ever
					// requested.
					String responseString = conn.getMainOrderList(0, 100);

					JSONObject object = new JSONObject(responseString);
					if (object != null)
					{
						int code = object.optInt("code");
						String msg = object.optString("msg");

						if (code == 0)
						{
							m.what = 0;
							// optJSONArray gives null when orders is missing, which the handler
							// treats as nothing to show.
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
			switch (m.what)
			{
			case 0:
			{
				JSONArray orders = (JSONArray)m.obj;
				if (orders != null)
				{
					try
					{
						// parseArray runs after clear, so if parsing throws, the list is left
						// empty and the adapter is not notified. A null array leaves the old list
						// in place.
						_loanOrders.clear();
						_loanOrders.addAll(Arrays.asList((LoanMainOrder[]) JsonParser.parseArray(LoanMainOrder.class, orders)));
						_adapter.notifyDataSetChanged();
						// Called after the adapter notification, and only when parsing succeeded.
						_listView.bindView();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
				break;
			case 1:
				Toast.makeText(LoanMainOrderListActivity.this, (String) m.obj, Toast.LENGTH_LONG).show();
				break;
			case 2:
			{
				Util.exceptionDeal(LoanMainOrderListActivity.this, (Exception) m.obj, false);
			}
				break;
			}
		}
	};
	
	/**
	 * child indexes the tapped main order's sub-orders. -1, the main order's own row, opens its
	 * sub-order list; out-of-range or null entries open nothing.
	 */
	@Override
	public void onItemClick(LinearLayoutListView listView, View view, int position, int child, int id)
	{
		if (child != -1)
		{
			// position indexes _loanOrders directly in both branches.
			LoanMainOrder mainOrder = _loanOrders.get(position);
			if (mainOrder != null && mainOrder.orders != null && mainOrder.orders.length > child)
			{
				LoanOrder order = mainOrder.orders[child];
				if (order != null)
				{
					Intent intent = new Intent(this, LoanProductActivity.class);
					intent.putExtra("order", order.orderNumber);
					startActivity(intent);
				}
			}
		} else
		{
			Intent intent = new Intent(this, LoanOrderListActivity.class);
			// LoanOrderListActivity reads this extra with getLongExtra, defaulting to 0.
			intent.putExtra("mainOrderId", _loanOrders.get(position).orderNumber);
			startActivity(intent);
		}
	}
}
