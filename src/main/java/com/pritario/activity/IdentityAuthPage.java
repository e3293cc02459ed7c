/*
 * Shows a form for a name and an ID number, checks that both are non-blank after trimming, and
 * POSTs them to an identity-check endpoint, returning to the user center on success. init stores
 * the activity and the query string and sets the layout; bindViews then finds the inputs, wires
 * the back and OK buttons, and narrows the window to half of QYMainActivity.screenWidth. No
 * loading indicator is shown while the request is pending.
 */
package com.pritario.activity;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pritario.interfaceListener.PageCallback;
import com.pritario.util.CommonUtils;
import com.pritario.util.HeaderStringRequest;
import com.pritario.util.ResourceUtils;
import com.pritario.util.VolleyManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IdentityAuthPage implements PageCallback{
	
	// 控件
	private EditText nameInput;
	private EditText idInput;
	// 上下文引用
	private Activity activity = null;
	/**
	 * Forms the start of the request query, with CommonUtils.getUserQuery appended directly after
	 * it.
	 */
	private String queryString = null;

	@Override
	public void init(Activity activity, String queryString) {
		this.activity = activity;
		this.queryString = queryString;
		activity.setContentView(ResourceUtils.getLayoutId(activity, "activity_idauth"));
	}

	@Override
	public void bindViews() {
		nameInput = (EditText) activity.findViewById(ResourceUtils.getViewId(activity, "et_name"));
		idInput = (EditText) activity.findViewById(ResourceUtils.getViewId(activity, "et_id"));
		
		activity.findViewById(ResourceUtils.getViewId(activity, "btn_back")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CommonUtils.startMainActivity(activity, "UserCenterActivity");
				activity.finish();
			}
		});
		
		activity.findViewById(ResourceUtils.getViewId(activity, "btn_ok")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checks run in order and stop at the first blank field, so an empty name is
				// reported even when the ID is also empty.
				if(TextUtils.isEmpty(nameInput.getText().toString().trim())) {
					Toast.makeText(activity, "姓名不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				if(TextUtils.isEmpty(idInput.getText().toString().trim())) {
					Toast.makeText(activity, "身份证号不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				if(CommonUtils.isNetworkAvailable(activity)) {
					// queryString and the user query are joined with no separator added here.
					HeaderStringRequest stringRequest = new HeaderStringRequest(Request.Method.POST, "https://sdk.example//user/user/idauthapi?" + queryString + CommonUtils.getUserQuery(activity), 
							new Response.Listener<String>(){
								
								@Override
								public void onResponse(String response) {
									try {
										JSONObject object = new JSONObject(response);
										// optInt defaults to 0, so a missing code fails like any
										// value other than 1, and the form stays open with the
										// server's msg shown.
										if(object.optInt("code", 0) == 1) {
											Toast.makeText(activity, object.optString("msg"), Toast.LENGTH_SHORT).show();
											CommonUtils.startMainActivity(activity, "UserCenterActivity");
											activity.finish();
										} else {
											Toast.makeText(activity, object.optString("msg"), Toast.LENGTH_SHORT).show();
										}
									} catch (Exception e) {
										Toast.makeText(activity, "实名认证失败", Toast.LENGTH_SHORT).show();
									}
								}
					}, new Response.ErrorListener() {
						
						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(activity, "实名认证失败", Toast.LENGTH_SHORT).show();
						}
					}){
						@Override
						protected Map<String, String> getParams() throws AuthFailureError {
							Map<String, String> params = new HashMap<String, String>(); 
							// The values are trimmed the same way as in the checks above, under
							// the bracketed keys extend[name] and extend[id].
							params.put("extend[name]", nameInput.getText().toString().trim());
							params.put("extend[id]", idInput.getText().toString().trim());
							return params;
						}
					};
					VolleyManager.getInstance(activity.getApplicationContext()).addToRequestQueue(stringRequest);
				} else {
					Toast.makeText(activity, "网络不给力哦", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// The width is half the stored screen width truncated to int, so 1080 px gives 540, and
		// the height wraps the content.
		activity.getWindow().setLayout((int)(QYMainActivity.screenWidth * 0.5), WindowManager.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onResume() {}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true only for the back key and false for every other key.
		return keyCode == KeyEvent.KEYCODE_BACK;
	}
	
	@Override
	public void onDestroy() {}
}
