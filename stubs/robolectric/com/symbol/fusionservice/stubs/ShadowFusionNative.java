/*
 * Stand-in for the device's native library libFusionServiceJni: a Robolectric shadow of
 * FusionNative answering the natives that FusionService calls with the device's component
 * versions and the bands that the Wi-Fi driver supports for a country.
 */
package com.symbol.fusionservice.stubs;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.symbol.fusionservice.FusionNative;

import java.util.Arrays;
import java.util.HashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(FusionNative.class)
public class ShadowFusionNative {

    /** Bits of a supported-band answer. */
    private static final int BAND_2_4_GHZ = 1;
    private static final int BAND_5_GHZ = 2;

    @RealObject
    private FusionNative realNative;

    @Implementation
    protected boolean open() {
        ReflectionHelpers.setField(realNative, "context", 1L);
        return true;
    }

    @Implementation
    protected boolean close() {
        ReflectionHelpers.setField(realNative, "context", 0L);
        return true;
    }

    @Implementation
    protected HashMap<String, String> GetAllComponentVersions() {
        HashMap<String, String> versions = new HashMap<String, String>();
        versions.put("FusionService", "1.0");
        versions.put("FusionServiceJni", "1.0.3");
        versions.put("WLAN_Driver", "4.0.11.213");
        return versions;
    }

    @Implementation
    protected String GetComponentVersion(String component) {
        return GetAllComponentVersions().get(component);
    }

    /**
     * 2.4 GHz for each country that the driver knows, 5 GHz too but in world mode (WW), where
     * only the channels allowed everywhere are used; none for an unknown country.
     */
    @Implementation
    protected int getSupportedBands(String regDomain) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        String countries = wifi.fusionStringCommand("FUSION_GET_ALL_COUNTRIES");
        if (regDomain == null || !Arrays.asList(countries.split(" ")).contains(regDomain)) {
            return 0;
        }
        return regDomain.equals("WW") ? BAND_2_4_GHZ : BAND_2_4_GHZ | BAND_5_GHZ;
    }
}
