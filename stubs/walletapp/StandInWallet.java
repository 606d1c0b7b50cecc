// Stand-in for a wallet app, which these machines lack: it answers the association intent with an
// Ed25519 key of its own.
package walletapp;

import android.content.Intent;
import android.net.Uri;

import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.*;

import java.io.*;
import java.net.*;
import java.security.*;
import java.util.*;

public class StandInWallet {
    public final KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    // The key's X.509 encoding ends with its raw 32 bytes.
    public final byte[] publicKey = Arrays.copyOfRange(keys.getPublic().getEncoded(), 12, 44);

    public StandInWallet() throws GeneralSecurityException {}

    // Connects back as the intent says and answers requests until the app closes the session.
    public void serve(Intent intent) throws Exception {
        Uri uri = intent.getData();
        int port = Integer.parseInt(uri.getQueryParameter("port"));
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeUTF(uri.getQueryParameter("association"));
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            while (true) {
                out.writeObject(answer((Object[]) in.readObject()));
            }
        } catch (EOFException closed) {}
    }

    // After the method: the cluster or the token to renew; or the payloads, then their addresses.
    private Object answer(Object[] request) throws GeneralSecurityException {
        // Both authorize and reauthorize get a new token with no check of the token or cluster
        // sent and no user approval, where a wallet following the protocol rejects an invalid
        // reauthorize token and asks the user.
        if (request[0].toString().endsWith("authorize")) {
            AuthorizationResult result = new AuthorizationResult();
            result.authToken = UUID.randomUUID().toString();
            result.accounts = new Account[] {new Account()};
            result.accounts[0].publicKey = publicKey;
            return result;
        }
        byte[][] payloads = (byte[][]) request[1];
        if (request[0].equals("sign_transactions")) {
            // A compact-u16 count of 64-byte signature slots (one byte, as a transaction has at most 1232),
            // the slots, then the message, whose signature goes into the first slot.
            for (byte[] transaction : payloads) {
                byte[] message = Arrays.copyOfRange(transaction, 1 + 64 * transaction[0], transaction.length);
                System.arraycopy(sign(message), 0, transaction, 1, 64);
            }
            SignPayloadsResult result = new SignPayloadsResult();
            result.signedPayloads = payloads;
            return result;
        }
        SignMessagesResult result = new SignMessagesResult();
        result.messages = new SignedMessage[payloads.length];
        for (int i = 0; i < payloads.length; i++) {
            result.messages[i] = new SignedMessage();
            result.messages[i].signatures = new byte[][] {sign(payloads[i])};
        }
        return result;
    }

    private byte[] sign(byte[] data) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(keys.getPrivate());
        signer.update(data);
        return signer.sign();
    }
}
