package com.braviren.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.braviren.AppTesting;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The launch as the launcher starts it, and the server settings it reads, set with the master key. */
public final class LaunchTesting {

    private LaunchTesting() {
    }

    /** Starts the app with the launcher's intent and returns the intent of the screen it goes on to. */
    public static Intent launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        // what screens before it started is not this launch's answer
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null one is kept
        // in the array, which the lambda can assign.
        AppTesting.waitFor("the splash screen to go on", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    /** As the terms page leaves it once accepted. */
    public static void acceptTerms() {
        // commit writes synchronously, so the next launch reads the flag.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("agreeTandC", true).commit();
    }

    /**
     * A marker compared by identity, distinct from null, which means the server held no
     * androidVersion.
     */
    private static final String UNCHANGED = "unchanged";
    private static Object versionBefore = UNCHANGED;

    /** Sets the newest Android version (Parse Config androidVersion) until restoreServerVersion. */
    public static void serverVersion(Object version) throws Exception {
        // Only the first change records the old value, so a restore returns to what there was
        // before the test.
        if (versionBefore == UNCHANGED) {
            String config = master("GET", "config", null);
            // The text runs from "params" to the first closing brace; the 17 skipped characters
            // are "androidVersion": itself, and the value ends at the next ',' or '}', e.g. "2.1".
            // It is kept as raw JSON text and written back unchanged.
            String params = config.substring(config.indexOf("\"params\""), config.indexOf('}') + 1);
            int at = params.indexOf("\"androidVersion\":");
            versionBefore = at < 0 ? null : params.substring(at + 17).split("[,}]")[0];
        }
        // A null version writes a Delete op, so restoring an absent version removes it again.
        master("PUT", "config", "{\"params\":{\"androidVersion\":" + (version == null ? "{\"__op\":\"Delete\"}" : version) + "}}");
    }

    /** Puts back the version there was before serverVersion: the server is shared by all tests. */
    public static void restoreServerVersion() throws Exception {
        if (versionBefore != UNCHANGED) {
            serverVersion(versionBefore);
            // Reset so the next test records the server's value afresh.
            versionBefore = UNCHANGED;
        }
    }

    /** A REST call with the master key; returns the body, or null for a 4xx/5xx answer. */
    public static String master(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "braviren");
        c.setRequestProperty("X-Parse-Master-Key", "braviren-master");
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The error body is not read; a 4xx or 5xx answer, such as a GET for a deleted user, gives
        // null.
        if (c.getResponseCode() >= 400) {
            return null;
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString("UTF-8");
        }
    }
}
