/*
 * Handles login and the nickname. With no stored ticket, onCreate asks the server for one;
 * otherwise it presents the stored id and ticket together with a banner request. ticketState
 * records which of three batches is in flight, so repeated failures and the reconnect button
 * resend that same batch. onPacket stores a newly issued ticket in the shared "settings"
 * preferences, reveals the name form once logged in, and shows the banner image, link and info
 * text. It moves to OpenGamesActivity after the nickname is accepted. Pressing next sends the
 * ticket together with the typed nickname.
 */
package com.landelia.elvintochess;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import app.photo.PhotoStorage;
import app.core.Batch;
import app.query.Packet;
import app.query.QuerySession;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, QuerySession.ResultSink {

    public QuerySession client;
    public long myId=0;
    public String playerName="";
    public String ticket="";
    /**
     * Target of a tap on the banner image. It is empty until an IMG packet supplies one, and taps
     * are ignored while it is empty.
     */
    public String link="";
    /**
     * Failures in a row since the last good reply; cleared by any successful packet and by the
     * reconnect button.
     */
    public long retryCount=0;
    /**
     * 0 while a new ticket is requested, 1 while a stored ticket is presented, 2 while the
     * nickname is being set. The retry and reconnect paths rebuild their batch from this value.
     */
    public long ticketState=0;

    public SharedPreferences prefs;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = this.getSharedPreferences(
                "settings", Context.MODE_PRIVATE);

        if (prefs.contains("MYID")) {
            this.myId=prefs.getLong("MYID",0);
        }
        if (prefs.contains("NAME")) {
            this.playerName=prefs.getString("NAME","");
            EditText edt=findViewById(R.id.editTextName);
            edt.setText(this.playerName);
        }
        if (prefs.contains("TICKET")) {
            ticket=prefs.getString("TICKET","");
        }

        findViewById(R.id.imageViewLink).setOnClickListener(this);

        client=new QuerySession(this);
        Batch batch=new Batch(4);

        // With no stored ticket, the first batch requests one. Otherwise it logs in with the
        // stored pair and also asks for the banner.
        if (ticket.length()==0) {
            Packet tpk=batch.add("GETGAMETICKET");
            tpk.addString("VERSION","2");
            ticketState=0;
        } else {
            Packet pkt0=batch.add("USEGAMETICKET");
            pkt0.addLong(myId,"MYID");
            pkt0.addString("TICKET",ticket);
            pkt0.addString("VERSION","2");

            batch.add("GETBANNER");
            ticketState=1;
        }
        client.send(1,batch);
        findViewById(R.id.buttonNext).setOnClickListener(this);
        findViewById(R.id.buttonReconnect).setOnClickListener(this);

    }

    @Override
    public final boolean onPacket(long requestId, Packet pkt) {
        Log.d("DBX","CMD: "+pkt.name);
            // a non-zero request id means the request failed: resend it up to three times
            if (requestId!=0) {
                retryCount++;
                // Worked count: the first and second failures resend the batch. The third makes
                // retryCount 3, and the error title and reconnect button are shown instead.
                if (retryCount < 3) {
                    Batch batch = new Batch(4);
                    // The resent batches are rebuilt from ticketState and carry no VERSION field
                    // or GETBANNER request.
                    if (ticketState==0) {
                        batch.add("GETGAMETICKET");
                    } else
                    if (ticketState==1) {
                        Packet pkt0 = batch.add("USEGAMETICKET");
                        pkt0.addLong(myId,"MYID");
                        pkt0.addString("TICKET",ticket);
                    } else
                    if (ticketState==2) {
                        Packet pkt0=batch.add("USEGAMETICKET");
                        pkt0.addLong(myId,"MYID");
                        pkt0.addString("TICKET",ticket);
                        Packet pkt00=batch.add("SETNICKNAME");
                        pkt00.addString("NAME",playerName);
                    }

                    client.send(1, batch);
                    return true;
                } else {
                    ((TextView)findViewById(R.id.textViewTitle)).setText(getString(R.string.someProblemServer));
                    findViewById(R.id.textViewTitle).setVisibility(View.VISIBLE);
                    findViewById(R.id.buttonReconnect).setVisibility(View.VISIBLE);
                    return true;
                }
            }
            // A good reply starts the count of failures again.
            retryCount=0;

            // The new id and ticket go to the preferences that the history and moderation screens
            // also read, so a later launch takes the stored-ticket path.
            if (pkt.name.equals("SETTICKET")) {
                SharedPreferences.Editor editor = prefs.edit();
                myId=pkt.getLong("MYID");
                ticket=pkt.getString("TICKET");
                editor.putLong("MYID",myId);
                editor.putString("TICKET",ticket);
                editor.apply();
                findViewById(R.id.textViewTitle).setVisibility(View.GONE);
                findViewById(R.id.clData).setVisibility(View.VISIBLE);
                return true;
            } else
            if (pkt.name.equals("LOGGED_OK")) {
                findViewById(R.id.textViewTitle).setVisibility(View.GONE);
                findViewById(R.id.clData).setVisibility(View.VISIBLE);
            } else
            if (pkt.name.equals("SETNICKNAME_OK")) {
                // finish takes this screen off the back stack, so going back from the game list
                // does not return to login.
                Intent myIntent = new Intent(this, OpenGamesActivity.class);
                this.startActivity(myIntent);
                finish();
            } else if (pkt.name.equals("BANNED")) {
                long level=pkt.getLong("LEVEL");
                // Levels other than 0 and 1 close the screen without a message.
                if (level==0) {
                    Toast.makeText(this, getString(R.string.banned0), Toast.LENGTH_SHORT).show();
                } else if (level==1) {
                    Toast.makeText(this, getString(R.string.banned1), Toast.LENGTH_SHORT).show();
                }
                finish();
                return true;
            } else if (pkt.name.equals("IMG")) {
                String text=pkt.getString("DATA");
                link=pkt.getString("LINK");

                try {
                    // The banner data is saved through PhotoStorage before being set on the view,
                    // with the border drawable as fallback. Any exception leaves the view as it
                    // was.
                    PhotoStorage ps=new PhotoStorage(this);
                    ps.saveBase64Image(1,text);
                    ps.setThumbnailImage(findViewById(R.id.imageViewLink),getDrawable(R.drawable.ic_border3));
                } catch (Exception e) {

                }
            } else if (pkt.name.equals("INFO")) {
                long id=pkt.getLong("ID");
                String text="";
                // ID 1 replaces the server text with a fixed red italic notice built into the app;
                // any other id shows the TEXT field. Both are rendered as HTML.
                if (id==1) {
                    text="<font color=\"#e00000\"><i>Эта версия шахматного сервера скоро не будет поддерживаться. Обновите пожалуйста это приложение.</i></font>";
                } else {
                    text=pkt.getString("TEXT");
                }
                ((TextView)findViewById(R.id.textViewLink)).setText(Html.fromHtml(text));
            } else if (pkt.name.equals("ERR")) {
                Log.d("DBX","ERR: "+pkt.getString("TEXT"));
                // An error re-enables the next button so the name can be submitted again.
                findViewById(R.id.buttonNext).setEnabled(true);
                return true;
            }
        return false;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id==R.id.buttonNext) {
            playerName=((EditText) findViewById(R.id.editTextName)).getText().toString();
            // ticketState is set before the send so that a failed reply retries this nickname
            // batch rather than the earlier login batch.
            ticketState=2;
            Batch batch=new Batch(4);
            Packet pkt0=batch.add("USEGAMETICKET");
            pkt0.addLong(myId,"MYID");
            pkt0.addString("TICKET",ticket);
            Packet tpk=batch.add("SETNICKNAME");
            tpk.addString("NAME",playerName);
            client.send(1, batch);

            // The name is stored at once, before the server confirms it, so onCreate fills the
            // field with it on the next launch.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("NAME", playerName);
            editor.apply();
        } else if (id==R.id.buttonReconnect) {
            findViewById(R.id.buttonReconnect).setVisibility(View.GONE);
            // Clearing the count gives the reconnect attempt a fresh run of retries.
            retryCount=0;
            Batch batch = new Batch(4);
            if (ticketState==0) {
                batch.add("GETGAMETICKET");
            } else
            if (ticketState==1) {
                Packet pkt0 = batch.add("USEGAMETICKET");
                pkt0.addLong(myId,"MYID");
                pkt0.addString("TICKET",ticket);
            } else
            if (ticketState==2) {
                Packet pkt0=batch.add("USEGAMETICKET");
                pkt0.addLong(myId,"MYID");
                pkt0.addString("TICKET",ticket);
                Packet pkt00=batch.add("SETNICKNAME");
                pkt00.addString("NAME",playerName);
            }
            client.send(1, batch);
        } else if (id==R.id.imageViewLink && link.length()>0) {
            // If no app can open the link, startActivity throws and the tap does nothing.
            try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(browserIntent);
                } catch (Exception e) {

                }
        }
    }
}
