/*
 * Stand-in for the game's HTTP server, which cannot be had: k.php (tournament, device profiles,
 * key check). It answers from what it is sent and what it holds:
 * registered users, tour pages built from the game's own level and car files, uploaded scores and
 * the rankings computed from them. Bodies both ways are ArithmeticCodec-encoded, as the game sends
 * them. The key check is a licence server and always refuses.
 *
 * Start: java -cp <classes and libraries> GameServer [port] (default 8099); the game reaches it
 * through the JVM's proxy settings, -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8099.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServer {
    static final int TOUR_VERSION = 1;
    static final int SECONDS_LEFT = 7 * 24 * 3600;
    /** Tour pages: level file, laps, environment, kind (0 total time, 1 best lap, 2 points), name. */
    static final Object[][] PAGES = {
        {"l1", 2, 0, 0, "Ring Sprint"}, {"l2", 2, 1, 1, "Wet Lap"}, {"l1", 1, 3, 2, "Desert Drift"},
    };
    /** Device profiles: makers, then each maker's models. */
    static final String[] MAKERS = {"Compact", "Classic"};
    static final String[][] MODELS = {{"Small screen", "Large screen"}, {"Slow", "Fast"}};

    final Map<String, String> passwords = new HashMap<>();
    final Map<String, Integer> userIds = new HashMap<>();
    final List<String> names = new ArrayList<>();
    final Map<String, Integer> signedIn = new HashMap<>();
    final Map<Integer, Map<String, Integer>> scores = new HashMap<>();
    HttpServer server;

    public static void main(String[] args) throws IOException {
        new GameServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    body.length > 0 ? ArithmeticCodec.decode(body) : new byte[0]));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            str(out, "OK");
            synchronized (this) {
                answer(q, in, out);
            }
            reply = ArithmeticCodec.encode(bytes.toByteArray());
        } catch (Exception e) {
            reply = "Error".getBytes("US-ASCII");
        }
        ex.sendResponseHeaders(200, reply.length);
        OutputStream os = ex.getResponseBody();
        os.write(reply);
        os.close();
    }

    void answer(Map<String, String> q, DataInputStream in, DataOutputStream out) throws IOException {
        String a = q.get("a");
        if ("a".equals(a)) {
            // The licence server refuses every key.
            out.writeByte(0);
        } else if ("b".equals(a)) {
            String[] list = q.containsKey("p") ? MODELS[Integer.parseInt(q.get("p"))] : MAKERS;
            out.writeByte(list.length);
            for (int i = 0; i < list.length; i++) {
                out.writeByte(i);
                str(out, list[i]);
            }
        } else if ("s".equals(a)) {
            int id = Integer.parseInt(q.get("s"));
            // difficulty, laps, cars, 2 - slots, track, sound, music, vibration, keep memory,
            // camera, control, skin, traffic, tutorial, hints, language, brightness, haptic
            out.write(new byte[] {2, 3, 4, 2, 0, 1, 1, 1, (byte) id, 0, 0, 0, 2, 1, 1, 0, 0, 0});
        } else if ("i".equals(a)) {
            out.writeInt(0);
            out.writeInt(TOUR_VERSION);
            out.writeInt(SECONDS_LEFT);
            out.writeByte(1);
        } else if ("t".equals(a)) {
            in.readByte();
            String key = in.readUTF();
            out.writeInt(TOUR_VERSION);
            out.writeInt(SECONDS_LEFT);
            str(out, playerOf(key));
            out.writeByte(1);
            out.writeByte(PAGES.length);
            for (int i = 0; i < PAGES.length; i++) {
                out.writeInt(i + 1);
                out.writeByte((Integer) PAGES[i][1]);
                out.writeByte((Integer) PAGES[i][2]);
                out.writeByte((Integer) PAGES[i][3]);
                byte[] level = resource("/levels/" + PAGES[i][0]);
                out.writeInt(level.length);
                out.write(level);
                str(out, (String) PAGES[i][4]);
                byte[] car = resource("/cars/rally.car");
                out.writeInt(car.length);
                out.write(car);
            }
            signIn(out, key);
        } else if ("u".equals(a)) {
            upload(in, out);
        } else if ("j".equals(a) || "c".equals(a) || "n".equals(a)) {
            in.readByte();
            String key = in.readUTF();
            String user = in.readUTF();
            String pass = in.readUTF();
            int result = 0;
            if ("j".equals(a)) {
                if (passwords.containsKey(user)) {
                    result = 2;
                } else {
                    passwords.put(user, pass);
                    userIds.put(user, names.size() + 1);
                    names.add(user);
                    signedIn.put(key, userIds.get(user));
                }
            } else if ("c".equals(a)) {
                if (pass.equals(passwords.get(user))) {
                    signedIn.put(key, userIds.get(user));
                } else {
                    result = 1;
                }
            } else {
                Integer id = signedIn.get(key);
                if (id == null) {
                    result = 1;
                } else if (passwords.containsKey(user)) {
                    result = 2;
                } else {
                    String old = names.get(id - 1);
                    passwords.put(user, passwords.remove(old));
                    userIds.remove(old);
                    userIds.put(user, id);
                    names.set(id - 1, user);
                }
            }
            out.writeByte(result);
            signIn(out, key);
        } else if ("l".equals(a)) {
            in.readByte();
            String key = in.readUTF();
            in.readInt();
            signedIn.remove(key);
            signIn(out, key);
        }
    }

    /** The signed-in user of a game (id, name), or -1 and an empty name. */
    void signIn(DataOutputStream out, String key) throws IOException {
        Integer id = signedIn.get(key);
        out.writeInt(id == null ? -1 : id);
        str(out, id == null ? "" : names.get(id - 1));
    }

    String playerOf(String key) {
        Integer id = signedIn.get(key);
        return id == null ? "" : names.get(id - 1);
    }

    /** Stores the uploaded scores and answers with each page's ranking. */
    void upload(DataInputStream in, DataOutputStream out) throws IOException {
        in.readByte();
        String key = in.readUTF();
        String client = in.readUTF();
        in.readInt();
        int n = in.readByte();
        String player = playerOf(key).length() > 0 ? playerOf(key) : (client.length() > 0 ? client : "Guest");
        for (int i = 0; i < n; i++) {
            int page = in.readInt();
            int score = in.readInt();
            if (score <= 0 || page < 1 || page > PAGES.length) {
                continue;
            }
            Map<String, Integer> table = scores.computeIfAbsent(page, p -> new HashMap<>());
            Integer old = table.get(player);
            if (old == null || better(page, score, old)) {
                table.put(player, score);
            }
        }
        List<String> refs = new ArrayList<>();
        out.writeByte(123);
        out.writeInt(SECONDS_LEFT);
        out.writeByte(1);
        str(out, playerOf(key));
        signIn(out, key);
        List<List<String>> rankings = new ArrayList<>();
        for (int page = 1; page <= PAGES.length; page++) {
            rankings.add(ranking(page));
            for (String name : rankings.get(page - 1)) {
                if (!refs.contains(name)) {
                    refs.add(name);
                }
            }
        }
        out.writeInt(refs.size());
        for (String name : refs) {
            str(out, name);
        }
        int points = 0;
        int best = 0;
        for (int page = 1; page <= PAGES.length; page++) {
            List<String> rank = rankings.get(page - 1);
            Map<String, Integer> table = scores.getOrDefault(page, new HashMap<>());
            int place = rank.indexOf(player) + 1;
            int pagePoints = place > 0 ? Math.max(0, 10 - place) : 0;
            points += pagePoints;
            if (place > 0 && (best == 0 || place < best)) {
                best = place;
            }
            out.writeInt(table.getOrDefault(player, 0));
            out.writeInt(place);
            out.writeInt(pagePoints);
            out.writeInt(rank.size());
            for (String name : rank) {
                out.writeInt(refs.indexOf(name) + 1);
                out.writeInt(table.get(name));
            }
        }
        out.writeInt(points);
        out.writeInt(best);
        List<String> top = ranking(0);
        for (int i = 0; i < 3; i++) {
            out.writeInt(i < top.size() && refs.contains(top.get(i)) ? refs.indexOf(top.get(i)) + 1 : 0);
            out.writeInt(i < top.size() ? total(top.get(i)) : 0);
        }
    }

    boolean better(int page, int score, int old) {
        return (Integer) PAGES[page - 1][3] == 2 ? score > old : score < old;
    }

    /** Players of a page, best first; page 0 ranks everyone by points over all pages. */
    List<String> ranking(int page) {
        List<String> list = new ArrayList<>();
        if (page == 0) {
            for (Map<String, Integer> table : scores.values()) {
                for (String name : table.keySet()) {
                    if (!list.contains(name)) {
                        list.add(name);
                    }
                }
            }
            list.sort((x, y) -> total(y) - total(x));
            return list;
        }
        Map<String, Integer> table = scores.getOrDefault(page, new HashMap<>());
        list.addAll(table.keySet());
        list.sort((x, y) -> better(page, table.get(x), table.get(y)) ? -1 : (table.get(x).equals(table.get(y)) ? 0 : 1));
        return list;
    }

    int total(String name) {
        int points = 0;
        for (int page = 1; page <= PAGES.length; page++) {
            int place = ranking(page).indexOf(name) + 1;
            points += place > 0 ? Math.max(0, 10 - place) : 0;
        }
        return points;
    }

    static void str(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        out.writeByte(b.length);
        out.write(b);
    }

    /** An entry of the game's resource archive; entries lie one after another in data.0. */
    static byte[] resource(String name) throws IOException {
        DataInputStream index = new DataInputStream(GameServer.class.getResourceAsStream("/data"));
        int count = index.readShort();
        index.readInt();
        int start = -1;
        int end = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            byte[] entry = new byte[index.readUnsignedByte()];
            index.readFully(entry);
            int offset = index.readInt();
            if (("/" + new String(entry, "US-ASCII")).equals(name)) {
                start = offset;
            } else if (start >= 0 && offset > start && offset < end) {
                end = offset;
            }
        }
        byte[] chunk = readAll(GameServer.class.getResourceAsStream("/data.0"));
        byte[] data = new byte[Math.min(end, chunk.length) - start];
        System.arraycopy(chunk, start, data, 0, data.length);
        return data;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    q.put(part.substring(0, eq), part.substring(eq + 1));
                }
            }
        }
        return q;
    }
}
