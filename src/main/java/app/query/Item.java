/*
 * Immutable name/value pair; the byte-array constructor stores an empty name with the bytes as
 * single-line base64, or an empty value for null.
 */
package app.query;

import android.util.Base64;

/**
 * One KEY=VALUE field of a packet. A raw item has an empty name and its bytes in base64.
 */
public final class Item {
    public final String name;
    public final String value;

    public Item(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public Item(byte[] data) {
        this("", data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP));
    }
}
