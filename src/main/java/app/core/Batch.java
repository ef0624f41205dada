/*
 * Collects one request's packets in order; add and its alias addPacket each append a new empty
 * packet and return it for the caller to fill.
 */
package app.core;

import java.util.ArrayList;

import app.query.Packet;

/**
 * The packets of one request, sent together by QuerySession.send.
 */
public final class Batch {
    public final ArrayList<Packet> packets;

    public Batch(int capacity) {
        packets = new ArrayList<>(capacity);
    }

    public Packet add(String name) {
        Packet packet = new Packet(name);
        packets.add(packet);
        return packet;
    }

    public Packet addPacket(String name) {
        return add(name);
    }
}
