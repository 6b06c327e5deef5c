/*
 * Runs a sticky foreground service that holds a Socket.IO connection to the box and relays
 * messages between it and the canvas activity, reached through IMainActivity callbacks. Incoming
 * events go to handleMessage. It answers pings, stores power config, launches the canvas,
 * identifies with a cached token on connect, holds player starts until the player is ready and
 * forwards the rest. Outgoing messages go through emit, which also tracks canvas readiness and the
 * token. While the canvas is ready, a ping loop checks it every ten seconds and kills its process
 * on failure. The URL and token persist across restarts.
 */
package io.vivi.display.service;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.vivi.display.IMainActivity;
import io.vivi.display.MainActivity;
import io.vivi.display.util.IPCUtil;
import io.vivi.display.util.Logger;

import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoxService extends RouserService {
    private static final Logger LOGGER = new Logger("BoxService");

    /**
     * Reconnection is retried up to Integer.MAX_VALUE times, waiting from one to five seconds
     * between tries. Only the websocket transport is allowed, so there is no long-polling
     * fallback.
     */
    private static final IO.Options SOCKET_OPTIONS = IO.Options.builder()
            .setPath("/box/v1")
            .setReconnection(true)
            .setReconnectionAttempts(Integer.MAX_VALUE)
            .setReconnectionDelay(1000)
            .setReconnectionDelayMax(5000)
            .setTransports(new String[]{"websocket"})
            .setAuth(null)
            .build();

    // Interval between pings checking that the canvas process is still alive;
    // the canvas process is killed when a ping fails
    private static final int PING_INTERVAL_MS = 10000;
    /**
     * Static, so other code in the same process can read it; in this class it is set only in
     * onStartCommand and never reset.
     */
    public static boolean running = false;

    private ActivityManager activityManager;

    private IMainActivity serviceCallbacks;
    /**
     * Bound to the main looper, so every ping runs on the main thread whichever thread posted the
     * chain.
     */
    private final Handler pingHandler = new Handler(Looper.getMainLooper());
    private final Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning here without reposting ends the chain, and only another canvasReady
            // message through emit starts it again.
            if (serviceCallbacks == null || !canvasReady) return;

            try {
                serviceCallbacks.ping();
            } catch (RemoteException e) {
                LOGGER.error("unable to ping canvas process",
                        ImmutableMap.of("error", e.toString()));

                killCanvas();
                return;
            }

            // Reposts only after a ping succeeds, so pings are spaced ten seconds after each
            // completed ping rather than on a fixed clock.
            pingHandler.postDelayed(pingRunnable, PING_INTERVAL_MS);
        }
    };

    /**
     * Set by a canvasReady message in emit or by registerActivityDeath, and cleared by a
     * canvasStopped message. It gates the ping loop, the identify on connect and whether player
     * messages are held back.
     */
    private boolean canvasReady;
    private IBinder activityDeathBinder;

    /**
     * Returned from onBind; each method forwards to this service, and calls from another process
     * arrive on binder threads rather than the main thread.
     */
    private final IBoxService.Stub binder = new IBoxService.Stub() {
        @Override
        public void setServiceCallbacks(IMainActivity mainActivity) {
            BoxService.this.setCallbacks(mainActivity);
        }

        @Override
        public void setServiceBoxUrl(String boxUrl) {
            // The socket is rebuilt only when its URL differs from the new one; with no socket
            // yet, the URL is just stored for a service restart to use.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(serviceUrlKey, boxUrl);
            editor.apply();

            if (socket != null && !boxUrl.equals(connectedUrl)) {
                BoxService.this.setupSocket(boxUrl);
            }
        }

        public void registerActivityDeath(IBinder binder) {
            // Marks the canvas ready without posting the ping runnable, so pings still start only
            // after a canvasReady message passes through emit.
            canvasReady = true;
            activityDeathBinder = binder;

            try {
                // When the registered binder's process dies, the message from
                // IPCUtil.getCanvasStoppedMessage is sent through emit, so it goes through the
                // same state checks as any outgoing message.
                binder.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        emit("message", IPCUtil.getCanvasStoppedMessage());
                        activityDeathBinder.unlinkToDeath(this, 0);
                    }
                }, 0);

            } catch (RemoteException e) {
                LOGGER.error("unable to link activity death recipient",
                        ImmutableMap.of("error", e.toString()));
            }
        }

        public void handleEmit(String evId, String msg) {
            emit(evId, msg);
        }

        public void handleSetupSocket(String url) {
            setupSocket(url);
        }

        public void handleSocketClose() {
            socketClose();
        }

        public boolean handleSocketConnected() {
            return socketConnected();
        }

        public void handleStartPendingPlayer() {
            startPendingPlayer();
        }
    };

    private SharedPreferences sharedPreferences;

    private final String canvasTokenKey = "canvasToken";
    private final String serviceUrlKey = "serviceUrl";

    private Socket socket = null;
    private String connectedUrl = null;

    private static final List<String> PLAYER_MESSAGES = ImmutableList.of(
            "startMediasoupPlayer",
            "startMultiVideoPlayer",
            "setNotification",
            "startWebRTCPlayer"
    );

    private JSONArray pendingPlayerStart;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        createNotificationChannel();
        // Called on the service starting or restarting
        makeForeground();

        // Lazily set once per service instance, because onStartCommand runs again for every start
        // request.
        if (activityManager == null) {
            activityManager =
                    (ActivityManager) getSystemService(
                            ACTIVITY_SERVICE
                    );
        }

        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences(
                    "boxService",
                    MODE_PRIVATE
            );
        }

        // The system re-creates a sticky service with a null intent after its process was killed,
        // so the cached URL is used to reconnect. An empty cache falls back to the built-in
        // endpoint.
        if (intent == null) {
            String cachedBoxUrl = sharedPreferences.getString(
                    serviceUrlKey,
                    ""
            );

            LOGGER.info(
                    "reconnecting to box after service restart",
                    ImmutableMap.of("cachedUrl", cachedBoxUrl)
            );

            setupSocket(cachedBoxUrl.isEmpty() ? "https://api.display.example" : cachedBoxUrl);
        }

        // START_STICKY asks the system to restart the service after it is killed, delivering the
        // null intent handled above.
        return START_STICKY;
    }

    /**
     * Parses msg as JSON, updates canvas state from it, then sends it to the box when a socket
     * exists; invalid JSON throws a RuntimeException instead of being dropped.
     */
    public void emit(String eventId, String msg) {
        JSONObject jsonMsg;

        try {
            jsonMsg = new JSONObject(msg);

            String msgType = IPCUtil.extractSocketMessageType(jsonMsg);

            // Process canvas ready and stopped messages
            if (msgType.equals("canvasReady")) {
                canvasReady = true;
                // Starts the ping chain, ending one already running; from here the runnable
                // reschedules itself.
                pingHandler.removeCallbacks(pingRunnable);
                pingHandler.post(pingRunnable);
            } else if (jsonMsg.has("type")) {
                // get returns the raw value, so these branches match only when "type" holds
                // exactly that string; any other type changes no state.
                if (jsonMsg.get("type").equals("canvasStopped")) {
                    canvasReady = false;
                    pingHandler.removeCallbacks(pingRunnable);
                } else if (jsonMsg.get("type").equals("identify")) {
                    // Caches the token sent in an identify message, which handleMessage sends back
                    // on a later connect while the canvas is not ready.
                    setCanvasToken(jsonMsg.get("token").toString());
                }
            }

            // The state changes above apply even with no socket; in that case the message itself
            // is dropped.
            if (socket != null) {
                socket.emit(eventId, jsonMsg);
            }

        } catch (JSONException e) {
            throw new RuntimeException(
                    "socket message is not valid json"
            );
        }
    }

    /**
     * Handles one incoming socket event; the connect listeners call it with the single argument
     * "connect". Checks run in a fixed order: power config, ping, canvas launch, power-on,
     * identify on connect, held player messages, then forwarding to the activity. Any exception,
     * including a RemoteException or a null serviceCallbacks, is caught, logged at info level, and
     * drops the message.
     */
    private void handleMessage(Object... args) {
        try {
            String msgType = IPCUtil.extractMessageType(args);

            // Power config messages are stored, not passed on to the activity
            String ipcMessageType = IPCUtil.extractIPCMessageType(args);
            if (ipcMessageType.equals("powerConfig")) {
                String payload = IPCUtil.extractIPCPayload(args);
                // A payload equal to the text "null" is dropped without being stored.
                if (payload.equals("null")) {
                    return;
                } else {
                    serviceCallbacks.handleStorePowerConfig(payload);
                    return;
                }
            }

            // Pings are answered with a pong through emit and are not forwarded to the activity.
            if (msgType.equals("ping")) {
                emit(
                        "message",
                        new JSONObject().put("type", "pong").toString()
                );

                return;

            } else if (ipcMessageType.equals("launchCanvas")) {
                // Unlike ping, launchCanvas has no return, so after starting the activity the
                // message goes on through the checks below and is normally forwarded too.
                Intent intent = new Intent(this, MainActivity.class);
                // NEW_TASK is needed to start an activity from a service context. REORDER_TO_FRONT
                // brings an existing instance forward instead of stacking a new one.
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                );

                startActivity(intent);
            }

            // powerOnSerial re-enters the foreground state and then falls through to forwarding
            // like other messages.
            if (ipcMessageType.equals("powerOnSerial")) {
                makeForeground();
            }

            // Wraps the varargs array as a JSON array, so element 0 is the first argument, such as
            // "connect" from the connect listener.
            JSONArray jsonMsg = new JSONArray(args);
            String canvasToken = getCanvasToken();

            // On connect, identify as the canvas with the cached token while the canvas isn't ready
            if (!canvasReady && jsonMsg.get(0).equals("connect") && canvasToken != null) {
                JSONObject resp = new JSONObject();

                resp.put("connection_type", "canvas");
                resp.put("force", true);
                resp.put("token", canvasToken);
                resp.put("type", "identify");

                // Returns only when the identify is sent. With the canvas ready or no cached
                // token, a connect falls through and is forwarded like any other message.
                emit("message", resp.toString());
                return;
            }

            // Player messages are held back until the canvas and its player are ready
            boolean playerNotReady = !canvasReady || !serviceCallbacks.handleGetPlayerReady();

            // Only the latest held player message is kept: a second one arriving before the player
            // is ready replaces the first.
            if (PLAYER_MESSAGES.contains(ipcMessageType) && playerNotReady) {
                // Uses the service's own lock, the same one as the synchronized
                // startPendingPlayer, so a replacement and a send cannot interleave.
                synchronized (this) {
                    pendingPlayerStart = jsonMsg;
                }
                return;
            }

            serviceCallbacks.handlePassSocketMessage(jsonMsg.toString());

        } catch (Exception e) {
            LOGGER.info("unable to parse message to json", e);
        }
    }

    /**
     * Stores the activity's callbacks. When no socket exists yet, setupSocket adds the disconnect
     * listener later if the callbacks are set by then.
     */
    public void setCallbacks(IMainActivity callbacks) {
        serviceCallbacks = callbacks;
        if (this.socket != null) {
            // Replaces the listener of earlier callbacks, so one disconnect reloads once.
            this.socket.off(Socket.EVENT_DISCONNECT);
            this.socket.on(
                    Socket.EVENT_DISCONNECT, args -> {
                        try {
                            serviceCallbacks.handleReload();
                        } catch (RemoteException e) {
                            LOGGER.error("unable to call reload in activity",
                                    ImmutableMap.of("error", e.toString()));
                        }
                    });
        }
    }

    /**
     * A live socket already on url is kept, and a connect is replayed through handleMessage so the
     * identify can be sent again. Otherwise any old socket is torn down and a new one built for
     * url.
     */
    public void setupSocket(String url) {

        if(socket != null) {
            if (socket.connected() && url.equals(connectedUrl)) {
                handleMessage("connect");
                return;
            }

            // off() removes every listener before close, so closing the old socket cannot reach
            // handleMessage or the reload listener.
            socket.off();
            socket.close();
            socket = null;
            connectedUrl = null;
        }

        try {
            // IO.socket only builds the client, and no connection starts until connect() at the
            // end, after all listeners are attached.
            socket = IO.socket(url, SOCKET_OPTIONS);
            connectedUrl = url;
        } catch (URISyntaxException e) {
            LOGGER.error("unable to setup ipc socket",
                    ImmutableMap.of("error", e.toString()));

            // After a bad URL, socket stays null, so emit drops messages and setServiceBoxUrl only
            // stores new URLs until setupSocket succeeds.
            return;
        }

        // Added only if callbacks already exist; otherwise setCallbacks adds it when they arrive.
        if(serviceCallbacks != null) {
            socket.on(
                    Socket.EVENT_DISCONNECT, args -> {
                        try {
                            serviceCallbacks.handleReload();
                        } catch (RemoteException e) {
                            LOGGER.error("unable to call reload in activity",
                                    ImmutableMap.of("error", e.toString()));
                        }
                    });
        }

        socket.onAnyIncoming(
                (args) -> {
                    BoxService.this.handleMessage(args);
                }
        );

        // Sends every connect, including each reconnect, through handleMessage, which answers with
        // an identify while the canvas is not ready.
        socket.on(
                Socket.EVENT_CONNECT,
                args -> handleMessage("connect")
        );

        socket.connect();
    }

    /**
     * Closes without clearing socket or connectedUrl. socketConnected then reports false, and a
     * later setupSocket, even for the same URL, rebuilds because connected() is false.
     */
    public void socketClose() {
        if (socket != null) {
            socket.close();
        }
    }

    public boolean socketConnected() {
        return socket != null && socket.connected();
    }

    /**
     * Clears the held message only after a successful send, so a RemoteException leaves it held
     * for the next call.
     */
    public synchronized void startPendingPlayer() {
        if (pendingPlayerStart != null) {
            try {
                serviceCallbacks.handlePassSocketMessage(pendingPlayerStart.toString());
                pendingPlayerStart = null;
            } catch (RemoteException e) {
                LOGGER.error("unable to pass pending player message",
                        ImmutableMap.of("error", e.toString()));
            }
        }
    }

    private String getCanvasToken() {
        return sharedPreferences.getString(
                canvasTokenKey,
                null
        );
    }

    private void setCanvasToken(String value) {
        // Skips the write when the token is unchanged; apply stores the new value asynchronously.
        if (value.equals(getCanvasToken())) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(
                canvasTokenKey,
                value
        );

        editor.apply();
    }

    /**
     * Looks for the process named as the package name plus ":anywhere" and kills it by PID,
     * stopping after the first match.
     */
    private void killCanvas() {
        List<ActivityManager.RunningAppProcessInfo> processes =
                activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            if (processInfo.processName.equals(getPackageName() + ":anywhere")) {
                LOGGER.warn(
                        "terminating canvas process with PID",
                        ImmutableMap.of("canvasProcessPid", processInfo.pid)
                );

                android.os.Process.killProcess(processInfo.pid);

                break;
            }
        }

    }
}
