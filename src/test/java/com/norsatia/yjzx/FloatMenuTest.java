/*
 * Robolectric tests of the floating logo: each test reaches it through the last child of the game
 * activity's decor view, then clicks the logo and its menu items. loggedInGame grants permissions,
 * stores a signed-in user and starts the game before sending Login, then polls until the logo
 * appears. The tests then follow the account page or web page each menu item opens, or the same
 * view object's visibility through Logout, a second login and the activity's destruction.
 */
package com.norsatia.yjzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritario.activity.QYMainActivity;
import com.pritario.activity.WebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The floating logo that a login shows over the game, and its menu. */
public class FloatMenuTest extends GameTestBase {

    /** The float view: the logo and its menu, last of the decor's children; null when gone. */
    private static ViewGroup floatView(MainActivity main) {
        // The decor view's last child is taken as the float view; it counts only when it is a
        // ViewGroup whose first child is an ImageView, so waitFor can poll this until the logo is
        // attached.
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // With no children the index is -1; getChildAt then returns null, which fails the
        // instanceof check and yields null.
        View last = decor.getChildAt(decor.getChildCount() - 1);
        return last instanceof ViewGroup && ((ViewGroup) last).getChildAt(0) instanceof ImageView ? (ViewGroup) last : null;
    }

    /**
     * The user is stored and permissions are granted before startGame, so Login takes the
     * returning-user path that logs in without opening any page.
     */
    private MainActivity loggedInGame() throws Exception {
        grantPermissions();
        signIn("player1", "secret1");
        MainActivity main = startGame();
        main.ExecCmd("Login", "");
        waitFor(() -> floatView(main) != null);
        return main;
    }

    @Test
    public void logoMenuOpensUserCenterAndWebUserCenter() throws Exception {
        MainActivity main = loggedInGame();
        ViewGroup floating = floatView(main);
        assertEquals(View.VISIBLE, floating.getVisibility());
        // Child 1 is the menu, which stays GONE until the logo is clicked.
        ViewGroup menu = (ViewGroup) floating.getChildAt(1);
        assertEquals(View.GONE, menu.getVisibility());
        floating.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals("用户中心", ((TextView) menu.getChildAt(0)).getText().toString());

        menu.getChildAt(0).performClick();
        nextPage("UserCenterActivity");

        // The logo is clicked again so that the menu is showing before its second item is pressed.
        floating.getChildAt(0).performClick();
        menu.getChildAt(1).performClick();
        Intent web = nextStarted();
        // Type 1 selects the web user center, the same extra the next test sets by hand.
        assertEquals(1, web.getIntExtra("type", 0));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        String url = shadowOf((WebView) PayWebTest.webView(page)).getLastLoadedUrl();
        // The prefix pins gameid 1001, the package, an empty chid and the stored username; the
        // logflag value after it is not compared.
        assertTrue(url, url.startsWith("https://api.example/index/game/aside?gameid=1001&pkg=com.norsatia.yjzx&chid=&username=player1&logflag="));
        pressBack(page);
        assertTrue(page.isFinishing());
    }

    @Test
    public void webUserCenterWithoutUserOpensQuickLogin() throws Exception {
        // No signIn here, so no user is stored when the web page opens.
        startGame();
        Intent web = new Intent(game.get(), WebViewActivity.class).putExtra("type", 1);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        // Without a user the page finishes at once, loads no URL and opens quick login instead.
        assertTrue(page.isFinishing());
        assertNull(shadowOf((WebView) PayWebTest.webView(page)).getLastLoadedUrl());
        nextPage("FastLoginActivity");
    }

    @Test
    public void logoutHidesLogoNextLoginShowsItAndDestroyRemovesIt() throws Exception {
        MainActivity main = loggedInGame();
        ViewGroup floating = floatView(main);
        // Logout hides the logo but leaves it attached, so the view held from before can still be
        // checked.
        main.ExecCmd("Logout", "");
        waitFor(() -> floating.getVisibility() == View.GONE);
        assertEquals("{\"JsonStr\":\"\",\"IsSuccess\":\"true\"}", lastCallback("Logout"));

        // Logging in from LoginActivity shows that same view again rather than adding a new one.
        QYMainActivity login = openPage("LoginActivity");
        click(login, "btn_login");
        waitFor(() -> floating.getVisibility() == View.VISIBLE);
        assertEquals("true", new JSONObject(lastCallback("Login")).getString("IsSuccess"));

        // Destroying the game activity detaches the float view from the window.
        game.pause().stop().destroy();
        assertNull(floating.getParent());
    }
}
