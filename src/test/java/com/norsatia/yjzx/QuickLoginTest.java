/*
 * Tests the fast-login page. oneTap grants permissions, sets a SIM operator, opens
 * FastLoginActivity, taps the one-tap entry and waits until Robolectric's SmsManager shadow
 * records the sent SMS. Tests then either deliver that text to the stub server as if from a phone,
 * or leave it unanswered and let the page give up. The other tests cover denied permissions and
 * the page's buttons.
 */
package com.norsatia.yjzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.pritario.activity.QYMainActivity;
import com.pritario.bean.UserItem;
import com.pritario.common.UserHistoryStore;
import com.pritario.view.AgreementDialog;
import com.pritario.view.LoadingDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

/** The quick-login page: one-tap entry by SMS, and its buttons. */
public class QuickLoginTest extends GameTestBase {

    private TextSmsParams oneTap() throws Exception {
        grantPermissions();
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Sets the SIM operator code the one-tap path sees; the SMS destination asserted in the
        // first test comes with this setting.
        shadowOf(tm).setSimOperator("46001");
        startGame();
        QYMainActivity page = openPage("FastLoginActivity");
        click(page, "lin_fastEnter");
        ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
        waitFor(() -> sms.getLastSentTextMessageParams() != null);
        return sms.getLastSentTextMessageParams();
    }

    @Test
    public void oneTapSendsSmsToOperatorGatewayAndRegistersThePhone() throws Exception {
        TextSmsParams sent = oneTap();
        assertEquals("1069000002", sent.getDestinationAddress());
        // The stub server takes the SMS text as sent from this number and creates that account,
        // which the app then logs into under the number as username.
        server.deliverSms("13800000000", sent.getText());

        waitFor(() -> lastCallback("Login") != null);
        JSONObject login = new JSONObject(lastCallback("Login"));
        assertEquals("true", login.getString("IsSuccess"));
        assertEquals("13800000000", new JSONObject(login.getString("JsonStr")).getString("username"));
        assertNotNull(server.user("13800000000"));
        UserItem stored = UserHistoryStore.getInstance(RuntimeEnvironment.getApplication()).getLatestUser();
        assertEquals("13800000000", stored.username);
        assertTrue(stored.pwd, stored.pwd.length() >= 8); // the password the app makes for the new account
    }

    @Test
    public void deniedPhonePermissionsHideTheLoading() throws Exception {
        startGame();
        QYMainActivity page = openPage("FastLoginActivity");
        click(page, "lin_fastEnter");
        // The tap shows a LoadingDialog before the permission request is answered.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog);
        waitFor(() -> shadowOf(page).getLastRequestedPermission() != null);
        // Feeds back both requested permissions as denied; the loading dialog must then be
        // dismissed.
        page.onRequestPermissionsResult(100, shadowOf(page).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(loading.isShowing());
    }

    @Test
    public void noAnswerWithinThePollingWindowOpensRegister() throws Exception {
        // The SMS goes out but the server never receives it, so when the page stops waiting it
        // opens the register page.
        oneTap();
        nextPage("RegisterActivity");
    }

    @Test
    public void buttonsOpenLoginRegisterAndAgreement() throws Exception {
        startGame();
        // Each button is clicked on a freshly opened page, because a click leaves the page it was
        // on.
        click(openPage("FastLoginActivity"), "btn_login");
        nextPage("LoginActivity");
        click(openPage("FastLoginActivity"), "btn_register");
        nextPage("RegisterActivity");
        QYMainActivity page = openPage("FastLoginActivity");
        click(page, "tv_procotol");
        assertTrue(ShadowDialog.getLatestDialog() instanceof AgreementDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
