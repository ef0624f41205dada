/*
 * Lists pending user avatars for moderation in a three-column grid. onCreate presents the stored
 * ticket and asks for the photos. The reply is a list framed by AVA_LIST_BEGIN and AVA_LIST_END
 * with AVA packets in between; onPacket merges these into requests by user id and redraws only
 * when something changed. Tapping a cell selects that request and opens a dialog whose confirm or
 * reject button sends MODERATEFOTO with status 1 or 0. The matching OK reply removes the entry and
 * redraws. requests is shared by reference with the adapter, so changes reach the grid when
 * onPacket calls notifyDataSetChanged.
 */
package com.landelia.elvintochess;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import androidx.appcompat.app.AppCompatActivity;
import app.photo.PhotoStorage;
import app.core.Batch;
import app.query.Packet;
import app.query.QuerySession;

import java.util.ArrayList;

public class ModerationActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener, View.OnClickListener, QuerySession.ResultSink {
    public SharedPreferences prefs;

    public RecyclerView photoList;
    public RequestAdapter adapter;

    public long myId = 0;
    public String ticket = "";

    /**
     * Position of the selected tab: updateVisibility shows the grid for 0 and hides it for 1, and
     * any other position leaves it as it was.
     */
    public int tabIndex = 0;

    /**
     * Holds one entry per user id, in arrival order. Entries leave only on a confirm or reject
     * reply, not when a later list omits them.
     */
    public final ArrayList<AvatarRequest> requests = new ArrayList<>();
    /**
     * Set when an AVA packet adds or changes an entry. It is cleared at AVA_LIST_BEGIN and checked
     * at AVA_LIST_END to decide whether to redraw.
     */
    public boolean hasPendingUpdate = false;

    /**
     * userId is the fixed key used for matching; the name and data are overwritten when a newer
     * AVA arrives for the same user.
     */
    public static final class AvatarRequest {
        public final long userId;
        public String avatarData;
        public String userName;

        public AvatarRequest(long userId, String avatarData, String userName) {
            this.userId = userId;
            this.avatarData = avatarData;
            this.userName = userName;
        }
    }

    /**
     * Holds the three dialog buttons alongside the builder and dialog fields it inherits; all of
     * them are set once in onCreate.
     */
    public static final class DialogViews extends DialogHolderBase {
        public TextView confirmButton;
        public TextView rejectButton;
        public TextView cancelButton;
    }

    /**
     * The request the open dialog acts on. It is set by a row tap and stays set after the dialog
     * closes.
     */
    public AvatarRequest selectedRequest = null;

