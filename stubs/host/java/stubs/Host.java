package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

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
 * The device has an ANDROID_ID, and its key store starts empty each time.
 */
public final class Host {

    private Host() {
    }

    public static void prepare() throws Exception {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5a17b0c2d3e4f601");
        AndroidKeyStoreProvider.install();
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
}
