/**
 * Stand-in for the app's backend server (the *.php endpoints under /Swapi/): users, swaps, replies,
 * likes, reports, avatars and the radar, held in memory and served over HTTP on 127.0.0.1.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {

    private static Backend instance;

    /** Users, swaps and replies as served; each one's id is its index + 1. */
    public final List<JSONObject> users = new ArrayList<JSONObject>();
    public final List<JSONObject> swaps = new ArrayList<JSONObject>();
    public final List<JSONObject> replies = new ArrayList<JSONObject>();
    /** Reports as {swapID, reporterID}. */
    public final List<JSONObject> reports = new ArrayList<JSONObject>();
    /** Passwords by user id. */
    public final Map<Integer, String> passwords = new HashMap<Integer, String>();
    /** Likes as "replyID/userID". */
    public final Set<String> likes = new HashSet<String>();
    /** Avatar JPEGs by "U<userID>/<name>". */
    public final Map<String, byte[]> images = new HashMap<String, byte[]>();
    /** While set, each request's connection is closed unanswered: a network failure. */
    public volatile boolean down;

    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private long lastCreated;

    private static final String[][] USER_UPDATE = {{"nickname", "nickname"}, {"firstname", "firstname"},
            {"lastname", "surname"}, {"city", "city"}, {"job", "job"}, {"residence", "residence"}, {"gender", "gender"},
            {"education", "education"}, {"origin", "originCity"}, {"interests", "interests"}};

    public static synchronized Backend start() {
        if (instance == null) {
            try {
                instance = new Backend();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    private Backend() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        System.setProperty("swapi.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        if (down) {
            exchange.close();
            return;
        }
        String path = exchange.getRequestURI().getPath().replaceFirst("^/Swapi/+", "");
        Map<String, String> p = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), p);
        parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), p);

        byte[] body;
        String type = "text/html; charset=UTF-8";
        if (path.startsWith("user/IMAGE/")) {
            String[] parts = path.split("/");
            body = images.get(parts[2] + "/" + parts[parts.length - 1].replace(".jpg", ""));
            type = "image/jpeg";
        } else {
            String answer;
            try {
                answer = answer(path, p);
            } catch (Exception e) {
                answer = "error";
            }
            body = answer == null ? null : answer.getBytes("UTF-8");
        }
        int status = 200;
        if (body == null) {
            status = 404;
            body = "not found".getBytes("UTF-8");
            type = "text/html; charset=UTF-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String answer(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "user/registerNew.php": {
                for (JSONObject u : users) {
                    if (u.getString("nickname").equalsIgnoreCase(p.get("nickname")) || u.getString("email").equalsIgnoreCase(p.get("email"))) {
                        return "error";
                    }
                }
                JSONObject u = new JSONObject();
                for (String field : new String[]{"firstname", "surname", "phone", "quickbloxID", "originCity", "job",
                        "education", "interests", "gender", "residence", "avatarPath"}) {
                    u.put(field, JSONObject.NULL);
                }
                u.put("id", users.size() + 1).put("nickname", p.get("nickname")).put("email", p.get("email"))
                        .put("city", p.get("city")).put("date", now().substring(0, 19)).put("enabled", 1)
                        .put("replyCount", 0).put("postCount", 0)
                        .put("latitude", Double.parseDouble(p.get("latitude"))).put("longitude", Double.parseDouble(p.get("longitude")));
                users.add(u);
                passwords.put(u.getInt("id"), p.get("password"));
                return String.valueOf(u.getInt("id"));
            }
            case "user/loginNew.php":
                for (JSONObject u : users) {
                    if ((u.getString("nickname").equalsIgnoreCase(p.get("i")) || u.getString("email").equalsIgnoreCase(p.get("i")))
                            && passwords.get(u.getInt("id")).equals(p.get("pass"))) {
                        return u.toString();
                    }
                }
                return "error";
            case "user/setQuickblox.php":
                user(p.get("id")).put("quickbloxID", p.get("qid"));
                return "success";
            case "user/getUserByIdNew.php":
                return user(p.get("id")).toString();
            case "user/updateUser.php": {
                JSONObject u = user(p.get("id"));
                for (String[] field : USER_UPDATE) {
                    if (p.containsKey(field[0])) {
                        u.put(field[1], p.get(field[0]));
                    }
                }
                u.put("latitude", Double.parseDouble(p.get("latitude"))).put("longitude", Double.parseDouble(p.get("longitude")));
                return "success";
            }
            case "user/setAvatar.php": {
                JSONObject u = user(p.get("id"));
                byte[] jpeg = Base64.getMimeDecoder().decode(p.get("image"));
                if (jpeg.length < 2 || jpeg[0] != (byte) 0xFF || jpeg[1] != (byte) 0xD8) {
                    return "error";
                }
                String name = "A" + (images.size() + 1);
                images.put("U" + u.getInt("id") + "/" + name, jpeg);
                u.put("avatarPath", name);
                return name;
            }
            case "swaps/createSwap.php": {
                JSONObject author = user(p.get("authorID"));
                JSONObject s = new JSONObject().put("id", swaps.size() + 1).put("title", p.get("title"))
                        .put("content", p.get("content")).put("created", now()).put("replies", 0).put("open", 1)
                        .put("creator", author.getInt("id")).put("area", p.get("area"))
                        .put("latitude", Double.parseDouble(p.get("latitude"))).put("longitude", Double.parseDouble(p.get("longitude")));
                swaps.add(s);
                author.put("postCount", author.getInt("postCount") + 1);
                return String.valueOf(s.getInt("id"));
            }
            case "swaps/swapsNewGPS.php": {
                double lat = Double.parseDouble(p.get("latitude"));
                double lng = Double.parseDouble(p.get("longitude"));
                String timestamp = p.get("timestamp");
                boolean refresh = "1".equals(p.get("r"));
                JSONArray out = new JSONArray();
                // swaps are in creation order: a refresh walks them oldest first, a page newest first
                for (int i = 0; i < swaps.size() && (refresh || out.length() < 10); i++) {
                    JSONObject s = swaps.get(refresh ? i : swaps.size() - 1 - i);
                    int age = s.getString("created").compareTo(timestamp);
                    if (s.getInt("open") == 1 && km(lat, lng, s.getDouble("latitude"), s.getDouble("longitude")) <= 10
                            && (refresh ? age > 0 : timestamp.equals("0") || age < 0)) {
                        out.put(copy(s).put("elapsedTime", elapsed(s.getString("created"))).put("user", user(s.getString("creator"))));
                    }
                }
                return out.toString();
            }
            case "swaps/repliesNew.php": {
                JSONArray out = new JSONArray();
                for (JSONObject r : replies) {
                    if (r.getString("swapID").equals(p.get("id"))) {
                        out.put(copy(r).put("elapsedTime", elapsed(r.getString("date")))
                                .put("liked", likes.contains(r.getInt("id") + "/" + p.get("uid")) ? 1 : 0)
                                .put("user", user(r.getString("creatorID"))));
                    }
                }
                return out.toString();
            }
            case "swaps/addReply.php": {
                JSONObject swap = swap(p.get("swapID"));
                JSONObject author = user(p.get("creatorID"));
                // the app encodes the text (Uri.encode) before the form encoding
                replies.add(new JSONObject().put("id", replies.size() + 1).put("response", URLDecoder.decode(p.get("response"), "UTF-8"))
                        .put("creatorID", author.getInt("id")).put("swapID", swap.getInt("id")).put("date", now()).put("likes", 0));
                swap.put("replies", swap.getInt("replies") + 1);
                author.put("replyCount", author.getInt("replyCount") + 1);
                return "success";
            }
            case "swaps/likes.php":
                if (!likes.add(p.get("pid") + "/" + p.get("uid"))) {
                    return "error";
                }
                JSONObject reply = replies.get(Integer.parseInt(p.get("pid")) - 1);
                reply.put("likes", reply.getInt("likes") + 1);
                return "success";
            case "swaps/update.php":
                if ("1".equals(p.get("isPost"))) {
                    replies.get(Integer.parseInt(p.get("id")) - 1).put("response", p.get("new"));
                } else {
                    swap(p.get("id")).put("content", p.get("new"));
                }
                return "success";
            case "swaps/close.php":
                swap(p.get("id")).put("open", 0);
                return "success";
            case "/swapi/Swapis/delete.php": // a reply's delete, as CServer asks for it (its host, its path)
                replies.get(Integer.parseInt(p.get("id")) - 1).put("swapID", 0);
                return "success";
            case "swaps/report.php":
                reports.add(new JSONObject().put("swapID", Integer.parseInt(p.get("swapID")))
                        .put("reporterID", Integer.parseInt(p.get("reporterID"))));
                return "success";
            case "radar/radarNew.php": {
                double lat = Double.parseDouble(p.get("latitude"));
                double lng = Double.parseDouble(p.get("longitude"));
                JSONArray out = new JSONArray();
                for (JSONObject u : users) {
                    double distance = km(lat, lng, u.getDouble("latitude"), u.getDouble("longitude"));
                    if (distance <= 5 && u.getInt("id") != Integer.parseInt(p.get("uid"))) {
                        out.put(copy(u).put("distance", String.valueOf(Math.round(distance * 100) / 100.0)));
                    }
                }
                return out.toString();
            }
            case "mail/reset.php":
                if (p.get("email").isEmpty()) {
                    return "noemail";
                }
                for (JSONObject u : users) {
                    if (u.getString("email").equalsIgnoreCase(p.get("email"))) {
                        return "success";
                    }
                }
                return "emailnotfound";
            default:
                return null;
        }
    }

    private JSONObject user(String id) {
        return users.get(Integer.parseInt(id) - 1);
    }

    private JSONObject swap(String id) {
        return swaps.get(Integer.parseInt(id) - 1);
    }

    private static JSONObject copy(JSONObject o) throws Exception {
        return new JSONObject(o.toString());
    }

    /** Now as "yyyy-MM-dd HH:mm:ss.SSS", one millisecond later than the last one at least. */
    private String now() {
        lastCreated = Math.max(new Date().getTime(), lastCreated + 1);
        return format.format(new Date(lastCreated));
    }

    private String elapsed(String created) throws Exception {
        long minutes = (new Date().getTime() - format.parse(created).getTime()) / 60000;
        if (minutes < 1) {
            return "gerade eben";
        }
        if (minutes < 60) {
            return "vor " + minutes + " Min.";
        }
        return minutes < 1440 ? "vor " + minutes / 60 + " Std." : "vor " + minutes / 1440 + " Tagen";
    }

    /** Great-circle distance in km. */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static void parse(String encoded, Map<String, String> p) throws UnsupportedEncodingException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }
}
