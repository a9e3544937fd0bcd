/*
 * Working replacement for afinal's FinalHttp (afinal is not served by Maven Central):
 * a real HTTP GET off the main thread; the body (UTF-8) or the error goes to the
 * callback on the main thread.
 */
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class FinalHttp {
	private final Handler main = new Handler(Looper.getMainLooper());

	@SuppressWarnings("unchecked")
	public <T> void get(final String url, final AjaxCallBack<T> callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code = 0;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					code = conn.getResponseCode();
					final String body = new String(conn.getInputStream().readAllBytes(),
							StandardCharsets.UTF_8);
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess((T) body);
						}
					});
				} catch (final IOException e) {
					final int errorNo = code;
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, errorNo, e.getMessage());
						}
					});
				}
			}
		}).start();
	}
}
