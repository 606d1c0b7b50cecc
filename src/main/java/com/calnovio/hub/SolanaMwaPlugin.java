/*
 * Connects web calls to a Solana wallet app through the Mobile Wallet Adapter. Each plugin method
 * checks and decodes its arguments on the calling thread, then hands a lambda to
 * executeMwaSession. That helper starts a local association session on one background thread and
 * launches the wallet on the UI thread. It then waits for the client connection, runs the lambda,
 * and resolves or rejects the call. Because there is only one worker, sessions run one at a time
 * in submission order, and signMessage and signTransactions refresh the caller's auth token
 * through ensureAuthorized before signing.
 */
package com.calnovio.hub;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient;
import com.solana.mobilewalletadapter.clientlib.scenario.LocalAssociationIntentCreator;
import com.solana.mobilewalletadapter.clientlib.scenario.LocalAssociationScenario;
import com.solana.mobilewalletadapter.common.util.NotifyOnCompleteFuture;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(name = "SolanaMwa")
public class SolanaMwaPlugin extends Plugin {
    private static final int MWA_REQUEST_CODE = 19450;
    /**
     * The same identity is sent with every authorize and reauthorize request, so the wallet sees
     * one dapp identity across fresh and refreshed authorizations.
     */
    private static final String IDENTITY_NAME = "Galaxy Catdet Social Hub";
    private static final Uri IDENTITY_URI = Uri.parse("https://wallet-app.example");
    private static final Uri ICON_URI = Uri.parse("favicon.ico");

    /**
     * With a single worker thread, a second call queues until the previous session's finally block
     * has finished closing it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Work done inside an open session: the returned JSObject becomes the call's resolved value,
     * and any exception it throws rejects the call.
     */
    private interface MwaAction {
        JSObject run(MobileWalletAdapterClient client) throws Exception;
    }

    private void executeMwaSession(PluginCall call, MwaAction action) {
        executor.execute(() -> {
            LocalAssociationScenario scenario = new LocalAssociationScenario(90000);
            try {
                // The session is started before the intent is built because the intent carries the
                // scenario's port and session.
                NotifyOnCompleteFuture<MobileWalletAdapterClient> future = scenario.start();
                Intent associationIntent = LocalAssociationIntentCreator.createAssociationIntent(
                    null,
                    scenario.getPort(),
                    scenario.getSession()
                );

                // The activity launch is posted to the UI thread, and the worker goes straight on
                // to the blocking wait below without waiting for the launch.
                getActivity().runOnUiThread(() -> {
                    try {
                        getActivity().startActivityForResult(associationIntent, MWA_REQUEST_CODE);
                    } catch (ActivityNotFoundException e) {
                        // No wallet app: closing the session ends the wait below, which rejects the call.
                        scenario.close();
                    }
                });

                // Blocks for up to 60 seconds for the wallet to connect; a timeout, or the close
                // after a missing wallet, throws into the catch and rejects the call.
                MobileWalletAdapterClient client = future.get(60, TimeUnit.SECONDS);
                JSObject result = action.run(client);
                call.resolve(result);
            } catch (Exception e) {
                call.reject("MWA failed: " + e.getMessage(), e);
            } finally {
                try {
                    // Close runs on every path and waits at most 3 seconds, so a stuck close
                    // cannot hold the single worker for long; close errors are dropped because the
                    // call is already settled.
                    scenario.close().get(3, TimeUnit.SECONDS);
                } catch (Exception ignored) {}
            }
        });
    }

    @PluginMethod
    public void authorize(PluginCall call) {
        // Both defaults apply when the caller omits the key, so a plain authorize call also asks
        // for an ownership signature.
        String cluster = call.getString("cluster", "mainnet-beta");
        String signMessageText = call.getString("signMessageText", "Verify Galaxy Catdet Hub Wallet Ownership");

        executeMwaSession(call, client -> {
            MobileWalletAdapterClient.AuthorizationResult authResult =
                client.authorize(IDENTITY_URI, ICON_URI, IDENTITY_NAME, cluster).get(60, TimeUnit.SECONDS);

            // Account 0 supplies both the returned public key and the signer address, so an empty
            // account list must stop here.
            if (authResult.accounts == null || authResult.accounts.length == 0) {
                throw new IllegalStateException("No authorized Solana accounts returned by wallet.");
            }

            boolean signed = false;
            String signatureBase64 = null;

            // Signing is best effort: any failure is swallowed, and the result then has signed
            // false and no signatureBase64, while authorization still succeeds. An empty
            // signMessageText skips signing.
            if (signMessageText != null && !signMessageText.isEmpty()) {
                try {
                    byte[][] messages = new byte[][] { signMessageText.getBytes("UTF-8") };
                    // One message and one signer give a detached result with one entry per message
                    // and its signatures, which is read as messages[0].signatures[0].
                    byte[][] addresses = new byte[][] { authResult.accounts[0].publicKey };
                    MobileWalletAdapterClient.SignMessagesResult signResult =
                        client.signMessagesDetached(messages, addresses).get(60, TimeUnit.SECONDS);
                    if (signResult.messages != null && signResult.messages.length > 0
                        && signResult.messages[0].signatures != null
                        && signResult.messages[0].signatures.length > 0) {
                        signatureBase64 = Base64.encodeToString(signResult.messages[0].signatures[0], Base64.NO_WRAP);
                        signed = true;
                    }
                } catch (Exception ignored) {}
            }

            JSObject result = new JSObject();
            result.put("publicKeyBase64", Base64.encodeToString(authResult.accounts[0].publicKey, Base64.NO_WRAP));
            result.put("authToken", authResult.authToken);
            result.put("signed", signed);
            if (signatureBase64 != null) {
                result.put("signatureBase64", signatureBase64);
            }
            return result;
        });
    }

