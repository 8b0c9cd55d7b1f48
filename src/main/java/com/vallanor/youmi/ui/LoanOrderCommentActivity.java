/*
 * Sends a star rating and a free-text comment for one order, and closes on success. The order
 * number arrives in the orderNumber extra. submitComment posts the request from a worker thread,
 * and _handler on the main thread toasts the server message, finishing the screen only when code
 * is 0.
 */
package com.vallanor.youmi.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.vallanor.youmi.net.HttpConnection;
import com.vallanor.youmi.net.HttpContext;
import com.vallanor.youmi.tools.Util;
import com.vallanor.youmi.ui.views.NavigatorView;
import com.vallanor.youmi.ui.views.ProgressView;
import com.p2p.jingdai.youmi.R;

import org.json.JSONObject;

public class LoanOrderCommentActivity extends Activity
{
	private RatingBar _ratingBar;
	private EditText _commentText;
	private ProgressView _progress;
	private NavigatorView _navigator;
	
	private long _orderNumber;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ym_layout_activity_loanordercomment);
		initView();
	}

	private void initView()
	{
		_ratingBar = (RatingBar)findViewById(R.id.id_rb_rating);
		_commentText = (EditText)findViewById(R.id.id_et_comment);
		
		// 初始化NavigatorView
	    _navigator = (NavigatorView) findViewById(R.id.nv_navigator);
	    _navigator.setTitle(R.string.str_comment);
	    
	    // Falls back to 0 when the extra is absent; the value is sent unchecked.
	    _orderNumber = getIntent().getLongExtra("orderNumber", 0);
	}
	
    /**
     * Only the submit button is handled; other ids do nothing.
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.id_btn_submit:
                {
                	submitComment();
                }
                break;
        }
    }

	private void submitComment()
	{
		_progress = new ProgressView(this);
		_progress.setMessage(R.string.str_getloanorder);
		_progress.show();
		
		// Read on the main thread before the worker starts. The cast truncates, so a rating of 3.5
		// is sent as 3.
		final int score = (int)_ratingBar.getRating();
		// The comment is not validated; an empty text is sent as is.
		final String comment = _commentText.getText().toString();

		Thread thread = new Thread()
		{
			public void run()
			{
				Message m = new Message();
				try
				{
					Looper.prepare();
					HttpConnection conn = HttpContext.getConnection();
					String responseString = conn.submitComment(_orderNumber, score, comment);

					JSONObject object = new JSONObject(responseString);
					if (object != null)
					{
						int code = object.optInt("code");
						String msg = object.optString("msg");

						if (code == 0)
						{
							m.what = 0;
							m.obj = msg;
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
			// Every outcome dismisses the progress view. A failure keeps the screen open, so the
			// user can submit again.
			_progress.dismiss();
			switch (m.what)
			{
			case 0:
			{
				Toast.makeText(LoanOrderCommentActivity.this, (String) m.obj, Toast.LENGTH_LONG).show();
				finish();
			}
				break;
			case 1:
				Toast.makeText(LoanOrderCommentActivity.this, (String) m.obj, Toast.LENGTH_LONG).show();
				break;
			case 2:
			{
				Util.exceptionDeal(LoanOrderCommentActivity.this, (Exception) m.obj, false);
			}
				break;
			}
		}
	};
	
}
