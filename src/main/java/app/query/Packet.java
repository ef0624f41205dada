/*
 * Builds packets by appending items in order, reads them back by name, and converts them to and
 * from the one-line wire form. Lookups scan from the front, so when names repeat the first item
 * wins. URL-encoding each value keeps a tab, newline, '=' or '&' inside it from splitting the line
 * or the field, and decode reverses that.
 */
package app.query;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A named command or reply with its items; on the wire one line: the name, then a TAB and
 * KEY=VALUE (the value URL-encoded) for each item.
 */
public final class Packet {
    public final String name;
    public final List<Item> items = new ArrayList<>();

    public Packet(String name) {
        this.name = name;
    }

    /**
     * Unlike addString and addInt, this one takes the value before the name.
     */
    public void addLong(long value, String name) {
        items.add(new Item(name, String.valueOf(value)));
    }

    public void addString(String name, String value) {
        items.add(new Item(name, value));
    }

    public void addInt(String name, int value) {
        items.add(new Item(name, String.valueOf(value)));
    }

    public Item find(String name) {
        for (Item item : items) if (item.name.equals(name)) return item;
        return null;
    }

    /** "" when the item is missing. */
    public String getString(String name) {
        Item item = find(name);
        return item == null ? "" : item.value;
    }

    /** -1 when the item is missing or not a number. */
    public long getLong(String name) {
        try {
            // Spaces around the digits are ignored, so " 42 " gives 42. A missing item parses ""
            // and, like "abc", falls to -1, so a stored -1 reads the same as no number.
            return Long.parseLong(getString(name).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String encode() {
        StringBuilder line = new StringBuilder(name);
        try {
            for (Item item : items)
                line.append('\t').append(item.name).append('=').append(URLEncoder.encode(item.value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return line.toString();
    }

    public static Packet decode(String line) {
        String[] parts = line.split("\t");
        Packet packet = new Packet(parts[0]);
        try {
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                // Only the first '=' splits a field, and a field without one is dropped.
                if (eq < 0) continue;
                packet.items.add(new Item(parts[i].substring(0, eq), URLDecoder.decode(parts[i].substring(eq + 1), "UTF-8")));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return packet;
    }
}
