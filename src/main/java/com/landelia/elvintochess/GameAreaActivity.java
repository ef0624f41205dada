/*
 * Runs one chess table screen. It polls a game server, shows the returned state on a ChessBoard,
 * and sends the player's moves and table commands. A PeriodicTicker calls onTick, which counts
 * down the clock of the side to move and, every third tick, sends GETTABLESTATUS plus any needed
 * avatar requests. Replies arrive in onPacket, which builds the board from the first TABLEDATA or
 * GAME packet and afterwards syncs clocks, status, draw offers, buttons and player names.
 * ChessBoard calls onMove and onPromotion when the player moves, and one shared YesNoDialog
 * confirms draw, give-up and leave actions through its commandCode. Every outgoing batch starts
 * with a USEGAMETICKET packet carrying my_id and ticket.
 */
package com.landelia.elvintochess;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.core.Batch;

import app.photo.PeriodicTicker;
import app.photo.PhotoStorage;

import app.query.Item;
import app.query.Packet;
import app.query.QuerySession;

/**
 * Serves as the click listener for every button and dialog wired in onCreate, as ChessBoard's move
 * listener, as the ticker's listener and as the sink for server packets. All of these paths read
 * and write the same fields declared below.
 */
public class GameAreaActivity extends AppCompatActivity implements View.OnClickListener, ChessBoard.MoveListener, PeriodicTicker.TickListener, QuerySession.ResultSink {
    /**
     * Viewer's id, read from the "settings" preferences in onCreate. TABLEDATA and GAME compare it
     * with the white player's id to choose viewer side 0 (white) or 1 (black).
     */
    public long my_id=0;
    /**
     * Session ticket read from the same preferences and sent in the USEGAMETICKET packet that
     * opens every batch.
     */
    public String ticket="";
    /**
     * Opponent's id, taken from TABLEDATA according to the viewer's side. It is 0 while the other
     * seat is empty, which disables the opponent profile link and stops onTick from requesting the
     * opponent's avatar.
     */
    public long usr_id=0;
    /**
     * Created by the first TABLEDATA or GAME packet; until then updateClocks and the clock part of
     * onTick do nothing.
     */
    public ChessBoard board =null;
    /**
     * Current game id from TABLEDATA or GAME. It is sent with MOVE, WITHDRAW, WITHDRAWCANCEL and
     * GIVEUP, and ENDOFGAME packets for any other id are skipped.
     */
    public long game_id=0;
    public SharedPreferences prefs;
    /**
     * Session kept for onTick's periodic sends on channel 1; the command paths in onMove and
     * onClick each create a fresh QuerySession and send on channel 2.
     */
    public QuerySession client;
    public PeriodicTicker timer;
    /**
     * Highest CONNECTIONCOUNTER seen so far. A larger value in TABLEDATA re-arms refreshBoard and
     * newGameAllowed.
     */
    public long last_connection_counter=0;
    /**
     * False between onPause and onResume; a game that starts while it is false raises a
     * notification.
     */
    public boolean is_resumed=true;

    /**
     * Twelve piece images: black king, queen, bishop, knight, rook and pawn, then white in the
     * same order. They are handed unchanged to ChessBoard.
     */
    public static final int[] pieceDrawables = new int[] {
            R.drawable.bk,R.drawable.bq,R.drawable.bb,R.drawable.bn,R.drawable.br,R.drawable.bp,
            R.drawable.wk,R.drawable.wq,R.drawable.wb,R.drawable.wn,R.drawable.wr,R.drawable.wp
    };

    /**
     * Indexed as [row][column], with row 0 holding rank 1 and column 0 holding file A. For
     * example, cellIds[3][4] is the E4 cell.
     */
    public static final int[][] cellIds = new int[][] {
            new int[]{R.id.cellxA1,R.id.cellxB1,R.id.cellxC1,R.id.cellxD1,R.id.cellxE1,R.id.cellxF1,R.id.cellxG1,R.id.cellxH1},
            new int[]{R.id.cellxA2,R.id.cellxB2,R.id.cellxC2,R.id.cellxD2,R.id.cellxE2,R.id.cellxF2,R.id.cellxG2,R.id.cellxH2},
            new int[]{R.id.cellxA3,R.id.cellxB3,R.id.cellxC3,R.id.cellxD3,R.id.cellxE3,R.id.cellxF3,R.id.cellxG3,R.id.cellxH3},
            new int[]{R.id.cellxA4,R.id.cellxB4,R.id.cellxC4,R.id.cellxD4,R.id.cellxE4,R.id.cellxF4,R.id.cellxG4,R.id.cellxH4},
            new int[]{R.id.cellxA5,R.id.cellxB5,R.id.cellxC5,R.id.cellxD5,R.id.cellxE5,R.id.cellxF5,R.id.cellxG5,R.id.cellxH5},
            new int[]{R.id.cellxA6,R.id.cellxB6,R.id.cellxC6,R.id.cellxD6,R.id.cellxE6,R.id.cellxF6,R.id.cellxG6,R.id.cellxH6},
            new int[]{R.id.cellxA7,R.id.cellxB7,R.id.cellxC7,R.id.cellxD7,R.id.cellxE7,R.id.cellxF7,R.id.cellxG7,R.id.cellxH7},
            new int[]{R.id.cellxA8,R.id.cellxB8,R.id.cellxC8,R.id.cellxD8,R.id.cellxE8,R.id.cellxF8,R.id.cellxG8,R.id.cellxH8}
    };

    public static final int[] topFileLabelIds = new int[] {R.id.rt1,R.id.rt2,R.id.rt3,R.id.rt4,R.id.rt5,R.id.rt6,R.id.rt7,R.id.rt8};
    public static final int[] bottomFileLabelIds = new int[] {R.id.rb1,R.id.rb2,R.id.rb3,R.id.rb4,R.id.rb5,R.id.rb6,R.id.rb7,R.id.rb8};
    /**
     * The rank label arrays list rank 8 first and rank 1 last, the reverse of the row order in
     * cellIds.
     */
    public static final int[] leftRankLabelIds = new int[] {R.id.row8l,R.id.row7l,R.id.row6l,R.id.row5l,R.id.row4l,R.id.row3l,R.id.row2l,R.id.row1l};
    public static final int[] rightRankLabelIds   = new int[] {R.id.row8r,R.id.row7r,R.id.row6r,R.id.row5r,R.id.row4r,R.id.row3r,R.id.row2r,R.id.row1r};


    /**
     * Holds the promotion picker built in onCreate. Both colour panels live in one view, and
     * onPromotion shows only the panel for the viewer's colour.
     */
    public static final class FigureDialog {
        public AlertDialog.Builder builder=null;
        public AlertDialog dialog=null;

