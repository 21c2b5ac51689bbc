package com.symbol.fusionservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.symbol.fusionapi.IFusionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FusionServiceTest {

    private ServiceController<FusionService> controller;
    private IFusionService fusion;
    private WifiManager wifi;

    @Before
    public void bind() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.FUSION_ACCESS,
                Manifest.permission.FUSION_CHANGE);
        controller = Robolectric.buildService(FusionService.class).create();
        fusion = IFusionService.Stub.asInterface(
                controller.get().onBind(new Intent(app, FusionService.class)));
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    @After
    public void unbind() {
        controller.destroy();
    }

    @Test
    public void componentVersions() throws Exception {
        assertEquals("4.0.11.213", fusion.getComponentVersion("WLAN_Driver"));
        assertEquals(3, fusion.getAllComponentVersions().size());
        assertEquals("US", fusion.getCountry());
        assertEquals(3, fusion.getSupportedBandForCountry("DE"));
    }
}