    public final DialogViews dialogViews = new DialogViews();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moderation);

        getSupportActionBar().hide();

        final TabLayout tab = findViewById(R.id.tlMain);
        tab.addOnTabSelectedListener(this);

        // Called before any tab event, while tabIndex is still 0, so the grid starts visible.
        updateVisibility();

        prefs = getSharedPreferences("settings", MODE_PRIVATE);

        if (prefs.contains("MYID"))
            myId = prefs.getLong("MYID", 0);
        if (prefs.contains("TICKET"))
            ticket = prefs.getString("TICKET", "");

        // One dialog is built from this view and reused for every row; its buttons report to this
        // activity's onClick.
        final View dialogTemplate = LayoutInflater.from(this).inflate(R.layout.dialog_moderate_ex, null);

        dialogViews.builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        dialogViews.builder.setView(dialogTemplate);
        dialogViews.confirmButton = dialogTemplate.findViewById(R.id.buttonConfirm);
        dialogViews.rejectButton = dialogTemplate.findViewById(R.id.buttonReject);
        dialogViews.cancelButton = dialogTemplate.findViewById(R.id.buttonCancel);
        dialogViews.confirmButton.setOnClickListener(this);
        dialogViews.rejectButton.setOnClickListener(this);
        dialogViews.cancelButton.setOnClickListener(this);
        dialogViews.builder.setCancelable(true);
        dialogViews.dialog = dialogViews.builder.create();

        photoList = findViewById(R.id.rvFotos);
        photoList.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new RequestAdapter(this, requests);
        photoList.setAdapter(adapter);

        final QuerySession client = new QuerySession(this);
        final Batch request = new Batch(4);

        final Packet pkt = request.add("USEGAMETICKET");
        pkt.addLong(myId, "MYID");
        pkt.addString("TICKET", ticket);
        request.add("GETFOTOS");

        client.send(2, request);
    }
    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        tabIndex = tab.getPosition();
        updateVisibility();
    }

    public final void updateVisibility() {
        switch (tabIndex) {
            case 0:
                findViewById(R.id.rvFotos).setVisibility(View.VISIBLE);
                break;
            case 1:
                findViewById(R.id.rvFotos).setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public final boolean onPacket(long requestId, Packet pkt) {
        Log.d("DBX", "MOD-CMD: " + pkt.name);

        if (pkt.name.equals("AVA")) {
            final long userId = pkt.getLong("USERID");
            final String avatar = pkt.getString("DATA");
            final String userName = pkt.getString("USERNAME");
            // Worked case: a second AVA for user 7 with the same DATA changes nothing, so a repeat
            // of an unchanged list ends without a redraw. New DATA updates the entry in place and
            // marks a redraw.
            for (AvatarRequest req : requests)
                if (req.userId == userId) {
                    if (req.avatarData.equals(avatar))
                        return false;
                    req.avatarData = avatar;
                    req.userName = userName;
                    hasPendingUpdate = true;
                    return false;
                }
            requests.add(new AvatarRequest(userId, avatar, userName));
            hasPendingUpdate = true;
            return false;
        } else if (pkt.name.equals("AVA_CONFIRM_OK") || pkt.name.equals("AVA_REJECT_OK")) {
            final long userId = pkt.getLong("USERID");
            AvatarRequest found = null;
            for (AvatarRequest req : requests)
                if (req.userId == userId) {
                    found = req;
                    break;
                }
            if (found == null)
                return false;
            requests.remove(found);
        } else if (pkt.name.equals("AVA_LIST_BEGIN")) {
            hasPendingUpdate = false;
            return false;
        } else if (!pkt.name.equals("AVA_LIST_END") || !hasPendingUpdate)
            return false;
        adapter.notifyDataSetChanged();
        return false;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.buttonConfirm) {
            if (selectedRequest != null) {
                // A new session with this activity as sink sends the decision, so its OK reply
                // arrives in onPacket and removes the entry.
                final QuerySession client = new QuerySession(this);
                final Batch request = new Batch(4);

                final Packet pkt = request.add("USEGAMETICKET");
                pkt.addLong(myId, "MYID");
                pkt.addString("TICKET", ticket);
                final Packet pkt2 = request.add("MODERATEFOTO");
                pkt2.addLong(selectedRequest.userId, "USERID");
                pkt2.addInt("STATUS",1);
                client.send(2, request);
            }
        } else if (id == R.id.buttonReject) {
            if (selectedRequest != null) {
                final QuerySession client = new QuerySession(this);
                final Batch request = new Batch(4);

                final Packet pkt = request.add("USEGAMETICKET");
                pkt.addLong(myId, "MYID");
                pkt.addString("TICKET", ticket);
                final Packet pkt2 = request.add("MODERATEFOTO");
                pkt2.addLong(selectedRequest.userId, "USERID");
                pkt2.addInt("STATUS",0);
                client.send(2, request);
            }
        } else if (id != R.id.buttonCancel)
            return;
        dialogViews.dialog.cancel();
    }

    /**
     * Adapter over the activity's own list object; it is also the click listener for every row
     * view.
     */
    public static final class RequestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        public final Context context;

        public final LayoutInflater inflater;

        public final ArrayList<AvatarRequest> items;

        public RequestAdapter(Context context, ArrayList<AvatarRequest> requests) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            // This is the same list object, not a copy, so the activity's edits show after
            // notifyDataSetChanged.
            items = requests;
        }


        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = inflater.inflate(R.layout.recycleelement_ava, parent, false);
            view.setOnClickListener(this);
            return new RequestHolder(view);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            final RequestHolder holder = (RequestHolder) vh;
            final Context context = this.context;
            AvatarRequest ar = items.get(position);
            holder.nameText.setText(ar.userName);
            // Empty avatar data shows the frame instead of the photo a recycled row last had.
            if (ar.avatarData.length() == 0) holder.avatarView.setImageDrawable(context.getDrawable(R.drawable.ic_border3));
            else
                try {
                    // Each bound row writes its avatar through PhotoStorage and then sets it on
                    // the view, so the save must come first. Any exception leaves the view's
                    // previous image.
                    PhotoStorage ps = new PhotoStorage(context);
                    ps.saveBase64Image(1, ar.avatarData);
                    ps.setFullImage(holder.avatarView, context.getDrawable(R.drawable.ic_border3));
                } catch (Exception ignored) {
                }
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        public final class RequestHolder extends RecyclerView.ViewHolder {
            public final TextView nameText;

            public final ImageView avatarView;

            public RequestHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.userName);
                avatarView = itemView.findViewById(R.id.ava);
            }
        }

        @Override
        public final void onClick(View v) {
            // The cast works because onCreate builds the adapter with this activity as its
            // context.
            ModerationActivity self = (ModerationActivity) (RequestAdapter.this.inflater.getContext());

            final int index = self.photoList.getChildAdapterPosition(v);
            // The index is checked against the current list size before the entry is read. -1, a
            // row that has no position until the next layout, opens nothing.
            if (index >= 0 && index < self.requests.size()) {
                self.selectedRequest = self.requests.get(index);
                self.dialogViews.dialog.show();
            }
        }
    }
}
