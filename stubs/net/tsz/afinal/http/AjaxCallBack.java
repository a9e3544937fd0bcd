/*
 * Working replacement for afinal's AjaxCallBack (afinal is not served by Maven Central):
 * what FinalHttp calls on the main thread when a request ends.
 */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
