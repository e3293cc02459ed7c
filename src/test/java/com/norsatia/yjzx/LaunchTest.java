/*
 * Starts the game through the test base, checks that the static SDK interface is the SDK_QYSDK
 * implementation, and checks that DoInit returns an empty string and reports success with JsonStr
 * "1".
 */
package com.norsatia.yjzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class LaunchTest extends GameTestBase {

    @Test
    public void launcherOpensGameWhoseSdkInitSucceeds() throws Exception {
        MainActivity main = startGame();
        assertTrue(MainActivity.sdkInterface instanceof SDK_QYSDK);

        assertEquals("", main.ExecCmd("DoInit", ""));

        JSONObject init = new JSONObject(lastCallback("DoInit"));
        assertEquals("true", init.getString("IsSuccess"));
        assertEquals("1", init.getString("JsonStr"));
    }
}
