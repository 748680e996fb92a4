/*
 * Keeps one authenticated WebSocket connection to a vehicle-specific URI, decodes incoming JSON
 * frames into Message subtypes and reports connection events and messages to a registered
 * callback, mostly through the supplied Handler. connect builds a Basic-auth request and enqueues
 * a WebSocketCall whose events pass through listenerFor, which forwards only the current call's
 * events to webSocketListener, and starts a connect timeout. Once open, a fixed-rate timer sends a
 * timestamped Ping every 5 seconds, and a one-shot ping-pong timer closes the socket with
 * PONG_TIMEOUT unless a Pong message restarts it first. Socket writes, closes and all timers run
 * on one single-threaded scheduled executor, while connectionState, mWebSocket and mWebSocketCall
 * are shared between it, OkHttp's listener threads and callers.
 */
package com.elnotec.client;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;
import com.elnotec.data.ws.Goodbye;
import com.elnotec.data.ws.Hello;
import com.elnotec.data.ws.Message;
import com.elnotec.data.ws.Ping;
import com.elnotec.data.ws.Pong;
import com.elnotec.util.BuildUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

import org.codehaus.jackson.map.ObjectMapper;

public class WebsocketClient {
    private static final String TAG = WebsocketClient.class.getSimpleName();
    private static final String AUTH_HEADER = "Authorization";
    /**
     * Shared Jackson mapper, used both to decode incoming frames into Message and to encode
     * outgoing Ping objects.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Reason strings for close; close stores the one it is given and onClose later hands it to
     * closedWithReason.
     */
    public static final String NO_INTERNET = "no_internet";
    public static final String SERVER_INITIATED = "server_initiated";
    public static final String USER_INITIATED = "user_initiated";
    public static final String PONG_TIMEOUT = "pong_timeout";
    public static final String INTERNAL_ERROR = "internal_error";
    public static final String UNKNOWN = "unknown";


    /**
     * One worker thread, so sends, socket closes and timer tasks run one at a time in the order
     * they were submitted.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
    private ScheduledFuture<?> pingPongTimeoutTask;
    private ScheduledFuture<?> pingTimeoutTask;
    private ScheduledFuture<?> connectionTimeoutTask;
    private final int PING_TIMER_MS = 5000;
    /**
     * Not final because a Hello with a positive connection_timeout replaces it, which changes
     * every later pong deadline and connect timeout.
     */
    private long PING_PONG_TIMER_MS = 20000; //20s
    private final String mWebsocketUri;
    private final Handler mHandler;
    /**
     * Written by close and read when onClose posts closedWithReason; if the server closes without
     * a prior close call, the last stored value, or null, is reported.
     */
    private String closeReason;

    private WebsocketClientCallback mWebsocketClientCallback;

    private final long mVehicleId;
    private final String mUsername;
    private final String mToken;
    private final boolean isDebug;

    private WebSocket mWebSocket;
    /**
     * Marks the current call; listenerFor compares against it from OkHttp threads, and the connect
     * timeout sets it to null.
     */
    private volatile WebSocketCall mWebSocketCall;
    private OkHttpClient client;

    public enum WebsocketConnectionState {
        Unknown,
        Connecting,
        Connected,
        Disconnecting,
        Disconnected,
    }

    /**
     * Starts as Disconnected so the first connect skips the close step.
     */
    private WebsocketConnectionState connectionState = WebsocketConnectionState.Disconnected;

    public WebsocketClient(String uri, long vid, String token, String username, Handler handler, Context c) {
        mVehicleId = vid;
        mUsername = username;
        mToken = token;
        mWebsocketUri = uri;
        mHandler = handler;
        isDebug = BuildUtils.isDebug(c);
     }
    /**
     * Builds "Basic " plus Base64 of "username:secret", with NO_WRAP so the header value has no
     * trailing newline; for "a" and "b", "a:b" encodes to "YTpi".
     */
    private Map<String,String> getAuthHeader(String username, String secret) {
        String userpass = username + ":" + secret;
        byte[] bytes = new byte[0];
        try {
            bytes = userpass.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Failed to create auth header:", e );
        }
        String basicAuth = Base64.encodeToString(bytes, Base64.NO_WRAP);
        Map<String, String> header = new HashMap<>();
        header.put(AUTH_HEADER, "Basic " + basicAuth);
        return header;
    }

