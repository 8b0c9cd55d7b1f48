/*
 * Opens the three static information screens and checks each one's title bar. The about screen
 * must also load its bundled HTML page into the WebView, and that asset has to exist and hold at
 * least one byte.
 */
package com.vallanor.youmi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.p2p.jingdai.youmi.R;
import com.vallanor.youmi.AppTestCase;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutUsActivityTest extends AppTestCase {

	@Test
	public void staticPagesShowTheirContentAndTitles() throws Exception {
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		WebView web = about.findViewById(R.id.id_wb_aboutus);
		assertEquals("file:///android_asset/aboutus.html", shadowOf(web).getLastLoadedUrl());
		try (InputStream page = about.getAssets().open("aboutus.html")) {
			// read() returns -1 on an empty stream, so any value of 0 or more proves the page is
			// not empty.
			assertTrue(page.read() >= 0);
		}
		assertEquals(about.getString(R.string.str_aboutus), text(about, R.id.tv_nav_title));

		Activity connect = Robolectric.buildActivity(ConnectUsActivity.class).setup().get();
		assertEquals(connect.getString(R.string.str_connectus), text(connect, R.id.tv_nav_title));
		Activity calculator = Robolectric.buildActivity(LoanCaclutorActivity.class).setup().get();
		assertEquals(calculator.getString(R.string.str_loancacluctor), text(calculator, R.id.tv_nav_title));
	}
}
