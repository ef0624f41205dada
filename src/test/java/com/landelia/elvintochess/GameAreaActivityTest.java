package com.landelia.elvintochess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.GameServer;

/** The app plays white (or waits alone) at table 1; Bob plays black through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameAreaActivityTest extends StandInTest {
    private ActivityController<GameAreaActivity> controller;
    private GameAreaActivity activity;
    private String[] me, bob;

    private GameAreaActivity open(String tpm, String tpg, boolean withBob) {
        me = newPlayer("Me");
        bob = newPlayer("Bob");
        as(me, new String[] {"NEWTABLE", "TABLEID", "0", "GAMETYPE", "CLASSIC", "SIDE", "0", "TPM", tpm, "TPG", tpg, "ATPM", "0"});
        if (withBob) as(bob, new String[] {"INTROTABLE", "TABLEID", "1"});
        signIn(me);
        controller = Robolectric.buildActivity(GameAreaActivity.class, new Intent().putExtra("tableid", 1L)).setup();
        activity = controller.get();
        waitFor(() -> activity.board != null && activity.board.mode == (withBob ? 1 : 0));
        return activity;
    }

    @After
    public void closeScreen() {
        if (controller != null) controller.pause().stop().destroy();
        if (activity != null) activity.timer.ticker.running = false;
    }

    private GameServer.Game game() {
        return server.table(1).game;
    }

    /** The opponent, or for a quick set-up either player, moves through the stand-in. */
    private void play(String... moves) {
        for (String move : moves) {
            GameServer.Packet reply = as(game().position.fen().contains(" w ") ? me : bob, new String[] {"MOVE", "GAMEID", String.valueOf(game().id),
                    "STEPCOUNT", String.valueOf(game().position.fen().split(" ")[5]), "DATA", move}).get(1);
            assertEquals(move, "MOVE_OK", reply.name);
        }
        String fen = game().position.fen();
        waitFor(() -> activity.board.fen.equals(fen));
    }

    private ImageView square(String name) {
        return activity.findViewById(GameAreaActivity.cellIds[name.charAt(1) - '1'][name.charAt(0) - 'a']);
    }

    private int piece(String name) {
        ImageView view = square(name);
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    private void answerYes(int commentRes) {
        assertTrue(activity.yesNoDialog.dialog.isShowing());
        assertEquals(activity.getString(commentRes), text(activity.yesNoDialog.comment));
        activity.yesNoDialog.yesButton.performClick();
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tableViewShowsThePlayersAvatarsAndTheWaitingBoardWithItsBanner() {
        open("0", "300", false);
        waitFor(() -> activity.findViewById(R.id.imageViewLink).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.waitingGamer), text(activity.findViewById(R.id.gameStatus)));
        assertEquals("Me", text(activity.findViewById(R.id.myName)));
        assertEquals("1200", text(activity.findViewById(R.id.myRating)));
        assertEquals(0, piece("e1"));
        tap(R.id.imageViewLink);
        assertEquals("http://localhost/news", started().getDataString());

        server.user(Long.parseLong(bob[0])).avatar = GameServer.pngBase64(java.awt.Color.RED, 64, 64);
        as(bob, new String[] {"INTROTABLE", "TABLEID", "1"});
        waitFor(() -> activity.board.mode == 1 && activity.userAvatarId == Long.parseLong(bob[0]));
        assertEquals("Bob", text(activity.findViewById(R.id.userName)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gameStatus).getVisibility());
        assertTrue(((ImageView) activity.findViewById(R.id.userImage)).getDrawable() instanceof BitmapDrawable);
        assertEquals(R.drawable.wk, piece("e1"));
        assertEquals(R.drawable.bq, piece("d8"));
    }

    @Test
    public void movesCastlingAndEnPassantThroughTheBoard() {
        open("0", "300", true);
        ColorDrawable a1 = (ColorDrawable) square("a1").getBackground(), b1 = (ColorDrawable) square("b1").getBackground();
        assertEquals(ChessBoard.DARK_SQUARE, a1.getColor());
        assertEquals(ChessBoard.LIGHT_SQUARE, b1.getColor());

        square("e2").performClick();
        assertEquals(ChessBoard.HIGHLIGHT_SQUARE, ((ColorDrawable) square("e4").getBackground()).getColor());
        assertEquals(2, activity.board.targets.size());
        square("e4").performClick();
        waitFor(() -> game().moves.size() == 1);
        assertEquals("e2e4", game().moves.get(0));
        assertEquals(R.drawable.wp, piece("e4"));

        play("b8c6");
        assertEquals(R.drawable.bn, piece("c6"));
        play("g1f3");
        play("a7a6");
        play("f1c4");
        play("d7d5");
        play("e4e5");
        play("f7f5");
        // En passant: e5 takes f6, the black pawn on f5 goes.
        square("e5").performClick();
        square("f6").performClick();
        waitFor(() -> game().moves.size() == 9);
        assertEquals(0, piece("f5"));
        play("a6a5");
        // Castling: the king selected, then a long press on the rook.
        square("e1").performClick();
        square("h1").performLongClick();
        waitFor(() -> game().moves.size() == 11);
        assertEquals("e1h1", game().moves.get(10));
        assertEquals(R.drawable.wk, piece("g1"));
        assertEquals(R.drawable.wr, piece("f1"));
    }

    @Test
    public void promotionAsksForThePieceOfThePlayersColour() {
        open("0", "300", true);
        play("e2e4");
        play("d7d5");
        play("e4d5", "c7c6", "d5c6", "g8f6", "c6b7", "h7h6");
        square("b7").performClick();
        square("a8").performClick();
        assertTrue(activity.figureDialog.dialog.isShowing());
        assertEquals(View.VISIBLE, activity.figureDialog.whitePanel.getVisibility());
        assertEquals(View.GONE, activity.figureDialog.blackPanel.getVisibility());
        activity.figureDialog.dialog.findViewById(R.id.knightChooseWhite).performClick();
        waitFor(() -> game().moves.size() == 9);
        assertEquals("b7a8N", game().moves.get(8));
        assertEquals(R.drawable.wn, piece("a8"));
    }

    @Test
    public void replayStepsThroughTheMovesAndRefusesMovesMeanwhile() {
        open("0", "300", true);
        play("e2e4");
        play("e7e5");
        square("g1").performClick();
        square("f3").performClick();
        waitFor(() -> activity.board.moveList.split(" ").length == 3);
        tap(R.id.buttonToStart);
        assertEquals(R.drawable.wp, piece("e2"));
        tap(R.id.buttonForward);
        assertEquals(R.drawable.wp, piece("e4"));
        assertEquals(R.drawable.bp, piece("e7"));
        tap(R.id.buttonToEnd);
        assertEquals(R.drawable.wn, piece("f3"));
        tap(R.id.buttonRewind);
        assertEquals(R.drawable.wn, piece("g1"));
        play("b8c6");
        tap(R.id.buttonRewind);
        square("f1").performClick();
        assertTrue(activity.board.targets.isEmpty());
        tap(R.id.buttonToEnd);
        square("f1").performClick();
        assertFalse(activity.board.targets.isEmpty());
    }
}
