/*
 * Seeds two reminds into the local database, one due at the start of the current hour and one an
 * hour earlier. It then creates the remind service and delivers its binder by hand to the first
 * bound connection, which starts a timer thread. The notification that timer posts must name only
 * the current-hour remind and must open MainFrameActivity. The test then checks three things:
 * stopRemind ends the timer, startRemind after a stop starts a fresh timer that notifies again,
 * and destroying the service ends it.
 */
package com.vallanor.youmi.ui.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import com.vallanor.youmi.AppTestCase;
import com.vallanor.youmi.app.App;
import com.vallanor.youmi.commons.Constants;
import com.vallanor.youmi.database.DatabaseConnection;
import com.vallanor.youmi.models.LoanRemind;
import com.vallanor.youmi.ui.MainFrameActivity;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class RemindServiceTest extends AppTestCase {

	@Test
	public void remindDueThisHourPostsANotificationOpeningTheEntryScreen() throws Exception {
		App app = App.getInstance();
		Calendar thisHour = Calendar.getInstance();
		// Clearing minutes, seconds and milliseconds gives the top of the current hour, the time
		// the first remind is due.
		thisHour.set(Calendar.MINUTE, 0);
		thisHour.set(Calendar.SECOND, 0);
		thisHour.set(Calendar.MILLISECOND, 0);
		DatabaseConnection db = new DatabaseConnection(app);
		db.addReminds(List.of(remind(1, "还房贷", thisHour.getTimeInMillis()),
				remind(2, "还车贷", thisHour.getTimeInMillis() - 3600000)));
		db.close();

		ServiceController<RemindService> controller = Robolectric.buildService(RemindService.class).create();
		RemindService service = controller.get();
		IRemindService binder = IRemindService.Stub.asInterface(service.onBind(new Intent(Constants.S_SERVICE_IDENTIFIER)));
		// Robolectric does not connect bindings on its own, so the first recorded connection on
		// the application is handed the binder here.
		ServiceConnection bound = shadowOf(app).getBoundServiceConnections().get(0);
		Set<Thread> timer = newTimers(() -> bound.onServiceConnected(new ComponentName(app, RemindService.class), binder.asBinder()));

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
		binder.stopRemind();
		assertEnded(timer);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("还房贷", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(MainFrameActivity.class.getName(),
				shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

		// started again after a stop, it reminds again; destroyed, its timer ends
		manager.cancelAll();
		timer = newTimers(() -> {
			try {
				binder.startRemind();
			} catch (RemoteException e) {
				throw new RuntimeException(e);
			}
		});
		waitUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
		controller.destroy();
		assertEnded(timer);
	}

	/**
	 * Finds the thread a start action creates by diffing all live threads before and after it.
	 * java.util.Timer threads are named Timer- plus a number, and exactly one must appear.
	 */
	private static Set<Thread> newTimers(Runnable start) {
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		start.run();
		Set<Thread> timer = new HashSet<>(Thread.getAllStackTraces().keySet());
		timer.removeAll(before);
		timer.removeIf(thread -> !thread.getName().startsWith("Timer-"));
		assertEquals(1, timer.size());
		return timer;
	}

	/**
	 * Waits up to 15 seconds for each thread, then fails if it is still alive.
	 */
	private static void assertEnded(Set<Thread> timer) throws InterruptedException {
		for (Thread thread : timer) {
			thread.join(15000);
			assertFalse(thread.isAlive());
		}
	}

	private static LoanRemind remind(long id, String description, long timeInterval) {
		LoanRemind remind = new LoanRemind();
		remind.id = id;
		remind.name = "提醒" + id;
		remind.description = description;
		remind.timeInterval = timeInterval;
		return remind;
	}
}