    public void connect() {

        // Any state other than Disconnected, including Connecting, leads to close first; close
        // only acts on an open socket, so a pending call is not cancelled here, but replacing
        // mWebSocketCall makes listenerFor drop its later events.
        if (connectionState != WebsocketConnectionState.Disconnected) {
            if(isDebug)
                Log.i(TAG, "Reconnecting");
            close("Reconnecting");
        }
        connectionState = WebsocketConnectionState.Connecting;

        client = new OkHttpClient();
        Map<String,String> authHeader = this.getAuthHeader(mUsername, mToken);
        Request request = (new Request.Builder())
                .addHeader(AUTH_HEADER, authHeader.get(AUTH_HEADER))
                .url(String.format(this.mWebsocketUri, this.mVehicleId))
                .build();
        WebSocketCall wsCall = WebSocketCall.create(client, request);
        // Stored before enqueue so listenerFor already sees this call as current when its first
        // event arrives.
        mWebSocketCall = wsCall;
        wsCall.enqueue(listenerFor(wsCall));
        // Runs until onOpen, onFailure or onClose stops it; on expiry the task cancels the pending
        // call.
        startConnectionTimeoutTimer();
    }

    /**
     * Silently dropped unless Connected; the write happens later on the executor, so mWebSocket is
     * read when the task runs rather than now.
     */
    public void send(final String message) {
        if (connectionState == WebsocketConnectionState.Connected) {
            scheduledThreadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(isDebug)
                            Log.i(TAG, "Sending:" + message);
                        mWebSocket.sendMessage(RequestBody.create(WebSocket.TEXT, message));
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to send message");
                    }
                }
            });
        }
    }

    /**
     * Marks Disconnecting and stops both ping timers on the calling thread so no new ping is
     * queued, then closes on the executor. The socket and call are captured so that a connect made
     * meanwhile is not touched: state goes to Disconnected only if the call is still current. Does
     * nothing while no socket is open.
     */
    public void close(final String reason) {
        if (mWebSocket != null) {
            connectionState = WebsocketConnectionState.Disconnecting;
            closeReason = reason;
            final WebSocket socket = mWebSocket;
            final WebSocketCall call = mWebSocketCall;

            stopPingPongTimer();
            stopPingTimer();

            scheduledThreadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(isDebug)
                            Log.i(TAG, "closing socket");
                        socket.close(0, reason);
                        if (call == mWebSocketCall)
                            connectionState = WebsocketConnectionState.Disconnected;
                    } catch (Exception e) {
                        if(isDebug)
                            Log.e(TAG, "Failed to close websocket: " + e.getMessage());

                        if (call == mWebSocketCall)
                            connectionState = WebsocketConnectionState.Disconnected;
                    }
                    // The socket is cleared, unless a newer one has opened, whether the close
                    // succeeded or threw.
                    if (mWebSocket == socket)
                        mWebSocket = null;
                }
            });
        }

    }

    /**
     * Posted runnables check for null, so events already queued on the Handler are skipped after
     * removal.
     */
    public void removeCallback () {
        mWebsocketClientCallback = null;
    }

    /**
     * Passes events on only while the call is the current one; a socket opened by an older call
     * is closed.
     */
    private WebSocketListener listenerFor(final WebSocketCall call) {
        return new WebSocketListener() {
            @Override
            public void onOpen(final WebSocket webSocket, final Response response) {
                if (call == mWebSocketCall) {
                    webSocketListener.onOpen(webSocket, response);
                    return;
                }
                try {
                    // Code 0 with a null reason closes the stale connection so it does not stay
                    // open beside the current one.
                    webSocket.close(0, null);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to close websocket of an older connect", e);
                }
            }

            @Override
            public void onFailure(final IOException e, final Response response) {
                if (call == mWebSocketCall) {
                    webSocketListener.onFailure(e, response);
                }
            }

            @Override
            public void onMessage(final ResponseBody response) throws IOException {
                if (call == mWebSocketCall) {
                    webSocketListener.onMessage(response);
                } else {
                    // A stale frame's body is closed unread so its response resources are
                    // released.
                    response.close();
                }
            }

            @Override
            public void onPong(final Buffer payload) {
                if (call == mWebSocketCall) {
                    webSocketListener.onPong(payload);
                }
            }

            @Override
            public void onClose(final int code, final String reason) {
                if (call == mWebSocketCall) {
                    webSocketListener.onClose(code, reason);
                }
            }
        };
    }

    public void addCallback (WebsocketClientCallback callback) {
        mWebsocketClientCallback = callback;
    }

    interface WebsocketClientCallback {
        void connectedWithStatus(final boolean status, final int code);
        void closedWithReason(final String reason);
        void onPongResponse(final int pongLatencyMS);
        void onReceive(final Message message);
        void onMessageFailure(final Exception f);
        void onHello(final Hello hello);
        void onGoodbye(final Goodbye goodbye);

    }

    /**
     * Does the real event handling and is reached only through listenerFor for the current call;
     * callbacks are posted to mHandler, except onHello and onPongResponse, which run on the
     * calling listener thread.
     */
    private WebSocketListener webSocketListener = new WebSocketListener() {
        @Override
        public void onOpen(final WebSocket webSocket, final Response response) {
            if(isDebug)
                Log.i(TAG, "onOpen");
            // mWebSocket is set before the state becomes Connected so send never passes its state
            // check while the socket is still null.
            mWebSocket = webSocket;
            stopConnectionTimeoutTimer();
            connectionState = WebsocketConnectionState.Connected;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mWebsocketClientCallback != null) {
                        mWebsocketClientCallback.connectedWithStatus(true, (response == null) ? 0 : response.code());
                    }
                }
            });
            // The ping timer and pong deadline start before the first ping, which is sent at once
            // so a Pong can arrive well inside the first window.
            startPingTimer();
            startPingPongTimer();
            sendPing();
        }

        @Override
        public void onFailure(final IOException e, final Response response) {
            stopConnectionTimeoutTimer();
            // The state at failure chooses the report: while Connecting it is a failed connect
            // with the HTTP code, or 0 without a response; otherwise onMessageFailure. The state
            // itself is not changed here.
            if (connectionState.equals(WebsocketConnectionState.Connecting)) {
                // Failed while trying to connect
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(isDebug)
                            Log.i(TAG, "onFailure while connecting: " + e.getMessage() );
                        if (mWebsocketClientCallback != null) {
                            mWebsocketClientCallback.connectedWithStatus(false, (response == null) ? 0 : response.code());
                        }
                    }
                });
            } else {
                // Failed while we were already connected
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(isDebug)
                            Log.i(TAG, String.format("onFailure while in state %s ",
                                    connectionState + " " + e.getMessage()));
                        if (mWebsocketClientCallback != null) {
                            mWebsocketClientCallback.onMessageFailure(e);
                        }
                    }
                });
            }
        }

        @Override
        public void onMessage(final ResponseBody response) throws IOException {
            // Reads the whole frame as one string; the instanceof checks below dispatch on the
            // Message subtype that readValue returns.
            final String payload = response.string();
            try {
                final Message message = MAPPER.readValue(payload, Message.class);
                if (message instanceof Hello) {
                    final Hello hello = (Hello) message;
                    // Only a positive connection_timeout replaces the window: 30000 makes later
                    // timers 30 s, while 0 keeps 20000. A deadline already scheduled keeps its old
                    // delay until the next Pong restarts it.
                    PING_PONG_TIMER_MS = (hello.connection_timeout > 0) ? hello.connection_timeout
                            : PING_PONG_TIMER_MS;
                    if (mWebsocketClientCallback != null) {
                        mWebsocketClientCallback.onHello(hello);
                    }
                } else if (message instanceof Pong) {
                    final Pong pong = (Pong) message;
                    onPong(pong);
                } else if (message instanceof Goodbye) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mWebsocketClientCallback != null) {
                                mWebsocketClientCallback.onGoodbye((Goodbye) message);
                            }
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mWebsocketClientCallback != null) {
                                mWebsocketClientCallback.onReceive(message);
                            }
                        }
                    });
                }
            } catch (IOException e) {
                // An undecodable frame is logged with its payload and dropped; no callback is
                // told.
                Log.e(TAG, "Failed to deserialize message: " + payload, e);
            }
        }

        // Protocol-level pong frames are ignored; liveness comes from JSON Pong messages only.
        @Override
        public void onPong(final Buffer payload) {
        }

        // Round trip is now minus the echoed Ping timestamp: sent at 1000 ms and received at 1150
        // ms gives 150. The deadline is restarted only if one is pending, so a Pong that arrives
        // after close has stopped the timers does not rearm it.
        public void onPong(final Pong pong) {
            final long timestamp = pong.timestamp;
            final int roundTripTime = (int) (System.currentTimeMillis() - timestamp);
            if (mWebsocketClientCallback != null) {
                mWebsocketClientCallback.onPongResponse(roundTripTime);
            }
            if (pingPongTimeoutTask != null) {
                startPingPongTimer();
            }
        }

        @Override
        public void onClose(final int code, final String reason) {
            if(isDebug)
                Log.i(TAG, "onClose: " + String.format("int: %s, str: %s, connectionState: %s", code, reason, connectionState));
            // A close during connecting is reported as a failed connect carrying the close code,
            // and then also as a close below.
            if (connectionState.equals(WebsocketConnectionState.Connecting)) {
                // Closed while trying to connect
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mWebsocketClientCallback != null) {
                            mWebsocketClientCallback.connectedWithStatus(false, code);
                        }
                    }
                });
            }
            connectionState = WebsocketConnectionState.Disconnected;
            mWebSocket = null;

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mWebsocketClientCallback != null) {
                        mWebsocketClientCallback.closedWithReason(closeReason);
                    }
                }
            });
            // All three timers stop so no ping, pong deadline or connect timeout fires after the
            // connection has gone.
            stopPingTimer();
            stopPingPongTimer();
            stopConnectionTimeoutTimer();


        }
    };

    private void sendPing() {

        // If no longer Connected, the periodic task stops its own timer and the pong deadline
        // instead of sending.
        if (connectionState == WebsocketConnectionState.Connected) {
            Ping ping = new Ping();
            ping.timestamp = System.currentTimeMillis();
            try {
                send(MAPPER.writeValueAsString(ping));
            } catch (IOException e) {
                Log.e(TAG, "Failed to send ping", e);
            }
        } else {
            stopPingTimer();
            stopPingPongTimer();
        }
    }

    private void startPingTimer() {
        stopPingTimer();
        // The first run comes after one full period; the ping sent in onOpen covers the start.
        pingTimeoutTask = scheduledThreadPoolExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                sendPing();
            }
        }, PING_TIMER_MS, PING_TIMER_MS, TimeUnit.MILLISECONDS);

    }

    private void startPingPongTimer() {
        this.stopPingPongTimer();
        // One-shot; each Pong reschedules it, so it fires only when a whole window passes with no
        // Pong since open or since the last Pong.
        this.pingPongTimeoutTask = this.scheduledThreadPoolExecutor.schedule(new Runnable() {
            public void run() {
                if(isDebug)
                    Log.i(TAG, "PingPong timer expired. Closing websocket");
                stopPingPongTimer();
                stopPingTimer();
                stopConnectionTimeoutTimer();
                // PONG_TIMEOUT becomes closeReason, which onClose later reports through
                // closedWithReason.
                WebsocketClient.this.close(PONG_TIMEOUT);
            }
        }, PING_PONG_TIMER_MS, TimeUnit.MILLISECONDS);
    }

    private void startConnectionTimeoutTimer() {
        this.stopConnectionTimeoutTimer();
        // The connect timeout uses the same duration as the pong window. On expiry it cancels the
        // pending call and reports connectedWithStatus(false, 0).
        connectionTimeoutTask = scheduledThreadPoolExecutor.schedule(new Runnable() {
            public void run() {
                stopPingTimer();
                stopPingPongTimer();
                stopConnectionTimeoutTimer();
                WebSocketCall call = mWebSocketCall;
                // Clearing the current call makes listenerFor drop any later events from the
                // cancelled call, such as the onFailure that cancel may trigger, so only this
                // timeout's report reaches the callback.
                mWebSocketCall = null;
                if (call != null) {
                    call.cancel();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mWebsocketClientCallback != null) {
                            if(isDebug)
                                Log.i(TAG, "startConnectionTimeoutTimer expired!");
                            mWebsocketClientCallback.connectedWithStatus(false, 0);
                        }
                    }
                });
            }
        }, PING_PONG_TIMER_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * cancel(false) lets a task that is already running finish; the field is set to null so the
     * start methods and onPong's null check see no pending task.
     */
    private void stopPingTimer() {
        if (pingTimeoutTask != null) {
            pingTimeoutTask.cancel(false);
            pingTimeoutTask = null;
        }
    }

    private void stopPingPongTimer() {
        if (pingPongTimeoutTask != null) {
            pingPongTimeoutTask.cancel(false);
            pingPongTimeoutTask = null;
        }
    }

    private void stopConnectionTimeoutTimer() {
        if (connectionTimeoutTask != null) {
            connectionTimeoutTask.cancel(false);
            connectionTimeoutTask = null;
        }
    }

}
