package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Part of the stand-in game server (see GameServer): one chess position with plain legal-move
 * generation, for classic and Fischer-random (960) games. Squares are 0..63, a1 = 0, h8 = 63.
 * Castling is written as the king moving onto its own rook's square (e1h1), a promotion adds the
 * piece letter in the mover's case (e7e8Q, e2e1q).
 */
public final class Chess {
    public static final String CLASSIC = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 0";

    final char[] sq = new char[64];
    boolean whiteToMove = true;
    /** Files of the rooks that may still castle: [white, black][kingside, queenside], -1 none. */
    final int[][] castleRook = {{-1, -1}, {-1, -1}};
    int epSquare = -1;
    int halfMoves = 0;

    /** A Fischer-random start position: bishops on opposite colours, the king between the rooks. */
    public static String random960(Random random) {
        char[] rank = new char[8];
        rank[random.nextInt(4) * 2] = 'b';
        rank[random.nextInt(4) * 2 + 1] = 'b';
        for (char piece : new char[] {'q', 'n', 'n'}) {
            int free = random.nextInt(emptyCount(rank));
            for (int f = 0; f < 8; f++) if (rank[f] == 0 && free-- == 0) rank[f] = piece;
        }
        char[] rest = {'r', 'k', 'r'};
        for (int f = 0, i = 0; f < 8; f++) if (rank[f] == 0) rank[f] = rest[i++];
        String black = new String(rank);
        return black + "/pppppppp/8/8/8/8/PPPPPPPP/" + black.toUpperCase() + " w "
                + castling(black.toUpperCase(), true) + castling(black, false) + " - 0 0";
    }

    private static int emptyCount(char[] rank) {
        int n = 0;
        for (char c : rank) if (c == 0) n++;
        return n;
    }

    /** The file letters of the rank's rooks, from h to a, in the side's case. */
    private static String castling(String rank, boolean white) {
        String rights = "";
        for (int f = 7; f >= 0; f--)
            if (rank.charAt(f) == (white ? 'R' : 'r')) rights += white ? (char) ('A' + f) : (char) ('a' + f);
        return rights;
    }

    public Chess(String fen) {
        String[] parts = fen.trim().split(" +");
        int rank = 7, file = 0;
        for (char c : parts[0].toCharArray()) {
            if (c == '/') { rank--; file = 0; }
            else if (Character.isDigit(c)) file += c - '0';
            else sq[rank * 8 + file++] = c;
        }
        for (int i = 0; i < 64; i++) if (sq[i] == 0) sq[i] = '.';
        whiteToMove = parts[1].equals("w");
        for (char c : parts[2].toCharArray()) {
            if (c == '-') continue;
            int side = Character.isUpperCase(c) ? 0 : 1;
            char up = Character.toUpperCase(c);
            int rookFile = up == 'K' ? outerRook(side, 1) : up == 'Q' ? outerRook(side, -1) : up - 'A';
            int king = kingSquare(side) % 8;
            castleRook[side][rookFile > king ? 0 : 1] = rookFile;
        }
        epSquare = parts[3].equals("-") ? -1 : (parts[3].charAt(1) - '1') * 8 + parts[3].charAt(0) - 'a';
        halfMoves = Integer.parseInt(parts[5]);
    }

    private int outerRook(int side, int dir) {
        int base = side == 0 ? 0 : 56;
        char rook = side == 0 ? 'R' : 'r';
        for (int f = dir > 0 ? 7 : 0; f >= 0 && f < 8; f -= dir) if (sq[base + f] == rook) return f;
        return -1;
    }

    int kingSquare(int side) {
        char king = side == 0 ? 'K' : 'k';
        for (int i = 0; i < 64; i++) if (sq[i] == king) return i;
        return -1;
    }

    static boolean isWhite(char c) {
        return Character.isUpperCase(c);
    }

