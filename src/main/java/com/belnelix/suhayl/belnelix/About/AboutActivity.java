/*
 * Fills the About screen's version label with the installed package's version name, formatted
 * through the version string resource.
 */
package com.belnelix.suhayl.belnelix.About;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.BaseActivity;

/** Shows the app's name and version. */
public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        String version;
        try {
            // Flags of 0 ask for no extra package details; only versionName is read.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the label is still filled, with an empty version in the format.
            version = "";
        }
        ((TextView) findViewById(R.id.text_Version)).setText(getString(R.string.version, version));
    }
}
