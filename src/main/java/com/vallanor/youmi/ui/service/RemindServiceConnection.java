/*
 * Holds the remote reminder interface while bound and starts reminders as soon as the connection
 * is made; getService returns null before connecting and after a disconnect.
 */
package com.vallanor.youmi.ui.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class RemindServiceConnection implements ServiceConnection {
	private IRemindService _iService;
	public IRemindService getService() {
		return _iService;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		_iService = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		_iService = IRemindService.Stub.asInterface(binder);
		try {
			_iService.startRemind();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
