// Stand-in for the Mobile Wallet Adapter client library, which no registry here serves.
package com.solana.mobilewalletadapter.clientlib.scenario;

import android.content.Intent;
import android.net.Uri;

public class LocalAssociationIntentCreator {
    public static Intent createAssociationIntent(Uri endpointPrefix, int port, String session) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse((endpointPrefix != null ? endpointPrefix : "solana-wallet:")
            + "/v1/associate/local?association=" + session + "&port=" + port));
    }
}
