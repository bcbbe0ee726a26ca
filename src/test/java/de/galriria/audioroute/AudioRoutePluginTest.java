package de.galriria.audioroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import com.getcapacitor.JSObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class AudioRoutePluginTest {

    private final AudioManager audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);

    @Test
    public void getCurrentOutputReportsTheRouteInUse() throws Exception {
        BridgeHost host = BridgeHost.start();

        JSObject route = host.call("getCurrentOutput", "{}").getJSObject("data");
        assertEquals("speaker", route.getString("type"));
        assertFalse(route.getBool("isExternal"));

        shadowOf(audioManager).addOutputDevice(output(AudioDeviceInfo.TYPE_WIRED_HEADSET), true);
        route = host.call("getCurrentOutput", "{}").getJSObject("data");
        assertEquals("wired", route.getString("type"));
        assertEquals("Headphones", route.getString("name"));
        assertTrue(route.getBool("isExternal"));
    }

    private static AudioDeviceInfo output(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }
}
