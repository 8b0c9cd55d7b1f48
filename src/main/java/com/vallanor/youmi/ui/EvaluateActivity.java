/*
 * Runs a server-driven loan evaluation quiz that shows one question at a time. On start, a worker
 * thread fetches a token and then the first question. Each answer is sent on another worker thread
 * with that token. Every reply comes back through _handler to addQuestion, which either shows the
 * next question via refreshView or opens the success or failure screen. Questions received are
 * kept in _questionModels and addressed by _questionIndex, so the previous button can step back
 * and a later reply overwrites the entry at the new index. A loan bar and an amount gauge animate
 * toward targets that are raised with each question.
 */
package com.vallanor.youmi.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.youmi.debug.Logym;
import com.vallanor.youmi.models.AnswerModel;
import com.vallanor.youmi.models.QuestionChoiceModel;
import com.vallanor.youmi.models.QuestionModel;
import com.vallanor.youmi.models.SolutionModel;
import com.vallanor.youmi.net.HttpConnection;
import com.vallanor.youmi.net.HttpContext;
import com.vallanor.youmi.parser.JsonParser;
import com.vallanor.youmi.tools.Util;
import com.vallanor.youmi.ui.adapter.QuestionListViewAdapter;
import com.vallanor.youmi.ui.adapter.SolutionListViewAdapter;
import com.vallanor.youmi.ui.views.DegreeScaleView;
import com.vallanor.youmi.ui.views.LinearLayoutListView;
import com.vallanor.youmi.ui.views.LinearLayoutListView.OnItemClickListener;
import com.vallanor.youmi.ui.views.TitleView;
import com.vallanor.youmi.ui.views.YmDialog;
import com.p2p.jingdai.youmi.R;
import com.ryg.dynamicload.DLBasePluginFragmentActivity;
import com.ryg.dynamicload.internal.DLIntent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class EvaluateActivity extends DLBasePluginFragmentActivity implements
		OnItemClickListener, OnClickListener {
	private TitleView _titleView = null;
	private LinearLayoutListView _listView = null;
	private LinearLayoutListView _solutionListView = null;
	private TextView _questionView = null;
	private EditText _answerView = null;
	private ScrollView _scrollView = null;
	private View _answerFrame = null;
	private Button _nextButton = null;
	private Button _preButton = null;
	private QuestionListViewAdapter _adapter = null;
	// 问题集
	private List<QuestionModel> _questionModels = new ArrayList<QuestionModel>();
	// 回答问题选项集
	private List<QuestionChoiceModel> _questionChoiceModels = new ArrayList<QuestionChoiceModel>();
	// 解决方案集
	private List<SolutionModel> _solutionModels = new ArrayList<SolutionModel>();
	// 解决方案适配器
	private SolutionListViewAdapter _solutionAdapter = null;
	// 当前问题索引
	private int _questionIndex = -1;
	// 当前loan进度
	private int _loanProgressPrecent = -10;
	// 当前amount进度
	private int _amountProgressPrecent = 0;
	/**
	 * Loan kind read from the "type" extra, 0 when the extra is absent. Values 1 to 4 pick the
	 * word placed in the title; any other value leaves that word empty.
	 */
	private int _loanType = 0;
	// 请求等待动画
	private ImageView _animation = null;
	private ProgressBar _loanProgress = null;
	private DegreeScaleView _amountProgress = null;
	private TextView _progressText = null;
	/**
	 * Set by the token request in initQuestionModel and attached to every answer and to both
	 * follow-up screens. It stays null if that request throws before the assignment.
	 */
	private String _evalutionToken;
	/**
	 * Raw text of the latest non-empty answer reply, which is forwarded to the success screen.
	 */
	private String resultsData = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ym_layout_activity_evaluate);

		 Intent intent = this.getIntent();
         if (intent != null) {
        	 _loanType = intent.getIntExtra("type", 0);
         }
		
		// The views are built before the first request starts, because its reply is shown through
		// them.
		initView();

		initQuestionModel();
	}

	private void initView() {
		_questionView = (TextView) findViewById(R.id.id_question_name);

		_answerView = (EditText) findViewById(R.id.id_et_answer);
		_answerView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Only a one-character text is checked. A lone "." or "0" is removed at once, so
				// typing "0" leaves the field empty while "10" is kept.
				if (arg0 != null && arg0.length() != 0) {
					if (arg0.length() == 1
							&& (arg0.toString().equals(".") || arg0.toString()
									.equals("0"))) {
						arg0.delete(0, 1);
					}
				}
			}
		});

		_answerFrame = findViewById(R.id.id_ll_answer);

		_preButton = (Button) findViewById(R.id.id_evaluate_pre);
		_nextButton = (Button) findViewById(R.id.id_evaluate_next);
		_nextButton.setOnClickListener(this);
		_preButton.setOnClickListener(this);

		_animation = (ImageView) findViewById(R.id.id_anim);

		_loanProgress = (ProgressBar) findViewById(R.id.pb_progress);

		_amountProgress = (DegreeScaleView) findViewById(R.id.pb_progress_amount);
		// The gauge starts with a zero maximum; addQuestion sets its real range from each
		// question.
		_amountProgress.setMax(0);
		_amountProgress.setProgress(0);
		_amountProgress.setProgressBackground(getResources().getDrawable(
				R.drawable.ym_bg_progress_amount));
		_amountProgress.setProgressDrawable(getResources().getDrawable(
				R.drawable.ym_bg_progress_amount_indicator));

		_progressText = (TextView) findViewById(R.id.id_tv_progress);

		// Both adapters receive the same list objects that refreshView later clears and refills in
		// place before notifying them.
		_adapter = new QuestionListViewAdapter(that, _questionChoiceModels);
		_listView = (LinearLayoutListView) findViewById(R.id.id_question_listview);
		_listView.setAdapter(_adapter);
		_listView.setOnItemClickListener(this);

		_solutionAdapter = new SolutionListViewAdapter(that, _solutionModels, false);
		_solutionListView = (LinearLayoutListView) findViewById(R.id.id_solution_listview);
		_solutionListView.setAdapter(_solutionAdapter);
		
		String type = "";
		switch (_loanType) {
		case 1:
			type = getString(R.string.str_loantype_person);
			break;
		case 2:
			type = getString(R.string.str_loantype_company);
			break;
		case 3:
			type = getString(R.string.str_loantype_house);
			break;
		case 4:
			type = getString(R.string.str_loantype_car);
			break;
		default:
			break;
		}
		
		// With type 0 or an unknown type, the template receives an empty string.
		String title = String.format(getString(R.string.str_startloan_title), type);

		_titleView = (TitleView) findViewById(R.id.title);
		_titleView.setRightImg(R.drawable.ym_top_close);
		_titleView.setTitle(title);
		// The close button does not leave directly; it asks for confirmation first.
		_titleView.getRightBtn().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showReminderDialog();
			}
		});

		_scrollView = (ScrollView) findViewById(R.id.id_scrollview);
	}

	private void startAnimation() {
		_animation.setVisibility(View.VISIBLE);
	}

	private void stopAnimation() {
		_animation.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Next builds an answer from the current question: the selected choice's CID for a choice
		// question, otherwise the typed text. If nothing is chosen or typed, answerModel stays
		// null and submitAnswer only shows a prompt.
		if (v == _nextButton) {
			AnswerModel answerModel = null;

			QuestionModel questionModel = _questionModels.get(_questionIndex);
			if (questionModel.QType == QuestionModel.QuestionTypeChoice) {
				QuestionChoiceModel selectedModel = getSelectedChoice();
				if (selectedModel != null) {
					answerModel = new AnswerModel();
					answerModel.Token = _evalutionToken;
					answerModel.CID = selectedModel.CID;
					answerModel.QID = _questionModels.get(_questionIndex).QID;
				}
			} else {
				String answer = _answerView.getText().toString();
				if (answer != null && !answer.isEmpty()) {
					answerModel = new AnswerModel();
					answerModel.Token = _evalutionToken;
					answerModel.QID = _questionModels.get(_questionIndex).QID;
					answerModel.TextField = answer;
				}
			}
			submitAnswer(answerModel);
		} else if (v == _preButton) {
			// Steps back without contacting the server. The previous button is visible only when
			// the index is above 0, so this path does not take the index below 0. The progress
			// targets are left unchanged.
			_questionIndex--;
			refreshView();
		}
	}

	/**
	 * Returns the first choice marked selected, or null; onItemClick keeps at most one choice
	 * selected.
	 */
	private QuestionChoiceModel getSelectedChoice() {
		for (QuestionChoiceModel choice : _questionChoiceModels) {
			if (choice.isSelected())
				return choice;
		}
		return null;
	}

	/**
	 * Redraws everything from the question at _questionIndex, which must be a valid index. A
	 * choice question refills the shared choice list and hides the text field. Any other type
	 * hides the list, then clears and focuses the text field.
	 */
	private void refreshView() {
		QuestionModel model = _questionModels.get(_questionIndex);
		if (model.QType == QuestionModel.QuestionTypeChoice) {
			_questionChoiceModels.clear();
			for (QuestionChoiceModel questionChoiceModel : model.Choices) {
				_questionChoiceModels.add(questionChoiceModel);
			}

			_listView.setVisibility(View.VISIBLE);
			_answerFrame.setVisibility(View.GONE);

			_adapter.notifyDataSetChanged();
			_listView.bindView();
		} else {
			_listView.setVisibility(View.GONE);
			_answerFrame.setVisibility(View.VISIBLE);
			_answerView.setText(null);
			_answerView.setFocusable(true);
			_answerView.setFocusableInTouchMode(true);
			_answerView.requestFocus();
		}

		_questionView.setText(model.Question);

		_nextButton.setVisibility(View.VISIBLE);
		_preButton.setVisibility(_questionIndex > 0 ? View.VISIBLE
				: View.INVISIBLE);

		// A question whose Solutions is null leaves the solution list empty.
		_solutionModels.clear();
		if (model.Solutions != null) {
			for (SolutionModel solutionModel : model.Solutions) {
				_solutionModels.add(solutionModel);
			}
		}
		_solutionAdapter.notifyDataSetChanged();
		_solutionListView.bindView();

		// Each question is shown from the top of the scroll view.
		_scrollView.smoothScrollTo(0, 0);

		// The keyboard is requested 500 ms after the text field asks for focus. The timer's thread
		// ends once it has.
		if (model.QType == QuestionModel.QuestionTypeField) {
			final Timer keyboardTimer = new Timer();
			keyboardTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) EvaluateActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(_answerView,
							InputMethodManager.SHOW_FORCED);
					keyboardTimer.cancel();
				}
			}, 500);
		}

		// The text shows the loan target capped at 99. The first question shows 0% because the
		// target starts at -10; the tenth shows 90% and the eleventh 91%.
		_progressText
				.setText((_loanProgressPrecent > 99 ? 99 : _loanProgressPrecent)
						+ "%");
		updateProgress();
	}

	/**
	 * Acts on the server's reply. ShowType 1 opens the success screen with the raw reply and the
	 * token. ShowType 2 opens the call-back form with the token. Any other value is the next
	 * question.
	 */
	protected void addQuestion(QuestionModel model) {
		switch (model.ShowType) {
		case QuestionModel.QuestionStateCompeleted: // 显示解决方案
			ArrayList<SolutionModel> solutionModels = new ArrayList<SolutionModel>();
			int length = model.Solutions.length;
			for (int i = 0; i < length; i++) {
				// Each solution is stamped with the evaluation token before the success screen
				// starts.
				model.Solutions[i].Token = _evalutionToken;
				solutionModels.add(model.Solutions[i]);
			}

			DLIntent intent = new DLIntent(getPackageName(),
					EvaluateSuccessActivity.class);
			intent.putExtra("resultsData", resultsData);
			intent.putExtra("evalutionToken", _evalutionToken);
			startPluginActivity(intent);
			// Finishing here removes the quiz from the back stack, so back from the next screen
			// does not return to it.
			that.finish();

			Logym.d("addQuestion", "addQuestion compeleted go to--->EvaluateSuccessActivity");
			
			 
			break;
		case QuestionModel.QuestionStateFailure: // 退出
			DLIntent intent2 = new DLIntent(getPackageName(),
					EvaluateFailureActivity.class);
			intent2.putExtra("evalutionToken", _evalutionToken);
			startPluginActivity(intent2);
			that.finish();
			break;
		default:
			// Any other ShowType carries a question. The index moves to the next slot and the loan
			// target rises by 10 until it reaches 90, then by 1. For example, -10 becomes 0 for
			// the first question, then 90 for the tenth and 91 for the eleventh.
			_questionIndex++;
			if (_loanProgressPrecent >= 90) {
				_loanProgressPrecent = _loanProgressPrecent + 1;
			} else {
				_loanProgressPrecent = _loanProgressPrecent + 10;
			}
			// Appends when the index is past the end. After going back, the reply instead replaces
			// the stored question at that index, and the entries after it are kept.
			if (_questionIndex >= _questionModels.size()) { // 问题集中没此问题,则添加
				_questionModels.add(model);
			} else { // 如果问题已经存在,更新问题
				_questionModels.remove(_questionIndex);
				_questionModels.add(_questionIndex, model);
			}

			// The gauge takes its range and value straight from the question's quotas, and the
			// value is also kept as the animation target.
			_amountProgress.setMax(model.ExpectQuota);
			_amountProgress.setProgress(model.CurrentQuota);
			_amountProgressPrecent = model.CurrentQuota;

			refreshView();
			break;
		}
	}

	/**
	 * Advances both bars by one step every 50 ms on a background thread until each reaches its
	 * target, posting the values to the main thread. Moving from 20 to 30 takes 10 steps, about
	 * 500 ms. Each counter steps before its value is posted and stops at its own target, so the
	 * last values posted are the targets and the loop runs until the slower bar reaches its target.
	 */
	private void updateProgress() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				int currentLoanProgress = _loanProgress.getProgress();
				int currentAmountProgree = _amountProgress.getProgress();
				while (currentLoanProgress < _loanProgressPrecent
						|| currentAmountProgree < _amountProgressPrecent) {
					if (currentLoanProgress < _loanProgressPrecent)
						currentLoanProgress++;
					if (currentAmountProgree < _amountProgressPrecent)
						currentAmountProgree++;
					final int loanProgress = currentLoanProgress;
					final int amountProgress = currentAmountProgree;
					// The bars are views, so each value is applied through _progressHandler rather
					// than on this worker thread.
					_progressHandler.post(new Runnable() {

						@Override
						public void run() {
							_loanProgress.setProgress(loanProgress);
							_amountProgress.setProgress(amountProgress);
						}
					});
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Both handlers are created with the activity, so they deliver on the thread that built it.
	 */
	Handler _progressHandler = new Handler();
	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 carries a parsed question, 1 reports an empty reply and 2 carries the
			// exception thrown. The wait animation is hidden after any of them.
			switch (msg.what) {
			case 0:
				if (msg.obj != null) {
					QuestionModel questionModel = (QuestionModel) msg.obj;
					// A reply that fails isValidate only shows a toast, and the current question
					// stays on screen.
					if (questionModel != null && questionModel.isValidate()) {
						addQuestion(questionModel);
					} else {
						Toast.makeText(that, "我们可能遇到了一些问题，请重新尝试",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case 1: // error
				showErrorDialog();
				break;
			case 2:
				// 异常处理
				Exception e = (Exception) msg.obj;
				Util.exceptionDeal(that, e, false);
				break;
			default:
			}
			stopAnimation();
		}
	};

	private void initQuestionModel() {
		// Two requests run in sequence on a worker thread: the token first, because the
		// first-question request takes it together with the loan type.
		startAnimation();

		Thread thread = new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					Looper.prepare();
					HttpConnection connection = HttpContext.getConnection();
					
					//首先生成token
					String resultJson = connection.generateToken();
					JSONObject tokenJson = new JSONObject(resultJson);
					_evalutionToken = tokenJson.getString("token");
					
					//然后提交页面加载字符串
					resultJson = connection.initQuestionModel(_loanType, _evalutionToken);

					// An empty or null reply is reported as message 1, which opens the error
					// dialog.
					if (resultJson != null && !resultJson.isEmpty()) {
						QuestionModel questionModel = (QuestionModel) JsonParser.parse(
								QuestionModel.class, resultJson);
						msg.what = 0;
						msg.obj = questionModel;
						_handler.sendMessage(msg);
					} else {
						msg.what = 1;
						String errorMsg = connection.getLastHttpResponse();
						msg.obj = errorMsg;
						_handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, including a reply with no "token" field, is reported as message
					// 2.
					if (_handler != null) {
						msg.what = 2;
						msg.obj = e;
						_handler.sendMessage(msg);
					}
					try {
						this.finalize();
					} catch (Throwable e1) {
						e1.printStackTrace();
					}
				}
			}
		};
		thread.start();
	}

	private void submitAnswer(final AnswerModel answer) {
		// With no answer, no request is made and the animation is not started.
		if (answer == null) {
			Toast.makeText(that, "请答题", Toast.LENGTH_SHORT).show();
			return;
		}

		// The keyboard is hidden before the request so it does not cover the wait animation or the
		// next question.
		_answerView.clearFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_answerView.getWindowToken(), 0);

		startAnimation();

		Thread thread = new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					Looper.prepare();
					HttpConnection connection = HttpContext.getConnection();
					String resultJson = connection.submitAnswer(answer
							.toString());

					if (resultJson != null && !resultJson.isEmpty()) {
						QuestionModel questionModel = (QuestionModel) JsonParser.parse(
								QuestionModel.class, resultJson);
						
						// Only non-empty replies are saved for the success screen, whatever their
						// ShowType.
						resultsData = resultJson;
						
						
						msg.what = 0;
						msg.obj = questionModel;
						_handler.sendMessage(msg);
					} else {
						msg.what = 1;
						String errorMsg = connection.getLastHttpResponse();
						msg.obj = errorMsg;
						_handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (_handler != null) {
						msg.what = 2;
						msg.obj = e;
						_handler.sendMessage(msg);
					}
					try {
						this.finalize();
					} catch (Throwable e1) {
						e1.printStackTrace();
					}
				}
			}
		};
		thread.start();
	}

	@Override
	public void onItemClick(LinearLayoutListView l, View v, int position,
			int c, int id) {
		// Single selection: the tapped position is selected and every other choice is cleared.
		int size = _questionChoiceModels.size();
		for (int i = 0; i < size; i++) {
			_questionChoiceModels.get(i).setSelected(i == position);
		}

		_adapter.notifyDataSetChanged();
		_listView.bindView();
	}

	private void showReminderDialog() {
		closeSoftInput(that);
		final YmDialog dialog = YmDialog.getDialog(that, true);
		dialog.setMyTitle("退出借贷评估,下次申请需要重新回答问题。确定退出评估吗？");
		dialog.setMyTitleGravity(Gravity.LEFT);
		dialog.setMyNegativeBtn("取消", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setMyPositiveBtn("确定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				that.finish();
			}
		});
		dialog.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The keyboard is closed whenever the screen leaves the foreground.
		closeSoftInput(that);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Only the first back-key event is handled. It opens the exit dialog and returns false
		// without calling the default handling; held repeats and other keys go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			ret = false;
			showReminderDialog();
		} else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	/**
	 * to close the soft input method
	 * 
	 * @param mContext
	 */
	public void closeSoftInput(Context mContext) {
		// The decor view supplies the window token, and nothing happens if the window has none
		// yet.
		View view = that.getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Shown for an empty reply. Confirming closes the whole evaluation screen, not just the
	 * dialog.
	 */
	private void showErrorDialog() {
		closeSoftInput(that);
		final YmDialog dialog = YmDialog.getDialog(that, true);
		dialog.setMyTitle("您的答案不符合要求,\n请重新答题");
		dialog.setMyTitleGravity(Gravity.CENTER);
		dialog.setMyPositiveBtn("确定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				that.finish();
			}
		}, true);
		dialog.show();
	}
}