    // Reauthorizes with the given token if possible, otherwise performs a fresh authorization.
    private String ensureAuthorized(MobileWalletAdapterClient client, String authToken) throws Exception {
        // A failed reauthorize or an empty returned token falls through to a fresh authorize,
        // which always uses mainnet-beta whatever cluster was used before.
        if (authToken != null && !authToken.isEmpty()) {
            try {
                MobileWalletAdapterClient.AuthorizationResult reauth =
                    client.reauthorize(IDENTITY_URI, ICON_URI, IDENTITY_NAME, authToken).get(60, TimeUnit.SECONDS);
                if (reauth.authToken != null && !reauth.authToken.isEmpty()) {
                    return reauth.authToken;
                }
            } catch (Exception ignored) {}
        }

        MobileWalletAdapterClient.AuthorizationResult fresh =
            client.authorize(IDENTITY_URI, ICON_URI, IDENTITY_NAME, "mainnet-beta").get(60, TimeUnit.SECONDS);
        return fresh.authToken;
    }

    @PluginMethod
    public void signMessage(PluginCall call) {
        String authToken = call.getString("authToken");
        String messageBase64 = call.getString("messageBase64");
        String addressBase64 = call.getString("addressBase64");

        // Input is checked and decoded before any session starts, so bad arguments are rejected
        // without launching the wallet.
        if (authToken == null || messageBase64 == null || addressBase64 == null) {
            call.reject("authToken, messageBase64, and addressBase64 are required");
            return;
        }

        byte[] message, address;
        try {
            message = Base64.decode(messageBase64, Base64.DEFAULT);
            address = Base64.decode(addressBase64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("Invalid base64 message or address", e);
            return;
        }

        executeMwaSession(call, client -> {
            // The token and the signature come from the same session, and the possibly refreshed
            // token is returned so the caller can reuse it.
            String newToken = ensureAuthorized(client, authToken);
            byte[][] messageList = new byte[][] { message };
            byte[][] addressList = new byte[][] { address };

            MobileWalletAdapterClient.SignMessagesResult signResult =
                client.signMessagesDetached(messageList, addressList).get(60, TimeUnit.SECONDS);

            byte[] signature = signResult.messages[0].signatures[0];
            JSObject result = new JSObject();
            result.put("signatureBase64", Base64.encodeToString(signature, Base64.NO_WRAP));
            result.put("authToken", newToken);
            return result;
        });
    }

    @PluginMethod
    public void signTransactions(PluginCall call) {
        String authToken = call.getString("authToken");
        JSArray transactionsBase64 = call.getArray("transactionsBase64");

        // An empty array is rejected here, as is a missing one.
        if (authToken == null || transactionsBase64 == null || transactionsBase64.length() == 0) {
            call.reject("authToken and transactionsBase64 are required");
            return;
        }

        byte[][] txs = new byte[transactionsBase64.length()][];
        try {
            for (int i = 0; i < transactionsBase64.length(); i++) {
                // A decode failure at any index rejects the whole batch.
                txs[i] = Base64.decode(transactionsBase64.getString(i), Base64.DEFAULT);
            }
        } catch (Exception e) {
            call.reject("Invalid base64 transaction payload", e);
            return;
        }

        executeMwaSession(call, client -> {
            String newToken = ensureAuthorized(client, authToken);

            MobileWalletAdapterClient.SignPayloadsResult signResult =
                client.signTransactions(txs).get(60, TimeUnit.SECONDS);

            JSArray signed = new JSArray();
            // Each signed payload is re-encoded in the order the wallet returns it.
            for (byte[] tx : signResult.signedPayloads) {
                signed.put(Base64.encodeToString(tx, Base64.NO_WRAP));
            }

            JSObject result = new JSObject();
            result.put("signedTransactionsBase64", signed);
            result.put("authToken", newToken);
            return result;
        });
    }
}
