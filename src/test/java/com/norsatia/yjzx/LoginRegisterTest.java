/*
 * Drives the SDK's login, register and forgot-password pages in QYMainActivity through the test
 * base's helpers. Each test may grant permissions, starts the game and opens a page by activity
 * name, then types into and clicks views by resource name. It then waits for the game's callback,
 * a toast or the next page. Account state lives in two places: the base's stub server (addUser,
 * smsSentTo) and, on the device, UserHistoryStore, whose latest user the tests read back to see
 * what a page saved. Callbacks arrive asynchronously, so every check of one comes after a waitFor
 * on it.
 */
package com.norsatia.yjzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritario.activity.QYMainActivity;
import com.pritario.bean.UserItem;
import com.pritario.common.ScreenImagePath;
import com.pritario.common.UserHistoryStore;
import com.pritario.util.ResourceUtils;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The login, register and forgot-password pages. */
public class LoginRegisterTest extends GameTestBase {

    /**
     * Reads the most recently stored account from the application's UserHistoryStore, which is
     * where a successful login or register leaves the password the tests compare.
     */
    private static UserItem storedUser() {
        return UserHistoryStore.getInstance(RuntimeEnvironment.getApplication()).getLatestUser();
    }

    /**
     * Grants permissions, starts the game and opens the login page, in that order, for the tests
     * that begin on that page.
     */
    private QYMainActivity loginPage() throws Exception {
        grantPermissions();
        startGame();
        return openPage("LoginActivity");
    }