        public androidx.constraintlayout.widget.ConstraintLayout whitePanel=null;
        public androidx.constraintlayout.widget.ConstraintLayout blackPanel=null;
    }

    public boolean allowInit=true;
    public final GameAreaActivity.FigureDialog figureDialog=new GameAreaActivity.FigureDialog();
    public YesNoDialog yesNoDialog;

    /**
     * Squares of a pending promotion. onPromotion stores them, and the picker buttons in onClick
     * pass them, together with the chosen letter, back into onMove.
     */
    public int fromCol=0;
    public int fromRow=0;
    public int toCol=0;
    public int toRow=0;
    public long tableId=0;
    /**
     * Whether the viewer has an open draw offer; it decides between the offer and cancel
     * confirmations (codes 1 and 2). TABLEDATA sets it from the viewer's own WITHDRAW flag, and
     * accepting either confirmation flips it locally until the next poll.
     */
    public boolean drawOffered=false;

    /**
     * Tick and packet counters. timerTicks gates the clock step, statusTicks triggers a status
     * poll on every third tick, and infoTicks makes only every third VINTOINFO packet get parsed.
     */
    public long timerTicks = 0;
    public long infoTicks = 0;
    public long statusTicks = 0;

    /**
     * refreshBoard allows the opponent's draw-offer panel (cldr) to show once; showing the panel
     * clears it. newGameAllowed lets TABLEDATA show the new-game button after a game ends;
     * pressing that button clears it.
     */
    public boolean refreshBoard =true;
    public boolean newGameAllowed =true;

    /**
     * Table image and its link; tapping imageViewLink opens the link. The link also acts as a key,
     * so an IMG packet carrying the current link is ignored.
     */
    public String imageData="";
    public String imageLink="";

    /**
     * Upper and lower banner images of the yes/no dialog, each keyed by its link in the same way
     * as the table image.
     */
    public String dialogImageData="";
    public String dialogImageLink="";

    public String downImageData="";
    public String downImageLink="";

    /**
     * Last GAMESTATUS seen. It lets the game-start notification fire only when the status changes
     * to 1, not on every poll.
     */
    public long lastStatus=0;
    /**
     * Incremented before each game-start notification but used as the notification id only on the
     * pre-Android O path.
     */
    public int notificationId=0;

    /**
     * Ids whose avatars have been shown. While one differs from usr_id or my_id, each status poll
     * in onTick adds a GETAVA request for that user.
     */
    public long userAvatarId=0;
    public long myAvatarId=0;

    // status: 2/3 surrender, 4/5 mate, 6/7 timeout, 8 draw, 9/10 table left
    public static String resultText(Context ctx, long side, long status) {
        // Text is chosen from the viewer's point of view, where side 0 is white. For each decisive
        // status, the first string is returned when the side matches (side 0 for 4, 2, 6 and 9;
        // side 1 for 5, 3, 7 and 10); otherwise the reason string is returned. Example: status 4
        // with side 0 gives R.string.win, while status 4 with side 1 falls through and gives
        // R.string.mate. Status 8 gives the draw text for either side, and any other status gives
        // an empty string.
        int yourResultRid=0, reasonRid=0;
        if (status == 4) {
            yourResultRid = R.string.win;
            reasonRid = R.string.mate;
            if (side == 0) return ctx.getString(yourResultRid);
        } else if (status == 5) {
            yourResultRid= R.string.win;
            reasonRid = R.string.mate;
            if (side != 0) return ctx.getString(yourResultRid);
        } else if (status == 2) {
            yourResultRid= R.string.winS;
            reasonRid = R.string.sur;
            if (side == 0) return ctx.getString(yourResultRid);
        } else if (status == 3) {
            yourResultRid = R.string.winS;
            reasonRid = R.string.sur;
            if (side != 0) return ctx.getString(yourResultRid);
        } else if (status == 6) {
            yourResultRid = R.string.winT;
            reasonRid = R.string.tmo;
            if (side == 0) return ctx.getString(yourResultRid);
        } else if (status == 7) {
            yourResultRid = R.string.winT;
            reasonRid = R.string.tmo;
            if (side != 0) return ctx.getString(yourResultRid);
        } else if (status == 9) {
            yourResultRid = R.string.loseleave;
            reasonRid = R.string.winleave;
            if (side == 0) return ctx.getString(yourResultRid);
        } else if (status == 10) {
            yourResultRid = R.string.loseleave;
            reasonRid = R.string.winleave;
            if (side == 1) return ctx.getString(yourResultRid);
        } else if (status == 8) {
            yourResultRid = R.string.draw;
            reasonRid = R.string.draw;
            return ctx.getString(yourResultRid);
        } else return "";

        return ctx.getString(reasonRid);
    }

    public static String ratingText(long rating) {
        // A rating of -1 is shown as empty text; any other value, including 0, is shown as a
        // number.
        return (rating == -1) ? "" : String.valueOf(rating);
    }

    public static String formatTime(float sec) {
        // Zero or negative time shows "0:00". Under 10 seconds the text has one truncated decimal:
        // 7.36 gives s=7 and (0.36*10) cast to 3, so "7.3". Otherwise it shows s/60, a colon and
        // s%60 padded to two digits: 75.4 gives "1:15", and 605 gives "10:05".
        if (sec <= 0) return "0:00";
        long s=(long)sec;
        String result="";
        if (sec < 10) {
            result=result+s;
            result=result+".";
            result=result+(long)((sec-s)*10.0);
            return result;
        }
        long hours=s/60;
        s=s%60;
        result=result+hours;
        result=result+":";
        if (s < 10) result=result+"0"+s;
        else result=result+s;
        return result;
    }

    public final void updateClocks() {
        // Clocks are written only in mode 1, so outside a running game the "-:--" text set by
        // TABLEDATA stays.
        if (board ==null) return;
        // mode 1: game in progress
        if (board.mode==1) {
            // Viewer side 0 plays white, so the viewer's own clock (myTime) shows whiteClock and
            // the opponent's clock shows blackClock.
            if (board.viewerSide==0) {
                ((TextView)findViewById(R.id.userTime)).setText(formatTime(board.blackClock));
                ((TextView)findViewById(R.id.myTime)).setText(formatTime(board.whiteClock));
            } else {
                ((TextView)findViewById(R.id.userTime)).setText(formatTime(board.whiteClock));
                ((TextView)findViewById(R.id.myTime)).setText(formatTime(board.blackClock));
            }
        }
    }

