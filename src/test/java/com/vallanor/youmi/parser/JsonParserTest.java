/*
 * Tests JsonParser on QuestionModel and its nested types. A model serialized by JsonSerializer
 * must parse back with nested arrays of models intact. Hand-written JSON shows how nulls, missing
 * keys and values of the wrong type are handled. Fields the JSON doesn't supply stay at their Java
 * defaults.
 */
package com.vallanor.youmi.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vallanor.youmi.models.ProductModel;
import com.vallanor.youmi.models.QuestionChoiceModel;
import com.vallanor.youmi.models.QuestionModel;
import com.vallanor.youmi.models.SolutionModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

	@Test
	public void nestedModelsAndArraysSurviveASerializeParseRoundTrip() throws Exception {
		QuestionModel question = new QuestionModel();
		question.QID = 102;
		question.Question = "职业";
		question.Choices = new QuestionChoiceModel[] { new QuestionChoiceModel(), new QuestionChoiceModel() };
		question.Choices[1].CID = 2;
		// selected is private with a getter and a setter, and the assertion below shows it still
		// survives the round trip.
		question.Choices[1].setSelected(true);
		question.Solutions = new SolutionModel[] { new SolutionModel() };
		question.Solutions[0].Rate = 6.5;
		question.Solutions[0].Products = new ProductModel[] { new ProductModel() };
		question.Solutions[0].Products[0].Name = "随心借";

		QuestionModel copy = (QuestionModel) JsonParser.parse(QuestionModel.class,
				JsonSerializer.toJsonObject(question).toString());
		assertEquals(102, copy.QID);
		assertEquals("职业", copy.Question);
		assertEquals(2, copy.Choices.length);
		assertEquals(2, copy.Choices[1].CID);
		assertTrue(copy.Choices[1].isSelected());
		// A delta of 0 requires exact equality, which holds because 6.5 is exact in binary.
		assertEquals(6.5, copy.Solutions[0].Rate, 0);
		assertEquals("随心借", copy.Solutions[0].Products[0].Name);
	}

	@Test
	public void jsonNullMissingKeysAndWrongTypesKeepTheDefaults() throws Exception {
		// A null QID and QNO given as a string both leave 0. A null Question stays null, and a
		// null entry inside Choices stays a null element. A null inside the int array test becomes
		// 0, so test reads 4 and 0. Solutions is missing and stays null.
		QuestionModel model = (QuestionModel) JsonParser.parse(QuestionModel.class,
				"{\"QID\":null,\"QNO\":\"x\",\"Question\":null,\"Choices\":[{\"CID\":3},null],\"test\":[4,null]}");
		assertEquals(0, model.QID);
		assertEquals(0, model.QNO);
		assertNull(model.Question);
		assertEquals(3, model.Choices[0].CID);
		assertNull(model.Choices[1]);
		assertNull(model.Solutions);
		assertArrayEquals(new int[] { 4, 0 }, model.test);
		// isValidate is true for the partly filled model above and false for {}, which sets no
		// field at all.
		assertTrue(model.isValidate());
		assertFalse(((QuestionModel) JsonParser.parse(QuestionModel.class, "{}")).isValidate());
	}
}
