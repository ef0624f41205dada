package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import javax.imageio.ImageIO;

/**
 * STAND-IN for the app's game server, which is not part of this project and is not rebuilt here.
 * Plain Java on the JDK's HTTP server, on loopback only, answering the protocol of the client's
 * app.query classes from in-memory state: accounts and tickets, the banner, nicknames, bans,
 * tables and their games (with Chess for the rules and clocks), draw offers, profiles, game
 * histories, avatars and their moderation. Nothing is kept beyond the process.
 *
 * Wire format: one packet a line, its name, then for each item a TAB and KEY=VALUE with the value
 * URL-encoded; a raw item has an empty key and base64 bytes.
 *
 * Start it alone: javac -d target/stub stubs/server/*.java && java -cp target/stub server.GameServer
 *   [--port N] [--tables N] [--ban ID:LEVEL] [--moderator ID] [--big-game SECONDS]
 */
public final class GameServer {
    public static final class User {
        public final long id;
        final String ticket;
        public String name = "";
        public long rating = 1200;
        public String avatar = "";
        public String pendingPhoto = "";
        long lastSeen;

        User(long id, String ticket) {
            this.id = id;
            this.ticket = ticket;
        }
    }

    public static final class Game {
        public final long id;
        final Table table;
        final long whiteId, blackId;
        public String startFen;
        public final List<String> moves = new ArrayList<>();
        public Chess position;
        public int status = 1;
        double whiteClock, blackClock;
        long turnStarted = System.currentTimeMillis();
        public boolean whiteOffers, blackOffers;
        public final String date = new SimpleDateFormat("dd.MM.yyyy").format(new Date());

        Game(long id, Table table, String startFen) {
            this.id = id;
            this.table = table;
            this.whiteId = table.whiteId;
            this.blackId = table.blackId;
            this.startFen = startFen;
            position = new Chess(startFen);
            whiteClock = blackClock = table.tpm > 0 ? table.tpm : table.tpg;
        }

        /** The clock of the side to move, less the time since its turn began. */
        double clock(boolean white) {
            double left = white ? whiteClock : blackClock;
            if (status == 1 && white == position.whiteToMove) left -= (System.currentTimeMillis() - turnStarted) / 1000.0;
            return Math.max(0, left);
        }
    }

    public static final class Table {
        public final long id;
        public long whiteId, blackId;
        public String gameType = "CLASSIC";
        public long tpm, tpg = 300, atpm;
        public Game game;
        boolean whiteWantsNew, blackWantsNew;
        long connectionCounter;

        Table(long id) {
            this.id = id;
        }

        boolean empty() {
            return whiteId == 0 && blackId == 0;
        }
    }

    private final HttpServer http;
    private final Random random = new Random();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Table> tables = new LinkedHashMap<>();
    private final List<Game> games = new ArrayList<>();
    private final Map<Long, Integer> bans = new HashMap<>();
    private final Set<Long> moderators = new HashSet<>();
    private final int fixedTables;
    private long bigGameStart = 0;
    private long nextUserId = 1, nextGameId = 1;
    private final String banner = pngBase64(new Color(0x3F, 0x51, 0xB5), 240, 60);
    private final String upBanner = pngBase64(new Color(0x2E, 0x7D, 0x32), 240, 40);
    private final String downBanner = pngBase64(new Color(0xC6, 0x28, 0x28), 240, 40);

