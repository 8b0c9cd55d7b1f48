/*
 * Shows the outcome screen after an evaluation. onCreate inflates the layout, reads the integer
 * "state" extra (0 when absent) and hands off to initView, which picks one of two fixed sets of
 * title, message and image. Only a state equal to STATE_SUCCESS gets the success set; 0,
 * STATE_FAILURE or any other value gets the no-match set.
 */
package com.vallanor.youmi.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallanor.youmi.ui.views.TitleView;
import com.p2p.jingdai.youmi.R;
import com.ryg.dynamicload.DLBasePluginFragmentActivity;

public class EvaluateStateActivity extends DLBasePluginFragmentActivity
{	
	/**
	 * initView compares the "state" extra against this value, and EvaluateSuccessActivity passes
	 * it after an accepted loan application. It is not final, so reassigning it changes which
	 * value counts as success.
	 */
	public static int STATE_SUCCESS = 137;
	public static int STATE_FAILURE = 136;  
	private TitleView titleView;
	private ImageView stateImg;
	private TextView stateTv;
	private TextView remindTv;
	private Button closeBtn;
	/**
	 * Stays 0 until onCreate reads the extra, and 0 never equals STATE_SUCCESS, so a missing extra
	 * shows the no-match content.
	 */
	private int state = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_evalutestate);
		state = getIntent().getIntExtra("state", 0);
		initView();
	}
	private void initView()
	{
		titleView = (TitleView) findViewById(R.id.title);
		stateImg = (ImageView) findViewById(R.id.evalue_state_img);
		stateTv = (TextView) findViewById(R.id.evalue_state_tv);
		remindTv = (TextView) findViewById(R.id.evalue_state_remind_tv);
		closeBtn = (Button) findViewById(R.id.close_btn);
		
		closeBtn.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				that.finish();	
			}
		});
		if (STATE_SUCCESS == state)
		{
			titleView.setTitle("申请成功");
			stateTv.setText("恭喜您!");
			stateTv.setVisibility(View.VISIBLE);
			remindTv.setText("成功选择了贷款产品,我们的工作人员会在24小时内与您联系确认相关信息");
			stateImg.setBackgroundResource(R.drawable.ym_evalutestate_success);
		}else
		{
			titleView.setTitle("评估无匹配产品");
			// INVISIBLE, unlike GONE, keeps the hidden greeting's space in the layout.
			stateTv.setVisibility(View.INVISIBLE);
			remindTv.setText("根据您目前填写的内容,目前该款产品可能不合适您。我们需要与您进一步沟通来推荐合适你的贷款方案,我们的专业贷款顾问会在24小时内与您联系。");
			stateImg.setBackgroundResource(R.drawable.ym_evalutestate_failure);
		}
	}
}
