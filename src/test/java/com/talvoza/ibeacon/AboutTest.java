package com.talvoza.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private aboutActivity about;
    private ListView list;

    @Before
    public void openList() {
        about = Robolectric.buildActivity(aboutActivity.class).setup().get();
        list = about.findViewById(R.id.listview);
        shadowOf(list).populateItems();
    }

    @Test
    public void firstItemOpensSupportScreen() {
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(supActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherItemOpensItsWebPage() {
        list.performItemClick(list.getChildAt(3), 3, 3);
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.youtube.com/@vendor-example", view.getDataString());
    }
}
