package com.pritario.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceUtils {

    /**
     * The device id as a query part; throws without the phone permission.
     */
    public static String getImeiQuery(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return "&imei=" + tm.getDeviceId();
    }
}
