/*
 * Lets a signed-in user attach a mobile number to their account through a two-step SMS flow. init
 * must run before bindViews, because bindViews looks up views in the layout that init installs,
 * and the click handlers read the queryString it stores. The send button asks the server to text a
 * code and then locks itself for a countdown driven by startCountdown. The bind button first asks
 * whether the number is already bound, asks the user to confirm if so, and then calls bindMobile
 * to post the number and code. onDestroy cancels the countdown tick that is still pending.
 */
package com.pritario.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pritario.R;
import com.pritario.interfaceListener.PageCallback;
import com.pritario.util.CommonUtils;
import com.pritario.util.HeaderStringRequest;
import com.pritario.util.KeyboardUtils;
import com.pritario.util.ResourceUtils;
import com.pritario.util.VolleyManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class BindMobileView implements PageCallback {
	private EditText mobileInput, smsCodeInput;
	private TextView sendSmsButton;
	private Activity activity = null;
	private String queryString = null;
	/**
	 * Seconds left before the send button is enabled again. It is reset to 30 when a countdown
	 * ends, so each new countdown starts from 30.
	 */
	private int countdownSeconds = 30;
	/**
	 * The latest one-shot timer made by startCountdown, kept so onDestroy can cancel the tick that
	 * is still pending.
	 */
	private Timer countdownTimer;

	@Override
	public void init(Activity activity, String queryString) {
		this.activity = activity;
		this.queryString = queryString;
		activity.setContentView(ResourceUtils.getLayoutId(activity, "activity_bind_mobile"));
	}

	@Override
	public void bindViews() {
		mobileInput = activity.findViewById(ResourceUtils.getViewId(activity, "et_mobile"));
		smsCodeInput = activity.findViewById(ResourceUtils.getViewId(activity, "et_smsCode"));
		sendSmsButton = activity.findViewById(ResourceUtils.getViewId(activity, "tv_sendSms"));
		// The back button opens the user center and finishes this activity.
		activity.findViewById(ResourceUtils.getViewId(activity, "btn_back")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtils.startMainActivity(activity, "UserCenterActivity");
				activity.finish();
			}
		});
		sendSmsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: empty number first, then no network. A code is requested
				// only when both checks pass.
				if (TextUtils.isEmpty(mobileInput.getText().toString().trim()))
					Toast.makeText(activity, "手机号不能为空", Toast.LENGTH_SHORT).show();
				else if (!CommonUtils.isNetworkAvailable(activity))
					Toast.makeText(activity, "网络不给力哦", Toast.LENGTH_SHORT).show();
				else {
					// GET request built from the stored query string, with the trimmed number as
					// username and type=4.
					HeaderStringRequest request = new HeaderStringRequest(Request.Method.GET, "https://portal.example/index/pub/smsrqcode?" + queryString + "&username=" + mobileInput.getText().toString().trim() + "&type=4", new Response.Listener<String>() {
						@Override
						public void onResponse(String s) {
							try {
								JSONObject json = new JSONObject(s);
								// optInt defaults to 0, so a reply without a code is handled as a
								// failure and its msg, possibly empty, is shown.
								if (json.optInt("code", 0) == 1) {
									Toast.makeText(activity, json.optString("msg"), Toast.LENGTH_SHORT).show();
									// Disabling the button blocks a second request while the
									// countdown runs. The first label shows the full count, for
									// example 30, before the first tick.
									sendSmsButton.setEnabled(false);
									sendSmsButton.setText(countdownSeconds + "秒后重新获取");
									startCountdown();
									// Makes the code field focusable and opens the keyboard on it,
									// so the user can type the received code at once.
									smsCodeInput.setFocusable(true);
									smsCodeInput.setFocusableInTouchMode(true);
									smsCodeInput.requestFocus();
									KeyboardUtils.showKeyboard(smsCodeInput);
								} else
									Toast.makeText(activity, json.optString("msg"), Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								// Reached when the reply is not valid JSON.
								Toast.makeText(activity, "获取验证码失败", Toast.LENGTH_SHORT).show();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							Toast.makeText(activity, "获取验证码失败", Toast.LENGTH_SHORT).show();
						}
					});
					VolleyManager.getInstance(activity.getApplicationContext()).addToRequestQueue(request);
				}
			}
		});
		activity.findViewById(ResourceUtils.getViewId(activity, "btn_bind")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(mobileInput.getText().toString().trim()))
					Toast.makeText(activity, "手机号不能为空", Toast.LENGTH_SHORT).show();
				else if (TextUtils.isEmpty(smsCodeInput.getText().toString().trim()))
					Toast.makeText(activity, "请输入短信码", Toast.LENGTH_SHORT).show();
				else if (!CommonUtils.isNetworkAvailable(activity))
					Toast.makeText(activity, "网络不给力哦", Toast.LENGTH_SHORT).show();
				else {
					// First asks the server whether the number is already bound. bindMobile runs
					// only from this reply or from the confirm dialog.
					HeaderStringRequest request = new HeaderStringRequest(Request.Method.GET, "https://portal.example//api/user/getBindUserApi?mobile=" + mobileInput.getText().toString().trim(), new Response.Listener<String>() {
						@Override
						public void onResponse(String s) {
							// A non-empty answer means the number is already bound to another account
							if (!TextUtils.isEmpty(s))
								new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert).setTitle("手机号已被绑定，是否改绑该账号?").setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										// Confirming goes on to bind the number. The negative
										// button has no listener, so cancelling just closes the
										// dialog.
										bindMobile();
									}
								}).show();
							else
								bindMobile();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							Toast.makeText(activity, "绑定手机失败", Toast.LENGTH_SHORT).show();
						}
					});
					VolleyManager.getInstance(activity.getApplicationContext()).addToRequestQueue(request);
				}
			}
		});
		// Sizes the window to half of QYMainActivity.screenWidth, with the height wrapping the
		// content. For example, a width of 1080 gives 540 pixels.
		activity.getWindow().setLayout((int) (QYMainActivity.screenWidth * 0.5), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onResume() {
	}

	/**
	 * Posts the number and SMS code as form fields to the bind endpoint, whose URL joins the
	 * stored query string with CommonUtils.getUserQuery. On code 1 it shows the msg, opens the
	 * user center and finishes; otherwise it only shows the msg.
	 */
	private void bindMobile() {
		HeaderStringRequest request = new HeaderStringRequest(
				Request.Method.POST,
				"https://portal.example//user/user/bindapi?" + queryString + CommonUtils.getUserQuery(activity),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						try {
							JSONObject json = new JSONObject(s);
							if (json.optInt("code", 0) == 1) {
								Toast.makeText(activity, json.optString("msg"), Toast.LENGTH_SHORT).show();
								CommonUtils.startMainActivity(activity, "UserCenterActivity");
								activity.finish();
							} else
								Toast.makeText(activity, json.optString("msg"), Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							Toast.makeText(activity, "绑定手机失败", Toast.LENGTH_SHORT).show();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Toast.makeText(activity, "绑定手机失败", Toast.LENGTH_SHORT).show();
					}
				}
		) {
			// Volley reads these params when it builds the POST body, so the fields are read from
			// the inputs at send time, not when bindMobile was called.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("mobile", mobileInput.getText().toString().trim());
				params.put("sms", smsCodeInput.getText().toString().trim());
				return params;
			}
		};
		VolleyManager.getInstance(activity.getApplicationContext()).addToRequestQueue(request);
	}

	// Ticks once per second until the resend button is enabled again
	private synchronized void startCountdown() {
		// Each tick uses a new one-shot Timer scheduled 1000 ms ahead instead of a repeating
		// schedule. The next tick is started only from the UI thread, after the label has been
		// updated.
		final Timer timer = new Timer();
		countdownTimer = timer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The Timer has no other tasks, so cancelling it inside run ends its background
				// thread once this tick fires.
				timer.cancel();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The counter changes only on the UI thread. Starting at 30, the 29th tick
						// shows 1 and the 30th reaches 0, so the button comes back after about 30
						// seconds and the counter is reset for the next request.
						countdownSeconds--;
						if (countdownSeconds > 0) {
							sendSmsButton.setText(countdownSeconds + "秒后重新获取");
							startCountdown();
						} else {
							sendSmsButton.setEnabled(true);
							sendSmsButton.setText("获取");
							countdownSeconds = 30;
						}
					}
				});
			}
		}, 1000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for the back key, the usual sign that the key was consumed, so only the
		// on-screen back button leaves this page.
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	@Override
	public void onDestroy() {
		// Each tick replaces countdownTimer, so cancelling it stops the pending tick and no
		// further label updates are scheduled.
		if (countdownTimer != null)
			countdownTimer.cancel();
	}
}
