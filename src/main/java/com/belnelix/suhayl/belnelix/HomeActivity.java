/*
 * Home screen that opens the control screen for each robot, plus store, support, about and a web
 * page, and keeps the list's scroll position between visits. onCreate gives every robot image
 * button a RobotButtonClickListener, which picks the target activity from the clicked view's id.
 * The two text buttons share a StoreSupportClickListener, which matches the view by object
 * identity. onPause saves the ScrollView's Y offset to the "Home_Preference" preferences, and
 * onResume reads it back and applies it once the view has been laid out.
 */
package com.belnelix.suhayl.belnelix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.About.AboutActivity;
import com.belnelix.suhayl.belnelix.Arduino4WDCar.FourWdArduinoCar;
import com.belnelix.suhayl.belnelix.CrawlingRobot.HexapodRobot.HexapodRobotActivity;
import com.belnelix.suhayl.belnelix.ESP324WDCar.Esp32_4wdCarActivity;
import com.belnelix.suhayl.belnelix.ZenmelixCar.ZenmelixCarActivity;
import com.belnelix.suhayl.belnelix.Pi3WDCar.RaspberryPiCarActivity;
import com.belnelix.suhayl.belnelix.Pi4WDCar.FWDPiCarMainActivity;
import com.belnelix.suhayl.belnelix.PiHexapod.PiHexapodActivity;
import com.belnelix.suhayl.belnelix.RaspiDog.RaspiDogActivity;
import com.belnelix.suhayl.belnelix.RobotAnt.RobotAntActivity;
import com.belnelix.suhayl.belnelix.Store.StoreActivity;
import com.belnelix.suhayl.belnelix.Support.SupportActivity;

public class HomeActivity extends AppCompatActivity {
    private ImageButton raspberryPiCarButton;
    private ImageButton quadrupedRobotButton;
    private ImageButton hexapodRobotButton;
    private ImageButton zenmelixCarButton;
    private ImageButton qwArduinoCarButton;
    private ImageButton fwdPiCarButton;
    private ImageButton piRobotDogButton;
    private ImageButton robotAntButton;
    private ImageButton piHexapodButton;
    private ImageButton esp32CarButton;

    private Button storeButton;
    private Button supportButton;

