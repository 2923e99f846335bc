/*
 * Derives a device hash by passing the package name joined with the device's ANDROID_ID to
 * HexEncoder.computeHash, after checking that neither input is null.
 */
package com.twilio.auth.internal.util;

import android.content.ContentResolver;
import android.provider.Settings;

import com.zendetra.commonandroid.internal.util.HexEncoder;
import com.zendetra.commonandroid.internal.util.ValidationUtils;

public class DeviceHasher {
    public static String computeDeviceHash(ContentResolver contentResolver, String packageName){
        ValidationUtils.throwIfNull(contentResolver, "Content resolver can't be null");
        ValidationUtils.throwIfNull(packageName, "Package name can't be null");

        // The same package on the same device gives the same input string, and a change to either
        // part gives a different one.
        return HexEncoder.computeHash(packageName + Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID));
    }
}
