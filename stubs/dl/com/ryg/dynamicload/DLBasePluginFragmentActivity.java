/*
 * Stand-in for the DL dynamic-load plugin framework's base activity (no registry serves that
 * framework). It covers only the framework's standalone mode, in which a plugin runs as an
 * ordinary installed app: the activity is its own proxy, so `that` is the activity itself, and
 * startPluginActivity starts the DLIntent's class as an ordinary activity.
 */
package com.ryg.dynamicload;

import android.app.Activity;

import com.ryg.dynamicload.internal.DLIntent;

public class DLBasePluginFragmentActivity extends Activity {

	protected Activity that = this;

	public void startPluginActivity(DLIntent intent) {
		that.startActivity(intent);
	}
}
