/*
 * Before each test this starts a GameServer on a free port with one fixed table, saves its URL
 * under SERVER in the app's "settings" preferences, and stops it afterwards. The helpers act as
 * other players by calling the server's handle method directly in the test thread. waitFor then
 * turns the main looper until the app's replies have arrived.
 */
package com.landelia.elvintochess;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.GameServer;

/** Runs each test against the stand-in game server on a free loopback port. */
public abstract class StandInTest {
    protected GameServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free loopback port, and 1 keeps table 1 standing even while nobody sits
        // at it.
        server = new GameServer(0, 1);
        useServer(server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void useServer(String url) {
        // commit writes synchronously, so the URL is saved before the test starts any app code.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putString("SERVER", url).commit();
    }

    /** Runs the main looper until the condition holds; the replies come from other threads. */
    public static void waitFor(BooleanSupplier condition) {
        // The wait gives up after 15 seconds of wall time, idling the looper 10 ms and sleeping 10
        // ms on each pass.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Frames and delayed messages are due on the main looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // After the condition holds, one last idle runs whatever is already due, so follow-up work
        // settles before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends one batch to the stand-in as another player would; each packet is name, key, value... */
    protected List<GameServer.Packet> send(String[]... packets) {
        List<GameServer.Packet> batch = new ArrayList<>();
        for (String[] p : packets) {
            GameServer.Packet packet = new GameServer.Packet(p[0]);
            // Items are read in pairs after the name, so a trailing key with no value is dropped:
            // {"X","A","1","B"} gives X with only A=1.
            for (int i = 1; i + 1 < p.length; i += 2) packet.put(p[i], p[i + 1]);
            batch.add(packet);
        }
        return server.handle(batch);
    }

    /** A new account with that nickname; returns {id, ticket}. */
    protected String[] newPlayer(String name) {
        GameServer.Packet ticket = send(new String[] {"GETGAMETICKET"}).get(0);
        String[] player = {ticket.get("MYID"), ticket.get("TICKET")};
        as(player, new String[] {"SETNICKNAME", "NAME", name});
        return player;
    }

    /** One batch from that player, led by its ticket. */
    protected List<GameServer.Packet> as(String[] player, String[]... packets) {
        List<String[]> all = new ArrayList<>();
        // The ticket must lead the batch, because the server refuses every other packet in a batch
        // until a ticket has been accepted.
        all.add(new String[] {"USEGAMETICKET", "MYID", player[0], "TICKET", player[1]});
        all.addAll(Arrays.asList(packets));
        return send(all.toArray(new String[0][]));
    }

    /** Makes the app run as that player. */
    protected static void signIn(String[] player) {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putLong("MYID", Long.parseLong(player[0])).putString("TICKET", player[1]).commit();
    }
}