    @Test
    public void loginStoresUserReportsItAndCloses() throws Exception {
        JSONObject user = server.addUser("player1", "secret1");
        QYMainActivity page = loginPage();
        // The login button stays disabled until both account and password have text; the two
        // checks cover the empty state and the account-only state.
        assertFalse(view(page, "btn_login").isEnabled());
        type(page, "et_userAccount", "player1");
        assertFalse(view(page, "btn_login").isEnabled());
        type(page, "et_password", "secret1");
        click(page, "btn_login");

        // The Login callback's JsonStr is itself user JSON, whose id must equal the one the stub
        // server gave the account.
        waitFor(() -> lastCallback("Login") != null);
        JSONObject login = new JSONObject(lastCallback("Login"));
        assertEquals("true", login.getString("IsSuccess"));
        assertEquals(user.getString("id"), new JSONObject(login.getString("JsonStr")).getString("id"));
        assertEquals("secret1", storedUser().pwd);
        assertTrue(page.isFinishing());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndReportsIt() throws Exception {
        server.addUser("player1", "secret1");
        QYMainActivity page = loginPage();
        type(page, "et_userAccount", "player1");
        type(page, "et_password", "wrong");
        click(page, "btn_login");

        // The server's error text reaches both the toast and the callback's JsonStr, and the page
        // stays open for another try.
        waitForToast("密码错误");
        waitFor(() -> lastCallback("Login") != null);
        assertEquals("{\"JsonStr\":\"密码错误\",\"IsSuccess\":\"false\"}", lastCallback("Login"));
        assertFalse(page.isFinishing());
    }

    @Test
    public void storedAccountsFillTheFieldsAndOneCanBeDeleted() throws Exception {
        // Signing in twice stores two accounts, and the page prefills the most recent one,
        // player2.
        signIn("player1", "secret1");
        signIn("player2", "secret2");
        QYMainActivity page = loginPage();
        assertEquals("player2", text(page, "et_userAccount"));

        click(page, "iv_selectUserAccount");
        // The account dropdown is a popup whose content is a ListView; row 1 is player1 because
        // rows run newest first, as row 0 shows below.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(null, 1, 1);
        assertEquals("player1", text(page, "et_userAccount"));
        assertEquals("secret1", text(page, "et_password"));

        click(page, "iv_selectUserAccount");
        list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Builds row 0 straight from the adapter to read its name and reach its delete icon.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("player2", ((TextView) row.findViewById(ResourceUtils.getViewId(page, "tv_userAccount"))).getText().toString());
        row.findViewById(ResourceUtils.getViewId(page, "iv_delUserAccount")).performClick();
        // An always-true wait lets the delete confirmation popup show before the test reads it.
        waitFor(() -> true);
        // The delete dialog: its buttons are the last row, "确定" last.
        ViewGroup dialog = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ViewGroup buttons = (ViewGroup) dialog.getChildAt(dialog.getChildCount() - 1);
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        // The delete finishes asynchronously; once one account remains, the latest stored user
        // must be player1.
        waitFor(() -> UserHistoryStore.getInstance(page).getAllUsers().size() == 1);
        assertEquals("player1", storedUser().username);
    }

    @Test
    public void forgotAndBackOpenTheirPages() throws Exception {
        QYMainActivity page = loginPage();
        // Forgot opens ForgotPwdActivity, and back on a fresh login page opens FastLoginActivity.
        click(page, "btn_forgotPsd");
        nextPage("ForgotPwdActivity");
        click(openPage("LoginActivity"), "btn_back");
        nextPage("FastLoginActivity");
    }

    @Test
    public void registerTakesRandomAccountStoresItAndKeepsScreenshot() throws Exception {
        grantPermissions();
        startGame();
        QYMainActivity page = openPage("RegisterActivity");
        // The register page fills in a generated account and password on its own, so the test
        // waits for the account text before reading both fields.
        waitFor(() -> !text(page, "et_userAccount").isEmpty());
        String username = text(page, "et_userAccount");
        String password = text(page, "et_password");
        assertTrue(username.startsWith("qy"));
        click(page, "btn_register");

        waitFor(() -> lastCallback("Login") != null);
        assertTrue(lastCallback("Login").contains("\"IsSuccess\":\"true\""));
        assertEquals(username, storedUser().username);
        assertEquals(password, storedUser().pwd);
        // A successful register also leaves exactly one screenshot in
        // ScreenImagePath.screenImageDir under external storage.
        File[] shots = new File(Environment.getExternalStorageDirectory(), ScreenImagePath.screenImageDir).listFiles();
        assertEquals(1, shots.length);
    }

    @Test
    public void registerWithTakenNameShowsServerMessage() throws Exception {
        server.addUser("player1", "secret1");
        startGame();
        QYMainActivity page = openPage("RegisterActivity");
        waitFor(() -> !text(page, "et_userAccount").isEmpty());
        // Replaces the generated account with one the server already holds, so the register is
        // refused with a toast and no Login callback is sent.
        type(page, "et_userAccount", "player1");
        click(page, "btn_register");
        waitForToast("该账号已被注册");
        assertEquals(null, lastCallback("Login"));
    }

    @Test
    public void forgotPasswordResetsWithTheSmsCode() throws Exception {
        server.addUser("player1", "secret1");
        QYMainActivity page = loginPage();
        page = openPage("ForgotPwdActivity");
        // Asking for a code with an empty account only shows a toast.
        click(page, "tv_getSmsCode");
        waitForToast("请输入账号");

        type(page, "et_userAccount", "player1");
        click(page, "tv_getSmsCode");
        QYMainActivity forgot = page;
        // Once a code is sent, the button shows a 30-second countdown and stays disabled.
        waitFor(() -> text(forgot, "tv_getSmsCode").equals("30秒后重新获取"));
        assertFalse(view(page, "tv_getSmsCode").isEnabled());

        // Picks a code that surely differs from the one sent: "1111" if the server sent "0000",
        // otherwise "0000".
        type(page, "et_smsCode", "0000".equals(server.smsSentTo("player1")) ? "1111" : "0000");
        type(page, "et_newPassword", "newpass");
        click(page, "btn_submit");
        waitForToast("验证码错误");

        // With the real code the reset returns to the login page, and the new password then logs
        // in.
        type(page, "et_smsCode", server.smsSentTo("player1"));
        click(page, "btn_submit");
        QYMainActivity login = nextPage("LoginActivity");
        type(login, "et_userAccount", "player1");
        type(login, "et_password", "newpass");
        click(login, "btn_login");
        waitFor(() -> lastCallback("Login") != null);
        assertTrue(lastCallback("Login").contains("\"IsSuccess\":\"true\""));
    }
}
