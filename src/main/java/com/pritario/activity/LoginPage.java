/*
 * Runs the account-and-password login screen: it fills the fields from the most recent saved user,
 * offers a drop-down of saved accounts, and POSTs the credentials, handing a successful response
 * to CommonUtils.saveUserAndRelaunch. init registers the page on EventBus, sets the layout,
 * requests storage and phone-state permissions and builds the arrow animations; bindViews then
 * wires the views, and onResume loads the latest saved user and refreshes the login button.
 * Deleting a saved account takes two EventBus events with code 10001: the first opens a confirm
 * dialog, the second removes the user and reloads the fields. onDestroy unregisters, so the
 * subscription lasts from init to onDestroy.
 */
package com.pritario.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pritario.account.UserAccountAdapter;
import com.pritario.bean.UserItem;
import com.pritario.common.BaseActivity;
import com.pritario.common.MessageEvent;
import com.pritario.common.UserHistoryStore;
import com.pritario.dialog.AccountDeleteDialog;
import com.pritario.interfaceListener.PageCallback;
import com.pritario.interfaceListener.PermissionCallback;
import com.pritario.login.LoginManager;
import com.pritario.util.CommonUtils;
import com.pritario.util.HeaderStringRequest;
import com.pritario.util.ResourceUtils;
import com.pritario.util.StringUtils;
import com.pritario.util.VolleyManager;
import com.pritario.view.AgreementDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class LoginPage implements PageCallback{

	// 控件
	private EditText accountInput;
	private EditText passwordInput;
	private TextView loginButton;
	private ImageView accountSelectIcon;
	// 界面或逻辑相关
	private PopupWindow accountPopup;
	/**
	 * showAnim turns the arrow from 0 to 180 degrees when the list opens, and hideAnim turns it
	 * from 180 to 360 when the list closes.
	 */
	private RotateAnimation showAnim, hideAnim;
	/**
	 * Set in onResume to the latest saved user, or null if none is stored.
	 */
	private UserItem currentUser;
	// 上下文引用
	private Activity activity = null;
	private String queryString = null;
	
	// 处理账号列表删除事件
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent event) {
		
		// Only code 10001 is handled, and dataOne selects the step: 0 closes the list and opens a
		// delete dialog built from dataTwo as a string and dataThree as an int, while 1 removes
		// the saved user at the int in dataTwo; ThreadMode.MAIN delivers both on the UI thread, so
		// views can be touched.
		if(event.getCode() == 10001) {
			switch ((int) event.getDataOne()) {
			case 0:
				// The popup is null until the drop-down has been opened once.
				if (accountPopup != null) {
					accountPopup.dismiss();
				}
				new AccountDeleteDialog(activity, (String) event.getDataTwo(), (int) event.getDataThree()).
					toggle(activity.getWindow().getDecorView());
				break;
			case 1:
				UserHistoryStore.getInstance(activity).removeUser((int) event.getDataTwo());
				// The fields are cleared before onResume so they stay empty when no saved user
				// remains; otherwise onResume refills them with the new latest user.
				accountInput.setText("");
				passwordInput.setText("");
				onResume();
				break;
			}
		}
	}

	@Override
	public void init(Activity activity, String queryString) {
		this.activity = activity;
		this.queryString = queryString;
		// Registering here lets delete events reach the page from the start, and the unregister in
		// onDestroy must match it.
		EventBus.getDefault().register(this);
		activity.setContentView(ResourceUtils.getLayoutId(activity, "activity_login"));
		((BaseActivity)activity).requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"}, new PermissionCallback() {
			
			// Neither permission outcome changes this page's flow.
			@Override
			public void onPermissionsGranted() {}
			
			@Override
			public void onPermissionsDenied(List<String> denidePermissions) {}
		});
		// The animations are built before bindViews, so the click handlers below find them already
		// set.
		initAnimations();
	}

	@Override
	public void bindViews() {
		accountInput = (EditText) activity.findViewById(ResourceUtils.getViewId(activity, "et_userAccount"));
		passwordInput = (EditText) activity.findViewById(ResourceUtils.getViewId(activity, "et_password"));
		loginButton = (TextView) activity.findViewById(ResourceUtils.getViewId(activity, "btn_login"));
		accountSelectIcon = (ImageView) activity.findViewById(ResourceUtils.getViewId(activity, "iv_selectUserAccount"));

		activity.findViewById(ResourceUtils.getViewId(activity, "btn_back")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CommonUtils.startMainActivity(activity, "FastLoginActivity");
				activity.finish();
			}
		});
		
		accountSelectIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The list is read fresh on every click; with a null or empty list the click does
				// nothing.
				final List<UserItem> users = UserHistoryStore.getInstance(activity).getAllUsers();
				if(users != null && users.size() > 0) {
					if (showAnim != null) {
						accountSelectIcon.startAnimation(showAnim);
					}
					ListView selectList = new ListView(activity);
					selectList.setBackgroundColor(Color.parseColor("#fafafa"));
					selectList.setDivider(new ColorDrawable(Color.parseColor("#dcdcdc")));
					selectList.setDividerHeight(1);
					selectList.setAdapter(new UserAccountAdapter(activity, ResourceUtils.getLayoutId(activity, "select_item"), users));
					// The popup takes the account row's current width, and the true flag makes the
					// popup focusable.
					accountPopup = new PopupWindow(
							selectList, 
							activity.findViewById(ResourceUtils.getViewId(activity, "lin_account")).getWidth(), 
							LayoutParams.WRAP_CONTENT, 
							true);
					accountPopup.setOutsideTouchable(true);
					accountPopup.setBackgroundDrawable(new BitmapDrawable());
					accountPopup.showAsDropDown(activity.findViewById(ResourceUtils.getViewId(activity, "tv_divider")));
					selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Picking an entry fills both fields from the saved user at that
							// position and moves the cursor to the end of the name; the text
							// watchers then update the login button.
							accountInput.setText(users.get(position).username);
							accountInput.setSelection(accountInput.getText().length());
							passwordInput.setText(users.get(position).pwd);
							accountPopup.dismiss();
						}
					});
					// Every dismissal turns the arrow back, whether it comes from a pick, an
					// outside touch or a delete event.
					accountPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
						
						@Override
						public void onDismiss() {
							if (hideAnim != null) {
								accountSelectIcon.startAnimation(hideAnim);
							}
						}
					});
				}
			}
		});
		
		TextView forgotButton = (TextView) activity.findViewById(ResourceUtils.getViewId(activity, "btn_forgotPsd"));
		// The link text is rendered underlined through HTML.
		forgotButton.setText(Html.fromHtml("<u>忘记密码?</u>"));
		forgotButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CommonUtils.startMainActivity(activity, "ForgotPwdActivity");
				activity.finish();
			}
		});
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each outcome other than success reports its message to LoginManager, including
				// the no-network case; success goes straight to saveUserAndRelaunch.
				if(CommonUtils.isNetworkAvailable(activity)) {
					((BaseActivity) activity).showLoading("正在登录，请稍后");
					HeaderStringRequest stringRequest = new HeaderStringRequest(Request.Method.POST, "https://sdk.example/user/pub/accountpwdapi?" + queryString, 
							new Response.Listener<String>(){
								
								@Override
								public void onResponse(String response) {
									try {
										JSONObject object = new JSONObject(response);
										if(object.optInt("code", 0) == 1) {
											// Saves the trimmed password that was sent, together
											// with the data object as a JSON string; if data is
											// absent, optJSONObject returns null, toString throws,
											// and the catch treats it as a login failure.
											CommonUtils.saveUserAndRelaunch(activity, passwordInput.getText().toString().trim(), object.optJSONObject("data").toString());
										} else {
											Toast.makeText(activity, object.optString("msg"), Toast.LENGTH_SHORT).show();
											LoginManager.getInstance().notifyLoginError(object.optString("msg"));
										}
									} catch (Exception e) {
										Toast.makeText(activity, "登录失败", Toast.LENGTH_SHORT).show();
										LoginManager.getInstance().notifyLoginError("登录失败");
									}
									((BaseActivity) activity).hideLoading();
								}
					}, new Response.ErrorListener() {
						
						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(activity, "登录失败", Toast.LENGTH_SHORT).show();
							((BaseActivity) activity).hideLoading();
							LoginManager.getInstance().notifyLoginError("登录失败");
						}
					}){
						@Override
						protected Map<String, String> getParams() throws AuthFailureError {
							Map<String, String> params = new HashMap<String, String>(); 
							// Both values are trimmed before they are sent.
							params.put("username", accountInput.getText().toString().trim());
			                params.put("password", passwordInput.getText().toString().trim());
							return params;
						}
					};
					VolleyManager.getInstance(activity.getApplicationContext()).addToRequestQueue(stringRequest);
				} else {
					Toast.makeText(activity, "网络不给力哦", Toast.LENGTH_SHORT).show();
					LoginManager.getInstance().notifyLoginError("网络不给力哦");
				}
			}
		});
		
		// Opens the agreement dialog over this page without finishing it.
		activity.findViewById(ResourceUtils.getViewId(activity, "tv_procotol")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AgreementDialog(activity).show();
			}
		});
		
		// Each watcher reruns updateLoginButton, which needs both fields non-blank.
		accountInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {}
			
			@Override
			public void beforeTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {}
			
			@Override
			public void afterTextChanged(Editable edit) {
				updateLoginButton();
			}
		});

		passwordInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {}
			
			@Override
			public void beforeTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {}
			
			@Override
			public void afterTextChanged(Editable edit) {
				updateLoginButton();
			}
		});
	}

	@Override
	public void onResume() {
		// Rereads the latest saved user on every call, including the call made after a deletion.
		currentUser = UserHistoryStore.getInstance(activity).getLatestUser();
		if(currentUser != null) {
			accountInput.setText(currentUser.username);
			accountInput.setSelection(accountInput.getText().toString().length());
			passwordInput.setText(currentUser.pwd);
		} else {
			// With no saved user the drop-down icon is hidden; clearAnimation drops any rotation
			// kept by setFillAfter.
			accountSelectIcon.clearAnimation();
			accountSelectIcon.invalidate();
			accountSelectIcon.setVisibility(View.INVISIBLE);
		}
		// Called explicitly because the branch above may set no text at all, which leaves the
		// watchers silent.
		updateLoginButton();
	}
	
	private void initAnimations() {
		// Both animations rotate about the icon's centre (0.5, 0.5 relative to itself);
		// setFillAfter keeps the end angle, so the arrow stays flipped while the list is open.
		showAnim = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		showAnim.setDuration(300);
		showAnim.setFillAfter(true);
		hideAnim = new RotateAnimation(180f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		hideAnim.setDuration(200);
		hideAnim.setFillAfter(true);
	}
	
	/**
	 * Enabled only when both the account and the password are non-blank by StringUtils.isBlank.
	 */
	private void updateLoginButton() {
		if(!StringUtils.isBlank(accountInput.getText().toString()) && !StringUtils.isBlank(passwordInput.getText().toString())) {
			loginButton.setEnabled(true);
		} else {
			loginButton.setEnabled(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for the back key only when no latest user info is stored, judged by
		// isBlank; with a saved user, or for any other key, it returns false.
		return keyCode == KeyEvent.KEYCODE_BACK && StringUtils.isBlank(UserHistoryStore.getInstance(activity).getLatestUserInfo());
	}
	
	@Override
	public void onDestroy() {
		// Unregistering comes first so no delete event arrives during teardown, and then any open
		// list is closed.
		EventBus.getDefault().unregister(this);
		if (accountPopup != null) {
			accountPopup.dismiss();
		}
	}
}