    public String fen() {
        StringBuilder b = new StringBuilder();
        for (int rank = 7; rank >= 0; rank--) {
            int empty = 0;
            for (int file = 0; file < 8; file++) {
                char c = sq[rank * 8 + file];
                if (c == '.') { empty++; continue; }
                if (empty > 0) { b.append(empty); empty = 0; }
                b.append(c);
            }
            if (empty > 0) b.append(empty);
            if (rank > 0) b.append('/');
        }
        b.append(whiteToMove ? " w " : " b ");
        String rights = "";
        for (int side = 0; side < 2; side++)
            for (int wing = 0; wing < 2; wing++) {
                int f = castleRook[side][wing];
                if (f < 0) continue;
                char letter = f == 7 && wing == 0 ? 'K' : f == 0 && wing == 1 ? 'Q' : (char) ('A' + f);
                rights += side == 0 ? letter : Character.toLowerCase(letter);
            }
        b.append(rights.isEmpty() ? "-" : rights);
        b.append(' ').append(epSquare < 0 ? "-" : name(epSquare));
        return b.append(" 0 ").append(halfMoves).toString();
    }

    static String name(int square) {
        return "" + (char) ('a' + square % 8) + (char) ('1' + square / 8);
    }

    /** Is the square attacked by the pieces of the given side? */
    boolean attacked(int square, int bySide) {
        int r = square / 8, f = square % 8;
        boolean white = bySide == 0;
        int pawnRank = r + (white ? -1 : 1);
        for (int df = -1; df <= 1; df += 2)
            if (on(pawnRank, f + df) && sq[pawnRank * 8 + f + df] == (white ? 'P' : 'p')) return true;
        for (int[] d : KNIGHT)
            if (on(r + d[0], f + d[1]) && sq[(r + d[0]) * 8 + f + d[1]] == (white ? 'N' : 'n')) return true;
        for (int[] d : KING)
            if (on(r + d[0], f + d[1]) && sq[(r + d[0]) * 8 + f + d[1]] == (white ? 'K' : 'k')) return true;
        for (int[] d : KING) {
            boolean straight = d[0] == 0 || d[1] == 0;
            for (int rr = r + d[0], ff = f + d[1]; on(rr, ff); rr += d[0], ff += d[1]) {
                char c = sq[rr * 8 + ff];
                if (c == '.') continue;
                if (isWhite(c) == white) {
                    char up = Character.toUpperCase(c);
                    if (up == 'Q' || up == (straight ? 'R' : 'B')) return true;
                }
                break;
            }
        }
        return false;
    }

    static final int[][] KNIGHT = {{1, 2}, {2, 1}, {-1, 2}, {-2, 1}, {1, -2}, {2, -1}, {-1, -2}, {-2, -1}};
    static final int[][] KING = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    static boolean on(int r, int f) {
        return r >= 0 && r < 8 && f >= 0 && f < 8;
    }

    public boolean inCheck() {
        int side = whiteToMove ? 0 : 1;
        return attacked(kingSquare(side), 1 - side);
    }

    /** The legal moves of the side to move. */
    public List<String> legalMoves() {
        List<String> legal = new ArrayList<>();
        for (String move : pseudoMoves()) {
            Chess copy = new Chess(fen());
            copy.apply(move);
            int side = whiteToMove ? 0 : 1;
            if (!copy.attacked(copy.kingSquare(side), 1 - side)) legal.add(move);
        }
        return legal;
    }

