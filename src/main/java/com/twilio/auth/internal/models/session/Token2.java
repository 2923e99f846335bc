package com.twilio.auth.internal.models.session;

import com.zendetra.commonandroid.internal.util.HexEncoder;

/**
 * The TOTP token of an app, one row of the tokens table. The seed is plaintext in memory only;
 * encryptedSeed is what the database holds.
 */
public class Token2 {

    private long tokenId;
    private String version;
    private String internalId;
    private long serialId;
    private String name;
    private String encryptedSeed;
    private int digits;
    private String seed;

    public long getTokenId() {
        return tokenId;
    }

    public void setTokenId(long tokenId) {
        this.tokenId = tokenId;
    }

    /**
     * The app's numeric id on the server (the DTO's authy_id), the {app_id} of the soft token check.
     */
    public Long getAppId() {
        return tokenId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getInternalId() {
        return internalId;
    }

    public void setInternalId(String internalId) {
        this.internalId = internalId;
    }

    public long getSerialId() {
        return serialId;
    }

    public void setSerialId(long serialId) {
        this.serialId = serialId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEncryptedSeed() {
        return encryptedSeed;
    }

    public void setEncryptedSeed(String encryptedSeed) {
        this.encryptedSeed = encryptedSeed;
    }

    public int getDigits() {
        return digits;
    }

    public void setDigits(int digits) {
        this.digits = digits;
    }

    public String getSeed() {
        return seed;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    /**
     * Hash of the seed, sent with the soft token check in the same form as the master token's.
     */
    public String getSha() {
        return HexEncoder.computeHash(seed);
    }
}
