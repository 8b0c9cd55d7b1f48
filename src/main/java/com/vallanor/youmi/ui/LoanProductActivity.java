/*
 * Shows one loan order's details. onCreate builds the views and starts getOrderInformation. That
 * method's worker thread fetches and parses the order, then posts a Message to _handler. The
 * handler runs on the main thread, dismisses the progress dialog, and does one of three things:
 * fills the screen through refreshView, shows the server's message, or passes the exception to
 * Util.exceptionDeal. Message.what values 0, 1 and 2 mean a parsed order, server error text and a
 * thrown exception. The comment button acts only after an order has arrived, because _loanOrder
 * stays null until then.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.youmi.models.LoanOrder;
import com.vallanor.youmi.models.OrderStatus;
import com.vallanor.youmi.net.HttpConnection;
import com.vallanor.youmi.net.HttpContext;
import com.vallanor.youmi.parser.JsonParser;
import com.vallanor.youmi.tools.Util;
import com.vallanor.youmi.ui.adapter.ListViewAdapter;
import com.vallanor.youmi.ui.adapter.SingleLineListViewAdapter;
import com.vallanor.youmi.ui.adapter.StatusTimeLineListViewAdapter;
import com.vallanor.youmi.ui.views.NavigatorView;
import com.vallanor.youmi.ui.views.ProgressView;
import com.p2p.jingdai.youmi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class LoanProductActivity extends Activity {
	
	private NavigatorView _navigator;
	private TextView _orderNumber;
	private TextView _orderStatus;
	private TextView _product;
	private TextView _amount;
	private TextView _rate;
	private ListView _orderMaterials;
	private SingleLineListViewAdapter _materialsAdapter;
	private TextView _operator;
	private TextView _signTime;
	private TextView _signLocation;
	private ListView _timeLine;
	private StatusTimeLineListViewAdapter _timeLineAdapter;
	private Button _commentButton;
	private ProgressView _progress;
	/**
	 * Lists handed to the two adapters in initView; refreshView refills them in place with clear
	 * and addAll instead of assigning new lists.
	 */
	private List<OrderStatus> _loanProgress = new ArrayList<OrderStatus>();
	private List<String> _meterials = new ArrayList<String>();
	/**
	 * Last order delivered by the handler's success case; null until then, and onClick checks it
	 * before opening the comment screen.
	 */
	private LoanOrder _loanOrder;
	
	//订单信息读取回调
	private Handler _handler = new Handler(){
		@Override
		public void handleMessage(Message m) {
			// getOrderInformation assigns _progress before it starts the worker that posts here,
			// so it is set whichever case follows.
			_progress.dismiss();
			switch(m.what)
			{
			case 0:
					_loanOrder = (LoanOrder)m.obj;
					refreshView(_loanOrder);
					break;
			case 1:
					Toast.makeText(LoanProductActivity.this, (String)m.obj, Toast.LENGTH_LONG).show();
					break;
			case 2:
					Util.exceptionDeal(LoanProductActivity.this, (Exception)m.obj, false);
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_loanproduct);
		initView();
		
		// When the "order" extra is absent, getLongExtra yields 0 and order 0 is requested.
		getOrderInformation(getIntent().getLongExtra("order", 0));
	}

	private void initView()
	{
		_navigator = (NavigatorView)findViewById(R.id.nv_navigator);
		_navigator.setTitle(R.string.str_orderinfo);
		_orderNumber = (TextView)findViewById(R.id.id_tv_ordernum);
		_orderStatus = (TextView)findViewById(R.id.id_tv_status);		
		_product = (TextView)findViewById(R.id.id_tv_product);
		_amount = (TextView)findViewById(R.id.id_tv_amount);
		_rate = (TextView)findViewById(R.id.id_tv_rate);		
		_orderMaterials = (ListView)findViewById(R.id.id_lv_materials);
		_operator = (TextView)findViewById(R.id.id_tv_operator);
		_signTime = (TextView)findViewById(R.id.id_tv_appointment);
		_signLocation = (TextView)findViewById(R.id.id_tv_signingaddress);
		_timeLine = (ListView)findViewById(R.id.id_lv_orderstatustimeline);
		_commentButton = (Button)findViewById(R.id.id_btn_comment);
		
		_materialsAdapter = new SingleLineListViewAdapter(this, _meterials);
		_orderMaterials.setAdapter(_materialsAdapter);
		_timeLineAdapter = new StatusTimeLineListViewAdapter(this, _loanProgress);
		_timeLine.setAdapter(_timeLineAdapter);
	}
	
	public void onClick(View v)
	{
		switch(v.getId())
		{
		//评论
		case R.id.id_btn_comment:
				if(_loanOrder != null)
				{
					Intent intent = new Intent(this, LoanOrderCommentActivity.class);
					intent.putExtra("orderNumber", _loanOrder.orderNumber);
					startActivity(intent);
				}
				break;
		}
	}
	
	/**
	 * 读取指定的订单详情
	 * @param orderNumber
	 */
	private void getOrderInformation(final long orderNumber)
	{
		// A new ProgressView per call; the handler dismisses whichever one _progress holds when
		// the result arrives.
		_progress = new ProgressView(this);
		_progress.setMessage(R.string.str_getloanorder);
		_progress.show();
		Thread thread = new Thread(){
			@Override
			public void run() {
				Message m = new Message();
				try {
					Looper.prepare();
					HttpConnection connection = HttpContext.getConnection();
					String result = connection.getOrderInfo(orderNumber);
					// A response that is not a JSON object throws here and is reported through the
					// catch as what 2.
					JSONObject json = new JSONObject(result);
					if(json != null)
					{
						// optInt yields 0 when "code" is missing, so such a response takes the
						// success branch; optString yields an empty string for a missing "msg".
						int resultCode = json.optInt("code");
						String resultMessage = json.optString("msg");
						if(resultCode == 0)
						{
							m.what = 0;
							// optJSONObject returns null when "orderInfo" is missing or not an
							// object, and that null is what JsonParser.parseValue receives.
							m.obj = JsonParser.parseValue(LoanOrder.class, json.optJSONObject("orderInfo"));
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
	 * 刷新界面视图
	 * @param order
	 */
	private void refreshView(LoanOrder order)
	{
		// A null order leaves every view as it was, including the hidden-or-shown state of the
		// comment button.
		if(order != null)
		{
			// Concatenating with an empty string hands setText text rather than a number.
			_orderNumber.setText(order.orderNumber+"");
			_orderStatus.setText(order.status);
			_product.setText(order.productName);
			_amount.setText(order.getDisplayAmount());
			_rate.setText(order.getDisplayRate());
			_operator.setText(order.operator);
			_signTime.setText(order.signTime+"");
			_signLocation.setText(order.signLocation);
			// The comment button is made visible only here, after an order has been displayed.
			_commentButton.setVisibility(View.VISIBLE);
			
			// When materials or loanProgress is null the corresponding list keeps the rows it had
			// before.
			if(order.materials != null)
			{
				_meterials.clear();
				_meterials.addAll(Arrays.asList(order.materials));
				_materialsAdapter.notifyDataSetChanged();
				// Called after notifyDataSetChanged so the helper works from the updated rows.
				ListViewAdapter.setListViewHeightBasedOnChildren(LoanProductActivity.this, _orderMaterials);
			}
			
			if(order.loanProgress != null)
			{
				_loanProgress.clear();
				_loanProgress.addAll(Arrays.asList(order.loanProgress));
				_timeLineAdapter.notifyDataSetChanged();
				ListViewAdapter.setListViewHeightBasedOnChildren(LoanProductActivity.this, _timeLine);
			}
		}
	
	}
	
}
