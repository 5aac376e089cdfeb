/*
 * Checks how the device helper names the network type and which device identifier it reports. It
 * runs on Robolectric's shadowed connectivity, telephony and settings services.
 */
package com.cydano.webapp.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Job 6: device information. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceInfoUtils device = DeviceInfoUtils.getInstance();

    @Before
    public void setUp() {
        // Each test starts from the application context, so it does not depend on what another
        // test left in the singleton.
        device.init(app);
    }

    /**
     * Gives the active network capabilities that carry just this one transport.
     */
    private void activeTransport(int transport) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    @Test
    public void networkType() {
        activeTransport(NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("WIFI", device.getNetworkType());

        activeTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // On cellular, the generation is only read with READ_PHONE_STATE; without that permission
        // the answer is UNKNOWN even though LTE is set.
        assertEquals("cellular without READ_PHONE_STATE", "UNKNOWN", device.getNetworkType());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("4G", device.getNetworkType());

        // The capabilities still say cellular here, so an inactive default network takes
        // precedence over them.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        assertEquals("NO_NETWORK", device.getNetworkType());
    }

    @Test
    public void identifierFallsBackFromAndroidIdToUuid() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("ANDROIDID_a1b2c3d4", device.getDeviceIdentifier());
        // The JSON from getAllDeviceInfo carries the same identifier under device_id.
        assertEquals("ANDROIDID_a1b2c3d4", new JSONObject(device.getAllDeviceInfo()).getString("device_id"));

        // With no ANDROID_ID, the identifier falls back to one with a UUID_ prefix.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertTrue(device.getDeviceIdentifier().startsWith("UUID_"));
    }
}
