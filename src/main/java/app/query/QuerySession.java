/*
 * Encodes a Batch into a newline-separated body, posts it from a new thread, and parses each
 * non-empty response line back into a packet. Every send gets its own thread and queues its
 * delivery on the main looper. One reply's packets therefore stay in order, but two sends may be
 * answered in either order. The sink has to be an Android Context too, because the constructor
 * reads the address from its "settings" preferences under SERVER, falling back to the server_url
 * string.
 */
package app.query;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.core.Batch;
import com.landelia.elvintochess.R;

/**
 * Sends a batch to the game server by HTTP POST on a background thread and hands the reply's
 * packets, in order, to the sink on the main thread with userData 0. A failed request is reported
 * once, as an ERR packet with the userData given to send.
 */
public final class QuerySession {
    public interface ResultSink {
        /** Returning true ends the delivery of the rest of that reply. */
        boolean onPacket(long userData, Packet packet);
    }

    public final ResultSink sink;
    public final String serverUrl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The sink is the screen itself, so it gives the context for the server address. */
    public QuerySession(ResultSink sink) {
        this.sink = sink;
        // Throws ClassCastException when the sink is not a Context.
        Context context = (Context) sink;
        serverUrl = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("SERVER", context.getString(R.string.server_url));
    }

    public void send(final long userData, Batch batch) {
        final StringBuilder body = new StringBuilder();
        // The body is built on the calling thread, so changes to the batch after send returns
        // never reach the request.
        for (Packet packet : batch.packets) body.append(packet.encode()).append('\n');
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Packet> reply;
                try {
                    reply = post(body.toString());
                } catch (Exception e) {
                    // Any failure, whether connecting, a timeout, writing, a non-200 status or
                    // reading, becomes one ERR packet; a null message is sent as the text "null".
                    Packet error = new Packet("ERR");
                    error.addString("TEXT", String.valueOf(e.getMessage()));
                    deliver(userData, java.util.Collections.singletonList(error));
                    return;
                }
                // A successful reply always carries userData 0, so that value can't tell the sink
                // which send it answers.
                deliver(0, reply);
            }
        }).start();
    }

    private void deliver(final long userData, final List<Packet> packets) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The break only ends this reply's loop; deliveries queued by other sends still
                // run.
                for (Packet packet : packets)
                    if (sink.onPacket(userData, packet)) break;
            }
        });
    }

    private List<Packet> post(String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            // 10 s to connect and 20 s per read; running out throws, and send turns that into ERR.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200)
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            List<Packet> packets = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; )
                    if (line.length() > 0) packets.add(Packet.decode(line));
            }
            return packets;
        } finally {
            connection.disconnect();
        }
    }
}