    private ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor only exists from API 21 (Lollipop), so the version check keeps older
        // devices from failing on the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(0xFFE3760C);
        }
        // The layout must be set before any findViewById call below, or those lookups return null
        // and the setOnClickListener calls throw.
        setContentView(R.layout.activity_home);
        Toolbar toolbar = findViewById(R.id.toolbar_Home);
        setSupportActionBar(toolbar);
        // The toolbar was installed on the line above, so getSupportActionBar returns it here. The
        // up arrow stays hidden on this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        scrollView = findViewById(R.id.scrollView_Home);

        // Each robot button gets its own listener instance, but the listener holds no state, so
        // routing depends only on the view id. A new button needs a matching case in
        // RobotButtonClickListener, or its click reaches the default branch and throws.
        raspberryPiCarButton = findViewById(R.id.imgBtn_RaspberryPiCar);
        raspberryPiCarButton.setOnClickListener(new RobotButtonClickListener());
        quadrupedRobotButton = findViewById(R.id.imgBtn_QuadrupedRobot);
        quadrupedRobotButton.setOnClickListener(new RobotButtonClickListener());
        hexapodRobotButton = findViewById(R.id.imgBtn_HexapodRobot);
        hexapodRobotButton.setOnClickListener(new RobotButtonClickListener());
        zenmelixCarButton = findViewById(R.id.imgBtn_ZenmelixCar);
        zenmelixCarButton.setOnClickListener(new RobotButtonClickListener());
        qwArduinoCarButton = findViewById(R.id.imgBtn_QWArduinoCar);
        qwArduinoCarButton.setOnClickListener(new RobotButtonClickListener());
        fwdPiCarButton = findViewById(R.id.imgBtn_FWDPiCar);
        fwdPiCarButton.setOnClickListener(new RobotButtonClickListener());
        piRobotDogButton = findViewById(R.id.imgBtn_pi_robot_dog);
        piRobotDogButton.setOnClickListener(new RobotButtonClickListener());
        piHexapodButton = findViewById(R.id.imgBtn_pi_hexapod);
        piHexapodButton.setOnClickListener(new RobotButtonClickListener());
        esp32CarButton = findViewById(R.id.imgBtn_esp32_4wd_car);
        esp32CarButton.setOnClickListener(new RobotButtonClickListener());
        robotAntButton = findViewById(R.id.imgBtn_robot_ant);
        robotAntButton.setOnClickListener(new RobotButtonClickListener());

        // These are plain Buttons, not ImageButtons, and are routed by StoreSupportClickListener
        // instead.
        storeButton = findViewById(R.id.btn_Feenove_HomePage);
        supportButton = findViewById(R.id.btn_Home_Right_Button);
        storeButton.setOnClickListener(new StoreSupportClickListener());
        supportButton.setOnClickListener(new StoreSupportClickListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // One Intent serves every menu case. Exit never starts it and only finishes this activity.
        Intent intent = new Intent();
        switch (item.getItemId()) {
            case R.id.item_About:
                intent.setClass(this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.item_Exit:
                finish();
                break;
            case R.id.item_Support:
                intent.setClass(this, SupportActivity.class);
                startActivity(intent);
                break;
            case R.id.item_Store:
                intent.setClass(this, StoreActivity.class);
                startActivity(intent);
                break;
            // Opens the URL held in a string resource with ACTION_VIEW, so another app handles it.
            // If no installed app can view it, startActivity throws ActivityNotFoundException.
            case R.id.HomePage:
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.belnelix_homepage_address)));
                startActivity(intent);
                break;
        }
        // The return value comes from the superclass even when a case above has already handled
        // the item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps each robot image button's id to the activity that controls that robot.
     */
    private class RobotButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();

            switch (v.getId()) {
                case R.id.imgBtn_RaspberryPiCar:
                    intent.setClass(HomeActivity.this, RaspberryPiCarActivity.class);
                    break;
                case R.id.imgBtn_FWDPiCar:
                    intent.setClass(HomeActivity.this, FWDPiCarMainActivity.class);
                    break;
                // Quadruped and hexapod share HexapodRobotActivity and are told apart only by the
                // "from" extra, which is "QuadrupedRobot" here and "HexapodRobot" below.
                case R.id.imgBtn_QuadrupedRobot:
                    String from = "QuadrupedRobot";
                    intent.setClass(HomeActivity.this, HexapodRobotActivity.class);
                    intent.putExtra("from", from);
                    break;
                case R.id.imgBtn_QWArduinoCar:
                    intent.setClass(HomeActivity.this, FourWdArduinoCar.class);
                    break;
                case R.id.imgBtn_HexapodRobot:
                    // `from` is declared in the quadruped case, but its scope is the whole switch
                    // block. It must be assigned again here, because that case's initializer has
                    // not run on this path.
                    from = "HexapodRobot";
                    intent.setClass(HomeActivity.this, HexapodRobotActivity.class);
                    intent.putExtra("from", from);
                    break;
                case R.id.imgBtn_ZenmelixCar:
                    intent.setClass(HomeActivity.this, ZenmelixCarActivity.class);
                    break;
                case R.id.imgBtn_pi_robot_dog:
                    intent.setClass(HomeActivity.this, RaspiDogActivity.class);
                    break;
                case R.id.imgBtn_pi_hexapod:
                    intent.setClass(HomeActivity.this, PiHexapodActivity.class);
                    break;
                case R.id.imgBtn_esp32_4wd_car:
                    intent.setClass(HomeActivity.this, Esp32_4wdCarActivity.class);
                    break;
                case R.id.imgBtn_robot_ant:
                    intent.setClass(HomeActivity.this, RobotAntActivity.class);
                    break;
                default:
                    // A click from any view id not listed above crashes with this exception
                    // instead of being ignored.
                    throw new IllegalStateException("Unexpected value: " + v.getId());
            }
            startActivity(intent);
        }
    }

    public class StoreSupportClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // On a match, the Intent is only given a target class and carries no extras.
            Intent intent = new Intent();
            // Matched by identity against the fields set in onCreate.
            if (v == storeButton) {
               intent.setClass(HomeActivity.this, StoreActivity.class);
            }else if (v == supportButton) {
                intent.setClass(HomeActivity.this, SupportActivity.class);
            } else {
                // Any other view returns without starting an activity.
                return;
            }
            startActivity(intent);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // The offset is read while the view still exists and is saved before the activity can be
        // stopped or destroyed.
        int scrollY = scrollView.getScrollY();    //get scrollView Y.
        // The file and key names must match those read in onResume, or the saved position is never
        // found.
        SharedPreferences sharedPreferences = getSharedPreferences("Home_Preference", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("Key_Scroll_Y", scrollY);
        // commit writes synchronously, so the value is on disk before onPause returns. apply would
        // write in the background.
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getSharedPreferences("Home_Preference", MODE_PRIVATE);
        // The default of 0 scrolls to the top when nothing has been saved yet, such as on the
        // first launch.
        int savedScrollY = sharedPreferences.getInt("Key_Scroll_Y", 0);
        // post delays the call until after the pending layout pass, when the ScrollView knows its
        // content height. Set too early, a saved offset such as 1200 could be clamped to 0 because
        // the content has not been measured yet.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                //set scroll Y to the saved scroll Y.
                scrollView.setScrollY(savedScrollY);
            }
        });
    }
}
