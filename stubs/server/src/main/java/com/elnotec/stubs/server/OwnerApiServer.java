// Stand-in for the owner API and streaming server: accounts and cars in memory, on 127.0.0.1.
package com.elnotec.stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

/**
 * The REST API (paths in README, section Start) and the telemetry stream, on one port.
 * Every reply is {"response": ...}; a failure has an HTTP error status and {"error": reason}.
 * The summon and HomeLink websocket (/connect/{vehicle_id}) is AutoparkSocket.
 */
public class OwnerApiServer extends NanoWSD {
    public static final String DEFAULT_EMAIL = "owner@example.com";
    public static final String DEFAULT_PASSWORD = "secret123";
    public static final String LOCKED_EMAIL = "locked@example.com";
    public static final String NO_CARS_EMAIL = "nocars@example.com";

    public final List<Account> accounts = new CopyOnWriteArrayList<Account>();
    /** The account from the command line, owner of the two cars. */
    public final Account owner;
    private final Map<String, Account> tokens = new ConcurrentHashMap<String, Account>();
    private final Map<String, Boolean> expired = new ConcurrentHashMap<String, Boolean>();
    /** Telemetry: lines sent per stream connection, and the time between lines. */
    public volatile int streamLines = 10;
    public volatile long streamIntervalMs = 1000;
    /** The websocket side's settings. */
    public final AutoparkSocket.Settings autopark = new AutoparkSocket.Settings();

    private static final Pattern VEHICLE = Pattern.compile("/api/1/vehicles/(\\d+)/(mobile_enabled|wake_up|data_request/(\\w+)|command/(\\w+))");
    private static final Pattern STREAM = Pattern.compile("/stream/(\\d+)");

    static {
        // a client that hangs up on a telemetry stream (as the app does on cancel) is no error
        Logger.getLogger(NanoHTTPD.class.getName()).setFilter(r -> !(r.getThrown() instanceof SocketException));
    }

    public OwnerApiServer(int port, String email, String password) {
        super("127.0.0.1", port);
        owner = addAccount(email, password);
        Car s = new Car(1001, 2001, "5YJSA1E20GF000001", "s", "Red Arrow", "MS04,RENA,PMMB,WT21,RFPO,COUS");
        s.pluggedIn = true; s.chargePortOpen = true; s.chargingState = "Charging";
        s.batteryLevel = 64; s.chargeLimit = 90; s.batteryRange = 180.5f; s.timeToFull = 1.5f;
        s.latitude = 37.4292; s.longitude = -122.1381; s.heading = 90;
        s.address = new String[] {"3500 Deer Creek Rd", "Palo Alto, CA 94304"};
        s.postalCode = "94304";
        s.sunroofInstalled = true;
        Car x = new Car(1002, 2002, "5YJXCAE24GF000002", "x", "Blue Falcon", "MDLX,RECN,PPSW,WT20,COCN");
        x.locked = false; x.batteryLevel = 85; x.batteryRange = 230f;
        x.latitude = 31.2304; x.longitude = 121.4737; x.heading = 180;
        x.address = new String[] {"1 Century Ave", "Pudong, Shanghai 200120"};
        x.postalCode = "200120";
        x.autoparkState = "ready"; x.homelinkNearby = true;
        x.distanceUnits = "km/hr"; x.temperatureUnits = "C";
        owner.cars.add(s);
        owner.cars.add(x);
        owner.subscriptions.add(s.id);
        addAccount(LOCKED_EMAIL, password).locked = true;
        addAccount(NO_CARS_EMAIL, password);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static OwnerApiServer start(int port, String email, String password) throws IOException {
        OwnerApiServer server = new OwnerApiServer(port, email, password);
        server.start(0, false); // no read timeout: the app pings its websocket only every 5 s
        return server;
    }

    /** Arguments: [port [e-mail [password]]]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String email = args.length > 1 ? args[1] : DEFAULT_EMAIL;
        String password = args.length > 2 ? args[2] : DEFAULT_PASSWORD;
        OwnerApiServer server = start(port, email, password);
        System.out.println("Owner API stand-in on " + server.baseUrl() + " for " + email
                + " (also " + LOCKED_EMAIL + ", " + NO_CARS_EMAIL + "); Ctrl-C stops it");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    public Account addAccount(String email, String password) {
        Account a = new Account(accounts.size() + 1, email, password);
        accounts.add(a);
        return a;
    }

    public Account account(String email) {
        for (Account a : accounts) {
            if (a.email.equalsIgnoreCase(email)) return a;
        }
        return null;
    }

    /** The car with this id or vehicle_id, of any account. */
    public Car car(long id) {
        for (Account a : accounts) {
            Car c = a.car(id);
            if (c != null) return c;
        }
        return null;
    }

    /** Every token handed out so far answers 401 token_expired from now on. */
    public void expireTokens() {
        for (String t : tokens.keySet()) expired.put(t, true);
    }

    /** The account a bearer token belongs to, or null. */
    public Account accountForToken(String token) {
        return token == null || expired.containsKey(token) ? null : tokens.get(token);
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (isWebsocketRequested(session)) {
            Response refused = AutoparkSocket.refusal(this, session);
            if (refused != null) return refused;
        }
        return super.serve(session);
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession session) {
        return new AutoparkSocket(this, session);
    }

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        try {
            Map<String, String> files = new HashMap<String, String>();
            if (session.getMethod() == Method.POST) session.parseBody(files);
            JSONObject body = files.containsKey("postData") ? new JSONObject(files.get("postData")) : new JSONObject();
            for (Map.Entry<String, String> e : session.getParms().entrySet()) {
                if (!body.has(e.getKey())) Car.put(body, e.getKey(), e.getValue());
            }
            return route(session, session.getUri(), body);
        } catch (Exception e) {
            return error(Response.Status.BAD_REQUEST, "validation_error");
        }
    }

