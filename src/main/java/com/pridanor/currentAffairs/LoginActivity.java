package com.pridanor.currentAffairs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import utilities.RestClient;

/**
 * Google sign-in. On success the account's name and email are sent to the forum backend, which
 * answers the user's id; name, email, "registered" and "userId" are then stored in BOOT_PREF and
 * the screen asked for by the "for" extra ("chat", "forums", anything else home) is opened.
 */
public class LoginActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "LoginActivity";
    /**
     * Matched in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;

    private GoogleApiClient mGoogleApiClient;

    public Button signInBtn;
    public Toolbar toolbar;
    public ProgressBar pb;
    public Context context;
    public int mThemeId = 0;
    private PostUser postUser = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Theme
        mThemeId = getSharedPreferences("BOOT_PREF", MODE_PRIVATE).getInt("nightMode", mThemeId);
        if (mThemeId != 0) {
            setTheme(mThemeId);
        } else {
            mThemeId = R.style.AppTheme_Base;
            getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putInt("nightMode", mThemeId).commit();
            setTheme(mThemeId);
        }
        setContentView(R.layout.login);
        context = this;

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        setTitle("Sign In");

        pb = (ProgressBar) findViewById(R.id.progress);
        pb.setVisibility(View.INVISIBLE);

        // Configure sign-in to request the user's email address and basic profile.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        signInBtn = (Button) findViewById(R.id.signInBtn);
        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * A failed or cancelled sign-in stores nothing. On success the user record is fetched from
     * the backend, and the preferences are written when its id arrives.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount account = result.getSignInAccount();
            String name = account.getDisplayName();
            String email = account.getEmail();

            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("name", name);
                jsonObj.put("email", email);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            postUser = new PostUser(getResources().getString(R.string.post_forum_user), jsonObj, name, email);
            postUser.execute();
        } else {
            Toast.makeText(context, "Sign in failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the screen named by the "for" extra and closes this one.
     */
    private void openNext() {
        String forWhat = null;
        if (getIntent().getExtras() != null)
            forWhat = getIntent().getExtras().getString("for");

        Intent i;
        if ("chat".equals(forWhat))
            i = new Intent(LoginActivity.this, RoomListActivity.class);
        else if ("forums".equals(forWhat))
            i = new Intent(LoginActivity.this, ForumActivity.class);
        else
            i = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    /**
     * Sends name and email to the backend off the UI thread; the answer carries the user's "id".
     */
    private class PostUser extends AsyncTask<String, Integer, String> {

        String URL;
        JSONObject jsonObject;
        String name, email;

        public PostUser(String postUrl, JSONObject json, String name, String email) {
            this.URL = postUrl;
            this.jsonObject = json;
            this.name = name;
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... arg0) {
            String httpResponse = null;

            RestClient postdata = new RestClient(URL, jsonObject, context);

            try {
                postdata.executePost();
            } catch (Exception e) {
                e.printStackTrace();
            }

            httpResponse = postdata.getResponse();

            Log.v("POST response", "This = " + httpResponse);

            if (isCancelled()) {
                httpResponse = null;
            }
            return httpResponse;
        }

        @Override
        protected void onPostExecute(String res) {
            pb.setVisibility(View.INVISIBLE);
            int userId;
            try {
                userId = new JSONObject(res).getInt("id");
            } catch (Exception e) {
                // No usable answer: nothing is stored and the user can try again.
                e.printStackTrace();
                Toast.makeText(context, "There is some network problem. Please try again in some time",
                        Toast.LENGTH_LONG).show();
                return;
            }

            SharedPreferences.Editor editor = getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit();
            editor.putString("name", name);
            editor.putString("email", email);
            editor.putInt("userId", userId);
            editor.putBoolean("registered", true);
            editor.commit();

            openNext();
        }
    }
}
