/*
 * Runs a repeating background check that turns due loan reminders into a notification. A bound
 * client calls startRemind through the binder, which schedules one Timer to run the shared check
 * task every 59 minutes starting now; stopRemind, also called on destroy, cancels it. Each run
 * reads all reminders from the database and notifies for each one whose time has passed and that
 * falls on the current day of month and hour. The tap intent of the notification depends on
 * whether the app's process is still running.
 */
package com.vallanor.youmi.ui.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.vallanor.youmi.app.App;
import com.vallanor.youmi.database.DatabaseConnection;
import com.vallanor.youmi.models.LoanRemind;
import com.vallanor.youmi.ui.MainFrameActivity;
import com.p2p.jingdai.youmi.R;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class RemindService extends Service {
	private boolean _isRunning = false;
	private Timer _timer = null;
	/**
	 * The binder only forwards to the service methods, so remote start and stop share the
	 * _isRunning and _timer state with onDestroy.
	 */
	private IRemindService.Stub serviceBinder = new IRemindService.Stub() {
		@Override
		public void startRemind() throws RemoteException {
			RemindService.this.startRemind();
		}

		@Override
		public void stopRemind() throws RemoteException {
			RemindService.this.stopRemind();
		}
	};
	private TimerTask _timerTask = new TimerTask() {
		@Override
		public void run() {
			Log.e("RemindService", "remind service is running");
			// Each run opens its own connection and closes it before looping, so no database
			// handle is held between runs.
			DatabaseConnection connection = new DatabaseConnection(App.getInstance());
			List<LoanRemind> reminds = connection.getReminds();
			connection.close();
			if (reminds != null)
			{
				for (LoanRemind remind:reminds)
				{
					Date now = new Date();
					long nowInterval = now.getTime();
					if (nowInterval >= remind.timeInterval)
					{
						Date start = new Date(remind.timeInterval);
						// A reminder fires during the hour it was set for: with runs at 10:00 and
						// 10:59, one set for 10:30 on the 5th is skipped at 10:00 (not yet due)
						// and notified at 10:59 (same day of month, hour 10). Because the period
						// is under an hour, every clock hour gets at least one run.
						if (now.getDate() == start.getDate() && now.getHours() == start.getHours())
						{
							//send remind notification
							sendRemindNotification(remind);
						}
					}
				}
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return serviceBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		stopRemind();
		super.onDestroy();
	}
	
	protected void startRemind() {
		if (!_isRunning)
		{
			_isRunning = true;
			// _isRunning keeps the reminds from being scheduled twice. A cancelled Timer and a used
			// TimerTask can't be scheduled again, so each start takes a new Timer and a new task.
			if (_timer == null)
			{
				_timer = new Timer();	
			}
			_timer.schedule(new TimerTask() {
				@Override
				public void run() {
					_timerTask.run();
				}
			}, new Date(), 59 * 60 * 1000);
		}
	}

	protected void stopRemind() {
		// Clearing the flag and the timer lets a later startRemind build a fresh Timer.
		_isRunning = false;
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
	}
	
	private void sendRemindNotification(LoanRemind remind)
	{
		Context context = App.getInstance();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification.Builder(context)
				.setContentTitle("还款提醒")
				.setContentText(remind.description)
				.setSmallIcon(R.drawable.ic_launcher)
				.build();
        notification.when = System.currentTimeMillis();
        notification.tickerText = context.getString(R.string.app_name);
        // Tapping dismisses the notification, and the default sound plays when it is posted.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        
        Intent notificationIntent = new Intent();
        notificationIntent.setClass(context, MainFrameActivity.class);
        notificationIntent.putExtra("message", "");
        //如果应用程序没有被杀死则直接启动程序，否则重新启动程序
        if (isProcessAlive())
        {
        	//直接启动程序
        	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        }
        else
        {
        	//如果应用程序已经被杀死则重新启动程序
        	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        PendingIntent pi = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pi;
        // The fixed id 1 makes each new reminder replace the one already shown, so at most one is
        // visible.
        nm.notify(1, notification);
	}
	
	/**
	 * Only the first process whose name equals the checked package counts: it is alive at visible,
	 * foreground or background importance and not alive otherwise; no match also gives false.
	 */
	private boolean isProcessAlive()
	{
		ActivityManager activityManager = (ActivityManager) App.getInstance().getSystemService(Context.ACTIVITY_SERVICE);		 
		List<RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
		for (RunningAppProcessInfo info:list)
		{
			if (info.processName.equals("com.p2p.jingdai"))
			{
				if (info.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE ||
					info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
					info.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
				{
					Log.e("RemindService", "application is alive");
					return true;
				}
				return false;
			}
		}
		Log.e("RemindService", "application is dead");
		return false;
	}
	
	private boolean isProcessForeGround()
	{
		ActivityManager activityManager = (ActivityManager) App.getInstance().getSystemService(Context.ACTIVITY_SERVICE);		 
		List<RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
		for (RunningAppProcessInfo info:list)
		{
			if (info.processName.equals("com.p2p.jingdai"))
			{
				if (info.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE ||
					info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
				{
					Log.e("RemindService", "application is foreground");
					return true;
				}
				return false;
			}
		}
		Log.e("RemindService", "application is backgroud");
		return false;
	}
}
