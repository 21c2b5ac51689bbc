/*
 * The example client: starts FusionService as Android would (created, then bound by a client
 * holding FUSION_ACCESS and FUSION_CHANGE), sets the Wi-Fi country given in -Dcountry, reads the
 * configuration back, starts combined logging into a folder through combilog's stand-in and
 * prints what each call answers. Run: mvn test -Dtest=FusionServiceExample -Dcountry=DE
 */
package com.symbol.fusionservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.symbol.fusionapi.IFusionService;
import com.symbol.fusionservice.stubs.Combilog;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FusionServiceExample {

    @Test
    public void run() throws Exception {
        // Falls back to DE when no -Dcountry is given; the value goes unchanged to setCountry and
        // getSupportedBandForCountry.
        String country = System.getProperty("country", "DE");
        // Set before anything reads the device root, including the Combilog below, whose
        // constructor resolves its socket path.
        System.setProperty("device.root", Files.createTempDirectory("device").toString());

        Application app = RuntimeEnvironment.getApplication();
        // Granted before the service is created and bound, the same steps FusionServiceTest.bind
        // takes; without them the calls below throw SecurityException.
        shadowOf(app).grantPermissions(Manifest.permission.FUSION_ACCESS,
                Manifest.permission.FUSION_CHANGE);
        ServiceController<FusionService> controller =
                Robolectric.buildService(FusionService.class).create();
        // onBind gives the service's binder, and asInterface wraps it so the calls below run
        // directly in this process.
        IFusionService fusion = IFusionService.Stub.asInterface(
                controller.get().onBind(new Intent(app, FusionService.class)));

        System.out.println("component versions: " + fusion.getAllComponentVersions());
        System.out.println("firmware: " + fusion.getFirmwareVersion()
                + ", NV: " + fusion.getNvVersion());
        // Printed before setCountry so the change shows against the lines that follow.
        System.out.println("country before: " + fusion.getCountry());
        System.out.println("setCountry(" + country + "): " + fusion.setCountry(country));
        System.out.println("country: " + fusion.getCountry()
                + ", driver country: " + fusion.getDriverCountry());
        System.out.println("supported bands for " + country + ": "
                + fusion.getSupportedBandForCountry(country));
        StringBuilder countries = new StringBuilder();
        // Entries print as code=name, each followed by "; ", in the order the service returns
        // them.
        for (Country each : fusion.get_country_list()) {
            countries.append(each.getCode()).append('=').append(each.getName()).append("; ");
        }
        System.out.println("country list: " + countries);
        // The setter's answer and the getter's read-back share one line, so a setting that does
        // not stick is visible.
        System.out.println("setOKCEnabled(true): " + fusion.setOKCEnabled(true)
                + ", isOKCEnabled: " + fusion.isOKCEnabled());

        // try-with-resources closes the daemon's socket when the block ends, before the service is
        // destroyed.
        try (Combilog combilog = new Combilog()) {
            String logs = System.getProperty("device.root") + "/sdcard/fusionlogs";
            System.out.println("setFusionLogging(true, " + logs + "): "
                    + fusion.setFusionLogging(true, logs));
            // Runs the work queued on the main looper so the start reaches combilog. The poll then
            // waits up to five seconds and prints null if nothing arrived.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("combilog received: "
                    + combilog.received().poll(5, TimeUnit.SECONDS)
                    + ", logging: " + combilog.isLogging());
            // Read after combilog has handled the start, so it already holds the folder it was
            // given.
            System.out.println("advanced logging: " + fusion.getFusionAdvancedLogging());
            System.out.println("log folder: " + fusion.getFusionLogDirPathService());
        }
        controller.destroy();
    }
}
