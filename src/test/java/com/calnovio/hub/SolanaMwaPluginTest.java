/*
 * Robolectric tests drive SolanaMwaPlugin inside a started MainActivity. Each call posts a message
 * into the WebView's androidBridge interface as page script would. It then hands any activity the
 * plugin starts to a StandInWallet, which signs with its own Ed25519 key, and reads the answer
 * from the last JavaScript the bridge evaluated. Signatures are verified against that wallet's
 * key.
 */
package com.calnovio.hub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.security.Signature;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowWebView;

import walletapp.StandInWallet;

@RunWith(RobolectricTestRunner.class)
public class SolanaMwaPluginTest {
    private MainActivity activity;
    private StandInWallet wallet;
    /**
     * Pre-incremented in call(), so the nth call of a test is answered under callbackId n.
     */
    private int calls;

    @Before
    public void startApp() throws Exception {
        // Capacitor checks the WebView's version at start.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start and resume, so onCreate has registered
        // the plugin and built the bridge before any test posts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        wallet = new StandInWallet();
    }

    @Test
    public void appStartsWithThePluginOnItsBridge() {
        assertNotNull(activity.getBridge().getPlugin("SolanaMwa"));
    }

    @Test
    public void authorizeReturnsTheWalletsKeyAndAnOwnershipSignature() throws Exception {
        JSONObject data = call("authorize", "{\"cluster\":\"devnet\"}").getJSONObject("data");
        assertEquals(Base64.encodeToString(wallet.publicKey, Base64.NO_WRAP), data.getString("publicKeyBase64"));
        assertTrue(data.getBoolean("signed"));
        // Besides the key, the answer must hold a signature over the bytes of this exact text,
        // made with the wallet's key.
        assertSigned("Verify Galaxy Catdet Hub Wallet Ownership".getBytes(), data.getString("signatureBase64"));
    }

    @Test
    public void signMessageSignsWithTheAccountOfAnIssuedToken() throws Exception {
        // The token and key from this answer are fed back, so the message is signed for an account
        // the wallet issued.
        JSONObject account = call("authorize", "{}").getJSONObject("data");
        JSONObject data = call("signMessage", "{\"authToken\":\"" + account.getString("authToken") + "\","
            + "\"messageBase64\":\"AQID\",\"addressBase64\":\"" + account.getString("publicKeyBase64") + "\"}")
            .getJSONObject("data");
        assertSigned(new byte[] {1, 2, 3}, data.getString("signatureBase64"));
    }

    @Test
    public void signTransactionsSignsTheFirstSlotOfEach() throws Exception {
        // One signature slot, then the message: a zero byte, or two.
        byte[][] transactions = {new byte[66], new byte[67]};
        JSONArray unsigned = new JSONArray();
        for (byte[] transaction : transactions) {
            // Byte 0 = 1 is the slot count and bytes 1 to 64 are the slot, so the message is byte
            // 65 alone in the 66-byte array and bytes 65 and 66 in the 67-byte one.
            transaction[0] = 1;
            unsigned.put(Base64.encodeToString(transaction, Base64.NO_WRAP));
        }
        // No authorize in this test issued "t", yet the call is expected to return signed
        // transactions.
        JSONArray signed = call("signTransactions", "{\"authToken\":\"t\",\"transactionsBase64\":" + unsigned + "}")
            .getJSONObject("data").getJSONArray("signedTransactionsBase64");
        for (int i = 0; i < 2; i++) {
            byte[] transaction = Base64.decode(signed.getString(i), 0);
            // The signature is read from the returned copy's slot, bytes 1 to 64, and verified
            // over the original's message, byte 65 onward.
            assertSigned(Arrays.copyOfRange(transactions[i], 65, transactions[i].length),
                Base64.encodeToString(Arrays.copyOfRange(transaction, 1, 65), 0));
        }
    }

    @Test
    public void missingOrBadInputsAreRejectedBeforeAnyWalletStarts() throws Exception {
        // With wallet null, any started intent makes call() fail with a NullPointerException, so
        // these answers must come without a wallet app being started.
        wallet = null;
        assertEquals("authToken, messageBase64, and addressBase64 are required",
            error(call("signMessage", "{\"authToken\":\"t\",\"messageBase64\":\"AA==\"}")));
        assertEquals("authToken and transactionsBase64 are required",
            error(call("signTransactions", "{\"authToken\":\"t\",\"transactionsBase64\":[]}")));
        // One base64 character cannot decode, so decoding is checked before any wallet starts.
        assertEquals("Invalid base64 transaction payload",
            error(call("signTransactions", "{\"authToken\":\"t\",\"transactionsBase64\":[\"A\"]}")));
        assertEquals("Invalid base64 message or address",
            error(call("signMessage", "{\"authToken\":\"t\",\"messageBase64\":\"A\",\"addressBase64\":\"A\"}")));
        // No wallet app is installed.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities(true), starting an intent that no activity resolves throws
        // ActivityNotFoundException, and the error is expected to start with "MWA failed".
        assertTrue(error(call("authorize", "{}")).startsWith("MWA failed"));
    }

    // Posts the page's call as Capacitor's web bridge does, serves the started intent, returns the answer.
    private JSONObject call(String method, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + ++calls + "\",\"pluginId\":\"SolanaMwa\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}");
        for (int wait = 0; wait < 3000; wait++) {
            // Runs what is queued on the main thread so far, so posted bridge work and any
            // activity start take effect.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                // serve returns only once the app closes its end, so the whole wallet exchange
                // finishes in this round.
                wallet.serve(started);
            }
            // Before any script runs, String.valueOf turns the null into "null", which matches no
            // callbackId.
            String script = String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
            // With no wallet, it waits to see that none starts.
            if (script.contains("\"callbackId\":\"" + calls + "\"") && (wallet != null || wait > 20)) {
                return new JSONObject(script.substring(script.indexOf('{'), script.length() - 1));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No answer to " + method);
    }

    private static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    private void assertSigned(byte[] message, String signatureBase64) throws Exception {
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(wallet.keys.getPublic());
        verifier.update(message);
        // Flag 0 is Base64.DEFAULT, which also decodes the NO_WRAP strings.
        assertTrue(verifier.verify(Base64.decode(signatureBase64, 0)));
    }
}
