/*
 * Exposes the phone's audio output routes to JavaScript through Capacitor. It lists the speaker,
 * at most one wired or USB output and the bonded Bluetooth audio devices, and it lets the caller
 * pick the speaker or a Bluetooth device. Picking the speaker disconnects A2DP; picking a
 * Bluetooth device asks A2DP to connect it. The chosen route lives in the three selectedRoute
 * fields and is mirrored to SharedPreferences. Those fields are read and cleared by selection, by
 * the current-route lookup and by the broadcast receiver. Device callbacks, broadcasts and resume
 * all feed a debounced "routeChanged" event. load() must run first, since it sets up the audio
 * manager, the adapter and the asynchronous A2DP proxy.
 */
package de.galriria.audioroute;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * The alias "bluetoothConnect" maps to the Android 12 BLUETOOTH_CONNECT runtime permission;
 * requestPermissionForAlias below refers to it by this alias.
 */
@CapacitorPlugin(
    name = "AudioRoute",
    permissions = {
        @Permission(alias = "bluetoothConnect", strings = { Manifest.permission.BLUETOOTH_CONNECT })
    }
)
public class AudioRoutePlugin extends Plugin {

    // Serves both as the permission alias and as the key in every permission result object
    // returned to JavaScript.
    private static final String BLUETOOTH_CONNECT = "bluetoothConnect";
    // The three preference keys are always written together or removed together by
    // saveSelectedRoute.
    private static final String PREFS_NAME = "AudioRoutePrefs";
    private static final String PREF_SELECTED_ID = "selectedRouteId";
    private static final String PREF_SELECTED_TYPE = "selectedRouteType";
    private static final String PREF_SELECTED_NAME = "selectedRouteName";

    private AudioManager audioManager;
    private BluetoothAdapter bluetoothAdapter;
    // Filled asynchronously by the profile proxy listener, so it is null for a while after load
    // and after the service disconnects; every A2DP helper returns early or reports "not
    // connected" while it is null.
    private BluetoothA2dp bluetoothA2dp;
    private AudioDeviceCallback deviceCallback;
    private BroadcastReceiver headsetReceiver;
    // Guards against registering the callbacks twice and makes handleOnDestroy unregister the
    // receiver only after a successful registration.
    private boolean isRegistered = false;
    // Holds "speaker", a Bluetooth MAC address, or null, which means "follow whatever the system
    // reports". selectRoute never stores wired or USB ids.
    private String selectedRouteId = null;
    private String selectedRouteType = null;
    private String selectedRouteName = null;
    // The address whose A2DP connect was requested, until that device reports disconnected.
    private String connectingRouteId = null;
    // Runs on the main looper so that debounced emits and the device callback share one thread
    // with the receiver.
    private Handler notifyHandler = new Handler(Looper.getMainLooper());
    // The emit currently waiting on notifyHandler, or null when none is scheduled;
    // notifyRouteChanged replaces it and notifyRouteChangedImmediate cancels it.
    private Runnable pendingNotify = null;

    @Override
    public void load() {
        // The persisted selection is loaded before callbacks are registered, so the first event
        // already sees it. The A2DP proxy is requested last and arrives later.
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        loadSelectedRoute();
        registerDeviceCallback();
        initBluetoothA2dp();
    }

    // Writes or removes all three fields as a unit, keyed on selectedRouteId alone; apply() stores
    // them asynchronously.
    private void saveSelectedRoute() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (selectedRouteId != null) {
            editor.putString(PREF_SELECTED_ID, selectedRouteId);
            editor.putString(PREF_SELECTED_TYPE, selectedRouteType);
            editor.putString(PREF_SELECTED_NAME, selectedRouteName);
        } else {
            editor.remove(PREF_SELECTED_ID);
            editor.remove(PREF_SELECTED_TYPE);
            editor.remove(PREF_SELECTED_NAME);
        }

