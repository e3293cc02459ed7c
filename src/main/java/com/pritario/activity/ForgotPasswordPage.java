/*
 * Drives a password-reset screen in two steps: a POST asks the server to send an SMS code for the
 * typed account, then a second POST submits the account, the code and a new password. init must
 * run before bindViews, because bindViews searches the layout that init installs, and both request
 * URLs append the queryString that init stores. After a code request succeeds, the send button is
 * disabled and startCountdown lowers countdownSeconds once per second on the UI thread until the
 * button is enabled again. Three text watchers keep the submit button enabled only while all three
 * fields hold non-blank text, and a successful reset returns to the login screen.
 */
package com.pritario.activity;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pritario.common.BaseActivity;
import com.pritario.interfaceListener.PageCallback;
import com.pritario.util.CommonUtils;
import com.pritario.util.HeaderStringRequest;
import com.pritario.util.KeyboardUtils;
import com.pritario.util.ResourceUtils;
import com.pritario.util.StringUtils;
import com.pritario.util.VolleyManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ForgotPasswordPage implements PageCallback{

	// 控件
	private EditText accountInput;
	private EditText smsInput;
	private TextView sendSmsButton;
	private EditText newPwdInput;
	private TextView submitButton;
	// 界面或逻辑相关
	private int countdownSeconds = 30;
	/**
	 * Holds the most recent one-shot timer made by startCountdown, so onDestroy can stop a pending
	 * tick from touching the views after teardown; each tick replaces it with a new timer.
	 */
	private Timer countdownTimer;
	// 上下文引用
	private Activity activity = null;
	/**
	 * Appended verbatim after the '?' in both request URLs; it stays null until init sets it.
	 */
	private String queryString = null;
	
	@Override
	public void init(Activity activity, String queryString) {
		this.activity = activity;
		this.queryString = queryString;
		activity.setContentView(ResourceUtils.getLayoutId(activity, "activity_forgot_pwd"));
	}

	@Override
	public void bindViews() {
		// View ids are resolved by name through ResourceUtils, so these lookups only work after
		// init has set the content view they search.
		accountInput = (EditText) activity.findViewById(ResourceUtils.getViewId(activity, "et_userAccount"));
		smsInput = (EditText) activity.findViewById(ResourceUtils.getViewId(activity, "et_smsCode"));
		sendSmsButton = (TextView) activity.findViewById(ResourceUtils.getViewId(activity, "tv_getSmsCode"));
		newPwdInput = (EditText) activity.findViewById(ResourceUtils.getViewId(activity, "et_newPassword"));
		submitButton = (TextView) activity.findViewById(ResourceUtils.getViewId(activity, "btn_submit"));

		// Back opens the login screen and finishes this activity rather than leaving it
		// underneath.
		activity.findViewById(ResourceUtils.getViewId(activity, "btn_back")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CommonUtils.startMainActivity(activity, "LoginActivity");
				activity.finish();
			}
		});
		
		sendSmsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A blank account stops here with a prompt: no request is sent and no countdown
				// starts.
				if(StringUtils.isBlank(accountInput.getText().toString())) {
					Toast.makeText(activity, "请输入账号", Toast.LENGTH_SHORT).show();
				} else {
					// With no network only a prompt is shown; the loading indicator is shown only
					// on the path that queues a request, and each listener of that request hides
					// it.
					if(CommonUtils.isNetworkAvailable(activity)) {
						((BaseActivity) activity).showLoading("正在发送验证码，请稍后");
						HeaderStringRequest stringRequest = new HeaderStringRequest(Request.Method.POST, "https://sdk.example/user/pub/getfpsms?" + queryString, 
								new Response.Listener<String>(){
									
									@Override
									public void onResponse(String response) {
										try {
											JSONObject object = new JSONObject(response);
											// optInt defaults to 0, so a missing code counts as
											// failure just like any value other than 1; the
											// server's msg is toasted in both cases.
											if(object.optInt("code", 0) == 1) {
												Toast.makeText(activity, object.optString("msg"), Toast.LENGTH_SHORT).show();
												// The label is set to the full count before the
												// first tick, because startCountdown's first update
												// only comes one second later.
												sendSmsButton.setEnabled(false);
												sendSmsButton.setText(countdownSeconds + "秒后重新获取");
												startCountdown();
												// 让短信输入框获取焦点，并弹出键盘
												smsInput.setFocusable(true);
												smsInput.setFocusableInTouchMode(true);
												smsInput.requestFocus();
												KeyboardUtils.showKeyboard(smsInput);
											} else {
												Toast.makeText(activity, object.optString("msg"), Toast.LENGTH_SHORT).show();
											}
										} catch (Exception e) {
											// Malformed JSON lands here; the catch does not
											// return, so hideLoading below still runs.
											Toast.makeText(activity, "获取验证码失败", Toast.LENGTH_SHORT).show();
										}
										((BaseActivity) activity).hideLoading();
									}
						}, new Response.ErrorListener() {
							
							@Override
							public void onErrorResponse(VolleyError error) {
								// Network and HTTP errors reported by Volley end here and must
								// also hide the loading indicator.
								Toast.makeText(activity, "获取验证码失败", Toast.LENGTH_SHORT).show();
								((BaseActivity) activity).hideLoading();
							}
						}){
							@Override
							protected Map<String, String> getParams() throws AuthFailureError {
								Map<String, String> params = new HashMap<String, String>(); 
								// The account is trimmed before sending, and the type value is
								// fixed.
								params.put("username", accountInput.getText().toString().trim());
								params.put("type", "2");
								return params;
							}
						};
						// The request goes on the shared queue obtained through the application
						// context, not the activity.
						VolleyManager.getInstance(activity.getApplicationContext()).addToRequestQueue(stringRequest);
					} else {
						Toast.makeText(activity, "网络不给力哦", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Submit does no field checks of its own; it relies on updateSubmitState keeping
				// the button disabled until all three fields are non-blank.
				if(CommonUtils.isNetworkAvailable(activity)) {
					((BaseActivity) activity).showLoading("正在重设密码，请稍后");
					HeaderStringRequest stringRequest = new HeaderStringRequest(Request.Method.POST, "https://sdk.example/user/pub/resetpwdapi?" + queryString, 
							new Response.Listener<String>(){
								
								@Override
								public void onResponse(String response) {
									try {
										JSONObject object = new JSONObject(response);
										// Only code 1 leaves the page, by opening the login screen
										// and finishing; any other code keeps the user here to
										// retry.
										if(object.optInt("code", 0) == 1) {
											Toast.makeText(activity, object.optString("msg"), Toast.LENGTH_SHORT).show();
											CommonUtils.startMainActivity(activity, "LoginActivity");
											activity.finish();
										} else {
											Toast.makeText(activity, object.optString("msg"), Toast.LENGTH_SHORT).show();
										}
									} catch (Exception e) {
										Toast.makeText(activity, "重设密码失败", Toast.LENGTH_SHORT).show();
									}
									((BaseActivity) activity).hideLoading();
								}
					}, new Response.ErrorListener() {
						
						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(activity, "重设密码失败", Toast.LENGTH_SHORT).show();
							((BaseActivity) activity).hideLoading();
						}
					}){
						@Override
						protected Map<String, String> getParams() throws AuthFailureError {
							Map<String, String> params = new HashMap<String, String>(); 
							// Only the password is trimmed; the account and the SMS code are sent
							// exactly as typed, unlike the trimmed account in the code request.
							params.put("username", accountInput.getText().toString());
							params.put("sms", smsInput.getText().toString());
							params.put("password", newPwdInput.getText().toString().trim());
							params.put("type", "2");
							return params;
						}
					};
					VolleyManager.getInstance(activity.getApplicationContext()).addToRequestQueue(stringRequest);
				} else {
					Toast.makeText(activity, "网络不给力哦", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Each field's watcher recomputes the state from all three fields, so the order of edits
		// does not matter.
		accountInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {}
			
			@Override
			public void beforeTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {}
			
			@Override
			public void afterTextChanged(Editable edit) {
				updateSubmitState();
			}
		});

		smsInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {}
			
			@Override
			public void beforeTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {}
			
			@Override
			public void afterTextChanged(Editable edit) {
				updateSubmitState();
			}
		});

		newPwdInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {}
			
			@Override
			public void beforeTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {}
			
			@Override
			public void afterTextChanged(Editable edit) {
				updateSubmitState();
			}
		});
	}

	@Override
	public void onResume() {}

	/**
	 * Judges each field with StringUtils.isBlank; for example, a filled account and code with an
	 * empty password keep submit disabled.
	 */
	private void updateSubmitState() {
		if(!StringUtils.isBlank(accountInput.getText().toString()) 
				&& !StringUtils.isBlank(smsInput.getText().toString())
				&& !StringUtils.isBlank(newPwdInput.getText().toString())) {
			submitButton.setEnabled(true);
		} else {
			submitButton.setEnabled(false);
		}
	}
	
	/**
	 * Each call schedules exactly one tick on a new Timer, and each tick calls this method again
	 * while the count is above zero; a cycle starting at 30 therefore makes 30 timers one after
	 * another and re-enables the button about 30 seconds later.
	 */
	private synchronized void startCountdown() {
		final Timer timer = new Timer();
		countdownTimer = timer;
		TimerTask timerTask = new TimerTask(){
			@Override
			public void run() {
				// This timer has no further task after its single run, so cancelling it here ends
				// its background thread.
				timer.cancel();
				// TimerTask runs on the timer's own thread, so the counter and view updates are
				// posted to the UI thread.
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The decrement comes before the test: the first tick shows 29, and the
						// tick that reaches 0 re-enables the button and resets the count to 30 for
						// the next request.
						countdownSeconds--;
						if(countdownSeconds > 0) {
							sendSmsButton.setText(countdownSeconds + "秒后重新获取");
							startCountdown();
						} else {
							sendSmsButton.setEnabled(true);
							sendSmsButton.setText("获取验证码");
							countdownSeconds = 30;
						}
					}
				});
			}
		};
		// There is a delay of 1000 ms and no repeat period, so this timer fires once.
		timer.schedule(timerTask, 1000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true only for the back key and false for every other key.
		return keyCode == KeyEvent.KEYCODE_BACK;
	}
	
	@Override
	public void onDestroy() {
		// Only the latest timer can still be pending, because each earlier timer cancelled itself
		// when it fired.
		if(countdownTimer != null)
			countdownTimer.cancel();
	}
}
