/*
 * Typed access to one private SharedPreferences file, with one key per setting and a default when
 * the key is absent. getInstance builds a new wrapper on every call. Every getter reads the file
 * afresh, so all instances see the same values. Setters use apply: the write reaches disk
 * asynchronously, but later reads in the process see it at once. Two static helpers serve the
 * network code: the socket factory for the https clients and a byte-to-hex formatter.
 */
package de.quaviren.idcheck.Classes;

import android.content.Context;
import android.content.SharedPreferences;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

/**
 * Stored settings of the app. Every getter and setter pair shares one value in SharedPreferences.
 */
public class Settings {
    private SharedPreferences preferences;

    private Settings(Context context) {
        preferences = context.getSharedPreferences("idcheck_settings", Context.MODE_PRIVATE);
    }

    public static Settings getInstance(Context context) {
        // No cached instance: callers may hold several, all backed by the same file.
        return new Settings(context);
    }

    /**
     * Base address of the ID-check server, ending in '/'.
     */
    public String getURL() {
        // Script names such as pdadelta.asp are appended directly, so a stored value must keep the
        // trailing slash.
        return preferences.getString("url", "https://idcheck.example/");
    }

    /**
     * Address of the GPS-tracking API that the car assignment talks to.
     */
    public String getCarApiURL() {
        return preferences.getString("car_api_url", "https://gpstracking.example/exp/m.api");
    }

    public int getCurrentActiveLocation() {
        // Returns -1 while no location has been stored.
        return preferences.getInt("current_active_location", -1);
    }

    public void setCurrentActiveLocation(int locationId) {
        preferences.edit().putInt("current_active_location", locationId).apply();
    }

    public void setCurrentActiveLocationName(String name) {
        preferences.edit().putString("current_active_location_name", name).apply();
    }

    public int getLastDeltaUpdate() {
        // Returns -1 while no delta id has been stored; the periodic task sends this value as its
        // delta id.
        return preferences.getInt("last_delta_update", -1);
    }

    public void setLastDeltaUpdate(int deltaId) {
        preferences.edit().putInt("last_delta_update", deltaId).apply();
    }

    public String getLastSync() {
        // Empty until a sync time has been stored.
        return preferences.getString("last_sync", "");
    }

    public void setLastSync(String time) {
        preferences.edit().putString("last_sync", time).apply();
    }

    public void setSettingsLastOfflineCheck(long time) {
        preferences.edit().putLong("last_offline_check", time).apply();
    }

    public boolean getContinueWithoutCheck() {
        return preferences.getBoolean("continue_without_check", false);
    }

    public void setContinueWithoutCheck(boolean continueWithoutCheck) {
        preferences.edit().putBoolean("continue_without_check", continueWithoutCheck).apply();
    }

    public int getDotId() {
        // Returns -1 while unset.
        return preferences.getInt("dot_id", -1);
    }

    public void setDotId(int dotId) {
        preferences.edit().putInt("dot_id", dotId).apply();
    }

    public boolean getScanModeBarcode() {
        return preferences.getBoolean("scan_mode_barcode", false);
    }

    public void setScanModeBarcode(boolean barcode) {
        preferences.edit().putBoolean("scan_mode_barcode", barcode).apply();
    }

    public boolean getScanModeNFC() {
        // NFC scanning defaults to on and barcode scanning to off. This getter shares its key with
        // setScanModeRfid.
        return preferences.getBoolean("scan_mode_nfc", true);
    }

    public void setScanModeRfid(boolean nfc) {
        preferences.edit().putBoolean("scan_mode_nfc", nfc).apply();
    }

    /**
     * 2 = barcode scan mode, 1 = RFID scan mode
     */
    public int getScanModeId() {
        return preferences.getInt("scan_mode_id", 1);
    }

    public void setScanModeId(int scanModeId) {
        preferences.edit().putInt("scan_mode_id", scanModeId).apply();
    }

    public boolean getSettingsFoodCheck() {
        return preferences.getBoolean("food_check", false);
    }

    public void setSettingsFoodCheck(boolean foodCheck) {
        preferences.edit().putBoolean("food_check", foodCheck).apply();
    }

    public boolean getCarAssignmentEnabled() {
        return preferences.getBoolean("car_assignment_enabled", false);
    }

    public void setCarAssignmentEnabled(boolean enabled) {
        preferences.edit().putBoolean("car_assignment_enabled", enabled).apply();
    }

    public String getAccountPrefix() {
        // Empty until configured; the tests set it before opening the car-assignment screen.
        return preferences.getString("account_prefix", "");
    }

    public void setAccountPrefix(String accountPrefix) {
        preferences.edit().putString("account_prefix", accountPrefix).apply();
    }

    /**
     * Socket factory of the https clients: the system's trusted certificates.
     */
    public static SSLSocketFactory getSSLSocketFactory() {
        return SSLSocketFactory.getSocketFactory();
    }

    /**
     * Two upper-case hex digits per byte, in order: {0x04, 0xA1} gives "04A1".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02X pads to two digits. A negative byte such as (byte) 0xA1 still prints A1,
            // because Formatter treats a Byte as unsigned for hex. An empty array gives an empty
            // string.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
