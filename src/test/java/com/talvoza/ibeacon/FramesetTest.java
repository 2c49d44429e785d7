/*
 * Opens a connected beacon's settings through SettingsTest, taps the second entry of its frame
 * list and follows the editor it starts. The editor must read the iBeacon frame from the beacon,
 * refuse to save an empty field, send the new major in a 0x75 command, and report the frame code
 * when it finishes.
 */
package com.talvoza.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Frame editor of a connected beacon: opened from the settings' frame list, it writes the edited frame back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneGatt.class)
public class FramesetTest {
    @Test
    public void iBeaconFrameIsReadEditedAndSaved() throws InterruptedException {
        FakeBeacon[] out = new FakeBeacon[1];
        settingActivity settings = SettingsTest.openSettings(out);
        FakeBeacon beacon = out[0];
        // Item 1 is the second slot; FRAMES holds 0x62 there, which comes back below as the
        // result's frame extra.
        shadowOf(settings.listf).performItemClick(1);
        Intent next = beacon.serveUntilStarted(settings);
        assertEquals(FramesetActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("frameidx", -1));

        FramesetActivity frameset = Robolectric.buildActivity(FramesetActivity.class, next).setup().get();
        EditText major = frameset.findViewById(R.id.ib_major);
        // 10 is the major 000A from the beacon's 0x62 reply.
        beacon.serveUntil(() -> major.getText().toString().equals("10"));

        major.setText("");
        frameset.findViewById(R.id.savebut).performClick();
        // The empty check runs without the beacon, so no serving is needed before this dialog.
        assertEquals("A field is empty", SettingsTest.latestDialogText());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        major.setText("300");
        frameset.findViewById(R.id.savebut).performClick();
        beacon.serveUntil(() -> SettingsTest.latestDialogText().equals("Saved"));
        // 300 is 0x012C, so the command carries the major as 1 then 44, high byte first.
        assertTrue(beacon.commands.stream().anyMatch(c -> Arrays.equals(c, FakeBeacon.framed(0x75, 1, 44))));
        beacon.serveUntil(frameset::isFinishing);
        assertEquals(0x62, shadowOf(frameset).getResultIntent().getIntExtra("frame", 0));
    }
}
