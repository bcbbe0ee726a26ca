/*
 * Hosts one BridgeActivity and plays its web page. start builds the activity, call and post hand
 * messages to the bridge's androidBridge interface, and advance steps the main looper, keeping
 * each new window.Capacitor.fromNative script the web view evaluates. replyTo splits those scripts
 * into replies, matched by callback id, and routeChanged events, which pile up until routeEvents
 * drains them. Every method that returns scripts ends in advance, so the web view's output is read
 * only there.
 */
package de.galriria.audioroute;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host app's part, shared by the tests and the example: Capacitor's own BridgeActivity loads
 * AudioRoutePlugin from the asset capacitor.plugins.json, messages are posted as the web view
 * posts them, and what the bridge sends back to the web view is collected in order.
 */
final class BridgeHost {

    final ActivityController<BridgeActivity> controller;
    final BridgeActivity activity;
    /**
     * Payloads of routeChanged events seen by any call, kept until routeEvents takes them.
     */
    private final List<JSObject> events = new ArrayList<>();
    /**
     * Compared by reference: after a task that evaluates nothing, the shadow still holds the
     * previous script object, which must not be counted twice.
     */
    private String lastSeen;
    /**
     * Each call gets a new callback id, so its reply can be told apart from earlier ones.
     */
    private int nextCallbackId = 1;

    private BridgeHost(ActivityController<BridgeActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    static BridgeHost start() {
        // The web view package is set before setup(), which takes the activity through create,
        // start and resume, so it is already in place when the bridge builds its web view.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return new BridgeHost(Robolectric.buildActivity(BridgeActivity.class).setup());
    }

    /** Posts one message exactly as the web view does; returns each script the web view then runs. */
    List<String> post(String message) throws InterruptedException {
        Bridge bridge = activity.getBridge();
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message);
        // The message is handled on the bridge's plugin thread; a countdown queued behind it there
        // fires once that handling is done, with the wait capped at 5 seconds.
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        bridge.execute(pluginThreadDone::countDown);
        pluginThreadDone.await(5, TimeUnit.SECONDS);
        // Replies are delivered through main looper tasks, which advance(0) runs.
        return advance(0);
    }

    /** Runs the main looper for the given time, one task at a time; returns each reply and event the web view gets. */
    List<String> advance(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // For example, at uptime 1000 with millis 350, each task due up to 1350 runs in order,
        // then the clock is idled to 1350 even if nothing was due.
        long until = SystemClock.uptimeMillis() + millis;
        List<String> scripts = new ArrayList<>();
        Duration next;
        // A zero duration means no task is scheduled.
        while (!(next = looper.getNextScheduledTaskTime()).isZero() && next.toMillis() <= until) {
            looper.runOneTask();
            String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            // Only the bridge's fromNative scripts count; any other script the web view runs is
            // skipped.
            if (script != null && script != lastSeen && script.startsWith("window.Capacitor.fromNative(")) {
                scripts.add(script);
            }
            lastSeen = script;
        }
        // Moves the clock to until, so the next wait is measured from there.
        looper.idleFor(Math.max(0, until - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
        return scripts;
    }

    /** Calls a plugin method as the web app does; returns the reply to it, or null while none came. */
    JSObject call(String methodName, String options) throws Exception {
        String callbackId = String.valueOf(nextCallbackId++);
        // options is inserted as raw text, so it has to be a JSON object; methodName is not
        // escaped.
        String message = "{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"AudioRoute\","
            + "\"methodName\":\"" + methodName + "\",\"options\":" + options + "}";
        // Returns null while the plugin keeps the call open, as requestPermissions does until it
        // is answered.
        return replyTo(callbackId, post(message));
    }

    /** Answers the last permission request as the user would; returns each script the web view then runs. */
    List<String> answerPermission(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A new int array holds zeros, which equal PERMISSION_GRANTED, so only a denial has to
        // fill it.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            // A grant is also recorded on the app, so later permission checks read it.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return advance(0);
    }

    /** The last reply among the given scripts; routeChanged events among them are kept for routeEvents. */
    JSObject lastReply(List<String> scripts) throws JSONException {
        // With no callback id every non-event payload matches, so the last one wins.
        return replyTo(null, scripts);
    }

    /** The routes of the routeChanged events received so far and during the next given time. */
    List<JSObject> routeEvents(long millis) throws JSONException {
        // The scripts from this wait go through lastReply only to collect their events.
        lastReply(advance(millis));
        List<JSObject> routes = new ArrayList<>();
        for (JSObject event : events) {
            routes.add(event.getJSObject("data").getJSObject("route"));
        }
        // Cleared so that each event is returned only once.
        events.clear();
        return routes;
    }

    /** The payload of a script run as window.Capacitor.fromNative(payload). */
    private static JSObject payload(String script) throws JSONException {
        // Takes the text between the first '(' and the last ')'.
        return new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    private JSObject replyTo(String callbackId, List<String> scripts) throws JSONException {
        JSObject reply = null;
        for (String script : scripts) {
            JSObject payload = payload(script);
            // Payloads carrying the addListener method name are events and never count as a reply.
            if ("addListener".equals(payload.getString("methodName"))) {
                events.add(payload);
            } else if (callbackId == null || callbackId.equals(payload.getString("callbackId"))) {
                reply = payload;
            }
        }
        return reply;
    }
}
