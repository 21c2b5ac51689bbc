package com.symbol.fusionservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.symbol.fusionapi.IFusionService;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FusionServiceTest {

    /**
     * Action suffixes; each is sent with the "com.symbol.fusionservice." prefix.
     */
    static final String[] LOGGING_ACTIONS = {"FUSION_START_LOGGING", "FUSION_STOP_LOGGING",
            "FUSION_DELETE_LOGGING", "FUSION_APPEND_LOGGING"};

    private Application app;
    private ServiceController<FusionService> controller;
    private IFusionService fusion;
    private WifiManager wifi;

    /** Creates and binds FusionService as Android does for a client with both permissions. */
    static IFusionService bind(ServiceController<FusionService> controller) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before create and onBind, so every binder call passes the checks that
        // deniedPermissions shows throwing SecurityException.
        shadowOf(app).grantPermissions(Manifest.permission.FUSION_ACCESS,
                Manifest.permission.FUSION_CHANGE);
        controller.create();
        return IFusionService.Stub.asInterface(
                controller.get().onBind(new Intent(app, FusionService.class)));
    }

    @Before
    public void setUp() {
        // mLastCountry is static, so it outlives each service instance. Without this reset, a
        // country remembered from an earlier test would make setCountry skip sending the command
        // in the country test.
        ReflectionHelpers.setStaticField(FusionService.class, "mLastCountry", null);
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(FusionService.class);
        fusion = bind(controller);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    @After
    public void tearDown() {
        // loggingReceiverLivesWhileBound destroys the service itself and sets controller to null,
        // so the service is not destroyed a second time.
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Makes the device's supplicant hold just these answers. */
    private void supplicant(String... keysAndValues) {
        // Reads keys and values in turns, so an odd count throws ArrayIndexOutOfBoundsException.
        // The new map replaces the defaults entirely. Because the field is then non-null, the
        // stub's lazy setup never refills them; supplicant() with no arguments makes every
        // FUSION_GET_ answer FAIL.
        Map<String, String> state = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            state.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        ReflectionHelpers.setField(wifi, "mFusionSupplicant", state);
    }

    /**
     * Joins the codes with single spaces and trims the trailing one; an empty array gives an empty
     * string.
     */
    private static String codes(Country[] countries) {
        StringBuilder codes = new StringBuilder();
        for (Country country : countries) {
            codes.append(country.getCode()).append(' ');
        }
        return codes.toString().trim();
    }

    @Test
    public void componentVersionsAndBands() throws Exception {
        assertEquals("4.0.11.213", fusion.getComponentVersion("WLAN_Driver"));
        assertEquals("4.0.11.213", fusion.getAllComponentVersions().get("WLAN_Driver"));
        assertEquals(3, fusion.getSupportedBandForCountry("DE"));
    }

    @Test
    public void dot11d() throws Exception {
        // The default supplicant has no 80211D_STATE key, and the stub answers FAIL for any key
        // never set. So setting the current state answers true without writing the key.
        assertTrue(fusion.set80211dEnabled(false));
        assertEquals("the same state sends no command", "FAIL",
                wifi.fusionStringCommand("FUSION_GET_80211D_STATE"));
        assertTrue(fusion.set80211dEnabled(true));
        assertTrue(fusion.is80211dEnabled());
        assertTrue(fusion.set80211dStrictModeEnabled(true));
        assertTrue(fusion.is80211dStrictModeEnabled());
        assertTrue(fusion.set80211dStrictModeEnabled(false));
        assertFalse(fusion.is80211dStrictModeEnabled());
    }

    @Test
    public void country() throws Exception {
        assertTrue(fusion.setCountry("DE"));
        assertEquals("DE", fusion.getCountry());
        // The stub copies any COUNTRY it is given into DRIVER_COUNTRY, so both read DE. The
        // firmware and NV strings are the stub's defaults.
        assertEquals("DE", fusion.getDriverCountry());
        assertEquals("CNSS-PR-4-0-552", fusion.getFirmwareVersion());
        assertEquals("NV-2.4.1", fusion.getNvVersion());

        // Writes FR straight into the supplicant, behind the service, so the service still
        // remembers DE as its last country.
        wifi.fusionBooleanCommand("FUSION_SET_COUNTRY FR");
        assertTrue(fusion.setCountry("DE"));
        assertEquals("the last country again sends no command", "FR", fusion.getCountry());
        fusion.set80211dEnabled(true);
        assertTrue(fusion.setCountry("DE"));
        assertEquals("enabling 802.11d forgets the last country", "DE", fusion.getCountry());
    }

    @Test
    public void failAnswersGiveNull() throws Exception {
        supplicant();
        assertNull(fusion.getCountry());
        assertNull(fusion.getDriverCountry());
        assertNull(fusion.getFirmwareVersion());
        assertNull(fusion.getNvVersion());
        assertNull(fusion.getAllCountries());
        assertNull(fusion.get_country_list());
    }

    @Test
    public void countryLists() throws Exception {
        // getAllCountries gives the supplicant's list as is, WW included, while get_country_list
        // leaves WW out but keeps the order; DE is fourth, so countries[3] is Germany.
        assertEquals("AU CA FR DE IN JP GB US WW", String.join(" ", fusion.getAllCountries()));
        Country[] countries = fusion.get_country_list();
        assertEquals("AU CA FR DE IN JP GB US", codes(countries));
        assertEquals("Germany", countries[3].getName());

        // ZZ has no name, and the whole list answers null rather than skipping that entry.
        supplicant("ALL_COUNTRIES", "DE ZZ WW");
        assertNull("a code with no name", fusion.get_country_list());
    }

    @Test
    public void qcomCountryListsFollowTheSku() throws Exception {
        // Overrides board and SKU system properties; each reg_device_id is expected to select a
        // different subset of the same supplicant list, and the last id gives null.
        ShadowSystemProperties.override("ro.product.board", "MSM8960");
        ShadowSystemProperties.override("ro.wlan.reg_device_id", "4001C000");
        assertEquals("AU FR DE IN JP GB", codes(fusion.get_country_list()));
        ShadowSystemProperties.override("ro.wlan.reg_device_id", "4001E001");
        assertEquals("CA US", codes(fusion.get_country_list()));
        ShadowSystemProperties.override("ro.wlan.reg_device_id", "4001B040");
        assertEquals("AU CA FR DE IN JP GB US", codes(fusion.get_qcom_country_list()));
        ShadowSystemProperties.override("ro.wlan.reg_device_id", "4001B041");
        assertNull(fusion.get_qcom_country_list());
    }

    @Test
    public void channels() throws Exception {
        WifiInfo connected = ShadowWifiInfo.newInstance();
        connected.setNetworkId(7);
        // Network id 7 is the connected one; the assertion below expects setChannelList to enable
        // it again without asking to connect.
        shadowOf(wifi).setConnectionInfo(connected);
        assertTrue(fusion.setChannelList("2.4", 0x7ff));
        assertEquals(0x7ff, fusion.getChannelList("2.4", 1));
        assertEquals(new Pair<Integer, Boolean>(7, false), shadowOf(wifi).getLastEnabledNetwork());
        // Only index 1 returns the mask just set; index 2 reads 0.
        assertEquals(0, fusion.getChannelList("2.4", 2));

        assertEquals(13, fusion.getChannelListAPI(true, "DE").length);
        assertEquals(165, fusion.getChannelListAPI(false, "DE")[23]);
        // The stub stores the band under FREQUENCY_BAND, and fusionIntCommand parses that stored
        // "2"; a FAIL or any other text would parse to -1.
        fusion.setFrequencyBand(2);
        assertEquals(2, wifi.fusionIntCommand("FUSION_GET_FREQUENCY_BAND"));
    }

    @Test
    public void onOffSettings() throws Exception {
        // Each row names a setter and its getter on IFusionService. Running every row with true
        // and then false shows each getter follows both ways rather than always answering one
        // value.
        String[][] settings = {{"setPreauthEnabled", "isPreauthEnabled"},
                {"setAutotimeEnabled", "isAutotimeEnabled"},
                {"setProfileRoamingEnabled", "isProfileRoamingEnabled"},
                {"setHFSREnabled", "isHFSREnabled"}, {"setCCKMEnabled", "isCCKMEnabled"},
                {"setFTEnabled", "isFTEnabled"}, {"setFTRICEnabled", "isFTRICEnabled"},
                {"setOKCEnabled", "isOKCEnabled"}, {"setPMKIDEnabled", "isPMKIDEnabled"},
                {"setFIPSEnabled", "isFIPSEnabled"}, {"set80211kEnabled", "is80211kEnabled"},
                {"setSubNetRoam", "isSubNetRoamEnabled"}, {"setScanAssist", "isScanAssistEnabled"},
                {"setCHD", "isCHDEnabled"}, {"setAggregatedFT", "isAggregatedFTEnabled"},
                {"setFTOverTheDS", "isFTOverTheDSEnabled"}};
        for (boolean on : new boolean[] {true, false}) {
            for (String[] setting : settings) {
                assertTrue(setting[0], (Boolean) IFusionService.class
                        .getMethod(setting[0], boolean.class).invoke(fusion, on));
                assertEquals(setting[1], on,
                        IFusionService.class.getMethod(setting[1]).invoke(fusion));
            }
            // Takes a key as well, so it cannot share the one-boolean-argument table above.
            assertTrue(fusion.setPasswordProtectEncryption(on, "key"));
            assertEquals(on, fusion.getPasswordProtectEncryption());
        }
    }

    @Test
    public void numericSettings() throws Exception {
        String[][] settings = {{"setPowerSaveMode", "getPowerSaveMode"},
                {"setPowerSaveType", "getPowerSaveType"}, {"setAPChannel", "getAPChannel"},
                {"setAPTXPower", "getAPTXPower"}, {"setBandPreference", "getBandPreference"},
                {"set80211wState", "get80211wState"}};
        // Pre-incremented per row, so the six setters get 3 to 8. The values differ, so a getter
        // reading another setting's value would fail.
        int value = 2;
        for (String[] setting : settings) {
            assertTrue(setting[0], (Boolean) IFusionService.class
                    .getMethod(setting[0], int.class).invoke(fusion, ++value));
            assertEquals(setting[1], value,
                    IFusionService.class.getMethod(setting[1]).invoke(fusion));
        }
    }

    @Test
    public void persistedSettings() throws Exception {
        // The stub's persistence store starts with AdvancedLogging "0", which reads as false.
        assertFalse(fusion.getFusionAdvancedLogging());
        assertTrue(fusion.setUserType(2));
        assertEquals(2, fusion.getUserType());
        assertTrue(fusion.enableWanCountry(true));
        // The status comes back as the stored string, "1" or "0", not as a boolean.
        assertEquals("1", fusion.getWANCountryStatus());
        assertTrue(fusion.enableWanCountry(false));
        assertEquals("0", fusion.getWANCountryStatus());
        assertTrue(fusion.enableWANCountryNotification(true));
    }

    @Test
    public void profileSecrets() throws Exception {
        WifiConfiguration office = new WifiConfiguration();
        // SSID and keys are given in quotes, and the assertions below expect the secrets back in
        // exactly that quoted form.
        office.SSID = "\"Office\"";
        office.preSharedKey = "\"office-psk\"";
        office.wepKeys = new String[] {"\"wep0\"", "\"wep1\"", null, null};
        office.enterpriseConfig.setPassword("eap-password");
        wifi.addNetwork(office);

        // FUSION_ACCESS and FUSION_CHANGE alone are not enough; each secret getter throws until
        // FUSION_PRIVATE is granted.
        assertThrows(SecurityException.class, () -> fusion.getPreSharedKey("Office"));
        assertThrows(SecurityException.class, () -> fusion.getWepKeys("Office"));
        assertThrows(SecurityException.class, () -> fusion.getProfilePassword("Office"));
        shadowOf(app).grantPermissions(Manifest.permission.FUSION_PRIVATE);
        assertEquals("\"office-psk\"", fusion.getPreSharedKey("Office"));
        // All four WEP slots come back, with the unset slots still null.
        assertArrayEquals(new String[] {"\"wep0\"", "\"wep1\"", null, null},
                fusion.getWepKeys("Office"));
        assertEquals("eap-password", fusion.getProfilePassword("Office"));
        // An SSID with no saved network gives null.
        assertNull(fusion.getPreSharedKey("Guest"));
    }

    @Test
    public void primeCounterAndLogFile() throws Exception {
        assertTrue(fusion.setPrimeCounter("42"));
        assertEquals("42", fusion.getPrimeCounter());
        assertTrue(fusion.deleteLogFile());
    }

    @Test
    public void deniedPermissions() throws Exception {
        // With only FUSION_CHANGE denied, setters throw while getters still answer. US is the
        // stub's default country, which shows the denied setCountry changed nothing.
        shadowOf(app).denyPermissions(Manifest.permission.FUSION_CHANGE);
        assertThrows(SecurityException.class, () -> fusion.setOKCEnabled(true));
        assertThrows(SecurityException.class, () -> fusion.setCountry("DE"));
        assertEquals("US", fusion.getCountry());
        shadowOf(app).denyPermissions(Manifest.permission.FUSION_ACCESS);
        // Denying FUSION_ACCESS as well makes the getters throw too.
        assertThrows(SecurityException.class, () -> fusion.getCountry());
    }

    @Test
    public void loggingReceiverLivesWhileBound() {
        for (String action : LOGGING_ACTIONS) {
            // A receiver exists for every logging action while the service lives, and none is left
            // after destroy.
            assertTrue(action, shadowOf(app).hasReceiverForIntent(
                    new Intent("com.symbol.fusionservice." + action)));
        }
        controller.destroy();
        // Cleared so tearDown does not destroy the service a second time.
        controller = null;
        for (String action : LOGGING_ACTIONS) {
            assertFalse(action, shadowOf(app).hasReceiverForIntent(
                    new Intent("com.symbol.fusionservice." + action)));
        }
    }
}
