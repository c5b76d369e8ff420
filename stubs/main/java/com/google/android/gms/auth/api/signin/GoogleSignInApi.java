// Stand-in for Google Play services sign-in (GoogleSignInApi): only the members the app calls.
//
// getSignInIntent returns an Intent with action ACTION_SIGN_IN ("com.google.android.gms.auth.GOOGLE_SIGN_IN"),
// the account picker. Answer it the way the picker would: RESULT_OK with a result Intent carrying
//   EXTRA_ACCOUNT_NAME  "authAccount"  the picked account's email
//   EXTRA_DISPLAY_NAME  "displayName"  the picked account's display name
// getSignInResultFromIntent turns that into a successful result (a failed one when the Intent is
// null or has no "authAccount", i.e. cancelled). A successful result is remembered process-wide as
// the last signed-in account; silentSignIn answers it at once (or a failed result when there is
// none); signOut and revokeAccess forget it and call back with a Status on the main looper.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ACCOUNT_NAME = "authAccount";
    public static final String EXTRA_DISPLAY_NAME = "displayName";

    private static GoogleSignInAccount lastAccount;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ACCOUNT_NAME) == null) {
            return new GoogleSignInResult(null);
        }
        GoogleSignInAccount account = new GoogleSignInAccount(
                data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_ACCOUNT_NAME));
        synchronized (GoogleSignInApi.class) {
            lastAccount = account;
        }
        return new GoogleSignInResult(account);
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        synchronized (GoogleSignInApi.class) {
            return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(lastAccount));
        }
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return forget();
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        return forget();
    }

    private PendingResult<Status> forget() {
        synchronized (GoogleSignInApi.class) {
            lastAccount = null;
        }
        return new PendingResult<Status>(new Status(), new Handler(Looper.getMainLooper()));
    }
}
