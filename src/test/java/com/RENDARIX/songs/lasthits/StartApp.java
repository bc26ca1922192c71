/*
 * Runs the main screen under Robolectric with native graphics, prints what a user would see and
 * saves it as an image. A real AudioService is bound before the activity is built, and the started
 * services are run by hand. The window is then measured and laid out at 480 x 800 px, so rows and
 * controls have sizes before they are printed and the same area is drawn into a bitmap.
 */
package com.RENDARIX.songs.lasthits;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host: opens Audio573485, lets the system run the services it
 * starts and binds, prints the track list and the controls, and writes a PNG of the screen to the path
 * given as -Dpng=... (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Must come before the activity is built, so that a bind made during setup receives this
        // service's binder.
        StartTest.bindAudioService();
        Audio573485 screen = Robolectric.buildActivity(Audio573485.class).setup().visible().get();
        // There are two passes, as in StartTest's first test, which then expects all four rows.
        StartTest.runServices(null);
        StartTest.runServices(null);
        RecyclerView list = screen.findViewById(R.id.recycler);
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Title: " + screen.getTitle());
        // Rows are read by child position, so this relies on every adapter item having a laid-out
        // child within the 800 px height.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.track_item_title);
            System.out.println("Track " + (i + 1) + ": " + title.getText());
        }
        int[] controls = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat, R.id.seekbar};
        for (int id : controls) {
            View control = screen.findViewById(id);
            // Prints, for example, "Control play: shown, enabled"; a missing view prints only
            // "absent".
            System.out.println("Control " + screen.getResources().getResourceEntryName(id) + ": "
                    + (control == null ? "absent" : (control.isShown() ? "shown" : "hidden") + (control.isEnabled() ? ", enabled" : ", disabled")));
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String path = System.getProperty("png", "screen.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + path);
    }
}