    private Response route(IHTTPSession session, String path, JSONObject body) {
        String auth = session.getHeaders().get("authorization");
        if (path.equals("/oauth/token")) return signIn(basic(auth));
        if (path.equals("/api/1/users/change_password")) {
            String[] up = basic(auth);
            Account a = up == null ? null : account(up[0]);
            if (a == null || !a.password.equals(up[1])) return error(Response.Status.UNAUTHORIZED, "login_failed");
            a.password = body.optString("new_password");
            return ok(true);
        }
        Matcher m = STREAM.matcher(path);
        if (m.matches()) return stream(Long.parseLong(m.group(1)), auth, path, decodePercent(session.getQueryParameterString()));

        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        if (token != null && expired.containsKey(token)) return error(Response.Status.UNAUTHORIZED, "token_expired");
        Account a = accountForToken(token);
        if (a == null) return error(Response.Status.UNAUTHORIZED, "login_failed");
        if (path.equals("/api/1/vehicles")) {
            JSONArray list = new JSONArray();
            for (Car c : a.cars) list.put(c.summary(a.userId));
            return ok(list);
        }
        m = VEHICLE.matcher(path);
        if (m.matches()) {
            Car c = a.car(Long.parseLong(m.group(1)));
            return c == null ? error(Response.Status.NOT_FOUND, "invalid_resource") : vehicle(a, c, m, body);
        }
        switch (path) {
            case "/api/1/notification_preferences":
                if (session.getMethod() == Method.POST) {
                    JSONArray keys = a.notificationPreferences.names();
                    for (int i = 0; i < keys.length(); i++) {
                        String k = keys.optString(i);
                        if (body.has(k)) Car.put(a.notificationPreferences, k, body.optBoolean(k));
                    }
                }
                return ok(a.notificationPreferences);
            case "/api/1/subscriptions":
                if (session.getMethod() == Method.POST) {
                    JSONArray ids = body.optJSONArray("vehicle_ids");
                    a.subscriptions.clear();
                    for (int i = 0; ids != null && i < ids.length(); i++) a.subscriptions.add(ids.optLong(i));
                }
                return ok(new JSONArray(a.subscriptions));
            case "/api/1/users/referral_data":
                JSONObject r = new JSONObject(), user = new JSONObject();
                Car.put(r, "unique_token", "ref" + a.userId);
                Car.put(r, "referral_url", baseUrl() + "/referral/ref" + a.userId);
                Car.put(r, "feature_enabled", true);
                Car.put(user, "first_name", a.email.substring(0, a.email.indexOf('@')));
                Car.put(user, "last_name", "Owner");
                Car.put(r, "user", user);
                return ok(r);
            case "/api/1/users/referral_email":
                JSONObject mail = new JSONObject();
                Car.put(mail, "subject", "A ride for you");
                Car.put(mail, "message", "Hello from <first_name/> <last_name/>: <link/> (" + body.optString("language", "en") + ")");
                return ok(mail);
            case "/api/1/users/referral_count":
                a.referralCount += body.optInt("count");
                JSONObject count = new JSONObject();
                Car.put(count, "count", a.referralCount);
                return ok(count);
            case "/api/1/logs":
                synchronized (a.logs) {
                    a.logs.add(body.toString());
                }
                return ok(true);
            default:
                return error(Response.Status.NOT_FOUND, "invalid_resource");
        }
    }

