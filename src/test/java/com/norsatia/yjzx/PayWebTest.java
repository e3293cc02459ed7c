/*
 * Tests the pay flow. The Pay command starts WebViewActivity with a URL built from the signed-in
 * user and the order JSON, and the loaded page talks back through a JavaScript interface
 * registered as "qysdk". The helpers webView and bridge dig the CustomWebView out of an activity
 * and fetch that interface, so tests play the web page's part by calling paySuccess, payError,
 * openUrl and close directly. Other tests call the WebViewClient's shouldOverrideUrlLoading to see
 * which links load in place, which are dropped, and which hand off to PayActivity or an outside
 * app.
 */
package com.norsatia.yjzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pritario.activity.PayActivity;
import com.pritario.activity.WebViewActivity;
import com.pritario.customWebView.CustomWebView;
import com.pritario.view.LoadingDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Pay through WebViewActivity and PayActivity, and the bridge the SDK's pages call. */
public class PayWebTest extends GameTestBase {
    /**
     * The shop name holds quotes, an ampersand and a hash, so the test shows it survives URL
     * encoding into payparam and JSON escaping unchanged.
     */
    private static final String PAY = "{\"json_id\":\"1\",\"json_rmb\":\"6\",\"json_shop_name\":\"100 \\\"gems\\\" & gold #1\",\"json_sid\":\"s1\",\"json_attach\":\"a1\"}";

    static CustomWebView webView(Activity activity) {
        // The web view is either the content's first child or, when that child is a wrapping
        // layout, that layout's first child.
        ViewGroup content = activity.findViewById(android.R.id.content);
        View root = content.getChildAt(0);
        return (CustomWebView) (root instanceof CustomWebView ? root : ((ViewGroup) root).getChildAt(0));
    }

    static CustomWebView.JsBridge bridge(Activity activity) {
        // Robolectric's WebView shadow keeps the objects passed to addJavascriptInterface, so the
        // object a page would see as "qysdk" can be fetched and called from the test.
        return (CustomWebView.JsBridge) shadowOf((WebView) webView(activity)).getJavascriptInterface("qysdk");
    }

    private WebViewActivity payPage() throws Exception {
        JSONObject user = signIn("player1", "secret1");
        MainActivity main = startGame();
        main.ExecCmd("Pay", PAY);
        Intent intent = nextStarted();
        assertEquals(2, intent.getIntExtra("type", 0));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        String url = shadowOf((WebView) webView(page)).getLastLoadedUrl();
        // The URL carries the game id, the package, the user's name and the logflag the stub
        // server issued, with an empty chid, followed by payparam.
        assertTrue(url, url.startsWith("https://api.example/index/game/play?gameid=1001&pkg=com.norsatia.yjzx&chid=&username=player1&logflag="
                + user.getString("logflag") + "&payparam="));
        // payparam renames the order fields (json_rmb to fee, json_shop_name to goods, json_sid to
        // sid, json_attach to attach) and adds uid from the user's id; json_id is not carried
        // over.
        JSONObject payparam = new JSONObject(Uri.parse(url).getQueryParameter("payparam"));
        assertEquals("{\"uid\":\"" + user.getString("id") + "\",\"fee\":\"6\",\"goods\":\"100 \\\"gems\\\" & gold #1\",\"sid\":\"s1\",\"attach\":\"a1\"}", payparam.toString());
        return page;
    }

