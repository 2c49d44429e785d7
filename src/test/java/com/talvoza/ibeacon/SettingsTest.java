/*
 * Robolectric tests, run with the PhoneGatt shadow, open the settings screen of a FakeBeacon
 * reached through the beacon scan and password steps. They then check the Frame, Settings and
 * Device tabs, the switch panel's save, and the password-change dialog. beacon.serveUntil keeps
 * answering the activity until a condition holds, and the frames the app wrote are read back from
 * beacon.commands. Setting commandResult to 0 makes the results that follow show "Data format
 * error".
 */
package com.talvoza.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Settings screen of a connected beacon: the tab pager, the switch panel and the password dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneGatt.class)
public class SettingsTest {
    private settingActivity settings;
    private FakeBeacon beacon;

    /** Connects to a listed beacon from the app's beacon screen and opens the settings screen it leads to. */
    static settingActivity openSettings(FakeBeacon[] out) throws InterruptedException {
        MainActivity beacons = BeaconScanTest.openBeaconScreen();
        FakeBeacon beacon = BeaconConnectTest.connect(beacons, "123456");
        BeaconConnectTest.enterPassword(beacon, "123456");
        settingActivity settings = Robolectric.buildActivity(settingActivity.class, beacon.serveUntilStarted(beacons)).setup().get();
        int before = beacon.commands.size();
        beacon.serveUntil(() -> beacon.commands.size() > before && !settings.lock);
        out[0] = beacon;
        return settings;
    }

    @Before
    public void open() throws InterruptedException {
        FakeBeacon[] out = new FakeBeacon[1];
        settings = openSettings(out);
        beacon = out[0];
    }

    private String title() {
        return ((TextView) settings.findViewById(R.id.title)).getText().toString();
    }

    /** Title of the result dialog on screen, or "" while none (or one without a title) shows. */
    static String latestDialogText() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as none, so text from a dialog that has already closed cannot
        // satisfy a wait.
        TextView title = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.title);
        return title == null ? "" : title.getText().toString();
    }

    @Test
    public void tabsPageThePagerAndTitle() {
        // Tab mapping: setf goes to page 0 "Frame", sets to page 1 "Settings", and setd to page 2
        // "Device". The Device page's list only has child views to search once populateItems has
        // laid them out.
        assertEquals("Frame", title());
        settings.findViewById(R.id.sets).performClick();
        assertEquals(1, settings.viewPager.getCurrentItem());
        assertEquals("Settings", title());
        settings.findViewById(R.id.setd).performClick();
        assertEquals(2, settings.viewPager.getCurrentItem());
        assertEquals("Device", title());
        shadowOf(settings.lists).populateItems();
        assertNotNull(Screens.withText(settings.lists, "ACME"));
        settings.findViewById(R.id.setf).performClick();
        assertEquals(0, settings.viewPager.getCurrentItem());
        assertEquals("Frame", title());
    }

    @Test
    public void switchPanelSavesTheSwitchesOrShowsTheError() {
        // Row 1 of listd shows the switch panel in place of the pager.
        shadowOf(settings.listd).performItemClick(1);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.deviceswitch).getVisibility());
        assertEquals(View.GONE, settings.viewPager.getVisibility());
        ((SwitchButton) settings.findViewById(R.id.switchButton2)).setChecked(true);
        settings.findViewById(R.id.savebut).performClick();
        beacon.serveUntil(() -> latestDialogText().equals("Switches saved"));
        assertTrue(beacon.commands.stream().anyMatch(c -> Arrays.equals(c, FakeBeacon.framed(0x22, 1, 1, 1))));
        // The panel must close, with swpageon false, before the refused case opens it again.
        beacon.serveUntil(() -> !settings.swpageon);

        // From here the fake refuses commands, so the same save ends in "Data format error".
        beacon.commandResult = 0;
        shadowOf(settings.listd).performItemClick(1);
        settings.findViewById(R.id.savebut).performClick();
        beacon.serveUntil(() -> latestDialogText().equals("Data format error"));
    }

    @Test
    public void refusedPasswordChangeShowsTheErrorAndSavesNothing() {
        beacon.commandResult = 0;
        // Row 3 of listd opens the password dialog.
        shadowOf(settings.listd).performItemClick(3);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.pwd)).setText("654321");
        dialog.findViewById(R.id.ok).performClick();
        beacon.serveUntil(() -> latestDialogText().equals("Data format error"));
        assertTrue(beacon.commands.stream().noneMatch(c -> c[2] == 0x60)); // nothing saved
    }

    @Test
    public void passwordOfFiveCharactersIsRefused() {
        shadowOf(settings.listd).performItemClick(3);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.pwd)).setText("12345");
        // Five characters are refused before anything is sent: a toast shows, the dialog stays
        // open, and the command count stays the same.
        int sent = beacon.commands.size();
        dialog.findViewById(R.id.ok).performClick();
        assertEquals("The password must have 6 characters", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(sent, beacon.commands.size());
    }
}
