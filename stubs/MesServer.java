/*
 * Stand-in for the MES server (an outside host): a small working MES on port 8980 for the
 * client's login, station rights, orders, quality results, alarms, transfer cars, process
 * parameters and work records. Users and rights come from mes-users.txt beside this file;
 * everything else is kept in memory while it runs.
 * Start: java -cp "$(cat target/cp.txt)" stubs/MesServer.java [port]
 */

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class MesServer {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter SN_TIME = DateTimeFormatter.ofPattern("yyMMddHHmmss");

    final List<String[]> users = new ArrayList<>();
    final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    final Map<String, String> orders = new ConcurrentHashMap<>();        // SN -> creating station
    final List<JSONObject> records = new CopyOnWriteArrayList<>();       // quality results
    final List<JSONObject> alarms = new CopyOnWriteArrayList<>();
    final Map<String, String> transfers = new ConcurrentHashMap<>();     // car|floor -> SN
    final List<JSONObject> params = new CopyOnWriteArrayList<>();
    final AtomicInteger snSeq = new AtomicInteger();
    HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8980;
        new MesServer().start(port);
        System.out.println("MES stand-in listening on port " + port);
    }

    public void start(int port) throws IOException {
        Path file = Path.of("stubs", "mes-users.txt");
        if (!Files.exists(file)) {
            file = Path.of("mes-users.txt");
        }
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                users.add(line.split("\\|"));
            }
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/js/a/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath().substring("/js/a/".length());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject ret;
        try {
            if (path.equals("login")) {
                Map<String, String> form = query(body);
                ret = login(findUser(1, decode64(form.get("username"))), decode64(form.get("password")), true);
            } else if (path.equals("mes/mesLogin/login")) {
                ret = login(findUser(3, q.get("username")), null, false);
            } else if (!sessions.containsKey(q.getOrDefault("__sid", ""))) {
                ret = fail("未登录或登录已过期");
            } else {
                ret = call(path, q, body);
            }
        } catch (Exception e) {
            ret = fail("参数错误:" + e.getMessage());
        }
        System.out.println(path + " " + q + " -> " + ret);
        byte[] out = ret.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    JSONObject call(String path, Map<String, String> q, String body) {
        switch (path) {
            case "mes/mesLineProcess/userAuth":
                return ok(JSONObject.of("auth", auth(sessions.get(q.get("__sid")), q.get("oprno"))));
            case "mes/mesProdOrder/createOrder": {
                String sn = String.format("SN%s%05d", LocalDateTime.now().format(SN_TIME), snSeq.incrementAndGet() % 100000);
                orders.put(sn, q.get("oprno"));
                return ok(sn);
            }
            case "mes/mesProdRecord/checkQuality": {
                String sn = q.get("sn");
                if (!orders.containsKey(sn)) {
                    return fail("工件码" + sn + "不存在");
                }
                for (JSONObject r : records) {
                    if (r.getString("sn").equals(sn) && r.getString("result").equals("NG")) {
                        return fail("工件" + sn + "在" + r.getString("oprno") + "判定为NG");
                    }
                }
                return ok("工件可以加工");
            }
            case "mes/mesProdRecord/sendQuality": {
                if (!orders.containsKey(q.get("sn"))) {
                    return fail("工件码" + q.get("sn") + "不存在");
                }
                records.add(record(q, "sn", "oprno", "result", "user", "materials", "lineSn"));
                return ok("结果已保存");
            }
            case "mes/mesDeviceAlarm/deviceAlarm":
                alarms.add(record(q, "oprno", "sn", "content", "user"));
                return ok("报警已记录");
            case "mes/mesTransfer/saveSn":
                transfers.put(q.get("transferSn") + "|" + q.get("transferFloor"), q.get("sn"));
                return ok("中转车" + q.get("transferSn") + "第" + q.get("transferFloor") + "层已绑定");
            case "mes/mesTransfer/getSn": {
                String sn = transfers.get(q.get("transferSn") + "|" + q.get("transferFloor"));
                return sn == null ? fail("中转车" + q.get("transferSn") + "第" + q.get("transferFloor") + "层没有工件") : ok(sn);
            }
            case "mes/mesProdParam/upParams": {
                JSONArray rows = JSON.parseArray(body);
                for (int i = 0; i < rows.size(); i++) {
                    params.add(rows.getJSONObject(i));
                }
                return ok(rows.size());
            }
            case "mes/mesProdRecord/listData": {
                JSONArray list = new JSONArray();
                for (JSONObject r : records) {
                    if ((q.get("oprno") == null || q.get("oprno").equals(r.getString("oprno")))
                            && (q.get("lineSn") == null || q.get("lineSn").equals(r.getString("lineSn")))) {
                        list.add(0, r);
                    }
                }
                return ok(list);
            }
            default:
                return fail("接口不存在:" + path);
        }
    }

    JSONObject login(String[] u, String password, boolean checkPassword) {
        if (u == null || (checkPassword && !u[2].equals(password))) {
            return fail("用户名或密码错误");
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, u);
        JSONObject ret = ok(null);
        ret.put("sessionid", sid);
        ret.put("user", JSONObject.of("id", u[0], "loginCode", u[1]));
        return ret;
    }

    String[] findUser(int column, String value) {
        for (String[] u : users) {
            if (u[column].equals(value)) {
                return u;
            }
        }
        return null;
    }

    // the user's right for a station: 0 none, 1 operator, 2 admin
    static String auth(String[] user, String oprno) {
        for (String right : user[4].split(",")) {
            String[] kv = right.split(":");
            if (kv[0].equals(oprno)) {
                return kv[1];
            }
        }
        return "0";
    }

    static JSONObject record(Map<String, String> q, String... keys) {
        JSONObject r = new JSONObject();
        for (String k : keys) {
            r.put(k, q.getOrDefault(k, ""));
        }
        r.put("createTime", LocalDateTime.now().format(TIME));
        return r;
    }

    static JSONObject ok(Object data) {
        JSONObject ret = JSONObject.of("result", "true", "message", "操作成功");
        if (data != null) {
            ret.put("data", data);
        }
        return ret;
    }

    static JSONObject fail(String message) {
        return JSONObject.of("result", "false", "message", message);
    }

    static String decode64(String s) {
        return s == null ? "" : new String(Base64.getDecoder().decode(s.replace(' ', '+')), StandardCharsets.UTF_8);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }
}
