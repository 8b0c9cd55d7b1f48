/*
 * Walks the evaluation questionnaire for two loan types, checking navigation, the two progress
 * bars and the answers the server records. Questions arrive asynchronously, so every step clicks
 * and then waits for the expected question text through next or choose. For type 1 the run ends on
 * the success screen, whose intent carries the solutions and the evaluation token used to look the
 * answers up on the server. assertBarsSettleAt waits for both animated bars to stop before
 * comparing them.
 */
package com.vallanor.youmi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.p2p.jingdai.youmi.R;
import com.vallanor.youmi.AppTestCase;
import com.vallanor.youmi.ui.views.DegreeScaleView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EvaluateActivityTest extends AppTestCase {
	/**
	 * Text of the first question; start waits until it shows.
	 */
	static final String AMOUNT = "您的期望贷款金额(万元)";

	@Test
	public void answersEveryQuestionOfATypeAndOpensTheSolutions() throws Exception {
		EvaluateActivity evaluate = start(1);
		// The first question has no previous button.
		assertEquals(View.INVISIBLE, evaluate.findViewById(R.id.id_evaluate_pre).getVisibility());
		click(evaluate, R.id.id_evaluate_next);
		// Next with nothing answered is refused with a toast.
		assertEquals("请答题", ShadowToast.getTextOfLatestToast());

		type(evaluate, R.id.id_et_answer, "25");
		next(evaluate, "您的职业身份是？");
		assertEquals(30, ((DegreeScaleView) evaluate.findViewById(R.id.pb_progress_amount)).getMax());
		choose(evaluate, 1, "您的税后月收入是？");
		assertEquals("20%", text(evaluate, R.id.id_tv_progress));
		// 企业正式员工 weighs 30 points, at 0.5 万元 each
		assertBarsSettleAt(evaluate, 15);

		click(evaluate, R.id.id_evaluate_pre);
		// Going back shows the previous question again.
		assertEquals("您的职业身份是？", text(evaluate, R.id.id_question_name));
		// Next moves on without choosing again, so the earlier choice was kept.
		next(evaluate, "您的税后月收入是？");
		choose(evaluate, 0, "您近两年的信用记录？");
		choose(evaluate, 0, null);

		Intent success = shadowOf(evaluate).getNextStartedActivity();
		assertEquals(EvaluateSuccessActivity.class.getName(), success.getComponent().getClassName());
		JSONObject reply = new JSONObject(success.getStringExtra("resultsData"));
		assertEquals(2, reply.getJSONArray("Solutions").length());
		JSONObject answers = server.answers(success.getStringExtra("evalutionToken"));
		// Answers are keyed by question id: the typed amount is stored as text and a chosen row as
		// a choice id, row 1 giving 2 and row 0 giving 1.
		assertEquals("25", answers.get("101"));
		assertEquals(2, answers.get("102"));
		assertEquals(1, answers.get("103"));
		assertEquals(1, answers.get("104"));

		EvaluateActivity car = start(4);
		assertEquals("汽车贷款评估", text(car, R.id.title_tv));
		type(car, R.id.id_et_answer, "18");
		next(car, "您的车辆情况是？");
		choose(car, 1, "您的税后月收入是？");
		choose(car, 1, "您近两年的信用记录？");
		// 65 points at 1 万元 each, on a scale that ends at 20
		assertBarsSettleAt(car, 20);
		// Leaving in the middle asks for confirmation, and confirming finishes the screen.
		click(car, R.id.title_right_btn);
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_sure).performClick();
		assertTrue(car.isFinishing());
	}

	static EvaluateActivity start(int type) {
		EvaluateActivity evaluate = Robolectric.buildActivity(EvaluateActivity.class,
				new Intent().putExtra("type", type)).setup().get();
		// Blocks until the first question has arrived from the server.
		waitUntil(() -> AMOUNT.equals(text(evaluate, R.id.id_question_name)));
		return evaluate;
	}

	/** Waits until both bars hold still for 500 ms; the bar then shows the label's percentage. */
	static void assertBarsSettleAt(EvaluateActivity evaluate, int scale) {
		ProgressBar bar = evaluate.findViewById(R.id.pb_progress);
		DegreeScaleView amount = evaluate.findViewById(R.id.pb_progress_amount);
		// Slots hold the last bar progress, the last amount progress and the time of the last
		// change; -1 makes the first poll count as a change.
		long[] last = {-1, -1, 0};
		waitUntil(() -> {
			if (bar.getProgress() != last[0] || amount.getProgress() != last[1]) {
				last[0] = bar.getProgress();
				last[1] = amount.getProgress();
				last[2] = System.currentTimeMillis();
			}
			// True once 500 ms pass with neither bar moving.
			return System.currentTimeMillis() - last[2] > 500;
		});
		assertEquals(text(evaluate, R.id.id_tv_progress), bar.getProgress() + "%");
		assertEquals(scale, amount.getProgress());
	}

	/** Taps the choice row, then next; a null question waits for the screen to finish. */
	static void choose(EvaluateActivity evaluate, int row, String question) {
		// Choice rows are tagged with their index, so findViewWithTag(row) picks a row by
		// position.
		evaluate.findViewById(R.id.id_question_listview).findViewWithTag(row).performClick();
		if (question == null) {
			click(evaluate, R.id.id_evaluate_next);
			// After the last question there is no next question text to wait for, only the screen
			// finishing.
			waitUntil(evaluate::isFinishing);
		} else {
			next(evaluate, question);
		}
	}

	static void next(EvaluateActivity evaluate, String question) {
		click(evaluate, R.id.id_evaluate_next);
		waitUntil(() -> question.equals(text(evaluate, R.id.id_question_name)));
	}
}
