// Stand-in for the Mobile Wallet Adapter client library, which no registry here serves.
package com.solana.mobilewalletadapter.clientlib.protocol;

import android.net.Uri;

import com.solana.mobilewalletadapter.common.util.NotifyOnCompleteFuture;

import java.io.*;

// A request (the protocol's method name, then its params) and its result travel as serialized objects.
public class MobileWalletAdapterClient {
    private final ObjectInputStream in;
    private final ObjectOutputStream out;

    public MobileWalletAdapterClient(ObjectInputStream in, ObjectOutputStream out) {
        this.in = in;
        this.out = out;
    }

    public static class AuthorizationResult implements Serializable {
        public String authToken;
        public Account[] accounts;
    }

    public static class Account implements Serializable {
        public byte[] publicKey;
    }

    public static class SignMessagesResult implements Serializable {
        public SignedMessage[] messages;
    }

    public static class SignedMessage implements Serializable {
        public byte[][] signatures;
    }

    public static class SignPayloadsResult implements Serializable {
        public byte[][] signedPayloads;
    }

    public NotifyOnCompleteFuture<AuthorizationResult> authorize(Uri identityUri, Uri iconUri, String identityName,
            String cluster) {
        // The identity URIs and name are ignored, the request goes out only when get runs, and its
        // timeout is ignored; the library sends the identity and sends the request at once.
        return (timeout, unit) -> request("authorize", cluster);
    }

    public NotifyOnCompleteFuture<AuthorizationResult> reauthorize(Uri identityUri, Uri iconUri, String identityName,
            String authToken) {
        return (timeout, unit) -> request("reauthorize", authToken);
    }

    public NotifyOnCompleteFuture<SignMessagesResult> signMessagesDetached(byte[][] messages, byte[][] addresses) {
        return (timeout, unit) -> request("sign_messages", messages, addresses);
    }

    public NotifyOnCompleteFuture<SignPayloadsResult> signTransactions(byte[][] transactions) {
        return (timeout, unit) -> request("sign_transactions", (Object) transactions);
    }

    private <T> T request(Object... call) throws Exception {
        out.writeObject(call);
        return (T) in.readObject();
    }
}
