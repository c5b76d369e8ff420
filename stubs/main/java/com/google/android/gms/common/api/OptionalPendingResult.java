// Stand-in for Google Play services sign-in (OptionalPendingResult): always done, the result is
// available at once.
package com.google.android.gms.common.api;

public class OptionalPendingResult<R> extends PendingResult<R> {

    public OptionalPendingResult(R result) {
        super(result, null);
    }

    public boolean isDone() {
        return true;
    }

    public R get() {
        return result;
    }
}
