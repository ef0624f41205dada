/*
 * Launches GameAreaActivity under Robolectric for table 1 and plays against the test server. The
 * screen's own views are clicked directly, while the other player's actions, and quick set-up
 * moves for either side, are sent with as(). open creates both players, has me create the table
 * and Bob optionally join, signs the app in as me and waits for the board. closeScreen ends the
 * activity and its ticker after each test. Screen and server talk over HTTP on background threads,
 * so every check that depends on a reply waits with waitFor first.
 */
package com.landelia.elvintochess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.Chess;
import server.GameServer;

/** The app plays white (or waits alone) at table 1; Bob plays black through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameAreaActivityTest extends StandInTest {
    private ActivityController<GameAreaActivity> controller;
    private GameAreaActivity activity;
    /**
     * Pairs returned by newPlayer: index 0 is the numeric player id, index 1 the ticket.
     */
    private String[] me, bob;

    private GameAreaActivity open(String tpm, String tpg, boolean withBob) {
        return open(tpm, tpg, withBob, "0");
    }

    /**
     * tpm and tpg go into the NEWTABLE packet as given. The per-move clock test passes ("30",
     * "0"); the others pass ("0", "300"), which starts both clocks at 300 s.
     */
    private GameAreaActivity open(String tpm, String tpg, boolean withBob, String side) {
        me = newPlayer("Me");
        bob = newPlayer("Bob");
        // NEWTABLE is sent with TABLEID 0, and the rest of the test finds the result as table 1.
        as(me, new String[] {"NEWTABLE", "TABLEID", "0", "GAMETYPE", "CLASSIC", "SIDE", side, "TPM", tpm, "TPG", tpg, "ATPM", "0"});
        // Bob joining starts the game, which is why the wait below expects mode 1 with him and 0
        // without.
        if (withBob) as(bob, new String[] {"INTROTABLE", "TABLEID", "1"});
        signIn(me);
        // Granted before launch so the screen may post the game-start notification checked in
        // gameStartingWhilePausedPostsANotification.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(GameAreaActivity.class, new Intent().putExtra("tableid", 1L)).setup();
        activity = controller.get();
        waitFor(() -> activity.board != null && activity.board.mode == (withBob ? 1 : 0));
        return activity;
    }

    @After
    public void closeScreen() {
        if (controller != null) controller.pause().stop().destroy();
        // Clears the ticker's running flag so clock updates don't carry past the destroyed screen.
        if (activity != null) activity.timer.ticker.running = false;
    }

    private GameServer.Game game() {
        return server.table(1).game;
    }

    /** The opponent, or for a quick set-up either player, moves through the stand-in. */
    private void play(String... moves) {
        // Each move is sent by whoever the server's FEN says is to move. STEPCOUNT is the FEN's
        // sixth field, the full-move number: from a start FEN "... w KQkq - 0 1" that means me
        // with STEPCOUNT 1.
        for (String move : moves) {
            GameServer.Packet reply = as(game().position.fen().contains(" w ") ? me : bob, new String[] {"MOVE", "GAMEID", String.valueOf(game().id),
                    "STEPCOUNT", String.valueOf(game().position.fen().split(" ")[5]), "DATA", move}).get(1);
            assertEquals(move, "MOVE_OK", reply.name);
        }
        String fen = game().position.fen();
        waitFor(() -> activity.board.fen.equals(fen));
    }

    private ImageView square(String name) {
        // cellIds is indexed by rank then file; "e4" gives cellIds['4'-'1' = 3]['e'-'a' = 4].
        return activity.findViewById(GameAreaActivity.cellIds[name.charAt(1) - '1'][name.charAt(0) - 'a']);
    }

    private int piece(String name) {
        ImageView view = square(name);
        // 0 for an empty square, otherwise the resource id the drawable was made from, for
        // comparison with R.drawable values.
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

    private void bob(String command) {
        // game() is read on each call, so this follows the new game id after a new game starts.
        as(bob, new String[] {command, "GAMEID", String.valueOf(game().id)});
    }

    /**
     * A finished game shows its result in the question dialog with no No button, clears the board
     * and shows no clock value.
     */
    private void waitForResult(int status, int resultRes) {
        waitFor(() -> activity.yesNoDialog.dialog.isShowing() && activity.board.mode == status);
        assertEquals(activity.getString(resultRes), text(activity.yesNoDialog.comment));
        assertEquals(View.GONE, activity.yesNoDialog.noButton.getVisibility());
        assertEquals(0, piece("e1"));
        assertEquals("-:--", text(activity.findViewById(R.id.myTime)));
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

        // Bob gets a red 64 by 64 PNG avatar before joining, so the screen has a bitmap to load.
        server.user(Long.parseLong(bob[0])).avatar = GameServer.pngBase64(java.awt.Color.RED, 64, 64);
        as(bob, new String[] {"INTROTABLE", "TABLEID", "1"});
        // Waits both for the game to start and for the avatar id to switch to Bob's.
        waitFor(() -> activity.board.mode == 1 && activity.userAvatarId == Long.parseLong(bob[0]));
        assertEquals("Bob", text(activity.findViewById(R.id.userName)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gameStatus).getVisibility());
        assertTrue(((ImageView) activity.findViewById(R.id.userImage)).getDrawable() instanceof BitmapDrawable);
        assertEquals(R.drawable.wk, piece("e1"));
        assertEquals(R.drawable.bq, piece("d8"));

        // A window change handled in place leaves the game screens opened later whole.
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        ActivityController<GameAreaActivity> again = Robolectric.buildActivity(GameAreaActivity.class, new Intent().putExtra("tableid", 1L)).setup();
        waitFor(() -> again.get().board != null);
        again.pause().stop().destroy();
    }

    @Test
    public void movesCastlingAndEnPassantThroughTheBoard() {
        open("0", "300", true);
        ColorDrawable a1 = (ColorDrawable) square("a1").getBackground(), b1 = (ColorDrawable) square("b1").getBackground();
        assertEquals(ChessBoard.DARK_SQUARE, a1.getColor());
        assertEquals(ChessBoard.LIGHT_SQUARE, b1.getColor());

        square("e2").performClick();
        // Selecting the e2 pawn highlights its targets, e3 and e4, hence two.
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
        // Nine moves: e2e4, the seven play moves and the capture e5f6.
        waitFor(() -> game().moves.size() == 9);
        assertEquals(0, piece("f5"));
        play("a6a5");
        // Castling: the king selected, then a long press on the rook.
        square("e1").performClick();
        square("h1").performLongClick();
        // a6a5 was move 10; castling is move 11, recorded king-to-rook as e1h1 while the board
        // shows the king on g1 and the rook on f1.
        waitFor(() -> game().moves.size() == 11);
        assertEquals("e1h1", game().moves.get(10));
        assertEquals(R.drawable.wk, piece("g1"));
        assertEquals(R.drawable.wr, piece("f1"));
    }

    @Test
    public void castlingOfA960KingOntoTheRookLandingOnItsSquareOnTheBoardAndInTheReplay() {
        open("0", "300", true);
        // A shuffled start: white's king on f1 between rooks on c1 and g1, black's king on d8
        // between rooks on a8 and e8.
        String start = "r2kr3/pppppppp/8/8/8/8/PPPPPPPP/NBRNBKRQ w GCea - 0 0";
        game().startFen = start;
        // The server's game is replaced directly; the wait below lasts until the screen shows it.
        game().position = new Chess(start);
        waitFor(() -> activity.board.fen.equals(game().position.fen()));
        // White short: king f1 onto the g1 rook, which takes f1.
        square("f1").performClick();
        square("g1").performLongClick();
        assertEquals(R.drawable.wk, piece("g1"));
        assertEquals(R.drawable.wr, piece("f1"));
        // Black long: king d8 onto the a8 rook, which takes d8.
        play("d8a8");
        // Jumping to the start and back to the end replays the moves, so the replay must handle
        // this castling the same way as the live board.
        tap(R.id.buttonToStart);
        tap(R.id.buttonToEnd);
        assertEquals(R.drawable.wk, piece("g1"));
        assertEquals(R.drawable.wr, piece("f1"));
        // Black's long castling puts the king on c8 and the rook on d8.
        assertEquals(R.drawable.bk, piece("c8"));
        assertEquals(R.drawable.br, piece("d8"));
    }

    @Test
    public void promotionAsksForThePieceOfThePlayersColour() {
        open("0", "300", true);
        play("e2e4");
        play("d7d5");
        // Leads to a white pawn on b7 with white to move; the capture on a8 that follows is the
        // ninth move and promotes.
        play("e4d5", "c7c6", "d5c6", "g8f6", "c6b7", "h7h6");
        square("b7").performClick();
        square("a8").performClick();
        assertTrue(activity.figureDialog.dialog.isShowing());
        assertEquals(View.VISIBLE, activity.figureDialog.whitePanel.getVisibility());
        assertEquals(View.GONE, activity.figureDialog.blackPanel.getVisibility());
        activity.figureDialog.dialog.findViewById(R.id.knightChooseWhite).performClick();
        waitFor(() -> game().moves.size() == 9);
        // The chosen piece is appended to the move as a letter, N for a knight.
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
        // The own move is in the list as soon as the board shows it, before any status poll.
        assertEquals("e2e4 e7e5 g1f3", activity.board.moveList);
        waitFor(() -> activity.board.fullMoveNumber == 3);
        tap(R.id.buttonRewind);
        tap(R.id.buttonForward);
        assertEquals(R.drawable.wn, piece("f3"));
        tap(R.id.buttonToStart);
        assertEquals(R.drawable.wp, piece("e2"));
        // One step from the start shows e2e4 with black's e7 pawn unmoved, so each step is one
        // half-move.
        tap(R.id.buttonForward);
        assertEquals(R.drawable.wp, piece("e4"));
        assertEquals(R.drawable.bp, piece("e7"));
        tap(R.id.buttonToEnd);
        assertEquals(R.drawable.wn, piece("f3"));
        tap(R.id.buttonRewind);
        assertEquals(R.drawable.wn, piece("g1"));
        // Bob's reply arrives while the view is rewound, and play's wait shows board.fen still
        // follows the server meanwhile.
        play("b8c6");
        tap(R.id.buttonRewind);
        square("f1").performClick();
        // While a past position is shown, the own bishop on f1 gets no target squares; back at the
        // end it does.
        assertTrue(activity.board.targets.isEmpty());
        tap(R.id.buttonToEnd);
        square("f1").performClick();
        assertFalse(activity.board.targets.isEmpty());
    }

    @Test
    public void perMoveClocksCountDownResetOnMovesAndTheOwnFlagSendsTheTimeout() {
        // tpm 30 and tpg 0 give each side 30 s that starts over on every move.
        open("30", "0", true);
        waitFor(() -> activity.board.whiteClock < 29.5);
        assertEquals(30f, activity.board.blackClock, 0f);
        assertEquals(GameAreaActivity.formatTime(activity.board.whiteClock), text(activity.findViewById(R.id.myTime)));
        square("d2").performClick();
        square("d4").performClick();
        waitFor(() -> activity.board.blackClock < 29.5);
        float stopped = activity.board.whiteClock;
        play("d7d5");
        // Bob's reply resets white to 30 s, allowing half a second of ticking since.
        assertEquals(30f, activity.board.whiteClock, 0.5f);
        assertTrue(stopped < 29.5);
        // With 0.15 s left the clock runs out at once; the app reports the timeout itself, and the
        // server records status 7.
        activity.board.whiteClock = 0.15f;
        waitFor(() -> game().status != 1);
        assertEquals(7, game().status);
        waitForResult(7, R.string.tmo);
        assertTrue(activity.yesNoDialog.upBanner.getVisibility() == View.VISIBLE
                && activity.yesNoDialog.downBanner.getVisibility() == View.VISIBLE);
    }

    @Test
    public void perGameClockKeepsTheLowerTimeAndIsNotResetByAMove() {
        open("0", "300", true);
        // White is set below the game's 300 s; 0.7 s later it must not have been raised back.
        activity.board.whiteClock = 100;
        long before = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() - before > 700);
        assertTrue(activity.board.whiteClock <= 100);
        square("e2").performClick();
        square("e4").performClick();
        // After the own move black's clock runs, while white's, under a per-game clock, keeps its
        // lower value instead of being reset.
        waitFor(() -> activity.board.sideToMove == 1 && game().moves.size() == 1);
        waitFor(() -> activity.board.blackClock < 299.5);
        assertTrue(activity.board.whiteClock <= 100);
    }

    @Test
    public void drawIsOfferedCancelledAndTheOpponentsOfferAnswered() {
        open("0", "300", true);
        tap(R.id.buttonDraw);
        // The first Draw press asks to offer a draw. Once the server holds the offer the button
        // shows the drawQuery text, and a second press asks to take it back.
        answerYes(R.string.askdr);
        waitFor(() -> game().whiteOffers && text(activity.findViewById(R.id.buttonDraw)).equals(activity.getString(R.string.drawQuery)));
        tap(R.id.buttonDraw);
        answerYes(R.string.asknd);
        waitFor(() -> !game().whiteOffers && !activity.drawOffered);

        // cldr is the panel that appears when Bob sends WITHDRAW; No must hide it and keep it
        // hidden for at least 0.7 s.
        View panel = activity.findViewById(R.id.cldr);
        bob("WITHDRAW");
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        tap(R.id.buttonDrawNo);
        long before = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() - before > 700);
        assertEquals(View.GONE, panel.getVisibility());
        bob("WITHDRAWCANCEL");
        waitFor(() -> activity.refreshBoard);
        bob("WITHDRAW");
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        // Accepting Bob's second offer ends the game as status 8, a draw.
        tap(R.id.buttonDrawYes);
        waitForResult(8, R.string.draw);
    }

    @Test
    public void drawFlagsSeenFromTheBlackSide() {
        // Side "1" seats me as black, so the board is flipped and white's king shows on the d8
        // cell.
        open("0", "300", true, "1");
        assertEquals(R.drawable.wk, piece("d8"));
        bob("WITHDRAW");
        waitFor(() -> activity.findViewById(R.id.cldr).getVisibility() == View.VISIBLE);
        as(me, new String[] {"WITHDRAW", "GAMEID", String.valueOf(game().id)});
        waitForResult(8, R.string.draw);
    }

    @Test
    public void givingUpAsksThenEndsTheGameAndStopsTheClocks() {
        open("0", "300", true);
        tap(R.id.buttonGiveup);
        answerYes(R.string.asksu);
        // The clocks stop as soon as Yes is pressed, before the server answers.
        assertTrue(activity.board.clocksStopped);
        waitForResult(3, R.string.sur);
        assertEquals(3, game().status);
    }

    @Test
    public void newGameStartsWhenBothAsked() {
        open("0", "300", true);
        long first = game().id;
        // Bob gives up, status 2, and Yes closes the result dialog, leaving the new-game button
        // shown.
        bob("GIVEUP");
        waitForResult(2, R.string.winS);
        activity.yesNoDialog.yesButton.performClick();
        TextView newGame = activity.findViewById(R.id.buttonNewGame);
        assertEquals(View.VISIBLE, newGame.getVisibility());
        bob("NEWGAME");
        // Bob's NEWGAME switches the button to the label awaited here. Pressing it hides the
        // button, and the wait then needs a new game id with mode 1.
        waitFor(() -> newGame.getText().toString().equals("Согласиться на новую игру"));
        newGame.performClick();
        assertEquals(View.GONE, newGame.getVisibility());
        waitFor(() -> activity.board.mode == 1 && activity.game_id != first);
        assertEquals(R.drawable.wk, piece("e1"));
    }

    @Test
    public void leavingAsksFromBackAndFromTheButtonThenCloses() {
        open("0", "300", true);
        tap(R.id.buttonLeaveTable);
        assertTrue(activity.yesNoDialog.dialog.isShowing());
        // The leave button opens the question with commandCode 3; No closes it without leaving.
        assertEquals(3, activity.yesNoDialog.commandCode);
        activity.yesNoDialog.noButton.performClick();
        // The back key asks the same question, and Yes finishes the screen with status 9 on the
        // server.
        activity.onBackPressed();
        answerYes(R.string.askleave);
        waitFor(activity::isFinishing);
        assertEquals(9, game().status);
    }

    @Test
    public void gameStartingWhilePausedPostsANotification() {
        open("0", "300", false);
        // While paused, the start of the game must show up as exactly one notification, with the
        // title checked below.
        controller.pause();
        as(bob, new String[] {"INTROTABLE", "TABLEID", "1"});
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification started = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Игра началась!", started.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void playerPanelsOpenProfiles() {
        open("0", "300", false);
        tap(R.id.llu);
        assertNull(started());
        tap(R.id.llm);
        // llu starts nothing while the opponent's seat is empty; llm opens my profile, passing my
        // id as the long extra profileid.
        assertEquals(Long.parseLong(me[0]), started().getLongExtra("profileid", 0));
        as(bob, new String[] {"INTROTABLE", "TABLEID", "1"});
        waitFor(() -> activity.usr_id == Long.parseLong(bob[0]));
        tap(R.id.llu);
        assertEquals(Long.parseLong(bob[0]), started().getLongExtra("profileid", 0));
    }

    @Test
    public void resultTextForEveryStatusAndSide() {
        // Each row is a status, then the text for side 0 and for side 1. For example, status 2
        // gives winS to side 0 and sur to side 1, and 8 is a draw for both.
        int[][] expected = {
                {2, R.string.winS, R.string.sur}, {3, R.string.sur, R.string.winS},
                {4, R.string.win, R.string.mate}, {5, R.string.mate, R.string.win},
                {6, R.string.winT, R.string.tmo}, {7, R.string.tmo, R.string.winT},
                {8, R.string.draw, R.string.draw},
                {9, R.string.loseleave, R.string.winleave}, {10, R.string.winleave, R.string.loseleave}};
        android.content.Context context = RuntimeEnvironment.getApplication();
        for (int[] row : expected)
            for (int side = 0; side < 2; side++)
                assertEquals("status " + row[0] + " side " + side, context.getString(row[1 + side]), GameAreaActivity.resultText(context, side, row[0]));
        // Status 1, the value the clock test waits to leave while the game runs, has no result
        // text.
        assertEquals("", GameAreaActivity.resultText(context, 0, 1));
        // 7.35 s shows tenths as 7.3; 75.4 s and 65 s show minutes and zero-padded whole seconds;
        // a negative time shows 0:00.
        assertEquals("7.3", GameAreaActivity.formatTime(7.35f));
        assertEquals("1:15", GameAreaActivity.formatTime(75.4f));
        assertEquals("1:05", GameAreaActivity.formatTime(65f));
        assertEquals("0:00", GameAreaActivity.formatTime(-1f));
        assertEquals("", GameAreaActivity.ratingText(-1));
    }
}
