package com.lorvitia.studio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * MainActivity started as Android starts it, under Robolectric, with a message handler that
 * sends plugin calls as the page sends them and keeps their answers and events.
 */
final class StartedApp extends MessageHandler {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Bridge bridge;
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    private final Map<String, List<JSObject>> events = new ConcurrentHashMap<>();
    private final AtomicInteger callbacks = new AtomicInteger();

    private StartedApp(ActivityController<MainActivity> controller) {
        super(controller.get().getBridge(), controller.get().getBridge().getWebView(), null);
        this.controller = controller;
        this.activity = controller.get();
        this.bridge = activity.getBridge();
    }

    static StartedApp launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    static StartedApp launch(Intent intent) {
        // Robolectric's WebView names no package; Capacitor checks its version at start.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return new StartedApp(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    @SuppressWarnings("unchecked")
    <T extends Plugin> T plugin(String id) {
        return (T) bridge.getPlugin(id).getInstance();
    }

    /** Sends the call through the bridge and waits for its answer. */
    Answer call(String plugin, String method, JSObject options) {
        return send(plugin, method, options).await();
    }

    /** Sends the call through the bridge without waiting. */
    Answer send(String plugin, String method, JSObject options) {
        PluginCall call = newCall(plugin, method, options);
        bridge.callPluginMethod(plugin, method, call);
        return answers.get(call.getCallbackId());
    }

    /** A call as the page makes it, for a test that hands it to the plugin itself. */
    PluginCall newCall(String plugin, String method, JSObject options) {
        String id = String.valueOf(callbacks.incrementAndGet());
        answers.put(id, new Answer());
        return new PluginCall(this, plugin, id, method, options);
    }

    Answer answer(PluginCall call) {
        return answers.get(call.getCallbackId());
    }

    /** Registers a listener as the page does; the list fills as the plugin sends the event. */
    List<JSObject> listen(String plugin, String event) {
        List<JSObject> received = new CopyOnWriteArrayList<>();
        String id = "listener-" + callbacks.incrementAndGet();
        events.put(id, received);
        bridge.callPluginMethod(plugin, "addListener",
                new PluginCall(this, plugin, id, "addListener", new JSObject().put("eventName", event)));
        // Calls run in order on the plugins' thread, so once a later call answers, the listener is in.
        call(plugin, "checkPermissions", new JSObject());
        return received;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
        try {
            List<JSObject> listener = events.get(call.getCallbackId());
            if (listener != null) {
                listener.add(new JSObject(success.toString()));
                return;
            }
            Answer answer = answers.computeIfAbsent(call.getCallbackId(), id -> new Answer());
            // The page takes a call's first answer only.
            if (answer.done) return;
            answer.data = success == null ? new JSObject() : new JSObject(success.toString());
            answer.error = error == null ? null : new JSObject(error.toString());
            answer.done = true;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    static final class Answer {
        volatile boolean done;
        volatile JSObject data;
        volatile JSObject error;

        Answer await() {
            waitFor(() -> done);
            return this;
        }

        boolean ok() {
            return error == null;
        }

        String message() {
            return error == null ? null : error.getString("message");
        }

        String code() {
            return error == null ? null : error.getString("code");
        }
    }
}
