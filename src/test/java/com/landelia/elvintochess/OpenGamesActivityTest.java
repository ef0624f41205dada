/*
 * Drives OpenGamesActivity under Robolectric against the `server` inherited from StandInTest.
 * Players are made with newPlayer, packets are sent on their behalf with `as`, and the screen is
 * opened for a signed-in player through `open`. `open` waits for the games layout, and the @After
 * hook tears down whichever controller it last stored. Assertions read the activity's `tables`
 * list and bound rows, the dialog holders it exposes, started intents, toasts, shared preferences,
 * WorkManager state and posted notifications. One test checks the static label helpers without
 * opening any screen.
 */
package com.landelia.elvintochess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class OpenGamesActivityTest extends StandInTest {
    /**
     * Holds only the most recently opened screen, because `open` overwrites it. A test that opens
     * a second screen must destroy the first one itself.
     */
    private ActivityController<OpenGamesActivity> controller;

    /**
     * Signs in before building, since setup() runs onCreate through onResume straight away. It
     * then waits for clGames to become visible before the tests read rows or dialogs.
     */
    private OpenGamesActivity open(String[] player) {
        signIn(player);
        controller = Robolectric.buildActivity(OpenGamesActivity.class).setup();
        OpenGamesActivity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.clGames).getVisibility() == View.VISIBLE);
        return activity;
    }

    @After
    public void closeScreen() {
        // The controller is null in timeAndGameTypeLabels, which never opens a screen.
        if (controller != null) controller.pause().stop().destroy();
        // WorkManager is initialised once per test, as the manifest's provider does per process.
        WorkManagerImpl.setDelegate(null);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out yet, so callers
     * first wait for the holder; otherwise holder.itemView throws a NullPointerException.
     */
    private static TextView cell(OpenGamesActivity activity, int row, int id) {
        RecyclerView.ViewHolder holder = activity.gamesView.findViewHolderForAdapterPosition(row);
        return holder.itemView.findViewById(id);
    }

    /**
     * Has the same precondition as `cell`: the row at that position must already be laid out.
     */
    private static void tapRow(OpenGamesActivity activity, int row) {
        activity.gamesView.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /**
     * The one-element array lets the polling lambda keep the intent it read.
     * getNextStartedActivity removes each intent as it returns it, so successive calls check
     * successive starts in order.
     */
    private static Intent started(OpenGamesActivity activity, Class<?> screen) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void tableListIsPolledShowsRowsAndDropsTablesThatVanish() {
        String[] bob = newPlayer("Bob"), cleo = newPlayer("Cleo"), me = newPlayer("Me");
        // Bob takes SIDE 0 and sits at white in row 0; TPG 300 with ATPM 5 gives the pg5m label
        // plus "+5" and sec. Cleo takes SIDE 1 and appears at black in row 1.
        as(bob, new String[] {"NEWTABLE", "TABLEID", "0", "GAMETYPE", "960", "SIDE", "0", "TPM", "0", "TPG", "300", "ATPM", "5"});
        as(cleo, new String[] {"NEWTABLE", "TABLEID", "0", "GAMETYPE", "CLASSIC", "SIDE", "1", "TPM", "30", "TPG", "0", "ATPM", "0"});
        OpenGamesActivity activity = open(me);
        // The list can hold both tables before row 1 is bound, so the wait checks both conditions.
        waitFor(() -> activity.tables.size() == 2 && activity.gamesView.findViewHolderForAdapterPosition(1) != null);

        // The label is tableNum, a space, the numero sign and the table number 1.
        assertEquals(activity.getString(R.string.tableNum) + " \u2116 1", cell(activity, 0, R.id.textViewTable).getText().toString());
        assertEquals("Bob", cell(activity, 0, R.id.textViewNickW).getText().toString());
        assertEquals("1200", cell(activity, 0, R.id.textViewRatingW).getText().toString());
        // Bob's table has no black player, so that seat shows "-//-" in its own colour.
        assertEquals("-//-", cell(activity, 0, R.id.textViewNickB).getText().toString());
        assertEquals(Color.parseColor("#00C000"), cell(activity, 0, R.id.textViewNickB).getCurrentTextColor());
        assertEquals(activity.getString(R.string.fisher), cell(activity, 0, R.id.textViewGameType).getText().toString());
        assertEquals(activity.getString(R.string.pg5m) + "+5" + activity.getString(R.string.sec), cell(activity, 0, R.id.textViewComment).getText().toString());
        assertEquals("Cleo", cell(activity, 1, R.id.textViewNickB).getText().toString());
        // The count is 3 because three players exist: Bob, Cleo and Me.
        assertEquals("(" + activity.getString(R.string.online) + ": 3)", ((TextView) activity.findViewById(R.id.textViewPlayers)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonModeration).getVisibility());

        // Both changes reach the screen only on a later poll, which is why the next checks wait.
        // Cleo's table leaves the list, and the moderation button appears for Me.
        as(cleo, new String[] {"LEAVETABLE"});
        server.setModerator(Long.parseLong(me[0]));
        waitFor(() -> activity.tables.size() == 1);
        assertEquals("Bob", activity.tables.get(0).whiteName);
        waitFor(() -> activity.findViewById(R.id.buttonModeration).getVisibility() == View.VISIBLE);

        // Each click is checked right away, because `started` takes the intents in the order they
        // were started.
        activity.findViewById(R.id.buttonModeration).performClick();
        started(activity, ModerationActivity.class);
        activity.findViewById(R.id.buttonSettings).performClick();
        started(activity, SettingsActivity.class);
    }

    @Test
    public void newTableDialogCreatesTheChosenTableAndOpensIt() {
        String[] me = newPlayer("Me");
        OpenGamesActivity activity = open(me);
        activity.findViewById(R.id.buttonNewTable).performClick();
        assertTrue(activity.newTableDialog.dialog.isShowing());
        // sideButton1 seats the creator at black and leaves white at 0, type960 gives game type
        // "960", and step30s gives a per-move time of 30.
        activity.newTableDialog.sideButton1.setChecked(true);
        activity.newTableDialog.type960.setChecked(true);
        activity.newTableDialog.step30s.setChecked(true);
        activity.newTableDialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent game = started(activity, GameAreaActivity.class);
        // The tableid extra is the id of the table the server created.
        GameServer.Table table = server.table(game.getLongExtra("tableid", 0));
        assertEquals(Long.parseLong(me[0]), table.blackId);
        assertEquals(0, table.whiteId);
        assertEquals("960", table.gameType);
        assertEquals(30, table.tpm);

        // The player already sits at a table, so a second one is refused.
        activity.findViewById(R.id.buttonNewTable).performClick();
        activity.newTableDialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal comes back from the server, so the toast is awaited rather than asserted at
        // once.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.tableBusy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOnAFreeTableOpensTheDialogForThatTable() {
        // Nobody else has made a table here, yet row 0 still exists. Tapping it opens the
        // new-table dialog titled gameTable rather than the intro, and confirming opens table 1.
        OpenGamesActivity activity = open(newPlayer("Me"));
        waitFor(() -> activity.gamesView.findViewHolderForAdapterPosition(0) != null);
        tapRow(activity, 0);
        assertTrue(activity.newTableDialog.dialog.isShowing());
        assertEquals(activity.getString(R.string.gameTable), activity.newTableDialog.title.getText().toString());
        activity.newTableDialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, started(activity, GameAreaActivity.class).getLongExtra("tableid", 0));
    }

    @Test
    public void joiningATableShowsTheIntroAndOpensTheGame() {
        String[] bob = newPlayer("Bob"), me = newPlayer("Me");
        // Bob takes white with TPM 300, so the intro shows only the black side text for Me, Bob as
        // opponent, and the ps5m label.
        as(bob, new String[] {"NEWTABLE", "TABLEID", "0", "GAMETYPE", "CLASSIC", "SIDE", "0", "TPM", "300", "TPG", "0", "ATPM", "0"});
        OpenGamesActivity activity = open(me);
        waitFor(() -> activity.gamesView.findViewHolderForAdapterPosition(0) != null);
        tapRow(activity, 0);

        OpenGamesActivity.IntroDialogHolder intro = activity.introDialog;
        assertTrue(intro.dialog.isShowing());
        assertEquals(View.GONE, intro.whiteSideText.getVisibility());
        assertEquals(View.VISIBLE, intro.blackSideText.getVisibility());
        assertEquals("Bob", intro.opponentText.getText().toString());
        assertEquals(activity.getString(R.string.classic), intro.gameTypeText.getText().toString());
        assertEquals(activity.getString(R.string.ps5m), intro.timeLimitText.getText().toString());

        // A tap on quizText opens the opponent's profile, identified by Bob's id.
        intro.quizText.performClick();
        assertEquals(Long.parseLong(bob[0]), started(activity, ProfileActivity.class).getLongExtra("profileid", 0));

        // Confirming the intro seats Me at black on table 1 and opens the game.
        intro.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, started(activity, GameAreaActivity.class).getLongExtra("tableid", 0));
        assertEquals(Long.parseLong(me[0]), server.table(1).blackId);
    }

    @Test
    public void bigGameReminderIsScheduledCancelledAndPostsItsNotification() throws Exception {
        // Running the startup provider initialises WorkManager as the manifest does on a device;
        // without it getInstance has nothing to return.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.landelia.elvintochess.androidx-startup");
        server.setBigGame(5);
        OpenGamesActivity activity = open(newPlayer("Me"));
        waitFor(() -> activity.findViewById(R.id.clBigGame).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) activity.findViewById(R.id.textViewBigGame)).getText().toString().startsWith(activity.getString(R.string.bigGame)));
        SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        CheckBox box = activity.findViewById(R.id.checkBoxCalendarBigGame);
        WorkManager work = WorkManager.getInstance(activity);

        // setChecked fires the listener at once. Checking enqueues the reminder and stores its
        // UUID under CALENDAR_BIG_GAME_WORKER_ID; unchecking cancels it and stores an empty
        // string.
        box.setChecked(true);
        UUID first = UUID.fromString(prefs.getString("CALENDAR_BIG_GAME_WORKER_ID", ""));
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfoById(first).get().getState());
        box.setChecked(false);
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfoById(first).get().getState());
        assertEquals("", prefs.getString("CALENDAR_BIG_GAME_WORKER_ID", null));

        // A second check makes new work with a new id; this one is left to run.
        box.setChecked(true);
        UUID second = UUID.fromString(prefs.getString("CALENDAR_BIG_GAME_WORKER_ID", ""));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // WorkManager runs the reminder when its delay has passed on the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Большая игра начинается!", reminder.extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent reopens OpenGamesActivity.
        assertEquals(OpenGamesActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

        // A screen opened once the big game is off cancels what is stored.
        server.clearBigGame();
        // The first screen is destroyed by hand because `open` replaces `controller`.
        controller.pause().stop().destroy();
        OpenGamesActivity later = open(newPlayer("Later"));
        // The new screen clears the stored id when no big game is set.
        waitFor(() -> "".equals(prefs.getString("CALENDAR_BIG_GAME_WORKER_ID", null)));
        assertEquals(View.GONE, later.findViewById(R.id.clBigGame).getVisibility());
        // The second reminder has already run, so its state stays SUCCEEDED instead of CANCELLED.
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(second).get().getState());
    }

    @Test
    public void timeAndGameTypeLabels() {
        Context context = RuntimeEnvironment.getApplication();
        // With empty names, the black seat is labelled "ID: 0".
        OpenGamesActivity.TableInfo info = new OpenGamesActivity.TableInfo(context, 1, 1, 0, "", "", 0, 0, 30, 600, 1, "CLASSIC");
        assertEquals("ID: 0", info.blackName);
        // The constructor already builds the time label, and calling buildTimeLabel again gives
        // the same text. A per-move time of 30 gives ps30s followed by "+1" and sec.
        assertEquals(context.getString(R.string.ps30s) + "+1" + context.getString(R.string.sec), info.timeLabel);
        info.buildTimeLabel();
        assertEquals(context.getString(R.string.ps30s) + "+1" + context.getString(R.string.sec), info.timeLabel);
        // With the per-move time at 0, the label falls back to the per-game 600, which gives pg10m
        // with no increment shown even though addTimePerMove is 2. A per-game value of 60 has no
        // label and yields an empty string.
        info.timePerMove = 0;
        info.addTimePerMove = 2;
        info.buildTimeLabel();
        assertEquals(context.getString(R.string.pg10m), info.timeLabel);
        info.timePerGame = 60;
        info.buildTimeLabel();
        assertEquals("", info.timeLabel);

        // "960" and "CLASSIC" map to string resources, and any other type comes back unchanged.
        assertEquals("10x10", OpenGamesActivity.gameTypeLabel(context, "10x10"));
        assertEquals(context.getString(R.string.fisher), OpenGamesActivity.gameTypeLabel(context, "960"));
        assertEquals(context.getString(R.string.classic), OpenGamesActivity.gameTypeLabel(context, "CLASSIC"));
    }

    @Test
    public void perMoveAndPerGameTimesExcludeEachOther() {
        OpenGamesActivity activity = open(newPlayer("Me"));
        // The holder's views exist without the dialog being shown. Checking a button in one group
        // clears the other group, and getCheckedRadioButtonId returns -1 when nothing is checked.
        OpenGamesActivity.NewTableDialogHolder dialog = activity.newTableDialog;
        dialog.game10m.setChecked(true);
        dialog.step5m.setChecked(true);
        assertTrue(dialog.step5m.isChecked());
        assertEquals(-1, dialog.gameGroup.getCheckedRadioButtonId());
        dialog.game3m.setChecked(true);
        assertTrue(dialog.game3m.isChecked());
        assertEquals(-1, dialog.stepGroup.getCheckedRadioButtonId());
    }
}
