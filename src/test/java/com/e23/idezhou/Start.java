/*
 * Runs the app's launcher activity under Robolectric with a local portal server behind it, and
 * prints the resulting view tree. The server has to start first, because the JVM's HTTP proxy
 * properties need its port so that the app's HTTP requests reach it. Each view prints on its own
 * line, indented two spaces per depth, with a text view's text after its class name.
 */
package com.e23.idezhou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;

/** The app's start (README): opens the launcher activity and prints its views. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// Port 0 asks the system for any free port.
		PortalServer portal = new PortalServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(portal.port()));
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> type =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		print(Robolectric.buildActivity(type, launch).setup().get().getWindow().getDecorView(), "");
		portal.stop();
	}

	private static void print(View v, String indent) {
		String text = v instanceof TextView ? " " + ((TextView) v).getText() : "";
		System.out.println(indent + v.getClass().getSimpleName() + text);
		// For a view that is not a ViewGroup the first check fails, so the loop never runs and the
		// recursion ends at leaves.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			print(((ViewGroup) v).getChildAt(i), indent + "  ");
		}
	}
}
