/*
 * Covers the credit report upload screen end to end against the test server. A logged-in user
 * first gets a main order through applyLoan; then up to five photos are picked through
 * ImagePickerActivity, one is deleted, and the rest are submitted. The server must keep the images
 * in on-screen order and list the same numbered material names on every sub-order. Opening the
 * screen with no order id and pressing skip must still lead to the main order list.
 */
package com.vallanor.youmi.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import com.p2p.jingdai.youmi.R;
import com.vallanor.youmi.AppTestCase;
import com.vallanor.youmi.models.ProductModel;
import com.vallanor.youmi.models.SolutionModel;
import com.vallanor.youmi.net.HttpContext;
import com.vallanor.youmi.parser.JsonSerializer;
import com.vallanor.youmi.ui.commons.ImagePickerActivity;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CreditReportActivityTest extends AppTestCase {

	/**
	 * Places an order for a solution of 30 split over two products of 10 and 20, and returns the
	 * main order id from the server's JSON reply.
	 */
	static long applyLoan(String phone) throws Exception {
		SolutionModel solution = new SolutionModel();
		solution.Amount = 30;
		solution.Products = new ProductModel[] { product("工行快贷", 10), product("建行融e贷", 20) };
		return new JSONObject(HttpContext.getConnection().applyLoan("张三", phone, "", JsonSerializer.toJsonObject(solution)))
				.getLong("orderMainId");
	}

	private static ProductModel product(String name, double amount) {
		ProductModel product = new ProductModel();
		product.Name = name;
		product.Amount = amount;
		product.PayDuration = "12个月";
		return product;
	}

	@Test
	public void submitsUpToFiveCroppedPhotosToTheMainOrderOrSkips() throws Exception {
		// The picker writes its crop to a file, which needs external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String phone = registerAndLogin("secret1", "张三");
		long mainId = applyLoan(phone);
		CreditReportActivity screen = Robolectric.buildActivity(CreditReportActivity.class,
				new Intent().putExtra("orderMainId", mainId)).setup().get();
		click(screen, R.id.id_btn_submit);
		assertEquals(screen.getString(R.string.str_plschooseoneimage), ShadowToast.getTextOfLatestToast());

		List<byte[]> photos = new ArrayList<>();
		// Widths 8 to 12 make every JPEG different, so the byte comparison later also catches a
		// change of order.
		for (int i = 0; i < 5; i++) {
			photos.add(addPhoto(screen, 8 + i));
		}
		click(screen, R.id.btn_addimage);
		assertEquals("不能超过5张图片", ShadowToast.getTextOfLatestToast());
		// The sixth pick is refused before any activity is started.
		assertNull(shadowOf(screen).getNextStartedActivityForResult());

		GridView grid = screen.findViewById(R.id.gv_images);
		// The grid creates its rows only once the main looper runs, so getChildAt has rows to
		// return.
		shadowOf(Looper.getMainLooper()).idle();
		grid.getChildAt(1).findViewById(R.id.iv_delete).performClick();
		// Mirrors the deletion so the list stays aligned with what the server should receive.
		photos.remove(1);
		click(screen, R.id.id_btn_submit);
		waitUntil(screen::isFinishing);
		assertEquals(LoanMainOrderListActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		List<byte[]> kept = server.creditImages(mainId);
		assertEquals(4, kept.size());
		for (int i = 0; i < 4; i++) {
			assertArrayEquals(photos.get(i), kept.get(i));
		}
		JSONArray subs = server.mainOrders(phone).getJSONObject(0).getJSONArray("orders");
		// Both sub-orders of the two-product order carry the same four material names.
		for (int i = 0; i < 2; i++) {
			assertEquals("[\"征信报告1.jpg\",\"征信报告2.jpg\",\"征信报告3.jpg\",\"征信报告4.jpg\"]",
					subs.getJSONObject(i).getJSONArray("materials").toString());
		}

		// No orderMainId extra here; only the skip path is exercised.
		CreditReportActivity skipped = Robolectric.buildActivity(CreditReportActivity.class).setup().get();
		click(skipped, R.id.fl_nav_right);
		assertEquals(LoanMainOrderListActivity.class.getName(),
				shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());
	}

	/** Picks a photo through the picker as the gallery app would (it writes the crop to "output"). */
	private static byte[] addPhoto(CreditReportActivity screen, int width) throws Exception {
		click(screen, R.id.btn_addimage);
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("true", pick.getStringExtra("crop"));
		ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
		click(picker, R.id.btn_imagelibrary);
		Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		assertEquals("true", gallery.getStringExtra("crop"));
		// The crop goes to this file rather than into the result intent, so the test writes the
		// JPEG there itself.
		Uri output = gallery.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(width, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The gallery's reply carries no data; the picker must answer with the output Uri as
		// "data".
		shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(output, result.getParcelableExtra("data"));
		shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), result);
		// Returns exactly the written bytes, for comparison with the copy the server keeps.
		return Files.readAllBytes(Paths.get(output.getPath()));
	}
}
