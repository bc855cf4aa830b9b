/*
 * Checks the start screen in two ways. Its list shows three titles, and each row opens the
 * matching screen, whose action bar carries that same title. Its header image works out one side
 * from the other through the drawable's aspect ratio: from its own width inside the scrolling
 * list, or from a reference view's width scaled by a ratio.
 */
package com.bradator.soylunanewsongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
        // titles and screens are matched by index, so row i must open screens[i].
        String[] titles = {"New Songs", "Favourite Songs", "Playlist"};
        Class<?>[] screens = {Audio284169.class, Audio284186.class, Audio284213.class};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
            list.performItemClick(null, i, i);
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            // The screen is built from the intent the row started, so it is set up the way the
            // start screen asked.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), opened).setup().get();
            AppHost.runServices();
            assertEquals(titles[i], screen.getActionBar().getTitle().toString());
        }
    }

    @Test
    public void headerImageKeepsItsAspectRatio() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The header is taken as the first child of the list's parent.
        AspectRatioImageView header = (AspectRatioImageView) ((ViewGroup) main.findViewById(R.id.list).getParent())
                .getChildAt(0);
        Drawable art = header.getDrawable();
        // In a scrolling list the height is unspecified: the width decides
        header.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED));
        // The height follows from the width in integer arithmetic: a 1000 × 500 drawable at width
        // 480 would give 480 × 500 / 1000 = 240.
        assertEquals(480 * art.getIntrinsicHeight() / art.getIntrinsicWidth(), header.getMeasuredHeight());
        // Height from width, under a reference view scaled to half its width
        FrameLayout reference = new FrameLayout(main);
        // Giving the reference the id R.id.list lets the attribute "@id/list" resolve to it.
        reference.setId(R.id.list);
        reference.setLayoutParams(new ViewGroup.LayoutParams(480, 800));
        AspectRatioImageView image = new AspectRatioImageView(main, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height").addAttribute(R.attr.referenceView, "@id/list")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        image.setImageDrawable(art);
        reference.addView(image);
        reference.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800,
                MeasureSpec.EXACTLY));
        // The width is the reference's 480 times the ratio 0.5, which is 240; the height then
        // follows from that width as in the header case.
        assertEquals(240, image.getMeasuredWidth());
        assertEquals(240 * art.getIntrinsicHeight() / art.getIntrinsicWidth(), image.getMeasuredHeight());
    }
}
