/*
 * A depth-first search finds the first TextView that shows a given string, click presses that view
 * inside an activity's window, and waitFor lets background work post its results to the UI before
 * a test checks them.
 */
package com.talvoza.ibeacon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/** Test helpers: find a view by its text, and run the main looper until another thread's work shows. */
final class Screens {
    /**
     * Pre-order search: the root is checked before its children, and the children in index order,
     * so the first match in that order wins. contentEquals compares characters only, so styled
     * text still matches. The result is null when nothing in the tree matches.
     */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The text must be shown somewhere under the decor view; otherwise withText gives null and
     * performClick throws a NullPointerException.
     */
    static void click(android.app.Activity activity, String text) {
        withText(activity.getWindow().getDecorView(), text).performClick();
    }

    /**
     * At most 300 rounds of a 10 ms sleep, about 3 seconds plus looper time. Each round drains the
     * main looper's queue so results posted from other threads run. The final assert fails the
     * test if the condition still does not hold.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
