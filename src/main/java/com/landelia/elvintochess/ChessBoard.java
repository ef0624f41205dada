/*
 * Runs an Android chess board built from 64 ImageViews, with a board array of FEN piece letters
 * indexed by file and then rank. setPosition parses a FEN and also sets side to move, clocks and
 * move numbers; replayMoves rebuilds a position from startFen and the first targetMoveNumber
 * entries of moveList without touching those values. A tap selects one of the viewer's pieces and
 * highlights its destinations, read from legalMoves. A tap, or a long press on a rook, on a
 * highlighted square goes to notifyMove. The tap path never edits the board; applyMove does, and
 * redraws only the squares it changed.
 */
package com.landelia.elvintochess;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Registered as the click and long-click listener of every square view in the constructor.
 */
public final class ChessBoard implements View.OnClickListener, View.OnLongClickListener {
    public final Context context;
    public final MoveListener listener;
    /**
     * View IDs by [file][rank] from white's side, so board[f][r] is drawn into squareIds[f][r]
     * whichever way the board is turned.
     */
    public final int[][] squareIds = new int[8][8];
    /**
     * Only slots 0 to 11 are filled, in the order pieceIndex returns.
     */
    public final int[] pieceDrawables = new int[16];
    /**
     * Empty string for an empty square, otherwise a FEN letter; uppercase is white, matching
     * viewerSide and sideToMove value 0.
     */
    public final String[][] board = new String[8][8];
    /**
     * Set to true unless mode is 1.
     */
    public boolean clocksStopped = true;
    public final long viewerSide;
    /**
     * startFen and moveList are only read by replayMoves; fen is the last position given with
     * control data.
     */
    public String startFen, moveList, fen;
    public String legalMoves;
    /**
     * sideToMove is 0 for white ("w" in the FEN) and 1 for black.
     */
    public long sideToMove = 0, fullMoveNumber = 0;
    public long timeLimit = 0;
    public float whiteClock = 0, blackClock = 0;
    public final int[] topFileLabels = new int[8];
    public final int[] bottomFileLabels = new int[8];
    /**
     * Zero-based file and rank of the square a pawn skipped on its double step; kept until another
     * double step or a FEN with a two-character en passant field replaces it.
     */
    public int enPassantFile = 0, enPassantRank = 0;
    /**
     * Mode 1 is the only value that accepts taps and starts with clocks running.
     */
    public long mode = 0;
    /**
     * Holds the selected square as file in row and rank in col, or null when nothing is selected.
     */
    public SelectedSquare selection = null;
    public static final int LIGHT_SQUARE = Color.parseColor("#F6F6F6");
    public static final int DARK_SQUARE = Color.parseColor("#E8B379");
    public static final int HIGHLIGHT_SQUARE = Color.parseColor("#80D080");
    public interface MoveListener {
        void onMove(int fromFile, int fromRank, int file, int rank, String promotion);
        void onPromotion(int fromFile, int fromRank, int file, int rank);
    }
    /**
     * One square and its piece symbol, with row holding the file and col the rank; an empty piece
     * means the square is blank.
     */
    public static final class SquareChange {
        public final int row, col;
        public final String piece;
        public SquareChange(int row, int col, String piece) {
            this.row = row;
            this.col = col;
            this.piece = piece;
        }
    }
    public static final class SelectedSquare {
        public int row, col;
        public SelectedSquare(int row, int col) {
            this.row = row;
            this.col = col;
        }
    }
    /**
     * Destinations highlighted for the current selection; onClick and onLongClick accept a move
     * only onto one of these.
     */
    public final ArrayList<SquareChange> targets = new ArrayList<>();
    /**
     * False while the shown position is not the one at fullMoveNumber; onClick ignores taps then.
     */
    public boolean inSync = true;
    /**
     * Number of moveList entries that replayMoves applies; loadFen resets it to fullMoveNumber.
     */
    public long targetMoveNumber = 0;
    public String lastMove = "";
    public ChessBoard(Context context, MoveListener listener, int[][] squareIds, int[] pieceDrawables, int[] topLabelViewIds, int[] bottomLabelViewIds, int[] leftLabelViewIds, int[] rightLabelViewIds, long viewerSide, String startFen, String moveList, String fen, String legalMoves, long mode, long timeLimit, long timeRemaining) {
        this.context = context;
        this.listener = listener;
        this.viewerSide = viewerSide;
        this.startFen = startFen;
        this.moveList = moveList;
        this.fen = fen;
        this.legalMoves = legalMoves;
        this.timeLimit = timeLimit;
        // With a positive limit both clocks start at it, and loadFen refills the mover's clock on
        // each new position; otherwise both start at timeRemaining.
        if (timeLimit > 0) {
            whiteClock = timeLimit;
            blackClock = timeLimit;
        } else {
            whiteClock = blackClock = timeRemaining;
        }
        this.mode = mode;
        clocksStopped = mode != 1;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                // Side 0 transposes the given grid and side 1 also flips both axes, so the stored
                // IDs are always keyed by file and rank.
                this.squareIds[row][col] = this.viewerSide == 0 ? squareIds[col][row] : squareIds[7-col][7-row];
                ((Activity) context).findViewById(squareIds[row][col]).setOnClickListener(this);
                ((Activity) context).findViewById(squareIds[row][col]).setOnLongClickListener(this);
                // The field entry for this square was written on the line above, so this paints
                // the right view.
                paintSquare(row, col, 1 /*pos*/);
            }
            // Ranks are labelled 8 down to 1 for side 0 and 1 up to 8 for side 1; files A to H or
            // H to A below.
            String rankNumber = String.valueOf(this.viewerSide == 0 ? 8 - row : row + 1);
            ((TextView) ((Activity) context).findViewById(leftLabelViewIds[row])).setText(rankNumber);
            ((TextView) ((Activity) context).findViewById(rightLabelViewIds[row])).setText(rankNumber);
        }
        for (int i = 0; i < 12; i++) this.pieceDrawables[i] = pieceDrawables[i];
        for (int col = 0; col < 8; col++) {
            topFileLabels[col] = topLabelViewIds[col];
            bottomFileLabels[col] = bottomLabelViewIds[col];
            String fileLetter = String.valueOf(this.viewerSide == 0 ? (char) (col + 65) : (char) (72 - col));
            ((TextView) ((Activity) context).findViewById(topFileLabels[col])).setText(fileLetter);
            ((TextView) ((Activity) context).findViewById(bottomFileLabels[col])).setText(fileLetter);
        }
        setPosition(fen);
    }
    public final void highlightTargets(int file, int rank) {
        targets.clear();
        // Matches are gathered in a local list first and copied into the field after the scan.
        ArrayList<SquareChange> targets = new ArrayList<>();
        // Expects space-separated coordinate moves; for "e2e4" and a call with file 4, rank 1 the
        // loop adds target (4, 3).
        String[] moves = legalMoves.split(" ");
        if (moves.length != 0) {
            for (String str: moves) {
                // Shorter tokens, such as the empty one produced by an empty legalMoves string,
                // are skipped.
                if (str.length() >= 4) {
                    int f = str.substring(0, 1).getBytes()[0] - 97;
                    int r = Integer.parseInt(str.substring(1, 2)) - 1;
                    int f1 = str.substring(2, 3).getBytes()[0] - 97;
                    int r1 = Integer.parseInt(str.substring(3, 4)) - 1;
                    if (f == file && r == rank) {
                        targets.add(new SquareChange(f1, r1, ""));
                    }
                }
            }
        }
        for (SquareChange t: targets) {
            this.targets.add(t);
            // Any type other than 1 gives the highlight colour.
            paintSquare(t.row, t.col, 3);
        }
    }
    public final void loadFen(String fen, boolean updateControlData) {
        // Every square is emptied and repainted in its base colour, which also wipes selection and
        // target highlights.
        for (int col = 0; col < 8; col++) for (int row = 0; row < 8; row++) {
            board[row][col] = "";
            paintSquare(row, col, 1 /*pos*/);
        }
        if (updateControlData) this.fen = fen;
        if (fen.length() > 0) {
            // Fields are split on runs of spaces; anything but six fields leaves the board empty
            // and the control data unchanged.
            String[] data = fen.split(" +");
            if (data.length == 6) {
                // The en passant field "e3" gives file 4, rank 2; "-" keeps the previous values.
                if (data[3].length() == 2) {
                    enPassantFile = data[3].charAt(0) - 97;
                    enPassantRank = data[3].charAt(1) - 49;
                }
                if (updateControlData) {
                    sideToMove = data[1].equals("w") ? 0L : 1L;
                    if (data[1].equals("w")) {
                        // Only the clock of the side now to move is refilled.
                        if (timeLimit > 0) whiteClock = timeLimit;
                    } else {
                        if (timeLimit > 0) blackClock = timeLimit;
                    }
                    // Both counters are set equal here, which is what makes setPosition report the
                    // board as in sync.
                    targetMoveNumber = fullMoveNumber = Long.parseLong(data[5]);
                }
                String position = data[0];
                if (position.length() > 0) {
                    // FEN row 0 is rank 8, so each piece is stored at board[col][7 - row]; the
                    // first "r" of "rnbqkbnr/..." lands on board[0][7], square a8.
                    int row = 0;
                    int col = 0;
                    for (int i = 0; i < position.length(); i++) {
                        String symbol = position.substring(i, i + 1);
                        String piece = symbol;
                        // Digits and slashes are layout, not pieces, so they write nothing to the
                        // board.
                        if (symbol.equals("1") || symbol.equals("2") || symbol.equals("3") || symbol.equals("4") || symbol.equals("5") || symbol.equals("6") || symbol.equals("7") || symbol.equals("8") || symbol.equals("/")) {
                            piece = "";
                        }
                        if (piece.length() > 0) board[col][7 - row] = piece;
                        if (symbol.equals("1")) col += 1;
                        else if (symbol.equals("2")) col += 2;
                        else if (symbol.equals("3")) col += 3;
                        else if (symbol.equals("4")) col += 4;
                        else if (symbol.equals("5")) col += 5;
                        else if (symbol.equals("6")) col += 6;
                        else if (symbol.equals("7")) col += 7;
                        else if (symbol.equals("8")) col += 8;
                        else if (symbol.equals("/")) {
                            // A slash starts the next rank down from its first file.
                            row += 1;
                            col = 0;
                            continue;
                        } else col += 1;
                    }
                }
            }
        }
        for (int row = 0; row < 8; row++)
            for (int col = 0; col < 8; col++) {
                // Every square is redrawn from the board array after parsing.
                if (board[row][col].length() == 0) ((ImageView) ((Activity) context).findViewById(squareIds[row][col])).setImageDrawable(null);
                else if (board[row][col].length() > 0) ((ImageView) ((Activity) context).findViewById(squareIds[row][col])).setImageDrawable(((Activity) context).getDrawable(pieceDrawables[pieceIndex(board[row][col])]));
            }
    }
    @Override
    public final void onClick(View v) {
        int id = v.getId();
        // Taps count only while the position is current, the board is in mode 1 and the viewer is
        // the side to move.
        if (!inSync) return;
        if (mode != 1) return;
        if (sideToMove != viewerSide) return;
        for (int row = 0; row < 8; row++) for (int col = 0; col < 8; col++) {
            if (squareIds[row][col] == id) {
                String piece = board[row][col];
                // A piece is the viewer's when it is uppercase for side 0 or lowercase for side 1.
                boolean operatingMyPiece = (piece.length() != 0) && (viewerSide == (piece.equals(piece.toUpperCase()) ? 0L : 1L));
                if (operatingMyPiece) {
                    clearTargets();
                    if (selection == null) selection = new SelectedSquare(row, col);
                    else {
                        // Tapping the selected piece again drops the selection and its highlights.
                        if (selection.row == row && selection.col == col) {
                            selection = null;
                            paintSquare(row, col, 1 /*pos*/);
                            continue;
                        }
                        paintSquare(selection.row, selection.col, 1);
                        selection.row = row;
                        selection.col = col;
                    }
                    paintSquare(row, col, 2 /*pos*/);
                    highlightTargets(row, col);
                } else {
                    // Empty squares and enemy pieces count only as destinations of the current
                    // selection.
                    if (selection != null) {
                        for (SquareChange dp: targets)
                            if (dp.row == row && dp.col == col) {
                                paintSquare(selection.row, selection.col, 1 /*pos*/);
                                clearTargets();
                                notifyMove(selection.row, selection.col, row, col);
                                selection = null;
                                break;
                            }
                    }
                }
            }
        }
    }
    public static int pieceIndex(String s) {
        // Black pieces map to 0 to 5 and white to 6 to 11; any other string also yields 0.
        if (s.equals("k")) return 0;
        else if (s.equals("q")) return 1;
        else if (s.equals("b")) return 2;
        else if (s.equals("n")) return 3;
        else if (s.equals("r")) return 4;
        else if (s.equals("p")) return 5;
        else if (s.equals("K")) return 6;
        else if (s.equals("Q")) return 7;
        else if (s.equals("B")) return 8;
        else if (s.equals("N")) return 9;
        else if (s.equals("R")) return 10;
        else if (s.equals("P")) return 11;
        return 0;
    }
    public final void notifyMove(int fromFile, int fromRank, int file, int rank) {
        // A white pawn reaching rank index 7 or a black pawn reaching 0 goes to onPromotion so the
        // listener can supply the piece; every other move is sent with an empty promotion.
        boolean isPromotion = (board[fromFile][fromRank].equals("P") && rank == 7) || (board[fromFile][fromRank].equals("p") && rank == 0);
        if (isPromotion) listener.onPromotion(fromFile, fromRank, file, rank);
        else listener.onMove(fromFile, fromRank, file, rank, "");
    }
    public final void applyMove(int fromFile, int fromRank, int file, int rank, String promotion, boolean updateControlData) {
        // The piece is read first, as castling may put the rook on the king's square. A non-empty
        // promotion letter replaces the pawn.
        String piece = promotion.length() == 0 ? board[fromFile][fromRank] : promotion;
        // The file a castling rook lands on, -1 for any other move.
        int rookFile = -1;
        // Squares to redraw once the board array is updated.
        ArrayList<SquareChange> changes = new ArrayList<>();
        if (board[fromFile][fromRank].equals("P")) {
            // A sideways pawn move onto an empty square is en passant; the captured pawn sits one
            // rank behind the stored square, e.g. d5 to e6 with en passant at (4, 5) clears e5 at
            // (4, 4).
            if (fromFile != file && board[file][rank].length() == 0) {
                board[enPassantFile][enPassantRank - 1] = "";
                changes.add(new SquareChange(enPassantFile, enPassantRank - 1, ""));
                changes.add(new SquareChange(enPassantFile, enPassantRank, "P"));
            } else if (rank - fromRank == 2) {
                enPassantFile = fromFile;
                enPassantRank = fromRank + 1;
            }
        } else if (board[fromFile][fromRank].equals("p")) {
            if (fromFile != file && board[file][rank].length() == 0) {
                board[enPassantFile][enPassantRank + 1] = "";
                changes.add(new SquareChange(enPassantFile, enPassantRank + 1, ""));
                changes.add(new SquareChange(enPassantFile, enPassantRank, "p"));
            } else if (rank - fromRank == -2) {
                enPassantFile = fromFile;
                enPassantRank = fromRank - 1;
            }
        } else if (board[fromFile][fromRank].equals("K") || board[fromFile][fromRank].equals("k")) {   // Castling
            // Castling is only recognised when the king is sent onto a rook of its own colour.
            if ((board[fromFile][fromRank].equals("K") && board[file][rank].equals("R")) || (board[fromFile][fromRank].equals("k") && board[file][rank].equals("r"))) {
                if (file > fromFile) {  // O-O
                    int sourceFile = -1;
                    // The nearest rook of either colour towards the h-file is taken as the
                    // castling rook.
                    for (int f = fromFile + 1; f < 8; f++)
                        if (board[f][rank].equals("R") || board[f][rank].equals("r")) {
                            sourceFile = f;
                            break;
                        }
                    if (sourceFile > -1) {
                        String rook = board[sourceFile][rank];
                        board[sourceFile][rank] = "";
                        // For e1 to h1 the rook leaves h1 for f1 and the destination becomes g1,
                        // so the king ends on (6, 0).
                        file = 6;
                        rookFile = 5;
                        board[5][rank] = rook;
                        // The source square is already empty here, so this entry redraws it blank.
                        changes.add(new SquareChange(sourceFile, rank, board[sourceFile][rank]));
                        changes.add(new SquareChange(5, rank, rook));
                    }
                } else if (file < fromFile) { // O-O-O
                    int sourceFile = -1;
                    // The nearest rook towards the a-file is taken; the king goes to the c-file
                    // and the rook to the d-file.
                    for (int f = fromFile - 1; f > -1; f--)
                        if (board[f][rank].equals("R") || board[f][rank].equals("r")) {
                            sourceFile = f;
                            break;
                        }
                    if (sourceFile > -1) {
                        String rook = board[sourceFile][rank];
                        board[sourceFile][rank] = "";
                        file = 2;
                        rookFile = 3;
                        board[3][rank] = rook;
                        changes.add(new SquareChange(sourceFile, rank, board[sourceFile][rank]));
                        changes.add(new SquareChange(3, rank, rook));
                    }
                }
            }
        }
        board[file][rank] = piece;
        changes.add(new SquareChange(file, rank, board[file][rank]));
        // The from-square is cleared only when it differs from the destination and the castling
        // rook has not landed on it. A king that castles onto the square it already stands on, or
        // the rook that takes the king's square, would otherwise be erased.
        if ((fromFile != file || fromRank != rank) && fromFile != rookFile) {
            board[fromFile][fromRank] = "";
            changes.add(new SquareChange(fromFile, fromRank, board[fromFile][fromRank]));
        }
        // Without control data the side to move stays as it was, so replaying moves does not
        // disturb it.
        if (updateControlData) sideToMove = 1 - sideToMove;
        for (SquareChange s: changes) {
            ((ImageView) ((Activity) context).findViewById(squareIds[s.row][s.col])).setImageDrawable(s.piece.length() == 0 ? null : ((Activity) context).getDrawable(pieceDrawables[pieceIndex(s.piece)]));
        }
        ((Activity)context).findViewById(R.id.mainLayout).invalidate();
    }
    /**
     * Type 1 restores the base colour; any other value paints the highlight colour.
     */
    public final void paintSquare(int row, int col, int type) {
        int color;
        if (type == 1) {    // paint square in original color
            // a1 (0,0) is dark, and the colours alternate along files and ranks.
            if ((row + col) % 2 != 0) color = LIGHT_SQUARE;
            else color = DARK_SQUARE;
        } else color = HIGHLIGHT_SQUARE;
        ((Activity) context).findViewById(squareIds[row][col]).setBackgroundColor(color);
    }
    public final void setPosition(String fen) {
        loadFen(fen, true);
        // After a FEN with six fields both counters match, so the board accepts taps again.
        inSync = targetMoveNumber == fullMoveNumber;
    }
    public final void replayMoves() {
        // Control data is left alone so the clocks, side to move and move numbers still describe
        // the real game.
        loadFen(startFen, false);
        lastMove = "";
        if (moveList.length() > 0) {
            String[] moves = moveList.split(" ");
            if (moves.length > 0)
                for (int i = 0; i < targetMoveNumber; i++) {
                    lastMove = moves[i];
                    // A fifth character is used verbatim as the board symbol, so its case decides
                    // the colour drawn.
                    String promotion = lastMove.length() == 5 ? lastMove.substring(4, 5) : "";
                    // Letters count from 'a' as file 0 and digits from '1' as rank 0; "g1f3" gives
                    // (6, 0) to (5, 2).
                    int fromFile = (byte) lastMove.charAt(0) - 97;
                    int fromRank = (byte) lastMove.charAt(1) - 49;
                    int file = (byte) lastMove.charAt(2) - 97;
                    int rank = (byte) lastMove.charAt(3) - 49;
                    if (i == targetMoveNumber - 1) {
                        Log.d("DBX", "P");
                    }
                    applyMove(fromFile, fromRank, file, rank, promotion, false);
                }
        }
        // Replaying fewer moves than fullMoveNumber leaves the board out of sync, which blocks
        // taps until setPosition or a full replay.
        inSync = targetMoveNumber == fullMoveNumber;
    }
    public final void clearTargets() {
        // Destinations go back to their base colour before the list is emptied.
        for (SquareChange s: targets) paintSquare(s.row, s.col, 1 /*pos*/);
        targets.clear();
    }
    @Override
    public final boolean onLongClick(View v) {
        int id = v.getId();
        for (int row = 0; row < 8; row++)
            for (int col = 0; col < 8; col++) {
                if (squareIds[row][col] == id) {
                    // A long press covers the rook square a king castles onto, which an ordinary
                    // tap would treat as selecting the viewer's own rook.
                    if ((board[row][col].equals("R") || board[row][col].equals("r")) && selection != null) {
                        for (SquareChange s: targets) {
                            if (s.row == row && s.col == col) {
                                paintSquare(selection.row, selection.col, 1 /*pos*/);
                                clearTargets();
                                notifyMove(selection.row, selection.col, row, col);
                                selection = null;
                                break;
                            }
                        }
                    }
                }
            }
        // Returning false leaves the long press unconsumed by this listener.
        return false;
    }
}
