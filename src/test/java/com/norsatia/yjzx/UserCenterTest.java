/*
 * Tests the user center and the pages it opens. Each test starts from a signed-in game through
 * signedInPage, which keeps player1's server JSON in the user field. Pages are driven by typing
 * into and clicking views by resource name. Checks end in a toast, the next page, a callback to
 * the game, or the stub server's copy of the user. loaded waits until the user center shows the
 * profile, so its asynchronous answer cannot overwrite a stored user the test changes afterwards.
 */
package com.norsatia.yjzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.pritario.activity.QYMainActivity;
import com.pritario.common.UserHistoryStore;
import com.pritario.util.CommonUtils;
import com.pritario.view.AgreementDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The user center and the pages it opens. */
public class UserCenterTest extends GameTestBase {

    /**
     * player1's JSON from the stub server, set by signedInPage and read for its id.
     */
    private JSONObject user;

    private QYMainActivity signedInPage(String page) throws Exception {
        grantPermissions();
        user = signIn("player1", "secret1");
        startGame();
        return openPage(page);
    }

    /**
     * Waits until the user center has shown and stored player1's profile, so that its answer
     * can't come after the test has changed the stored user.
     */
    private static QYMainActivity loaded(QYMainActivity userCenter) throws InterruptedException {
        waitFor(() -> text(userCenter, "tv_nickname").equals("player1"));
        return userCenter;
    }

    @Test
    public void userCenterLoadsProfileAndRefreshesStoredUser() throws Exception {
        grantPermissions();
        signIn("player1", "secret1");
        // The nickname changes on the server only after sign-in, so the page must fetch the
        // profile to show "Hero".
        server.user("player1").put("nickname", "Hero");
        startGame();
        QYMainActivity page = openPage("UserCenterActivity");
        waitFor(() -> text(page, "tv_nickname").equals("Hero"));
        // Once the avatar bitmap is set, the stored user carries the new nickname but keeps the
        // password it was saved with.
        waitFor(() -> ((ImageView) view(page, "iv_thumb")).getDrawable() instanceof BitmapDrawable);
        assertEquals("Hero", UserHistoryStore.getInstance(page).getLatestUser().nickname);
        assertEquals("secret1", UserHistoryStore.getInstance(page).getLatestUser().pwd);
    }

    @Test
    public void userCenterEntriesOpenTheirPagesAndLogoutReachesTheGame() throws Exception {
        String[][] entries = {{"tv_modifyUserInfo", "ModifyUserInfoActivity"}, {"tv_modifyPwd", "ModifyPwdActivity"},
                {"tv_bindMobile", "BindMobileActivity"}, {"tv_idAuth", "IdAuthActivity"}};
        QYMainActivity page = loaded(signedInPage("UserCenterActivity"));
        for (String[] entry : entries) {
            // Each entry is clicked on a freshly loaded user center, because a click leaves for
            // that entry's page.
            click(loaded(openPage("UserCenterActivity")), entry[0]);
            nextPage(entry[1]);
        }
        click(page, "tv_procotol");
        assertTrue(ShadowDialog.getLatestDialog() instanceof AgreementDialog);

        // Logout reports success with an empty JsonStr and leaves the store logged out.
        click(page, "btn_logout");
        waitFor(() -> lastCallback("Logout") != null);
        assertEquals("{\"JsonStr\":\"\",\"IsSuccess\":\"true\"}", lastCallback("Logout"));
        assertFalse(UserHistoryStore.getInstance(page).isLoggedIn());
    }

    @Test
    public void modifyUserInfoShowsUserAndSavesNickname() throws Exception {
        QYMainActivity page = signedInPage("ModifyUserInfoActivity");
        assertEquals(user.getString("id"), text(page, "tv_idValue"));
        assertEquals("player1", text(page, "tv_usernameValue"));
        assertEquals("player1", text(page, "et_nickname"));
        // A nickname of one space counts as empty, so the check trims before testing.
        type(page, "et_nickname", " ");
        click(page, "btn_submit");
        waitForToast("昵称不能为空");

        type(page, "et_nickname", "Hero");
        click(page, "btn_submit");
        nextPage("UserCenterActivity");
        assertEquals("Hero", server.user("player1").getString("nickname"));
    }

