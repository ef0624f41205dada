/*
 * Shows a game as a replay the user can step through. onCreate reads the stored player id and
 * ticket, then sends one batch that presents the ticket and asks for the history of the game whose
 * id came in the "gameid" intent extra. The GAMEHISTORY reply builds a ChessBoard with stopped
 * clocks and fills in both players' names and ratings from the viewer's side. The four navigation
 * buttons then move targetMoveNumber and have the board replay up to it.
 */
package com.landelia.elvintochess;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import app.core.Batch;
import app.query.Packet;
import app.query.QuerySession;

public class HistoryActivity extends AppCompatActivity implements QuerySession.ResultSink, ChessBoard.MoveListener, View.OnClickListener {
    /**
     * Read from the shared "settings" preferences that the login screen writes. It stays 0 when no
     * id was stored, which then matches neither player and gives the white-side view.
     */
    public long myId=0;
    public String ticket="";
    public long gameId=0;
    public ChessBoard replay=null;

    public SharedPreferences prefs;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        Intent intent=getIntent();
        gameId=intent.getLongExtra("gameid",0);

        prefs = this.getSharedPreferences(
                "settings", Context.MODE_PRIVATE);

        if (prefs.contains("MYID")) {
            this.myId=prefs.getLong("MYID",0);
        }
        if (prefs.contains("TICKET")) {
            ticket=prefs.getString("TICKET","");
        }

        findViewById(R.id.buttonRewind).setOnClickListener(this);
        findViewById(R.id.buttonForward).setOnClickListener(this);
        findViewById(R.id.buttonToStart).setOnClickListener(this);
        findViewById(R.id.buttonToEnd).setOnClickListener(this);
        QuerySession client=new QuerySession(this);
        Batch batch=new Batch(4);
        // The ticket packet goes ahead of the history request in the same batch, the same pairing
        // the other request screens use.
        Packet pkt=batch.add("USEGAMETICKET");
        pkt.addLong(myId,"MYID");
        pkt.addString("TICKET",ticket);
        Packet pkt2=batch.add("GETGAMEHISTORY");
        pkt2.addLong(gameId,"GAMEID");
        client.send(2,batch);
    }

    @Override
    public final boolean onPacket(long requestId, Packet pkt) {
        if (pkt.name.equals("GAMEHISTORY")) {
            long useridw=pkt.getLong("USERIDW");
            long useridb=pkt.getLong("USERIDB");
            String usernamew=pkt.getString("USERNAMEW");
            String usernameb=pkt.getString("USERNAMEB");
            long userratingw=pkt.getLong("USERRATINGW");
            long userratingb=pkt.getLong("USERRATINGB");
            long mySide=0;
            // The board is turned toward black only when the stored id is the black player's; any
            // other viewer, including one who played neither side, sees it from white.
            if (useridb==myId) {
                mySide=1;
            }
            // The board receives the whole move list; how much of it is shown is set afterwards
            // through targetMoveNumber and replayMoves.
            replay=new ChessBoard(this,this,
                    GameAreaActivity.cellIds,GameAreaActivity.pieceDrawables,
                    GameAreaActivity.topFileLabelIds,
                    GameAreaActivity.bottomFileLabelIds,
                    GameAreaActivity.leftRankLabelIds,
                    GameAreaActivity.rightRankLabelIds,
                    mySide,
                    pkt.getString("STARTPOSITION"),
                    pkt.getString("MOVES"),
                    pkt.getString("STARTPOSITION"),
                    "",
                    pkt.getLong("GAMESTATUS"),
                    0,0
            );
            // Counts space-separated tokens: "e2e4 e7e5" gives 2, an empty move list 0.
            String[] ml=replay.moveList.split(" ");
            replay.fullMoveNumber=replay.moveList.length()==0 ? 0 : ml.length;
            // Set after construction, so the clocks stay stopped whatever GAMESTATUS was passed.
            replay.clocksStopped=true;

            ((TextView) findViewById(R.id.gameStatus)).setText("История игры # " + gameId);

            // Names and ratings are swapped so that the myName and myRating fields always describe
            // the side the board is turned toward.
            if (mySide == 0) {
                ((TextView)findViewById(R.id.myName)).setText(usernamew);
                ((TextView)findViewById(R.id.userName)).setText(usernameb);
                ((TextView)findViewById(R.id.myRating)).setText(GameAreaActivity.ratingText(userratingw));
                ((TextView)findViewById(R.id.userRating)).setText(GameAreaActivity.ratingText(userratingb));
            } else {
                ((TextView)findViewById(R.id.myName)).setText(usernameb);
                ((TextView)findViewById(R.id.userName)).setText(usernamew);
                ((TextView)findViewById(R.id.myRating)).setText(GameAreaActivity.ratingText(userratingb));
                ((TextView)findViewById(R.id.userRating)).setText(GameAreaActivity.ratingText(userratingw));
            }
        } else if (pkt.name.equals("ERR")) {
            Log.d("DBX", "ERR: "+pkt.getString("TEXT"));
        }
        return false;
    }

    @Override
    public final void onMove(int fromFile, int fromRank, int file, int rank, String promotion) {

    }

    /**
     * Does nothing until a GAMEHISTORY packet has built replay. The checks keep
     * targetMoveNumber within 0..fullMoveNumber.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (replay == null) return;

        if (id == R.id.buttonRewind) {
            // Example with 4 moves: rewind at 0 does nothing, forward from 3 goes to 4, and a
            // further forward is ignored.
            if (replay.targetMoveNumber!=0) {
                replay.targetMoveNumber--;
                replay.replayMoves();
            }
        } else if (id == R.id.buttonForward) {
            if (replay.targetMoveNumber<replay.fullMoveNumber) {
                replay.targetMoveNumber++;
                replay.replayMoves();
            }
        } else  if (id == R.id.buttonToStart) {
            // Start and end set the target directly and replay even when the board is already
            // there.
            replay.targetMoveNumber = 0;
            replay.replayMoves();
        } else if (id == R.id.buttonToEnd) {
            replay.targetMoveNumber = replay.fullMoveNumber;
            replay.replayMoves();
        }

        ((TextView) findViewById(R.id.lastMove)).setText(replay.lastMove);
    }

    @Override
    public final void onPromotion(int fromFile, int fromRank, int file, int rank) {

    }
}
