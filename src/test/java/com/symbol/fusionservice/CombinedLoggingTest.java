package com.symbol.fusionservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.symbol.fusionapi.IFusionService;
import com.symbol.fusionservice.stubs.Combilog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CombinedLoggingTest {

    private ServiceController<FusionService> controller;
    private IFusionService fusion;
    private Combilog combilog;
    /**
     * Log folder under the temporary device root; each test hands it to the service and expects it
     * to appear in combilog's commands.
     */
    private String logs;

    @Before
    public void setUp() throws Exception {
        String root = Files.createTempDirectory("device").toString();
        // The root is set before Combilog is built because its constructor resolves and binds the
        // socket path at once. A new temporary folder per test keeps sockets and log files apart.
        System.setProperty("device.root", root);
        logs = root + "/sdcard/fusionlogs";
        combilog = new Combilog();
        controller = Robolectric.buildService(FusionService.class);
        fusion = FusionServiceTest.bind(controller);
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        // Closed after the service is destroyed; the listener thread's accept then fails and its
        // loop ends because the channel is no longer open.
        combilog.close();
    }

    /** The next command that combilog handled. */
    private String received() throws InterruptedException {
        // Runs the work queued on the main looper so broadcasts and posted calls reach combilog
        // before waiting. The poll gives null after five seconds, so a missing command fails the
        // assertEquals instead of hanging the test.
        shadowOf(Looper.getMainLooper()).idle();
        return combilog.received().poll(5, TimeUnit.SECONDS);
    }

    /**
     * Sends a logging action as this app, which holds the change permission, and answers what
     * combilog then handled.
     */
    private String broadcast(String action) throws InterruptedException {
        RuntimeEnvironment.getApplication()
                .sendBroadcast(new Intent("com.symbol.fusionservice." + action));
        return received();
    }

    @Test
    public void setFusionLoggingStartsAndStops() throws Exception {
        assertTrue(fusion.setFusionLogging(true, logs));
        assertTrue(fusion.getFusionAdvancedLogging());
        // The start carries the folder, but the stop seen below carries none; the stub then falls
        // back to the folder it stored at the start.
        assertEquals("run append " + logs, received());
        assertTrue(combilog.isLogging());

        assertTrue(fusion.setFusionLogging(false, logs));
        assertFalse(fusion.getFusionAdvancedLogging());
        assertEquals("stop", received());
        assertFalse(combilog.isLogging());
    }

    @Test
    public void managerCommands() throws Exception {
        // Pairs each manager command with the combilog command it must produce, apart from the
        // folder appended at the end; for example FUSION_START_LOGGING DELETE with logs gives "run
        // delete " followed by logs.
        String[][] commands = {{"FUSION_START_LOGGING APPEND", "run append "},
                {"FUSION_STOP_LOGGING", "stop "}, {"FUSION_START_LOGGING DELETE", "run delete "},
                {"FUSION_DELETE_LOGGING", "delete "}};
        for (String[] command : commands) {
            assertTrue(command[0], fusion.setFusionLoggingFromManager(command[0], logs));
            assertEquals(command[1] + logs, received());
        }
        // An unknown command and a null one both answer false, and the short poll afterwards
        // checks that neither reached combilog.
        assertFalse(fusion.setFusionLoggingFromManager("FUSION_PAUSE_LOGGING", logs));
        assertFalse(fusion.setFusionLoggingFromManager(null, logs));
        assertNull(combilog.received().poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void managerReportsEachCommandsOwnResult() throws Exception {
        // With the daemon closed the connection fails, so the same command first answers false.
        // The new Combilog deletes the stale socket file and binds again, after which the command
        // answers true.
        combilog.close();
        assertFalse(fusion.setFusionLoggingFromManager("FUSION_STOP_LOGGING", logs));
        combilog = new Combilog();
        assertTrue(fusion.setFusionLoggingFromManager("FUSION_STOP_LOGGING", logs));
        assertEquals("stop " + logs, received());
    }

    @Test
    public void logFolderIsCombilogsAnswer() throws Exception {
        fusion.setFusionLoggingFromManager("FUSION_START_LOGGING APPEND", logs);
        // Waiting until the start is handled makes sure combilog has stored the folder before the
        // service is asked for it.
        received();
        assertEquals(logs, fusion.getFusionLogDirPathService());
    }

    @Test
    public void broadcastsDriveCombilog() throws Exception {
        fusion.setFusionLogging(true, logs);
        received();
        File log = new File(logs, Combilog.LOG_FILE);
        // Traced through the stub: stop keeps the stored folder, so append turns logging on again.
        // Delete without a folder empties the stored one, removing combilog.log. The following run
        // append writes a new combilog.log because logging is on.
        assertEquals("stop", broadcast("FUSION_STOP_LOGGING"));
        assertEquals("append", broadcast("FUSION_APPEND_LOGGING"));
        assertTrue(combilog.isLogging());
        assertEquals("delete", broadcast("FUSION_DELETE_LOGGING"));
        assertFalse(log.exists());
        assertEquals("run append " + logs, broadcast("FUSION_START_LOGGING"));
        assertTrue(log.exists());
    }

    @Test
    public void loggingNeedsTheChangePermission() throws Exception {
        // Draining this stop leaves the queue empty, so the next command seen must come from the
        // calls below.
        fusion.setFusionLogging(false, logs);
        assertEquals("stop", received());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.FUSION_CHANGE);
        // Had the denied call sent a command, it would sit first in the queue and break the
        // assertions that follow.
        assertThrows(SecurityException.class, () -> fusion.setFusionLogging(true, "/elsewhere"));
        shadowOf(app).grantPermissions(Manifest.permission.FUSION_CHANGE);
        // An app without the permission sends a logging action.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        // The queue is first in, first out. If this broadcast from a package without FUSION_CHANGE
        // had produced a command, it would come out before append and fail the next assertion.
        app.createPackageContext(other.packageName, 0)
                .sendBroadcast(new Intent("com.symbol.fusionservice.FUSION_START_LOGGING"));
        assertEquals("append", broadcast("FUSION_APPEND_LOGGING"));
        assertEquals("run append " + logs, broadcast("FUSION_START_LOGGING"));
    }
}
