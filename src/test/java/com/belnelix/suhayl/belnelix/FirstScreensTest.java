/*
 * Checks the store, support and about screens under Robolectric, along with the Start entry point,
 * by reading the intents and toasts each screen produces. The Start test names the screen to open
 * in the "activity" system property and expects a non-empty PNG named after that screen in target.
 */
package com.belnelix.suhayl.belnelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.About.AboutActivity;
import com.belnelix.suhayl.belnelix.Store.StoreActivity;
import com.belnelix.suhayl.belnelix.Support.SupportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FirstScreensTest {
    @Test
    public void storeRowOpensItsShopAndToastsIt() {
        StoreActivity store = Robolectric.setupActivity(StoreActivity.class);
        RecyclerView list = store.findViewById(R.id.store_list);
        // Measuring and laying out the list makes it bind its rows; without this,
        // findViewHolderForAdapterPosition would find no holder for position 1.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The second row must open a web page of the store, and the toast must repeat that exact
        // address after "Visit to ".
        assertTrue(intent.getDataString().startsWith("https://www.amazon.ca/"));
        assertEquals("Visit to " + intent.getDataString(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void supportMailsOrToastsItsTipWithoutAMailApp() {
        SupportActivity support = Robolectric.setupActivity(SupportActivity.class);
        support.findViewById(R.id.btn_mail_to).performClick();
        Intent intent = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:support@brand.example", intent.getDataString());

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no installed app resolves, as on a device without a mail app. The second click must
        // therefore fall back to the tip toast.
        shadowOf(support.getApplication()).checkActivities(true);
        support.findViewById(R.id.btn_mail_to).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(support.getString(R.string.callEmailAppFailedTips), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.text_Version)).getText().toString());
    }

    @Test
    public void startSavesAPngOfTheScreenItStarts() throws Exception {
        File png = new File("target", "StoreActivity.png");
        // Deleted first so that a file left by an earlier run cannot pass the size check.
        png.delete();
        System.setProperty("activity", StoreActivity.class.getName());
        try {
            new Start().start();
        } finally {
            // Cleared in finally so that tests calling start without the property, such as the
            // home one, are not affected.
            System.clearProperty("activity");
        }
        assertTrue(png.length() > 0);
    }
}
