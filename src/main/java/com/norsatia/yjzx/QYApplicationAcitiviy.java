/*
 * Application subclass that runs the base SDK application setup, then loads the GCloudVoice native
 * library.
 */
package com.norsatia.yjzx;

import com.pritario.QYSDKApplication;

public class QYApplicationAcitiviy extends QYSDKApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        System.loadLibrary("GCloudVoice");
    }
}
