/*
 * Walks the settings screen through its sub-screens. A name change reaches both the backend and
 * the settings label. A password change first fails on a wrong old password, then succeeds and
 * sends the user to login. An edited server address is saved as the app's server on submit. The
 * second test fakes the installed version to get both update answers, follows the download to a
 * file APK view intent, compares its size with the backend's file, and logs out.
 */
package com.vallanor.youmi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.p2p.jingdai.youmi.R;
import com.vallanor.youmi.AppTestCase;
import com.vallanor.youmi.app.App;
import com.vallanor.youmi.core.User;
import com.vallanor.youmi.tools.Md5;
import com.vallanor.youmi.ui.views.DialogueView;

import backend.BackendServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTestCase {

	@Test
	public void editsNameAndPasswordThenSavesTheServerAddress() throws Exception {
		String phone = registerAndLogin("secret1", "张三");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The server field starts with the address the app currently uses, which is the test
		// backend's.
		assertEquals(server.address(), text(settings, R.id.id_et_server));

		click(settings, R.id.id_ll_name);
		Intent started = shadowOf(settings).getNextStartedActivityForResult().intent;
		ModifyNameActivity name = Robolectric.buildActivity(ModifyNameActivity.class, started).setup().get();
		type(name, R.id.id_et_name, "张三丰");
		click(name, R.id.id_btn_submit);
		waitUntil(name::isFinishing);
		assertEquals("张三丰", server.account(phone).getString("name"));
		// The name label updates only after the editor's result is handed back.
		shadowOf(settings).receiveResult(started, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
		assertEquals("张三丰", text(settings, R.id.id_tv_name));

		click(settings, R.id.id_ll_modifypsw);
		started = shadowOf(settings).getNextStartedActivity();
		ModifyPasswordActivity password = Robolectric.buildActivity(ModifyPasswordActivity.class, started).setup().get();
		type(password, R.id.id_et_oldpassword, "wrong12");
		type(password, R.id.id_et_password, "secret2");
		type(password, R.id.id_et_passwordconfirm, "secret2");
		click(password, R.id.id_btn_modifypsw);
		// The old password is checked by the backend, so the refusal toast is awaited.
		waitUntil(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		type(password, R.id.id_et_oldpassword, "secret1");
		click(password, R.id.id_btn_modifypsw);
		waitUntil(password::isFinishing);
		// A successful change sends the user to the login screen.
		assertEquals(LoginActivity.class.getName(),
				shadowOf(password).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Md5.getCapMD5("secret2"), server.account(phone).getString("password"));

		assertEquals("保存", text(settings, R.id.tv_nav_right));
		type(settings, R.id.id_et_server, "10.0.0.2:8080");
		click(settings, R.id.fl_nav_right);
		String saved = App.getServerIp();
		App.setServerIp(server.address());
		assertEquals("10.0.0.2:8080", saved);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void downloadsTheUpdateThenLogsOut() throws Exception {
		registerAndLogin("secret1", "李四");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// External storage is reported as mounted before the screen starts, as the download ends
		// up in a file.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PackageInfo installed = shadowOf(settings.getPackageManager()).getInternalMutablePackageInfo(settings.getPackageName());
		// The mutable PackageInfo is changed in place between clicks, so each check sees the
		// version name set just before it.
		installed.versionName = BackendServer.LATEST_VERSION;
		click(settings, R.id.id_ll_checkUpdate);
		waitUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// An older version name, 1.0, makes the check offer the update dialog.
		installed.versionName = "1.0";
		click(settings, R.id.id_ll_checkUpdate);
		waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof DialogueView));
		DialogueView dialog = (DialogueView) ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof DialogueView).findFirst().get();
		assertEquals(settings.getString(R.string.str_hasnewversion), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The download runs in the background, so the view intent is awaited with peek, which
		// leaves it queued for the next line.
		waitUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
		Intent view = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("file", view.getData().getScheme());
		assertTrue(view.getData().getPath().endsWith(".apk"));
		try (InputStream apk = new URL("http://" + server.address() + "/download/youmi-"
				+ BackendServer.LATEST_VERSION + ".apk").openStream()) {
			// The saved file must have as many bytes as the backend serves for the latest APK.
			assertEquals(apk.readAllBytes().length, new File(view.getData().getPath()).length());
		}

		click(settings, R.id.id_btn_logout);
		waitUntil(settings::isFinishing);
		// Logging out finishes the screen and clears the logged-in state.
		assertFalse(User.getInstance().isLogin());
	}
}
