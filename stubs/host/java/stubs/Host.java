package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;

import com.evroria.android.app.BaseActivity;
import com.evroria.android.util.AuthManager;
import com.evroria.android.util.CartManager;
import com.evroria.android.util.UserInfoManager;
import com.evroria.android.util.Utility;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.twilio.auth.TwilioAuth;

import java.lang.reflect.Field;
import java.util.Collections;

import org.json.JSONArray;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.keystore.AndroidKeyStoreProvider;
import stubs.server.Registrar;
import stubs.server.StubServer;
import stubs.server.TwoFactorServer;

/**
 * Stand-in for the device and the network the app runs in: starts the replacement servers on
 * this machine (once per process) and puts their state back to the seed. Called by
 * {@link StubRunner} inside the sandbox before each test, before the app's Application starts.
 * The device has an ANDROID_ID, and its key store starts empty each time. Each test is a new
 * process of the app: what a process keeps in static fields (and Robolectric keeps across
 * tests) starts empty again.
 */
public final class Host {

    private Host() {
    }

    public static void prepare() throws Exception {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5a17b0c2d3e4f601");
        AndroidKeyStoreProvider.install();
        set(TwilioAuth.class, null, "instance", null);
        set(AuthManager.class, null, "securePrefs", null);
        set(AuthManager.class, null, "usingFallback", false);
        set(BaseActivity.class, null, "sLastOpenActivityClassName", "");
        set(BaseActivity.class, null, "sHandlingUnauthorizedEventInProgress", false);
        set(Utility.class, null, "sAlertDialog", null);
        if (Looper.getMainLooper() != null) {
            // the managers (and FirebaseApp's class) are made with a main-looper Handler, so only
            // once a test has run
            set(CartManager.class, CartManager.getManager(), "cartItems", Collections.emptyList());
            set(CartManager.class, CartManager.getManager(), "coupon", null);
            set(CartManager.class, CartManager.getManager(), "extendedAttributes", new JSONArray());
            set(UserInfoManager.class, UserInfoManager.getInstance(), "user", null);
            set(UserInfoManager.class, UserInfoManager.getInstance(), "apiRequest", null);
            FirebaseApp.clearInstancesForTest();
            FirebaseInstanceId.clearInstancesForTest();
        }
        StubServer.start();
        Registrar.reset();
        TwoFactorServer.reset();
    }

    /**
     * The device is online: its active network has internet access (Robolectric's has no
     * capabilities). Runs once the Application exists, before the main looper runs what it posted.
     */
    public static void online() {
        ConnectivityManager connectivity =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /**
     * The content providers the manifest declares start with the app's process, as the device
     * starts them (Robolectric starts none): FirebaseInitProvider makes the default FirebaseApp.
     */
    public static void startProviders() throws ReflectiveOperationException, PackageManager.NameNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
    }

    private static void set(Class<?> type, Object owner, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
