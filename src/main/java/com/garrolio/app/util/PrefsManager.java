/*
 * Keeps the app's settings in SharedPreferences: scan consent and state, the push interval, the
 * HTTP and MQTT targets, the device id and the service base URLs. Written in Java with get/set
 * pairs so Kotlin reads them as properties (prefs.scanEnabled) and Java-style calls also work.
 */
package com.garrolio.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

public class PrefsManager {
    private static final String FILE = "garrolio_settings";
    /** The MQTT topic template's placeholder, replaced by the device id. */
    private static final String DEVICE_ID_PLACEHOLDER = "{deviceId}";

    private final SharedPreferences prefs;

    public PrefsManager(@NonNull Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** Null until the user has answered the consent dialog. */
    @Nullable
    public Boolean getScanConsent() {
        return prefs.contains("scan_consent") ? prefs.getBoolean("scan_consent", false) : null;
    }

    public void setScanConsent(@Nullable Boolean value) {
        if (value == null) prefs.edit().remove("scan_consent").apply();
        else prefs.edit().putBoolean("scan_consent", value).apply();
    }

    public boolean getScanEnabled() {
        return prefs.getBoolean("scan_enabled", false);
    }

    public void setScanEnabled(boolean value) {
        prefs.edit().putBoolean("scan_enabled", value).apply();
    }

    public boolean getScanPermissionsRequested() {
        return prefs.getBoolean("scan_permissions_requested", false);
    }

    public void setScanPermissionsRequested(boolean value) {
        prefs.edit().putBoolean("scan_permissions_requested", value).apply();
    }

    public boolean getScanNotificationsRequested() {
        return prefs.getBoolean("scan_notifications_requested", false);
    }

    public void setScanNotificationsRequested(boolean value) {
        prefs.edit().putBoolean("scan_notifications_requested", value).apply();
    }

    /** Seconds between two pushes of the scan window. */
    public int getIntervalSeconds() {
        return prefs.getInt("interval_seconds", 10);
    }

    public void setIntervalSeconds(int value) {
        prefs.edit().putInt("interval_seconds", value).apply();
    }

    public boolean getHttpEnabled() {
        return prefs.getBoolean("http_enabled", false);
    }

    public void setHttpEnabled(boolean value) {
        prefs.edit().putBoolean("http_enabled", value).apply();
    }

    @NonNull
    public String getHttpUrl() {
        return prefs.getString("http_url", "");
    }

    public void setHttpUrl(@NonNull String value) {
        prefs.edit().putString("http_url", value).apply();
    }

    public boolean getMqttEnabled() {
        return prefs.getBoolean("mqtt_enabled", false);
    }

    public void setMqttEnabled(boolean value) {
        prefs.edit().putBoolean("mqtt_enabled", value).apply();
    }

    @NonNull
    public String getMqttHost() {
        return prefs.getString("mqtt_host", "");
    }

    public void setMqttHost(@NonNull String value) {
        prefs.edit().putString("mqtt_host", value).apply();
    }

    public int getMqttPort() {
        return prefs.getInt("mqtt_port", 1883);
    }

    public void setMqttPort(int value) {
        prefs.edit().putInt("mqtt_port", value).apply();
    }

    @NonNull
    public String getMqttUsername() {
        return prefs.getString("mqtt_username", "");
    }

    public void setMqttUsername(@NonNull String value) {
        prefs.edit().putString("mqtt_username", value).apply();
    }

    @NonNull
    public String getMqttPassword() {
        return prefs.getString("mqtt_password", "");
    }

    public void setMqttPassword(@NonNull String value) {
        prefs.edit().putString("mqtt_password", value).apply();
    }

    public boolean getMqttTls() {
        return prefs.getBoolean("mqtt_tls", false);
    }

    public void setMqttTls(boolean value) {
        prefs.edit().putBoolean("mqtt_tls", value).apply();
    }

    /** The topic template; DEVICE_ID_PLACEHOLDER stands for the device id. */
    @NonNull
    public String getMqttTopic() {
        return prefs.getString("mqtt_topic", "garrolio/" + DEVICE_ID_PLACEHOLDER + "/beacons");
    }

    public void setMqttTopic(@NonNull String value) {
        prefs.edit().putString("mqtt_topic", value).apply();
    }

    @NonNull
    public String resolvedMqttTopic() {
        return getMqttTopic().replace(DEVICE_ID_PLACEHOLDER, getDeviceId());
    }

    /** Generated on first use and kept from then on. */
    @NonNull
    public String getDeviceId() {
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** Base URL of the account service. */
    @NonNull
    public String getAccountBaseUrl() {
        return prefs.getString("account_base_url", "https://app.service.example/");
    }

    public void setAccountBaseUrl(@NonNull String value) {
        prefs.edit().putString("account_base_url", value).apply();
    }

    /** Base URL of the anonymous detection relay. */
    @NonNull
    public String getRelayBaseUrl() {
        return prefs.getString("relay_base_url", "https://app.relay-gateway.example");
    }

    public void setRelayBaseUrl(@NonNull String value) {
        prefs.edit().putString("relay_base_url", value).apply();
    }
}
