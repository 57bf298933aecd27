// Stand-in for the auth server that LoginUtils calls (the real one can't be had here): plain, in
// memory, on 127.0.0.1 at the port of the system property auth.server. Ages come from the ID
// number's birth date; play time counts per day, payments per month.
package host;

import com.drameVio.login.IdCardUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class AuthServer {
    private final HttpServer server;
    private final Map<String, JSONObject> accounts = new HashMap<>(); // userid -> pwd, uid, age
    private final Map<String, JSONObject> devices = new HashMap<>(); // imei -> real-name record
    private final Map<String, Integer> counters = new HashMap<>(); // "times|id|day", "fee|id|month"

    private AuthServer() throws IOException {
        int port = URI.create(System.getProperty("auth.server", "http://127.0.0.1:16601")).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/auth/", exchange -> answer(exchange, this::auth));
        server.createContext("/realAuth/v2", exchange -> answer(exchange, this::realAuth));
        server.start();
    }

    public static AuthServer start() throws IOException {
        return new AuthServer();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Api {
        JSONObject handle(HttpExchange exchange) throws Exception;
    }

    private static void answer(HttpExchange exchange, Api api) throws IOException {
        byte[] body;
        int status = 200;
        try {
            body = api.handle(exchange).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // POST /auth/{signup,signin,guest,repwd,postdata}, body Base64 of the JSON params
    private JSONObject auth(HttpExchange exchange) throws Exception {
        String api = exchange.getRequestURI().getPath().substring("/auth/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        JSONObject params = new JSONObject(new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8));
        String userid = params.optString("userid");
        String id = userid.isEmpty() ? params.optString("imei") : userid;
        JSONObject account = accounts.get(userid);
        String error = null;
        switch (api) {
            case "signup":
                int age = age(params.optString("uid"));
                if (userid.isEmpty() || account != null) {
                    error = "该用户名已被注册";
                } else if (age < 0) {
                    error = "身份证号码无效";
                } else {
                    account = new JSONObject().put("pwd", params.optString("pwd")).put("uid", params.optString("uid")).put("age", age);
                    accounts.put(userid, account);
                }
                break;
            case "signin":
                if (account == null || !account.getString("pwd").equals(params.optString("pwd"))) {
                    error = "用户名或密码错误";
                } else if (account.getInt("age") < 18 && count("times", id) >= 5400) {
                    error = "超出今日游戏时长";
                }
                break;
            case "guest":
                if (count("times", id) >= 3600) {
                    error = "超出游客体验时长";
                }
                break;
            case "repwd":
                if (account == null || !account.getString("uid").equalsIgnoreCase(params.optString("uid"))) {
                    error = "用户名与身份证号不符";
                } else {
                    account.put("pwd", params.optString("pwd"));
                }
                break;
            case "postdata":
                String event = params.optString("eventId");
                if (event.equals("times") || event.equals("fee")) {
                    counters.merge(key(event, id), params.getInt("eventValue"), Integer::sum);
                } else {
                    error = "未知事件";
                }
                break;
            default:
                throw new IllegalArgumentException("no api " + api);
        }
        JSONObject answer = new JSONObject().put("error", error == null ? 0 : 1).put("errmsg", error == null ? "成功" : error);
        if (error == null && account != null) {
            answer.put("resAge", account.getInt("age"));
        }
        return answer.put("times", count("times", id)).put("fee", count("fee", id));
    }

    // GET /realAuth/v2?value=Base64(query string): handle=auth (name, cardid) or handle=query
    private JSONObject realAuth(HttpExchange exchange) throws Exception {
        String value = exchange.getRequestURI().getRawQuery().substring("value=".length());
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
        }
        String imei = params.get("imei");
        JSONObject record = devices.get(imei);
        boolean change = false;
        if ("auth".equals(params.get("handle"))) {
            String cardid = params.get("cardid");
            int age = age(cardid);
            if (age < 0) {
                return new JSONObject().put("ret", 1).put("msg", "身份证号码无效");
            }
            change = record == null || !record.getString("cardid").equalsIgnoreCase(cardid);
            if (change) {
                String userid = "rn_" + imei + "_" + (accounts.size() + 1);
                String pwd = UUID.randomUUID().toString().substring(0, 8);
                accounts.put(userid, new JSONObject().put("pwd", pwd).put("uid", cardid).put("age", age));
                record = new JSONObject().put("cardid", cardid).put("age", age).put("userid", userid).put("pwd", pwd);
                devices.put(imei, record);
            }
        } else if (record == null) {
            return new JSONObject().put("ret", 1).put("msg", "该设备未实名认证");
        }
        JSONObject body = new JSONObject().put("age", record.getInt("age")).put("userid", record.getString("userid"))
                .put("pwd", record.getString("pwd")).put("change", change ? 1 : 0);
        return new JSONObject().put("ret", 0).put("body", Base64.getEncoder().encodeToString(body.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private int count(String event, String id) {
        return counters.getOrDefault(key(event, id), 0);
    }

    private static String key(String event, String id) {
        return event + "|" + id + "|" + (event.equals("fee") ? YearMonth.now() : LocalDate.now());
    }

    // Whole years since the birth date in a valid ID number, else -1.
    private static int age(String cardid) {
        if (!"correct".equals(IdCardUtil.IdentityCardVerification(cardid))) {
            return -1;
        }
        String birth = cardid.length() == 18 ? cardid.substring(6, 14) : "19" + cardid.substring(6, 12);
        return Period.between(LocalDate.parse(birth, DateTimeFormatter.BASIC_ISO_DATE), LocalDate.now()).getYears();
    }
}
