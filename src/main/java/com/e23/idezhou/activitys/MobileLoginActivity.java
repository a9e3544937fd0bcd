/*
 * Signs a user in by mobile number and a texted verification code. Tapping the send button checks
 * the number's length, locks the button for a 60-second countdown, fetches a code and a
 * message-sending URL from the server, then calls that URL to text the code. Login compares the
 * typed number and code with the values saved in mobilenostr and yzmcode, then calls the exrlogin
 * endpoint with the number as key. A nonzero uid stores the user in the "userinfo" preferences and
 * closes the screen; a zero uid opens a name dialog whose confirm button registers a chosen
 * username. All requests share the fh client and the pd progress dialog field.
 */
package com.e23.idezhou.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.e23.idezhou.MyConstants;
import com.e23.idezhou.R;
import com.e23.idezhou.myview.LineEditText;
import com.e23.idezhou.myview.userconfirm;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MobileLoginActivity extends Activity {
	private ImageView backbutton;
	private LineEditText mobileno;
	private Button postyzm;
	private LineEditText yanzhengma;
	private Button dologin;
	/**
	 * Holds the number as it was when the code was requested; login compares the field's current
	 * text with it, so editing the number afterwards makes login fail until a new code is
	 * requested.
	 */
	private String mobilenostr;
	private String postmesurl;
	/**
	 * Code returned by the server; it stays null until the first successful response, so any login
	 * attempt before then fails the equals check.
	 */
	private String yzmcode;

	FinalHttp fh = new FinalHttp();
	private SharedPreferences preferences;
	/**
	 * Replaced by each request step; key listeners and callbacks dismiss whichever dialog this
	 * field holds at that moment.
	 */
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobileregister);
		findviewbyid();
	}

	private void findviewbyid() {
		backbutton = findViewById(R.id.comment_yijian_back);
		backbutton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mobileno = findViewById(R.id.registermobileno);
		postyzm = findViewById(R.id.registermobilebutton);
		postyzm.setOnClickListener(postyzmlistener);
		yanzhengma = findViewById(R.id.registeryanzmno);
		dologin = findViewById(R.id.registerbutton);
		dologin.setOnClickListener(loginlistener);
		mobileno.requestFocus();
	}

	private OnClickListener postyzmlistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mobilenostr = mobileno.getText().toString();
			// Only the length is checked, so any 11 characters are accepted, digits or not.
			if (mobilenostr.length() != 11) {
				Toast.makeText(MobileLoginActivity.this,
						"请输入正确手机号", Toast.LENGTH_LONG)
						.show();
			} else {
				// The button is disabled before the request and only the timer's onFinish enables
				// it again, so a failed request still leaves it locked for the full 60 seconds.
				postyzm.setEnabled(false);
				timer.start();
				getyzm(mobilenostr);
			}

		}
	};
	/**
	 * Counts down 60000 ms in 1000 ms ticks; for example, 59000 ms remaining gives the label
	 * "59秒后可重发", and onFinish restores the original label.
	 */
	private CountDownTimer timer = new CountDownTimer(60000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			postyzm.setText(millisUntilFinished / 1000 + "秒后可重发");
		}

		@Override
		public void onFinish() {
			postyzm.setEnabled(true);
			postyzm.setText("获取验证码");
		}
	};
	private OnClickListener loginlistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both values must match what was saved when the code was sent; comparing against a
			// null yzmcode always yields false.
			if (mobileno.getText().toString().equals(mobilenostr)
					&& yanzhengma.getText().toString().equals(yzmcode)) {
				// The mobile number serves as both key and nickname, with "mobile" as the source
				// and a fixed default avatar.
				exrlogin(mobilenostr, mobilenostr, "mobile",
						"http://app.portal.example/uploadfile/avatar/mobile.png");
			} else {
				Toast.makeText(MobileLoginActivity.this,
						"请确认手机号和验证码输入有误", Toast.LENGTH_LONG)
						.show();
			}

		}
	};

	/**
	 * 获取验证码和短信发送地址，然后发送验证码短信
	 * 
	 * @param mobileNo
	 */
	private void getyzm(final String mobileNo) {
		pd = ProgressDialog.show(MobileLoginActivity.this, "", "请稍侯...");
		// Back dismisses the dialog but returns false so the key event is not consumed; the
		// request keeps running and its callbacks still call dismiss later.
		pd.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					pd.dismiss();
				}
				return false;
			}
		});
		String sendyzm = MyConstants.Config.appc + "ajnapi/rodomcode.php";
		fh.get(sendyzm, new AjaxCallBack< Object>() {
			@Override
			public void onSuccess(Object response) {
				super.onSuccess(response);
				try {
					// The reply must be JSON with "url" and "code"; if either is missing,
					// getString throws and the catch block shows the failure toast.
					JSONObject datajson = new JSONObject(response.toString());
					postmesurl = datajson.getString("url");
					yzmcode = datajson.getString("code");
					// The progress dialog is left showing here; dopostysmmes dismisses it once the
					// message request finishes.
					dopostysmmes(postmesurl, mobileNo, yzmcode);
				} catch (JSONException e) {
					pd.dismiss();
					Toast.makeText(MobileLoginActivity.this,
							"验证码发送失败", Toast.LENGTH_LONG)
							.show();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, int errorNo, String strMsg) {
				super.onFailure(error, errorNo, strMsg);
				pd.dismiss();
				Toast.makeText(MobileLoginActivity.this,
						"验证码发送失败", Toast.LENGTH_LONG)
						.show();
			}
		});

	}

	/**
	 * 发送验证码短信并查询是否成功
	 * 
	 * @param url
	 * @param mobileno
	 * @param code
	 */
	private void dopostysmmes(String url, String mobileno, String code) {
		// The code is appended straight after the returned URL, so that URL must already end in an
		// open query parameter; for example "…?code=" plus "1234" plus "&phone=" plus the number.
		String posturl = url + code + "&phone=" + mobileno;
		fh.get(posturl, new AjaxCallBack< Object>() {
			@Override
			public void onSuccess(Object response) {
				super.onSuccess(response);
				pd.dismiss();
				try {
					// Whitespace around the reply is trimmed before parsing, unlike the other
					// responses in this class.
					JSONObject datajson = new JSONObject(response.toString().trim());
					String succ = datajson.getString("succ");
					// Only the exact string "1" counts as success; any other value shows the
					// failure toast.
					if (succ.equals("1")) {
						yanzhengma.requestFocus();
						Toast.makeText(MobileLoginActivity.this,
								"验证码发送成功",
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(MobileLoginActivity.this,
								"验证码发送失败",
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(MobileLoginActivity.this,
							"验证码发送失败", Toast.LENGTH_LONG)
							.show();
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(Throwable error, int errorNo, String strMsg) {
				super.onFailure(error, errorNo, strMsg);
				pd.dismiss();
				Toast.makeText(MobileLoginActivity.this,
						"验证码发送失败", Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	/**
	 * 用手机号登录，未注册时弹出用户名确认框
	 * 
	 * @param key
	 * @param nicheng
	 * @param from
	 * @param userhead
	 */
	private void exrlogin(final String key, final String nicheng,
			final String from, final String userhead) {
		pd = ProgressDialog.show(MobileLoginActivity.this, "", "请稍侯...");
		pd.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					pd.dismiss();
				}
				return false;
			}
		});
		String loginurl = "http://app.portal.example/index.php?m=member&c=index&a=exrlogin&app=1&from="
				+ from + "&key=" + key;
		fh.get(loginurl, new AjaxCallBack< Object>() {
			@Override
			public void onSuccess(Object response) {
				super.onSuccess(response);
				try {
					JSONObject datajson = new JSONObject(response.toString());
					// A uid of "0" means the key has no account yet, which sends the user to the
					// username dialog instead.
					if (!datajson.getString("uid").equals("0")) {
						pd.dismiss();
						Toast.makeText(MobileLoginActivity.this,
								getString(R.string.loginsucc), Toast.LENGTH_LONG)
								.show();
						preferences = getSharedPreferences(
								"userinfo", MODE_PRIVATE);
						Editor edit = preferences.edit();
						edit.putString("uid",
								datajson.getString("uid"));
						edit.putString("username",
								datajson.getString("username"));
						edit.putString("usertype", from);
						// "0" in touxiang keeps the avatar passed in; any other value builds the
						// avatar path from the uid, so uid 42 gives
						// ".../uploadfile/avatar/42.jpg".
						if (datajson.getString("touxiang").equals("0")) {
							edit.putString("userhead",
									userhead);
							// commit writes synchronously, so the stored user is on disk before
							// finish closes the screen.
							edit.commit();
						} else {
							String headUrl = "http://app.portal.example/"
									+ "uploadfile/avatar/"
									+ datajson.getString("uid") + ".jpg";
							edit.putString("userhead",
									headUrl);
							edit.commit();
						}
						finish();
					} else {
						pd.dismiss();
						shownamedialog(key, nicheng, from, userhead);
					}
				} catch (JSONException e) {
					pd.dismiss();
					Toast.makeText(MobileLoginActivity.this,
							getString(R.string.loginerror), Toast.LENGTH_LONG)
							.show();
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(Throwable error, int errorNo, String strMsg) {
				super.onFailure(error, errorNo, strMsg);
				pd.dismiss();
				Toast.makeText(MobileLoginActivity.this,
						getString(R.string.loginerror), Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	private EditText loginname;
	private TextView tishi;
	private Button confirm;
	private Button cancel;
	private userconfirm uc;

	/**
	 * Shows the dialog for picking a username; its confirm button sends the same key, source and
	 * avatar together with the chosen name.
	 */
	private void shownamedialog(final String mykey, final String mynicheng,
			final String myfrom, final String myuserhead) {
		uc = new userconfirm(MobileLoginActivity.this,
				R.style.userconfirmdialog);
		uc.setCanceledOnTouchOutside(false);
		uc.getWindow().setGravity(Gravity.CENTER);
		uc.show();
		loginname = uc.findViewById(R.id.loginname);
		// Prefills the masked number, so by default the suggested username is the number with its
		// middle digits hidden.
		loginname.setText(getchangemobile(mynicheng));
		tishi = uc.findViewById(R.id.tishi);
		confirm = uc.findViewById(R.id.confirm);
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pd = ProgressDialog.show(MobileLoginActivity.this, "", "请稍侯...");
				pd.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							pd.dismiss();
						}
						return false;
					}
				});
				String un = loginname.getText().toString();
				try {
					// UTF-8 encoding keeps non-ASCII names intact in the query string; if encoding
					// throws, the raw text is sent.
					un = URLEncoder.encode(un, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String confirmurl = "http://app.portal.example/"
						+ "index.php?m=member&c=index&a=exrusernametest&type=android&app=1&from="
						+ myfrom + "&key=" + mykey + "&username=" + un
						+ "&userhead=" + myuserhead;
				fh.get(confirmurl, new AjaxCallBack< Object>() {
					@Override
					public void onSuccess(Object response) {
						super.onSuccess(response);
						try {
							JSONObject datajson = new JSONObject(response.toString());
							// Same reply format as exrlogin: a nonzero uid means the account was
							// created or found.
							if (!datajson.getString("uid").equals("0")) {
								pd.dismiss();
								Toast.makeText(MobileLoginActivity.this,
										getString(R.string.loginsucc),
										Toast.LENGTH_LONG).show();
								preferences = getSharedPreferences(
										"userinfo", MODE_PRIVATE);
								Editor edit = preferences.edit();
								edit.putString("uid",
										datajson.getString("uid"));
								edit.putString("username",
										datajson.getString("username"));
								edit.putString("usertype",
										myfrom);
								if (datajson.getString("touxiang").equals("0")) {
									edit.putString("userhead",
											myuserhead);
									edit.commit();
								} else {
									String headUrl = "http://app.portal.example/"
											+ "uploadfile/avatar/"
											+ datajson.getString("uid")
											+ ".jpg";
									edit.putString("userhead",
											headUrl);
									edit.commit();
								}
								// The name dialog is dismissed before finish so it is not left
								// attached to a closing activity.
								uc.dismiss();
								finish();
							} else {
								pd.dismiss();
								// A zero uid here means the name is taken; the dialog stays open
								// so the user can edit it and confirm again.
								tishi.setText("用户名已占用，赶紧改一个吧~");
							}
						} catch (JSONException e) {
							pd.dismiss();
							Toast.makeText(MobileLoginActivity.this,
									getString(R.string.loginerror),
									Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, int errorNo, String strMsg) {
						super.onFailure(error, errorNo, strMsg);
						pd.dismiss();
						Toast.makeText(MobileLoginActivity.this,
								getString(R.string.loginerror),
								Toast.LENGTH_LONG).show();
					}
				});
			}
		});
		cancel = uc.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				uc.dismiss();
			}
		});
	}

	/**
	 * Masks a phone number by keeping characters 0–2 and 7–10: "13812345678" becomes
	 * "138****5678". Input shorter than 11 characters or null throws inside the try and is
	 * returned unchanged; characters after index 10 are dropped.
	 */
	public static String getchangemobile(String mobile) {
		String result = "";
		try {
			result = result + mobile.substring(0, 3);
			result = result + "****";
			result = result + mobile.substring(7, 11);
		} catch (Exception e) {
			result = mobile;
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the screen becoming visible to the statistics service; onPause reports it
		// leaving, so the two calls stay paired.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the countdown so onTick and onFinish stop updating the button after the activity
		// is destroyed.
		timer.cancel();
	}

}
