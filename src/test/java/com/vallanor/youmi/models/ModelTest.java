/*
 * Copies Parcelable models through a real Parcel and checks that scalars, string arrays and nested
 * Parcelable arrays come back, and that a null nested array stays null. copy writes the model,
 * rewinds the parcel and reads it back with the class's CREATOR.
 */
package com.vallanor.youmi.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

	@Test
	public void parcelableModelsComeBackWithTheirNestedArrays() {
		LoanOrder order = new LoanOrder();
		order.orderNumber = 101;
		order.materials = new String[] { "征信报告1.jpg" };
		order.payDuration = "24个月";
		order.loanProgress = new OrderStatus[] { new OrderStatus(), new OrderStatus() };
		// Only the second status gets a name, so the check on index 1 also shows that array order
		// survives.
		order.loanProgress[1].name = "补充征信报告";
		LoanOrder orderCopy = copy(order, LoanOrder.CREATOR);
		assertEquals(101, orderCopy.orderNumber);
		assertEquals("征信报告1.jpg", orderCopy.materials[0]);
		assertEquals("24个月", orderCopy.payDuration);
		assertEquals("补充征信报告", orderCopy.loanProgress[1].name);
		// A LoanOrder without a progress array must come back with null, not an empty array.
		assertNull(copy(new LoanOrder(), LoanOrder.CREATOR).loanProgress);

		SolutionModel solution = new SolutionModel();
		solution.Token = "t1";
		solution.Products = new ProductModel[] { new ProductModel(), new ProductModel() };
		// The id and duration are set on the second product to show that nested models keep their
		// position in the array.
		solution.Products[1].ProductId = 3;
		solution.Products[1].PayDuration = "12个月";
		SolutionModel solutionCopy = copy(solution, SolutionModel.CREATOR);
		assertEquals("t1", solutionCopy.Token);
		assertEquals(3, solutionCopy.Products[1].ProductId);
		assertEquals("12个月", solutionCopy.Products[1].PayDuration);

		LoanRemind remind = new LoanRemind();
		remind.name = "还款";
		remind.timeInterval = 86400000L;
		remind.createTime = "2024-01-01";
		LoanRemind remindCopy = copy(remind, LoanRemind.CREATOR);
		assertEquals("还款", remindCopy.name);
		assertEquals(86400000L, remindCopy.timeInterval);
		assertEquals("2024-01-01", remindCopy.createTime);
	}

	private static <T extends Parcelable> T copy(T model, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		model.writeToParcel(parcel, 0);
		// After writing, the position sits at the end of the data. Without rewinding,
		// createFromParcel would read past everything that was written.
		parcel.setDataPosition(0);
		T copy = creator.createFromParcel(parcel);
		// The creator has already read every field, so the copy doesn't depend on the recycled
		// parcel.
		parcel.recycle();
		return copy;
	}
}
