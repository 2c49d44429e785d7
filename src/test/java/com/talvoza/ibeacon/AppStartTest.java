package com.talvoza.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The app's start: splash, countdown, selection screen. Also writes target/start/*.png and *.txt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void launcherCountsDownToSelectionScreen() throws Exception {
        Activity splash = Robolectric.buildActivity(acttitleActivity.class).setup().get();
        show(splash, "1-splash");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SelActivity.class.getName(), next.getComponent().getClassName());
        Activity sel = Robolectric.buildActivity(SelActivity.class, next).setup().get();
        show(sel, "2-selection");
        shadowOf(Looper.getMainLooper()).idle();
        List<String> asked = Arrays.asList(shadowOf(sel).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT)));
        Screens.click(sel, "About");
        assertEquals(aboutActivity.class.getName(), shadowOf(sel).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashButtonGoesStraightToBeaconScreen() {
        Activity splash = Robolectric.buildActivity(acttitleActivity.class).setup().get();
        splash.findViewById(R.id.button).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(new File(dir, name + ".txt"))) {
            dump(root, "", out);
        }
    }

    static void dump(View v, String indent, PrintWriter out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.println(indent + v.getClass().getSimpleName()
                + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ", out);
        }
    }
}
