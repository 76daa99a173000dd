/*
 * Robolectric base for the app tests. Before each test it closes and clears the cached database,
 * starts the ID-check stub server on a port the system picks and stores its address as the url
 * setting; after the test it stops the server. Helpers write settings straight into the
 * preferences file that Settings reads, start MenuActivity through a controller, switch the shadow
 * connectivity on or off, press dialog buttons and poll the main looper until a condition holds.
 * Requests run asynchronously against real sockets, so tests wait with waitFor instead of
 * asserting right after an action.
 */
package de.quaviren.idcheck;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import de.quaviren.idcheck.Activities.MenuActivity;
import de.quaviren.idcheck.Classes.AppDatabase;
import de.quaviren.idcheck.stubs.IdCheckServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts the ID-check stub on a free loopback port, points Settings at it and gives every test a
 * fresh database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected IdCheckServer server;
    protected ActivityController<MenuActivity> controller;

    @Before
    public void startServer() throws Exception {
        // Reflection reaches the private singleton so that each test gets a fresh Room instance;
        // closing the old one first releases it.
        Field instance = AppDatabase.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        if (instance.get(null) != null) ((AppDatabase) instance.get(null)).close();
        instance.set(null, null);
        // Port 0 lets the system pick a free port, and getURL gives the address the settings then
        // point to.
        server = new IdCheckServer(0, "stubs/idcheck-data.txt");
        setting("url", server.getURL());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected void setting(String key, Object value) {
        // Uses the same file name and keys as Settings. commit writes synchronously, so an
        // activity started next reads the value.
        android.content.SharedPreferences.Editor editor = context().getSharedPreferences("idcheck_settings", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    protected MenuActivity start() {
        // setup runs create, start, resume and the visible steps, so onCreate has already opened
        // the scan screen when this returns.
        controller = Robolectric.buildActivity(MenuActivity.class).setup();
        return controller.get();
    }

    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes NetworkReciever.isConnected return false.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Presses a button of the dialog shown last and lets the click run.
     */
    protected void pressDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Idling the main looper runs the work the click posted before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 10000);
    }

    /**
     * Runs the main looper until the condition holds.
     */
    protected void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        // Each round idles the main looper to deliver posted callbacks, then sleeps briefly so the
        // background HTTP threads can progress. The default limit is 10000 ms.
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle flushes callbacks posted along with the state change that ended the loop.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
