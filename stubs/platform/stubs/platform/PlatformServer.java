// Stand-in for the platform API (device API v1/v2, in-app API, inbox API, customer API), which
// can't be had here: a small in-memory HTTP server on 127.0.0.1 for tests and examples.
//
// Base URLs to hand to the SDK:
//   Configuration.Builder.setUrlDeviceApi -> deviceApiUrl()  http://127.0.0.1:PORT/v1
//   InAppConfiguration urlInAppApi        -> inAppApiUrl()   http://127.0.0.1:PORT/v2
//   Configuration.Builder.setUrlInboxApi  -> inboxApiUrl()   http://127.0.0.1:PORT/inbox/v1
// The customer API is the device API URL forced to v2; device API paths answer under /v1 and /v2.
// Application config, topic catalogue, in-app campaigns (their HTML served at
// /content/{inAppId}.html) and inbox messages come from the JSON data file; devices, topic
// subscriptions, customers, links, inbox statuses, tokens and events are kept in memory.
// Every reply is the envelope {statusCode, message, data}; the HTTP status equals statusCode.
package stubs.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlatformServer {

    private static final String EPOCH = "1970-01-01T00:00:00.000Z";
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final HttpServer server;
    private final Map<String, JSONObject> apps = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Customer> customers = new LinkedHashMap<>();
    private final Map<String, String> inboxStatus = new LinkedHashMap<>();
    private final Map<String, String> lastAccess = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final List<JSONObject> events = new ArrayList<>();

    private static final class Device {
        String id;
        String appKey;
        boolean enabled = true;
        JSONObject fields = new JSONObject();
        List<Integer> externalApps = new ArrayList<>();
        Set<String> topics = new LinkedHashSet<>();
    }

    private static final class Customer {
        String id = UUID.randomUUID().toString();
        String appKey;
        String customerId;
        Map<String, Object> fields = new LinkedHashMap<>();
        Set<String> links = new LinkedHashSet<>();
        String createdAt;
        String updatedAt;
    }

    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: method, path, path without version prefix, query, body, Authorization, app. */
    private static final class Req {
        String method, path, r, body, auth, appKey;
        Map<String, List<String>> q;
        JSONObject app;

        String param(String name) {
            List<String> v = q.get(name);
            return v == null ? null : v.get(0);
        }
    }

    private PlatformServer(int port, String data) throws Exception {
        String text = data.trim().startsWith("{") ? data : new String(Files.readAllBytes(Paths.get(data)), StandardCharsets.UTF_8);
        JSONArray list = new JSONObject(text).getJSONArray("applications");
        for (int i = 0; i < list.length(); i++) {
            apps.put(list.getJSONObject(i).getString("appKey"), list.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving; port 0 picks a free port; the data is a JSON file path or the JSON text. */
    public static PlatformServer start(int port, String dataJsonPathOrJsonText) throws Exception {
        return new PlatformServer(port, dataJsonPathOrJsonText);
    }

    /** Usage: PlatformServer PORT DATA_JSON_PATH (PORT 0 = any free port). Serves until killed. */
    public static void main(String[] args) throws Exception {
        PlatformServer s = start(Integer.parseInt(args[0]), args[1]);
        System.out.println(s.url());
        System.out.println("device API " + s.deviceApiUrl() + " in-app API " + s.inAppApiUrl() + " inbox API " + s.inboxApiUrl());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String deviceApiUrl() {
        return url() + "/v1";
    }

    public String inAppApiUrl() {
        return url() + "/v2";
    }

    public String inboxApiUrl() {
        return url() + "/inbox/v1";
    }

    public void stop() {
        server.stop(0);
    }

    /** Events received, in order: {id, type, method, path, appKey, query, body, receivedAt}. */
    public synchronized List<JSONObject> events() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : events) {
            out.add(wrap(() -> new JSONObject(e.toString())));
        }
        return out;
    }

    /** Devices, as the device API answers them (with their appKey and subscribed topic codes). */
    public synchronized List<JSONObject> devices() {
        List<JSONObject> out = new ArrayList<>();
        for (Device d : devices.values()) {
            out.add(wrap(() -> deviceJson(d)));
        }
        return out;
    }

    /** Customers, as the customer API answers them, plus appKey, fields and links ("channel/deviceId"). */
    public synchronized List<JSONObject> customers() {
        List<JSONObject> out = new ArrayList<>();
        for (Customer c : customers.values()) {
            out.add(wrap(() -> {
                JSONObject f = new JSONObject();
                for (Map.Entry<String, Object> e : c.fields.entrySet()) {
                    f.put(e.getKey(), e.getValue());
                }
                JSONArray links = new JSONArray();
                c.links.forEach(links::put);
                return customerJson(c).put("appKey", c.appKey).put("fields", f).put("links", links);
            }));
        }
        return out;
    }

    /** Current inbox status (sent, click or deleted) of a message for an external id; throws if none. */
    public synchronized String inboxStatus(String appKey, String externalId, int sendingId) {
        return wrap(() -> status(appKey, externalId, message(apps.get(appKey), externalId, String.valueOf(sendingId))));
    }

    /** Expires every inbox token issued so far: webhook-mode requests carrying one then get 401. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    // ---- HTTP

    private synchronized void handle(HttpExchange ex) {
        int status = 200;
        String message = "OK";
        Object data = null;
        try {
            Req x = new Req();
            x.method = ex.getRequestMethod();
            x.path = ex.getRequestURI().getRawPath();
            x.r = x.path.matches("/v[12]/.*") ? x.path.substring(3) : "";
            x.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            x.auth = ex.getRequestHeaders().getFirst("Authorization");
            x.q = query(ex.getRequestURI().getRawQuery());
            if (x.method.equals("GET") && x.path.matches("/content/\\d+\\.html")) {
                JSONObject inApp = null;
                for (JSONObject app : apps.values()) {
                    inApp = inApp != null ? inApp : inApp(app, x.path.substring(9, x.path.length() - 5));
                }
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                write(ex, inApp == null ? 404 : 200, inApp == null ? "not found" : inApp.getString("html"));
                return;
            }
            try {
                x.app = apps.get(x.param("appKey"));
                if (x.app == null) {
                    throw new Fail(401, "appKey not valid");
                }
                x.appKey = x.app.getString("appKey");
                data = x.path.startsWith("/inbox/v1/") ? inbox(x, x.path.substring(9)) : route(x);
                status = x.method.equals("POST") && x.r.equals("/device") ? 201 : 200;
            } catch (Fail f) {
                status = f.status;
                message = f.getMessage();
            } catch (JSONException e) {
                status = 400;
                message = "malformed body: " + e.getMessage();
            }
        } catch (Exception e) {
            status = 500;
            message = String.valueOf(e);
        }
        try {
            JSONObject envelope = new JSONObject().put("statusCode", status).put("message", message);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            write(ex, status, (data == null ? envelope : envelope.put("data", data)).toString());
        } catch (Exception e) {
            ex.close();
        }
    }

    private static void write(HttpExchange ex, int status, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object route(Req x) throws Exception {
        JSONObject app = x.app;
        switch (x.method + " " + x.r) {
            case "GET /application/all":
                return new JSONObject().put("id", app.get("id")).put("name", app.getString("name"))
                        .put("configuration", obj(app, "configuration")).put("externalApps", arr(app, "externalApps"));
            case "GET /application":
                JSONObject config = new JSONObject(obj(app, "configV2").toString());
                for (String channel : x.q.getOrDefault("channel", new ArrayList<>())) {
                    config.put(channel, obj(app, "channels").opt(channel));
                }
                return config;
            case "POST /device":
                Device created = new Device();
                created.id = UUID.randomUUID().toString();
                created.appKey = x.appKey;
                JSONObject answer = deviceJson(update(created, object(x.body)));
                devices.put(created.id, created);
                return answer;
            case "GET /device":
                return deviceJson(device(x, x.param("deviceId")));
            case "PUT /device":
                return deviceJson(update(device(x, x.param("deviceId")), object(x.body)));
            case "GET /device/topics":
                return topicList(app, device(x, x.param("deviceId")));
            case "POST /device/topics":
            case "DELETE /device/topics":
                return subscribe(app, device(x, x.param("deviceId")), object(x.body), x.method.equals("POST"));
            case "POST /event/location":
            case "POST /event/permission":
            case "POST /event/push":
            case "POST /event/visit":
            case "POST /event/network":
            case "POST /event/custom":
            case "POST /push/event/click":
            case "POST /push/event/received":
            case "POST /push/event/custom":
                JSONObject event = object(x.body);
                device(x, str(event, "deviceId"));
                return record(x, x.r.endsWith("/custom") ? needs(event, "eventType") : event);
            case "GET /inapp/topic":
                List<JSONObject> all = topics(app, "inapp");
                int limit = number(x.param("limit"), 10);
                JSONArray page = new JSONArray();
                for (int i = number(x.param("page"), 0) * limit, end = i + limit; i < all.size() && i < end; i++) {
                    page.put(topicJson(all.get(i)));
                }
                return page;
            case "POST /inapp/event/print":
            case "POST /inapp/event/click":
            case "POST /inapp/event/form":
                JSONObject inAppEvent = object(x.body);
                if (inAppEvent.has("deviceId")) {
                    device(x, str(inAppEvent, "deviceId"));
                }
                if (inApp(app, inAppEvent.optString("inAppId")) == null) {
                    throw new Fail(404, "campaign not found");
                }
                return record(x, inAppEvent);
            case "GET /customer":
                return customerJson(customer(x, x.param("customerId"), false));
            case "GET /customer/field":
                return customerFields(customer(x, x.param("customerId"), false), x.param("fieldNames"));
            case "PUT /customer/field":
                return putFields(customer(x, x.param("customerId"), true), object(x.body));
            case "DELETE /customer/field":
                return deleteFields(customer(x, x.param("customerId"), false), object(x.body));
            case "POST /customer/link":
            case "DELETE /customer/link":
                return link(x, object(x.body), x.method.equals("POST"));
            case "POST /customer/event/custom":
                JSONObject customerEvent = needs(object(x.body), "eventType");
                Customer c = customer(x, str(customerEvent, "externalCode"), true);
                record(x, customerEvent);
                c.updatedAt = now();
                return customerJson(c);
            default:
                if (x.method.equals("GET") && x.r.startsWith("/inapp/campaign/")) {
                    return campaign(x, x.r.substring(16));
                }
                throw new Fail(404, "not found");
        }
    }

    // ---- device API

    private Device update(Device d, JSONObject body) throws Exception {
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equals("enabled")) {
                d.enabled = body.getBoolean(k);
            } else if (k.equals("externalApps")) {
                d.externalApps.clear();
                for (int i = 0; i < body.getJSONArray(k).length(); i++) {
                    d.externalApps.add(body.getJSONArray(k).getInt(i));
                }
            } else if (!k.equals("deviceId")) {
                d.fields.put(k, body.get(k));
            }
        }
        return d;
    }

    private Device device(Req x, String id) {
        if (id == null || id.isEmpty()) {
            throw new Fail(400, "parameter missing: deviceId");
        }
        Device d = devices.get(id);
        if (d == null || !d.appKey.equals(x.appKey)) {
            throw new Fail(404, "device not found");
        }
        return d;
    }

    private JSONObject deviceJson(Device d) throws Exception {
        JSONArray catalogue = arr(apps.get(d.appKey), "externalApps");
        JSONArray externalApps = new JSONArray();
        for (int id : d.externalApps) {
            JSONObject found = new JSONObject().put("id", id);
            for (int i = 0; i < catalogue.length(); i++) {
                found = catalogue.getJSONObject(i).getInt("id") == id ? catalogue.getJSONObject(i) : found;
            }
            externalApps.put(found);
        }
        JSONArray topics = new JSONArray();
        d.topics.forEach(topics::put);
        return new JSONObject(d.fields.toString()).put("deviceId", d.id).put("enabled", d.enabled)
                .put("externalApps", externalApps).put("topics", topics).put("appKey", d.appKey);
    }

    private JSONArray topicList(JSONObject app, Device d) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject t : topics(app, "push")) {
            out.put(topicJson(t).put("subscribed", d.topics.contains(t.getString("code"))));
        }
        return out;
    }

    /** Subscribes (add) or unsubscribes the codes; all must be push topics of the catalogue. */
    private JSONArray subscribe(JSONObject app, Device d, JSONObject body, boolean add) throws Exception {
        JSONArray codes = body.optJSONArray("topics");
        if (codes == null) {
            throw new Fail(400, "parameter missing: topics");
        }
        Set<String> known = new LinkedHashSet<>();
        for (JSONObject t : topics(app, "push")) {
            known.add(t.getString("code"));
        }
        for (int i = 0; i < codes.length(); i++) {
            if (!known.contains(codes.optString(i))) {
                throw new Fail(404, "topic not found: " + codes.optString(i));
            }
        }
        for (int i = 0; i < codes.length(); i++) {
            if (add) {
                d.topics.add(codes.optString(i));
            } else {
                d.topics.remove(codes.optString(i));
            }
        }
        return topicList(app, d);
    }

    private List<JSONObject> topics(JSONObject app, String channel) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = arr(app, "topics");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("channel", "push").equals(channel)) {
                out.add(all.getJSONObject(i));
            }
        }
        return out;
    }

    private static JSONObject topicJson(JSONObject t) throws Exception {
        return new JSONObject().put("code", t.getString("code")).put("name", t.getString("name"))
                .put("visible", t.optBoolean("visible", true)).put("parentCode", t.opt("parentCode"));
    }

    // ---- in-app API

    private JSONObject inApp(JSONObject app, String id) throws Exception {
        JSONArray inApps = arr(app, "inApps");
        for (int i = 0; i < inApps.length(); i++) {
            if (inApps.getJSONObject(i).optString("inAppId").equals(id)) {
                return inApps.getJSONObject(i);
            }
        }
        return null;
    }

    /** The campaign whose schema code is the tag; {} when expired or filtered out by platform or device type. */
    private JSONObject campaign(Req x, String code) throws Exception {
        JSONArray inApps = arr(x.app, "inApps");
        for (int i = 0; i < inApps.length(); i++) {
            JSONObject c = inApps.getJSONObject(i);
            if (!c.getJSONObject("schema").getString("code").equals(code)) {
                continue;
            }
            JSONObject filters = obj(c, "filters");
            if (c.optString("expiredDate", "9").compareTo(now()) < 0
                    || !allows(filters.optJSONArray("platforms"), x.param("platform"))
                    || !allows(filters.optJSONArray("deviceTypes"), x.param("deviceType"))) {
                return new JSONObject();
            }
            JSONObject out = new JSONObject();
            for (Iterator<String> it = c.keys(); it.hasNext(); ) {
                String k = it.next();
                out.put(k, k.equals("properties") ? new JSONObject(c.get(k).toString()) : c.get(k));
            }
            out.getJSONObject("properties").put("contentUrl", url() + "/content/" + c.getInt("inAppId") + ".html");
            return out.put("html", null);
        }
        throw new Fail(404, "campaign not found");
    }

    private static boolean allows(JSONArray list, String value) {
        return list == null || list.toString().contains("\"" + value + "\"");
    }

    // ---- customer API

    /** The customer of this app with that id (the external id); created when asked to. */
    private Customer customer(Req x, String customerId, boolean create) {
        if (customerId == null || customerId.isEmpty() || customerId.equals("null")) {
            throw new Fail(400, "parameter missing: customerId");
        }
        Customer c = customers.get(x.appKey + "/" + customerId);
        if (c == null && !create) {
            throw new Fail(404, "customer not found");
        }
        if (c == null) {
            c = new Customer();
            c.appKey = x.appKey;
            c.customerId = customerId;
            c.createdAt = now();
            c.updatedAt = c.createdAt;
            customers.put(x.appKey + "/" + customerId, c);
        }
        return c;
    }

    private JSONObject customerJson(Customer c) throws Exception {
        return new JSONObject().put("id", c.id).put("customerId", c.customerId)
                .put("applicationId", apps.get(c.appKey).optString("id"))
                .put("createdAt", c.createdAt).put("updatedAt", c.updatedAt);
    }

    private JSONObject customerFields(Customer c, String names) throws Exception {
        JSONArray list = new JSONArray();
        JSONObject values = new JSONObject();
        for (Map.Entry<String, Object> e : c.fields.entrySet()) {
            if (names == null || ("," + names + ",").contains("," + e.getKey() + ",")) {
                list.put(e.getKey());
                values.put(e.getKey(), e.getValue());
            }
        }
        return new JSONObject().put("customerId", c.customerId).put("customerField", list).put("fields", values);
    }

    private JSONObject putFields(Customer c, JSONObject body) throws Exception {
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String k = it.next();
            c.fields.put(k, body.get(k));
        }
        c.updatedAt = now();
        return customerJson(c);
    }

    private JSONObject deleteFields(Customer c, JSONObject body) throws Exception {
        JSONArray names = body.optJSONArray("fields");
        if (names == null) {
            throw new Fail(400, "parameter missing: fields");
        }
        for (int i = 0; i < names.length(); i++) {
            c.fields.remove(names.optString(i));
        }
        c.updatedAt = now();
        return customerJson(c);
    }

    private JSONObject link(Req x, JSONObject body, boolean add) throws Exception {
        String channel = needs(body, "channel").getString("channel");
        String deviceId = str(body, "deviceId");
        if (deviceId != null) {
            device(x, deviceId);
        }
        Customer c = customer(x, str(body, "customerId"), add);
        if (add) {
            c.links.add(channel + "/" + deviceId);
        } else if (!c.links.remove(channel + "/" + deviceId)) {
            throw new Fail(404, "link not found");
        }
        c.updatedAt = now();
        return customerJson(c);
    }

    // ---- inbox API

    private Object inbox(Req x, String r) throws Exception {
        boolean webhook = "webhook".equals(obj(x.app, "configuration").optString("inboxAuthMode"));
        if ((x.method + " " + r).equals("POST /auth/webhook")) {
            if (!webhook) {
                throw new Fail(403, "forbidden request: inbox auth mode is not webhook");
            }
            object(x.body);
            String token = UUID.randomUUID().toString();
            tokens.put(token, x.appKey);
            return new JSONObject().put("token", token);
        }
        if (webhook && (x.auth == null || !x.auth.startsWith("Bearer ") || !x.appKey.equals(tokens.get(x.auth.substring(7))))) {
            throw new Fail(401, "unauthorized: missing, unknown or expired token");
        }
        String externalId = x.param("externalId");
        if (externalId == null || externalId.isEmpty() || externalId.equals("null")) {
            throw new Fail(400, "parameter missing: externalId");
        }
        String owner = x.appKey + "/" + externalId;
        switch (x.method + " " + r) {
            case "GET /notification":
                return notifications(x, externalId);
            case "PUT /notification":
                JSONObject edit = object(x.body);
                String status = newStatus(edit);
                JSONArray ids = edit.optJSONArray("sendingIds");
                if (ids == null || ids.length() == 0) {
                    throw new Fail(400, "parameter missing: sendingIds");
                }
                for (int i = 0; i < ids.length(); i++) {
                    message(x.app, externalId, ids.optString(i));
                }
                for (int i = 0; i < ids.length(); i++) {
                    inboxStatus.put(owner + "/" + ids.optString(i), status);
                }
                return new JSONObject().put("status", status).put("sendingIds", ids);
            case "GET /counters":
                String access = lastAccess.getOrDefault(owner, EPOCH);
                Map<String, Integer> n = new LinkedHashMap<>();
                for (JSONObject m : messages(x.app, externalId)) {
                    String s = status(x.appKey, externalId, m);
                    n.merge(s, 1, Integer::sum);
                    n.merge("unread", s.equals("sent") && m.getString("sentAt").compareTo(access) >= 0 ? 1 : 0, Integer::sum);
                }
                return new JSONObject().put("sent", n.getOrDefault("sent", 0)).put("click", n.getOrDefault("click", 0))
                        .put("deleted", n.getOrDefault("deleted", 0))
                        .put("unread", new JSONObject().put("count", n.getOrDefault("unread", 0)).put("lastAccess", access));
            default:
                if (r.startsWith("/notification/") && (x.method.equals("GET") || x.method.equals("PUT"))) {
                    JSONObject m = message(x.app, externalId, r.substring(14));
                    if (x.method.equals("PUT")) {
                        inboxStatus.put(owner + "/" + m.optString("sendingId"), newStatus(object(x.body)));
                    }
                    return notificationJson(x.appKey, externalId, m);
                }
                throw new Fail(404, "not found");
        }
    }

    /** One page, newest first; status defaults to sent,click; a first page moves lastAccess to now. */
    private JSONObject notifications(Req x, String externalId) throws Exception {
        int page = number(x.param("page"), 0);
        int pageSize = number(x.param("pageSize"), x.app.optInt("inboxPageSize", 10));
        String from = x.param("dateFrom");
        String to = x.param("dateTo");
        String wanted = "," + (x.param("status") == null ? "sent,click" : x.param("status")) + ",";
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : messages(x.app, externalId)) {
            String sentAt = m.getString("sentAt");
            if (wanted.contains("," + status(x.appKey, externalId, m) + ",")
                    && (from == null || sentAt.compareTo(from) >= 0)
                    && (to == null || sentAt.substring(0, Math.min(to.length(), sentAt.length())).compareTo(to) <= 0)) {
                found.add(m);
            }
        }
        found.sort((a, b) -> b.optString("sentAt").compareTo(a.optString("sentAt")));
        JSONArray list = new JSONArray();
        for (int i = page * pageSize; i < found.size() && i < (page + 1) * pageSize; i++) {
            list.put(notificationJson(x.appKey, externalId, found.get(i)));
        }
        String owner = x.appKey + "/" + externalId;
        JSONObject out = new JSONObject().put("lastAccess", lastAccess.getOrDefault(owner, EPOCH))
                .put("count", found.size()).put("pageSize", pageSize).put("numPage", page)
                .put("externalCode", externalId).put("notifications", list);
        if (page == 0) {
            lastAccess.put(owner, now());
        }
        return out;
    }

    /** Messages of the data file addressed to everyone or to this external id. */
    private List<JSONObject> messages(JSONObject app, String externalId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = arr(app, "inbox");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("externalId", externalId).equals(externalId)) {
                out.add(all.getJSONObject(i));
            }
        }
        return out;
    }

    /** The message with that sending id addressed to that external id; 400 or 404 when none. */
    private JSONObject message(JSONObject app, String externalId, String sendingId) throws Exception {
        if (!sendingId.matches("-?\\d+")) {
            throw new Fail(400, "bad sendingId: " + sendingId);
        }
        for (JSONObject m : messages(app, externalId)) {
            if (m.optString("sendingId").equals(sendingId)) {
                return m;
            }
        }
        throw new Fail(404, "notification not found");
    }

    private String status(String appKey, String externalId, JSONObject m) {
        return inboxStatus.getOrDefault(appKey + "/" + externalId + "/" + m.optString("sendingId"), m.optString("status", "sent"));
    }

    private static String newStatus(JSONObject body) {
        String s = body.optString("status");
        if (!s.equals("sent") && !s.equals("click") && !s.equals("deleted")) {
            throw new Fail(400, "parameter missing or bad: status");
        }
        return s;
    }

    private JSONObject notificationJson(String appKey, String externalId, JSONObject m) throws Exception {
        return new JSONObject().put("id", externalId + ":" + m.getInt("sendingId")).put("externalId", externalId)
                .put("sentAt", m.getString("sentAt")).put("status", status(appKey, externalId, m))
                .put("sendingId", m.getInt("sendingId")).put("campaignId", m.getInt("campaignId"))
                .put("message", m.getJSONObject("message")).put("category", m.opt("category"));
    }

    // ---- helpers

    private JSONObject record(Req x, JSONObject body) throws Exception {
        JSONObject query = new JSONObject();
        for (Map.Entry<String, List<String>> e : x.q.entrySet()) {
            JSONArray values = new JSONArray();
            e.getValue().forEach(values::put);
            query.put(e.getKey(), e.getValue().size() == 1 ? e.getValue().get(0) : values);
        }
        JSONObject event = new JSONObject().put("id", events.size() + 1).put("type", x.r.substring(1))
                .put("method", x.method).put("path", x.path).put("appKey", x.appKey)
                .put("query", query).put("body", body).put("receivedAt", now());
        events.add(event);
        return new JSONObject(event.toString());
    }

    private static JSONObject needs(JSONObject body, String key) {
        if (body.optString(key).isEmpty()) {
            throw new Fail(400, "parameter missing: " + key);
        }
        return body;
    }

    private static String str(JSONObject o, String key) {
        Object v = o.opt(key);
        return v == null || v == JSONObject.NULL ? null : String.valueOf(v);
    }

    private static JSONArray arr(JSONObject o, String key) {
        return o.optJSONArray(key) == null ? new JSONArray() : o.optJSONArray(key);
    }

    private static JSONObject obj(JSONObject o, String key) {
        return o.optJSONObject(key) == null ? new JSONObject() : o.optJSONObject(key);
    }

    private static JSONObject object(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new Fail(400, "malformed body");
        }
    }

    private static int number(String value, int fallback) {
        if (value != null && !value.matches("\\d+")) {
            throw new Fail(400, "bad number: " + value);
        }
        return value == null ? fallback : Integer.parseInt(value);
    }

    /** Query values are only percent-decoded: the SDK sends most of them unencoded, so '+' stays '+'. */
    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (!part.isEmpty()) {
                out.computeIfAbsent(decode(eq < 0 ? part : part.substring(0, eq)), k -> new ArrayList<>())
                        .add(eq < 0 ? "" : decode(part.substring(eq + 1)));
            }
        }
        return out;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String now() {
        return ISO.format(Instant.now());
    }

    private interface Json<T> {
        T get() throws Exception;
    }

    private static <T> T wrap(Json<T> f) {
        try {
            return f.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
