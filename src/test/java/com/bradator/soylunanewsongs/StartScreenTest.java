package com.bradator.soylunanewsongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Before
    public void setUp() {
        AppHost.start();
    }

    @Test
    public void listsTheScreensAndOpensEach() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list);
        String[] titles = {"New Songs", "Favourite Songs", "Playlist"};
        Class<?>[] screens = {Audio284169.class, Audio284186.class, Audio284213.class};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
            list.performItemClick(null, i, i);
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), opened).setup().get();
            AppHost.runServices();
            assertEquals(titles[i], screen.getActionBar().getTitle().toString());
        }
    }
}
