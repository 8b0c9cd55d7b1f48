/*
 * Stand-in for the DL dynamic-load plugin framework's intent (no registry serves that framework).
 * In standalone mode the plugin's package is the app's own, so the intent names the activity class
 * in that package directly.
 */
package com.ryg.dynamicload.internal;

import android.content.Intent;

public class DLIntent extends Intent {

	public DLIntent(String pluginPackage, Class<?> clazz) {
		setClassName(pluginPackage, clazz.getName());
	}
}
