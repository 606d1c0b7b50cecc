// Stand-in for the Mobile Wallet Adapter client library, which no registry here serves.
package com.solana.mobilewalletadapter.common.util;

import java.util.concurrent.TimeUnit;

// The work runs while the caller waits.
public interface NotifyOnCompleteFuture<T> {
    T get(long timeout, TimeUnit unit) throws Exception;
}
