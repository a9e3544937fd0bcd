/*
 * Drives the mobile-number login screen under Robolectric against a fresh in-memory portal server
 * for each test, reached through the JVM proxy properties set before every test. The helpers chain
 * into the login flow: askCode types a number and presses the get-code button. logIn waits for the
 * sent toast, types the code the server recorded or a given one, and presses login. assertLoggedIn
 * then waits for the screen to finish and checks the toast and the saved userinfo preferences.
 * Work posted to the main looper from other threads only runs when that looper is idled, so
 * waitFor sleeps and idles in turn.
 */
package com.e23.idezhou.activitys;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.e23.idezhou.R;
import com.e23.idezhou.myview.userconfirm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MobileLoginActivityTest {
	/**
	 * Eleven digits; the short-number test uses this number with its last digit dropped.
	 */
	private static final String PHONE = "13812345678";
	/**
	 * Avatar base under the portal address; tests append mobile.png for users without an upload,
	 * or uid plus .jpg for users with one.
	 */
	private static final String HEADS = "http://app.portal.example/uploadfile/avatar/";
	/**
	 * A new server per test, so users and sent codes never carry over between tests.
	 */
	private PortalServer portal;

	@Before
	public void startPortal() throws Exception {
		// Port 0 takes any free port, and the proxy properties below send the app's HTTP traffic
		// to it.
		portal = new PortalServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(portal.port()));
	}

	@After
	public void stopPortal() {
		portal.stop();
	}

	/**
	 * Up to 500 rounds of a 10 ms sleep plus a main-looper idle, about five seconds, then the
	 * final assert makes a timeout fail the test.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void waitForToast(String text) throws InterruptedException {
		// Only the latest toast counts, so a matching toast that another one replaced is missed.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void type(MobileLoginActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static MobileLoginActivity askCode(String phone) {
		MobileLoginActivity a = Robolectric.setupActivity(MobileLoginActivity.class);
		type(a, R.id.registermobileno, phone);
		a.findViewById(R.id.registermobilebutton).performClick();
		return a;
	}

	/**
	 * A null code means using whatever the server recorded for PHONE, and the server keeps only
	 * the last code per phone.
	 */
	private MobileLoginActivity logIn(String code) throws InterruptedException {
		MobileLoginActivity a = askCode(PHONE);
		// The server knows the code only once the send has gone through, so the test waits for the
		// toast before reading it.
		waitForToast("验证码发送成功");
		type(a, R.id.registeryanzmno, code == null ? portal.sentCode(PHONE) : code);
		a.findViewById(R.id.registerbutton).performClick();
		return a;
	}

	private static Dialog nameDialog() throws InterruptedException {
		// The name dialog appears only after a network round trip, so the test polls until the
		// latest dialog is a userconfirm.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof userconfirm);
		return ShadowDialog.getLatestDialog();
	}

	private static void assertLoggedIn(MobileLoginActivity a, String uid, String name, String head)
			throws InterruptedException {
		// Finishing marks a completed login; the toast and preferences are checked only after it.
		waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.loginsucc), ShadowToast.getTextOfLatestToast());
		SharedPreferences p = a.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		assertEquals(uid, p.getString("uid", null));
		assertEquals(name, p.getString("username", null));
		assertEquals("mobile", p.getString("usertype", null));
		assertEquals(head, p.getString("userhead", null));
	}

	@Test
	public void screenShowsItsViewsAndBackFinishes() {
		MobileLoginActivity a = Robolectric.setupActivity(MobileLoginActivity.class);
		assertTrue(a.findViewById(R.id.registermobileno).isShown());
		assertTrue(a.findViewById(R.id.registeryanzmno).isShown());
		assertTrue(a.findViewById(R.id.registerbutton).isShown());
		assertEquals("获取验证码", ((Button) a.findViewById(R.id.registermobilebutton)).getText());
		a.findViewById(R.id.comment_yijian_back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void getCodeSendsSmsAndCountsDown() throws Exception {
		MobileLoginActivity a = askCode(PHONE);
		Button post = a.findViewById(R.id.registermobilebutton);
		waitForToast("验证码发送成功");
		assertTrue(a.findViewById(R.id.registeryanzmno).isFocused());
		assertEquals("60秒后可重发", post.getText().toString());
		// After one idle second the button is disabled and reads 59. Another 61 seconds runs past
		// the end of the countdown, which restores the original text and enables the button.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(post.isEnabled());
		assertEquals("59秒后可重发", post.getText().toString());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(post.isEnabled());
		assertEquals("获取验证码", post.getText().toString());
	}

	@Test
	public void getCodeRefusesShortNumberAndReportsServerDown() throws Exception {
		// The toast is checked without waiting, so the ten-digit number must be refused on the
		// spot.
		MobileLoginActivity a = askCode("1381234567");
		assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());
		assertTrue(a.findViewById(R.id.registermobilebutton).isEnabled());
		// With the server stopped, the next send request fails and must show the failure toast.
		portal.stop();
		askCode(PHONE);
		waitForToast("验证码发送失败");
	}

	@Test
	public void knownUserLogsInWithTheSentCodeOnly() throws Exception {
		// Users are keyed by from plus key, here mobile plus PHONE, so the login finds this
		// account; avatar false gives the default mobile.png head.
		String uid = portal.addUser("mobile", PHONE, "alice", false);
		// A wrong code must be refused at once and leave the screen open for a second try.
		MobileLoginActivity a = logIn("x");
		assertEquals("请确认手机号和验证码输入有误", ShadowToast.getTextOfLatestToast());
		type(a, R.id.registeryanzmno, portal.sentCode(PHONE));
		a.findViewById(R.id.registerbutton).performClick();
		assertLoggedIn(a, uid, "alice", HEADS + "mobile.png");
	}

	@Test
	public void userWithAvatarGetsTheUploadedHead() throws Exception {
		String uid = portal.addUser("mobile", PHONE, "bob", true);
		// With avatar true the server reports touxiang 1, and the head becomes the jpg named after
		// the uid.
		assertLoggedIn(logIn(null), uid, "bob", HEADS + uid + ".jpg");
	}

	@Test
	public void firstLoginRegistersTheChosenName() throws Exception {
		// No user is registered, so the server answers uid 0 and the app asks for a name.
		MobileLoginActivity a = logIn(null);
		Dialog d = nameDialog();
		EditText name = d.findViewById(R.id.loginname);
		// The suggested name masks the middle four digits: 13812345678 becomes 138****5678.
		assertEquals("138****5678", name.getText().toString());
		name.setText("张三");
		d.findViewById(R.id.confirm).performClick();
		// The uid is 1 because the server assigns its user count plus one and held no user before.
		assertLoggedIn(a, "1", "张三", HEADS + "mobile.png");
	}

	@Test
	public void takenNameIsRefusedAndCancelCloses() throws Exception {
		// A different phone makes this login new while the name alice is taken, so the server
		// refuses the name check with uid 0.
		portal.addUser("mobile", "13900000000", "alice", false);
		MobileLoginActivity a = logIn(null);
		Dialog d = nameDialog();
		((EditText) d.findViewById(R.id.loginname)).setText("alice");
		d.findViewById(R.id.confirm).performClick();
		TextView tishi = d.findViewById(R.id.tishi);
		waitFor(() -> "用户名已占用，赶紧改一个吧~".equals(tishi.getText().toString()));
		d.findViewById(R.id.cancel).performClick();
		// Cancel closes only the dialog; the login screen stays open.
		assertFalse(d.isShowing());
		assertFalse(a.isFinishing());
	}

	@Test
	public void resumeAndPauseReachStatService() {
		ActivityController<MobileLoginActivity> c =
				Robolectric.buildActivity(MobileLoginActivity.class).setup();
		// setup() runs through onResume, whose stat call the StatService stub logs with the
		// activity's class name.
		assertEquals("onResume " + MobileLoginActivity.class.getName(), lastStat());
		c.pause();
		assertEquals("onPause " + MobileLoginActivity.class.getName(), lastStat());
	}

	private static String lastStat() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("StatService");
		// The newest StatService entry; with no entries, get(-1) throws and the test fails.
		return logs.get(logs.size() - 1).msg;
	}
}
