/*
 * Support screen that colours the status bar and sets up a toolbar with an up arrow and no title.
 * It also lets the user start an email to the support address in whichever app handles mailto
 * links, and shows a toast if no such app can be started.
 */
package com.belnelix.suhayl.belnelix.Support;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import app.util.ToastUtils;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.BaseActivity;

public class SupportActivity extends BaseActivity {
    private Button mailButton;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @SuppressLint("RestrictedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar colour is applied only on API 21 and later, where the call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0xFFE3760C);
        }
        setContentView(R.layout.activity_support);
        Toolbar toolbar = findViewById(R.id.toolbar_Support);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.dismissPopupMenus();
        mailButton=findViewById(R.id.btn_mail_to);
        mailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI limits the matching apps to those that handle
                // email addresses, and the address becomes the recipient.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:support@brand.example"));
                try {
                    startActivity(intent);
                }catch (Exception ignore){//也可能包含ActivityNotFound等
                    // Any exception from startActivity, including one for no matching app, ends up
                    // in this toast instead of crashing the screen.
                    ToastUtils.enqueue(SupportActivity.this,getString(R.string.callEmailAppFailedTips));
                }
            }
        });
    }
}