    @Override
    public final boolean onPacket(long subscr, Packet packet) {
        Log.d("DBX", "CMDr: "+packet.name);

        if (packet.name.equals("TABLEDATA")) {
            long p_table_id = packet.getLong("TABLEID");
            long p_game_id  = packet.getLong("GAMEID");

            // A nonzero tableId, from the starting intent or a previous packet, locks this screen
            // to one table, and packets for other tables are dropped before any state changes.
            // With 0, the first TABLEDATA picks the table.
            if ((tableId != 0) && (tableId != p_table_id)) return true;
            tableId = p_table_id;

            long user_id_w  = packet.getLong("USERIDW");
            long user_id_b  = packet.getLong("USERIDB");

            String user_name_w = packet.getString("USERNAMEW");
            String user_name_b = packet.getString("USERNAMEB");

            long w_rating = packet.getLong("USERRATINGW");
            long b_rating = packet.getLong("USERRATINGB");

            long u_game_status = packet.getLong("GAMESTATUS");
            long u_tpm = packet.getLong("TPM");
            long u_tpg = packet.getLong("TPG");
            String u_moves= packet.getString("MOVES");

            // Only a flag value of exactly 1 counts as active; any other value becomes 0.
            int sw_withdraw_active = (packet.getLong("WITHDRAWW") == 1) ? 1 : 0;
            int sb_withdraw_active = (packet.getLong("WITHDRAWB") == 1) ? 1 : 0;

            long w_clock   = packet.getLong("WCOUNTER");
            long b_clock   = packet.getLong("BCOUNTER");
            long w_newgame = packet.getLong("WSENDNEWGAME");
            long b_newgame = packet.getLong("BSENDNEWGAME");
            long conn_cnt  = packet.getLong("CONNECTIONCOUNTER");

            // Anyone who is not the white player, including a viewer matching neither seat, is
            // treated as black.
            long viewer_side= (user_id_w == my_id) ? 0 : 1;

            String fen="";
            // CURRENTFEN and STARTPOSITION are read only while the status is 1, so a waiting or
            // finished table leaves both empty.
            if (u_game_status==1) {
                fen=packet.getString("CURRENTFEN");
            }

            String startpos="";
            if (u_game_status==1) {
                startpos=packet.getString("STARTPOSITION");
            }

            // The first TABLEDATA builds the board from the raw STARTPOSITION, MOVES and
            // VALIDMOVES, but passes the FEN only when the game is running. Server clocks are
            // copied as they are.
            if (board ==null) {
                board =new ChessBoard(this,this, cellIds,pieceDrawables, topFileLabelIds,bottomFileLabelIds, leftRankLabelIds,rightRankLabelIds,
                        viewer_side, packet.getString("STARTPOSITION"), packet.getString("MOVES"), fen,
                        packet.getString("VALIDMOVES"), u_game_status, u_tpm,u_tpg);
                board.whiteClock=w_clock;
                board.blackClock=b_clock;
                refreshBoard =true;
                newGameAllowed =true;
            } else {
                if (board.mode==1) {
                    // Server clocks can only lower the local ones. A local 42.3 with a server
                    // value of 45 stays 42.3, while a server value of 40 gives 40, so the
                    // countdown between polls is never pushed back up.
                    board.whiteClock= (w_clock < board.whiteClock) ? w_clock:board.whiteClock;
                    board.blackClock= (b_clock < board.blackClock) ? b_clock:board.blackClock;
                }

                if (board.mode!=u_game_status) {
                    // Leaving status 1 ends the game on this screen. The board is cleared, the
                    // new-game button is re-armed, and a one-button notice with code 10 shows the
                    // result text for the new status.
                    if (board.mode==1) {
                        refreshBoard =true;
                        newGameAllowed =true;
                        board.setPosition("");
                        yesNoDialog.noButton.setVisibility(View.GONE);
                        yesNoDialog.yesButton.setText("OK");
                        // 10: end of game notice
                        yesNoDialog.commandCode=10;
                        yesNoDialog.comment.setText(resultText(this,viewer_side,u_game_status));
                        yesNoDialog.dialog.show();
                    } else {
                        // Entering status 1 from another status takes both server clocks as they
                        // are, because the lowering rule above applies only to a game already
                        // running.
                        if (u_game_status==1) {
                            board.whiteClock= w_clock;
                            board.blackClock= b_clock;
                        }
                    }
                }
                if (board.mode!=u_game_status) {
                    board.mode=u_game_status;
                    // onTick counts down only while clocksStopped is false, so any status other
                    // than 1 freezes both clocks.
                    board.clocksStopped = (u_game_status != 1);
                }
            }

            // Overwritten on every packet, so startFen is empty unless the status is 1.
            board.startFen=startpos;

            // Both seats taken shows the normal table; an empty seat takes the waiting branch
            // below.
            if ((user_id_w != 0) && (user_id_b != 0)) {
                findViewById(R.id.imageViewLink).setVisibility(View.GONE);
                findViewById(R.id.gameStatus).setVisibility(View.INVISIBLE);

                if (conn_cnt > last_connection_counter) {
                    refreshBoard =true;
                    newGameAllowed =true;
                }
                last_connection_counter=conn_cnt;

                // The opponent's flag (black's when the viewer is white) shows the draw-offer
                // panel only while refreshBoard is armed, then disarms it so later polls do not
                // reopen a dismissed panel. When the opponent's flag clears during a game, the
                // panel hides and refreshBoard is re-armed.
                if ((((board.viewerSide == 0) && (sb_withdraw_active != 0)) ||
                        ((board.viewerSide == 1) && (sw_withdraw_active != 0))) &&
                        refreshBoard && (board.mode==1)) {
                    refreshBoard = false;
                    findViewById(R.id.cldr).setVisibility(View.VISIBLE);
                } else if ((((board.viewerSide == 0) && (sb_withdraw_active == 0)) ||
                        ((board.viewerSide == 1) && (sw_withdraw_active == 0))) &&
                        (board.mode==1)) {
                    refreshBoard = true;
                    findViewById(R.id.cldr).setVisibility(View.GONE);
                }

                // The viewer's own flag sets the draw button text and drawOffered, so the local
                // flip made in onClick is replaced by the server's value on each poll. Outside
                // mode 1 neither branch runs.
                if ((((board.viewerSide == 0) && (sw_withdraw_active != 0))
                        || ((board.viewerSide == 1) && (sb_withdraw_active != 0))) &&
                        (board.mode==1)) {
                    ((TextView)findViewById(R.id.buttonDraw)).setText(getString(R.string.drawQuery));
                    drawOffered=true;
                } else if ((((board.viewerSide == 0) && (sw_withdraw_active == 0)) ||
                        ((board.viewerSide == 1) && (sb_withdraw_active == 0))) &&
                        (board.mode==1)){
                    ((TextView)findViewById(R.id.buttonDraw)).setText(getString(R.string.offerDraw));
                    drawOffered=false;
                }

                // The moves and legal moves are taken even when MOVE_OK has already set this
                // position, so the replay and the next turn see the move just made.
                board.legalMoves=packet.getString("VALIDMOVES");
                board.moveList=u_moves;
                // The position is reloaded only when the server FEN differs from the board's. On
                // each change with a positive TPM, both clocks restart at TPM, which overrides the
                // lowering rule above. For example, TPM 30 makes both clocks show "0:30".
                if (!board.fen.equals(fen)) {
                    board.setPosition(fen);
                    Log.d("DBX","VM="+board.legalMoves);
                    if (u_tpm>0) {
                        board.whiteClock = u_tpm;
                        board.blackClock = u_tpm;
                    }
                }

                // lastStatus follows every status change, so a notification fires only once per
                // transition to 1, and only while the screen is paused.
                if (lastStatus!=u_game_status) {
                    lastStatus=u_game_status;
                    if ((u_game_status==1) && (!is_resumed)) {
                        Intent showIntent = new Intent(this, GameAreaActivity.class);
                        PendingIntent pIntent = PendingIntent.getActivity(this, 0, showIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        notificationId++;
                        // Android O and later require a channel, which is created again on each
                        // start. That path always notifies with id 0, so a later start replaces
                        // the earlier notification, while the older path's increasing ids add a
                        // new one each time.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            String CHANNEL_ID = "chess";
                            CharSequence name = CHANNEL_ID;
                            int importance = NotificationManager.IMPORTANCE_DEFAULT;
                            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
                            channel.setDescription("Игра началась!");
                            NotificationManager notificationManager = getSystemService(NotificationManager.class);
                            notificationManager.createNotificationChannel(channel);

                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
                            notificationBuilder.setSmallIcon(R.drawable.logo);
                            notificationBuilder.setContentTitle("Игра началась!");
                            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                            notificationBuilder.setContentIntent(pIntent);
                            notificationBuilder.setAutoCancel(false);

                            notificationManager.notify(0, notificationBuilder.build());
                        } else {
                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
                            mBuilder.setAutoCancel(true);
                            // DEFAULT_ALL includes the lights, so this also sets FLAG_SHOW_LIGHTS.
                            mBuilder.setDefaults(Notification.DEFAULT_ALL);
                            mBuilder.setWhen(System.currentTimeMillis());
                            mBuilder.setSmallIcon(R.drawable.logo);
                            mBuilder.setContentTitle("Игра началась!");
                            mBuilder.setContentIntent(pIntent);

                            NotificationManager notificationService = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            notificationService.notify(notificationId, mBuilder.build());
                        }
                    }
                }

                if (u_game_status==1) {
                    findViewById(R.id.clmove).setVisibility(View.VISIBLE);
                    // The last-move box turns yellow when board.inSync is true and pink otherwise.
                    findViewById(R.id.lastMove).setBackgroundColor(Color.parseColor(board.inSync?"#fff000":"#ff8080"));
                    findViewById(R.id.buttonNewGame).setVisibility(View.GONE);
                    findViewById(R.id.buttonDraw).setVisibility(View.VISIBLE);
                    findViewById(R.id.buttonGiveup).setVisibility(View.VISIBLE);

                    updateClocks();
                    // The last move shown is the final space-separated token of MOVES. For
                    // example, "e2e4 e7e5" shows "e7e5".
                    if (u_moves.length() > 0) {
                        String[] spl_moves = u_moves.split(" ");

                        if (spl_moves.length > 0)
                            ((TextView) findViewById(R.id.lastMove)).setText(spl_moves[spl_moves.length - 1]);
                    }
                } else {
                    findViewById(R.id.clmove).setVisibility(View.GONE);
                    ((TextView)findViewById(R.id.userTime)).setText("-:--");
                    ((TextView)findViewById(R.id.myTime)).setText("-:--");

                    // The new-game button appears only while newGameAllowed is set. Pressing it
                    // clears the flag, so the button stays hidden until a game ends or the
                    // connection counter rises.
                    if (newGameAllowed)
                        findViewById(R.id.buttonNewGame).setVisibility(View.VISIBLE);

                    findViewById(R.id.buttonDraw).setVisibility(View.GONE);
                    findViewById(R.id.buttonGiveup).setVisibility(View.GONE);
                }
            } else {
                // An empty seat clears the board, shows the waiting text and hides every game
                // control. The table image link is visible only if an IMG packet has supplied
                // image data.
                board.setPosition("");

                ((TextView)findViewById(R.id.gameStatus)).setText(getString(R.string.waitingGamer));
                findViewById(R.id.gameStatus).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonNewGame).setVisibility(View.GONE);
                findViewById(R.id.buttonDraw).setVisibility(View.GONE);
                findViewById(R.id.buttonGiveup).setVisibility(View.GONE);
                findViewById(R.id.cldr).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.userTime)).setText("-:--");
                if (imageData.length() > 0) findViewById(R.id.imageViewLink).setVisibility(View.VISIBLE);
                else findViewById(R.id.imageViewLink).setVisibility(View.GONE);

