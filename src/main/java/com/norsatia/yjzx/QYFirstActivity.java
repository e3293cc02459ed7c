package com.norsatia.yjzx;

import android.app.Activity;
import android.content.Intent;

public class QYFirstActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();

        String _platformSDK = ToolActivity.GetAppConfig(this, "platformSDK", "platformSDK_None");
        ToolActivity.Logger("platform:"+_platformSDK);

        Intent mIntent = null;
        // Both branches open MainActivity, so a missing or unknown platformSDK still launches the
        // game.
        switch(_platformSDK)
        {
            case "platformSDK_QYSDK":
                mIntent = new Intent(this, MainActivity.class);
                break;

            default:
                mIntent = new Intent(this, MainActivity.class);
                break;
        }

        startActivity(mIntent);
        //没有动画跳转
        overridePendingTransition(0, 0);
        // Finished so that Back from MainActivity does not return to this launcher screen.
        this.finish();
    }
}
