// Stand-in for Google Play services sign-in (PendingResult): holds a ready result and hands it to
// the callback, posted on the given handler (or at once without one).
package com.google.android.gms.common.api;

import android.os.Handler;

public class PendingResult<R> {

    protected final R result;
    private final Handler handler;

    public PendingResult(R result, Handler handler) {
        this.result = result;
        this.handler = handler;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        if (handler == null) {
            callback.onResult(result);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