    /** Listens on loopback; port 0 takes a free one. The first fixedTables tables always stand. */
    public GameServer(int port, int fixedTables) throws IOException {
        this.fixedTables = fixedTables;
        for (long id = 1; id <= fixedTables; id++) tables.put(id, new Table(id));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    // Options for a test or a try.
    public synchronized void ban(long userId, int level) {
        bans.put(userId, level);
    }

    public synchronized void setModerator(long userId) {
        moderators.add(userId);
    }

    public synchronized void setBigGame(long secondsFromNow) {
        bigGameStart = System.currentTimeMillis() + secondsFromNow * 1000;
    }

    public synchronized void clearBigGame() {
        bigGameStart = 0;
    }

    public synchronized User user(long id) {
        return users.get(id);
    }

    public synchronized Table table(long id) {
        return tables.get(id);
    }

    public static void main(String[] args) throws IOException {
        int port = 8765, fixed = 3;
        List<String[]> options = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--tables")) fixed = Integer.parseInt(args[i + 1]);
            else options.add(new String[] {args[i], args[i + 1]});
        }
        GameServer server = new GameServer(port, fixed);
        for (String[] o : options) {
            if (o[0].equals("--ban")) server.ban(Long.parseLong(o[1].split(":")[0]), Integer.parseInt(o[1].split(":")[1]));
            else if (o[0].equals("--moderator")) server.setModerator(Long.parseLong(o[1]));
            else if (o[0].equals("--big-game")) server.setBigGame(Long.parseLong(o[1]));
        }
        System.out.println("Stand-in game server on " + server.url());
    }

    // ---- wire format ----

    /** One packet: its name and items in order; a raw item has the key "". */
    public static final class Packet {
        public final String name;
        public final Map<String, String> items = new LinkedHashMap<>();

        public Packet(String name) {
            this.name = name;
        }

        public Packet put(String key, Object value) {
            items.put(key, String.valueOf(value));
            return this;
        }

        public String get(String key) {
            String v = items.get(key);
            return v == null ? "" : v;
        }