                // The assignment that follows sets usr_id again from the seat ids, which still
                // hold 0 for the empty seat.
                usr_id=0;
            }

            game_id=p_game_id;

            // Names and ratings go on the viewer's own views or the opponent's views according to
            // viewer_side. The same layout is repeated in the GAME branch.
            if (viewer_side==0) {
                usr_id=user_id_b;

                ((TextView)findViewById(R.id.myName)).setText(user_name_w);
                ((TextView)findViewById(R.id.userName)).setText(user_name_b);
                ((TextView)findViewById(R.id.myRating)).setText(ratingText(w_rating));
                ((TextView)findViewById(R.id.userRating)).setText(ratingText(b_rating));
            } else {
                usr_id=user_id_w;

                ((TextView) findViewById(R.id.myName)).setText(user_name_b);
                ((TextView) findViewById(R.id.userName)).setText(user_name_w);
                ((TextView) findViewById(R.id.myRating)).setText(ratingText(b_rating));
                ((TextView) findViewById(R.id.userRating)).setText(ratingText(w_rating));
            }
        } else if (packet.name.equals("GAME")) {
                long p_game_id    = packet.getLong("GAMEID");
                long p_user_id    = packet.getLong("USERID");
                long p_tpm        = packet.getLong("TPM");
                long p_tpg        = packet.getLong("TPG");
                float p_atpm      = packet.getLong("ATPM");
                long p_user_id_w  = packet.getLong("USERW");
                long p_user_id_b  = packet.getLong("USERB");
                String p_user_name_w = packet.getString("USERWNAME");
                String p_user_name_b = packet.getString("USERBNAME");
                long p_w_rating = packet.getLong("USERWRATING");
                long p_b_rating = packet.getLong("USERBRATING");
                long p_w_clock  = packet.getLong("WCOUNTER");
                long p_b_clock  = packet.getLong("BCOUNTER");

                // The first GAME packet builds the board with status -1, which matches no running
                // mode, and fills names, ratings and clocks. Later GAME packets only reload the
                // FEN, moves and legal moves, and leave the clocks alone.
                if (board==null) {
                    long p_viewer_side= (p_user_id_w == my_id) ? 0 : 1;

                    board=new ChessBoard(this,this, cellIds,pieceDrawables, topFileLabelIds,
                            bottomFileLabelIds, leftRankLabelIds,rightRankLabelIds,p_viewer_side,
                            packet.getString("STARTPOSITION"), packet.getString("MOVES"),
                            packet.getString("FEN"), packet.getString("VALIDMOVES"),
                            -1, p_tpm,p_tpg);

                    if (p_viewer_side==0) {
                        ((TextView) findViewById(R.id.myName)).setText(p_user_name_w);
                        ((TextView) findViewById(R.id.userName)).setText(p_user_name_b);
                        ((TextView) findViewById(R.id.myRating)).setText(ratingText(p_w_rating));
                        ((TextView) findViewById(R.id.userRating)).setText(ratingText(p_b_rating));
                    } else {
                        ((TextView) findViewById(R.id.myName)).setText(p_user_name_b);
                        ((TextView) findViewById(R.id.userName)).setText(p_user_name_w);
                        ((TextView) findViewById(R.id.myRating)).setText(ratingText(p_b_rating));
                        ((TextView) findViewById(R.id.userRating)).setText(ratingText(p_w_rating));
                    }

                    board.whiteClock = p_w_clock;
                    board.blackClock = p_b_clock;

                    Log.d("DBX", "MYSD: "+packet.getString("VALIDMOVES"));
               } else {
                    board.setPosition(packet.getString("FEN"));
                    board.moveList=packet.getString("MOVES");
                    board.legalMoves=packet.getString("VALIDMOVES");
               }

                game_id=p_game_id;
            } else if (packet.name.equals("LEAVETABLE_OK")) {
                finish();
            } else if (packet.name.equals("ASK_NEWGAME")) {
                ((TextView) findViewById(R.id.buttonNewGame)).setText("Согласиться на новую игру");
            } else if (packet.name.equals("NOASK_NEWGAME")) {
                ((TextView) findViewById(R.id.buttonNewGame)).setText("Предложить новую игру");
            } else if (packet.name.equals("IMG")) {
                String curl = packet.getString("LINK");
                // A matching link means the same image is already stored, so the packet is
                // skipped.
                if (imageLink.equals(curl)) return false;

                imageData = packet.getString("DATA");
                imageLink = packet.getString("LINK");

                // The table image also becomes the dialog's upper banner data. A DIALOGUPIMG
                // packet with the same link is then skipped.
                dialogImageData = imageData;
                dialogImageLink = imageLink;

                // Exceptions while saving or showing the image are ignored, and the view keeps
                // whatever it showed before.
                try {
                    PhotoStorage photoStorage = new PhotoStorage(this);
                    photoStorage.saveBase64Image(1, imageData);
                    photoStorage.setFullImage(findViewById(R.id.imageViewLink), getDrawable(R.drawable.ic_border3));
                } catch (Exception e) {}
            } else if (packet.name.equals("AVA")) {
                long userId =packet.getLong("USERID");
                PhotoStorage photoStorage=new PhotoStorage(this);

                // The viewer's avatar is saved to slot 2 and the opponent's to slot 3. For any
                // other user, PhotoStorage keeps its own photoId and neither view changes.
                // Recording the avatar id stops onTick from requesting that user again.
                if (userId == my_id) photoStorage.photoId = 2;
                else if (userId == usr_id) photoStorage.photoId = 3;

                try {
                    photoStorage.saveBase64Image(photoStorage.photoId, packet.getString("DATA"));

                    if (userId == my_id) {
                        photoStorage.setFullImage(findViewById(R.id.myImage), getDrawable(R.drawable.ic_border3));
                        myAvatarId =userId;
                    } else if (userId == usr_id) {
                        photoStorage.setFullImage(findViewById(R.id.userImage), getDrawable(R.drawable.ic_border3));
                        userAvatarId =userId;
                    }
                } catch (Exception e) {}

            } else if (packet.name.equals("DIALOGUPIMG")) {
                String curl = packet.getString("LINK");
                if (dialogImageLink.equals(curl)) return false;

                dialogImageData = packet.getString("DATA");
                dialogImageLink = packet.getString("LINK");

                try {
                    PhotoStorage photoStorage = new PhotoStorage(this);
                    photoStorage.saveBase64Image(2, dialogImageData);
                    photoStorage.setFullImage(yesNoDialog.upBanner, getDrawable(R.drawable.ic_border3));
                    yesNoDialog.upBanner.setVisibility(View.VISIBLE);
                } catch (Exception e) {}
            } else if (packet.name.equals("DIALOGDOWNIMG")) {
                String curl = packet.getString("LINK");
                if (downImageLink.equals(curl)) return false;

                downImageData = packet.getString("DATA");
                downImageLink = packet.getString("LINK");

                try {
                    PhotoStorage photoStorage = new PhotoStorage(this);
                    photoStorage.saveBase64Image(3, downImageData);
                    photoStorage.setFullImage(yesNoDialog.downBanner, getDrawable(R.drawable.ic_border3));
                    yesNoDialog.downBanner.setVisibility(View.VISIBLE);
                } catch (Exception e) {}
            } else if (packet.name.equals("ERR")) {
                Log.d("DBX", "ERR: "+packet.getString("TEXT"));
            } else if (packet.name.equals("VINTOINFO")) {
                infoTicks++;
                // Only every third VINTOINFO packet is parsed. A missing or unparsable EXECTIME is
                // logged as 0.
                if (infoTicks!=3) return false;
                infoTicks =0;
                double execTime=0;
                Item itm;
                itm=packet.find("EXECTIME");
                if (itm != null) {
                    try {
                        execTime = Double.parseDouble(itm.value);
                    } catch (Exception e) {
                        execTime=0;
                    }
                }
                Log.d("DBX", "VINTOINFO [execTime: "+execTime+"]");
            } else if (packet.name.equals("ENDOFGAME")) {
                // An ENDOFGAME for the current game falls through to the common return with no
                // change here.
                if (packet.getLong("GAMEID") != game_id) return true;
            } else if (packet.name.equals("SYNC")) {
                // ignored
            } else if (packet.name.equals("MOVE_OK")) {
                // Only the position changes here; the move list and legal moves come from the next
                // TABLEDATA.
                board.setPosition(packet.getString("FEN"));
            }

        return false;
    }

    @Override
    public final void onMove(int fromCol, int fromRow, int toCol, int toRow,String promotion) {
        // The move is applied to the local board before the server answers. MOVE_OK and TABLEDATA
        // later set the server's position.
        board.applyMove(fromCol,fromRow,toCol,toRow,promotion,true);
        // Columns and rows are 0-based from a1. Example: (4,1,4,3) gives "e2e4". The promotion
        // letter, if any, follows the move.
        String smove=""+(char)('a'+(byte)fromCol)+(fromRow+1)+(char)('a'+(byte)toCol)+(toRow+1);
        smove=smove+promotion;
        // The move list takes the move as soon as the board shows it, so the replay buttons reach
        // it once MOVE_OK sets the position, before the next status poll.
        board.moveList=(board.moveList+" "+smove).trim();

        QuerySession client=new QuerySession(this);
        Batch batch=new Batch(4);
        Packet p;

        p=batch.addPacket("USEGAMETICKET");
        p.addLong(my_id,"MYID");
        p.addString("TICKET",ticket);

        p=batch.addPacket("MOVE");
        p.addLong(game_id,"GAMEID");
        // STEPCOUNT is board.fullMoveNumber as it stands after applyMove.
        p.addLong(board.fullMoveNumber,"STEPCOUNT");
        p.addString("DATA", smove);
        client.send(2,batch);

        // With a per-move limit, the clock of whichever side board.sideToMove names after
        // applyMove restarts at timeLimit.
        if (board.timeLimit>0) {
            if (board.sideToMove == 0)
               board.whiteClock=board.timeLimit;
            else board.blackClock=board.timeLimit;
        }

        Log.d("DBX","sending move: "+smove);
    }

    @Override
    public final void onPromotion(int fromCol, int fromRow, int toCol, int toRow) {
        // These squares are kept until a picker button calls onMove. The dialog was built
        // non-cancelable, so one of the eight piece buttons is the way it closes.
        this.fromCol = fromCol;
        this.fromRow = fromRow;
        this.toCol   = toCol;
        this.toRow   = toRow;

        if (board.viewerSide==0) {
            figureDialog.whitePanel.setVisibility(View.VISIBLE);
            figureDialog.blackPanel.setVisibility(View.GONE);
        } else {
            figureDialog.whitePanel.setVisibility(View.GONE);
            figureDialog.blackPanel.setVisibility(View.VISIBLE);
        }
        figureDialog.dialog.show();
    }

    // dialog command codes: 0 none, 1 offer draw, 2 cancel draw offer, 3 leave table, 4 give up, 10 end of game notice
    @Override
    public void onClick(View view) {
        // Handles every button wired in onCreate, including both dialogs. The board replay buttons
        // assume the board has already been created by a packet.
        int id=view.getId();
        if (id==R.id.buttonLeaveTable) {
            onBackPressed();
        } else if (id==R.id.buttonGiveup) {
            yesNoDialog.noButton.setVisibility(View.VISIBLE);
            yesNoDialog.yesButton.setText(getString(R.string.yes));
            yesNoDialog.comment.setText(getString(R.string.asksu));
            yesNoDialog.commandCode=4;
            yesNoDialog.dialog.show();
        } else if (id==R.id.buttonDraw) {
            // Re-arming refreshBoard lets the opponent's draw-offer panel appear again on the next
            // poll.
            refreshBoard=true;

            yesNoDialog.noButton.setVisibility(View.VISIBLE);
            yesNoDialog.yesButton.setText(getString(R.string.yes));
            if (drawOffered) {
                yesNoDialog.comment.setText(getString(R.string.asknd));
                yesNoDialog.commandCode=2;
            } else {
                yesNoDialog.comment.setText(getString(R.string.askdr));
                yesNoDialog.commandCode=1;
            }
            yesNoDialog.dialog.show();
        } else if (id==R.id.knightChooseWhite) {
            // White buttons pass uppercase letters and black buttons lowercase ones. The letter is
            // appended to the move text in onMove, giving for example "e7e8Q".
            figureDialog.dialog.cancel();
            onMove(fromCol,fromRow,toCol,toRow,"N");
        } else if (id==R.id.bishopChooseWhite) {
            figureDialog.dialog.cancel();
            onMove(fromCol,fromRow,toCol,toRow,"B");
        } else if (id==R.id.rookChooseWhite) {
            figureDialog.dialog.cancel();
            onMove(fromCol,fromRow,toCol,toRow,"R");
        } else if (id==R.id.queenChooseWhite) {
            figureDialog.dialog.cancel();
            onMove(fromCol,fromRow,toCol,toRow,"Q");
        } else if (id==R.id.knightChooseBlack) {
            figureDialog.dialog.cancel();
            onMove(fromCol,fromRow,toCol,toRow,"n");
        } else if (id==R.id.bishopChooseBlack) {
            figureDialog.dialog.cancel();
            onMove(fromCol,fromRow,toCol,toRow,"b");
        } else if (id==R.id.rookChooseBlack) {
            figureDialog.dialog.cancel();
            onMove(fromCol,fromRow,toCol,toRow,"r");
        } else if (id==R.id.queenChooseBlack) {
            figureDialog.dialog.cancel();
            onMove(fromCol,fromRow,toCol,toRow,"q");
        } else if (id==R.id.buttonDrawYes) {
            // Accepting the opponent's offer sends the same WITHDRAW packet that is used to offer
            // a draw.
            QuerySession client=new QuerySession(this);
            Batch batch=new Batch(4);
            Packet p;

            p=batch.addPacket("USEGAMETICKET");
            p.addLong(my_id,"MYID");
            p.addString("TICKET",ticket);

            p=batch.addPacket("WITHDRAW");
            p.addLong(game_id,"GAMEID");
            client.send(2,batch);

            findViewById(R.id.cldr).setVisibility(View.GONE);
        } else if (id==R.id.buttonDrawNo) {
            findViewById(R.id.cldr).setVisibility(View.GONE);
        } else if (id==R.id.buttonNewGame) {
            findViewById(R.id.buttonNewGame).setVisibility(View.GONE);

            newGameAllowed=false;

            QuerySession client=new QuerySession(this);
            Batch batch=new Batch(4);
            Packet p;

            p=batch.addPacket("USEGAMETICKET");
            p.addLong(my_id,"MYID");
            p.addString("TICKET",ticket);

            batch.addPacket("NEWGAME");
            client.send(2,batch);
        } else if (id==R.id.buttonYes) {
            // Code 3 only asks the server to leave; the screen closes when LEAVETABLE_OK arrives.
            if (yesNoDialog.commandCode==3) {
                yesNoDialog.commandCode=0;
                yesNoDialog.dialog.cancel();

                QuerySession client=new QuerySession(this);
                Batch batch=new Batch(4);
                Packet p;

                p=batch.addPacket("USEGAMETICKET");
                p.addLong(my_id,"MYID");
                p.addString("TICKET",ticket);

                batch.addPacket("LEAVETABLE");
                client.send(2,batch);
            } else if (yesNoDialog.commandCode==4) {
                yesNoDialog.commandCode=0;
                yesNoDialog.dialog.cancel();

                // Setting clocksStopped stops the local clocks right away, before the server
                // reports the new status.
                board.clocksStopped=true;
                findViewById(R.id.cldr).setVisibility(View.GONE);
                findViewById(R.id.buttonDraw).setVisibility(View.GONE);
                findViewById(R.id.buttonGiveup).setVisibility(View.GONE);

                QuerySession client=new QuerySession(this);
                Batch batch=new Batch(4);
                Packet p;

                p=batch.addPacket("USEGAMETICKET");
                p.addLong(my_id,"MYID");
                p.addString("TICKET",ticket);

                p=batch.addPacket("GIVEUP");
                p.addLong(game_id,"GAMEID");
                client.send(2,batch);
            } else if (yesNoDialog.commandCode==1) {
                yesNoDialog.commandCode=0;
                yesNoDialog.dialog.cancel();

                // drawOffered flips now so the next tap asks to cancel instead. The next TABLEDATA
                // then sets it from the server's flag.
                drawOffered=!drawOffered;
                QuerySession client=new QuerySession(this);
                Batch batch=new Batch(4);
                Packet p;

                p=batch.addPacket("USEGAMETICKET");
                p.addLong(my_id,"MYID");
                p.addString("TICKET",ticket);

                p=batch.addPacket("WITHDRAW");
                p.addLong(game_id,"GAMEID");
                client.send(2,batch);
                ((TextView)findViewById(R.id.buttonDraw)).setText("Запрос на ничью...");
            } else if (yesNoDialog.commandCode==2) {
                yesNoDialog.commandCode=0;
                yesNoDialog.dialog.cancel();

                drawOffered=!drawOffered;

                QuerySession client=new QuerySession(this);
                Batch batch=new Batch(4);
                Packet p;

                p=batch.addPacket("USEGAMETICKET");
                p.addLong(my_id,"MYID");
                p.addString("TICKET",ticket);

                p=batch.addPacket("WITHDRAWCANCEL");
                p.addLong(game_id,"GAMEID");
                client.send(2,batch);

                ((TextView)findViewById(R.id.buttonDraw)).setText("Предложить ничью");
            } else if (yesNoDialog.commandCode==10) {
                yesNoDialog.commandCode=0;
                yesNoDialog.dialog.cancel();
            }
        } else if (id==R.id.buttonNo) {
            // No closes the dialog and clears the pending command without sending anything.
            yesNoDialog.commandCode=0;
            yesNoDialog.dialog.cancel();
        } else if (id==R.id.imageViewLink) {
            // The link opens in whatever app handles ACTION_VIEW; if none can, the exception is
            // ignored.
            if (imageLink.length() > 0) {
                try {
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(imageLink));
                    startActivity(urlIntent);
                } catch (Exception e) {}
            }
        } else if (id==R.id.llm) {
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("profileid",my_id);
                startActivity(intent);
        } else if (id==R.id.llu) {
            if (usr_id != 0) {
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("profileid", usr_id);
                startActivity(intent);
            }
        } else if (id==R.id.buttonRewind) {
            // targetMoveNumber stays within 0 to fullMoveNumber, and each change calls replayMoves
            // to redraw the board at that point.
            if (board.targetMoveNumber==0) return;
            board.targetMoveNumber--;
            board.replayMoves();
        } else if (id==R.id.buttonForward) {
            if (board.targetMoveNumber >= board.fullMoveNumber) return;
            board.targetMoveNumber++;
            board.replayMoves();
        } else if (id==R.id.buttonToStart) {
            board.targetMoveNumber=0;
            board.replayMoves();
        } else if (id==R.id.buttonToEnd) {
            board.targetMoveNumber = board.fullMoveNumber;
            board.replayMoves();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gamearea);

        // hide the action bar
        getSupportActionBar().hide();

        // Keeps the screen on while this window is visible, so the display does not sleep during a
        // game.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // allowInit belongs to this screen and is set false on a configuration change that it
        // handles in place; a new screen starts with it true.
        if (!allowInit) return;

        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // Both values fall back to the field defaults (0 and empty) when the preferences lack
        // them.
        if (prefs.contains("MYID")) my_id= prefs.getLong("MYID",0);
        if (prefs.contains("TICKET")) ticket= prefs.getString("TICKET","");

        // Game controls stay hidden until the first TABLEDATA decides which ones to show.
        findViewById(R.id.buttonDraw).setVisibility(View.GONE);
        findViewById(R.id.cldr).setVisibility(View.GONE);

        findViewById(R.id.buttonGiveup).setVisibility(View.GONE);
        findViewById(R.id.buttonNewGame).setVisibility(View.GONE);
        findViewById(R.id.clmove).setVisibility(View.GONE);

        // main screen:
        findViewById(R.id.buttonDraw).setOnClickListener(this);
        findViewById(R.id.buttonDrawYes).setOnClickListener(this);
        findViewById(R.id.buttonDrawNo).setOnClickListener(this);
        findViewById(R.id.buttonGiveup).setOnClickListener(this);
        findViewById(R.id.buttonNewGame).setOnClickListener(this);
        findViewById(R.id.buttonLeaveTable).setOnClickListener(this);
        findViewById(R.id.buttonRewind).setOnClickListener(this);
        findViewById(R.id.buttonForward).setOnClickListener(this);
        findViewById(R.id.buttonToStart).setOnClickListener(this);
        findViewById(R.id.buttonToEnd).setOnClickListener(this);
        findViewById(R.id.llu).setOnClickListener(this);
        findViewById(R.id.llm).setOnClickListener(this);
        findViewById(R.id.imageViewLink).setOnClickListener(this);

        // Notification permission is requested at start with request code 1. No result callback is
        // defined here, so notifications depend on the user's answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);

        // One YesNoDialog is built once and reused for give-up, draw, leave and end-of-game
        // notices. Its commandCode tells the Yes handler which action to take.
        yesNoDialog=new YesNoDialog();

        View yesNoView= LayoutInflater.from(this).inflate(R.layout.dialog_yesno_ex, null);

        yesNoDialog.builder=new AlertDialog.Builder(this, R.style.MyDialogTheme);
        yesNoDialog.builder.setView(yesNoView);

        yesNoDialog.comment=yesNoView.findViewById(R.id.comment);
        yesNoDialog.upBanner=yesNoView.findViewById(R.id.imageViewUpBanner);
        yesNoDialog.downBanner=yesNoView.findViewById(R.id.imageViewDownBanner);
        yesNoDialog.yesButton=yesNoView.findViewById(R.id.buttonYes);
        yesNoDialog.noButton =yesNoView.findViewById(R.id.buttonNo);
        yesNoDialog.yesButton.setOnClickListener(this);
        yesNoDialog.noButton.setOnClickListener(this);

        yesNoDialog.builder.setCancelable(true);
        yesNoDialog.dialog=yesNoDialog.builder.create();

        // figure dialog:
        View view=LayoutInflater.from(this).inflate(R.layout.dialog_figure_selector, null);

        figureDialog.builder=new AlertDialog.Builder(this, R.style.MyDialogTheme);
        figureDialog.builder.setView(view);

        figureDialog.whitePanel=view.findViewById(R.id.clWhite);
        figureDialog.blackPanel=view.findViewById(R.id.clBlack);

        view.findViewById(R.id.knightChooseWhite).setOnClickListener(this);
        view.findViewById(R.id.bishopChooseWhite).setOnClickListener(this);
        view.findViewById(R.id.rookChooseWhite).setOnClickListener(this);
        view.findViewById(R.id.queenChooseWhite).setOnClickListener(this);
        view.findViewById(R.id.knightChooseBlack).setOnClickListener(this);
        view.findViewById(R.id.bishopChooseBlack).setOnClickListener(this);
        view.findViewById(R.id.rookChooseBlack).setOnClickListener(this);
        view.findViewById(R.id.queenChooseBlack).setOnClickListener(this);

        // Non-cancelable, so a promotion cannot be dismissed without choosing a piece.
        figureDialog.builder.setCancelable(false);
        figureDialog.dialog=figureDialog.builder.create();

        // The ticker gets 100 as its period argument. The client field created here is the one
        // onTick sends through.
        timer=new PeriodicTicker(this,100);
        client=new QuerySession(this);

        // A missing extra gives 0, which lets the first TABLEDATA choose the table.
        tableId=getIntent().getLongExtra("tableid",0);

        QuerySession client=new QuerySession(this);
        Batch batch=new Batch(4);
        Packet p;

        p=batch.addPacket("USEGAMETICKET");
        p.addLong(my_id,"MYID");
        p.addString("TICKET",ticket);
        // INTRO with GETAVA set to 1 is the opening request; state then arrives through onPacket
        // and the periodic polls.
        p=batch.addPacket("INTRO");
        p.addInt("GETAVA", 1);
        client.send(2,batch);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Clearing the running flag on the ticker's worker stops further ticks after the screen is
        // destroyed.
        if (timer!=null) timer.ticker.running = false;
    }

    @Override
    public final void onTick() {
        // Clocks run only while clocksStopped is false; see the TABLEDATA handling and the give-up
        // path, which set it.
        if ((board!=null)&&!board.clocksStopped) {
            // timerTicks resets as soon as it reaches 1, so the 0.1 step runs on every tick while
            // the clocks run. Each clock stops decreasing once it is no longer positive.
            timerTicks++;
            if (timerTicks==1) {
                timerTicks=0;
                if (board.sideToMove == 0) {
                    if (board.whiteClock>0)
                        board.whiteClock -= 0.1;
                } else {
                    if (board.blackClock>0)
                        board.blackClock -= 0.1;
                }
                updateClocks();
            }

            // Only the viewer's own side reports its timeout. Setting clocksStopped first stops
            // the clocks, so the report is sent once.
            if ((board.whiteClock<=0)&&(board.viewerSide==0)&&!board.clocksStopped) {
                board.clocksStopped=true;

                Batch batch=new Batch(4);
                Packet p;

                p=batch.addPacket("USEGAMETICKET");
                p.addLong(my_id,"MYID");
                p.addString("TICKET",ticket);

                batch.addPacket("TIMEOUTW");
                // Timeout reports go through the shared client on channel 1, the same as the
                // status poll.
                client.send(1,batch);
            } else if ((board.blackClock<=0)&&(board.viewerSide==1)&&!board.clocksStopped) {
                board.clocksStopped=true;

                Batch batch=new Batch(4);
                Packet p;

                p=batch.addPacket("USEGAMETICKET");
                p.addLong(my_id,"MYID");
                p.addString("TICKET",ticket);

                batch.addPacket("TIMEOUTB");
                client.send(1,batch);
            }
        }

        // Every third tick sends a status poll. A GETAVA request is added for each user whose
        // avatar is not yet shown; an empty seat (usr_id 0) matches the initial userAvatarId of 0,
        // so nothing is requested for it.
        statusTicks++;
        if (statusTicks==3) {
            statusTicks=0;

            Batch batch=new Batch(4);
            Packet p;

            p=batch.addPacket("USEGAMETICKET");
            p.addLong(my_id,"MYID");
            p.addString("TICKET",ticket);
            batch.addPacket("GETTABLESTATUS");
            if (userAvatarId !=usr_id) {
                p = batch.addPacket("GETAVA");
                p.addLong(usr_id, "USERID");
            }
            if (myAvatarId !=my_id) {
                p = batch.addPacket("GETAVA");
                p.addLong(my_id, "USERID");
            }

            client.send(1, batch);
        }
    }

    @Override
    public final void onBackPressed() {
        // Does not call the superclass, so Back never closes the screen directly. It asks for
        // confirmation with code 3, and the screen finishes only after LEAVETABLE_OK.
        yesNoDialog.noButton.setVisibility(View.VISIBLE);
        yesNoDialog.yesButton.setText(getString(R.string.yes));
        yesNoDialog.comment.setText(getString(R.string.askleave));
        yesNoDialog.commandCode=3;
        yesNoDialog.dialog.show();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Marks this screen so a later onCreate call on the same instance skips setup.
        allowInit=false;
    }

    @Override public final void onPause() {
        super.onPause();
        // A game that starts while the screen is paused raises a notification from the TABLEDATA
        // handling.
        is_resumed=false;
    }

    @Override public final void onResume() {
        super.onResume();
        is_resumed=true;
    }
}
