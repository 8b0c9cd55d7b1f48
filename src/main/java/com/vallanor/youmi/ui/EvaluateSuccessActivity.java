/*
 * Lists the loan solutions from an evaluation and submits an application for the one the user
 * picks. initView parses the "resultsData" extra into a QuestionModel, gives each solution the
 * "evalutionToken" extra and binds the list to a SolutionListViewAdapter, whose apply button calls
 * onClick with the row position. Confirming the apply dialog stores the solution on the User
 * singleton and calls submitLoanApply. That method runs the HTTP request on a worker thread and
 * reports back through _applyHandler. On success it opens EvaluateStateActivity with STATE_SUCCESS
 * and closes this screen; the back key and the title close button both go through a cancel
 * confirmation.
 */
package com.vallanor.youmi.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.vallanor.youmi.core.JfUser;
import com.vallanor.youmi.core.User;
import com.vallanor.youmi.models.QuestionModel;
import com.vallanor.youmi.models.SolutionModel;
import com.vallanor.youmi.net.HttpConnection;
import com.vallanor.youmi.net.HttpContext;
import com.vallanor.youmi.parser.JsonParser;
import com.vallanor.youmi.parser.JsonSerializer;
import com.vallanor.youmi.tools.Util;
import com.vallanor.youmi.ui.adapter.ListViewAdapter;
import com.vallanor.youmi.ui.adapter.SolutionListViewAdapter;
import com.vallanor.youmi.ui.views.LinearLayoutListView;
import com.vallanor.youmi.ui.views.ProgressView;
import com.vallanor.youmi.ui.views.TitleView;
import com.vallanor.youmi.ui.views.YmDialog;
import com.p2p.jingdai.youmi.R;
import com.ryg.dynamicload.DLBasePluginFragmentActivity;
import com.ryg.dynamicload.internal.DLIntent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluateSuccessActivity extends DLBasePluginFragmentActivity
		implements ListViewAdapter.OnClickListener {

	private TitleView titleView;
	private LinearLayoutListView _listView = null;
	private SolutionListViewAdapter _adapter;
	/**
	 * The adapter is built on this same list, so the position passed to onClick indexes it
	 * directly.
	 */
	private List<SolutionModel> _solutions;
	// 提交申请进度框
	private ProgressView _progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_evaluatesuccess);
		initView();
	}

	private void initView() {
		titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("申请贷款");
		titleView.setRightImg(R.drawable.ym_top_close);
		titleView.getRightBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showCancelDialog();
			}
		});
		_listView = (LinearLayoutListView) findViewById(R.id.id_listview_solutions);
		// Only the three checked parse exceptions are caught and printed; execution continues to
		// build the adapter either way.
		try {
			// 获取intent传入的数据
			String resultsData = getIntent().getExtras().getString("resultsData");
			String evalutionToken = getIntent().getExtras().getString("evalutionToken");
			// 反序列化
			QuestionModel questionModel = (QuestionModel) JsonParser.parse(QuestionModel.class,resultsData);
			_solutions = new ArrayList<SolutionModel>();
			// 逐个添加方案
			for (int i = 0, size = questionModel.Solutions.length; i < size; i++) {
				// Every solution gets the same evaluation token from the extra; the selected one
				// is later serialized whole in submitLoanApply.
				questionModel.Solutions[i].Token = evalutionToken;
				_solutions.add(questionModel.Solutions[i]);
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		_adapter = new SolutionListViewAdapter(that, _solutions, true);
		_adapter.setShowAmount(true);
		// Registers this activity for the row's id_btn_apply view; the callback arrives as
		// onClick(View, int) with the row position.
		_adapter.setOnClickListener(this, new int[] { R.id.id_btn_apply });
		_listView.setAdapter(_adapter);
		_adapter.notifyDataSetChanged();
		_listView.bindView();
	}

  @Override
  public void onClick(View v, int position)
  {
    // Looks up the clicked row's solution and asks for confirmation before anything is sent.
    showApplyDialog(_solutions.get(position));
  }

  // 返回键弹出取消确认框
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // getRepeatCount() == 0 reacts only to the first press, so holding back does not stack
    // dialogs; returning true consumes the key, so back alone never finishes the activity.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
    {
      showCancelDialog();
      return true;
    }
    else
    {
      return super.onKeyDown(keyCode, event);
    }
  }

  private void showApplyDialog(final SolutionModel solution)
  {
    final YmDialog dialog = YmDialog.getDialog(that, true);
    dialog.setMyTitle("确定申请此借贷产品？");
    dialog.setMyNegativeBtn("取消", new View.OnClickListener()
    {

      @Override
      public void onClick(View arg0)
      {
        dialog.dismiss();
      }
    });
    dialog.setMyPositiveBtn("确定", new View.OnClickListener()
    {

      @Override
      public void onClick(View arg0)
      {
        dialog.dismiss();
        // The choice is stored on the User singleton before the request, so it stays set even if
        // the application later fails.
        User.getInstance().setSolution(solution);
        String phone = JfUser.getMobile();
        String name = JfUser.getName();
        String veritycode = "1234";
        submitLoanApply(phone, name, veritycode, solution);
      }
    });
    dialog.show();
  }

  private void showCancelDialog()
  {
    final YmDialog dialog = YmDialog.getDialog(that, true);
    dialog.setMyTitle("您确认不申请该贷款吗？");
    dialog.setMyNegativeBtn("取消", new View.OnClickListener()
    {

      @Override
      public void onClick(View arg0)
      {
        dialog.dismiss();
      }
    });
    dialog.setMyPositiveBtn("确定", new View.OnClickListener()
    {

      @Override
      public void onClick(View arg0)
      {
        dialog.dismiss();
        that.finish();
      }
    });
    dialog.show();
  }

  private Handler _applyHandler = new Handler()
  {

    @Override
    public void handleMessage(Message msg)
    {
      // Each outcome closes the progress view first; submitLoanApply assigns _progress before
      // starting the thread, so it is set by the time a message arrives.
      _progress.dismiss();
      // Codes from the worker: 0 means the server returned code 0 (obj holds orderMainId, which is
      // not read here), 1 means the server returned another code (obj is its msg text), and 2
      // means an exception during the request or parse (obj is the exception).
      switch (msg.what)
      {
        case 0:
          DLIntent intent = new DLIntent(getPackageName(), EvaluateStateActivity.class);
          intent.putExtra("state", EvaluateStateActivity.STATE_SUCCESS);
          startPluginActivity(intent);
          that.finish();
          break;
        case 1:
          Toast.makeText(that, (String) msg.obj, Toast.LENGTH_LONG).show();
          break;
        case 2:
          Exception error = (Exception) msg.obj;
          Util.exceptionDeal(that, error, false);
          break;
      }
    }
  };

  private void submitLoanApply(final String phone, final String name, final String veritycode,
      final SolutionModel solution)
  {
    _progress = new ProgressView(that);
    _progress.setMessage(R.string.str_applyloaning);
    _progress.show();
    // 使用线程提交贷款申请
    Thread readThread = new Thread()
    {
      @Override
      public void run()
      {
        Message msg = new Message();
        try
        {
          // Prepares a Looper on this worker thread; loop() is never started, so nothing is
          // dispatched on it.
          Looper.prepare();
          HttpConnection httpService = HttpContext.getConnection();
          String content = httpService.applyLoan(name, phone, veritycode,
              JsonSerializer.toJsonObject(solution));
          JSONObject json = new JSONObject(content);
          // A JSONObject constructor never yields null, so this branch always runs; a body that is
          // not JSON throws JSONException instead and ends in the catch as code 2.
          if (json != null)
          {
            int resultCode = json.optInt("code");
            String resultMsg = json.optString("msg");
            // optLong gives 0 when the key is missing, so a code 0 reply without orderMainId still
            // counts as success.
            Long orderMainId = json.optLong("orderMainId");
            json.optString("token", null);
            if (resultCode == 0)
            {
              msg.what = 0;
              msg.obj = orderMainId;
            } else
            {
              msg.what = 1;
              msg.obj = resultMsg;
            }
          }
          // The handler was created with the activity's fields, so its Looper is the main
          // thread's, and the result is handled there, where touching views is allowed.
          _applyHandler.sendMessage(msg);
        } catch (Exception e)
        {
          e.printStackTrace();
          msg.what = 2;
          msg.obj = e;
          _applyHandler.sendMessage(msg);
        }
      };
    };
    readThread.start();
  }

}
