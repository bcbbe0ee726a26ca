/*
 * Drives AudioRoutePlugin end to end through a real Capacitor BridgeActivity under Robolectric.
 * Each call is a posted message, and replies and routeChanged events are read back from the web
 * view. Audio outputs, bonded Bluetooth devices, the A2DP proxy and the BLUETOOTH_CONNECT grant
 * are set through Robolectric shadows before or between calls, so each test checks how the
 * plugin's answer follows the device state. Each test starts its own host, and a test that starts
 * a second host destroys the first activity before doing so. Helpers at the end build devices and
 * pick fields out of replies.
 */
package de.galriria.audioroute;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import com.getcapacitor.JSObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AudioRoutePluginTest {

    /**
     * Used both as the bonded device's address and as its expected route id, since the routes list
     * reports a Bluetooth route by its address.
     */
    private static final String HEADPHONES = "00:11:22:33:44:55";
    /**
     * Options for selectRoute that choose the built-in speaker.
     */
    private static final String SPEAKER = "{\"routeId\":\"speaker\"}";
    /**
     * Options for addListener; after this call routeChanged events reach the host and are
     * collected by routeEvents.
     */
    private static final String ROUTE_CHANGED = "{\"eventName\":\"routeChanged\"}";

    /**
     * Shadowed system objects shared with the plugin, so a change made through them here is what
     * the plugin reads on its next call.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = app.getSystemService(AudioManager.class);
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Test
    public void getCurrentOutputReportsTheRouteInUse() throws Exception {
        BridgeHost host = BridgeHost.start();

        // With no output device added, the route is the speaker and is not external.
        JSObject route = host.call("getCurrentOutput", "{}").getJSObject("data");
        assertEquals("speaker", route.getString("type"));
        assertFalse(route.getBool("isExternal"));

        // The true argument makes the shadow also notify registered device callbacks; the next
        // call reads the new device either way.
        shadowOf(audioManager).addOutputDevice(output(AudioDeviceInfo.TYPE_WIRED_HEADSET), true);
        route = host.call("getCurrentOutput", "{}").getJSObject("data");
        assertEquals("wired", route.getString("type"));
        assertEquals("Headphones", route.getString("name"));
        assertTrue(route.getBool("isExternal"));

        // setOutputDevices replaces the whole list, so only the USB device and then only the A2DP
        // one is present, and each maps to its own type.
        shadowOf(audioManager).setOutputDevices(List.of(output(AudioDeviceInfo.TYPE_USB_DEVICE)));
        assertEquals("usb", currentOutputType(host));
        shadowOf(audioManager).setOutputDevices(List.of(output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)));
        assertEquals("bluetooth", currentOutputType(host));
    }

    @Test
    public void getAvailableRoutesListsBondedAudioDevicesOnly() throws Exception {
        bluetoothOn();
        // Of the two bonded devices only the first is expected in the list, so the class value
        // passed to bonded decides which bonded devices the plugin takes as routes.
        shadowOf(adapter).setBondedDevices(Set.of(bonded(HEADPHONES, 0x240418), bonded("66:77:88:99:AA:BB", 0x5a020c)));

        JSONArray routes = BridgeHost.start().call("getAvailableRoutes", "{}").getJSObject("data").getJSONArray("routes");
        assertEquals(2, routes.length());
        // The speaker route comes first, ahead of the Bluetooth ones.
        assertEquals("speaker", routes.getJSONObject(0).getString("id"));
        assertEquals(HEADPHONES, routes.getJSONObject(1).getString("id"));
        assertEquals("bluetooth", routes.getJSONObject(1).getString("type"));
        // The route name is the device name set by bonded.
        assertEquals("Device " + HEADPHONES, routes.getJSONObject(1).getString("name"));
    }

    @Test
    public void selectRouteMakesTheChoiceTheActiveRoute() throws Exception {
        bluetoothOn();
        BluetoothDevice headphones = bonded(HEADPHONES, 0x240418);
        shadowOf(adapter).setBondedDevices(Set.of(headphones));
        // The proxy reports the headphones as already connected, so this selection does not wait
        // on a connect.
        BluetoothA2dp a2dp = a2dpWith(headphones);
        BridgeHost host = BridgeHost.start();
        String select = "{\"routeId\":\"" + HEADPHONES + "\"}";

        assertTrue(host.call("selectRoute", select).getBool("success"));
        // Only the chosen route is marked active.
        assertEquals(List.of(HEADPHONES), activeRouteIds(host));
        assertEquals("bluetooth", currentOutputType(host));

        assertTrue(host.call("selectRoute", SPEAKER).getBool("success"));
        assertEquals(List.of("speaker"), activeRouteIds(host));
        assertEquals("speaker", currentOutputType(host));

        // Headphones not yet connected stay chosen while the connect runs; a later disconnect clears them.
        shadowOf(a2dp).addDevice(headphones, BluetoothProfile.STATE_DISCONNECTED);
        // Subscribes so that the next selection's event can be read.
        host.call("addListener", ROUTE_CHANGED);
        host.call("selectRoute", select);
        // The event comes at once with the selection, even though the proxy still reports the
        // headphones as disconnected.
        assertEquals("bluetooth", host.routeEvents(0).get(0).getString("type"));
        // The connect completing arrives as a broadcast; the choice is kept and becomes the
        // current output.
        a2dpState(a2dp, headphones, BluetoothProfile.STATE_CONNECTED);
        assertEquals(List.of(HEADPHONES), activeRouteIds(host));
        assertEquals("bluetooth", currentOutputType(host));
        // A later disconnect drops the choice, and the output falls back to the speaker.
        a2dpState(a2dp, headphones, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("speaker", currentOutputType(host));
    }

    @Test
    public void checkPermissionsReportsTheBluetoothConnectGrant() throws Exception {
        BridgeHost host = BridgeHost.start();
        // Without the grant the state is prompt, not denied.
        assertEquals("prompt", host.call("checkPermissions", "{}").getJSObject("data").getString("bluetoothConnect"));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("granted", host.call("checkPermissions", "{}").getJSObject("data").getString("bluetoothConnect"));
    }

    @Test
    public void requestPermissionsAsksTheSystemAndAnswersTheUsersChoice() throws Exception {
        BridgeHost host = BridgeHost.start();
        // No reply yet, because the call stays open until the system's answer arrives.
        assertNull(host.call("requestPermissions", "{}"));
        assertArrayEquals(new String[] { Manifest.permission.BLUETOOTH_CONNECT },
            shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        // A denial resolves the open call with denied.
        assertEquals("denied", host.lastReply(host.answerPermission(false)).getJSObject("data").getString("bluetoothConnect"));
        // The first activity is destroyed before a second host starts, so the second request runs
        // on a fresh bridge.
        host.controller.pause().stop().destroy();

        BridgeHost second = BridgeHost.start();
        assertNull(second.call("requestPermissions", "{}"));
        assertEquals("granted", second.lastReply(second.answerPermission(true)).getJSObject("data").getString("bluetoothConnect"));
    }

    @Test
    public void routeChangedFollowsResumeDevicesAndHeadsetPlug() throws Exception {
        BridgeHost host = BridgeHost.start();
        host.call("addListener", ROUTE_CHANGED);
        // Drains the events sent during startup, so only the ones that follow are counted.
        host.routeEvents(500);
        // After resume the event comes late: none within 350 ms, and exactly one by 450 ms.
        host.controller.pause().resume();
        assertEquals(0, host.routeEvents(350).size());
        assertEquals(1, host.routeEvents(100).size());

        // Two device changes come 40 ms apart. Nothing arrives 90 ms after the second (130 ms
        // after the first), then an event arrives within 20 ms more. With both devices present it
        // reports wired.
        shadowOf(audioManager).addOutputDevice(output(AudioDeviceInfo.TYPE_WIRED_HEADSET), true);
        host.routeEvents(40);
        shadowOf(audioManager).addOutputDevice(output(AudioDeviceInfo.TYPE_USB_DEVICE), true);
        assertEquals(0, host.routeEvents(90).size());
        assertEquals("wired", host.routeEvents(20).get(0).getString("type"));

        // Selecting a route sends its event at once, with no delay.
        host.call("selectRoute", SPEAKER);
        assertEquals("speaker", host.routeEvents(0).get(0).getString("type"));
        // A headset plug broadcast with state 1 yields exactly one event within 150 ms, and it
        // reports wired even though the speaker was selected just before.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        List<JSObject> events = host.routeEvents(150);
        assertEquals(1, events.size());
        assertEquals("wired", events.get(0).getString("type"));
    }

    @Test
    public void aSavedSelectionOutlivesThePluginInstance() throws Exception {
        // The wired headset is present from the start, so the speaker result at the end can only
        // come from the saved choice.
        shadowOf(audioManager).addOutputDevice(output(AudioDeviceInfo.TYPE_WIRED_HEADSET), false);
        BridgeHost first = BridgeHost.start();
        first.call("selectRoute", SPEAKER);
        first.controller.pause().stop().destroy();

        // The new plugin instance reads the stored choice and keeps the speaker.
        assertEquals("speaker", currentOutputType(BridgeHost.start()));
    }

    @Test
    public void afterDestroyDeviceChangesSendNoEvent() throws Exception {
        BridgeHost host = BridgeHost.start();
        host.call("addListener", ROUTE_CHANGED);
        host.routeEvents(500);
        host.controller.pause().stop().destroy();
        // Drops the logs from before the destroy, so any Emitting entry found below comes from
        // after it.
        ShadowLog.clear();

        // Both a device callback and a becoming-noisy broadcast are raised after the destroy.
        shadowOf(audioManager).addOutputDevice(output(AudioDeviceInfo.TYPE_WIRED_HEADSET), true);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Waits long enough for any delayed emit to run.
        host.routeEvents(500);
        // The destroyed web view runs no script, so the plugin's own log is what shows an emit.
        assertTrue(ShadowLog.getLogsForTag("AudioRoute").stream().noneMatch(log -> log.msg.startsWith("Emitting")));
    }

    @Test
    public void selectRouteRejectsWhatItCannotSelectAndIgnoresWiredRoutes() throws Exception {
        // A wired headset is present, so the speaker check at the end shows that the wired and USB
        // ids had no effect.
        shadowOf(audioManager).addOutputDevice(output(AudioDeviceInfo.TYPE_WIRED_HEADSET), false);
        BridgeHost host = BridgeHost.start();
        String headphones = "{\"routeId\":\"" + HEADPHONES + "\"}";

        // The checks are reached in this order: a missing routeId, the missing grant, a disabled
        // adapter, then a failed connect for a malformed address; each is reached only once the
        // earlier ones pass.
        assertEquals("routeId is required", error(host.call("selectRoute", "{}")));
        assertEquals("Bluetooth permission not granted", error(host.call("selectRoute", headphones)));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("Bluetooth is not available or disabled", error(host.call("selectRoute", headphones)));
        shadowOf(adapter).setEnabled(true);
        assertTrue(error(host.call("selectRoute", "{\"routeId\":\"no-address\"}")).startsWith("Failed to connect: "));

        // Wired and USB ids are answered with success but leave the speaker choice in place.
        host.call("selectRoute", SPEAKER);
        assertTrue(host.call("selectRoute", "{\"routeId\":\"wired_7\"}").getBool("success"));
        assertTrue(host.call("selectRoute", "{\"routeId\":\"usb_8\"}").getBool("success"));
        assertEquals("speaker", currentOutputType(host));
    }

    @Test
    public void aStoredBluetoothSelectionIsClearedOnceTheDeviceIsNotConnected() throws Exception {
        // Writes a Bluetooth choice straight into the plugin's preferences, as if it had been
        // saved before this start.
        SharedPreferences prefs = app.getSharedPreferences("AudioRoutePrefs", Context.MODE_PRIVATE);
        prefs.edit().putString("selectedRouteId", HEADPHONES).putString("selectedRouteType", "bluetooth").commit();
        bluetoothOn();
        // The A2DP proxy lists no connected device.
        a2dpWith();

        // On start, the stored headphones are found not connected, so the output is the speaker
        // and the stored id is removed.
        assertEquals("speaker", currentOutputType(BridgeHost.start()));
        assertNull(prefs.getString("selectedRouteId", null));
    }

    /**
     * Grants BLUETOOTH_CONNECT and enables the adapter, the two conditions selectRoute checks
     * before it tries to connect.
     */
    private void bluetoothOn() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Builds a device named "Device " plus its address, with a BluetoothClass constructed
     * reflectively from the raw class value; the caller still has to register it with
     * setBondedDevices.
     */
    private BluetoothDevice bonded(String address, int deviceClass) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("Device " + address);
        shadowOf(device).setBluetoothClass(
            ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
        return device;
    }

    /**
     * Registers a fresh A2DP proxy with the adapter that reports the given devices as connected;
     * called with no arguments, it reports none.
     */
    private BluetoothA2dp a2dpWith(BluetoothDevice... connected) {
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        for (BluetoothDevice device : connected) {
            shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        }
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        return a2dp;
    }

    /**
     * Sets the device's A2DP state in the proxy and broadcasts the change, then idles the main
     * looper so the plugin's receiver has run before the caller asserts.
     */
    private void a2dpState(BluetoothA2dp a2dp, BluetoothDevice device, int state) {
        shadowOf(a2dp).addDevice(device, state);
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            .putExtra(BluetoothProfile.EXTRA_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ids of the routes that getAvailableRoutes marks active, in list order.
     */
    private static List<String> activeRouteIds(BridgeHost host) throws Exception {
        JSONArray routes = host.call("getAvailableRoutes", "{}").getJSObject("data").getJSONArray("routes");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < routes.length(); i++) {
            if (routes.getJSONObject(i).getBoolean("isActive")) ids.add(routes.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    private static String currentOutputType(BridgeHost host) throws Exception {
        return host.call("getCurrentOutput", "{}").getJSObject("data").getString("type");
    }

    /**
     * The message inside a rejected call's error object.
     */
    private static String error(JSObject reply) {
        return reply.getJSObject("error").getString("message");
    }

    /**
     * An output device of the given type, with every other field left at the builder's defaults.
     */
    private static AudioDeviceInfo output(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }
}
