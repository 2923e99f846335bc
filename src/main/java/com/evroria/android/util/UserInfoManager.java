/*
 * Keeps the signed-in user's profile in memory, persists it as encrypted JSON and refreshes it
 * from the server on a twelve-hour cycle. setContext must run first. It restores the user on a
 * background thread, moving a legacy plaintext copy from the cache directory into encrypted
 * storage, and schedules the periodic updater on a main-thread Handler. updateUserData also
 * refreshes the TLD price cache, then fetches the user unless a request is already pending; the
 * apiRequest field is that pending marker and is cleared on every outcome. Each replacement of the
 * user posts a UserInfoUpdateEvent on the main thread, and clean drops the user, both stored files
 * and any pending request.
 */
package com.evroria.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.MasterKeys;

import com.evroria.android.api.json.UserInfoResponseParser;
import com.evroria.android.api.request.ApiRequest;
import com.evroria.android.api.request.params.RequestParams;
import com.evroria.android.api.response.JsonApiResponseHandler;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.UserInfoUpdateEvent;
import com.evroria.android.model.User;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfoManager {
    /**
     * Created eagerly at class load, so the constructor's handler setup and bus registration
     * happen once per process.
     */
    private static final UserInfoManager USER_INFO_MANAGER = new UserInfoManager();
    private static final String USER_FILE_NAME = "user.json";
    /**
     * Twelve hours in milliseconds, 43,200,000, since Handler delays are given in milliseconds.
     */
    private static final long DURATION_BETWEEN_CHECK = TimeUnit.MILLISECONDS.convert(12, TimeUnit.HOURS);
    /**
     * Volatile because it is written from the restore thread and the network callback and read
     * from any thread.
     */
    private volatile User user;
    /**
     * Null until setContext. updateUserData checks for that, but clean and the file helpers
     * dereference it directly, so setContext must come first.
     */
    private Context context;
    /**
     * Non-null while a user request is pending, and updateUserData returns early while it is set.
     */
    private ApiRequest apiRequest;
    private final Handler updateHandler;


    private UserInfoManager() {
        updateHandler = new Handler(Looper.getMainLooper());
        // The updater reposts itself after each run, which forms a loop on the main looper that
        // repeats every twelve hours once started.
        userDataUpdater = new Runnable() {
            @Override
            public void run() {
                updateUserData();
                updateHandler.postDelayed(this, DURATION_BETWEEN_CHECK);
            }
        };
        EventBus.getBus().register(this);
    }

    public static UserInfoManager getInstance() {
        return USER_INFO_MANAGER;
    }

    public void setContext(Context context) {
        this.context = context;
        // Restoring reads and decrypts files, so it runs off the calling thread, and the update
        // schedule is set up without waiting for it.
        new Thread(new Runnable() {

            @Override
            public void run() {
                restoreUser();
            }
        }).start();
        setupUpdate();
    }

    /**
     * Cancelling requests here keeps a response that is still in flight from setting the user
     * again after logout. A cancelled request calls no handler, so the marker is cleared here.
     */
    public void clean() {
        user = null;
        deleteCache();

        if (apiRequest != null) {
            apiRequest.cancelAllRequests();
            apiRequest = null;
        }
    }

    public User getUser() {
        return user;
    }

    /**
     * Both deletions lock on this, the same monitor saveUserJSONObject holds, so a delete cannot
     * interleave with a write. The return value reports only the legacy cache file.
     */
    private boolean deleteCache() {
        File file = new File(context.getCacheDir(), USER_FILE_NAME);
        // The encrypted copy goes too, or the next login would restore this user.
        synchronized (this) {
            new File(context.getFilesDir(), USER_FILE_NAME).delete();
        }

        if (file.exists()) {
            boolean isDeleted;
            synchronized (this) {
                isDeleted = file.delete();
            }
            Log.i(UserInfoManager.class.toString(), file.getName() + " deleted: " + String.valueOf(isDeleted));
            return isDeleted;
        } else {
            return false;
        }
    }

    private void restoreUser() {
        // A logged-out user restores nothing and triggers no fetch.
        if (AuthManager.isLoggedIn(context)) {
            restoreUserObject();
        }
    }

    private void restoreUserObject() {
        File encryptedFile = new File(context.getFilesDir(), USER_FILE_NAME);
        File unencryptedFile = new File(context.getCacheDir(), USER_FILE_NAME);

        // The legacy plaintext file takes precedence: after a successful parse it is re-saved
        // encrypted and deleted. If it cannot be read or parsed, the code falls through to the
        // encrypted file.
        if (unencryptedFile.exists()) {
            Log.i(UserInfoManager.class.toString(), "Migrating unencrypted user.json to encrypted storage...");
            JSONObject jsonObject = getJSONObjectOld(unencryptedFile);
            if (jsonObject != null) {
                parseJSONObject(jsonObject);
                saveUserJSONObject(jsonObject);
                boolean isDeleted = unencryptedFile.delete();
                Log.i(UserInfoManager.class.toString(), "Old file deleted: " + isDeleted);
                return;
            }
        }

        // If the encrypted file exists but fails to decrypt or parse, user stays unchanged and no
        // fetch starts here, so the scheduled updater is the next chance.
        if (encryptedFile.exists()) {
            Log.i(UserInfoManager.class.toString(), "Reading user.json from encrypted storage...");
            JSONObject json = getJSONObject(encryptedFile);
            if (json != null) {
                parseJSONObject(json);
            }
        } else {
            // With no stored copy at all, the user is fetched now. The call is moved to the main
            // looper because this method runs on the restore thread.
            updateUserDataFromMainThread();
        }
    }

    /**
     * Synchronized on this, matching the locks in deleteCache. All errors, including keystore
     * failures, are only logged.
     */
    private synchronized void saveUserJSONObject(final JSONObject json) {
        File file = new File(context.getFilesDir(), USER_FILE_NAME);
        try {
            // The master key is kept in the Android Keystore and is created on first use.
            String masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            EncryptedFile encryptedFile = new EncryptedFile.Builder(
                    file,
                    context,
                    masterKey,
                    EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build();
            // EncryptedFile will not open an output stream over an existing file, so the old copy
            // is removed first. A failure after this point leaves no stored user.
            if (file.exists()) {
                file.delete();
            }
            try (FileOutputStream fileOutputStream = encryptedFile.openFileOutput()) {
                // Writes the compact JSON text as UTF-8 bytes.
                fileOutputStream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.e(UserInfoManager.class.toString(), "Encrypted save error: " + e.toString());
        }
    }

    private void updateUserDataFromMainThread() {
        Handler uiHandler = new Handler(context.getMainLooper());
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                updateUserData();
            }
        });
    }

    /**
     * Posting to the main looper means subscribers receive the event on the main thread, whichever
     * thread parsed the JSON.
     */
    private void callUserInfoUpdateEventFromMainThread() {
        Handler mainHandler = new Handler(context.getMainLooper());
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                EventBus.getBus().post(new UserInfoUpdateEvent());
            }
        });
    }

    private void parseJSONObject(JSONObject json) {
        UserInfoResponseParser parser = new UserInfoResponseParser();
        // The in-memory user is replaced before the event is posted, so handlers that call getUser
        // see the new value.
        parser.parseResponse(json);
        user = parser.getUser();
        callUserInfoUpdateEventFromMainThread();
    }


    private JSONObject getJSONObjectOld(File file) {
        JSONObject json = null;
        // The InputStreamReader uses the platform default charset. readLine drops line breaks,
        // which in JSON only separate tokens.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            json = new JSONObject(sb.toString());
        } catch (IOException | JSONException e) {
            Log.e(UserInfoManager.class.toString(), "Old JSON read error: " + e.toString());
        }
        return json;
    }

    private JSONObject getJSONObject(File file) {
        JSONObject json = null;
        try {
            String masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            EncryptedFile encryptedFile = new EncryptedFile.Builder(
                    file,
                    context,
                    masterKey,
                    EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build();
            StringBuilder sb = new StringBuilder();

            try (
                    FileInputStream fis = encryptedFile.openFileInput();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis))
            ) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }

            json = new JSONObject(sb.toString());
        } catch (Exception e) {
            // Any failure, from key access through decryption to malformed JSON, returns null.
            Log.e(UserInfoManager.class.toString(), "Encrypted read error: " + e.toString());
        }
        return json;
    }

    public void updateUserData() {
        if (context == null)
            return;

        if (!Utility.isNetworkAvailable(context)) {
            Log.i(UserInfoManager.class.toString(), "Network is unavailable");
            return;
        }

        // The TLD price refresh runs on every call that has network, before the pending-request
        // and login checks, so it happens even when no user fetch follows.
        TldCache.updateCache(context);

        // A pending request will still deliver a response, so a second one is not started.
        if (apiRequest != null) {
            Log.i(UserInfoManager.class.toString(), "ApiRequest isn't null");
            return;
        }

        if (AuthManager.isLoggedIn(context)) {
            apiRequest = new ApiRequest(context);
            try {
                getUserFromServer();
            } catch (AccessTokenExpiredException e) {
                // The marker is cleared here so the next update can try again.
                UserInfoManager.this.apiRequest = null;
            }
        }
    }

    private void getUserFromServer() throws AccessTokenExpiredException {
        apiRequest.get("user", new RequestParams(), new JsonApiResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject data) {
                super.onSuccess(statusCode, headers, data);
                // An error payload inside a success response counts as a failed fetch: the marker
                // is cleared and the current user is kept.
                if (Utility.handleErrorFromSuccessResponse(data)) {
                    UserInfoManager.this.apiRequest = null;
                    return;
                }
                parseJSONObject(data);
                UserInfoManager.this.apiRequest = null;
                // Saving encrypts and writes a file, so it runs on its own thread; its lock means
                // a concurrent clean either waits for it or runs before it.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        saveUserJSONObject(data);
                    }
                }).start();

                // The recorded time is what getTimeBeforeNextUserInfoUpdate uses the next time
                // setContext schedules the updater.
                Utility.saveLastUserInfoUpdateDate(context);
                // The stored username is overwritten only when it is missing or differs ignoring
                // case, so a stored "alice" against a server "Alice" is left as is.
                if (user != null && (AuthManager.getUsername(context.getApplicationContext()) == null ||
                        !AuthManager.getUsername(context.getApplicationContext()).equalsIgnoreCase(user.getUserName()))) {
                    AuthManager.setUsername(context.getApplicationContext(), user.getUserName());
                }
                // Restarts the twelve-hour wait from this successful fetch.
                rescheduleUpdate();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // The marker is cleared so a later run can retry, and the current user is left as
                // is.
                UserInfoManager.this.apiRequest = null;
            }
        });
    }

    private Runnable userDataUpdater;

    private void setupUpdate() {
        // The first run waits only for whatever remains of the twelve hours since the last
        // recorded update.
        long time = Utility.getTimeBeforeNextUserInfoUpdate(context, DURATION_BETWEEN_CHECK);
        updateHandler.postDelayed(userDataUpdater, time);
    }

    private void rescheduleUpdate() {
        // Removing first keeps a single pending updater, so a fetch between scheduled runs does
        // not start a second loop.
        updateHandler.removeCallbacks(userDataUpdater);
        updateHandler.postDelayed(userDataUpdater, DURATION_BETWEEN_CHECK);
    }

    /**
     * Shows the formatted available balance, a space and the currency. With no user loaded the
     * view is untouched; a null anywhere in the chain is caught as NullPointerException, logged,
     * and leaves the text unchanged.
     */
    public void setBalanceInfoForTextView(TextView view) {
        try {
            if (UserInfoManager.getInstance().getUser() != null)
                view.setText(UserInfoManager.getInstance().getUser().getBalance().getAvailableBalance().getFormattedCurrency()
                        + " " + UserInfoManager.getInstance().getUser().getBalance().getCurrency());
        } catch (NullPointerException e) {
            Log.e(UserInfoManager.class.toString(), "Problem with determinate of available balance "+ e.toString());
        }
    }
}