    @Test
    public void payWithoutKeyOrUserLoadsNothing() throws Exception {
        MainActivity main = startGame();
        // An order with only json_id, sent before anyone signed in, gets an error callback and
        // starts no activity.
        main.ExecCmd("Pay", "{\"json_id\":\"1\"}");
        waitFor(() -> lastCallback("error") != null);
        assertTrue(lastCallback("error").contains("\"IsSuccess\":\"false\""));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A full order with no signed-in user still starts the pay activity, but its web view
        // loads no URL.
        main.ExecCmd("Pay", PAY);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, nextStarted()).setup().get();
        assertNull(shadowOf((WebView) webView(page)).getLastLoadedUrl());
    }

    @Test
    public void paySuccessReachesTheGameAndClosesThePayWindows() throws Exception {
        WebViewActivity page = payPage();
        // The page's result JSON becomes the Pay callback's JsonStr, and the pay window finishes.
        bridge(page).paySuccess("{\"payType\":\"alipay\",\"orderId\":\"O1\",\"amount\":\"6\",\"payAccountId\":\"10001\",\"currency\":\"CNY\"}");
        waitFor(() -> lastCallback("Pay") != null);
        JSONObject pay = new JSONObject(lastCallback("Pay"));
        assertEquals("true", pay.getString("IsSuccess"));
        JSONObject result = new JSONObject(pay.getString("JsonStr"));
        assertEquals("O1", result.getString("orderId"));
        assertEquals("CNY", result.getString("currency"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void payFailureReportsErrorToTheGame() throws Exception {
        WebViewActivity page = payPage();
        // A failure reaches the game as an Error callback carrying the page's message; no Pay
        // callback is sent, and the window closes.
        bridge(page).payError("余额不足");
        waitFor(() -> lastCallback("Error") != null);
        assertEquals("{\"JsonStr\":\"余额不足\",\"IsSuccess\":\"false\"}", lastCallback("Error"));
        assertNull(lastCallback("Pay"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void pageOpensLinksHereOrInPayActivityAndCloses() throws Exception {
        WebViewActivity page = payPage();
        // openUrl with 0 loads the link in this web view; with 1 it starts PayActivity with the
        // link as its url extra, and the page stays open until close().
        bridge(page).openUrl(0, "https://api.example/index/game/coupon");
        waitFor(() -> "https://api.example/index/game/coupon".equals(shadowOf((WebView) webView(page)).getLastLoadedUrl()));
        bridge(page).openUrl(1, "https://pay.example/cashier");
        Intent pay = nextStarted();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("https://pay.example/cashier", pay.getStringExtra("url"));
        assertFalse(page.isFinishing());
        bridge(page).close();
        waitFor(page::isFinishing);
    }

    @Test
    public void webLinksLoadInTheViewAndOtherSchemesAreDropped() throws Exception {
        WebViewActivity page = payPage();
        WebView view = webView(page);
        // Both links return true. The https link is loaded by the view itself, while the
        // custom-scheme link is swallowed, so the last loaded URL stays the https one.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://pay.example/h5"));
        assertEquals("https://pay.example/h5", shadowOf(view).getLastLoadedUrl());
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "alipays://platformapi/startApp"));
        assertEquals("https://pay.example/h5", shadowOf(view).getLastLoadedUrl());
        assertFalse(page.isFinishing());
    }

    @Test
    public void alipayLinkAnswersUnpaidAndClosesThePayPage() throws Exception {
        WebViewActivity page = payPage();
        WebView view = webView(page);
        String payUrl = shadowOf(view).getLastLoadedUrl();
        // An Alipay cashier link is swallowed without loading; the pay page then finishes and no
        // Pay callback is reported.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://mclient.alipay.com/cashier/mobilepay.htm?order=O1"));
        assertEquals(payUrl, shadowOf(view).getLastLoadedUrl());
        waitFor(page::isFinishing);
        assertNull(lastCallback("Pay"));
    }

    private PayActivity payActivity() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class).putExtra("url", "https://pay.example/cashier");
        PayActivity activity = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        WebView view = webView(activity);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=1"));
        return activity;
    }

    @Test
    public void weChatPayNeedsWeChat() throws Exception {
        PayActivity activity = payActivity();
        // With no WeChat package installed, PayActivity shows this toast and finishes.
        assertEquals("未检测到微信客户端，请安装后重试", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void weChatPayWaitsForTheResultThenCloses() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Once a package named com.tencent.mm is installed, the link starts an ACTION_VIEW
        // activity for result with the link as its data.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        PayActivity activity = payActivity();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("weixin://wap/pay?prepayid=1", started.getDataString());

        // When that activity returns, PayActivity shows a LoadingDialog and stays open, finishing
        // only after a later wait.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        waitFor(activity::isFinishing);
    }
}
