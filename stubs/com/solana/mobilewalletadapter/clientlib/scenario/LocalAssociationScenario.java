// Stand-in for the Mobile Wallet Adapter client library, which no registry here serves.
package com.solana.mobilewalletadapter.clientlib.scenario;

import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient;
import com.solana.mobilewalletadapter.common.util.NotifyOnCompleteFuture;

import java.io.*;
import java.net.*;
import java.util.UUID;

// Waits on a free loopback port for the wallet, which presents the session token first.
public class LocalAssociationScenario {
    private final String session = UUID.randomUUID().toString();
    private ServerSocket server;
    private Socket socket;

    // The wait for the wallet is the caller's own, the timeout it gives get.
    public LocalAssociationScenario(int clientTimeoutMs) {}

    public NotifyOnCompleteFuture<MobileWalletAdapterClient> start() throws IOException {
        // Here the app listens and the wallet connects, unencrypted; in the library the wallet
        // serves a WebSocket on the port and the app connects to it.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        return (timeout, unit) -> {
            server.setSoTimeout((int) unit.toMillis(timeout));
            socket = server.accept();
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            if (!getSession().equals(in.readUTF())) {
                throw new IOException("Wrong association token");
            }
            return new MobileWalletAdapterClient(in, out);
        };
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public String getSession() {
        return session;
    }

    public NotifyOnCompleteFuture<Void> close() {
        try {
            server.close();
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {}
        return (timeout, unit) -> null;
    }
}
