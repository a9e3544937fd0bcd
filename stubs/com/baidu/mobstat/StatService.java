/* Stand-in for Baidu Mobstat's analytics: it only logs each page event. */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {

	public static void onResume(Context context) {
		Log.i("StatService", "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.i("StatService", "onPause " + context.getClass().getName());
	}
}
