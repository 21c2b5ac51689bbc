/*
 * Exposes Wi-Fi configuration and combined-logging control to other apps through an IFusionService
 * binder. Most binder methods check a caller permission, send a text command to WifiManager's
 * fusion command methods or its persistent key store, and after a successful setting change save
 * the supplicant configuration and reconnect so the change takes effect. Logging requests reach a
 * local socket through sendCmdToCombilog, either directly or through broadcasts that the receiver
 * registered in onBind turns into socket commands. onBind must run before any binder call, because
 * it sets mWifiManager, which most of them use.
 */
package com.symbol.fusionservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.SystemProperties;
import android.util.Log;

import com.symbol.fusionapi.IFusionService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FusionService extends Service {

    /**
     * Required of broadcasters for their intents to reach the receiver (see onBind), and of
     * callers of the binder methods that change configuration; the paired message becomes the
     * SecurityException text.
     */
    private final String CHANGE_PERMISSION = "com.symbol.permission.FUSION_CHANGE";
    private final String CHANGE_PERMISSION_ERROR = "Not allowed to change fusion configuration";
    /**
     * Checked by the read-only binder methods; a caller without it gets a SecurityException that
     * carries the message below.
     */
    private final String ACCESS_PERMISSION = "com.symbol.permission.FUSION_ACCESS";
    private final String ACCESS_PERMISSION_ERROR = "Not allowed to access fusion configuration";
    /**
     * Guards the binder methods that return stored profile secrets: password, PSK and WEP keys.
     */
    private final String PRIVATE_PERMISSION = "com.symbol.permission.FUSION_PRIVATE";
    private final String PRIVATE_PERMISSION_ERROR = "Only for use by Fusion Internal Applications";

    /**
     * Holds the last country that setCountry sent successfully, or "Auto" after set80211dEnabled
     * turns 802.11d on. It is static, so all instances of the service share it, and setCountry
     * skips any request equal to it.
     */
    private static String mLastCountry = null;

    /**
     * Answers the component-version and supported-band queries; no WifiManager command is
     * involved.
     */
    private FusionNative mFusionNative = new FusionNative();

    /**
     * Assigned in onBind; the binder methods use it directly, so they rely on onBind having run
     * first.
     */
    private WifiManager mWifiManager;

    /**
     * Result flag that the worker thread in sendCmdToCombilog writes and the caller reads after
     * join; each call resets it to true first.
     */
    private boolean success = true;

    /**
     * Log directory given to setFusionLogging. The FUSION_START_LOGGING branch of the receiver
     * appends it to "run append ", so a null value becomes the text "null" by Java string
     * concatenation.
     */
    private static String mCombilogPath = null;

    /**
     * Trimmed reply text from the most recent combilog exchange; getFusionLogDirPathService clears
     * it, sends query_path and then returns what the worker stored here.
     */
    private String return_message;

    /**
     * Maps each logging broadcast action to one combilog socket command; any other action falls
     * through all branches and is ignored. Failures only reach the log, because onReceive has no
     * caller to return them to.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Example: if setFusionLogging stored "logs" as the path, the text sent is "run append
            // logs".
            if(action.equals("com.symbol.fusionservice.FUSION_START_LOGGING")) {
                try {
                    // Start the Combined Logging, appending to the configured path
                    String action_run_with_path = "run append " + mCombilogPath;
                    boolean socket_ret = sendCmdToCombilog(action_run_with_path);
                    if(socket_ret == false ) {
                        Log.e(TAG, "RUN command Error from Socket!!");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
           } else if(action.equals("com.symbol.fusionservice.FUSION_STOP_LOGGING")) {
               try {
                   // Stop the Combined Logging
                   boolean socket_ret = sendCmdToCombilog("stop");
                   if(socket_ret == false ) {
                       Log.e(TAG, "STOP command Error from Socket!!");
                   }
               } catch (IOException e) {
                   e.printStackTrace();
               }
           } else if(action.equals("com.symbol.fusionservice.FUSION_DELETE_LOGGING")) {
               try {
                   // Delete the Combined Logging
                   boolean socket_ret = sendCmdToCombilog("delete");
                   if(socket_ret == false ) {
                       Log.e(TAG, "DELETE command Error from Socket!!");
                   }
               } catch (IOException e) {
                   e.printStackTrace();
               }

           } else if(action.equals("com.symbol.fusionservice.FUSION_APPEND_LOGGING")) {
               // Send 'append' command to the combilog socket
               try {
                   boolean socket_ret = sendCmdToCombilog("append");
                   if(socket_ret == false ) {
                       Log.e(TAG, "APPEND command Error from Socket!!");
                   }
               } catch (IOException e) {
                   e.printStackTrace();
               }
           }
        }
    };

    /**
     * Synchronized on the service object, so two socket commands never overlap and share the
     * success flag or return_message. The Stub's synchronized methods lock the Stub instead, so
     * that lock is separate from this one.
     */
    public synchronized boolean sendCmdToCombilog(String message) throws IOException {
        // The command is sent from a worker thread; the returned value is this command's result
        success = true;
        // The worker connects, writes the command bytes with no terminator, waits until reply
        // bytes arrive and treats whatever is buffered at that moment as the whole answer.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG,"msg to combilog is ="+message);
                LocalSocket localSocket = new LocalSocket(LocalSocket.SOCKET_STREAM);
                try {
                    // Socket path in the filesystem namespace; if the connection fails, the call
                    // is marked as failed.
                    localSocket.connect(new LocalSocketAddress("/enterprise/usr/persist/combilog", LocalSocketAddress.Namespace.FILESYSTEM));
                    if(localSocket.isConnected()){
                       Log.d(TAG, "Socket is connected...");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
                try {
                    OutputStream os = localSocket.getOutputStream();
                    // getBytes encodes with the platform default charset.
                    os.write(message.getBytes());
                    InputStream in = localSocket.getInputStream();
                    // wait until combilog replies
                    while (in.available() < 1) {

                    }
                    // The buffer is sized from available() after the wait, so only bytes that are
                    // already buffered go into return_message.
                    byte[] buf = new byte[in.available()];

                    in.read(buf, 0, in.available());
                    // trim strips surrounding whitespace, such as a trailing newline, before the
                    // reply is stored for getFusionLogDirPathService.
                    return_message = new String(buf).trim();
                    Log.d("Combilog", "Recieved " + new String(buf).trim());
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                } finally {
                    // Runs on every path, including after a failed connect, so the socket is
                    // always released.
                    try {
                        localSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        worker.start();
        try {
            // join makes the call synchronous for the caller. An interrupt while waiting reports
            // failure, even if the worker later finishes its exchange.
            worker.join();
        } catch (InterruptedException e) {
            success = false;
        }

        return success;
    }

    @Override
    public IBinder onBind(Intent intent) {
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Service.WIFI_SERVICE);
        IntentFilter filter = new IntentFilter();

        // These four action strings must match the ones tested in the receiver and the ones sent
        // by setFusionLogging.
        filter.addAction("com.symbol.fusionservice.FUSION_START_LOGGING");
        filter.addAction("com.symbol.fusionservice.FUSION_STOP_LOGGING");
        filter.addAction("com.symbol.fusionservice.FUSION_DELETE_LOGGING");
        filter.addAction("com.symbol.fusionservice.FUSION_APPEND_LOGGING");

        if (receiver != null && filter != null)  {
            registerReceiver(receiver, filter, CHANGE_PERMISSION, null);
        }

        // The same Stub instance is returned from every bind.
        return binder;
    }

    @Override
    public void onDestroy()  {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Compared with the parsed PROPERTY_REGIONCODE value in get_qcom_country_list to pick a
     * country resource set: the ROW and FCC constants each select a shared pair of arrays, and the
     * THD constant selects the general arrays.
     */
    private final int TC70_ROW_SKU = 0x4001B000;
    private final int TC70_FCC_SKU = 0x4001B001;

    private final int TC75_ROW_SKU = 0x4001C000;
    private final int TC75_FCC_SKU = 0x4001C001;

    private final int TC55_ROW_SKU = 0x4001D000;
    private final int TC55_FCC_SKU = 0x4001D001;

    private final int TC70_THD_SKU = 0x4001B040;

    private final int TC8000_ROW_SKU = 0x4001E000;
    private final int TC8000_FCC_SKU = 0x4001E001;

    /**
     * System property that holds the region code as hex digits without a 0x prefix.
     */
    private final String PROPERTY_REGIONCODE = "ro.wlan.reg_device_id";

    /**
     * Throws SecurityException unless the binder caller, or this process itself, holds the
     * permission. The guarded binder methods call it before they send any Wi-Fi command.
     */
    private void enforceChangePermission() {
          getApplicationContext().enforceCallingOrSelfPermission(CHANGE_PERMISSION, CHANGE_PERMISSION_ERROR);
      }
   private void enforceAccessPermission() {
          getApplicationContext().enforceCallingOrSelfPermission(ACCESS_PERMISSION, ACCESS_PERMISSION_ERROR);
      }
   private void enforcePrivatePermission() {
          getApplicationContext().enforceCallingOrSelfPermission(PRIVATE_PERMISSION, PRIVATE_PERMISSION_ERROR);
      }

    /**
     * Taken from the runtime class name and used as the log tag throughout.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Binder implementation. Its synchronized methods lock this Stub, so those calls run one at a
     * time, while methods without synchronized can run alongside them on other binder threads.
     */
    private final IFusionService.Stub binder = new IFusionService.Stub() {
        public synchronized String getComponentVersion(String component) {
            enforceAccessPermission();
            return mFusionNative.GetComponentVersion(component);
        }
        public synchronized HashMap<String, String> getAllComponentVersions() {
            enforceAccessPermission();
            return mFusionNative.GetAllComponentVersions();
        }

        // Reads the driver state as an int; only 1 gives true, so any other value, including an
        // error code, reads as false.
        public synchronized boolean is80211dEnabled() {
             enforceAccessPermission();
             int state = mWifiManager.fusionIntCommand("FUSION_GET_80211D_STATE");
             return state == 1 ? true : false;
        }
        // Applies a regulatory change in four steps that stop at the first failure: save the
        // config, flush the BSS list, scan, then reconnect. Each if only assigns state and its
        // body is empty; the && in front makes later steps skip once state is false.
        private boolean doconfig() {
            boolean state;
            if (state = saveConfig()) {}
            if ((state) && (state = mWifiManager.fusionBooleanCommand("BSS_FLUSH 0"))) {}
            if ((state) && (state = mWifiManager.fusionBooleanCommand("SCAN"))) {}
            if ((state) && (state = reconnect())) {}
            return state;
        }

        public synchronized boolean is80211dStrictModeEnabled() {
            enforceAccessPermission();
            int state = mWifiManager.fusionIntCommand("FUSION_GET_80211D_ON_STRICT_MODE");
            return state == 1 ? true : false;
        }

        // Returns true without sending anything when the current state already matches. That read
        // goes through is80211dEnabled, which checks the access permission first. The return value
        // reflects only the set command, not whether doconfig succeeded.
        public synchronized boolean set80211dEnabled(boolean enabled) {
            if(is80211dEnabled() == enabled) {
                Log.e(TAG, "Restrict SET11D_STATE as 11d was Already Enabled " + enabled);
                return true;
            }

            enforceChangePermission();
            String parameter;
            if (enabled) {
                parameter = new String("1");
                // Storing "Auto" replaces the country that was recorded earlier, so a later
                // setCountry with that country is sent again instead of being skipped as a repeat.
                mLastCountry = new String("Auto");
            } else
                parameter = new String("0");

            Log.i(TAG, "FUSION_SET_80211D_STATE " + parameter);
            boolean state;
            if (state = mWifiManager.fusionBooleanCommand("FUSION_SET_80211D_STATE " + parameter)) {
                doconfig();
            }

            return state;
        }
        // Always sends the command; on success it only saves and reconnects, without the BSS flush
        // and scan that doconfig adds.
        public synchronized boolean set80211dStrictModeEnabled(boolean enabled) {
            enforceChangePermission();
            String parameter;
            if (enabled)
                parameter = new String("1");
            else
                parameter = new String("0");

            Log.i(TAG, "FUSION_SET_80211D_ON_STRICT_MODE " + parameter);
            boolean state;
            if (state = mWifiManager.fusionBooleanCommand("FUSION_SET_80211D_ON_STRICT_MODE " + parameter)) {
                saveConfig();
                reconnect();
            }

            return state;
        }

        // Returns true without a command when country equals mLastCountry. Example: once
        // setCountry("US") succeeds, a second setCountry("US") returns true at once; after
        // set80211dEnabled(true) the stored value is "Auto", so "US" is sent again.
        public synchronized boolean setCountry(String country) {
            if(country.equals(mLastCountry)) {
                Log.e(TAG, "Restrict SETCOUNTRY as Previous 11d-Disabled Country was Same " + country);
                return true;
            }

            enforceChangePermission();
            Log.i(TAG, "SET country " + country);
            boolean state;
            if (state = mWifiManager.fusionBooleanCommand("FUSION_SET_COUNTRY " + country)) {
                doconfig();
                // Stored only after the driver accepts the country, so a failed request is tried
                // again next time. The result of doconfig affects neither this field nor the
                // return value.
                mLastCountry = country;
            }
            return state;
        }

        public synchronized String getCountry() {
            enforceAccessPermission();
            String countryCode = mWifiManager.fusionStringCommand("FUSION_GET_COUNTRY");
            // The driver reports an error as the text FAIL in any letter case; callers get null in
            // that case.
            if (countryCode.equalsIgnoreCase("FAIL")) {
                countryCode = null;
            }
            return countryCode;
        }

        public synchronized String getFirmwareVersion() {
            enforceAccessPermission();
            String firmware_version = mWifiManager.fusionStringCommand("FUSION_GET_WCNSSSWVER");
            if (firmware_version.equalsIgnoreCase("FAIL")) {
                firmware_version = null;
            }
            return firmware_version;
        }

        public synchronized String getNvVersion() {
            enforceAccessPermission();
            String nv_version = mWifiManager.fusionStringCommand("FUSION_GET_NVBIN_VER");
            if (nv_version.equalsIgnoreCase("FAIL")) {
                nv_version = null;
            }
            return nv_version;
        }

        public synchronized String getDriverCountry() {
            enforceAccessPermission();
            String countryCode = mWifiManager.fusionStringCommand("FUSION_GET_DRIVER_COUNTRY");
            if (countryCode.equalsIgnoreCase("FAIL")) {
                countryCode = null;
            }
            return countryCode;
        }

        // Example: a reply " US CA JP " is trimmed and split on single spaces into [US, CA, JP];
        // FAIL or an empty reply gives null. The list comes from Arrays.asList, so it has a fixed
        // size.
        public synchronized List<String> getAllCountries() {
            enforceAccessPermission();
            String countries = mWifiManager.fusionStringCommand("FUSION_GET_ALL_COUNTRIES");
            List<String> list = null;
            if (countries != null) {
                countries = countries.trim();
                if (!countries.equalsIgnoreCase("FAIL") && countries.length() != 0) {
                    list = Arrays.asList(countries.split(" "));
                }
            }
            return list;
        }

        // Chooses a pair of name and code arrays by the region property. A missing property or a
        // value that matches no constant leaves both arrays null, and the method then returns
        // null.
        public Country[] get_qcom_country_list() {
            enforceAccessPermission();

            String[] countryNames = null;
            String[] countryCodes = null;
            String regCode = SystemProperties.get(PROPERTY_REGIONCODE);

            if (regCode != null && !regCode.isEmpty()) {
                // The property holds bare hex digits, so "0x" is put in front for Integer.decode,
                // and a value that is not hex makes it throw NumberFormatException. Example:
                // "4001B000" becomes 0x4001B000, which matches the first ROW constant.
                int regioncode = Integer.decode("0x" + regCode);
                switch (regioncode) {
                    case TC70_ROW_SKU:
                    case TC75_ROW_SKU:
                    case TC55_ROW_SKU:
                    case TC8000_ROW_SKU:
                        countryNames = getResources().getStringArray(R.array.fusion_row_country_names);
                        countryCodes = getResources().getStringArray(R.array.fusion_row_country_codes);
                        break;
                    case TC70_FCC_SKU:
                    case TC75_FCC_SKU:
                    case TC55_FCC_SKU:
                    case TC8000_FCC_SKU:
                        countryNames = getResources().getStringArray(R.array.fusion_fcc_country_names);
                        countryCodes = getResources().getStringArray(R.array.fusion_fcc_country_codes);
                        break;
                    case TC70_THD_SKU:
                        countryNames = getResources().getStringArray(R.array.fusion_country_names);
                        countryCodes = getResources().getStringArray(R.array.fusion_country_codes);
                        break;
                }
            }

            Country[] countrys = null;
            if (countryNames != null && countryCodes != null &&
                    countryNames.length > 0 && countryCodes.length > 0) {
                // not checked against the country code list obtained from the driver
                countrys = new Country[countryNames.length];
                // Entry i pairs countryNames[i] with countryCodes[i]. The loop runs over the
                // names, so the codes array needs at least as many entries.
                for (int i = 0; i < countryNames.length; i++) {
                    countrys[i] = new Country(countryNames[i], countryCodes[i]);
                }
            }

            return countrys;
        }

        // On the board named below, the list comes from get_qcom_country_list. On any other board,
        // the resource countries are narrowed to the codes the driver reports and kept in resource
        // order.
        public Country[] get_country_list() {
            enforceAccessPermission();

            // getAllCountries checks the access permission again and may return null; on the
            // resource path a null list leaves countrys null.
            List<String> countryCodeList = getAllCountries();
            Country[] countrys = null;
            String board = SystemProperties.get("ro.product.board");
            // Only this board name, ignoring case and surrounding whitespace, takes the
            // region-property path.
            if (board.trim().equalsIgnoreCase("MSM8960")) {
                countrys = get_qcom_country_list();
            } else {
                String[] countryNames = getResources().getStringArray(R.array.fusion_country_names);
                String[] countryCodes = getResources().getStringArray(R.array.fusion_country_codes);

                if (countryCodeList != null && countryCodeList.size() > 0 && countryNames != null &&
                        countryCodes != null && countryNames.length > 0 && countryCodes.length > 0) {
                    // Example: the driver list [US, CA, WW] has 3 entries, one is dropped for WW,
                    // so 2 slots are allocated.
                    int countryListSize = countryCodeList.size();
                    if (countryCodeList.contains("WW")) {
                        // exclude "WW" from the country list
                        countryListSize--;
                    }
                    countrys = new Country[countryListSize];
                    int countryListIndex = 0;

                    // Walks the resource codes in order and fills a slot for each code the driver
                    // listed, stopping once all slots are filled. Example: resources [CA, DE, US]
                    // with the list above give [CA, US].
                    for (int i = 0; i < countryCodes.length; i++) {
                        if (countryListIndex >= countrys.length) {
                            break;
                        } else if (countryCodeList.contains(countryCodes[i])) {
                            countrys[countryListIndex] = new Country(countryNames[i], countryCodes[i]);
                            countryListIndex++;
                        }
                    }

                    // Fewer matches than slots means a driver code has no resource entry. The loop
                    // below logs each such code, and the whole result is then dropped as null
                    // instead of being returned with empty slots.
                    if (countryListIndex < countrys.length) {
                        Log.e(TAG, "country list mismatch: " + countryListIndex + "; " + countrys.length);

                        // some country code is not matched. find out which one by listing all
                        for (String countryCode : countryCodeList) {
                            if (!Arrays.asList(countryCodes).contains(countryCode)) {
                                Log.e(TAG, "Missing country code: " + countryCode);
                            }
                        }
                        countrys = null;
                    }
                }
            }
            return countrys;
        }

        // Sets AP_SCAN 1 and then saves the supplicant configuration. The && skips SAVE_CONFIG if
        // AP_SCAN fails, so the result is true only when both commands succeed.
        private boolean saveConfig() {
            return (mWifiManager.fusionBooleanCommand("AP_SCAN 1")
                       && mWifiManager.fusionBooleanCommand("SAVE_CONFIG"));
        }
        // Sends RECONNECT whatever DISCONNECT returned; only the RECONNECT outcome is returned.
        private boolean reconnect() {
            boolean ret = mWifiManager.fusionBooleanCommand("DISCONNECT");
            Log.i(TAG, "disconnect ret " + ret);
            ret = mWifiManager.fusionBooleanCommand("RECONNECT");
            Log.i(TAG, "reconnect ret " + ret);
            return ret;
        }

        // type 0 asks for the channel list of band and type 1 for its channel mask; any other type
        // returns 0 without sending a command.
        public int getChannelList(String band, int type) {
            enforceAccessPermission();

            int result = 0;
            if (type == 0)
                result = mWifiManager.fusionIntCommand("FUSION_GET_CHLIST " + band);
            else if (type == 1)
                result = mWifiManager.fusionIntCommand("FUSION_GET_CHMASK " + band);
            return result;
        }

        // Records the current network id before the mask change. After saving and reconnecting, it
        // re-enables that network with disableOthers false, so the other networks stay enabled. An
        // id of -1, used when there is no connection info, skips that step. The result is that of
        // the set command only.
        public boolean setChannelList(String band, int chmask) {
            enforceChangePermission();

            int nwkId = -1;
            boolean state = false;
            WifiInfo connInfo = mWifiManager.getConnectionInfo();
            if (connInfo != null) {
                nwkId = connInfo.getNetworkId();
            }

            Log.e(TAG, "Fusion Service Channel mask value :" + chmask);
            if(state = mWifiManager.fusionBooleanCommand("FUSION_SET_CHMASK " + band + " " + Integer.toString(chmask))) {
                saveConfig();
                reconnect();
                if(nwkId != -1) {
                    mWifiManager.enableNetwork(nwkId, false);
                }
            }

            return state;
        }

        // Returns one of two tables built here, with no Wi-Fi command: 13 channels for 2.4 GHz, or
        // 24 for 5 GHz (8, 11 and 5 across the three groups).
        public synchronized int[] getChannelListAPI(boolean band_2_4_GHz, String countryCode) {
            enforceAccessPermission();

            int[] chlist;
            if (band_2_4_GHz)
            {
                chlist = new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
            }
            else
            {
                chlist = new int[] {
                    36, 40, 44, 48, 52, 56, 60, 64,          // 5G UNII Band 1 & Band 2
                    100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140,  // 5G UNII Band 2C
                    149, 153, 157, 161, 165                  // 5G Band 3
                 };
            }

            return chlist;
        }

        // Passes band to WifiManager with persist set to true, then saves the config. Unlike the
        // setters that return a result, it does not reconnect and returns nothing.
        public void setFrequencyBand(int band) {
            enforceChangePermission();
            mWifiManager.setFrequencyBand(band, true);
            saveConfig();
        }

        public synchronized int getSupportedBandForCountry(String countryCode) {
            enforceAccessPermission();
            return mFusionNative.getSupportedBands(countryCode);
        }

        // Shape shared by the getters that return a boolean below: the int reply gives true only
        // when it equals 1, and the raw value is logged first.
        public synchronized boolean isPreauthEnabled() {
            enforceAccessPermission();
            int state = mWifiManager.fusionIntCommand("FUSION_GET_PREAUTH");
            Log.e(TAG, "preauth status" +state );
            return state == 1 ? true : false;
        }

        // Shape shared by the boolean setters below: send the command with 1 or 0, and only if the
        // driver accepts it, save the config and reconnect so the change takes effect. The return
        // value is the set command's result; the results of saveConfig and reconnect are not used.
        public synchronized boolean setPreauthEnabled(boolean enabled) {
            enforceChangePermission();
            String parameter;
            if (enabled)
                parameter = new String("1");
            else
                parameter = new String("0");

            Log.i(TAG, "FUSION_SET_PREAUTH " + parameter);
            boolean state;
            if (state = mWifiManager.fusionBooleanCommand("FUSION_SET_PREAUTH " + parameter)) {
                saveConfig();
                reconnect();
            }

            return state;
        }

        public synchronized boolean isAutotimeEnabled() {
            enforceAccessPermission();
            int state = mWifiManager.fusionIntCommand("FUSION_GET_AUTOTIME");
            Log.e(TAG, "autotime status" +state );
            return state == 1 ? true : false;
        }

        public synchronized boolean setAutotimeEnabled(boolean enabled) {
            enforceChangePermission();
            String parameter;
            if (enabled)
                parameter = new String("1");
            else
                parameter = new String("0");

            Log.i(TAG, "FUSION_SET_AUTOTIME " + parameter);
            boolean state;
            if (state = mWifiManager.fusionBooleanCommand("FUSION_SET_AUTOTIME " + parameter)) {
                saveConfig();
                reconnect();
            }

            return state;
        }

        // Stores combilogPath in the static field before broadcasting, because the receiver reads
        // it when it handles FUSION_START_LOGGING; the STOP action sends plain "stop". The
        // AdvancedLogging value written here is what getFusionAdvancedLogging reads back. Returns
        // true when the persistence write returns 0; the outcome of the socket command does not
        // affect it.
        public boolean setFusionLogging(boolean enabled,String combilogPath) {
            enforceChangePermission();
        	mCombilogPath = combilogPath;
            int ret;
            if (enabled)
            {
					Intent intent = new Intent();
					intent.setAction("com.symbol.fusionservice.FUSION_START_LOGGING");
					ret = mWifiManager.fusionPersistenceSet("AdvancedLogging", "1");
					sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction("com.symbol.fusionservice.FUSION_STOP_LOGGING");
                ret = mWifiManager.fusionPersistenceSet("AdvancedLogging", "0");
                sendBroadcast(intent);
            }
            return (ret == 0);
        }

        // Turns manager commands into socket commands that carry path, matching by substring.
        // Example: "FUSION_START_LOGGING APPEND" with path "logs" sends "run append logs". A null
        // or unmatched command, including "FUSION_START_LOGGING" with neither suffix, returns
        // false without sending anything.
        public boolean setFusionLoggingFromManager(String command, String path) {
            boolean ret = true;

            Log.i(TAG,"setFusionLoggingFromManager command is ="+command);

            enforceChangePermission();

            // The branches are tested in order (stop, delete, start with delete, start with
            // append), so a command that contains several keys takes the first branch that
            // matches.
            if(command != null && command.contains("FUSION_STOP_LOGGING") ) {
                command = "stop " + path;
                try {
                    boolean socket_ret = sendCmdToCombilog(command);
                    if(socket_ret == false) {
                        ret = false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ret = false;
                }
            } else if(command != null && command.contains("FUSION_DELETE_LOGGING")) {
                command = "delete " + path;
                try {
                    boolean socket_ret = sendCmdToCombilog(command);
                    if(socket_ret == false) {
                        ret = false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ret = false;
                }
            } else if(command != null && command.contains("FUSION_START_LOGGING DELETE") ) {
                command = "run delete " + path;
                try {
                    boolean socket_ret = sendCmdToCombilog(command);
                    if(socket_ret == false) {
                        ret = false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ret = false;
                }
            } else if(command != null && command.contains("FUSION_START_LOGGING APPEND") ) {
                command = "run append " + path;
                try {
                    boolean socket_ret = sendCmdToCombilog(command);
                    if(socket_ret == false) {
                        ret = false;
                    }
                } catch (IOException e) {

                    e.printStackTrace();
                    ret = false;
                }
            } else {
                ret = false;
            }

            return ret;
        }

        // Clears return_message so an old reply cannot be returned, asks combilog for its log
        // directory, and returns the reply text, or null if the socket call reported failure. If
        // no reply text was stored, the result is null as well.
        public String getFusionLogDirPathService() {
            Log.i(TAG, "getFusionLogDirPathService");
            return_message = null;
            boolean socket_ret = true;
            try {
                socket_ret = sendCmdToCombilog("query_path");
                // give combilog one second to reply
                long startTime = System.currentTimeMillis();
                while((System.currentTimeMillis() - startTime) < 1000) 
                    ;
            } catch (IOException e) {
                e.printStackTrace();	
            }

            Log.i(TAG, "getFusionLogDirPathService and return_message is ="+return_message);
            return socket_ret ? return_message : null;
        }

        // The stored value must parse as an int: a missing or non-numeric value makes parseInt
        // throw NumberFormatException. Only 1 counts as enabled.
        public boolean getFusionAdvancedLogging() {
            enforceAccessPermission();
            int logging = Integer.parseInt(mWifiManager.fusionPersistenceGet("AdvancedLogging"));
            Log.e(TAG, "Logging value is : "+logging);
            return logging == 1 ? true : false;
        }

        // Stores value as decimal text under UserType; success means the write returned 0.
        public boolean setUserType(int value) {
            enforceChangePermission();
            int setUser = mWifiManager.fusionPersistenceSet("UserType", Integer.toString(value));
            return setUser == 0;
        }

        // Parses the stored text back, with the same parse rule as getFusionAdvancedLogging.
        public int getUserType() {
            enforceAccessPermission();
            return Integer.parseInt(mWifiManager.fusionPersistenceGet("UserType"));
        }

        // A single driver command, with no save or reconnect afterwards.
        public boolean deleteLogFile() {
            enforceChangePermission();
            return mWifiManager.fusionBooleanCommand("DELETE_LOG_FILE");
        }

        public boolean setProfileRoamingEnabled(boolean enabled) {
            enforceChangePermission();
            String parameter;
            if (enabled)
                parameter = new String("1");
            else
                parameter = new String("0");

            Log.i(TAG, "FUSION_PROFILE_ROAMING " + parameter);
            boolean state;
            if (state = mWifiManager.fusionBooleanCommand("FUSION_SET_PROFILE_ROAMING " + parameter)) {
                saveConfig();
                reconnect();
            }

            return state;
        }

        public boolean isProfileRoamingEnabled() {
            enforceAccessPermission();
            int state = mWifiManager.fusionIntCommand("FUSION_GET_PROFILE_ROAMING");
            Log.e(TAG, "profile roaming status" +state );
            return state == 1 ? true : false;
        }

        public boolean setHFSREnabled(boolean enabled) {
            enforceChangePermission();
            String parameter;
            if (enabled)
                parameter = new String("1");
            else
                parameter = new String("0");

            Log.i(TAG, "FUSION_SET_HFSR " + parameter);
            boolean state;
            if (state = mWifiManager.fusionBooleanCommand("FUSION_SET_HFSR " + parameter)) {
                saveConfig();
                reconnect();
            }

            return state;
        }

        public boolean isHFSREnabled() {
            enforceAccessPermission();
            int state = mWifiManager.fusionIntCommand("FUSION_GET_HFSR");
            Log.e(TAG, "HFSR status" +state );
            return state == 1 ? true : false;
        }

        public boolean setCCKMEnabled(boolean enabled) {
            enforceChangePermission();
            String parameter;
            if (enabled)
                parameter = new String("1");
            else
                parameter = new String("0");

            Log.i(TAG, "FUSION_SET_CCKM " + parameter);
            boolean state;
            if (state = mWifiManager.fusionBooleanCommand("FUSION_SET_CCKM " + parameter)) {
                saveConfig();
                reconnect();
            }

            return state;
        }

        public boolean isCCKMEnabled() {
            enforceAccessPermission();
            int state = mWifiManager.fusionIntCommand("FUSION_GET_CCKM");
            Log.e(TAG, "CCKM status" +state );
            return state == 1 ? true : false;
        }

        public boolean setFTEnabled(boolean enabled) {
            enforceChangePermission();
            String parameter;
            if (enabled)
                parameter = new String("1");
            else
                parameter = new String("0");

            Log.i(TAG, "FUSION_SET_FT_ENABLE " + parameter);
            boolean state;
            if (state = mWifiManager.fusionBooleanCommand("FUSION_SET_FT_ENABLE " + parameter)) {
                saveConfig();
                reconnect();
            }

            return state;
        }

        public boolean isFTEnabled() {
            enforceAccessPermission();
            int state = mWifiManager.fusionIntCommand("FUSION_GET_FT_ENABLE");
            Log.e(TAG, "FT status" +state );
            return state == 1 ? true : false;
        }

        public boolean setFTRICEnabled(boolean enabled) {
            enforceChangePermission();
            String parameter;
            if (enabled)
                parameter = new String("1");
            else
                parameter = new String("0");

            Log.i(TAG, "FUSION_SET_FT_RIC_ENABLE " + parameter);
            boolean state;
            if (state = mWifiManager.fusionBooleanCommand("FUSION_SET_FT_RIC_ENABLE " + parameter)) {
                saveConfig();
                reconnect();
            }

            return state;
        }

        public boolean isFTRICEnabled() {
            enforceAccessPermission();
            int state = mWifiManager.fusionIntCommand("FUSION_GET_FT_RIC_ENABLE");
            Log.e(TAG, "FT RIC status" +state );
            return state == 1 ? true : false;
        }

        public boolean setOKCEnabled(boolean enabled) {
            enforceChangePermission();
            String parameter;
            if (enabled)
                parameter = new String("1");
            else
                parameter = new String("0");

            Log.i(TAG, "FUSION_SET_OKC " + parameter);
            boolean state;
            if (state = mWifiManager.fusionBooleanCommand("FUSION_SET_OKC " + parameter)) {
                saveConfig();
                reconnect();
            }

            return state;
        }

        public boolean isOKCEnabled() {
            enforceAccessPermission();
            int state = mWifiManager.fusionIntCommand("FUSION_GET_OKC");
            Log.e(TAG, "OKC status" +state );
            return state == 1 ? true : false;
        }

        public boolean setPMKIDEnabled(boolean enabled) {
            enforceChangePermission();
            String parameter;
            if (enabled)
                parameter = new String("1");
            else
                parameter = new String("0");

            Log.i(TAG, "FUSION_SET_PMKID " + parameter);
            boolean state;
            if (state = mWifiManager.fusionBooleanCommand("FUSION_SET_PMKID " + parameter)) {
                saveConfig();
                reconnect();
            }

            return state;
        }

        public boolean isPMKIDEnabled() {
            enforceAccessPermission();
            int state = mWifiManager.fusionIntCommand("FUSION_GET_PMKID");
            Log.e(TAG, "PMKID status" +state );
            return state == 1 ? true : false;
        }

        // mode is sent as decimal text without a range check, followed by save and reconnect on
        // success. getPowerSaveMode below returns the raw int reply, not a boolean.
        public boolean setPowerSaveMode(int mode) {
            enforceChangePermission();

            String parameter = Integer.toString(mode);
            Log.i(TAG, "FUSION_SET_POWER_SAVE " + parameter);
            boolean state;
            if (state = mWifiManager.fusionBooleanCommand("FUSION_SET_POWER_SAVE " + parameter)) {
                saveConfig();
                reconnect();
            }

            return state;
        }

        public int getPowerSaveMode() {
            enforceAccessPermission();
            int state = mWifiManager.fusionIntCommand("FUSION_GET_POWER_SAVE");
            Log.e(TAG, "POWER_SAVE status" +state );
            return state;
        }

        public boolean setFIPSEnabled(boolean enabled) {
            enforceChangePermission();
            String parameter;
            if (enabled)
                parameter = new String("1");
            else
                parameter = new String("0");

            Log.i(TAG, "FUSION_SET_FIPS " + parameter);
            boolean state;
            if (state = mWifiManager.fusionBooleanCommand("FUSION_SET_FIPS " + parameter)) {
                saveConfig();
                reconnect();
            }

            return state;
        }

        public boolean isFIPSEnabled() {
            enforceAccessPermission();
            int state = mWifiManager.fusionIntCommand("FUSION_GET_FIPS");
            Log.e(TAG, "FIPS status" +state );
            return state == 1 ? true : false;
        }

        // channel is passed through as decimal text without checks; getAPChannel returns the
        // driver's int reply as it is.
        public boolean setAPChannel(int channel) {
            enforceChangePermission();

            String parameter = Integer.toString(channel);
            Log.i(TAG, "FUSION_SET_AP_CHANNEL " + parameter);
            boolean state;
            if (state = mWifiManager.fusionBooleanCommand("FUSION_SET_AP_CHANNEL " + parameter)) {
                saveConfig();
                reconnect();
            }

            return state;
        }

        public int getAPChannel() {
            enforceAccessPermission();
            int state = mWifiManager.fusionIntCommand("FUSION_GET_AP_CHANNEL");
            Log.e(TAG, "AP CHANNEL " +state );
            return state;
        }

        // power is sent as decimal text, with the same save and reconnect on success as the other
        // setters.
        public boolean setAPTXPower(int power) {
            enforceChangePermission();

            String parameter = Integer.toString(power);
            Log.i(TAG, "FUSION_SET_AP_TX_POWER " + parameter);
            boolean state;
            if (state = mWifiManager.fusionBooleanCommand("FUSION_SET_AP_TX_POWER " + parameter)) {
                saveConfig();
                reconnect();
            }

            return state;
        }

        public int getAPTXPower() {
            enforceAccessPermission();
            int state = mWifiManager.fusionIntCommand("FUSION_GET_AP_TX_POWER");
            Log.e(TAG, "AP TX POWER CHANNEL " +state );
            return state;
        }
        // The lookup key is the SSID wrapped in double quotes, read from profile index 0. Example:
        // MyNet becomes "MyNet". The log line records that a value was read, not the value itself.
        public String getProfilePassword(String profileSSID) {
            enforcePrivatePermission();
            String ssid = "\"" + profileSSID + "\"";
            String password = mWifiManager.fusionPersistenceGetProfileParam(0, ssid, "password");
            Log.e(TAG, "Profile password retrieved");
            return password;
        }

        // Same quoted-SSID lookup as getProfilePassword, for the psk field.
        public String getPreSharedKey(String profileSSID) {
            enforcePrivatePermission();
            String ssid = "\"" + profileSSID + "\"";
            String psk = mWifiManager.fusionPersistenceGetProfileParam(0, ssid, "psk");
            Log.e(TAG, "Profile psk retrieved");
            return psk;
        }
        // Returns four entries in key order, wep_key0 to wep_key3, each read by a separate lookup
        // with the same quoted SSID.
        public String[] getWepKeys(String profileSSID) {
            enforcePrivatePermission();
            String ssid = "\"" + profileSSID + "\"";
            String[] wepKey = {mWifiManager.fusionPersistenceGetProfileParam(0, ssid, "wep_key0"),
                mWifiManager.fusionPersistenceGetProfileParam(0, ssid, "wep_key1"),
                mWifiManager.fusionPersistenceGetProfileParam(0, ssid, "wep_key2"),
                mWifiManager.fusionPersistenceGetProfileParam(0, ssid, "wep_key3")
            };
            Log.e(TAG, "Profile wepkeys retrieved");
            return wepKey;
        }
        // type is sent as decimal text; save and reconnect follow only if the driver accepts it.
        public boolean setPowerSaveType(int type)
        {
            enforceChangePermission();
            Log.e(TAG, "setPowerSaveType "+type);
            boolean result;
            if(result = mWifiManager.fusionBooleanCommand("FUSION_SET_POWERSAVE_TYPE " + Integer.toString(type))) {
                saveConfig();
                reconnect();
            }
            return result;
        }
       public int getPowerSaveType()
        {
            enforceAccessPermission();
            int type = mWifiManager.fusionIntCommand("FUSION_GET_POWERSAVE_TYPE");
            Log.e(TAG, "PowerSaveType "+type);
            return type;
        }
        // Logs before the permission check, so the attempt is logged even when the check throws.
        public boolean set80211kEnabled(boolean enabled) {
            Log.e(TAG, "set80211kEnabled " + enabled);
            enforceChangePermission();
            String parameter;
            if (enabled)
                parameter = new String("1");
            else
                parameter = new String("0");

            Log.e(TAG, "FUSION_SET_80211K " + parameter);
            boolean state;
            if (state = mWifiManager.fusionBooleanCommand("FUSION_SET_80211K " + parameter))
            {
                saveConfig();
                reconnect();
            }

            return state;
        }
        public boolean is80211kEnabled() {
            enforceAccessPermission();
            int state = mWifiManager.fusionIntCommand("FUSION_GET_80211K");
            Log.e(TAG, "80211k status" +state );
            return state == 1 ? true : false;
        }
        // Same int-to-text shape as setPowerSaveType; getBandPreference returns the raw int reply.
        public boolean setBandPreference(int type)
        {
            Log.e(TAG, "setBandPreference " + type);
            enforceChangePermission();
            boolean result;
            if(result = mWifiManager.fusionBooleanCommand("FUSION_SET_BANDPREFERENCE " + Integer.toString(type))) {
                saveConfig();
                reconnect();
            }
            return result;
        }
        public int getBandPreference()
        {
            enforceAccessPermission();
            int type = mWifiManager.fusionIntCommand("FUSION_GET_BANDPREFERENCE");
            Log.e(TAG, "BandPreference value" +type);
            return type;
        }
        
        // Takes an int state instead of a boolean; get80211wState below returns the raw int reply.
        public boolean set80211wState(int type)
        {
            Log.e(TAG, "set80211wState " + type);
            enforceChangePermission();
            boolean result;
            if (result = mWifiManager.fusionBooleanCommand("FUSION_SET_80211W " + Integer.toString(type))) {
                saveConfig();
                reconnect();
            }
            return result;
        }

        public int get80211wState()
        {
            enforceAccessPermission();
            int type = mWifiManager.fusionIntCommand("FUSION_GET_80211W");
            Log.e(TAG, "80211w state" +type);
            return type;
        }
        // Stores UseWANCountry as 1 or 0 and returns true when the write returns 0. No driver
        // command is sent and nothing reconnects; getWANCountryStatus returns the stored text.
        public boolean enableWanCountry(boolean enable)
        {
            enforceChangePermission();
            boolean result = true;
            if (enable) {
                result = (mWifiManager.fusionPersistenceSet("UseWANCountry", "1") == 0);
            } else {
                result = (mWifiManager.fusionPersistenceSet("UseWANCountry", "0") == 0);
            }
            return result;
        }
     // Sends argument 3 to enable and 2 to disable, and returns the driver's result with no save
     // or reconnect.
     public boolean enableWANCountryNotification(boolean enable)
     {
         Log.d(TAG, "Wan Country 11d state : " + enable);

         enforceChangePermission();
         boolean result;
         if(enable) {
             result = mWifiManager.fusionBooleanCommand("FUSION_ENABLE_WAN_COUNTRY 3");
         } else {
             result = mWifiManager.fusionBooleanCommand("FUSION_ENABLE_WAN_COUNTRY 2");
         }
         return result;
     }
        // Returns the stored text without parsing it, unlike getUserType.
        public String getWANCountryStatus()
        {
            enforceAccessPermission();
            return mWifiManager.fusionPersistenceGet("UseWANCountry");
        }

        // Same shape as the other boolean setters, with debug-level logging.
        public boolean setSubNetRoam(boolean enabled)
        {
            Log.d(TAG, "setSubNetRoam " + enabled);
            enforceChangePermission();
            String parameter;
            if (enabled)
                parameter = new String("1");
            else
                parameter = new String("0");

            Log.d(TAG, "FUSION_SET_SUB_NET_ROAM " + parameter);
            boolean state;
            if (state = mWifiManager.fusionBooleanCommand("FUSION_SET_SUB_NET_ROAM " + parameter))
            {
                saveConfig();
                reconnect();
            }

            return state;
        }

        public boolean isSubNetRoamEnabled() {
            enforceAccessPermission();
            int state = mWifiManager.fusionIntCommand("FUSION_GET_SUB_NET_ROAM");
            Log.d(TAG, "SubNetRoam status" +state );
            return state == 1 ? true : false;
        }

        public boolean setScanAssist(boolean enabled) {
            Log.d(TAG, "setScanAssist " + enabled);
            enforceChangePermission();
            String parameter;
            if (enabled)
                parameter = new String("1");
            else
                parameter = new String("0");

            Log.d(TAG, "FUSION_SET_SCAN_ASSIST " + parameter);
            boolean state;
            if (state = mWifiManager.fusionBooleanCommand("FUSION_SET_SCAN_ASSIST " + parameter))
            {
                saveConfig();
                reconnect();
            }

            return state;
        }
        public boolean isScanAssistEnabled() {
            enforceAccessPermission();
            int state = mWifiManager.fusionIntCommand("FUSION_GET_SCAN_ASSIST");
            Log.d(TAG, "ScanAssist status" +state );
            return state == 1 ? true : false;
        }
        public boolean setCHD(boolean enabled) {

            Log.d(TAG, "setCHD " + enabled);
            enforceChangePermission();
            String parameter;
            if (enabled)
                parameter = new String("1");
            else
                parameter = new String("0");

            Log.d(TAG, "FUSION_SET_CHD " + parameter);
            boolean state;
            if (state = mWifiManager.fusionBooleanCommand("FUSION_SET_CHD " + parameter))
            {
                saveConfig();
                reconnect();
            }

            return state;
        }
        public boolean isCHDEnabled() {
            enforceAccessPermission();
            int state = mWifiManager.fusionIntCommand("FUSION_GET_CHD");
            Log.d(TAG, "CHD status" +state );
            return state == 1 ? true : false;
        }

        public boolean setAggregatedFT(boolean enabled) {
            Log.d(TAG, "setAggregatedFT " + enabled);
            enforceChangePermission();
            String parameter;
            if (enabled)
                parameter = new String("1");
            else
                parameter = new String("0");
            Log.d(TAG, "FUSION_SET_AGGR_FT " + parameter);
            boolean state;
            if (state = mWifiManager.fusionBooleanCommand("FUSION_SET_AGGR_FT " + parameter))
            {
                saveConfig();
                reconnect();
            }
            return state;
        }
        public boolean isAggregatedFTEnabled() {
            enforceAccessPermission();
            int state = mWifiManager.fusionIntCommand("FUSION_GET_AGGR_FT");
            Log.d(TAG, "AggrFT status" +state );
            return state == 1 ? true : false;
        }
        public boolean setFTOverTheDS(boolean enabled) {
            Log.d(TAG, "setFTOverTheDS " + enabled);
            enforceChangePermission();
            String parameter;
            if (enabled)
                parameter = new String("1");
            else
                parameter = new String("0");
            Log.d(TAG, "FUSION_SET_FT_OVER_DS " + parameter);
            boolean state;
            if (state = mWifiManager.fusionBooleanCommand("FUSION_SET_FT_OVER_DS " + parameter))
            {
                saveConfig();
                reconnect();
            }
            return state;
        }
        public boolean isFTOverTheDSEnabled() {
            enforceAccessPermission();
            int state = mWifiManager.fusionIntCommand("FUSION_GET_FT_OVER_DS");
            Log.d(TAG, "FTOverTheDS status" +state );
            return state == 1 ? true : false;
        }
        // Sends only the 1 or 0 flag; no save or reconnect follows.
        public boolean setPasswordProtectEncryption(boolean enable, String key)
        {
            enforceChangePermission();
            String parameter;
            if (enable)
                parameter = new String("1");
            else
                parameter = new String("0");
            Log.d(TAG, "FUSION_SET_PASSWORD_PROTECT_ENCRYPT " + parameter);
            return mWifiManager.fusionBooleanCommand("FUSION_SET_PASSWORD_PROTECT_ENCRYPT " + parameter);
        }
        public boolean getPasswordProtectEncryption()
        {
            enforceAccessPermission();
            int state = mWifiManager.fusionIntCommand("FUSION_GET_PASSWORD_PROTECT_ENCRYPT");
            Log.d(TAG, "PASSWORD_PROTECT_ENCRYPT status" +state );
            return state == 1 ? true : false;
        }
        // counter goes into the command text exactly as given; no save or reconnect follows.
        public boolean setPrimeCounter(String counter)
        {
            enforceChangePermission();
            return mWifiManager.fusionBooleanCommand("FUSION_SET_PRIME_COUNTER " + counter);
        }
        public String getPrimeCounter()
        {
            enforceAccessPermission();

            // Returns the driver's reply text as it is, with no FAIL-to-null mapping like the one
            // in getCountry.
            return mWifiManager.fusionStringCommand("FUSION_GET_PRIME_COUNTER");
        }
   };
}
