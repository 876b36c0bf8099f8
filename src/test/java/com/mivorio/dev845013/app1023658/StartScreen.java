/*
 * Starts one screen by class name, binds every playlist row and prints a plain-text report. The
 * report gives the title, one line per row, then the visible transport controls and the options
 * menu with the checked entry of each submenu. Its only assertion is that the playlist is not
 * empty.
 */
package com.mivorio.dev845013.app1023658;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs a screen the way a launcher does, with the host's part of ScreenHost, and prints
 * what it shows. The screen is named by -Dscreen (default Audio584702):
 * mvn -q -B test -Dtest=StartScreen -Dscreen=Audio584702
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Rule
    public final ScreenHost host = new ScreenHost();

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio584702");
        // The name is resolved in this test's package, so -Dscreen takes the bare class name.
        // Class.forName throws if the class is missing, and asSubclass throws ClassCastException
        // if it is not an Activity.
        Class<? extends Activity> screen = Class.forName(StartScreen.class.getPackage().getName() + "." + name).asSubclass(Activity.class);
        Activity activity = host.start(screen).get();

        StringBuilder out = new StringBuilder();
        out.append(name).append(": ").append(activity.getTitle()).append('\n');
        RecyclerView list = ScreenHost.list(activity);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // Each row is bound into a new holder that is never attached to the list, so every item is
        // printed, not only the rows the RecyclerView laid out.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            View indicator = row.itemView.findViewById(R.id.row_indicator);
            // A row whose indicator is visible is marked with " > "; rows without that view, or
            // with it hidden, get three spaces so the numbers line up.
            boolean marked = indicator != null && indicator.getVisibility() == View.VISIBLE;
            AudioItem item = ScreenHost.item(activity, i);
            // Rows are numbered from 1, and the type is the enum name in lower case: a FILE track
            // at index 2 prints as "3. <title>  [file] <uri>".
            out.append(marked ? " > " : "   ").append(i + 1).append(". ")
                    .append(((TextView) row.itemView.findViewById(R.id.row_title)).getText())
                    .append("  [").append(item.type.name().toLowerCase()).append("] ").append(item.uri).append('\n');
        }
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Audio584707 and Audio584717 have no transport controls
        if (seekBar != null) {
            out.append("Now playing: ").append(text(activity, R.id.track_title)).append("  ")
                    .append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total))
                    .append(seekBar.isEnabled() ? "  seek bar enabled" : "  seek bar disabled").append('\n');
            out.append("Controls:");
            // Each visible control is printed by its resource entry name, such as play or
            // indicator_shuffle; hidden ones are left out.
            for (int id : new int[]{R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
                if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                    out.append(' ').append(activity.getResources().getResourceEntryName(id));
                }
            }
        }
        out.append('\n').append("Menu:");
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Prepared as before showing, so the checked submenu entries are current.
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            out.append(i > 0 ? ", " : " ").append(item.getTitle());
            SubMenu sub = item.getSubMenu();
            // Only the checked entries of a submenu are printed, in parentheses after the item's
            // title.
            for (int j = 0; sub != null && j < sub.size(); j++) {
                if (sub.getItem(j).isChecked()) {
                    out.append(" (").append(sub.getItem(j).getTitle()).append(')');
                }
            }
        }
        System.out.println(out.append('\n'));
        // A screen whose playlist is empty fails the run.
        assertTrue(adapter.getItemCount() > 0);
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
