/*
 * Gson model of a device migration reply. It holds a success flag and a nested migration_data
 * object whose master token seed and authy_id are both read as strings.
 */
package com.twilio.auth.internal.models.api;

import com.google.gson.annotations.SerializedName;

public class MigrateDeviceResponse {
    @SerializedName("migration_data")
    private MigrationData migrationData;

    /**
     * Boxed, so it is null when the reply has no success key.
     */
    @SerializedName("success")
    private Boolean success;

    public MigrationData getMigrationData() {
        return migrationData;
    }

    public void setMigrationData(MigrationData migrationData) {
        this.migrationData = migrationData;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public static class MigrationData {
        /**
         * The JSON key is master_token_seed, although the field and its accessors are named
         * masterToken.
         */
        @SerializedName("master_token_seed")
        private String masterToken;

        @SerializedName("authy_id")
        private String authyId;

        public String getMasterToken() {
            return masterToken;
        }

        public String getAuthyId() {
            return authyId;
        }

        public void setMasterToken(String masterToken) {
            this.masterToken = masterToken;
        }

        public void setAuthyId(String authyId) {
            this.authyId = authyId;
        }
    }
}