        editor.apply();
        Log.d("AudioRoute", "Saved route: " + selectedRouteId);
    }

    // Missing keys come back as null, so a fresh install starts with no selection.
    private void loadSelectedRoute() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        selectedRouteId = prefs.getString(PREF_SELECTED_ID, null);
        selectedRouteType = prefs.getString(PREF_SELECTED_TYPE, null);
        selectedRouteName = prefs.getString(PREF_SELECTED_NAME, null);
        Log.d("AudioRoute", "Loaded route: " + selectedRouteId);
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // The route is re-emitted 300 ms after resume, and notifyRouteChanged then waits another
        // 100 ms. The event therefore arrives about 400 ms after resume, once devices changed in
        // the background have settled.
        new Handler(Looper.getMainLooper()).postDelayed(this::notifyRouteChanged, 300);
    }

    // Without an adapter the proxy is never requested and bluetoothA2dp stays null, so Bluetooth
    // connect and disconnect do nothing.
    private void initBluetoothA2dp() {
        if (bluetoothAdapter == null) return;

        bluetoothAdapter.getProfileProxy(getContext(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // The listener is registered only for A2DP, but the profile is still checked
                // before casting the proxy.
                if (profile == BluetoothProfile.A2DP) {
                    bluetoothA2dp = (BluetoothA2dp) proxy;
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.A2DP) {
                    bluetoothA2dp = null;
                }
            }
        }, BluetoothProfile.A2DP);
    }

    @PluginMethod
    public void getCurrentOutput(PluginCall call) {
        // getCurrentRoute can clear and persist a stale Bluetooth selection, so even this read can
        // change state.
        call.resolve(getCurrentRoute());
    }

    // Below Android 12 there is no BLUETOOTH_CONNECT runtime permission, so it counts as granted
    // there.
    private boolean hasBluetoothPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
               ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT)
                   == PackageManager.PERMISSION_GRANTED;
    }

    // A missing permission is reported as "prompt", never "denied", because this check cannot tell
    // whether the user has refused before.
    @Override
    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void checkPermissions(PluginCall call) {
        JSObject result = new JSObject();
        String status = "granted";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!hasBluetoothPermission()) {
                status = "prompt";
            }
        }

        Log.d("AudioRoute", "checkPermissions: " + status);
        result.put(BLUETOOTH_CONNECT, status);
        call.resolve(result);
    }

    @Override
    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void requestPermissions(PluginCall call) {
        Log.d("AudioRoute", "requestPermissions called, SDK: " + Build.VERSION.SDK_INT);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            Log.d("AudioRoute", "SDK < S, granting automatically");
            JSObject result = new JSObject();
            result.put(BLUETOOTH_CONNECT, "granted");
            call.resolve(result);
            return;
        }

        if (hasBluetoothPermission()) {
            Log.d("AudioRoute", "Permission already granted");
            JSObject result = new JSObject();
            result.put(BLUETOOTH_CONNECT, "granted");
            call.resolve(result);
            return;
        }

        Log.d("AudioRoute", "Requesting permission for alias: " + BLUETOOTH_CONNECT);
        // Capacitor calls the method named by the string once the user answers, so the string must
        // match the callback's name exactly.
        requestPermissionForAlias(BLUETOOTH_CONNECT, call, "onBluetoothPermissionResult");
    }

    @PermissionCallback
    private void onBluetoothPermissionResult(PluginCall call) {
        Log.d("AudioRoute", "Permission callback received");
        JSObject result = new JSObject();
        String status = hasBluetoothPermission() ? "granted" : "denied";
        Log.d("AudioRoute", "Permission result: " + status);
        result.put(BLUETOOTH_CONNECT, status);
        call.resolve(result);
    }

    @PluginMethod
    public void getAvailableRoutes(PluginCall call) {
        JSArray routes = new JSArray();

        // With no stored selection, the speaker is marked active only when the live route falls
        // back to speaker. Example: selectedRouteId null and no external outputs present gives
        // type "speaker", so the speaker entry gets isActive true. If wired headphones are
        // present, no speaker flag is set.
        String effectiveSelectedId = selectedRouteId;
        if (effectiveSelectedId == null) {
            JSObject current = getCurrentRoute();
            if ("speaker".equals(current.getString("type"))) {
                effectiveSelectedId = "speaker";
            }
        }

        // The speaker entry is always first and always present, whatever the other outputs are.
        JSObject speaker = new JSObject();
        speaker.put("id", "speaker");
        speaker.put("type", "speaker");
        speaker.put("name", "Phone Speaker");
        speaker.put("isExternal", false);
        speaker.put("isActive", "speaker".equals(effectiveSelectedId));
        routes.put(speaker);

        AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        // Adds at most one wired or USB entry: each branch breaks out of the loop after the first
        // match, so the first such output in the list wins. These entries are always flagged
        // active.
        for (AudioDeviceInfo output : outputs) {
            int type = output.getType();

            if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                JSObject route = new JSObject();
                route.put("id", "wired_" + output.getId());
                route.put("type", "wired");
                route.put("name", "Headphones");
                route.put("isExternal", true);
                route.put("isActive", true);
                routes.put(route);
                break;
            }

            if (type == AudioDeviceInfo.TYPE_USB_HEADSET || type == AudioDeviceInfo.TYPE_USB_DEVICE) {
                JSObject route = new JSObject();
                route.put("id", "usb_" + output.getId());
                route.put("type", "usb");
                route.put("name", getDeviceName(output));
                route.put("isExternal", true);
                route.put("isActive", true);
                routes.put(route);
                break;
            }
        }

        // Bluetooth entries appear only with permission and an enabled adapter; otherwise the list
        // holds just the speaker and a possible wired or USB entry.
        if (hasBluetoothPermission() && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            try {
                Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

                if (bondedDevices != null) {
                    for (BluetoothDevice device : bondedDevices) {
                        // Lists bonded devices whose major class is audio/video, whether or not
                        // they are currently connected.
                        if (isA2dpDevice(device)) {
                            JSObject route = new JSObject();
                            String deviceId = device.getAddress();
                            route.put("id", deviceId);
                            route.put("type", "bluetooth");
                            route.put("name", device.getName());
                            route.put("isExternal", true);

                            // A stored selection decides alone, so when "speaker" is stored no
                            // Bluetooth device is active. Without a selection the A2DP connection
                            // state is used, which is false while the proxy is null.
                            boolean isActive;
                            if (selectedRouteId != null) {
                                isActive = deviceId.equals(selectedRouteId);
                            } else {
                                isActive = isBluetoothDeviceConnected(device);
                            }

                            route.put("isActive", isActive);
                            routes.put(route);
                        }
                    }
                }
            } catch (SecurityException e) {
                // Permission denied
            }
        }

        JSObject resultObj = new JSObject();
        resultObj.put("routes", routes);
        call.resolve(resultObj);
    }

    @PluginMethod
    public void selectRoute(PluginCall call) {
        String routeId = call.getString("routeId");

        // An empty routeId is rejected just like a missing one.
        if (routeId == null || routeId.isEmpty()) {
            call.reject("routeId is required");
            return;
        }

        Log.d("AudioRoute", "selectRoute: " + routeId);

        // Choosing the speaker persists the selection, disconnects every A2DP device and emits at
        // once, so listeners see the change before the promise resolves.
        if (routeId.equals("speaker")) {
            selectedRouteId = "speaker";
            selectedRouteType = "speaker";
            selectedRouteName = null;
            saveSelectedRoute();
            Log.d("AudioRoute", "Selected speaker, set selectedRouteId=" + selectedRouteId);
            disconnectAllBluetoothAudio();
            notifyRouteChangedImmediate();
            call.resolve();
            return;
        }

        // Wired and USB ids are accepted but change no state, since those outputs follow the
        // system's own routing.
        if (routeId.startsWith("wired_") || routeId.startsWith("usb_")) {
            call.resolve();
            return;
        }

        if (!hasBluetoothPermission()) {
            call.reject("Bluetooth permission not granted");
            return;
        }

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            call.reject("Bluetooth is not available or disabled");
            return;
        }

        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, which the
            // generic catch turns into a "Failed to connect" rejection.
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(routeId);
            if (device == null) {
                call.reject("Device not found");
                return;
            }

            // The selection is stored before the connect request so that it survives the restart
            // of the app even if the connection is slow.
            selectedRouteId = routeId;
            selectedRouteType = "bluetooth";
            selectedRouteName = device.getName();
            saveSelectedRoute();
            Log.d("AudioRoute", "Selected bluetooth: " + selectedRouteName + ", set selectedRouteId=" + selectedRouteId);
            // connectToBluetoothDevice sets connectingRouteId before the immediate emit. Because
            // of that, getCurrentRoute keeps the selection instead of clearing it while the device
            // is not yet connected.
            connectToBluetoothDevice(device);
            notifyRouteChangedImmediate();
            call.resolve();

        } catch (SecurityException e) {
            call.reject("Bluetooth permission denied");
        } catch (Exception e) {
            call.reject("Failed to connect: " + e.getMessage());
        }
    }

    // BluetoothA2dp.connect is a hidden method, so it is looked up by reflection.
    // connectingRouteId is recorded only when the invoke returns without throwing.
    private void connectToBluetoothDevice(BluetoothDevice device) {
        if (bluetoothA2dp == null || !hasBluetoothPermission()) return;

        try {
            Method connectMethod = BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class);
            connectMethod.invoke(bluetoothA2dp, device);
            connectingRouteId = device.getAddress();
            Log.d("AudioRoute", "Connect called for: " + device.getName());
        } catch (Exception e) {
            Log.e("AudioRoute", "Connect failed: " + e.getMessage());
        }
    }

    // Disconnects each device the proxy reports connected. One failure is logged and stops the
    // loop for the remaining devices.
    private void disconnectAllBluetoothAudio() {
        if (bluetoothA2dp == null || !hasBluetoothPermission()) return;

        try {
            List<BluetoothDevice> connectedDevices = bluetoothA2dp.getConnectedDevices();
            for (BluetoothDevice device : connectedDevices) {
                Method disconnectMethod = BluetoothA2dp.class.getMethod("disconnect", BluetoothDevice.class);
                disconnectMethod.invoke(bluetoothA2dp, device);
                Log.d("AudioRoute", "Disconnect called for: " + device.getName());
            }
        } catch (Exception e) {
            Log.e("AudioRoute", "Disconnect failed: " + e.getMessage());
        }
    }

    // Judges by major device class only, not by advertised profiles. It returns false without
    // permission or when the device has no class.
    private boolean isA2dpDevice(BluetoothDevice device) {
        if (!hasBluetoothPermission()) return false;

        try {
            if (device.getBluetoothClass() != null) {
                return device.getBluetoothClass().getMajorDeviceClass() ==
                        BluetoothClass.Device.Major.AUDIO_VIDEO;
            }
        } catch (SecurityException e) {
            // Permission denied
        }
        return false;
    }

    // Only STATE_CONNECTED counts; connecting and disconnecting states report false.
    private boolean isBluetoothDeviceConnected(BluetoothDevice device) {
        if (bluetoothA2dp == null || !hasBluetoothPermission()) return false;

        try {
            return bluetoothA2dp.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            // Permission denied
        }
        return false;
    }

    // Builds {type, name, isExternal}. A surviving stored selection wins; otherwise the first
    // recognised output type from the system is used; the speaker is the last fallback.
    private JSObject getCurrentRoute() {
        JSObject result = new JSObject();

        if (audioManager == null) {
            result.put("type", "speaker");
            result.put("name", JSONObject.NULL);
            result.put("isExternal", false);
            return result;
        }

        // A stored Bluetooth selection is only kept while that device reports A2DP connected, or
        // while a connect requested for it has not ended in a disconnect. Otherwise, or if the
        // lookup throws, all three fields are cleared and persisted. This getter therefore has side
        // effects. While the A2DP proxy is still null no connect is requested and the check reports
        // not connected, which also clears the selection.
        if (selectedRouteId != null) {
            if ("bluetooth".equals(selectedRouteType) && bluetoothAdapter != null && hasBluetoothPermission()) {
                try {
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(selectedRouteId);
                    if (!selectedRouteId.equals(connectingRouteId) && !isBluetoothDeviceConnected(device)) {
                        selectedRouteId = null;
                        selectedRouteType = null;
                        selectedRouteName = null;
                        saveSelectedRoute();
                    }
                } catch (Exception e) {
                    selectedRouteId = null;
                    selectedRouteType = null;
                    selectedRouteName = null;
                    saveSelectedRoute();
                }
            }

            if (selectedRouteId != null) {
                result.put("type", selectedRouteType);
                if (selectedRouteName != null) {
                    result.put("name", selectedRouteName);
                } else {
                    result.put("name", JSONObject.NULL);
                }
                // A stored selection is external unless it is the speaker.
                result.put("isExternal", !"speaker".equals(selectedRouteType));
                return result;
            }
        }

        // Scans the outputs in the order AudioManager returns them and returns on the first
        // recognised type. Example: a list with wired headphones before an A2DP device reports
        // "wired", because list order beats check order.
        AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

        for (AudioDeviceInfo output : outputs) {
            int type = output.getType();

            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                result.put("type", "bluetooth");
                result.put("name", getDeviceName(output));
                result.put("isExternal", true);
                return result;
            }

            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                result.put("type", "bluetooth");
                result.put("name", getDeviceName(output));
                result.put("isExternal", true);
                return result;
            }

            // The BLE audio device types exist only from Android 12, hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                (type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER)) {
                result.put("type", "bluetooth");
                result.put("name", getDeviceName(output));
                result.put("isExternal", true);
                return result;
            }

            if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                result.put("type", "wired");
                result.put("name", "Headphones");
                result.put("isExternal", true);
                return result;
            }

            if (type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                type == AudioDeviceInfo.TYPE_USB_DEVICE||
                type == AudioDeviceInfo.TYPE_USB_ACCESSORY) {
                result.put("type", "usb");
                result.put("name", getDeviceName(output));
                result.put("isExternal", true);
                return result;
            }
        }

        // Reached when there is no audio manager result match at all, including built-in outputs
        // such as the earpiece.
        result.put("type", "speaker");
        result.put("name", JSONObject.NULL);
        result.put("isExternal", false);
        return result;
    }

    // Empty or missing product names become null, so routes may carry no name.
    private String getDeviceName(AudioDeviceInfo device) {
        CharSequence productName = device.getProductName();
        if (productName != null && productName.length() > 0) {
            return productName.toString();
        }
        return null;
    }

    // Registers both the AudioDeviceCallback and a broadcast receiver, and both of them funnel
    // into the same debounced notify.
    private void registerDeviceCallback() {
        if (audioManager != null && !isRegistered) {
            deviceCallback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    // Added and removed devices are treated alike: the route is recomputed instead
                    // of inspecting the arrays.
                    notifyRouteChanged();
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    notifyRouteChanged();
                }
            };

            audioManager.registerAudioDeviceCallback(deviceCallback,
                    new Handler(Looper.getMainLooper()));

            headsetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log.d("AudioRoute", "Broadcast received: " + action);

                    // Plugging in headphones (state 1) clears the selection so the wired output
                    // reported by the system takes over. Unplugging leaves the selection alone.
                    if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                        int state = intent.getIntExtra("state", 0);
                        if (state == 1) {
                            Log.d("AudioRoute", "Headphones plugged in, resetting selection");
                            selectedRouteId = null;
                            selectedRouteType = null;
                            selectedRouteName = null;
                            saveSelectedRoute();
                        }
                    }

                    if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        String deviceName = "unknown";
                        if (device != null && hasBluetoothPermission()) {
                            try {
                                deviceName = device.getName();
                            } catch (SecurityException e) {
                                // ignore
                            }
                        }
                        Log.d("AudioRoute", "A2DP state change: " + state + " device: " + deviceName + " selected: " + selectedRouteId);
                        // Once the device being connected reports disconnected, connectingRouteId
                        // is released, so getCurrentRoute again checks the live connection state
                        // and may drop the selection.
                        if (device != null && state == BluetoothProfile.STATE_DISCONNECTED && device.getAddress().equals(connectingRouteId)) {
                            connectingRouteId = null;
                        }
                    }

                    // Every received action triggers a notify, including the noisy, playing-state
                    // and adapter actions that have no branch above.
                    notifyRouteChanged();
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);

            // From Android 13 a receiver flag is mandatory; NOT_EXPORTED limits delivery to system
            // and own-app broadcasts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(headsetReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(headsetReceiver, filter);
            }

            isRegistered = true;
            Log.d("AudioRoute", "Device callbacks registered");
        }
    }

    // Debounces emits: each call cancels the pending emit and reschedules it 100 ms later.
    // Example: calls at 0, 40 and 80 ms produce one emit at about 180 ms.
    private void notifyRouteChanged() {
        if (pendingNotify != null) {
            notifyHandler.removeCallbacks(pendingNotify);
        }
        pendingNotify = () -> {
            emitRouteChangedEvent();
            pendingNotify = null;
        };
        notifyHandler.postDelayed(pendingNotify, 100);
    }

    // Drops any pending debounced emit and emits synchronously, so the selectRoute paths are not
    // followed by a redundant delayed event.
    private void notifyRouteChangedImmediate() {
        if (pendingNotify != null) {
            notifyHandler.removeCallbacks(pendingNotify);
            pendingNotify = null;
        }
        emitRouteChangedEvent();
    }

    private void emitRouteChangedEvent() {
        // The route is computed at emit time, so a debounced event reflects the latest state, and
        // this call may clear a stale Bluetooth selection.
        JSObject currentRoute = getCurrentRoute();
        Log.d("AudioRoute", "Emitting route change: type=" + currentRoute.getString("type") +
              " name=" + currentRoute.getString("name") + " selectedRouteId=" + selectedRouteId);
        JSObject data = new JSObject();
        data.put("route", currentRoute);
        notifyListeners("routeChanged", data);
    }

    // Releases the device callback, the receiver and the A2DP proxy. The receiver's
    // IllegalArgumentException is swallowed in case it was already removed.
    @Override
    protected void handleOnDestroy() {
        if (audioManager != null && deviceCallback != null) {
            audioManager.unregisterAudioDeviceCallback(deviceCallback);
        }
        if (headsetReceiver != null && isRegistered) {
            try {
                getContext().unregisterReceiver(headsetReceiver);
            } catch (IllegalArgumentException e) {
                // Already unregistered
            }
        }
        if (bluetoothAdapter != null && bluetoothA2dp != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, bluetoothA2dp);
            bluetoothA2dp = null;
        }
        // Reset last so a later load could register the callbacks again.
        isRegistered = false;
        super.handleOnDestroy();
    }
}
