package com.braviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.parse.ParseFile;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * What the tests share: waiting for the backend's answers, which the Parse SDK hands to the main
 * looper; students as the sign-up screens leave them on the server; what the backend's push and
 * mail stand-ins kept.
 */
public final class AppTesting {

    private AppTesting() {
    }

    /** Runs the main looper until the condition holds; fails after 30 seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time because the backend answers over a real connection; the
        // looper's own clock does not move with it.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // The Parse SDK posts its answers to the main looper, so they reach the condition only
            // once the queued work is run here.
            shadowOf(Looper.getMainLooper()).idle();
            // A null from the condition counts as not yet, the same as false.
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            // Gives the SDK's background threads real time to finish a request before the next
            // check.
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** A new address, so that each run's accounts are its own. */
    public static String uniqueEmail(String name) {
        return name + "." + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /**
     * Signs up a student with the fields CreatingProfileScreen gives a new account (status 1 want to
     * study, 2 currently studying, 3 graduated), and leaves them logged in as the current user.
     */
    public static ParseUser signUpStudent(String firstName, String lastName, String countryFrom, int status,
                                          int age, String password) throws Exception {
        // A small one-colour photo is saved before the account exists, so the sign-up carries a
        // file already on the server.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF009945);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ParseFile profilePhoto = new ParseFile("profilePhoto.jpg", jpeg.toByteArray());
        profilePhoto.save();
        Calendar born = Calendar.getInstance();
        // The birth date is today moved back by age years.
        born.add(Calendar.YEAR, -age);

        // The same address serves as both username and email.
        String email = uniqueEmail(firstName.toLowerCase());
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setPassword(password);
        user.setEmail(email);
        user.put("profilePhoto", profilePhoto);
        user.put("agreesWithTermsAndConditions", true);
        user.put("agreesWithTermsAndConditionsVersion", 2);
        user.put("appVersion", "2");
        user.put("firstName", firstName);
        user.put("lastName", lastName);
        user.put("status", status);
        user.put("countryFrom", countryFrom);
        user.put("dateOfBirth", born.getTime());
        user.put("detailsAdded", true);
        user.put("postCount", 0);
        // signUp creates the account on the server and makes it the current user, which later
        // launches find.
        user.signUp();
        return user;
    }

    /**
     * The lines the backend's stand-ins kept ("pushes.jsonl", "mails.jsonl") in the backend's outbox:
     * stubs/parse-server/outbox, or the folder the system property braviren.outbox names.
     */
    public static List<String> outbox(String file) throws IOException {
        Path path = Paths.get(System.getProperty("braviren.outbox", "stubs/parse-server/outbox"), file);
        // A missing file reads as no lines, so a test can check the outbox before anything has
        // been kept.
        return Files.exists(path) ? Files.readAllLines(path, StandardCharsets.UTF_8) : Collections.<String>emptyList();
    }

    /** Ends the user's session on the server, as an expired one: the app's requests are refused. */
    public static void endSession(ParseUser user) throws Exception {
        HttpURLConnection logout = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("X-Parse-Application-Id", "braviren");
        logout.setRequestProperty("X-Parse-Client-Key", "braviren-client");
        logout.setRequestProperty("X-Parse-Session-Token", user.getSessionToken());
        // Anything but 200 fails the test here, so no later step runs while the session is still
        // live.
        assertEquals(200, logout.getResponseCode());
    }
}
