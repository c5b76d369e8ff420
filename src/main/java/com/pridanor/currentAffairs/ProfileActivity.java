/*
 * Shows the signed-in user's stored name, email and profile picture and lets them sign out or
 * revoke Google access. onCreate builds an auto-managed GoogleApiClient for Google Sign-In and
 * fills the views from the "BOOT_PREF" preferences and an image file on external storage. onStart
 * attempts a silent sign-in, showing the progress bar while the result is pending. Sign-out and
 * revoke both set the "registered" preference to false once Google reports back and then open
 * MainActivity, while the profile image file is deleted straight away on the button tap.
 */
package com.pridanor.currentAffairs;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class ProfileActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "ProfileActivity";
    /**
     * Request code passed to startActivityForResult in signIn; onActivityResult handles a result
     * only when its code matches.
     */
    private static final int RC_SIGN_IN = 9001;

    private GoogleApiClient mGoogleApiClient;
    /**
     * These three fields are not read or written anywhere in this class.
     */
    private boolean mIntentInProgress;
    private boolean mSignInClicked;
    private ConnectionResult mConnectionResult;

    String permissionList[] = {Manifest.permission.GET_ACCOUNTS};
    /**
     * Links the GET_ACCOUNTS request in signIn to its answer in onRequestPermissionsResult.
     */
    private final int PERMISSION_REQUEST_CODE = 1771;
    public Button logoutBtn;
    public Button revokeBtn;
    public TextView profileNameTV;
    public TextView emailTV;
    public ImageView profileImageView;
    public Toolbar toolbar;
    public ProgressBar pb;
    public Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        context = this;

        //Setup progress bar
        pb = (ProgressBar) findViewById(R.id.progress);
        // Starts invisible; showProgressDialog makes it visible only while a silent sign-in is
        // still pending.
        pb.setVisibility(View.INVISIBLE);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        profileNameTV = (TextView) findViewById(R.id.profileNameTV);
        emailTV = (TextView) findViewById(R.id.emailTV);
        profileImageView = (ImageView) findViewById(R.id.profileImageView);
        logoutBtn = (Button) findViewById(R.id.logoutBtn);
        // signOut completes asynchronously, but the image file is deleted immediately without
        // waiting for its callback.
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOut();
                deleteProfileImage();
            }
        });
        revokeBtn = (Button) findViewById(R.id.revokeBtn);
        revokeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                revokeAccess();
                deleteProfileImage();
            }
        });

        // Empty strings are the defaults, so a missing name or email shows blank text instead of
        // failing.
        String name = getSharedPreferences("BOOT_PREF", MODE_PRIVATE).getString("name", "");
        String email = getSharedPreferences("BOOT_PREF", MODE_PRIVATE).getString("email", "");
        profileNameTV.setText(name);
        emailTV.setText(email);

        // Falls back to the bundled launcher icon whenever this file does not exist.
        String path = Environment.getExternalStorageDirectory()+"/CSG/profile.jpg";
        File imgFile = new  File(path);
        if(imgFile.exists()){
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            profileImageView.setImageBitmap(myBitmap);
        }else{
            profileImageView.setImageResource(R.drawable.launcher_icon_red72);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty grantResults array counts as a denial, which sends the user back to
                // MainActivity and closes this screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mGoogleApiClient.connect();
                } else {
                    Toast.makeText(context, "Permission Denied", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Check for an existing Google Sign In account.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        if (opr.isDone()) {
            // Cached credentials are available instantly.
            Log.d(TAG, "Got cached sign-in");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            // Otherwise wait for the asynchronous silent sign-in.
            showProgressDialog();
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {
                    hideProgressDialog();
                    handleSignInResult(googleSignInResult);
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnects only when a connection is actually open.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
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

    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            result.getSignInAccount();
        }
    }

    private void signIn() {
        // From Android M onward GET_ACCOUNTS needs a runtime grant, so the sign-in intent is
        // launched only after the grant; if the grant is missing, the request is made first.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int accountsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
            if (accountsPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissionList, PERMISSION_REQUEST_CODE);
            }else {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        }else{
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    private void signOut() {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        // Clearing "registered" makes NewsListActivity route chat, forums and
                        // profile to LoginActivity afterwards; this runs whatever the returned
                        // Status says.
                        getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE).edit().putBoolean("registered", false).commit();
                        startActivity(new Intent(ProfileActivity.this, MainActivity.class));
                    }
                });
    }

    private void revokeAccess() {
        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        // Same follow-up as signOut, run once Google has answered the revoke
                        // request.
                        getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE).edit().putBoolean("registered", false).commit();
                        startActivity(new Intent(ProfileActivity.this, MainActivity.class));
                    }
                });
    }
    /**
     * Removes the cached profile picture at the same external-storage path that onCreate reads.
     */
    public void deleteProfileImage(){
        Log.e("DELETE", "Started");
        String path = Environment.getExternalStorageDirectory()+"/CSG/profile.jpg";
        File file = new File(path);

        if (file.exists() && file != null) {
            file.delete();
            Log.e("DELETE", "Done");
        }
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    /**
     * Turned back off with GONE, unlike the INVISIBLE set in onCreate, so once hidden the bar no
     * longer takes up layout space.
     */
    private void showProgressDialog() {
        pb.setVisibility(View.VISIBLE);
    }

    private void hideProgressDialog() {
        pb.setVisibility(View.GONE);
    }
}
