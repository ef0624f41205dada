/*
 * Launches MainActivity under Robolectric against the test server and checks its start-up paths.
 * These are registration on first launch, login with the banner for a known player, the nickname
 * form, reconnecting after the server was down, and a banned player. Players are prepared first
 * with newPlayer and signIn, and stored credentials are read back from the "settings" preferences.
 * Each check that needs a server reply waits with waitFor.
 */
package com.landelia.elvintochess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandInTest {
    /**
     * The same preferences file QuerySession reads the server address from.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void firstLaunchStoresTheTicketAndShowsTheNameForm() {
        MainActivity activity = launch();
        waitFor(() -> activity.findViewById(R.id.clData).getVisibility() == View.VISIBLE);
        // MYID and TICKET as the app stored them; logging in with them through as() shows the
        // stored pair works.
        String[] stored = {String.valueOf(prefs().getLong("MYID", 0)), prefs().getString("TICKET", "")};
        assertEquals("LOGGED_OK", as(stored).get(0).name);
    }

    @Test
    public void laterLaunchLogsInAndShowsTheBannerWhoseTapOpensItsLink() {
        // Signing in first makes the launch log in as Anna instead of registering, as it does in
        // the first test.
        signIn(newPlayer("Anna"));
        MainActivity activity = launch();
        TextView info = activity.findViewById(R.id.textViewLink);
        waitFor(() -> info.getText().toString().contains("Игроков"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clData).getVisibility());
        ImageView banner = activity.findViewById(R.id.imageViewLink);
        assertTrue(banner.getDrawable() instanceof BitmapDrawable);

        banner.performClick();
        // Tapping the banner starts an ACTION_VIEW intent for its link.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost/news", browser.getDataString());
    }

    @Test
    public void nicknameOpensTheOpenGamesScreenAndIsKept() {
        String[] player = newPlayer("");
        signIn(player);
        MainActivity activity = launch();
        waitFor(() -> activity.findViewById(R.id.clData).getVisibility() == View.VISIBLE);
        ((EditText) activity.findViewById(R.id.editTextName)).setText("Boris");
        activity.findViewById(R.id.buttonNext).performClick();
        // An accepted name finishes this screen and starts OpenGamesActivity.
        waitFor(activity::isFinishing);
        assertEquals(OpenGamesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Boris", server.user(Long.parseLong(player[0])).name);
        // A fresh launch fills the form with the name that was accepted.
        assertEquals("Boris", ((EditText) launch().findViewById(R.id.editTextName)).getText().toString());
    }

    @Test
    public void refusedNicknameKeepsTheForm() {
        // Another player holds "Taken", so the loop tries that name and an empty one, both
        // expected to be refused.
        newPlayer("Taken");
        MainActivity activity = launch();
        waitFor(() -> activity.findViewById(R.id.clData).getVisibility() == View.VISIBLE);
        for (String name : new String[] {"", "Taken"}) {
            ((EditText) activity.findViewById(R.id.editTextName)).setText(name);
            // ERR enables the button again: that tells the reply has arrived.
            activity.findViewById(R.id.buttonNext).setEnabled(false);
            activity.findViewById(R.id.buttonNext).performClick();
            waitFor(() -> activity.findViewById(R.id.buttonNext).isEnabled());
        }
        // Neither attempt left the screen or started another.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clData).getVisibility());
    }

    @Test
    public void connectionTroubleShowsReconnectWhichResendsTheRequest() throws Exception {
        // Keeps the server's port before stopping it, so the new server below answers at the same
        // address.
        int port = Integer.parseInt(server.url().replaceAll("\\D", ""));
        server.stop();
        MainActivity activity = launch();
        waitFor(() -> activity.findViewById(R.id.buttonReconnect).getVisibility() == View.VISIBLE);
        assertEquals(3, activity.retryCount);
        assertEquals(activity.getString(R.string.someProblemServer), ((TextView) activity.findViewById(R.id.textViewTitle)).getText().toString());

        server = new GameServer(port, 1);
        // Reconnect repeats the failed request, which this time registers and stores a ticket.
        activity.findViewById(R.id.buttonReconnect).performClick();
        waitFor(() -> activity.findViewById(R.id.clData).getVisibility() == View.VISIBLE);
        assertTrue(prefs().getString("TICKET", "").length() > 0);

        // Once the name form shows, a failed nickname request brings the title back with its reason.
        server.stop();
        // Pressing Next with the server stopped makes the nickname request fail.
        activity.findViewById(R.id.buttonNext).performClick();
        waitFor(() -> activity.findViewById(R.id.buttonReconnect).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewTitle).getVisibility());
    }

    @Test
    public void bannedUserSeesTheMessageAndTheScreenCloses() {
        String[] player = newPlayer("Bad");
        // The 1 passed to ban goes with the banned1 text expected below.
        server.ban(Long.parseLong(player[0]), 1);
        signIn(player);
        MainActivity activity = launch();
        // The screen closes itself after showing the ban as a toast.
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.banned1), ShadowToast.getTextOfLatestToast());
    }
}
