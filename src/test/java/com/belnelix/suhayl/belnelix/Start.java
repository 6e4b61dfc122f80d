/*
 * Launches an activity under Robolectric with native graphics, draws its window's decor view into
 * a bitmap and writes that as a PNG under target, named after the activity class. The activity
 * comes from the "activity" system property when it is set, or otherwise from the package's launch
 * intent.
 */
package com.belnelix.suhayl.belnelix;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host here: the manifest's launcher, or the activity named by
 * -Dactivity=<class name>, and saves a PNG of its window as target/<activity>.png.
 * mvn -q test -Dtest=Start [-Dactivity=com.belnelix.suhayl.belnelix.Store.StoreActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // An empty default means no property was given, which selects the launcher intent below.
        String name = System.getProperty("activity", "");
        Intent intent = name.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage("com.belnelix.suhayl.Belnelix")
                : new Intent().setClassName("com.belnelix.suhayl.Belnelix", name);
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the decor view is attached and laid out. Without that, width and height stay 0 and
        // createBitmap throws.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the tasks still queued on the main looper, so posted work finishes before the
        // window is drawn.
        ShadowLooper.idleMainLooper();
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // For example, StoreActivity gives target/StoreActivity.png. The target directory must
        // already exist, or the stream fails to open.
        File png = new File("target", type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
