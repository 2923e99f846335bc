package com.twilio.auth.internal.models.session;

import java.util.ArrayList;
import java.util.List;

/**
 * The registered device. The master token is the OTP seed that the migration hands out; it is
 * kept in plaintext in memory only, and its encrypted twin is what the database holds.
 */
public class Device {

    private final String deviceId;
    private final String authyId;
    private String masterToken;
    private String encryptedMasterToken;
    private String privateRsaKey;
    private String encryptedPrivateRsaKey;
    private List<App> apps = new ArrayList<>();

    public Device(String deviceId, String authyId) {
        this.deviceId = deviceId;
        this.authyId = authyId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAuthyId() {
        return authyId;
    }

    public String getMasterToken() {
        return masterToken;
    }

    public void setMasterToken(String masterToken) {
        this.masterToken = masterToken;
    }

    public String getEncryptedMasterToken() {
        return encryptedMasterToken;
    }

    public void setEncryptedMasterToken(String encryptedMasterToken) {
        this.encryptedMasterToken = encryptedMasterToken;
    }

    public String getPrivateRsaKey() {
        return privateRsaKey;
    }

    public void setPrivateRsaKey(String privateRsaKey) {
        this.privateRsaKey = privateRsaKey;
    }

    public String getEncryptedPrivateRsaKey() {
        return encryptedPrivateRsaKey;
    }

    public void setEncryptedPrivateRsaKey(String encryptedPrivateRsaKey) {
        this.encryptedPrivateRsaKey = encryptedPrivateRsaKey;
    }

    public List<App> getApps() {
        return apps;
    }

    public void setApps(List<App> apps) {
        this.apps = apps;
    }

    /**
     * Returns the app with this id, or null.
     */
    public App getApp(String appId) {
        for (App app : apps) {
            if (app.getAppId() != null && app.getAppId().equals(appId)) {
                return app;
            }
        }
        return null;
    }
}