    @Test
    public void modifyPasswordChecksFieldsAndOldPassword() throws Exception {
        QYMainActivity page = signedInPage("ModifyPwdActivity");
        // Each click adds one more field, so the toasts follow a fixed order: old, new and confirm
        // are required, the two new entries must match, and only then is the old password checked
        // by the server.
        click(page, "btn_submit");
        waitForToast("旧密码不能为空");
        type(page, "et_oldPwd", "wrong");
        click(page, "btn_submit");
        waitForToast("新密码不能为空");
        type(page, "et_newPwd", "newpass");
        click(page, "btn_submit");
        waitForToast("请再次输入新密码");
        type(page, "et_confirmPwd", "other");
        click(page, "btn_submit");
        waitForToast("两次输入的密码不一致");

        type(page, "et_confirmPwd", "newpass");
        click(page, "btn_submit");
        waitForToast("旧密码错误");
        type(page, "et_oldPwd", "secret1");
        click(page, "btn_submit");
        nextPage("UserCenterActivity");
        // The stored password follows the change.
        assertEquals("newpass", UserHistoryStore.getInstance(page).getLatestUser().pwd);
    }

    @Test
    public void bindMobileBindsAFreeNumberAndAsksBeforeRebinding() throws Exception {
        server.addUser("player2", "secret2");
        QYMainActivity page = signedInPage("BindMobileActivity");
        click(page, "btn_bind");
        waitForToast("手机号不能为空");
        type(page, "et_mobile", "13900000000");
        click(page, "btn_bind");
        // A number alone is refused until an SMS code is typed.
        waitForToast("请输入短信码");

        click(page, "tv_sendSms");
        waitFor(() -> text(page, "tv_sendSms").equals("30秒后重新获取"));
        type(page, "et_smsCode", server.smsSentTo("13900000000"));
        click(page, "btn_bind");
        // The wait on loaded lets the user center's answer land before player3 replaces the stored
        // user.
        loaded(nextPage("UserCenterActivity"));
        assertEquals("13900000000", server.user("player1").getString("mobile"));

        // The number is now bound: a second account is asked before it takes it over.
        CommonUtils.saveUserInfo(page, "secret3", server.addUser("player3", "secret3").toString());
        // After saveUserInfo stores player3 as the current user, the bind page acts for player3.
        QYMainActivity again = openPage("BindMobileActivity");
        type(again, "et_mobile", "13900000000");
        click(again, "tv_sendSms");
        // Waits until the send button has left its idle label, which shows that the code went out.
        waitFor(() -> !text(again, "tv_sendSms").equals("获取"));
        type(again, "et_smsCode", server.smsSentTo("13900000000"));
        click(again, "btn_bind");
        // Binding a taken number asks in an AlertDialog; confirming moves the number from player1
        // to player3.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("手机号已被绑定，是否改绑该账号?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextPage("UserCenterActivity");
        assertEquals("13900000000", server.user("player3").getString("mobile"));
        assertFalse(server.user("player1").has("mobile"));
    }

    @Test
    public void identityChecksFieldsAndReturnsToUserCenter() throws Exception {
        QYMainActivity page = signedInPage("IdAuthActivity");
        // Name and then ID number are required, in that order; with both filled, the page returns
        // to the user center and the server holds the real name.
        click(page, "btn_ok");
        waitForToast("姓名不能为空");
        type(page, "et_name", "张三");
        click(page, "btn_ok");
        waitForToast("身份证号不能为空");
        type(page, "et_id", "110101199001011234");
        click(page, "btn_ok");
        nextPage("UserCenterActivity");
        assertEquals("张三", server.user("player1").getString("realname"));
    }
}
