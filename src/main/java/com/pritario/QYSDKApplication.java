/*
 * Initialises two analytics SDKs at process start from values in sdkConfig.ini. TeaAgent starts
 * only when appName, channel and aid are all non-empty and aid is digits only, so Integer.parseInt
 * can read it; otherwise an error is logged and that SDK is skipped. GDTAction is initialised
 * regardless, with whatever userActionSetId and appSecretKey the config holds.
 */
package com.pritario;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.pritario.util.CommonUtils;
import com.qq.gdt.action.GDTAction;
import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.applog.TeaConfigBuilder;

public class QYSDKApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        String appName = CommonUtils.readSdkConfig(this, "appName");
        String channel = CommonUtils.readSdkConfig(this, "channel");
        String aid = CommonUtils.readSdkConfig(this, "aid");
        if (((TextUtils.isEmpty(appName) ||
                TextUtils.isEmpty(channel) ||
                TextUtils.isEmpty(aid))||(!TextUtils.isDigitsOnly(aid)))) {
            Log.e("qysdk", "请正确配置头条付费sdk的相关参数");
        } else {
            TeaAgent.init(TeaConfigBuilder.create(this)
                    .setAppName(appName)
                    .setChannel(channel)
                    .setAid(Integer.parseInt(aid))
                    .createTeaConfig());
        }
        GDTAction.init(this,
                CommonUtils.readSdkConfig(this, "userActionSetId"),
                CommonUtils.readSdkConfig(this, "appSecretKey"));
    }

}
