/*
 * Posts a Runnable to the Android main thread's queue and returns without waiting for it.
 */
package com.draderen.raccsdk.utils;

import android.os.Handler;
import android.os.Looper;

public class Utils {

	private static final Integer LOCK = 1;

	private Utils() {
	}

	public static void runOnUIThread(Runnable runnable) {
		synchronized (LOCK) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(runnable);
		}
	}
}
