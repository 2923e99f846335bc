package com.evroria.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evroria.android.app.authy.OneTouchDialog;
import com.evroria.android.app.login.LoginActivity;
import com.evroria.android.app.login.LoginWebActivity;
import com.evroria.android.util.AuthManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.Browser;

/**
 * Drives the app's screens as a user and the system do: starts activities the way the app
 * asked for them, hands results back, and waits for the replacement servers' answers.
 */
public final class Screens {
    public static final String USER = "alice";
    public static final String PASSWORD = "Secret#123";
    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    private Screens() {
    }

    /** The launcher's start: the Application is up (Robolectric), MainActivity comes next. */
    public static MainActivity start() {
        return launch(MainActivity.class, null);
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPEN.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Starts the activity that {@code from} asked for last, which must be of {@code type}, on
     * top of it: {@code from} is paused and stopped.
     */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        controller(from).pause().stop();
        return launch(type, intent);
    }

    /** Once {@code top} finishes, {@code below} comes back: restarted and resumed. */
    public static void returnTo(Activity below, Activity top) {
        waitFor(top::isFinishing);
        controller(below).restart().resume(); // restart() runs onStart too
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As {@link #returnTo}, and {@code below} first gets the result it asked {@code top} for. */
    public static void returnResult(Activity below, Activity top) {
        waitFor(top::isFinishing);
        ShadowActivity result = shadowOf(top);
        shadowOf(below).receiveResult(top.getIntent(), result.getResultCode(), result.getResultIntent());
        returnTo(below, top);
    }

    /** The system recreates {@code activity} (a configuration change); returns the new instance. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T activity) {
        ActivityController<T> controller = (ActivityController<T>) controller(activity);
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> controller : OPEN)
            if (controller.get() == activity)
                return controller;
        throw new AssertionError(activity + " was not started through Screens");
    }

    /**
     * Runs the main looper until {@code done} holds, letting the servers' answers arrive; the
     * looper's clock goes on as the time slept, so delayed work runs too.
     */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting", done.getAsBoolean());
    }

    /** Types the user name and password into the web sign-in page and signs in. */
    public static void signIn(LoginWebActivity web, String user, String password) throws Exception {
        Browser.submit(web.findViewById(R.id.login_webview), Map.of("username", user, "password", password));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in from the action bar's login button through the web sign-in page. */
    public static MainActivity logIn() throws Exception {
        return logIn(start());
    }

    /** Logs in on the open main screen from its action bar's login button. */
    public static MainActivity logIn(MainActivity main) throws Exception {
        main.findViewById(R.id.action_bar_login_button).performClick();
        LoginActivity login = next(main, LoginActivity.class);
        login.findViewById(R.id.login_button).performClick();
        LoginWebActivity web = next(login, LoginWebActivity.class);
        waitFor(() -> shadowOf(web.<android.webkit.WebView>findViewById(R.id.login_webview)).getLastLoadedUrl() != null);
        signIn(web, USER, PASSWORD);
        returnResult(login, web);
        returnTo(main, login);
        assertTrue(AuthManager.isLoggedIn(main));
        return main;
    }

    /**
     * Pairs the device from the action bar's menu button through OneTouchDialog's step, the
     * nearby-devices permission granted; returns the dialog once it shows the confirmed state.
     */
    public static OneTouchDialog registerDevice(MainActivity main) {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        main.findViewById(R.id.action_bar_menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        OneTouchDialog dialog = (OneTouchDialog) main.getSupportFragmentManager().findFragmentByTag(MainActivity.class.getName());
        dialog.requireView().findViewById(R.id.oneTouchBottomLayout).performClick();
        waitFor(() -> AuthManager.isOneTouchRegistrationConfirmed(main));
        return dialog;
    }

    /** The screens close as the app's process ends, so none of them hears the next test. */
    public static void close() {
        for (int i = OPEN.size() - 1; i >= 0; i--)
            OPEN.get(i).close();
        OPEN.clear();
    }
}
