/*
 * Sets up the process-wide services once at startup: the ActiveAndroid database with its model
 * classes and serializers, Branch, Bugsnag error reporting, activity lifecycle tracking and the
 * Twilio OneTouch 2FA client. It stores the application context in a static field for code that
 * has no Context, and keeps the TwilioAuth instance, which stays null when initialization fails.
 * isDeviceRegisteredInAuthy treats that null as not registered.
 */
package com.evroria.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.evroria.android.app.LifecycleHandler;
import com.evroria.android.datastore.DomainSearchCategorySerializer;
import com.evroria.android.datastore.MoneySerializer;
import com.evroria.android.datastore.PriceCategorySerializer;
import com.evroria.android.model.datastore.CartItem;
import com.evroria.android.model.datastore.DomainSearchHistory;
import com.evroria.android.model.datastore.DomainSearchResult;
import com.evroria.android.model.datastore.Price;
import com.evroria.android.model.datastore.Product;
import com.evroria.android.model.datastore.TldPrice;
import com.evroria.android.util.AuthManager;
import com.evroria.android.util.UserInfoManager;
import com.twilio.auth.TwilioAuth;

import io.branch.referral.Branch;

public class Application extends MultiDexApplication {
    private static Context context;
    private TwilioAuth twilioAuth;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getAppContext works for everything started below, including the Toast
        // in the Twilio catch block.
        Application.context = getApplicationContext();

        // Registers the persisted model classes and the serializers for their custom field types
        // before any database access.
        ActiveAndroid.initialize(new Configuration.Builder(this)
                .addModelClass(CartItem.class)
                .addModelClass(DomainSearchHistory.class)
                .addModelClass(DomainSearchResult.class)
                .addModelClass(Price.class)
                .addModelClass(Product.class)
                .addModelClass(TldPrice.class)
                .addTypeSerializer(DomainSearchCategorySerializer.class)
                .addTypeSerializer(PriceCategorySerializer.class)
                .addTypeSerializer(MoneySerializer.class)
                .create());

        // Branch object initialization
        Branch.getAutoInstance(this);

        // Loads Bugsnag settings from the manifest, then turns off ANR and NDK crash reporting
        // while keeping unhandled exceptions, all before start.
        com.bugsnag.android.Configuration bugSnagSetting = com.bugsnag.android.Configuration.load(this);
        bugSnagSetting.getEnabledErrorTypes().setAnrs(false);
        bugSnagSetting.getEnabledErrorTypes().setNdkCrashes(false);
        bugSnagSetting.getEnabledErrorTypes().setUnhandledExceptions(true);
        Bugsnag.start(this, bugSnagSetting);

        // The user is attached to reports only when logged in, and by username alone.
        if (AuthManager.isLoggedIn(this))
            Bugsnag.setUser(AuthManager.getUsername(this), null, null);

        registerActivityLifecycleCallbacks(new LifecycleHandler());
        UserInfoManager.getInstance().setContext(this);

        try {
            twilioAuth = TwilioAuth.getInstance(this);
        // OneTouch 2FA is left unavailable when the library can't be initialized on this device
        } catch (RuntimeException | NoClassDefFoundError e) {
            // The Toast is wrapped because showing it can throw BadTokenException; the failure is
            // still reported to Bugsnag as a warning.
            try {
                Toast.makeText(Application.getAppContext(), "OneTouch 2FA can't be used on your device. We are sorry about it and looking a solution.", Toast.LENGTH_LONG).show();
            } catch (WindowManager.BadTokenException ignored) {}
            // Returning true from the callback keeps the event, so it is sent at warning severity.
            Bugsnag.notify(e, event -> {
                event.setSeverity(Severity.WARNING);
                return true;
            });
        }

        // WebView remote debugging is enabled only for debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    public static Context getAppContext() {
        return Application.context;
    }

    public TwilioAuth getTwilioAuth() {
        return twilioAuth;
    }

    public boolean isDeviceRegisteredInAuthy() {
        try {
            // Short-circuits to false without calling the library when TwilioAuth failed to
            // initialize.
            return twilioAuth != null && twilioAuth.isDeviceRegistered();
        } catch (RuntimeException e)  {
            // A runtime failure from the library is shown to the user, reported as a warning and
            // answered with false rather than propagated.
            try {
                Toast.makeText(Application.getAppContext(), "OneTouch 2FA can't be used on your device. We are sorry about it and looking a solution.", Toast.LENGTH_LONG).show();
            } catch (RuntimeException ignored) {}
            Bugsnag.notify(e, event -> {
                event.setSeverity(Severity.WARNING);
                return true;
            });
            return false;
        }
    }
}
