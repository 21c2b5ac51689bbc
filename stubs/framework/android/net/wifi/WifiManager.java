/*
 * Stand-in for the device framework's WifiManager: the Fusion members that the device's Android
 * adds to android.net.wifi.WifiManager, answered by an in-memory Fusion supplicant and
 * persistence store, one state per WifiManager. MergeAndroidAll (stubs/robolectric) adds its
 * fields and methods to Robolectric's android-all; the members that Android's own WifiManager has
 * are declared here only so that javac can compile FusionService and its tests, and are never
 * merged.
 */
package android.net.wifi;

import java.util.HashMap;
import java.util.List;

public class WifiManager {

    private HashMap<String, String> mFusionSupplicant;
    private HashMap<String, String> mFusionPersistence;

    public WifiInfo getConnectionInfo() {
        throw new RuntimeException("Stub!");
    }

    public boolean enableNetwork(int netId, boolean attemptConnect) {
        throw new RuntimeException("Stub!");
    }

    public int addNetwork(WifiConfiguration config) {
        throw new RuntimeException("Stub!");
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        throw new RuntimeException("Stub!");
    }

    // Neither a constructor nor a static initializer is merged: the state starts on first use.
    private HashMap<String, String> fusionSupplicant() {
        if (mFusionSupplicant == null) {
            mFusionSupplicant = new HashMap<String, String>();
            mFusionSupplicant.put("WCNSSSWVER", "CNSS-PR-4-0-552");
            mFusionSupplicant.put("NVBIN_VER", "NV-2.4.1");
            mFusionSupplicant.put("ALL_COUNTRIES", "AU CA FR DE IN JP GB US WW");
            mFusionSupplicant.put("COUNTRY", "US");
            mFusionSupplicant.put("DRIVER_COUNTRY", "US");
        }
        return mFusionSupplicant;
    }

    public String fusionStringCommand(String command) {
        String[] words = command.trim().split(" +");
        String name = words[0];
        if (name.startsWith("FUSION_SET_") && words.length > 1) {
            String key = name.substring("FUSION_SET_".length());
            for (int i = 1; i < words.length - 1; i++) {
                key += " " + words[i];
            }
            String value = words[words.length - 1];
            fusionSupplicant().put(key, value);
            if (key.equals("COUNTRY")) {
                fusionSupplicant().put("DRIVER_COUNTRY", value);
            }
            return "OK";
        }
        if (name.startsWith("FUSION_GET_")) {
            String key = command.trim().substring("FUSION_GET_".length()).replaceAll(" +", " ");
            String value = fusionSupplicant().get(key);
            return value == null ? "FAIL" : value;
        }
        switch (name) {
            case "AP_SCAN":
            case "SAVE_CONFIG":
            case "BSS_FLUSH":
            case "SCAN":
            case "DISCONNECT":
            case "RECONNECT":
            case "DELETE_LOG_FILE":
            case "FUSION_ENABLE_WAN_COUNTRY":
                return "OK";
            default:
                return "FAIL";
        }
    }

    public boolean fusionBooleanCommand(String command) {
        return "OK".equals(fusionStringCommand(command));
    }

    public int fusionIntCommand(String command) {
        try {
            return Integer.parseInt(fusionStringCommand(command));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private HashMap<String, String> fusionPersistence() {
        if (mFusionPersistence == null) {
            mFusionPersistence = new HashMap<String, String>();
            mFusionPersistence.put("AdvancedLogging", "0");
            mFusionPersistence.put("UserType", "0");
            mFusionPersistence.put("UseWANCountry", "0");
        }
        return mFusionPersistence;
    }

    public String fusionPersistenceGet(String key) {
        return fusionPersistence().get(key);
    }

    public int fusionPersistenceSet(String key, String value) {
        fusionPersistence().put(key, value);
        return 0;
    }

    /** A secret of the saved network whose SSID is ssid: psk, wep_key0..3 or password. */
    public String fusionPersistenceGetProfileParam(int type, String ssid, String param) {
        List<WifiConfiguration> networks = getConfiguredNetworks();
        for (int i = 0; networks != null && i < networks.size(); i++) {
            WifiConfiguration network = networks.get(i);
            if (!ssid.equals(network.SSID)) {
                continue;
            }
            if (param.equals("psk")) {
                return network.preSharedKey;
            }
            if (param.startsWith("wep_key")) {
                return network.wepKeys[Integer.parseInt(param.substring("wep_key".length()))];
            }
            if (param.equals("password")) {
                return network.enterpriseConfig.getPassword();
            }
        }
        return null;
    }

    public void setFrequencyBand(int band, boolean persist) {
        fusionSupplicant().put("FREQUENCY_BAND", Integer.toString(band));
    }
}
