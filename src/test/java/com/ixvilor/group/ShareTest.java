/*
 * Builds the share screens (ShareActivity, SendToWXActivity, RenrenWeibo, SynchronizeActivity)
 * from intents carrying the extras they read. It checks what the share SDK platform last received,
 * the request last handed to the WeChat API, toasts and notifications, and the bindings the server
 * keeps per user. Sign-in screens are driven by calling their WebViewClient's onPageStarted with a
 * redirect URL whose fragment carries a token or an error. The helpers login, next, back, str and
 * toastText come from AddressBindTest. State such as the prefixes and bindList lives on the shared
 * IxvilorApp.app object.
 */
package com.ixvilor.group;

import static com.ixvilor.group.AddressBindTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.ixvilor.group.mine.domain.BindInfo;

/** Issue 8: sharing a deal, WeChat, and Sina/Renren bindings kept on the server. */
public class ShareTest extends ServerTest {

    /**
     * Promotion URL given to every share screen; the built share text ends with it.
     */
    private static final String URL = "http://deals.example/p/100002";

    /**
     * Writes a fresh 20x20 PNG into the cache directory. The nanoTime suffix keeps each call's
     * file distinct, which matters because one test deletes its photo.
     */
    private String photo() throws Exception {
        File f = new File(IxvilorApp.app.getCacheDir(), "share" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    /**
     * Builds and starts the screen; with fromBuy true, the first test's expected text starts with
     * buyPrefix.
     */
    private ShareActivity share(String photo, String text, boolean fromBuy) {
        Intent i = new Intent(IxvilorApp.app, ShareActivity.class).putExtra("photoFile", photo).putExtra("shareString", text)
                .putExtra("promotionUrl", URL).putExtra("photoUrl", "http://media.dealsapp.example/img/100002_l.jpg")
                .putExtra("isFromBuy", fromBuy);
        return Robolectric.buildActivity(ShareActivity.class, i).setup().get();
    }

    private static String text(ShareActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void shareDealTextAndPhotoThroughOnekeyShare() throws Exception {
        IxvilorApp.app.buyPrefix = "我刚买了：";
        String photo = photo();
        ShareActivity a = share(photo, "海鲜自助餐只要99元", true);
        // Expected text: prefix, deal text, URL, then one space, in that order.
        String expected = "我刚买了：海鲜自助餐只要99元" + URL + " ";
        assertEquals(expected, text(a, R.id.share_edit));
        // The counter shows characters left of 140: 5 prefix + 10 text + 29 URL + 1 space = 45, so
        // it shows 95.
        assertEquals(String.valueOf(140 - expected.length()), text(a, R.id.tv_number));
        a.findViewById(R.id.share_commit).performClick();
        // Commit closes the screen at once, and the share result arrives through the main looper,
        // hence the idle before the checks.
        assertTrue(a.isFinishing());
        ShadowLooper.idleMainLooper();
        Platform sina = ShareSDK.getPlatform(a, "SinaWeibo");
        assertEquals(expected, sina.getLastShared().getText());
        assertEquals(photo, sina.getLastShared().getImagePath());
        // Success is reported as a notification whose text names the platform.
        NotificationManager nm = (NotificationManager) IxvilorApp.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> "SinaWeibo 分享成功".equals(String.valueOf(n.extras.getCharSequence("android.text")))));

        // the photo removed: the file goes and the share carries text only
        String photo2 = photo();
        ShareActivity b = share(photo2, "海鲜自助餐只要99元", false);
        // Tapping product_list_d drops the photo: the image view hides and the file is deleted
        // from disk.
        b.findViewById(R.id.product_list_d).performClick();
        assertEquals(View.GONE, b.findViewById(R.id.iv_product).getVisibility());
        assertFalse(new File(photo2).exists());
        // what the person typed is what goes out
        ((android.widget.EditText) b.findViewById(R.id.share_edit)).setText("好吃不贵 " + URL);
        // The edited text goes out in place of the built one, and with the photo gone no image
        // path is sent.
        b.findViewById(R.id.share_commit).performClick();
        assertNull(ShareSDK.getPlatform(b, "SinaWeibo").getLastShared().getImagePath());
        assertEquals("好吃不贵 " + URL, ShareSDK.getPlatform(b, "SinaWeibo").getLastShared().getText());
    }

    @Test
    public void textIsCutTo140AndTypingPastItIsRefused() {
        // Repeats the 4-character phrase while shorter than 150, ending at 152 characters, above
        // the 140 limit.
        StringBuilder longText = new StringBuilder();
        while (longText.length() < 150) {
            longText.append("超值团购");
        }
        // the prefix is null after a city change (IndexActivity)
        IxvilorApp.app.sharePrefix = null;
        // With sharePrefix null and fromBuy false nothing goes in front; the text is cut so that
        // text plus URL is exactly 140 characters, with the URL kept at the end.
        ShareActivity a = share("", longText.toString(), false);
        String t = text(a, R.id.share_edit);
        assertEquals(140, t.length());
        assertTrue(t, t.startsWith("超值团购") && t.endsWith(URL));
        assertEquals("0", text(a, R.id.tv_number));

        // One more character inserted at the end is refused: the limit toast shows, and the text
        // and the 0 counter stay as they were.
        EditText edit = a.findViewById(R.id.share_edit);
        edit.setSelection(edit.length());
        edit.getText().insert(edit.getSelectionStart(), "多");
        assertEquals(str(R.string.edit_content_limit), toastText());
        assertEquals(t, edit.getText().toString());
        assertEquals("0", text(a, R.id.tv_number));
    }

    /**
     * Opens the WeChat screen sharing to friends with the given page URL and photo file; an empty
     * string means none.
     */
    private static SendToWXActivity weChat(String photoUrl, String photoFile) {
        return Robolectric.buildActivity(SendToWXActivity.class,
                new Intent(IxvilorApp.app, SendToWXActivity.class).putExtra("shareString", "海鲜自助餐只要99元")
                        .putExtra("photoUrl", photoUrl).putExtra("photoFile", photoFile).putExtra("shareFriend", true)).setup().get();
    }

    /**
     * Reads the message from the last request handed to the WeChat API factory.
     */
    private static WXMediaMessage handedToWeChat() {
        return ((SendMessageToWX.Req) WXAPIFactory.lastRequest()).message;
    }

    @Test
    public void weChatNotInstalledLeavesTheShareScreenOpen() throws Exception {
        ShareActivity share = share("", "海鲜自助餐只要99元", false);
        // The app receives the refresh broadcast before the WeChat screen is built; that screen
        // then closes itself while the share screen underneath stays open.
        new AppRegister().onReceive(IxvilorApp.app, new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        SendToWXActivity wx = weChat(URL, "");
        assertTrue(wx.isFinishing());
        assertFalse(share.isFinishing());

        // no page to point at: the text itself is handed over
        weChat("", "");
        assertTrue(handedToWeChat().mediaObject instanceof WXTextObject);
        // a photo on disk makes the thumbnail, with no network read
        serverOutOfReach();
        assertTrue(weChat(URL, photo()).isFinishing());
        assertNotNull(handedToWeChat().thumbData);
    }

    /** Answers of the Sina and Renren share APIs (not here: the test hands them over), and a denied Renren sign-in. */
    @Test
    public void shareAnswersAndDeniedRenrenSignIn() {
        ShareActivity a = share("", "好吃不贵", false);
        // The raw answer goes straight to shareHandler: an error_code answer gives the failure
        // toast, and one with an id gives the success toast.
        a.shareHandler.sendMessage(a.shareHandler.obtainMessage(ShareActivity.SINASHARE, "{\"error_code\":21332,\"error\":\"expired_token\"}"));
        ShadowLooper.idleMainLooper();
        assertEquals(str(R.string.sina_share_failed), ShadowToast.getTextOfLatestToast());
        ShareActivity b = share("", "好吃不贵", false);
        b.shareHandler.sendMessage(b.shareHandler.obtainMessage(ShareActivity.SINASHARE, "{\"id\":3521,\"text\":\"好吃不贵\"}"));
        ShadowLooper.idleMainLooper();
        assertEquals(str(R.string.sina_share_success), ShadowToast.getTextOfLatestToast());

        // sharing through Renren right after its sign-in: the post leaves the main thread, and its answer closes the screen
        RenrenWeibo renren = Robolectric.buildActivity(RenrenWeibo.class, new Intent(IxvilorApp.app, RenrenWeibo.class)
                .putExtra("noAccountLogon", true).putExtra("shareString", "好吃不贵").putExtra("promotionUrl", URL)).setup().get();
        // The token sits in the URL fragment. The post runs off the main thread, so the screen is
        // still open right after and closes only when the answer arrives.
        client(renren).onPageStarted(renren.findViewById(R.id.web), "https://login.renren.com/mlogin/code.jsp#access_token=rrtok&expires_in=3600", null);
        assertFalse(renren.isFinishing());
        assertTrue(waitFor(renren::isFinishing));
        assertEquals(str(R.string.sina_share_failed), ShadowToast.getTextOfLatestToast());

        // a denied sign-in: no token, no expiry, no result
        RenrenWeibo denied = Robolectric.buildActivity(RenrenWeibo.class).setup().get();
        // A fragment with error instead of access_token finishes the screen with RESULT_CANCELED.
        client(denied).onPageStarted(denied.findViewById(R.id.web), "https://login.renren.com/mlogin/code.jsp#error=access_denied", null);
        assertTrue(denied.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());
    }

    /**
     * Gives the tests the WebViewClient set on the activity's "web" view, so they can feed it
     * redirect URLs directly.
     */
    private static WebViewClient client(android.app.Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.web)).getWebViewClient();
    }

