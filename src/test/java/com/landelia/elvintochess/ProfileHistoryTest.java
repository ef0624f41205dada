/*
 * Checks ProfileActivity and HistoryActivity against a single finished game. playedGame seats Me
 * at white and Bob at black of table 1, sends three moves and Bob's surrender, then signs Me back
 * in so that the screens open as Me. The profile test reads the player's totals and the one game
 * row, then taps that row to start history. The history test steps the board with the forward,
 * to-end, rewind and to-start buttons and reads the last-move label and two squares.
 */
package com.landelia.elvintochess;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileHistoryTest extends StandInTest {
    /**
     * Both are set by playedGame; the tests read them only after calling it.
     */
    private String[] me, bob;

    /** Me (white) and Bob play e2e4 e7e5 g1f3 through the stand-in, then Bob gives up. */
    private long playedGame() {
        me = newPlayer("Me");
        bob = newPlayer("Bob");
        as(me, new String[] {"NEWTABLE", "TABLEID", "0", "GAMETYPE", "CLASSIC", "SIDE", "0", "TPM", "0", "TPG", "300", "ATPM", "0"});
        as(bob, new String[] {"INTROTABLE", "TABLEID", "1"});
        GameServer.Game game = server.table(1).game;
        String[] moves = {"e2e4", "e7e5", "g1f3"};
        // STEPCOUNT is the move index from 0 to 2. Even indices come from Me as white and odd ones
        // from Bob, so the moves must be sent in this order.
        for (int i = 0; i < moves.length; i++)
            as(i % 2 == 0 ? me : bob, new String[] {"MOVE", "GAMEID", String.valueOf(game.id), "STEPCOUNT", String.valueOf(i), "DATA", moves[i]});
        as(bob, new String[] {"GIVEUP", "GAMEID", String.valueOf(game.id)});
        // Signing Me in last makes Me the player the screens open for.
        signIn(me);
        return game.id;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void profileListsThePlayersGamesAndOpensTheirHistory() {
        long gameId = playedGame();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("profileid", Long.parseLong(me[0]))).setup().get();
        // The games list can fill before row 0 is bound, so both conditions are awaited.
        waitFor(() -> profile.games.size() == 1 && profile.gamesList.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Me", text(profile.findViewById(R.id.userName)));
        assertEquals("1200", text(profile.findViewById(R.id.userRating)));
        assertEquals("1", text(profile.findViewById(R.id.userGames)));
        assertEquals(View.GONE, profile.findViewById(R.id.textViewNoGames).getVisibility());
        View row = profile.gamesList.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(String.valueOf(gameId), text(row.findViewById(R.id.textViewID)));
        assertEquals("Bob", text(row.findViewById(R.id.textViewOppName)));
        assertEquals(server.table(1).game.date, text(row.findViewById(R.id.textViewDate)));
        // Only the white piece icon shows, because Me played white. The status is winS because Bob
        // gave up.
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewW).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.imageViewB).getVisibility());
        assertEquals(profile.getString(R.string.winS), text(row.findViewById(R.id.textViewStatus)));

        row.performClick();
        // The click starts the history screen at once, so no wait is needed before reading the
        // intent.
        Intent history = shadowOf(profile).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(gameId, history.getLongExtra("gameid", 0));
    }

    @Test
    public void profileWithoutGamesShowsThePlaceholder() {
        // A player with no games gets the placeholder, and the games list is hidden.
        String[] newcomer = newPlayer("New");
        signIn(newcomer);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("profileid", Long.parseLong(newcomer[0]))).setup().get();
        waitFor(() -> profile.findViewById(R.id.textViewNoGames).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, profile.gamesList.getVisibility());
    }

    @Test
    public void historyReplaysTheMovesWithinTheGame() {
        long gameId = playedGame();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, new Intent().putExtra("gameid", gameId)).setup().get();
        // The wait lasts until the screen has its replay, meaning the game's moves have arrived.
        waitFor(() -> history.replay != null);
        assertEquals("История игры # " + gameId, text(history.findViewById(R.id.gameStatus)));
        assertEquals("Me", text(history.findViewById(R.id.myName)));
        assertEquals("Bob", text(history.findViewById(R.id.userName)));
        assertEquals("1200", text(history.findViewById(R.id.userRating)));
        ImageView e4 = history.findViewById(R.id.cellxE4), f3 = history.findViewById(R.id.cellxF3);
        TextView last = history.findViewById(R.id.lastMove);

        // lastMove shows the move most recently applied. Forward from the start applies e2e4 and
        // puts a white pawn on e4.
        history.findViewById(R.id.buttonForward).performClick();
        assertEquals("e2e4", last.getText().toString());
        assertEquals(R.drawable.wp, shadowOf(e4.getDrawable()).getCreatedFromResId());
        // Forward past the end leaves g1f3 with a knight on f3, and rewind from the end goes back
        // to e7e5.
        history.findViewById(R.id.buttonToEnd).performClick();
        history.findViewById(R.id.buttonForward).performClick();
        assertEquals("g1f3", last.getText().toString());
        assertEquals(R.drawable.wn, shadowOf(f3.getDrawable()).getCreatedFromResId());
        history.findViewById(R.id.buttonRewind).performClick();
        assertEquals("e7e5", last.getText().toString());
        // Rewind before the first move keeps the start position: the label is empty and e4 has no
        // drawable.
        history.findViewById(R.id.buttonToStart).performClick();
        history.findViewById(R.id.buttonRewind).performClick();
        assertEquals("", last.getText().toString());
        assertEquals(null, e4.getDrawable());

        // A game the server does not know gets an error, and the buttons then do nothing.
        HistoryActivity unknown = Robolectric.buildActivity(HistoryActivity.class, new Intent().putExtra("gameid", gameId + 1)).setup().get();
        unknown.findViewById(R.id.buttonForward).performClick();
        assertEquals("", text(unknown.findViewById(R.id.lastMove)));
    }
}
