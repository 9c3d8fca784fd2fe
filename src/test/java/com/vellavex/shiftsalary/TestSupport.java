package com.vellavex.shiftsalary;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/**
 * Finds views the way a user sees them, by their text or hint, and waits for background work.
 */
final class TestSupport {
    private TestSupport() {}

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static View root(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** The first text view whose text or hint starts with the given text. */
    static TextView view(View root, String text) {
        if (root instanceof TextView) {
            TextView view = (TextView) root;
            if (view.getText().toString().startsWith(text) || view.getHint() != null && view.getHint().toString().startsWith(text)) {
                return view;
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = view(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(View root, String text) {
        view(root, text).performClick();
        idle();
    }

    static void type(View root, String hint, String value) {
        ((EditText) view(root, hint)).setText(value);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for background threads that post back. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