    private Response signIn(String[] up) {
        Account a = up == null ? null : account(up[0]);
        if (a != null && a.locked) return error(Response.Status.FORBIDDEN, "account_lockout");
        if (a == null || !a.password.equals(up[1])) return error(Response.Status.UNAUTHORIZED, "login_failed");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a);
        JSONObject r = new JSONObject();
        Car.put(r, "access_token", token);
        Car.put(r, "token_type", "bearer");
        // The stub only reports this lifetime and never enforces it: a token stops working only
        // when expireTokens is called. In OAuth, expires_in is the token's lifetime in seconds,
        // and the token is refused once that time has passed.
        Car.put(r, "expires_in", 7776000);
        return ok(r);
    }

    private Response vehicle(Account a, final Car c, Matcher m, JSONObject body) {
        if (!c.reachable) return error(Response.Status.REQUEST_TIMEOUT, "vehicle_unavailable");
        if (m.group(2).equals("wake_up")) {
            synchronized (c) {
                if (!c.state.equals("online") && c.wakes) {
                    c.state = "waking";
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(c.wakeDelayMs);
                            } catch (InterruptedException e) {
                                return;
                            }
                            c.state = "online";
                        }
                    }).start();
                }
            }
            return ok(c.summary(a.userId));
        }
        if (!c.state.equals("online")) return error(Response.Status.REQUEST_TIMEOUT, "asleep");
        if (m.group(2).equals("mobile_enabled")) return ok(c.mobileEnabled);
        if (!c.mobileEnabled) return error(Response.Status.FORBIDDEN, "mobile_access_disabled");
        if (m.group(3) != null) {
            switch (m.group(3)) {
                case "charge_state": return ok(c.chargeState());
                case "climate_state": return ok(c.climateState());
                case "drive_state": return ok(c.driveState());
                case "vehicle_state": return ok(c.vehicleState());
                case "gui_settings": return ok(c.guiSettings());
                default: return error(Response.Status.NOT_FOUND, "invalid_resource");
            }
        }
        String refused = c.command(m.group(4), body, a.password);
        if (refused == null) {
            JSONObject r = new JSONObject();
            Car.put(r, "result", true);
            return ok(r);
        }
        return error(refused.equals("invalid_resource") ? Response.Status.NOT_FOUND
                : refused.equals("validation_error") ? Response.Status.BAD_REQUEST : Response.Status.CONFLICT, refused);
    }

    /** Telemetry lines "timestamp,value,..." in the order of the values parameter. */
    private Response stream(long vehicleId, String auth, String path, String query) {
        String[] up = basic(auth);
        Account a = up == null ? null : account(up[0]);
        final Car c = a == null ? null : a.car(vehicleId);
        if (c == null || !up[1].equals(sha512(up[0] + path + "?" + query + c.token))) {
            return error(Response.Status.UNAUTHORIZED, "unauthorized");
        }
        if (!c.reachable) return error(Response.Status.REQUEST_TIMEOUT, "vehicle_unavailable");
        if (!c.state.equals("online")) return error(Response.Status.REQUEST_TIMEOUT, "asleep");
        String values = "";
        for (String p : query == null ? new String[0] : query.split("&")) {
            if (p.startsWith("values=")) values = p.substring(7);
        }
        final String[] names = values.split(",");
        final int lines = streamLines;
        final long interval = streamIntervalMs;
        InputStream in = new InputStream() {
            private byte[] line = new byte[0];
            private int pos, sent;

            @Override
            public int read() {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                if (pos == line.length) {
                    if (sent == lines) return -1;
                    if (sent++ > 0) {
                        try {
                            Thread.sleep(interval);
                        } catch (InterruptedException e) {
                            return -1;
                        }
                    }
                    StringBuilder sb = new StringBuilder().append(System.currentTimeMillis());
                    for (String n : names) sb.append(',').append(c.telemetry(n));
                    line = sb.append('\n').toString().getBytes(StandardCharsets.UTF_8);
                    pos = 0;
                }
                int n = Math.min(len, line.length - pos);
                System.arraycopy(line, pos, b, off, n);
                pos += n;
                return n;
            }
        };
        return newChunkedResponse(Response.Status.OK, "text/plain; charset=utf-8", in);
    }

    static String[] basic(String auth) {
        if (auth == null || !auth.startsWith("Basic ")) return null;
        String s = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.ISO_8859_1);
        int i = s.indexOf(':');
        return i < 0 ? null : new String[] {s.substring(0, i), s.substring(i + 1)};
    }

    static String sha512(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(s.getBytes(StandardCharsets.US_ASCII))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Response ok(Object response) {
        JSONObject o = new JSONObject();
        Car.put(o, "response", response);
        return newFixedLengthResponse(Response.Status.OK, "application/json", o.toString());
    }

    static Response error(Response.IStatus status, String reason) {
        JSONObject o = new JSONObject();
        Car.put(o, "response", JSONObject.NULL);
        Car.put(o, "error", reason);
        return newFixedLengthResponse(status, "application/json", o.toString());
    }
}
