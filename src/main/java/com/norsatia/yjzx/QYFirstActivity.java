/*
 * Launcher activity that reads the platformSDK config value (default "platformSDK_None") and logs
 * it. On start it opens MainActivity with no transition animation, then finishes itself.
 */
package com.norsatia.yjzx;

import android.app.Activity;
import android.content.Intent;

public class QYFirstActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();

        String platformSDK = ToolActivity.GetAppConfig(this, "platformSDK", "platformSDK_None");
        ToolActivity.Logger("platform:"+platformSDK);

        Intent intent = null;
        switch(platformSDK)
        {
            case "platformSDK_QYSDK":
                intent = new Intent(this, MainActivity.class);
                break;

            // Both branches open MainActivity, so every platformSDK value leads to the same
            // screen.
            default:
                intent = new Intent(this, MainActivity.class);
                break;
        }

        startActivity(intent);
        //没有动画跳转
        overridePendingTransition(0, 0);
        this.finish();
    }
}
