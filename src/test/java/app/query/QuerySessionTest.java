/*
 * Runs QuerySession against the test server and checks what the sink receives. It covers reply
 * order, delivery on the main thread, and a true return stopping the rest of a reply. It also
 * checks that a failed post yields one ERR tagged with the caller's userData, and that values
 * holding tabs, newlines, '=', '&' or raw bytes reach the server intact.
 */
package app.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.os.Looper;

import com.landelia.elvintochess.StandInTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.core.Batch;

@RunWith(RobolectricTestRunner.class)
public class QuerySessionTest extends StandInTest {
    /** Records what arrives; returns true for the packet named stopAt. */
    static final class Sink extends ContextWrapper implements QuerySession.ResultSink {
        final List<String> seen = new ArrayList<>();
        String stopAt = "";
        boolean onMain = true;

        /**
         * Wrapping the test application makes the sink a Context, which QuerySession's constructor
         * needs to read the server address.
         */
        Sink() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public boolean onPacket(long userData, Packet packet) {
            // &= keeps a single call made off the main looper visible as false afterwards.
            onMain &= Looper.myLooper() == Looper.getMainLooper();
            seen.add(userData + ":" + packet.name);
            return packet.name.equals(stopAt);
        }
    }

    /**
     * Every batch opens with the ticket login for that player, then one item-less packet per extra
     * name.
     */
    private static Batch login(String[] player, String... names) {
        Batch batch = new Batch(4);
        Packet ticket = batch.add("USEGAMETICKET");
        ticket.addLong(Long.parseLong(player[0]), "MYID");
        ticket.addString("TICKET", player[1]);
        for (String name : names) batch.addPacket(name);
        return batch;
    }

    @Test
    public void replyPacketsArriveInOrderOnTheMainThreadUntilOneReturnsTrue() {
        String[] player = newPlayer("Vera");
        Sink sink = new Sink();
        new QuerySession(sink).send(7, login(player, "GETTABLESLIST"));
        waitFor(() -> sink.seen.contains("0:ENDTABLESLIST"));
        assertEquals(List.of("0:LOGGED_OK", "0:ACCESS", "0:PLAYERS", "0:BEGINTABLESLIST", "0:TABLE", "0:ENDTABLESLIST"), sink.seen);
        assertTrue(sink.onMain);

        sink.seen.clear();
        // Stopping at PLAYERS drops the table-list and banner packets of this reply, so seen keeps
        // only the first three.
        sink.stopAt = "PLAYERS";
        new QuerySession(sink).send(7, login(player, "GETTABLESLIST", "GETBANNER"));
        waitFor(() -> sink.seen.contains("0:PLAYERS"));
        // With the server gone the next post fails, and the single ERR carries this send's
        // userData 9 instead of 0.
        server.stop();
        new QuerySession(sink).send(9, login(player));
        waitFor(() -> sink.seen.contains("9:ERR"));
        assertEquals(List.of("0:LOGGED_OK", "0:ACCESS", "0:PLAYERS", "9:ERR"), sink.seen);
    }

    @Test
    public void itemsKeepTabsNewlinesAndRawBytesOverTheWire() {
        String[] player = newPlayer("Gleb");
        Sink sink = new Sink();
        Batch batch = login(player, "UPDATENICKFOTO");
        // Puts a raw item, with an empty name and a base64 value, into the UPDATENICKFOTO packet.
        batch.packets.get(1).items.add(new Item(new byte[] {1, 2, (byte) 0xff}));
        Packet name = batch.add("SETNICKNAME");
        name.addString("NAME", "Г\tл=е&б\n");
        new QuerySession(sink).send(1, batch);
        waitFor(() -> sink.seen.size() == 3);
        assertEquals("Г\tл=е&б", server.user(Long.parseLong(player[0])).name);
        assertEquals("AQL/", server.user(Long.parseLong(player[0])).pendingPhoto);
    }
}
