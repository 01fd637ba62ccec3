/*
 * Stand-in for the app's backend server, which proxied a marketplace's product search, a web
 * image search and a postal-code lookup, none of which can be reached here. It answers the same
 * endpoints from its own small catalogue (catalogue.json beside it), computing every answer from
 * the query; photo URLs point back at this server, which serves a plain placeholder image.
 * Run alone: mvn -q test-compile exec:java (port 8765, or -Dexec.args=PORT).
 */
package com.hw.productsearch.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class StubServer {
    private final JSONArray products;
    private final JSONObject zipcodes;
    private final byte[] placeholder;

    StubServer() throws Exception {
        JSONObject catalogue = new JSONObject(new String(read("catalogue.json"), StandardCharsets.UTF_8));
        products = catalogue.getJSONArray("products");
        zipcodes = catalogue.getJSONObject("zipcodes");
        placeholder = read("placeholder.png");
    }

    public static HttpServer start(int port) throws Exception {
        StubServer stub = new StubServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("stub server listening on http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        // Links in answers are built from the request's Host header, so they point back at
        // whatever host and port the client used.
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        try {
            // Every path under /photos/ gets the same placeholder image, whatever product id and
            // index it names.
            if (path.startsWith("/photos/")) {
                send(exchange, 200, "image/png", placeholder);
                return;
            }
            Object answer;
            switch (path) {
                case "/searchproducts": answer = search(query, base); break;
                case "/productdetail": answer = detail(query.get("ItemID"), base); break;
                case "/similaritems": answer = similar(query.get("ItemID"), base); break;
                case "/customsearch": answer = customSearch(query.getOrDefault("title", ""), base); break;
                case "/zipcodes": answer = zipcodes(query.getOrDefault("startsWith", "")); break;
                // Any other path gets a plain-text 404.
                default:
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
            }
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The numbered itemFilter(n).name/.value pairs of the query, by filter name. */
    static Map<String, List<String>> itemFilters(Map<String, String> query) {
        Map<String, List<String>> filters = new HashMap<>();
        for (int n = 0; query.containsKey("itemFilter(" + n + ").name"); n++) {
            List<String> values = new ArrayList<>();
            String prefix = "itemFilter(" + n + ").value";
            if (query.containsKey(prefix)) {
                values.add(query.get(prefix));
            }
            for (int k = 0; query.containsKey(prefix + "(" + k + ")"); k++) {
                values.add(query.get(prefix + "(" + k + ")"));
            }
            filters.put(query.get("itemFilter(" + n + ").name"), values);
        }
        return filters;
    }

    private JSONArray search(Map<String, String> query, String base) throws Exception {
        String[] keywords = query.getOrDefault("keywords", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        String category = query.get("categoryId");
        Map<String, List<String>> filters = itemFilters(query);
        Set<String> names = new HashSet<>();
        JSONArray result = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            String name = p.getString("name");
            boolean match = Arrays.stream(keywords).allMatch(name.toLowerCase(Locale.ROOT)::contains)
                    && (category == null || category.equals(p.getString("category")))
                    && (!filters.containsKey("Condition") || filters.get("Condition").contains(p.getString("condition")))
                    && (!isTrue(filters, "FreeShippingOnly") || p.getDouble("shippingcost") == 0)
                    && (!isTrue(filters, "LocalPickupOnly") || p.getBoolean("localpickup"))
                    && (!filters.containsKey("MaxDistance") || withinMiles(query.get("buyerPostalCode"),
                            p.getString("postalcode"), Double.parseDouble(filters.get("MaxDistance").get(0))))
                    && (!isTrue(filters, "HideDuplicateItems") || names.add(name));
            if (match) {
                result.put(new JSONObject()
                        .put("id", p.getString("id"))
                        .put("name", name)
                        .put("photo", photo(base, p, 1))
                        .put("price", p.getDouble("price"))
                        .put("shippingcost", p.getDouble("shippingcost") == 0 ? "Free Shipping"
                                : String.format(Locale.US, "$%.2f", p.getDouble("shippingcost")))
                        .put("postalcode", p.getString("postalcode"))
                        .put("condition", p.getString("condition"))
                        .put("handlingtime", p.getString("handlingtime")));
            }
        }
        return result;
    }

    private JSONArray detail(String id, String base) throws Exception {
        JSONArray result = new JSONArray();
        JSONObject p = find(id);
        if (p != null) {
            JSONArray photos = new JSONArray();
            for (int k = 1; k <= p.getInt("photos"); k++) {
                photos.put(photo(base, p, k));
            }
            JSONObject detail = new JSONObject()
                    .put("photo", photos)
                    .put("price", String.format(Locale.US, "$%.2f", p.getDouble("price")))
                    .put("storeurl", base + "/stores/" + p.getString("storename").replace(' ', '-'))
                    .put("url", base + "/items/" + id);
            for (String key : new String[]{"subtitle", "brand", "itemspecifics", "storename", "feedbackscore",
                    "popularity", "feedbackratingstar", "globalshipping", "conditiondescription",
                    "returnsaccepted", "returnswithin", "refund", "shippingcostpaidby"}) {
                detail.put(key, p.get(key));
            }
            result.put(detail);
        }
        return result;
    }

    private JSONArray similar(String id, String base) throws Exception {
        JSONArray result = new JSONArray();
        JSONObject item = find(id);
        for (int i = 0; item != null && i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            if (!p.getString("id").equals(id) && p.getString("category").equals(item.getString("category"))) {
                result.put(new JSONObject()
                        .put("title", p.getString("name"))
                        .put("photo", photo(base, p, 1))
                        .put("shippingcost", p.getDouble("shippingcost"))
                        .put("timeleft", p.getInt("timeleft"))
                        .put("url", base + "/items/" + p.getString("id"))
                        .put("price", p.getDouble("price")));
            }
        }
        return result;
    }

    private JSONObject customSearch(String title, String base) throws Exception {
        Set<String> words = new HashSet<>(Arrays.asList(title.toLowerCase(Locale.ROOT).split("\\W+")));
        words.remove("");
        JSONArray items = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            List<String> name = Arrays.asList(p.getString("name").toLowerCase(Locale.ROOT).split("\\W+"));
            if (name.stream().anyMatch(words::contains)) {
                for (int k = 1; k <= p.getInt("photos"); k++) {
                    items.put(new JSONObject().put("link", photo(base, p, k)));
                }
            }
        }
        return new JSONObject().put("items", items);
    }

    private JSONArray zipcodes(String prefix) throws Exception {
        TreeSet<String> codes = new TreeSet<>();
        for (Iterator<String> keys = zipcodes.keys(); keys.hasNext(); ) {
            String code = keys.next();
            if (code.startsWith(prefix)) {
                codes.add(code);
            }
        }
        JSONArray result = new JSONArray();
        for (String code : codes) {
            if (result.length() < 5) {
                result.put(new JSONObject().put("zipcode", code));
            }
        }
        return result;
    }

    /** Great-circle distance between the two codes' coordinates; an unknown code is never near. */
    private boolean withinMiles(String from, String to, double miles) throws Exception {
        if (from == null || !zipcodes.has(from) || !zipcodes.has(to)) {
            return false;
        }
        JSONArray a = zipcodes.getJSONArray(from), b = zipcodes.getJSONArray(to);
        double lat1 = Math.toRadians(a.getDouble(0)), lat2 = Math.toRadians(b.getDouble(0));
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.getDouble(1) - a.getDouble(1));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(h)) <= miles;
    }

    private static boolean isTrue(Map<String, List<String>> filters, String name) {
        return filters.containsKey(name) && filters.get(name).contains("true");
    }

    private JSONObject find(String id) throws Exception {
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("id").equals(id)) {
                return products.getJSONObject(i);
            }
        }
        return null;
    }

    private static String photo(String base, JSONObject p, int k) throws Exception {
        return base + "/photos/" + p.getString("id") + "/" + k + ".png";
    }

    static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] read(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
