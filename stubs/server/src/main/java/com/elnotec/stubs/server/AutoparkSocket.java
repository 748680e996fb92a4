// Stand-in for the streaming server's summon and HomeLink websocket (/connect/{vehicle_id}), on the owner API's port.
package com.elnotec.stubs.server;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame;
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode;

/**
 * One app connection to one car. Every message is a JSON object named by its msg_type (README,
 * protocol, Summon and HomeLink). The car's summon state is Car.autoparkState, which the REST vehicle_state shows
 * too; homelinkNearby, keyfobNearby, lastAutoparkError and the location are read from Car as well.
 */
public class AutoparkSocket extends NanoWSD.WebSocket {
    private static final Pattern CONNECT = Pattern.compile("/connect/(\\d+)");

    /** The websocket side's settings, open connections and running summons, one set per server. */
    public static class Settings {
        /** Sent in control:hello: the app's heartbeat period, its pause and stop timeouts, its pong window. */
        public volatile long heartbeatFrequencyMs = 500, pauseTimeoutMs = 2000, stopTimeoutMs = 10000,
                connectionTimeoutMs = 20000;
        /** How long the car prepares, moves and stops. It sends autopark:heartbeat_car every heartbeatFrequencyMs meanwhile. */
        public volatile long preparingMs = 300, movingMs = 2000, abortingMs = 300;
        /** false: the car's link goes silent: commands get no answer or move, and no status or heartbeat is sent. */
        public volatile boolean answers = true;
        final List<AutoparkSocket> open = new CopyOnWriteArrayList<AutoparkSocket>();
        final Map<Car, Summon> summons = new ConcurrentHashMap<Car, Summon>();
        final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "summon stand-in");
            t.setDaemon(true);
            return t;
        });

        /** Sends the car's autopark:status, homelink:status and location to its open connections (after a change made from outside). */
        public void update(Car car) {
            synchronized (car) {
                for (AutoparkSocket s : open) {
                    if (s.car == car) s.sendState();
                }
            }
        }

        /** The car stops on its own (it saw someone): panic, then after abortingMs the ready state it was summoned from. */
        public void panic(Car car) {
            synchronized (car) {
                Summon summon = summons.get(car);
                if (summon != null) stop(car, summon, "panic");
            }
        }

        /** Closes every open connection from the server's side (a lost connection). */
        public void dropConnections() {
            for (AutoparkSocket s : open) {
                try {
                    s.close(CloseCode.GoingAway, "server_initiated", false);
                } catch (IOException e) {
                    // already gone
                }
            }
        }

        /** Starts a summon from the ready state: preparing, then moving, then the ready state again. */
        void start(final Car car, final boolean forward) {
            final Summon summon = new Summon(car.autoparkState);
            summons.put(car, summon);
            change(car, "preparing");
            summon.beat = timer.scheduleAtFixedRate(() -> {
                JSONObject beat = message("autopark:heartbeat_car");
                Car.put(beat, "timestamp", System.currentTimeMillis());
                broadcast(car, beat);
            }, 0, heartbeatFrequencyMs, TimeUnit.MILLISECONDS);
            summon.step = timer.schedule(() -> {
                synchronized (car) {
                    if (summons.get(car) != summon) return;
                    change(car, forward ? "active_forward" : "active_reverse");
                    summon.step = timer.schedule(() -> finish(car, summon), movingMs, TimeUnit.MILLISECONDS);
                }
            }, preparingMs, TimeUnit.MILLISECONDS);
        }

        /** Ends a running summon through the given state (aborting or panic), back to its ready state after abortingMs. */
        void stop(Car car, Summon summon, String through) {
            summon.cancel();
            final Summon stopping = new Summon(summon.readyState);
            summons.put(car, stopping);
            change(car, through);
            stopping.step = timer.schedule(() -> finish(car, stopping), abortingMs, TimeUnit.MILLISECONDS);
        }

        void finish(Car car, Summon summon) {
            synchronized (car) {
                if (summons.get(car) != summon) return;
                summons.remove(car);
                summon.cancel();
                change(car, summon.readyState);
            }
        }

        /** Sets the car's summon state and sends the new autopark:status to its connections. */
        void change(Car car, String state) {
            synchronized (car) {
                car.autoparkState = state;
                broadcast(car, status(car));
            }
        }

        void broadcast(Car car, JSONObject message) {
            synchronized (car) {
                if (!answers) return;
                for (AutoparkSocket s : open) {
                    if (s.car == car) s.send(message);
                }
            }
        }
    }

    /** A summon run, or its stop; readyState is the state it began in and returns to. */
    static final class Summon {
        final String readyState;
        ScheduledFuture<?> step, beat;

        Summon(String readyState) {
            this.readyState = readyState;
        }

        void cancel() {
            if (step != null) step.cancel(false);
            if (beat != null) beat.cancel(false);
        }
    }

    private final Settings settings;
    private final Car car;

    AutoparkSocket(OwnerApiServer server, IHTTPSession session) {
        super(session);
        settings = server.autopark;
        Matcher m = CONNECT.matcher(session.getUri());
        m.matches();
        car = server.car(Long.parseLong(m.group(1)));
    }

    /**
     * Null when the request may connect: 404 for another path, 401 unless the Basic auth is the
     * user name of the car's owner and the car's token.
     */
    static Response refusal(OwnerApiServer server, IHTTPSession session) {
        Matcher m = CONNECT.matcher(session.getUri());
        if (!m.matches()) return OwnerApiServer.error(Response.Status.NOT_FOUND, "invalid_resource");
        String[] up = OwnerApiServer.basic(session.getHeaders().get("authorization"));
        Account a = up == null ? null : server.account(up[0]);
        Car c = a == null ? null : a.car(Long.parseLong(m.group(1)));
        if (c == null || !c.token.equals(up[1])) return OwnerApiServer.error(Response.Status.UNAUTHORIZED, "unauthorized");
        return null;
    }

    @Override
    protected void onOpen() {
        settings.open.add(this);
        JSONObject autopark = new JSONObject();
        Car.put(autopark, "heartbeat_frequency", settings.heartbeatFrequencyMs);
        Car.put(autopark, "autopark_pause_timeout", settings.pauseTimeoutMs);
        Car.put(autopark, "autopark_stop_timeout", settings.stopTimeoutMs);
        JSONObject hello = message("control:hello");
        Car.put(hello, "connection_timeout", settings.connectionTimeoutMs);
        Car.put(hello, "autopark", autopark);
        synchronized (car) {
            send(hello);
            sendState();
        }
    }

    @Override
    protected void onClose(CloseCode code, String reason, boolean initiatedByRemote) {
        settings.open.remove(this);
        synchronized (car) {
            for (AutoparkSocket s : settings.open) {
                if (s.car == car) return;
            }
            // no app is left to watch: the car stops where it is
            Summon summon = settings.summons.remove(car);
            if (summon != null) {
                summon.cancel();
                car.autoparkState = summon.readyState;
            }
        }
    }

    @Override
    protected void onMessage(WebSocketFrame frame) {
        JSONObject in;
        try {
            in = new JSONObject(frame.getTextPayload());
        } catch (Exception e) {
            return;
        }
        String type = in.optString("msg_type");
        synchronized (car) {
            if (type.equals("control:ping")) {
                JSONObject pong = message("control:pong");
                Car.put(pong, "timestamp", in.optLong("timestamp"));
                send(pong);
                return;
            }
            // autopark:heartbeat_app needs no answer
            if (!type.startsWith("autopark:cmd_") && !type.equals("homelink:cmd_trigger")) return;
            car.commands.add(type);
            if (!settings.answers) return;
            if (type.equals("homelink:cmd_trigger")) {
                JSONObject result = message("homelink:cmd_result");
                Car.put(result, "result", car.homelinkNearby);
                Car.put(result, "command_type", type);
                if (!car.homelinkNearby) Car.put(result, "failure_reason", "no_homelink_nearby");
                send(result);
            } else if (type.equals("autopark:cmd_abort")) {
                abort(type);
            } else if (type.equals("autopark:cmd_forward") || type.equals("autopark:cmd_reverse")) {
                start(type);
            }
        }
    }

    /** Starts a summon if the car is ready for that direction and its key fob is near. */
    private void start(String type) {
        if (!car.keyfobNearby) {
            car.lastAutoparkError = "keyfob_not_present";
            JSONObject error = message("autopark:error");
            Car.put(error, "error_type", car.lastAutoparkError);
            send(error);
            send(status(car));
            return;
        }
        boolean forward = type.equals("autopark:cmd_forward");
        String state = car.autoparkState;
        boolean ready = state.equals("ready") || state.equals(forward ? "forward_ready" : "reverse_ready");
        JSONObject result = message("autopark:cmd_result");
        Car.put(result, "result", ready);
        Car.put(result, "cmd_type", type);
        if (!ready) Car.put(result, "reason", "autopark_not_ready");
        send(result);
        if (ready) {
            car.lastAutoparkError = "no_error";
            settings.start(car, forward);
        } else {
            send(status(car));
        }
    }

    /** Stops a running summon (aborting, then ready); with none running the answer is already_set. */
    private void abort(String type) {
        Summon summon = settings.summons.get(car);
        JSONObject result = message("autopark:cmd_result");
        Car.put(result, "result", summon != null);
        Car.put(result, "cmd_type", type);
        if (summon == null) Car.put(result, "reason", "already_set");
        send(result);
        if (summon != null) {
            settings.stop(car, summon, "aborting");
        } else {
            send(status(car));
        }
    }

    private void sendState() {
        send(status(car));
        JSONObject homelink = message("homelink:status");
        Car.put(homelink, "homelink_nearby", car.homelinkNearby);
        send(homelink);
        JSONObject location = message("vehicle_data:location");
        Car.put(location, "latitude", car.latitude);
        Car.put(location, "longitude", car.longitude);
        send(location);
    }

    private static JSONObject status(Car car) {
        JSONObject status = message("autopark:status");
        Car.put(status, "autopark_state", car.autoparkState);
        return status;
    }

    private static JSONObject message(String type) {
        JSONObject o = new JSONObject();
        Car.put(o, "msg_type", type);
        return o;
    }

    private void send(JSONObject message) {
        try {
            send(message.toString());
        } catch (IOException e) {
            // the connection is gone; onClose follows
        }
    }

    @Override
    protected void onPong(WebSocketFrame pong) {
    }

    @Override
    protected void onException(IOException exception) {
    }
}