    private List<String> pseudoMoves() {
        List<String> moves = new ArrayList<>();
        int side = whiteToMove ? 0 : 1;
        for (int from = 0; from < 64; from++) {
            char c = sq[from];
            if (c == '.' || isWhite(c) != whiteToMove) continue;
            int r = from / 8, f = from % 8;
            switch (Character.toUpperCase(c)) {
                case 'P': {
                    int dir = whiteToMove ? 1 : -1, last = whiteToMove ? 7 : 0;
                    if (on(r + dir, f) && sq[(r + dir) * 8 + f] == '.') {
                        pawnMove(moves, from, (r + dir) * 8 + f, last);
                        int start = whiteToMove ? 1 : 6;
                        if (r == start && sq[(r + 2 * dir) * 8 + f] == '.') moves.add(name(from) + name((r + 2 * dir) * 8 + f));
                    }
                    for (int df = -1; df <= 1; df += 2) {
                        if (!on(r + dir, f + df)) continue;
                        int to = (r + dir) * 8 + f + df;
                        if ((sq[to] != '.' && isWhite(sq[to]) != whiteToMove) || to == epSquare) pawnMove(moves, from, to, last);
                    }
                    break;
                }
                case 'N':
                    step(moves, from, KNIGHT, false);
                    break;
                case 'K':
                    step(moves, from, KING, false);
                    castlings(moves, from, side);
                    break;
                case 'B':
                    step(moves, from, new int[][] {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}}, true);
                    break;
                case 'R':
                    step(moves, from, new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}, true);
                    break;
                default:
                    step(moves, from, KING, true);
            }
        }
        return moves;
    }

    private void pawnMove(List<String> moves, int from, int to, int lastRank) {
        if (to / 8 != lastRank) { moves.add(name(from) + name(to)); return; }
        for (char p : new char[] {'Q', 'R', 'B', 'N'})
            moves.add(name(from) + name(to) + (whiteToMove ? p : Character.toLowerCase(p)));
    }

    private void step(List<String> moves, int from, int[][] dirs, boolean slide) {
        int r = from / 8, f = from % 8;
        for (int[] d : dirs)
            for (int rr = r + d[0], ff = f + d[1]; on(rr, ff); rr += d[0], ff += d[1]) {
                char c = sq[rr * 8 + ff];
                if (c != '.' && isWhite(c) == whiteToMove) break;
                moves.add(name(from) + name(rr * 8 + ff));
                if (c != '.' || !slide) break;
            }
    }

    /** King and rook land on g and f (kingside) or c and d; the squares they cross must be empty but
     * for the two of them, and the king's path must not be attacked. */
    private void castlings(List<String> moves, int king, int side) {
        int base = side == 0 ? 0 : 56;
        for (int wing = 0; wing < 2; wing++) {
            int rookFile = castleRook[side][wing];
            if (rookFile < 0 || sq[base + rookFile] != (side == 0 ? 'R' : 'r')) continue;
            int kingFrom = king % 8, kingTo = wing == 0 ? 6 : 2, rookTo = wing == 0 ? 5 : 3;
            boolean ok = true;
            int lo = Math.min(Math.min(kingFrom, kingTo), Math.min(rookFile, rookTo));
            int hi = Math.max(Math.max(kingFrom, kingTo), Math.max(rookFile, rookTo));
            for (int f = lo; f <= hi && ok; f++)
                if (f != kingFrom && f != rookFile && sq[base + f] != '.') ok = false;
            for (int f = Math.min(kingFrom, kingTo); f <= Math.max(kingFrom, kingTo) && ok; f++)
                if (attacked(base + f, 1 - side)) ok = false;
            if (ok) moves.add(name(king) + name(base + rookFile));
        }
    }

    /** Plays a move given in the protocol's form; the caller has checked that it is legal. */
    public void apply(String move) {
        int from = (move.charAt(1) - '1') * 8 + move.charAt(0) - 'a';
        int to = (move.charAt(3) - '1') * 8 + move.charAt(2) - 'a';
        char piece = sq[from];
        int side = whiteToMove ? 0 : 1, base = side == 0 ? 0 : 56;
        int newEp = -1;
        if (Character.toUpperCase(piece) == 'K') {
            if (sq[to] == (side == 0 ? 'R' : 'r')) {
                boolean kingside = to % 8 > from % 8;
                char rook = sq[to];
                sq[from] = '.';
                sq[to] = '.';
                sq[base + (kingside ? 6 : 2)] = piece;
                sq[base + (kingside ? 5 : 3)] = rook;
                piece = 0;
            }
            castleRook[side][0] = castleRook[side][1] = -1;
        } else if (Character.toUpperCase(piece) == 'P') {
            if (to == epSquare) sq[to + (whiteToMove ? -8 : 8)] = '.';
            if (Math.abs(to - from) == 16) newEp = (from + to) / 2;
            if (move.length() == 5) piece = move.charAt(4);
        }
        for (int s = 0; s < 2; s++)
            for (int wing = 0; wing < 2; wing++) {
                int rookSquare = (s == 0 ? 0 : 56) + castleRook[s][wing];
                if (castleRook[s][wing] >= 0 && (from == rookSquare || to == rookSquare)) castleRook[s][wing] = -1;
            }
        if (piece != 0) {
            sq[from] = '.';
            sq[to] = piece;
        }
        epSquare = newEp;
        whiteToMove = !whiteToMove;
        halfMoves++;
    }
}
