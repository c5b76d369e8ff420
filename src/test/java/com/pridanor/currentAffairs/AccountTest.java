package com.pridanor.currentAffairs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in, profile, settings. */
public class AccountTest extends AppTest {

    private static SharedPreferences bootPrefs() {
        // Mode 0 is private; this is the same file AppTest.signedIn writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("BOOT_PREF", 0);
    }

    /** LoginActivity as a drawer entry starts it, with "for" telling what was asked for. */
    private static LoginActivity login(String forWhat) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        intent.putExtra("for", forWhat);
        // setup runs create, start and resume, so the screen is ready for clicks.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Taps the sign-in button and answers the account picker the way it would. */
    private static void pickAccount(LoginActivity login, int resultCode, Intent data) {
        login.findViewById(R.id.signInBtn).performClick();
        ShadowActivity shadow = shadowOf(login);
        // The picker must be the next activity started for a result; reading it also takes it off
        // the shadow's list, so a later attempt sees only the next one.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, picker.getAction());
        // Delivers the result to onActivityResult as the account picker would.
        shadow.receiveResult(picker, resultCode, data);
    }

    private static Intent account(String name, String email) {
        return new Intent().putExtra("authAccount", email).putExtra("displayName", name);
    }

    private static String nextScreen(Activity activity) {
        // Each call takes the oldest started intent not yet read, so repeated calls see screens in
        // order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void signInStoresTheUserAndOpensWhatWasAskedFor() {
        final LoginActivity login = login("forums");
        pickAccount(login, Activity.RESULT_OK, account("Meera Iyer", "meera.iyer@example.com"));
        // waitFor runs the main looper until sign-in has finished the screen, which must happen
        // before its stored values are checked.
        waitFor(login::isFinishing);

        SharedPreferences prefs = bootPrefs();
        assertTrue(prefs.getBoolean("registered", false));
        assertEquals("Meera Iyer", prefs.getString("name", null));
        assertEquals("meera.iyer@example.com", prefs.getString("email", null));
        assertEquals(3, prefs.getInt("userId", 0));   // the backend's id of that email
        // The "forums" request leads to ForumActivity.
        assertEquals(ForumActivity.class.getName(), nextScreen(login));
    }

    @Test
    public void cancelledSignInStoresNothingAndEachForLeadsOn() {
        LoginActivity cancelled = login("chat");
        pickAccount(cancelled, Activity.RESULT_CANCELED, null);
        // The toast appears later, so the test waits for any toast before checking its text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sign in failed", ShadowToast.getTextOfLatestToast());
        // contains, not getBoolean, so an absent key is told apart from a stored false.
        assertFalse(bootPrefs().contains("registered"));
        assertFalse(bootPrefs().contains("userId"));
        assertFalse(cancelled.isFinishing());

        // The same screen tried again with a new account goes on to the chat rooms.
        pickAccount(cancelled, Activity.RESULT_OK, account("Nila Paul", "nila.paul@example.com"));
        waitFor(cancelled::isFinishing);
        assertEquals(RoomListActivity.class.getName(), nextScreen(cancelled));

        // The "home" request leads to MainActivity.
        final LoginActivity home = login("home");
        pickAccount(home, Activity.RESULT_OK, account("Nila Paul", "nila.paul@example.com"));
        waitFor(home::isFinishing);
        assertEquals(MainActivity.class.getName(), nextScreen(home));
    }

    @Test
    public void profileShowsTheUserAndSignOutOrRevokeGoesHome() {
        int[] buttons = {R.id.logoutBtn, R.id.revokeBtn};
        for (int button : buttons) {
            // Signed in afresh on each pass, because the previous button cleared the registered
            // flag.
            signedIn("Asha Rao", "asha.rao@example.com", 1);
            Intent fromDrawer = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
            ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, fromDrawer).setup().get();
            assertEquals("Asha Rao", ((TextView) profile.findViewById(R.id.profileNameTV)).getText().toString());
            assertEquals("asha.rao@example.com", ((TextView) profile.findViewById(R.id.emailTV)).getText().toString());

            profile.findViewById(button).performClick();
            // The default true means a missing key does not pass: only a stored false ends the
            // wait.
            waitFor(() -> !bootPrefs().getBoolean("registered", true));
            assertEquals(MainActivity.class.getName(), nextScreen(profile));
        }
    }

    @Test
    public void settingsKeepTheirCheckBoxes() {
        offline();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The intent the settings menu item started is used for both settings screens below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        CheckBox turnOffChat = settings.findViewById(R.id.turnOffChat);
        CheckBox mute = settings.findViewById(R.id.muteNotification);
        assertFalse(turnOffChat.isChecked());
        assertFalse(mute.isChecked());
        turnOffChat.performClick();
        mute.performClick();

        // The check boxes write to the default shared preferences, not to BOOT_PREF.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertTrue(prefs.getBoolean("turnOffChat", false));
        assertTrue(prefs.getBoolean("muteNotification", false));

        // Shown again as kept; unticking one clears only that one.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.turnOffChat)).isChecked());
        CheckBox muteAgain = again.findViewById(R.id.muteNotification);
        assertTrue(muteAgain.isChecked());
        muteAgain.performClick();
        // The default true means only a stored false passes.
        assertFalse(prefs.getBoolean("muteNotification", true));
        assertTrue(prefs.getBoolean("turnOffChat", false));
    }
}