        public long num(String key) {
            try {
                return Long.parseLong(get(key).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        String encode() {
            StringBuilder b = new StringBuilder(name);
            for (Map.Entry<String, String> e : items.entrySet())
                b.append('\t').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            return b.toString();
        }

        static Packet decode(String line) {
            String[] parts = line.split("\t");
            Packet p = new Packet(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq >= 0) p.items.put(parts[i].substring(0, eq), URLDecoder.decode(parts[i].substring(eq + 1), StandardCharsets.UTF_8));
            }
            return p;
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        List<Packet> request = new ArrayList<>();
        for (String line : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n"))
            if (!line.isEmpty()) request.add(Packet.decode(line));
        List<Packet> reply = handle(request);
        StringBuilder body = new StringBuilder();
        for (Packet p : reply) body.append(p.encode()).append('\n');
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers one batch; a batch that is not let in by its ticket stops at the refusal. */
    public synchronized List<Packet> handle(List<Packet> request) {
        List<Packet> out = new ArrayList<>();
        User me = null;
        for (Packet p : request) {
            if (p.name.equals("GETGAMETICKET")) {
                User u = newUser();
                out.add(new Packet("SETTICKET").put("MYID", u.id).put("TICKET", u.ticket));
                continue;
            }
            if (p.name.equals("USEGAMETICKET")) {
                User u = users.get(p.num("MYID"));
                if (u == null || !u.ticket.equals(p.get("TICKET"))) {
                    out.add(err("bad ticket"));
                    return out;
                }
                if (bans.containsKey(u.id)) {
                    out.add(new Packet("BANNED").put("LEVEL", bans.get(u.id)));
                    return out;
                }
                me = u;
                me.lastSeen = System.currentTimeMillis();
                out.add(new Packet("LOGGED_OK"));
                continue;
            }
            if (me == null) {
                out.add(err("no ticket"));
                return out;
            }
            command(me, p, out);
        }
        return out;
    }

    private User newUser() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder ticket = new StringBuilder();
        for (byte b : bytes) ticket.append(String.format("%02x", b));
        User u = new User(nextUserId++, ticket.toString());
        users.put(u.id, u);
        return u;
    }

    private static Packet err(String text) {
        return new Packet("ERR").put("TEXT", text);
    }

    private void command(User me, Packet p, List<Packet> out) {
        Table table = seatOf(me);
        Game game = table == null ? null : table.game;
        switch (p.name) {
            case "GETBANNER":
                out.add(new Packet("IMG").put("DATA", banner).put("LINK", "http://localhost/news"));
                out.add(new Packet("INFO").put("ID", 2).put("TEXT", "<b>Игроков в сети:</b> " + online()));
                break;
            case "SETNICKNAME": {
                String name = p.get("NAME").trim();
                boolean taken = false;
                for (User u : users.values()) if (u != me && u.name.equalsIgnoreCase(name)) taken = true;
                if (name.isEmpty()) out.add(err("empty name"));
                else if (taken) out.add(err("name taken"));
                else {
                    me.name = name;
                    out.add(new Packet("SETNICKNAME_OK"));
                }
                break;
            }
            case "GETBIGGAME":
                if (bigGameStart > System.currentTimeMillis()) {
                    SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    out.add(new Packet("BIGGAME").put("STARTDATE", f.format(new Date(bigGameStart)))
                            .put("ENDDATE", f.format(new Date(bigGameStart + 2 * 3600_000L)))
                            .put("SECONDSBEFORESTART", (bigGameStart - System.currentTimeMillis()) / 1000));
                } else out.add(new Packet("NOBIGGAME"));
                break;
            case "GETTABLESLIST":
                out.add(new Packet("ACCESS").put("VALUE", moderators.contains(me.id) ? 0x80 : 0));
                out.add(new Packet("PLAYERS").put("VALUE", online()));
                out.add(new Packet("BEGINTABLESLIST"));
                for (Table t : tables.values()) {
                    User w = users.get(t.whiteId), b = users.get(t.blackId);
                    out.add(new Packet("TABLE").put("TABLEID", t.id).put("MAINSIDE", t.whiteId != 0 ? 0 : 1)
                            .put("GAMEID", t.game == null ? 0 : t.game.id).put("USERIDW", t.whiteId).put("USERIDB", t.blackId)
                            .put("USERNAMEW", w == null ? "" : w.name).put("USERNAMEB", b == null ? "" : b.name)
                            .put("USERRATINGW", w == null ? -1 : w.rating).put("USERRATINGB", b == null ? -1 : b.rating)
                            .put("TPM", t.tpm).put("TPG", t.tpg).put("ATPM", t.atpm).put("GAMETYPE", t.gameType));
                }
                out.add(new Packet("ENDTABLESLIST"));
                break;
            case "NEWTABLE": {
                long id = p.num("TABLEID");
                Table t = null;
                if (id > 0) t = tables.get(id);
                else for (Table free : tables.values()) if (free.empty() && t == null) t = free;
                if (id <= 0 && t == null) {
                    t = new Table(tables.isEmpty() ? 1 : java.util.Collections.max(tables.keySet()) + 1);
                    tables.put(t.id, t);
                }
                if (t == null || !t.empty() || table != null) {
                    out.add(new Packet("TABLE_BUSY"));
                    break;
                }
                t.gameType = p.get("GAMETYPE").equals("960") ? "960" : "CLASSIC";
                t.tpm = Math.max(0, p.num("TPM"));
                t.tpg = Math.max(0, p.num("TPG"));
                t.atpm = Math.max(0, p.num("ATPM"));
                t.game = null;
                if (p.num("SIDE") == 1) t.blackId = me.id;
                else t.whiteId = me.id;
                t.connectionCounter++;
                out.add(new Packet("OPENTABLE").put("ID", t.id));
                break;
            }
            case "INTROTABLE": {
                Table t = tables.get(p.num("TABLEID"));
                if (t == null || table != null || t.empty() || (t.whiteId != 0 && t.blackId != 0)) {
                    out.add(new Packet("TABLE_BUSY"));
                    break;
                }
                if (t.whiteId == 0) t.whiteId = me.id;
                else t.blackId = me.id;
                startGame(t);
                out.add(new Packet("OPENTABLE").put("ID", t.id));
                break;
            }
            case "INTRO":
                if (table == null) {
                    out.add(err("not at a table"));
                    break;
                }
                if (game != null && game.status == 1) out.add(gamePacket(me, game));
                out.add(tableData(table));
                if (p.num("GETAVA") == 1) {
                    if (table.whiteId != 0) out.add(ava(users.get(table.whiteId)));
                    if (table.blackId != 0) out.add(ava(users.get(table.blackId)));
                }
                out.add(new Packet("IMG").put("DATA", banner).put("LINK", "http://localhost/news"));
                break;
            case "GETTABLESTATUS":
                if (table == null) {
                    out.add(err("not at a table"));
                    break;
                }
                out.add(tableData(table));
                boolean seatWhite = table.whiteId == me.id;
                out.add(new Packet((seatWhite ? table.blackWantsNew : table.whiteWantsNew) ? "ASK_NEWGAME" : "NOASK_NEWGAME"));
                if (game != null && game.status > 1) {
                    out.add(new Packet("ENDOFGAME").put("GAMEID", game.id));
                    out.add(new Packet("DIALOGUPIMG").put("DATA", upBanner).put("LINK", "http://localhost/up"));
                    out.add(new Packet("DIALOGDOWNIMG").put("DATA", downBanner).put("LINK", "http://localhost/down"));
                }
                out.add(new Packet("VINTOINFO").put("EXECTIME", "0.001"));
                break;
            case "GETAVA": {
                User u = users.get(p.num("USERID"));
                out.add(u == null ? err("no such user") : ava(u));
                break;
            }
            case "MOVE":
                move(me, game, p, out);
                break;
            case "WITHDRAW":
                if (!running(game, p, out)) break;
                if (game.whiteId == me.id) game.whiteOffers = true;
                else game.blackOffers = true;
                if (game.whiteOffers && game.blackOffers) end(game, 8);
                break;
            case "WITHDRAWCANCEL":
                if (!running(game, p, out)) break;
                if (game.whiteId == me.id) game.whiteOffers = false;
                else game.blackOffers = false;
                break;
            case "GIVEUP":
                if (running(game, p, out)) end(game, game.whiteId == me.id ? 3 : 2);
                break;
            case "TIMEOUTW":
            case "TIMEOUTB": {
                boolean whiteFlag = p.name.equals("TIMEOUTW");
                // Only the side to move can run out of time.
                if (game != null && game.status == 1 && game.position.whiteToMove == whiteFlag) end(game, whiteFlag ? 7 : 6);
                else out.add(err("no running clock"));
                break;
            }
            case "NEWGAME":
                if (table == null || table.whiteId == 0 || table.blackId == 0 || (game != null && game.status == 1)) {
                    out.add(err("no new game now"));
                    break;
                }
                if (table.whiteId == me.id) table.whiteWantsNew = true;
                else table.blackWantsNew = true;
                if (table.whiteWantsNew && table.blackWantsNew) startGame(table);
                break;
            case "LEAVETABLE":
                if (table != null) {
                    if (game != null && game.status == 1) end(game, table.whiteId == me.id ? 9 : 10);
                    if (table.whiteId == me.id) table.whiteId = 0;
                    else table.blackId = 0;
                    table.whiteWantsNew = table.blackWantsNew = false;
                    table.connectionCounter++;
                    if (table.empty() && table.id > fixedTables) tables.remove(table.id);
                }
                out.add(new Packet("LEAVETABLE_OK"));
                break;
            case "GETPROFILE": {
                User u = users.get(p.num("PROFILEID"));
                if (u == null) {
                    out.add(err("no such user"));
                    break;
                }
                List<Game> played = new ArrayList<>();
                for (Game g : games) if (g.status > 1 && (g.whiteId == u.id || g.blackId == u.id)) played.add(g);
                out.add(new Packet("PROFILE").put("ID", u.id).put("NAME", u.name).put("RATING", u.rating).put("GAMES", played.size()));
                for (int i = (int) Math.max(0, p.num("GAMESFROM")); i < played.size(); i++) {
                    Game g = played.get(i);
                    boolean white = g.whiteId == u.id;
                    User opp = users.get(white ? g.blackId : g.whiteId);
                    out.add(new Packet("GAMESHORT").put("ID", g.id).put("DATE", g.date).put("MYSIDE", white ? 0 : 1)
                            .put("STATUS", g.status).put("OPPNAME", opp == null ? "" : opp.name));
                }
                out.add(new Packet("ENDLIST"));
                break;
            }
            case "GETGAMEHISTORY": {
                Game g = null;
                for (Game each : games) if (each.id == p.num("GAMEID")) g = each;
                if (g == null) {
                    out.add(err("no such game"));
                    break;
                }
                User w = users.get(g.whiteId), b = users.get(g.blackId);
                out.add(new Packet("GAMEHISTORY").put("USERIDW", g.whiteId).put("USERIDB", g.blackId)
                        .put("USERNAMEW", w.name).put("USERNAMEB", b.name).put("USERRATINGW", w.rating)
                        .put("USERRATINGB", b.rating).put("STARTPOSITION", g.startFen)
                        .put("MOVES", String.join(" ", g.moves)).put("GAMESTATUS", g.status));
                break;
            }
            case "UPDATENICKFOTO":
                if (p.get("").isEmpty()) out.add(err("no photo"));
                else {
                    me.pendingPhoto = p.get("");
                    out.add(new Packet("IMAGE_SAVE_OK"));
                }
                break;
            case "GETFOTOS":
                if (!moderators.contains(me.id)) {
                    out.add(err("not a moderator"));
                    break;
                }
                out.add(new Packet("AVA_LIST_BEGIN"));
                for (User u : users.values())
                    if (!u.pendingPhoto.isEmpty())
                        out.add(new Packet("AVA").put("USERID", u.id).put("DATA", u.pendingPhoto).put("USERNAME", u.name));
                out.add(new Packet("AVA_LIST_END"));
                break;
            case "MODERATEFOTO": {
                User u = users.get(p.num("USERID"));
                if (!moderators.contains(me.id) || u == null || u.pendingPhoto.isEmpty()) {
                    out.add(err("nothing to moderate"));
                    break;
                }
                boolean confirm = p.num("STATUS") == 1;
                if (confirm) u.avatar = u.pendingPhoto;
                u.pendingPhoto = "";
                out.add(new Packet(confirm ? "AVA_CONFIRM_OK" : "AVA_REJECT_OK").put("USERID", u.id));
                break;
            }
            default:
                out.add(err("unknown command " + p.name));
        }
    }

    private long online() {
        long n = 0, now = System.currentTimeMillis();
        for (User u : users.values()) if (now - u.lastSeen < 30_000) n++;
        return n;
    }

    private Table seatOf(User u) {
        for (Table t : tables.values()) if (t.whiteId == u.id || t.blackId == u.id) return t;
        return null;
    }

    private void startGame(Table t) {
        String start = t.gameType.equals("960") ? Chess.random960(random) : Chess.CLASSIC;
        t.game = new Game(nextGameId++, t, start);
        games.add(t.game);
        t.whiteWantsNew = t.blackWantsNew = false;
        t.connectionCounter++;
    }

    private boolean running(Game game, Packet p, List<Packet> out) {
        if (game != null && game.status == 1 && p.num("GAMEID") == game.id) return true;
        out.add(err("no such running game"));
        return false;
    }

    private void end(Game game, int status) {
        game.whiteClock = game.clock(true);
        game.blackClock = game.clock(false);
        game.status = status;
    }

    private void move(User me, Game game, Packet p, List<Packet> out) {
        if (!running(game, p, out)) return;
        boolean white = game.whiteId == me.id;
        String move = p.get("DATA");
        if (white != game.position.whiteToMove || p.num("STEPCOUNT") != game.moves.size()
                || !game.position.legalMoves().contains(move)) {
            out.add(err("illegal move " + move));
            return;
        }
        if (white) game.whiteClock = game.clock(true) + game.table.atpm;
        else game.blackClock = game.clock(false) + game.table.atpm;
        // A per-move limit starts both clocks afresh.
        if (game.table.tpm > 0) game.whiteClock = game.blackClock = game.table.tpm;
        game.position.apply(move);
        game.moves.add(move);
        game.turnStarted = System.currentTimeMillis();
        if (game.position.legalMoves().isEmpty())
            end(game, !game.position.inCheck() ? 8 : white ? 4 : 5);
        out.add(new Packet("MOVE_OK").put("FEN", game.position.fen()));
    }

    private Packet tableData(Table t) {
        User w = users.get(t.whiteId), b = users.get(t.blackId);
        Game g = t.game;
        boolean on = g != null && g.status == 1;
        return new Packet("TABLEDATA").put("TABLEID", t.id).put("GAMEID", g == null ? 0 : g.id)
                .put("USERIDW", t.whiteId).put("USERIDB", t.blackId)
                .put("USERNAMEW", w == null ? "" : w.name).put("USERNAMEB", b == null ? "" : b.name)
                .put("USERRATINGW", w == null ? -1 : w.rating).put("USERRATINGB", b == null ? -1 : b.rating)
                .put("GAMESTATUS", g == null ? 0 : g.status).put("TPM", t.tpm).put("TPG", t.tpg)
                .put("MOVES", g == null ? "" : String.join(" ", g.moves))
                .put("WITHDRAWW", g != null && g.whiteOffers ? 1 : 0).put("WITHDRAWB", g != null && g.blackOffers ? 1 : 0)
                .put("WCOUNTER", g == null ? 0 : (long) Math.ceil(g.clock(true)))
                .put("BCOUNTER", g == null ? 0 : (long) Math.ceil(g.clock(false)))
                .put("WSENDNEWGAME", t.whiteWantsNew ? 1 : 0).put("BSENDNEWGAME", t.blackWantsNew ? 1 : 0)
                .put("CONNECTIONCOUNTER", t.connectionCounter)
                .put("CURRENTFEN", g == null ? "" : g.position.fen()).put("STARTPOSITION", g == null ? "" : g.startFen)
                .put("VALIDMOVES", on ? String.join(" ", g.position.legalMoves()) : "");
    }

    private Packet gamePacket(User me, Game g) {
        User w = users.get(g.whiteId), b = users.get(g.blackId);
        return new Packet("GAME").put("GAMEID", g.id).put("USERID", me.id).put("TPM", g.table.tpm)
                .put("TPG", g.table.tpg).put("ATPM", g.table.atpm).put("USERW", g.whiteId).put("USERB", g.blackId)
                .put("USERWNAME", w.name).put("USERBNAME", b.name).put("USERWRATING", w.rating).put("USERBRATING", b.rating)
                .put("WCOUNTER", (long) Math.ceil(g.clock(true))).put("BCOUNTER", (long) Math.ceil(g.clock(false)))
                .put("STARTPOSITION", g.startFen).put("MOVES", String.join(" ", g.moves))
                .put("FEN", g.position.fen()).put("VALIDMOVES", String.join(" ", g.position.legalMoves()));
    }

    private static Packet ava(User u) {
        boolean waiting = !u.pendingPhoto.isEmpty();
        return new Packet("AVA").put("USERID", u.id).put("DATA", u.avatar).put("MOD", waiting ? 1 : 0).put("USERNAME", u.name);
    }

    /** A small one-colour PNG, for the banners. */
    public static String pngBase64(Color color, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
