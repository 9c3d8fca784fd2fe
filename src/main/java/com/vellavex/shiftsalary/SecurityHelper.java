/*
 * Keeps a PIN as a SHA-256 digest in lowercase hex, stored in the private "settings" preferences.
 * An entered PIN is checked by hashing it the same way and comparing the two strings, so verifyPin
 * can only succeed after savePin has run.
 */
package com.vellavex.shiftsalary;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class SecurityHelper {
    public static final String PREFS = "settings";
    public static final String LOCK_MODE = "lock_mode";
    public static final String PIN_HASH = "pin_hash";
    public static final int PIN = 0;
    public static final int BIOMETRIC = 1;
    public static final int BIOMETRIC_WITH_PIN = 2;

    private SecurityHelper() {}

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void savePin(Context context, String pin) {
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // a verifyPin that follows straight after already sees the new hash.
        prefs(context).edit().putString(PIN_HASH, hash(pin)).apply();
    }

    public static boolean hasPin(Context context) {
        return !prefs(context).getString(PIN_HASH, "").isEmpty();
    }

    public static boolean verifyPin(Context context, String pin) {
        // With no PIN saved, the stored value reads as an empty string, which never matches a
        // 64-character digest, so the result is false.
        return prefs(context).getString(PIN_HASH, "").equals(hash(pin));
    }

    private static String hash(String pin) {
        try {
            // A null pin throws inside the try block, so it reaches the caller wrapped in
            // IllegalStateException.
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(
                    pin.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder();
            // Each of the 32 digest bytes becomes two hex digits, giving 64 characters.
            for (byte value : bytes) output.append(String.format("%02x", value));
            return output.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
