/*
 * Lists the server's open chess tables and lets the user create a table, join a seat, or schedule
 * a reminder for a big game. While the activity is resumed, a PeriodicTicker calls onTick, which
 * sends the game ticket and GETTABLESLIST through the shared connection; the replies come back
 * through onPacket. A BEGINTABLESLIST marks every known table stale, each TABLE packet refreshes
 * or adds one entry, and ENDTABLESLIST drops entries still stale and reveals the list. Tapping a
 * row opens the intro or new-table dialog. The messageHandler cases then open a fresh QuerySession
 * and send a NEWTABLE or INTROTABLE batch.
 */
package com.landelia.elvintochess;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.core.Batch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.photo.PeriodicTicker;

import app.query.Item;
import app.query.Packet;
import app.query.QuerySession;

/**
 * The activity is its own listener for button clicks, ticker ticks, server packets and the
 * big-game checkbox, so all of these paths share the fields declared below.
 */
@SuppressWarnings("deprecation")
public class OpenGamesActivity extends AppCompatActivity
        implements View.OnClickListener,
        PeriodicTicker.TickListener,
        QuerySession.ResultSink,
        CompoundButton.OnCheckedChangeListener {

    /**
     * One row of the table list, built from a TABLE packet's fields. Every field except tableId
     * can be overwritten in place when a later TABLE packet carries the same id.
     */
    public static final class TableInfo {
        public final Context context;
        public final long tableId;       // TABLEID
        public long whiteId;             // USERIDW
        public long blackId;             // USERIDB
        public String whiteName;         // USERNAMEW
        public long whiteRating;         // USERRATINGW
        public String blackName;         // USERNAMEB
        public long blackRating;         // USERRATINGB
        public long timePerMove;         // TPM
        public long timePerGame;         // TPG
        public long addTimePerMove;      // ATPM
        public String gameType;          // GAMETYPE

        /**
         * Set for every entry by BEGINTABLESLIST and cleared by each matching TABLE packet;
         * entries still set at ENDTABLESLIST are removed from the list.
         */
        public boolean stale = false;
        /**
         * Cached text for the time-control column and the intro dialog. It must be rebuilt through
         * buildTimeLabel whenever the three time fields change.
         */
        public String timeLabel;

        /**
         * The per-move checks run first, so a table with TPM 30 and TPG 300 gets only the
         * 30-second label. For example, TPM 0, TPG 600 and ATPM 5 give the 10-minute game string
         * followed by "+5" and the seconds string. Values outside the listed ones leave the base
         * empty, but a bonus of 1 or 5 is still appended.
         */
        public final void buildTimeLabel() {
            timeLabel = "";
            if (timePerMove == 30) {
                timeLabel = context.getString(R.string.ps30s);
            } else if (timePerMove == 300) {
                timeLabel = context.getString(R.string.ps5m);
            } else if (timePerGame == 180) {
                timeLabel = context.getString(R.string.pg3m);
            } else if (timePerGame == 300) {
                timeLabel = context.getString(R.string.pg5m);
            } else if (timePerGame == 600) {
                timeLabel = context.getString(R.string.pg10m);
            } else if (timePerGame == 1800) {
                timeLabel = context.getString(R.string.pg30m);
            }
            if (addTimePerMove == 1) {
                timeLabel += "+1" + context.getString(R.string.sec);
            } else if (addTimePerMove == 5) {
                timeLabel += "+5" + context.getString(R.string.sec);
            }
        }

        public TableInfo(Context context, long tableId, long whiteId, long blackId, String whiteName,
                         String blackName, long whiteRating, long blackRating, long timePerMove, long timePerGame,
                         long addTimePerMove, String gameType) {
            this.context = context;
            this.tableId = tableId;
            this.whiteId = whiteId;
            this.blackId = blackId;
            // Names must be non-null, since length() is called on them. An empty name is shown as
            // the id instead, so white id 42 with no name becomes "ID: 42".
            this.whiteName = (whiteName.length() == 0) ? ("ID: " + whiteId) : whiteName;
            this.whiteRating = whiteRating;
            this.blackName = (blackName.length() == 0) ? ("ID: " + blackId) : blackName;
            this.blackRating = blackRating;
            this.timePerMove = timePerMove;
            this.timePerGame = timePerGame;
            this.addTimePerMove = addTimePerMove;
            this.gameType = gameType;
            // Runs last so the label is built from the time fields assigned just above.
            buildTimeLabel();
        }
    }

    /**
     * Views of the join dialog, filled in onCreate. The adapter shows only the image and text of
     * the side still free, plus the seated opponent's name.
     */
    public static final class IntroDialogHolder extends DialogHolderBase {
        public ImageView whiteSideImage;
        public TextView whiteSideText;
        public ImageView blackSideImage;
        public TextView blackSideText;
        public TextView opponentText;
        public TextView quizText;
        public TextView gameTypeText;
        public TextView timeLimitText;
    }

    /**
     * Views of the create/join-table dialog. The activity reads their checked states when it
     * builds the NEWTABLE packet.
     */
    public static final class NewTableDialogHolder extends DialogHolderBase {
        public RadioButton sideButton0;
        public RadioButton sideButton1;
        public RadioButton typeClassic;
        public RadioButton type960;
        public RadioButton step30s;
        public RadioButton step5m;
        public RadioButton game3m;
        public RadioButton game5m;
        public RadioButton game10m;
        public RadioButton game30m;
        public TextView title;
        public RadioGroup stepGroup;
        public RadioGroup gameGroup;

        // Choosing a per-move limit clears the per-game limit and vice versa
        public final RadioGroup.OnCheckedChangeListener stepListener = new RadioGroup.OnCheckedChangeListener() {
            public final void onCheckedChanged(RadioGroup group, int checkedId) {
                // The other group's listener is detached before clearCheck, because clearCheck
                // fires that listener. Without the detach, clearing gameGroup would run
                // gameListener, which would clear stepGroup and wipe the choice just made.
                NewTableDialogHolder.this.gameGroup.setOnCheckedChangeListener(null);
                NewTableDialogHolder.this.gameGroup.clearCheck();
                NewTableDialogHolder.this.gameGroup.setOnCheckedChangeListener(
                        NewTableDialogHolder.this.gameListener);
            }
        };
        public final RadioGroup.OnCheckedChangeListener gameListener = new RadioGroup.OnCheckedChangeListener() {
            public final void onCheckedChanged(RadioGroup group, int checkedId) {
                NewTableDialogHolder.this.stepGroup.setOnCheckedChangeListener(null);
                NewTableDialogHolder.this.stepGroup.clearCheck();
                NewTableDialogHolder.this.stepGroup.setOnCheckedChangeListener(
                        NewTableDialogHolder.this.stepListener);
            }
        };
    }

    /**
     * Binds the activity's shared tables list to the RecyclerView rows and handles row taps
     * itself.
     */
    public static final class TableListAdapter extends
            RecyclerView.Adapter implements View.OnClickListener {
        public final Context context;
        public final ArrayList<TableInfo> tables;
        public final LayoutInflater inflater;

        public TableListAdapter(Context context, ArrayList<TableInfo> tables) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.tables = tables;
        }

        @Override
        public final void onClick(View v) {
            // The cast requires the adapter to be created with the activity as its context, as
            // onCreate does. The list is read through activity.tables, which is the same instance
            // the adapter was given.
            OpenGamesActivity activity = (OpenGamesActivity) inflater.getContext();
            int pos = activity.gamesView.getChildAdapterPosition(v);
            // -1 is a row that has no position until the next layout.
            if (pos >= 0 && pos < activity.tables.size()) {
                activity.selectedTable = activity.tables.get(pos);
                // A row with any seated player opens the intro dialog to take the other seat. A
                // row with both ids 0 opens the table dialog instead, with selectedTable still
                // set, so NEWTABLE carries this table's id rather than 0.
                if (activity.selectedTable.whiteId != 0 || activity.selectedTable.blackId != 0) {
                    {
                        // When white is seated, the user is offered black and the opponent shown
                        // is the white player; otherwise the roles swap.
                        if (activity.selectedTable.whiteId != 0) {
                            activity.introDialog.whiteSideImage.setVisibility(View.GONE);
                            activity.introDialog.whiteSideText.setVisibility(View.GONE);
                            activity.introDialog.blackSideImage.setVisibility(View.VISIBLE);
                            activity.introDialog.blackSideText.setVisibility(View.VISIBLE);
                            activity.introDialog.opponentText.setText(activity.selectedTable.whiteName);
                        } else {
                            activity.introDialog.whiteSideImage.setVisibility(View.VISIBLE);
                            activity.introDialog.whiteSideText.setVisibility(View.VISIBLE);
                            activity.introDialog.blackSideImage.setVisibility(View.GONE);
                            activity.introDialog.blackSideText.setVisibility(View.GONE);
                            activity.introDialog.opponentText.setText(activity.selectedTable.blackName);
                        }

                        activity.introDialog.gameTypeText.setText(gameTypeLabel(activity, activity.selectedTable.gameType));
                        activity.introDialog.timeLimitText.setText(activity.selectedTable.timeLabel);
                        activity.introDialog.dialog.show();
                    }
                } else {
                    // Restores the defaults (first side, classic, 5-minute game) each time the
                    // dialog opens, so the previous choice is not carried over.
                    activity.newTableDialog.sideButton0.setChecked(true);
                    activity.newTableDialog.typeClassic.setChecked(true);
                    activity.newTableDialog.game5m.setChecked(true);
                    activity.newTableDialog.title.setText(activity.getString(R.string.gameTable));
                    activity.newTableDialog.dialog.show();
                }
            }
        }

        @Override
        public final int getItemCount() {
            return tables.size();
        }

        @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // One click listener, the adapter itself, serves every row; the tapped row is found by
            // its adapter position in onClick.
            View v = inflater.inflate(R.layout.recycleelement_opengames, parent, false);
            v.setOnClickListener(this);
            return new TableViewHolder(v);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TableViewHolder tableHolder = (TableViewHolder) holder;
            TableInfo info = tables.get(position);
            tableHolder.tableNumber.setText(context.getString(R.string.tableNum) + " \u2116 " + info.tableId);

            // A non-positive id marks a free seat, which shows "-//-" in green with no rating. A
            // seated player is shown in dark blue with the rating.
            if (info.whiteId <= 0) {
                tableHolder.whiteNick.setText("-//-");
                tableHolder.whiteNick.setTextColor(Color.parseColor("#00C000"));
                tableHolder.whiteRating.setText("");
            } else {
                tableHolder.whiteNick.setText(info.whiteName);
                tableHolder.whiteNick.setTextColor(Color.parseColor("#000080"));
                tableHolder.whiteRating.setText(String.valueOf(info.whiteRating));
            }
            if (info.blackId <= 0) {
                tableHolder.blackNick.setText("-//-");
                tableHolder.blackNick.setTextColor(Color.parseColor("#00C000"));
                tableHolder.blackRating.setText("");
            } else {
                tableHolder.blackNick.setText(info.blackName);
                tableHolder.blackNick.setTextColor(Color.parseColor("#000080"));
                tableHolder.blackRating.setText(String.valueOf(info.blackRating));
            }

            String s = gameTypeLabel(context, info.gameType);
            tableHolder.gameTypeText.setText(s);
            // String.valueOf turns a null label into the text "null" rather than throwing.
            tableHolder.commentText.setText(String.valueOf(info.timeLabel));
        }

        /**
         * Caches the row's text views once per inflated row, so binding does not repeat
         * findViewById.
         */
        public final class TableViewHolder extends RecyclerView.ViewHolder {
            public final TextView commentText;
            public final TextView gameTypeText;
            public final TextView tableNumber;
            public final TextView whiteNick;
            public final TextView whiteRating;
            public final TextView blackNick;
            public final TextView blackRating;

            public TableViewHolder(View itemView) {
                super(itemView);

                tableNumber = itemView.findViewById(R.id.textViewTable);
                whiteNick = itemView.findViewById(R.id.textViewNickW);
                whiteRating = itemView.findViewById(R.id.textViewRatingW);
                blackNick = itemView.findViewById(R.id.textViewNickB);
                blackRating = itemView.findViewById(R.id.textViewRatingB);
                gameTypeText = itemView.findViewById(R.id.textViewGameType);
                commentText = itemView.findViewById(R.id.textViewComment);
            }

        }
    }

    /**
     * Account id and game ticket read from the "settings" preferences in onCreate; every outgoing
     * batch starts with them in a USEGAMETICKET packet.
     */
    public long myId = 0;
    public String ticket = "";
    /**
     * Replaced by each messageHandler case, and onTick reads this field, so later polls go through
     * the most recently created session.
     */
    public QuerySession connection;
    public SharedPreferences prefs;

    public RecyclerView gamesView;
    public final ArrayList<TableInfo> tables = new ArrayList<>();
    public TableListAdapter gamesAdapter;
    public final IntroDialogHolder introDialog = new IntroDialogHolder();
    public final NewTableDialogHolder newTableDialog = new NewTableDialogHolder();
    public PeriodicTicker pollTimer;
    /**
     * The table the user last tapped, or null after the New Table button. NEWTABLE sends its id,
     * or 0 when it is null.
     */
    public TableInfo selectedTable = null;
    /**
     * Last ACCESS value applied. Starting at 0 means a first packet with 0 changes nothing, and
     * the moderation button keeps its layout visibility.
     */
    public long accessFlags = 0;
    /**
     * Seconds until the big game starts, taken from the latest BIGGAME packet. While it is 0, the
     * checkbox listener does nothing.
     */
    public int bigGameSeconds = 0;

    /**
     * Never reset, so GETBIGGAME is requested only on the first tick of this activity instance.
     */
    public boolean tablesRequested = false;

    /**
     * Bound to the main looper, so view changes made here run on the UI thread. The case is chosen
     * by the "sender" int in the message data.
     */
    public final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            OpenGamesActivity activity = OpenGamesActivity.this;
            int messageType = msg.getData().getInt("sender");
            Batch batch;
            switch (messageType) {
                case 1:
                    // Shows the waiting panel until the next ENDTABLESLIST packet swaps the list
                    // back in.
                    activity.findViewById(R.id.clWait).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.clGames).setVisibility(View.GONE);

                    activity.connection = new QuerySession(activity);

                    batch = new Batch(4);
                    Packet p = batch.add("USEGAMETICKET");
                    p.addLong(activity.myId, "MYID");
                    p.addString("TICKET", activity.ticket);

                    p = batch.add("NEWTABLE");
                    // TABLEID 0 is sent when the dialog came from the New Table button, and a
                    // row's id when an empty row was tapped.
                    p.addLong((activity.selectedTable == null) ? 0 : activity.selectedTable.tableId, "TABLEID");
                    // Falls back to CLASSIC when neither type button is checked.
                    String s = activity.newTableDialog.typeClassic.isChecked() ? "CLASSIC" :
                            (activity.newTableDialog.type960.isChecked() ? "960" : "CLASSIC");
                    p.addString("GAMETYPE", s);
                    // SIDE is 0 or 1 for the checked side button, and -1 when neither is checked.
                    p.addLong(activity.newTableDialog.sideButton0.isChecked() ? 0 :
                            (activity.newTableDialog.sideButton1.isChecked() ? 1 : -1), "SIDE");
                    // At most one of TPM and TPG is non-zero, because the two radio groups clear
                    // each other. The values sent (30 or 300 for TPM; 180, 300, 600 or 1800 for
                    // TPG) are the same ones buildTimeLabel recognises.
                    p.addLong(activity.newTableDialog.step30s.isChecked() ? 30 :
                            (activity.newTableDialog.step5m.isChecked() ? 5 * 60 : 0), "TPM");
                    p.addLong(activity.newTableDialog.game3m.isChecked() ? 3 * 60 :
                            (activity.newTableDialog.game5m.isChecked() ? 5 * 60 :
                                    (activity.newTableDialog.game10m.isChecked() ? 10 * 60 :
                                            (activity.newTableDialog.game30m.isChecked() ? 30 * 60 : 0))), "TPG");
                    p.addLong(0, "ATPM");

                    activity.connection.send(2, batch);

                    break;

                case 2:
                    activity.findViewById(R.id.clWait).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.clGames).setVisibility(View.GONE);

                    activity.connection = new QuerySession(activity);

                    batch = new Batch(4);
                    p = batch.add("USEGAMETICKET");
                    p.addLong(activity.myId, "MYID");
                    p.addString("TICKET", activity.ticket);

                    // Asks to join the tapped table. This relies on selectedTable being set, which
                    // only happens through a row tap.
                    p = batch.add("INTROTABLE");
                    p.addLong(activity.selectedTable.tableId, "TABLEID");

                    activity.connection.send(2, batch);

                    break;
            }
        }
    };

    /**
     * "10x10" is shown as is, "960" maps to the fisher string, and any other value, including
     * unknown ones, maps to classic. A null type throws.
     */
    public static String gameTypeLabel(Context context, String type) {
        if (type.equals("10x10")) {
            return "10x10";
        } else {
            return context.getString(type.equals("960") ? R.string.fisher : R.string.classic);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode,
                                       Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    long gameid = data.getLongExtra("gameid", 0);
                    long status = data.getLongExtra("status", 0);
                }
            }
        }
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // With no big game scheduled, the toggle is neither saved nor acted on.
        if (bigGameSeconds == 0) return;

        UUID uuid = findBigGameWorkerId();
        // Reads the checkbox itself instead of the isChecked argument, so the saved state always
        // matches what is shown.
        boolean checked = ((CheckBox) findViewById(R.id.checkBoxCalendarBigGame)).isChecked();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("CALENDAR_BIG_GAME", checked);
        if (checked) {
            // If a worker WorkManager still knows already exists, re-checking the box schedules
            // nothing new.
            if (uuid == null) { // creating Big Game worker
                OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(ChessWorker.class);
                request.addTag("landelia-chess-biggame");
                // setInitialDelay throws when the delay added to the current time would overflow.
                request.setInitialDelay(bigGameSeconds, TimeUnit.SECONDS);
                OneTimeWorkRequest dailyWork = request.build();
                // The new worker's id is stored with the checkbox flag, and both are written by
                // the single apply at the end, so findBigGameWorkerId can find and cancel it
                // later.
                editor.putString("CALENDAR_BIG_GAME_WORKER_ID", dailyWork.getId().toString());
                WorkManager.getInstance(this).enqueue(Collections.singletonList(dailyWork));
            }
        } else { // deleting Big Game worker
            if (uuid != null) {
                WorkManager.getInstance(this).cancelWorkById(uuid);
            }
            // Blanks the stored id even when no live worker was found, so a stale id is not looked
            // up again.
            editor.putString("CALENDAR_BIG_GAME_WORKER_ID", "");
        }
        editor.apply();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.buttonNewTable:
                // Clearing the selection makes the next NEWTABLE send TABLEID 0.
                selectedTable = null;
                newTableDialog.sideButton0.setChecked(true);
                newTableDialog.typeClassic.setChecked(true);
                newTableDialog.game5m.setChecked(true);
                newTableDialog.title.setText(getString(R.string.newTable));
                newTableDialog.dialog.show();

                break;
            case R.id.textViewQuiz:
                if (selectedTable == null) return;
                intent = new Intent(this, ProfileActivity.class);
                // Opens the profile of the seated player: white when whiteId is non-zero,
                // otherwise black.
                intent.putExtra("profileid", (selectedTable.whiteId == 0) ? selectedTable.blackId : selectedTable.whiteId);
                startActivity(intent);

                break;
            case R.id.buttonModeration:
                intent = new Intent(this, ModerationActivity.class);
                startActivity(intent);
                break;
            case R.id.buttonSettings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);

                break;
            default:
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_games);

        getSupportActionBar().hide();

        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // Each value is read only when present, so the field defaults (0 and "") stay in place for
        // a first run.
        if (prefs.contains("MYID"))
            myId = prefs.getLong("MYID", 0);
        if (prefs.contains("TICKET"))
            ticket = prefs.getString("TICKET", "");
        // The saved state is applied before the listener is attached on the next line, so
        // restoring it does not schedule or cancel any work.
        if (prefs.contains("CALENDAR_BIG_GAME"))
            ((CheckBox) findViewById(R.id.checkBoxCalendarBigGame)).setChecked(prefs.getBoolean("CALENDAR_BIG_GAME", false));
        ((CheckBox) findViewById(R.id.checkBoxCalendarBigGame)).setOnCheckedChangeListener(this);

        connection = new QuerySession(this);

        gamesView = findViewById(R.id.rvGames);
        // A one-column grid gives a plain vertical list.
        gamesView.setLayoutManager(new GridLayoutManager(this, 1));
        gamesAdapter = new TableListAdapter(this, tables);
        gamesView.setAdapter(gamesAdapter);
        gamesAdapter.notifyDataSetChanged();

        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_new_table, null);
        newTableDialog.builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        newTableDialog.builder.setView(view);
        newTableDialog.title = view.findViewById(R.id.textViewTitle);
        RadioGroup sideGroup = view.findViewById(R.id.radioGroupSide);
        newTableDialog.stepGroup = view.findViewById(R.id.radioGroupStep);
        newTableDialog.gameGroup = view.findViewById(R.id.radioGroupGame);
        newTableDialog.sideButton0 = view.findViewById(R.id.radioButtonSide0);
        newTableDialog.sideButton1 = view.findViewById(R.id.radioButtonSide1);
        newTableDialog.typeClassic = view.findViewById(R.id.radioButtonTypeClassic);
        newTableDialog.type960 = view.findViewById(R.id.radioButtonType960);
        newTableDialog.step30s = view.findViewById(R.id.radioButton1);
        newTableDialog.step5m = view.findViewById(R.id.radioButton2);
        newTableDialog.game3m = view.findViewById(R.id.radioButton3);
        newTableDialog.game5m = view.findViewById(R.id.radioButton4);
        newTableDialog.game10m = view.findViewById(R.id.radioButton5);
        newTableDialog.game30m = view.findViewById(R.id.radioButton6);

        // Each group's listener clears the other group, so only one time limit can be chosen.
        newTableDialog.stepGroup.setOnCheckedChangeListener(newTableDialog.stepListener);
        newTableDialog.gameGroup.setOnCheckedChangeListener(newTableDialog.gameListener);

        newTableDialog.builder.setCancelable(true)
                .setPositiveButton(getString(R.string.create), new CreateTableListener(this))
                .setNegativeButton(getString(R.string.cancel), new CancelClickListener());
        // Both dialogs are created once here and reused; the adapter and onClick only refill their
        // views and call show().
        newTableDialog.dialog = newTableDialog.builder.create();

        view = LayoutInflater.from(this).inflate(R.layout.dialog_intro_table, null);
        introDialog.builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        introDialog.builder.setView(view);
        introDialog.whiteSideImage = view.findViewById(R.id.imageSideW);
        introDialog.blackSideImage = view.findViewById(R.id.imageSideB);
        introDialog.whiteSideText = view.findViewById(R.id.textViewSideW);
        introDialog.blackSideText = view.findViewById(R.id.textViewSideB);
        introDialog.opponentText = view.findViewById(R.id.textViewOpp);
        introDialog.quizText = view.findViewById(R.id.textViewQuiz);
        introDialog.gameTypeText = view.findViewById(R.id.textViewGameType);
        introDialog.timeLimitText = view.findViewById(R.id.textViewTimeLimit);

        // Tapping the quiz text in the intro dialog is routed to onClick, which opens the seated
        // player's profile.
        introDialog.quizText.setOnClickListener(this);
        introDialog.builder.setCancelable(true)
                .setPositiveButton(getString(R.string.intro), new IntroConfirmListener(this))
                .setNegativeButton(getString(R.string.cancel), new CancelIntroListener());
        introDialog.dialog = introDialog.builder.create();

        findViewById(R.id.buttonNewTable).setOnClickListener(this);
        findViewById(R.id.buttonModeration).setOnClickListener(this);
        findViewById(R.id.buttonSettings).setOnClickListener(this);
    }

    /**
     * This returns the stored worker id only when one is saved and WorkManager still knows the
     * work; otherwise it returns null. A stored value that is not a valid
     * UUID makes UUID.fromString throw IllegalArgumentException.
     */
    public final UUID findBigGameWorkerId() {
        String s = prefs.contains("CALENDAR_BIG_GAME_WORKER_ID") ?
                prefs.getString("CALENDAR_BIG_GAME_WORKER_ID", "") : "";
        if (s.length() > 0) {
            UUID uuid = UUID.fromString(s);
            try {
                // get() waits on the calling thread for WorkManager's answer. Any failure,
                // including an interrupted wait, falls through to the null return.
                if (WorkManager.getInstance(this).getWorkInfoById(uuid).get() != null) {
                    return UUID.fromString(s);
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Clearing the running flag and dropping the reference lets onResume build a new ticker,
        // so at most one polling loop belongs to the activity.
        if (pollTimer != null) {
            pollTimer.ticker.running = false;
            pollTimer = null;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Polling stops while the screen is not in the foreground.
        if (pollTimer != null) {
            pollTimer.ticker.running = false;
            pollTimer = null;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Polling starts or restarts on each resume with a period argument of 3000, and the first
        // list reply replaces the wait panel.
        if (pollTimer == null)
            pollTimer = new PeriodicTicker(this, 3000);
    }

    @Override
    public final boolean onPacket(long clientId, Packet packet) {
        Log.d("DBX", "CMD: " + packet.name);
        // Packets tagged with any client id other than 0 return true at once and skip all handling
        // below.
        if (clientId != 0) {
            return true;
        }

        if (packet.name.equals("GAME")) {
            // game packets are not handled on this screen
        } else if (packet.name.equals("BEGINTABLESLIST")) {
            // Marks every entry. The TABLE packets that follow clear the mark on tables the server
            // still lists.
            for (TableInfo ti : tables) ti.stale = true;
        } else if (packet.name.equals("ENDTABLESLIST")) {
            boolean anyRemoved = false;
            // Removes one stale entry per pass and restarts the scan, because removing from the
            // list inside a for-each and then continuing would throw
            // ConcurrentModificationException. For example, 3 stale entries take 4 passes, and the
            // last pass finds none.
            while (true) {
                boolean removed = false;
                for (TableInfo ti : tables) {
                    if (ti.stale) {
                        tables.remove(ti);
                        removed = true;
                        break;
                    }
                }
                if (!removed) break;
                anyRemoved = true;
            }

            if (anyRemoved) {
                gamesAdapter.notifyDataSetChanged();
            }
            // The list is revealed after every ENDTABLESLIST, even when nothing was removed.
            findViewById(R.id.clWait).setVisibility(View.GONE);
            findViewById(R.id.clGames).setVisibility(View.VISIBLE);
        } else if (packet.name.equals("TABLE_BUSY")) {
            Toast.makeText(this, getString(R.string.tableBusy), Toast.LENGTH_LONG).show();
        } else if (packet.name.equals("TABLE")) {
            long tableId = packet.getLong("TABLEID");
            long mainSide = packet.getLong("MAINSIDE");
            long gameId = packet.getLong("GAMEID");
            long userIdw = packet.getLong("USERIDW");
            long userIdb = packet.getLong("USERIDB");
            String userNamew = packet.getString("USERNAMEW");
            String userNameb = packet.getString("USERNAMEB");
            long userRatingw = packet.getLong("USERRATINGW");
            long userRatingb = packet.getLong("USERRATINGB");
            long timePerMove = packet.getLong("TPM");
            long timePerGame = packet.getLong("TPG");
            long addTimePerMove = packet.getLong("ATPM");
            String s = packet.getString("GAMETYPE");

            boolean found = false;
            // Tables are matched by tableId. A match is updated in place and its label rebuilt;
            // otherwise a new entry is appended, so list order follows first arrival.
            for (TableInfo ti : tables) {
                if (ti.tableId == tableId) {
                    ti.stale = false;
                    ti.whiteId = userIdw;
                    ti.blackId = userIdb;
                    ti.whiteName = (userNamew.length() == 0) ? ("ID: " + userIdw) : userNamew;
                    ti.blackName = (userNameb.length() == 0) ? ("ID: " + userIdb) : userNameb;
                    ti.whiteRating = userRatingw;
                    ti.blackRating = userRatingb;
                    ti.timePerMove = timePerMove;
                    ti.timePerGame = timePerGame;
                    ti.addTimePerMove = addTimePerMove;
                    ti.gameType = s;
                    ti.buildTimeLabel();
                    found = true;
                    break;
                }
            }
            if (!found) {
                TableInfo ti = new TableInfo(this, tableId, userIdw, userIdb, userNamew,
                        userNameb, userRatingw, userRatingb, timePerMove, timePerGame, addTimePerMove, s);
                ti.stale = false;
                tables.add(ti);
            }

            // The whole list is redrawn after each TABLE packet, not only at the end of the list.
            gamesAdapter.notifyDataSetChanged();
        } else if (packet.name.equals("OPENTABLE")) {
            // The table to open comes from the packet's "ID" field and is passed to the game
            // screen as "tableid".
            long tableId = packet.getLong("ID");
            Intent intent = new Intent(this, GameAreaActivity.class);
            intent.putExtra("tableid", tableId);
            startActivity(intent);
        } else if (packet.name.equals("BIGGAME")) {
            findViewById(R.id.clBigGame).setVisibility(View.VISIBLE);
            String s = "<B>" + getString(R.string.bigGame) + "</B>";
            s += ": <BR>с " + packet.getString("STARTDATE");
            s += "<BR>по " + packet.getString("ENDDATE");
            ((TextView) findViewById(R.id.textViewBigGame)).setText(Html.fromHtml(s));

            // A missing or non-numeric SECONDSBEFORESTART leaves 0, which keeps the reminder
            // checkbox inert.
            Item item = packet.find("SECONDSBEFORESTART");
            int seconds = 0;
            if (item != null) {
                try {
                    seconds = Integer.parseInt(item.value);
                } catch (Exception ignored) {
                }
            }
            bigGameSeconds = seconds;
        } else if (packet.name.equals("NOBIGGAME")) {
            // Zeroing the seconds disables the checkbox listener, and any scheduled reminder
            // worker is cancelled with its stored id blanked.
            bigGameSeconds = 0;
            findViewById(R.id.clBigGame).setVisibility(View.GONE);
            // checking and remove active calendar works
            UUID uuid = findBigGameWorkerId();
            if (uuid != null) {
                WorkManager.getInstance(this).cancelWorkById(uuid);
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("CALENDAR_BIG_GAME_WORKER_ID", "");
            editor.apply();
        } else if (packet.name.equals("ACCESS")) {
            long flags = packet.getLong("VALUE");
            // The button is updated only when the flags change. Bit 0x80 shows the moderation
            // button and its absence hides it; for example, 0x81 shows it and 0x01 hides it.
            if (accessFlags != flags) {
                if ((flags & 0x80) == 0x80) {
                    findViewById(R.id.buttonModeration).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.buttonModeration).setVisibility(View.GONE);
                }
                accessFlags = flags;
            }
        } else if (packet.name.equals("PLAYERS")) {
            long players = packet.getLong("VALUE");
            ((TextView) findViewById(R.id.textViewPlayers)).setText("(" + getString(R.string.online) + ": " + players + ")");
        } else if (packet.name.equals("ERR")) {
            String text = packet.getString("TEXT");
            Log.d("DBX", "ERR: " + text);
        }

        // Every packet that reaches this point returns false, whether it was handled or not.
        return false;
    }

    @Override
    public final void onTick() {
        // Each tick sends a fresh batch that starts with the ticket, so every poll carries the
        // credentials.
        Batch batch = new Batch(4);

        Packet p = batch.add("USEGAMETICKET");
        p.addLong(myId, "MYID");
        p.addString("TICKET", ticket);

        if (!tablesRequested) {
            tablesRequested = true;
            batch.add("GETBIGGAME");
        }

        // Requested on every tick, so the list refreshes once per ticker period through the
        // BEGINTABLESLIST, TABLE, ENDTABLESLIST sequence in onPacket.
        batch.add("GETTABLESLIST");

        connection.send(1, batch);
    }
}
