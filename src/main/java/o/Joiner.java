package o;

public final class Joiner {
    /** The move with its promotion letter after it, e.g. "e7e8" and "Q" give "e7e8Q". */
    public static String join(String move, String promotion) {
        return move + promotion;
    }
}
