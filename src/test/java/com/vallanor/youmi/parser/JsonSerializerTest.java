/*
 * Tests what JsonSerializer leaves out and how it writes arrays. Null fields get no key, and null
 * elements in a model array are dropped. Primitive arrays become JSON arrays. A NaN entry, which
 * JSON cannot hold, is skipped instead of failing.
 */
package com.vallanor.youmi.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.vallanor.youmi.models.QuestionChoiceModel;
import com.vallanor.youmi.models.QuestionModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonSerializerTest {

	@Test
	public void nullsAreLeftOutAndPrimitiveArraysAreWritten() throws Exception {
		QuestionModel model = new QuestionModel();
		model.test = new int[] { 4, 5 };
		model.Choices = new QuestionChoiceModel[] { null, new QuestionChoiceModel(), null };
		JSONObject json = JsonSerializer.toJsonObject(model);
		assertFalse(json.has("Question"));
		assertFalse(json.has("Solutions"));
		// QuestionTypeField is not written either.
		assertFalse(json.has("QuestionTypeField"));
		assertEquals("[4,5]", json.getJSONArray("test").toString());
		// Only the non-null middle element of the three Choices is written.
		assertEquals(1, json.getJSONArray("Choices").length());
		// 2.0 is written as 2, and NaN is dropped, so three input values give two entries.
		assertEquals("[1.5,2]", JsonSerializer.toJsonArray(new double[] { 1.5, Double.NaN, 2 }).toString());
		assertEquals("[7]", JsonSerializer.toJsonArray(new long[] { 7 }).toString());
	}
}
