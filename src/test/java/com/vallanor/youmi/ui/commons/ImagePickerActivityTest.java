/*
 * Checks how the image picker hands back a camera photo. Without a crop extra, it returns the
 * camera's EXTRA_OUTPUT Uri at once. With crop set to true, it first starts a crop activity on
 * that same Uri and returns it only after the crop succeeds. MediaScanner is registered under the
 * MediaStore authority to answer the scan call made during capture. A last case recreates the
 * picker while the camera is out and checks that the result still names the first instance's file.
 */
package com.vallanor.youmi.ui.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.p2p.jingdai.youmi.R;
import com.vallanor.youmi.AppTestCase;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

public class ImagePickerActivityTest extends AppTestCase {

	/**
	 * The media provider's scan_file call, which Android runs on a file:// EXTRA_OUTPUT of an app
	 * targeting SDK 19. It answers with the scanned file's own Uri.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			// This and the remaining overrides complete ContentProvider's abstract methods,
			// answering true, null or 0.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void cameraPhotoComesBackDirectlyOrAfterTheCrop() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registering under MediaStore.AUTHORITY makes calls aimed at the media provider reach
		// MediaScanner.
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);

		ImagePickerActivity plain = Robolectric.buildActivity(ImagePickerActivity.class).setup().get();
		Intent camera = takePhoto(plain);
		assertTrue(plain.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(plain).getResultCode());
		// Without cropping, the result's data extra is the very Uri that was given to the camera.
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				shadowOf(plain).getResultIntent().getParcelableExtra("data"));

		ImagePickerActivity cropping = Robolectric.buildActivity(ImagePickerActivity.class,
				new Intent().putExtra("crop", "true")).setup().get();
		Uri photo = takePhoto(cropping).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// With crop on, the camera result does not finish the picker but starts a crop instead.
		assertFalse(cropping.isFinishing());
		Intent crop = shadowOf(cropping).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(photo, crop.getData());
		// The crop reads from and writes to the same Uri and asks for an output width of 400.
		assertEquals(photo, crop.getParcelableExtra("output"));
		assertEquals(400, crop.getIntExtra("outputX", 0));
		// The crop's result carries an empty intent, so the Uri in the final result has to come
		// from the picker itself.
		shadowOf(cropping).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertTrue(cropping.isFinishing());
		assertEquals(photo, shadowOf(cropping).getResultIntent().getParcelableExtra("data"));

		// recreated while the camera is in front, it still reports the camera's file
		ActivityController<ImagePickerActivity> killed = Robolectric.buildActivity(ImagePickerActivity.class).setup();
		click(killed.get(), R.id.btn_camera);
		Uri output = shadowOf(killed.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImagePickerActivity recreated = killed.recreate().get();
		// Delivered with null data to a new instance, the result can only name the photo if the
		// Uri was carried across the recreate.
		shadowOf(recreated).callOnActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(output, shadowOf(recreated).getResultIntent().getParcelableExtra("data"));
	}

	/**
	 * Taps the camera button, checks that an image capture was requested, and answers it with
	 * RESULT_OK and no data.
	 */
	private static Intent takePhoto(ImagePickerActivity picker) {
		click(picker, R.id.btn_camera);
		Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
		return camera;
	}
}
