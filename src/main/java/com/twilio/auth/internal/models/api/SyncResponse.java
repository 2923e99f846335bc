/*
 * Gson model of a sync reply. It carries a message, a success flag, the list of apps, each parsed
 * into an AppDTO with its display colors, token settings and seed, and a list of deleted entries
 * as strings. Most accessors return fields exactly as Gson filled them. The exception is getApps,
 * which swaps a missing apps list for an empty one and keeps it.
 */
package com.twilio.auth.internal.models.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SyncResponse {

    @SerializedName("message")
    @Expose
    private String message;

    /**
     * Null until Gson fills it or getApps first runs.
     */
    @SerializedName("apps")
    @Expose
    private List<AppDTO> apps = null;

    /**
     * Stays null when the reply has no deleted key, because getDeleted adds no default.
     */
    @SerializedName("deleted")
    @Expose
    private List<String> deleted = null;
    /**
     * A primitive, so a missing key reads as false.
     */
    @SerializedName("success")
    @Expose
    private boolean success;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The empty list is stored in the field, so items a caller adds to it persist and later calls
     * return the same list.
     */
    public List<AppDTO> getApps() {
        if (apps == null) {
            apps = new ArrayList<AppDTO>();
        }
        return apps;
    }

    public void setApps(List<AppDTO> apps) {
        this.apps = apps;
    }

    public List<String> getDeleted() {
        return deleted;
    }

    public void setDeleted(List<String> deleted) {
        this.deleted = deleted;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * One app entry from the sync reply. Each field is filled by its SerializedName key, and only
     * digits is a primitive.
     */
    public static class AppDTO {
        /**
         * A primitive, so a missing key gives 0.
         */
        @SerializedName("digits")
        @Expose
        private int digits;
        /**
         * The JSON key has a leading underscore, and the field drops it.
         */
        @SerializedName("_id")
        @Expose
        private String id;

        @SerializedName("name")
        @Expose
        private String name;

        /**
         * Boxed, so it is null when the entry has no serial_id.
         */
        @SerializedName("serial_id")
        @Expose
        private Long serialId;

        /**
         * These accessors sit above the version field they read.
         */
        public Long getVersion() {
            return version;
        }

        public void setVersion(Long version) {
            this.version = version;
        }

        /**
         * Boxed, so a missing version stays null.
         */
        @SerializedName("version")
        @Expose
        private Long version;

        @SerializedName("assets_group")
        @Expose
        private String assetsGroup;

        /**
         * The color fields are kept as the strings sent, with no parsing here.
         */
        @SerializedName("background_color")
        @Expose
        private String backgroundColor;

        @SerializedName("circle_background")
        @Expose
        private String circleBackground;

        @SerializedName("circle_color")
        @Expose
        private String circleColor;

        /**
         * Boxed Boolean, so the asset flags read as true, false or null.
         */
        @SerializedName("custom_assets")
        @Expose
        private Boolean customAssets;

        @SerializedName("generating_assets")
        @Expose
        private Boolean generatingAssets;

        @SerializedName("labels_color")
        @Expose
        private String labelsColor;

        @SerializedName("labels_shadow_color")
        @Expose
        private String labelsShadowColor;

        @SerializedName("timer_color")
        @Expose
        private String timerColor;

        @SerializedName("token_color")
        @Expose
        private String tokenColor;

        /**
         * Declared as a Long here, whereas MigrateDeviceResponse.MigrationData reads authy_id as a
         * String.
         */
        @SerializedName("authy_id")
        @Expose
        private Long authyId;

        /**
         * Stored exactly as received, with no decoding in this class.
         */
        @SerializedName("secret_seed")
        @Expose
        private String secretSeed;


        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Long getSerialId() {
            return serialId;
        }

        public void setSerialId(Long serialId) {
            this.serialId = serialId;
        }

        public String getAssetsGroup() {
            return assetsGroup;
        }

        public void setAssetsGroup(String assetsGroup) {
            this.assetsGroup = assetsGroup;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }

        public void setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        public String getCircleBackground() {
            return circleBackground;
        }

        public void setCircleBackground(String circleBackground) {
            this.circleBackground = circleBackground;
        }

        public String getCircleColor() {
            return circleColor;
        }

        public void setCircleColor(String circleColor) {
            this.circleColor = circleColor;
        }

        public Boolean getCustomAssets() {
            return customAssets;
        }

        public void setCustomAssets(Boolean customAssets) {
            this.customAssets = customAssets;
        }

        public Boolean getGeneratingAssets() {
            return generatingAssets;
        }

        public void setGeneratingAssets(Boolean generatingAssets) {
            this.generatingAssets = generatingAssets;
        }

        public String getLabelsColor() {
            return labelsColor;
        }

        public void setLabelsColor(String labelsColor) {
            this.labelsColor = labelsColor;
        }

        public String getLabelsShadowColor() {
            return labelsShadowColor;
        }

        public void setLabelsShadowColor(String labelsShadowColor) {
            this.labelsShadowColor = labelsShadowColor;
        }

        public String getTimerColor() {
            return timerColor;
        }

        public void setTimerColor(String timerColor) {
            this.timerColor = timerColor;
        }

        public String getTokenColor() {
            return tokenColor;
        }

        public void setTokenColor(String tokenColor) {
            this.tokenColor = tokenColor;
        }

        public Long getAuthyId() {
            return authyId;
        }

        public void setAuthyId(Long authyId) {
            this.authyId = authyId;
        }

        public String getSecretSeed() {
            return secretSeed;
        }

        public void setSecretSeed(String secretSeed) {
            this.secretSeed = secretSeed;
        }

        public int getDigits() {
            return digits;
        }

        public void setDigits(int digits) {
            this.digits = digits;
        }

    }
}
