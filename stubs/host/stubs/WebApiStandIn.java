/*
 * Stand-in for the app's web API (a server of its maker's), on loopback. It answers from the data file
 * stubs/data/webapi.json: user points kept per uuid, notices with an image it serves, purchase items,
 * sns.write and purchase.buy credits, the app version, and the gateway lookup for a QR code's URL.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebApiStandIn {
    private final JSONObject data;
    private final HttpServer server;
    private final Map<String, Integer> points = new HashMap<String, Integer>();
    private final Map<String, String> gateways = new HashMap<String, String>();
    private final Set<String> creditedArticles = new HashSet<String>();
    private final Set<String> creditedPurchases = new HashSet<String>();
    /** The version the API reports, from the data file until a test sets another. */
    public String version;

    public WebApiStandIn() throws IOException, JSONException {
        data = new JSONObject(new String(resource("webapi.json"), StandardCharsets.UTF_8));
        version = data.getString("version");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = WebApiStandIn.class.getResourceAsStream("/stubdata/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** The gateway found under this id is at host:port. */
    public synchronized void addGateway(String id, String host, int port) {
        gateways.put(id, host + ":" + port);
    }

    public synchronized int points(String uuid) {
        Integer point = points.get(uuid);
        return point != null ? point : data.optInt("start_point");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            if (path.equals("/company.html")) {
                body = data.getString("company_page").getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else if (path.equals("/api/remotex/notice.image.php")) {
                body = resource(data.getJSONObject("images").getString(query.get("id")));
                type = "image/png";
            } else {
                body = answer(path.replace("/api/remotex/", ""), query).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 404;
            body = ("{\"error\":{\"code\":404,\"msg\":\"" + path + " is not served\"}}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", 0).put("msg", ""));
    }

    private static JSONObject error(int code, String msg) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("msg", msg));
    }

    private synchronized JSONObject answer(String api, Map<String, String> q) throws Exception {
        String uuid = q.get("uuid");
        switch (api) {
            case "user.info.php":
                if (uuid == null || uuid.isEmpty()) return error(400, "uuid is missing");
                return ok().put("user_info", new JSONObject().put("user_key", "U" + Integer.toHexString(uuid.hashCode())).put("point", points(uuid)));
            case "notice.list.php": {
                JSONArray list = data.getJSONObject("notices").optJSONArray(q.get("lang"));
                return list == null ? error(404, "No notices in this language.") : ok().put("list", list);
            }
            case "purchase.item.list.php": {
                JSONArray list = new JSONArray();
                JSONArray items = data.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    list.put(new JSONObject().put("code", item.get("code")).put("name", item.get("name")).put("price", item.get("price")));
                }
                return ok().put("list", list);
            }
            case "sns.write.php": {
                String type = q.get("type"), article = q.get("article_id"), token = q.get("access_token");
                if (uuid == null || article == null || article.isEmpty() || token == null || token.isEmpty()
                        || !data.getJSONObject("sns_point").has(String.valueOf(type))) {
                    return error(400, "The post could not be checked.");
                }
                if (!creditedArticles.add(type + "/" + article)) return error(409, "This post was already credited.");
                points.put(uuid, points(uuid) + data.getJSONObject("sns_point").getInt(type));
                return ok();
            }
            case "purchase.buy.php":
                return buy(uuid, q.get("receipt"), q.get("sign"));
            case "version.php":
                return ok().put("android", new JSONObject().put("version", version));
            case "gateway.info.php": {
                String address = gateways.get(q.get("pc"));
                if (address == null || uuid == null) {
                    return new JSONObject().put("error_code", 404).put("error_desc", "This PC is not registered with the gateway.");
                }
                String[] hostPort = address.split(":");
                return new JSONObject().put("error_code", 0)
                        .put("gateway_info", new JSONObject().put("ip", hostPort[0]).put("port", Integer.parseInt(hostPort[1])));
            }
        }
        throw new IOException("unknown api " + api);
    }

    private JSONObject buy(String uuid, String receipt, String sign) throws Exception {
        if (uuid == null || receipt == null || sign == null) return error(400, "The receipt is missing.");
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(BillingStandIn.storePublicKey());
        verifier.update(receipt.getBytes(StandardCharsets.UTF_8));
        boolean signed;
        try {
            signed = verifier.verify(Base64.getDecoder().decode(sign));
        } catch (IllegalArgumentException | java.security.SignatureException e) {
            signed = false;
        }
        if (!signed) return error(403, "The receipt is not signed by the store.");
        JSONObject purchase = new JSONObject(receipt);
        if (!creditedPurchases.add(purchase.getString("purchaseToken"))) return error(409, "This purchase was already credited.");
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("code").equals(purchase.getString("productId"))) {
                points.put(uuid, points(uuid) + items.getJSONObject(i).getInt("points"));
                return ok();
            }
        }
        return error(404, "Unknown item.");
    }
}