    /**
     * Clicks a bound platform's button, confirms the dialog it opens, and lets the main looper
     * handle the outcome.
     */
    private void unbind(SynchronizeActivity syn, int buttonId) {
        syn.findViewById(buttonId).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bindAndUnbindSinaAndRenren() {
        String user = login("syn");
        SynchronizeActivity syn = Robolectric.buildActivity(SynchronizeActivity.class,
                new Intent(IxvilorApp.app, SynchronizeActivity.class).putExtra("syn", true)).setup().get();
        Button sina = syn.findViewById(R.id.syn_set_item_bound_sina);
        assertEquals(str(R.string.add_bind), sina.getText().toString());
        sina.performClick();
        SinaWeiboActivity login = next(syn, SinaWeiboActivity.class);
        WebView web = login.findViewById(R.id.web);
        // The redirect fragment carries token, expiry and uid 5566; the sign-in screen finishes
        // with them as its result.
        client(login).onPageStarted(web, SinaWeiboActivity.REDIRECT_URL + "#access_token=sinatok&expires_in=3600&uid=5566", null);
        assertTrue(login.isFinishing());
        String expires = shadowOf(login).getResultIntent().getStringExtra("expires_in");
        back(syn, login);
        // The button turns to cancel-bind only after the server has stored the binding, hence the
        // wait.
        assertTrue(waitFor(() -> str(R.string.a_cancel_bind).equals(sina.getText().toString())));
        // The server keeps the Sina uid as puid together with the token; the app's bindList gets
        // the entry with the expiry the sign-in returned.
        Map<String, String> kept = server.bindings(user).get("sina");
        assertEquals("5566", kept.get("puid"));
        assertEquals("sinatok", kept.get("token"));
        BindInfo listed = IxvilorApp.app.bindList.get(0);
        assertEquals("sina", listed.getUsersrc());
        assertEquals(expires, listed.getExpires_in());

        // Unbinding removes the entry from the server and from the app's own list.
        unbind(syn, R.id.syn_set_item_bound_sina);
        assertTrue(waitFor(() -> str(R.string.add_bind).equals(sina.getText().toString())));
        assertFalse(server.bindings(user).containsKey("sina"));
        assertFalse(IxvilorApp.app.isWeiboBinding("sina"));

        // Renren: its sign-in screen returns the token, the binding screen sends it with the device id
        RenrenWeibo renren = Robolectric.buildActivity(RenrenWeibo.class).setup().get();
        client(renren).onPageStarted(renren.findViewById(R.id.web),
                "https://login.renren.com/mlogin/code.jsp#access_token=rrtok&expires_in=3600", null);
        assertTrue(renren.isFinishing());
        // The Renren sign-in result is delivered as request code 1. For Renren, the server stores
        // the device IMEI as puid rather than any id from the redirect.
        shadowOf(syn).callOnActivityResult(1, shadowOf(renren).getResultCode(), shadowOf(renren).getResultIntent());
        Button rr = syn.findViewById(R.id.syn_renrenset_item_bound);
        assertTrue(waitFor(() -> str(R.string.a_cancel_bind).equals(rr.getText().toString())));
        assertEquals(IxvilorApp.app.userInfo.getIMEI(), server.bindings(user).get("renren").get("puid"));
        unbind(syn, R.id.syn_renrenset_item_bound);
        assertTrue(waitFor(() -> str(R.string.add_bind).equals(rr.getText().toString())));
        // After both unbinds the user has no bindings left.
        assertTrue(server.bindings(user).isEmpty());

        // opened only to bind, from a share: a sign-in that brings nothing back closes it
        SynchronizeActivity only = Robolectric.buildActivity(SynchronizeActivity.class,
                new Intent(IxvilorApp.app, SynchronizeActivity.class).putExtra("neverBind", true)).create().get();
        // With neverBind, create alone already starts the Sina sign-in for a result; a cancelled
        // result with no intent then finishes the screen.
        assertEquals(SinaWeiboActivity.class.getName(), shadowOf(only).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(only).callOnActivityResult(0, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(only.isFinishing());
        // and with no network it says so and closes
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) IxvilorApp.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the neverRenBind path show no_connection and finish
        // during create.
        shadowOf(cm).setActiveNetworkInfo(null);
        SynchronizeActivity offline = Robolectric.buildActivity(SynchronizeActivity.class,
                new Intent(IxvilorApp.app, SynchronizeActivity.class).putExtra("neverRenBind", true)).create().get();
        assertEquals(str(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(offline.isFinishing());
    }
}
