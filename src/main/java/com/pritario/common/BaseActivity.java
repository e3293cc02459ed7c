/*
 * Base activity that other screens extend for shared behaviour. It asks for runtime permissions in
 * one batch and reports the outcome through a PermissionCallback. It also shows and hides a
 * loading dialog that it reuses, and hides the soft keyboard when a touch lands outside the
 * focused EditText. On each resume and pause it reports to the TeaAgent and GDTAction analytics
 * calls.
 */
package com.pritario.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.qq.gdt.action.GDTAction;
import com.pritario.interfaceListener.PermissionCallback;
import com.pritario.view.LoadingDialog;
import com.ss.android.common.applog.TeaAgent;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity {

    /**
     * Set by requestPermissions and read in onRequestPermissionsResult, so it always holds the
     * callback of the most recent request.
     */
    private PermissionCallback permissionCallback;

    /**
     * Created lazily on the first showLoading and reused for every later call.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Only permissions not yet granted are requested; if the list ends up empty,
     * onPermissionsGranted runs at once and no system dialog appears.
     */
    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        this.permissionCallback = callback;
        List<String> permissionList = new ArrayList<>();

        for (String permission : permissions) {
            //判断权限是否已经授予,没有授予的权限加入申请列表
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        //判断申请列表是否为空
        if (!permissionList.isEmpty()) {
            // Request code 100 is what onRequestPermissionsResult switches on to match this result
            // to the request.
            ActivityCompat.requestPermissions(BaseActivity.this, permissionList.toArray(new String[permissionList.size()]), 100);
        } else {
            //如果申请的权限已经全部授予,就执行下一步
            permissionCallback.onPermissionsGranted();
        }
    }

    /**
     * Results for any other request code are passed to super and not reported to the callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100:
                // An empty result array, as when the request is interrupted, fires neither
                // callback.
                if (grantResults.length > 0) {
                    List<String> deniedPermissions = new ArrayList<>();
                    // permissions and grantResults line up by index, so each denied entry gives
                    // the name of the matching permission.
                    for (int i = 0; i < grantResults.length; i++) {
                        int grantResult = grantResults[i];
                        String permission = permissions[i];
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            //被拒绝的权限加入失败列表中
                            deniedPermissions.add(permission);
                        }
                    }
                    if (deniedPermissions.isEmpty()) {
                        //授予的权限都成功
                        permissionCallback.onPermissionsGranted();
                    } else {
                        permissionCallback.onPermissionsDenied(deniedPermissions);
                    }
                }
                break;
        }
    }

    //显示加载框  默认点击屏幕不消失，不可返回键关闭
    public void showLoading(String msg) {
        // A single dialog instance is kept so repeated calls update its message instead of
        // stacking new dialogs.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.setMessage(msg);
        // Turning off cancelling means the back key cannot close it, so hideLoading is the only
        // way the dialog goes away.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    //隐藏加载框
    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }


    //判断点击位置是否在输入框外,是则需要隐藏软键盘
    public boolean shouldHideKeyboard(View v, MotionEvent event) {
        // Only an EditText with focus counts; a null or non-EditText view returns false, so the
        // keyboard stays as it is.
        if (v != null && (v instanceof EditText)) {
            int[] location = {0, 0};

            //获取输入框当前的location位置
            v.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // Strict comparisons treat a touch on the border as outside. Example: an EditText at
            // (100,200) that is 300x50 covers x 100–400 and y 200–250, so a touch at (50,220)
            // returns true.
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }

        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The keyboard check runs only on ACTION_DOWN, once per gesture, before the event goes on
        // through the normal activity dispatch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (shouldHideKeyboard(v, ev)) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    // v is non-null here because shouldHideKeyboard returns true only for a
                    // non-null EditText.
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // Every event other than ACTION_DOWN skips super.dispatchTouchEvent: it goes to the window
        // first and falls back to onTouchEvent only if no view consumed it.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);

    }

    @Override
    protected void onResume() {
        // GDTAction logs START_APP on every resume, not only on the first launch.
        super.onResume();
        //字节统计SDK
        TeaAgent.onResume(this);
        //gdt
        GDTAction.logAction("START_APP");
    }

    @Override
    protected void onPause() {
        // TeaAgent.onPause mirrors the onResume call so the analytics agent sees matching session
        // start and end.
        super.onPause();
        //字节统计SDK
        TeaAgent.onPause(this);
    }
}
