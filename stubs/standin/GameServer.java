/*
 * Stand-in for the game's server (login host and base host), written from what the framework
 * sends and parses: a small HTTP server on 127.0.0.1, started in-process. It answers from what it
 * is sent and from the items, products and refusals it is given.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    private final HttpServer server;
    private final byte[] accessKey;
    private final Map<String, JSONObject> refusedVersions = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> itemLists = new HashMap<String, JSONObject>();
    private final Set<String> nonconsumables = new HashSet<String>();
    private final Set<String> refusedProducts = new HashSet<String>();
    /** keyword -> {password, uuid} */
    private final Map<String, String[]> accounts = new HashMap<String, String[]>();
    /** each payment it was sent: {signatedData, signature} as received */
    public final List<String[]> payments = new ArrayList<String[]>();

    /**
     * @param port 0 for a free one
     * @param accessKey the framework's access key, which the client encrypts with
     */
    public GameServer(int port, String accessKey) throws IOException {
        this.accessKey = accessKey.getBytes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/login", exchange -> answer(exchange, login(query(exchange))));
        server.createContext("/base", this::base);
        server.start();
    }

    public String loginHost() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/login";
    }

    public String baseHost() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/base";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void refuseVersion(String version, int errorcode, String errormessage) {
        refusedVersions.put(version, json("url", "", "errorcode", errorcode, "errormessage", errormessage));
    }

    /** An item of the list for itemType; productId may be empty. */
    public synchronized void addItem(String itemType, String key, String productId, String name) {
        if (!itemLists.containsKey(itemType)) {
            addItemType(itemType);
        }
        put(itemLists.get(itemType), key, json("id", key, "product_id", productId, "name", name, "icon", key + ".png", "message", "about " + name));
    }

    /** A type whose item list is empty until items are added. */
    public synchronized void addItemType(String itemType) {
        itemLists.put(itemType, new JSONObject());
    }

    public synchronized void setNonconsumable(String productId) {
        nonconsumables.add(productId);
    }

    public synchronized void refuseProduct(String productId) {
        refusedProducts.add(productId);
    }

    private synchronized JSONObject login(Map<String, String> query) {
        JSONObject refused = refusedVersions.get(query.get("version"));
        return refused != null ? refused : json("url", baseHost());
    }

    private void base(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String body = new String(read(exchange.getRequestBody()));
        Map<String, String> form = form(body);
        JSONObject reply;
        synchronized (this) {
            switch (String.valueOf(query.get("f"))) {
            case "payment_itemlist":
                // a type it has no list for is answered without one
                reply = result(true, "", json("list", itemLists.get(query.get("type"))), new JSONObject());
                break;
            case "payment_paymentgoogle":
                reply = payment(form.get("signatedData"), form.get("signature"));
                break;
            case "auth_registkey":
                reply = registKey(form, exchange.getRequestHeaders());
                break;
            case "auth_registuuid":
                reply = registUuid(form);
                break;
            default:
                JSONObject headers = new JSONObject();
                for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
                    if (e.getKey().toLowerCase().startsWith("x-evrevan")) {
                        put(headers, e.getKey().toLowerCase(), e.getValue().get(0));
                    }
                }
                reply = result(true, "", json("method", exchange.getRequestMethod(),
                        "query", exchange.getRequestURI().getRawQuery(), "headers", headers,
                        "content_type", exchange.getRequestHeaders().getFirst("Content-Type"), "body", body), new JSONObject());
            }
        }
        answer(exchange, reply);
    }

    private JSONObject payment(String signatedData, String signature) {
        payments.add(new String[] { signatedData, signature });
        String productId;
        try {
            productId = new JSONObject(signatedData).optString("productId");
        } catch (JSONException e) {
            return result(false, "purchase data unreadable", new JSONObject(), new JSONObject());
        }
        if (refusedProducts.contains(productId)) {
            return result(false, "payment refused: " + productId, new JSONObject(), new JSONObject());
        }
        return result(true, "", new JSONObject(), json("nonconsumable", nonconsumables.contains(productId) ? "1" : "0"));
    }

    private JSONObject registKey(Map<String, String> form, Headers headers) {
        JSONObject request = decrypt(form.get("key"), form.get("iv"));
        String uuid = null;
        try {
            JSONObject header = new JSONObject(new String(decode(headers.getFirst("X-Evrevan-header"))));
            uuid = new String(crypt(decode(header.getString("uuid")), decode(header.getString("iv"))));
        } catch (Exception e) {
            // no readable uuid
        }
        if (request == null || uuid == null) {
            return result(false, "bad request", new JSONObject(), new JSONObject());
        }
        accounts.put(request.optString("key"), new String[] { request.optString("pass"), uuid });
        return result(true, "", new JSONObject(), new JSONObject());
    }

    private JSONObject registUuid(Map<String, String> form) {
        JSONObject request = decrypt(form.get("key"), form.get("iv"));
        String[] account = request == null ? null : accounts.get(request.optString("key"));
        if (account == null || !account[0].equals(request.optString("pass"))) {
            return result(false, "keyword or password is wrong", new JSONObject(), new JSONObject());
        }
        return result(true, "", json("uuid", account[1]), new JSONObject());
    }

    /** The JSON that the client encrypted with the access key and the iv, or null. */
    private JSONObject decrypt(String key, String iv) {
        try {
            return new JSONObject(new String(crypt(decode(key), decode(iv))));
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] crypt(byte[] data, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(accessKey, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] decode(String base64url) {
        return Base64.getUrlDecoder().decode(base64url);
    }

    private static String encode(JSONObject json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().getBytes());
    }

    /** The framework server's answer: result, code, message, base64url data and sysdata. */
    private static JSONObject result(boolean ok, String message, JSONObject data, JSONObject sysdata) {
        return json("result", ok ? "1" : "0", "code", ok ? 0 : 1, "message", message, "data", encode(data), "sysdata", encode(sysdata));
    }

    private static void answer(HttpExchange exchange, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes();
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query's pairs, URL-decoded. */
    private static Map<String, String> query(HttpExchange exchange) {
        return form(exchange.getRequestURI().getRawQuery());
    }

    private static Map<String, String> form(String text) {
        Map<String, String> pairs = new HashMap<String, String>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    pairs.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return pairs;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(json, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
