/*
 * Lists a fixed set of countries with their flags and, when a row is tapped, opens that country's
 * store page in whichever app handles the link. The three arrays are parallel. The adapter gets
 * the names and flag ids as list views, and the click listener uses the row position to index the
 * URL array, so all three must keep the same order and length. onCreate first sets up the toolbar
 * with an up arrow and no title, then connects the layout manager, the adapter and the click
 * handler.
 */
package com.belnelix.suhayl.belnelix.Store;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ToastUtils;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.BaseActivity;

import java.util.Arrays;
import java.util.List;

public class StoreActivity extends BaseActivity {
    /**
     * Row order here fixes the order that flagResIds and storeUrls must follow; "Other Countries"
     * is the tenth and last row.
     */
    private final String[] countryNames={
            "United States",
            "Canada",
            "Australia",
            "United Kingdom",
            "Germany",
            "France",
            "Italy",
            "Spain",
            "Japan",
            "Other Countries",
    };
    private final Integer[] flagResIds ={
            R.drawable.flag_united_states,
            R.drawable.flag_canada,
            R.drawable.flag_australia,
            R.drawable.flag_united_kingdom,
            R.drawable.flag_germany,
            R.drawable.flag_france,
            R.drawable.flag_italy,
            R.drawable.flag_spain,
            R.drawable.flag_japan,
            R.drawable.flag_other_country
    };
    /**
     * Read by row position in the click handler. The last entry equals the first, so tapping
     * "Other Countries" opens the same page as "United States".
     */
    private final String[] storeUrls={
            "https://www.amazon.com/stores/ExampleBrand/page/8404D946-BCBD-4036-9BCF-784DBB4E3606",
            "https://www.amazon.ca/stores/page/A467867F-1370-4083-83CE-A77AF640CBAB?ingress=3",
            "https://www.amazon.com.au/stores/page/A50A7743-D2A9-4859-A7B2-262A385CCFF7?ingress=3",
            "https://www.amazon.co.uk/stores/page/4211AD7B-7D8F-4BBB-A2C8-B17B165910AB?ingress=3",
            "https://www.amazon.de/stores/page/B2CC714F-0798-4831-8081-9C9191361FE6?ingress=3",
            "https://www.amazon.fr/stores/page/0F8E9133-2F4F-4DDC-BA2B-668211359224?ingress=3",
            "https://www.amazon.it/stores/page/20BD1503-638C-4F64-9500-573899504698?ingress=3",
            "https://www.amazon.es/stores/page/6E1825C0-9A04-47C7-BC61-2E528D723249?ingress=3",
            "https://www.amazon.co.jp/s?me=A3ANMYFI8Y9ALG&marketplaceID=A1VC38T7YXB528",
            "https://www.amazon.com/stores/ExampleBrand/page/8404D946-BCBD-4036-9BCF-784DBB4E3606",
    };

    private LinearLayoutManager layoutManager;
    private ImageTextAdapter adapter;
    private RecyclerView recyclerView;
    private List<Integer> flagIdList;
    private List countryList;
    private final String amazonPackageName = "com.amazon.mShop.android.shopping";
    private PackageManager packageManager;

    @Override
    @SuppressLint("RestrictedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window.setStatusBarColor exists only from API 21, so older devices keep the default
        // status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0xFFE3760C);
        }
        setContentView(R.layout.activity_store);
        Toolbar toolbar = findViewById(R.id.toolbar_Support);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar that was installed on the previous line, which
        // is why it is not null here.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.dismissPopupMenus();
        // Arrays.asList returns fixed-size lists backed by the arrays, so the adapter reads the
        // same data without copying it.
        flagIdList=Arrays.asList(flagResIds);
        countryList=Arrays.asList(countryNames);
        recyclerView= findViewById(R.id.store_list);
        packageManager=this.getPackageManager();
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        adapter = new ImageTextAdapter(flagIdList,countryList);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // 点击条目时打开对应国家的商店页面
        adapter.setClickListener(new ImageTextAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The toast shows the chosen URL as the app that handles it is launched.
                ToastUtils.enqueue(getApplicationContext(), "Visit to " + storeUrls[position]);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // A position of 0 through 9 picks the matching URL; position 9, "Other Countries",
                // gets the same URL as position 0.
                intent.setData(Uri.parse(storeUrls[position]));
                // FLAG_ACTIVITY_NEW_TASK starts the app that handles the link in its own task
                // rather than in this activity's task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            }
        });
    }

}
