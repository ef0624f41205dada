/*
 * Shows one user's profile and list of past games, and opens a game's history when a row is
 * tapped. onCreate reads the saved user id and ticket from the "settings" preferences, takes the
 * profile id from the launching intent, binds the empty games list to the RecyclerView and sends
 * one batch that presents the ticket and then asks for the profile and its games from index 0.
 * Replies arrive in onPacket: PROFILE fills the header, each GAMESHORT appends to the shared games
 * list, and ENDLIST refreshes the adapter and swaps between the list and the no-games message.
 */
package com.landelia.elvintochess;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.query.Item;
import app.query.Packet;
import app.query.QuerySession;

import app.core.Batch;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class ProfileActivity extends AppCompatActivity implements QuerySession.ResultSink {
	public SharedPreferences prefs;
	/**
	 * Both ids stay 0 when the preference or the intent extra is absent, and the requests then go
	 * out with 0.
	 */
	public long myId = 0;
	public long profileId = 0;
	public String ticket = "";

	/**
	 * Filled only by onPacket and shared by reference with the adapter and its click handler; it
	 * is never cleared here, so each GAMESHORT adds to what is already there.
	 */
	public final ArrayList<GameItem> games = new ArrayList<>();
	public GamesAdapter adapter;
	public RecyclerView gamesList;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile);

		prefs = getSharedPreferences("settings", MODE_PRIVATE);

		if(prefs.contains("MYID"))
			myId = prefs.getLong("MYID",0);

		if(prefs.contains("TICKET"))
			ticket = prefs.getString("TICKET","");

		Intent myIntent = getIntent();
		profileId = myIntent.getLongExtra("profileid",0);

		gamesList = findViewById(R.id.rvGames);
		adapter = new GamesAdapter(this,games);
		gamesList.setAdapter(adapter);
		// The list is still empty at this point, so the adapter starts with zero rows.
		adapter.notifyDataSetChanged();


		QuerySession session = new QuerySession(this);
		Batch batch = new Batch(4);

		// The ticket packet is added first, so it comes ahead of the profile request in the batch.
		Packet p = batch.addPacket("USEGAMETICKET");
		p.addLong(myId,"MYID");
		p.addString("TICKET",ticket);

		p = batch.addPacket("GETPROFILE");
		p.addLong(profileId,"PROFILEID");
		// GAMESFROM 0 asks for the games list from its start.
		p.addInt("GAMESFROM",0);

		session.send(1,batch);
	}

	@Override
	public boolean onPacket(long userData, Packet packet) {
		Log.d("DBX","CMDprofile: "+packet.name);

		if(packet.name.equals("PROFILE")) {
			long id = packet.getLong("ID");
			String name = packet.getString("NAME");
			long rating = packet.getLong("RATING");
			long games = packet.getLong("GAMES");

			((TextView) findViewById(R.id.userName)).setText(name);
			((TextView) findViewById(R.id.userRating)).setText(rating+"");
			((TextView) findViewById(R.id.userGames)).setText(games+"");
		} else if(packet.name.equals("GAMESHORT")) {
			long id = packet.getLong("ID");
			String date = packet.getString("DATE");
			// MYSIDE and STATUS are read through find with a guarded parse, so a missing item or a
			// non-integer value leaves them at 0 instead of dropping the packet.
			Item tmp = packet.find("MYSIDE");
			int myside = 0;
			if(tmp!=null) try {
				myside = Integer.parseInt(tmp.value);
			} catch(Exception ex) {}
			tmp = packet.find("STATUS");
			int status = 0;
			if(tmp!=null) try {
				status = Integer.parseInt(tmp.value);
			} catch(Exception ex) {}
			String oppname = packet.getString("OPPNAME");

			GameItem item = new GameItem(id,date,myside,status,oppname);
			// No refresh per game; new rows are drawn together when ENDLIST arrives.
			games.add(item);
		} else if(packet.name.equals("ENDLIST")) {
			adapter.notifyDataSetChanged();
			// With no games the message replaces the RecyclerView, otherwise the list is shown and
			// the message hidden.
			if (games.size() == 0) {
				findViewById(R.id.textViewNoGames).setVisibility(View.VISIBLE);
				findViewById(R.id.rvGames).setVisibility(View.GONE);
			} else {
				findViewById(R.id.textViewNoGames).setVisibility(View.GONE);
				findViewById(R.id.rvGames).setVisibility(View.VISIBLE);
			}
		} else if(packet.name.equals("ERR")) {
			String s1 = packet.getString("TEXT");
			Log.d("DBX","ERR: "+s1);
		}
		return false;
	}

	/**
	 * Immutable row of the games list; status is kept as a long though onPacket parses it as an
	 * int.
	 */
	public static final class GameItem {
		public final long id;
		public final String date;
		public final int mySide;
		public final long status;
		public final String oppName;

		public GameItem(long _id,String _date,int myside,long _status,String _oppname) {
			id = _id; date = _date; mySide=myside; status = _status; oppName = _oppname;
		}
	}

	public static final class GamesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
		public final LayoutInflater inflater;
		public final Context context;
		public final ArrayList<GameItem> items;

		@Override
		public void onClick(View v) {
			// The cast needs the adapter to have been built with a ProfileActivity as its context,
			// as onCreate does; the row is then looked up in the activity's games list, the same
			// list as items.
			ProfileActivity profileActivity = (ProfileActivity)inflater.getContext();
			int pos = profileActivity.gamesList.getChildAdapterPosition(v);
			// This guards against a position past the end of the list, or -1 for a row that has
			// no position until the next layout.
			if(pos >= 0 && pos < profileActivity.games.size()) {
				Intent myIntent = new Intent(profileActivity, HistoryActivity.class);
				// HistoryActivity receives the tapped game's id under the extra gameid.
				myIntent.putExtra("gameid",profileActivity.games.get(pos).id);
				profileActivity.startActivity(myIntent);
			}
		}

		public GamesAdapter(Context _context,ArrayList<GameItem> _items) {
			context = _context;
			inflater = LayoutInflater.from(_context);
			items = _items;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.recycleelement_oldgames, parent, false);
			// The adapter itself is the listener for every row; onClick finds which row from the
			// tapped view.
			view.setOnClickListener(this);

			return new GameViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
			GameViewHolder viewHolder = (GameViewHolder) holder;

			GameItem gameItem = items.get(pos);

			viewHolder.idView.setText(gameItem.id+"");
			viewHolder.dateView.setText(gameItem.date);
			viewHolder.oppNameView.setText(gameItem.oppName);

			ImageView iBlack = viewHolder.blackIcon;
			ImageView iWhite = viewHolder.whiteIcon;

			// A mySide of 0 shows only the white icon; any other value, such as 1, shows only the
			// black one.
			if(gameItem.mySide == 0) {
				iBlack.setVisibility(View.GONE);
				iWhite.setVisibility(View.VISIBLE);
			} else {
				iBlack.setVisibility(View.VISIBLE);
				iWhite.setVisibility(View.GONE);
			}

			// The status line is built by GameAreaActivity.resultText from this player's side and
			// the game status.
			String statusText = GameAreaActivity.resultText(context,gameItem.mySide,gameItem.status);
			viewHolder.statusView.setText(statusText);
		}

		public final class GameViewHolder extends RecyclerView.ViewHolder {

			public final TextView idView;
			public final TextView dateView;
			public final TextView oppNameView;
			public final ImageView blackIcon;
			public final ImageView whiteIcon;
			public final TextView statusView;


			public GameViewHolder(View itemView) {
				super(itemView);

				idView = itemView.findViewById(R.id.textViewID);
				dateView = itemView.findViewById(R.id.textViewDate);
				oppNameView = itemView.findViewById(R.id.textViewOppName);
				whiteIcon = itemView.findViewById(R.id.imageViewW);
				blackIcon = itemView.findViewById(R.id.imageViewB);
				statusView = itemView.findViewById(R.id.textViewStatus);
			}
		}

	}
}
