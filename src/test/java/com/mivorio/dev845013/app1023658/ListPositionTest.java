/*
 * Starts a player screen, moves its list away from the top and records the first fully visible
 * position, then destroys the screen. A fresh instance must then show the same first fully visible
 * row. It runs once per player screen.
 */
package com.mivorio.dev845013.app1023658;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The list's scroll position is remembered when the screen is left and restored on return. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h360dp")
public class ListPositionTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.playerScreens();
    }

    private final Class<? extends Activity> screen;
    @Rule
    public final ScreenHost host = new ScreenHost();

    public ListPositionTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Test
    public void remembersTheListPosition() throws Exception {
        ActivityController<? extends Activity> first = host.start(screen);
        // getItemCount() - 1 is the last row. On the small w320dp-h360dp screen set by the class
        // config, bringing that row in leaves the top of the list, which the position > 0 check
        // confirms.
        int last = ScreenHost.list(first.get()).getAdapter().getItemCount() - 1;
        host.row(first.get(), last);
        int position = layout(first.get()).findFirstCompletelyVisibleItemPosition();
        assertTrue(position > 0);
        // The first screen is taken fully down before the second starts, so the second can only
        // take its position from what was kept when the first was left.
        first.pause().stop().destroy();

        Activity second = host.start(screen).get();
        host.row(second, position);
        assertEquals(position, layout(second).findFirstCompletelyVisibleItemPosition());
    }

    private static LinearLayoutManager layout(Activity activity) {
        return (LinearLayoutManager) ScreenHost.list(activity).getLayoutManager();
    }
}
