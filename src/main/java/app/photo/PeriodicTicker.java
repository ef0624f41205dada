/*
 * Runs a background thread that, every interval milliseconds, posts a message to a Handler on the
 * main looper, which then calls the listener's onTick on the main thread. The thread starts as
 * soon as the object is built, and setting ticker.running to false ends its loop after the current
 * sleep.
 */
package app.photo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class PeriodicTicker {
    public final TickListener listener;
    public final Ticker ticker;
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            PeriodicTicker.this.onHandleMessage(msg);
        }
    };

    private void onHandleMessage(Message msg) {
        // getInt returns 0 when the key is absent, so only messages that carry sender 1 reach the
        // listener.
        int sender = msg.getData().getInt("sender");
        if (sender == 1) {
            listener.onTick();
        }
    }

    /**
     * The handler field is initialised before this body runs and listener is assigned before the
     * thread starts, so the first tick already finds both in place.
     */
    public PeriodicTicker(TickListener listener, long interval) {
        // Start ticker thread
        this.listener = listener;
        this.ticker = new Ticker(interval);
        Thread thread = new Thread(ticker);
        thread.start();
    }

    public interface TickListener {
        void onTick();
    }

    public final class Ticker implements Runnable {
        public final long interval;
        public volatile boolean running = true;

        public Ticker(long interval) {
            this.interval = interval;
        }

        @Override
        public void run() {
            // A message is posted before the first sleep, so the first tick comes at once rather
            // than after one interval.
            while (running) {
                // Send message
                Bundle extras = new Bundle();
                extras.putInt("sender", 1);
                Message msg = handler.obtainMessage();
                msg.setData(extras);
                handler.sendMessage(msg);

                // Wait interval time
                try {
                    // An interrupt is printed and the loop carries on, so only the running flag
                    // ends it.
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
