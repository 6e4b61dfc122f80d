/*
 * Runs the full-screen robot arm screen: a header with address field, connect, motor and stop
 * controls and status text, above a three-page pager of control, painting and arm-control
 * fragments. Checking the connect toggle builds a SocketClient and a RobotController bound to it.
 * SocketEventListener turns socket statuses into posted updateConnectionUi calls and uses server
 * S12 lines to reset ArmConfig's counters and wake the controller's worker. StateListener copies
 * properties reported through CommandDispatcher into the header text. Arm sizes and the last page
 * are read from shared preferences in onCreate and written in onDestroy; the address is written
 * only after a successful connect.
 */
package com.belnelix.suhayl.belnelix.PiRobotArm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.arm.ArmConfig;
import app.arm.ArmControlFragment;
import app.arm.ControlFragment;
import app.arm.PaintingFragment;
import command.CommandDispatcher;
import ui.MainPagerAdapter;
import app.util.DisplayUtils;
import app.util.ImmersiveUtils;
import app.util.SocketClient;
import app.util.ToastUtils;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.BaseActivity;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

public class PiRobotArmActivity extends BaseActivity {
    private final Context context = this;
    private BaseActivity activity = this;
    /**
     * Index of the selected page. It is loaded from preferences, kept current by
     * PageChangeCallback and saved in onDestroy.
     */
    private int currentPage = 0;

    /**
     * The same four keys are used when loading in loadPreferences and when saving in onDestroy, so
     * a renamed key drops the value saved under the old one.
     */
    private final String keyGroundHeight = "KEY_GROUND_HEIGHT";
    private final String keyClampHeight = "KEY_CLAMP_HEIGHT";
    private final String keyClampLength = "KEY_CLAMP_LENGTH";
    private final String keyPenHeight = "KEY_PEN_HEIGHT";

    private MainPagerAdapter pagerAdapter;
    /**
     * Static and set in initViews, so it holds the pager of whichever instance of this activity
     * ran initViews last.
     */
    public static ViewPager2 viewPager;
    private TabLayout tabLayout;
    /**
     * Static and replaced on every connect, so a reference copied earlier still points at the
     * controller of the previous client.
     */
    public static RobotController robotController;
    private EditText ipEditText;
    private ImageButton emergencyStopButton;
    private ToggleButton connectToggle;
    private ToggleButton motorPowerToggle;
    private LinearLayout headLayout;
    private TextView orderNumbersView;
    private TextView lastCmdView;
    private TextView xyzView;
    private TabLayoutMediator tabMediator;
    private List<Fragment> pageFragments;
    private TabItem paintingTab;
    private TabItem settingsTab;
    private TabItem controlTab;
    private int accentColor = Color.parseColor("#ff678f");
    private int inactiveColor = Color.parseColor("#666666");
    private int horizontalPaddingPx = 5;
    private int verticalPaddingPx = 3;
    /**
     * Titles in the same order as the fragments in initPager, so TabTextConfigurator can look each
     * one up by tab position.
     */
    private String[] tabTitles;
    private String ipAddress = "";

    /**
     * Null until the first connect; each later connect replaces it with a new client.
     */
    private SocketClient socketClient;
    private int socketPort = 5000;
    /**
     * Kept in a field so that onDestroy removes the same instance that onCreate registered.
     */
    private final StateListener stateListener = new StateListener();

    /**
     * Needs viewPager and tabLayout from initViews and tabTitles from initTitlesAndSizes, because
     * attach builds the tabs right away and calls the configurator for each page.
     */
    private void initPager() {
        pageFragments = new ArrayList<>();
        // This order sets page indices 0 to 2, which the saved page index and tabTitles both
        // depend on.
        pageFragments.add(ControlFragment.newInstance());
        pageFragments.add(PaintingFragment.newInstance());
        pageFragments.add(ArmControlFragment.newInstance());

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), getLifecycle(), pageFragments);
        viewPager.setAdapter(pagerAdapter);

        viewPager.registerOnPageChangeCallback(new PageChangeCallback());

        tabMediator = new TabLayoutMediator(tabLayout, viewPager, new TabTextConfigurator());
        tabMediator.attach();
        // A limit of 2 on either side of the current page keeps all three pages alive, so no
        // fragment is destroyed when the user swipes.
        viewPager.setOffscreenPageLimit(2);

    }

    /**
     * Must run after setContentView. The two toggles share one listener class, which tells them
     * apart by view id.
     */
    private void initViews() {
        headLayout = findViewById(R.id.linearLayout_headLayout);
        viewPager = findViewById(R.id.viewPager_Main);
        ipEditText = findViewById(R.id.editText_ServerIP);
        emergencyStopButton = findViewById(R.id.imageButton_emergencyStop);
        emergencyStopButton.setOnTouchListener(new EmergencyStopTouchListener());

        connectToggle = findViewById(R.id.toggleButton_Connect);
        connectToggle.setOnCheckedChangeListener(new ConnectToggleListener());

        motorPowerToggle = findViewById(R.id.toggleButton_motorPower);
        motorPowerToggle.setOnCheckedChangeListener(new ConnectToggleListener());

        orderNumbersView = findViewById(R.id.textView_orderNumbers);
        xyzView = findViewById(R.id.textView_xyz);
        lastCmdView = findViewById(R.id.textView_lastCmd);

        tabLayout = findViewById(R.id.tabLayout_Page);
        controlTab = findViewById(R.id.tabItem_control);
        paintingTab = findViewById(R.id.tabItem_painting);
        settingsTab = findViewById(R.id.tabItem_setting);

        headLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = v.getHeight(); // Get current height
                int width = v.getWidth(); // Get current width
            }
        });

    }

    /**
     * Each ArmConfig value falls back to its current value when its key is missing, so on a first
     * run ArmConfig keeps its own defaults. The address is only stored here; onCreate puts it into
     * the field once the views exist.
     */
    void loadPreferences() {
        SharedPreferences sharedPref = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        ipAddress = sharedPref.getString("KEY_IP", "192.168.1.100");
        ArmConfig.setGroundHeight(sharedPref.getFloat(keyGroundHeight, ArmConfig.getGroundHeight()));
        ArmConfig.setClampHeight(sharedPref.getFloat(keyClampHeight, ArmConfig.getClampHeight()));
        ArmConfig.setClampLength(sharedPref.getFloat(keyClampLength, ArmConfig.getClampLength()));
        ArmConfig.setPenHeight(sharedPref.getFloat(keyPenHeight, ArmConfig.getPenHeight()));
        currentPage = sharedPref.getInt("KEY_CURRENT_FRAGMENT_INDEX", 0);
    }


    /**
     * Converts the tab paddings from dp to pixels for the current screen density.
     */
    void initTitlesAndSizes() {
        horizontalPaddingPx = DisplayUtils.dpToPx(context, 8.0F);
        verticalPaddingPx = DisplayUtils.dpToPx(context, 7.0F);
        tabTitles = new String[]{getString(R.string.Control), getString(R.string.painting), getString(R.string.setting)};
    }

    /**
     * On a finger-down, hides the keyboard when an EditText has focus and the touch lands outside
     * it, then dispatches as usual. Other actions go straight to the window and fall back to
     * onTouchEvent when no view takes them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean ret;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // A null or non-EditText focus returns false, so v.getWindowToken is only reached with
            // a focused EditText.
            if (isTouchOutsideEditText(v, event)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            ret = super.dispatchTouchEvent(event);
        } else {
            if (getWindow().superDispatchTouchEvent(event)) {
                ret = true;
            } else {
                ret = onTouchEvent(event);
            }
        }
        return ret;
    }

    /**
     * Compares the touch against the view's box in window coordinates. The bounds are strict: with
     * left 100 and width 200, x = 150 is inside, while x = 100 and x = 300 both count as outside.
     */
    public boolean isTouchOutsideEditText(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] location = new int[]{0, 0};
            v.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !(left < event.getX() && event.getX() < right && top < event.getY() && event.getY() < bottom);
        }
        return false;
    }

    /**
     * Window flags are set before setContentView. Preferences load before views are looked up and
     * before their values are shown, and titles are ready before initPager builds the tabs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);

        int uiOptions = window.getDecorView().getSystemUiVisibility();
        uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;  // Hide navigation bar
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;  // Set full screen flag
        uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;  // Set full screen flag
        window.getDecorView().setSystemUiVisibility(uiOptions);

        setContentView(R.layout.activity_pi_robot_arm);
        loadPreferences();
        initViews();
        initTitlesAndSizes();
        initPager();

        ipEditText.setText(ipAddress);
        // socketClient is still null here, so this first controller sends nothing: sendRaw returns
        // false and any worker it starts ends at once. The connect toggle replaces it.
        robotController = new RobotController(socketClient);
        CommandDispatcher.addListener(stateListener);
        // This happens after the adapter is set. It fires onPageSelected, which writes the same
        // index back into currentPage.
        viewPager.setCurrentItem(currentPage);
    }

    // status: 0 connected, 1 connecting, 2 disconnected, 4 connection failed
    void updateConnectionUi(int status) {
        switch (status) {
            case 1:
                // The address field stays disabled through the connecting state and a successful
                // connect; only 2 and 4 enable it again.
                ipEditText.setEnabled(false);
                connectToggle.setEnabled(false);
                connectToggle.setBackgroundResource(R.drawable.connecting_ico);
                ToastUtils.enqueue(context, getString(R.string.connecting));
                break;

            case 4:
            case 2:
                ipEditText.setEnabled(true);
                connectToggle.setEnabled(true);
                // If the toggle is still checked, this fires ConnectToggleListener, which
                // disconnects the client and calls this method with 2. That repeat does not change
                // the toggle again, so it ends there, but it queues a second toast.
                connectToggle.setChecked(false);
                connectToggle.setBackgroundResource(R.drawable.disconnected_ico);
                ToastUtils.enqueue(context, getString(status == 4 ? R.string.connecting_failed : R.string.disconnect));
                break;

            case 0:
                connectToggle.setEnabled(true);
                connectToggle.setChecked(true);
                connectToggle.setBackgroundResource(R.drawable.connected_ico);
                ToastUtils.enqueue(context, getString(R.string.connecting_succeed));
                break;
        }
    }

    /**
     * Removing the listener first stops the dispatcher from posting text updates to this
     * activity's views once it is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CommandDispatcher.removeListener(stateListener);

        SharedPreferences sharedPref = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat(keyGroundHeight, ArmConfig.getGroundHeight());
        editor.putFloat(keyClampHeight, ArmConfig.getClampHeight());
        editor.putFloat(keyClampLength, ArmConfig.getClampLength());
        editor.putFloat(keyPenHeight, ArmConfig.getPenHeight());
        editor.putInt("KEY_CURRENT_FRAGMENT_INDEX", currentPage);
        // commit writes to storage before returning, so the values are saved by the time the
        // socket is closed below.
        editor.commit();

        if (socketClient != null) {
            socketClient.disconnect();
        }
    }

    /**
     * Puts immersive mode back each time focus changes, so the full-screen state set in onCreate
     * returns when the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ImmersiveUtils.applyImmersive(activity);
    }

    /**
     * The position indexes tabTitles, so a page added in initPager needs a title added in
     * initTitlesAndSizes.
     */
    class TabTextConfigurator implements TabLayoutMediator.TabConfigurationStrategy {
        @Override
        public void onConfigureTab(TabLayout.Tab tab, int position) {
            tab.setText(tabTitles[position]);
        }
    }

    class PageChangeCallback extends ViewPager2.OnPageChangeCallback {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            currentPage = position;
        }
    }

    /**
     * Each update is posted to its view so the text changes on the UI thread. The order view shows
     * "queued | server count"; each of its two keys supplies its own half from newValue and reads
     * the other half from ArmConfig.
     */
    class StateListener implements CommandDispatcher.DispatchListener {
        @Override
        public void onPropertyChanged(String key, Object oldValue, Object newValue) {
            switch (key) {
                case "cmdNumbersInQueue":
                    orderNumbersView.post(new Runnable() {
                        @Override
                        public void run() {
                            // For example, a newValue of 3 with a server count of 12 shows "3 |
                            // 12".
                            orderNumbersView.setText(newValue + " | " + ArmConfig.getServerCmdCount());
                        }
                    });
                    break;

                case "cmd":
                    lastCmdView.post(new Runnable() {
                        @Override
                        public void run() {
                            String cmd = "" + newValue;
                            // Commands reported under "cmd" end with the two characters "\r\n",
                            // which are cut off here; for example "S8 E1\r\n" becomes "S8 E1".
                            String cleanCmd = cmd.substring(0, cmd.length() - 2);
                            lastCmdView.setText(cleanCmd);
                        }
                    });
                    break;

                case "x":
                case "y":
                case "z":
                    xyzView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any one of the three keys redraws all three coordinates from
                            // ArmConfig rather than from newValue.
                            xyzView.setText(ArmConfig.getX() + " " + ArmConfig.getY() + " " + ArmConfig.getZ());
                        }
                    });
                    break;

                case "serverCmdCount":
                    orderNumbersView.post(new Runnable() {
                        @Override
                        public void run() {
                            orderNumbersView.setText(ArmConfig.getCmdNumbersInQueue() + " | " + newValue);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * A new listener is attached to each new client. Its UI changes go through post, so they reach
     * the UI thread from whatever thread the client calls back on.
     */
    private class SocketEventListener implements SocketClient.Listener {
        // status: 1 connected, 2 connection failed, 0 and 3 disconnected
        @Override
        public void onStatusChanged(SocketClient client, int status) {
            // Callbacks from a client that a later connect has replaced are dropped, because
            // socketClient now refers to the new one.
            if (client != socketClient) return;

            switch (status) {
                case 1:
                    // The reader starts before the first command goes out. setRate sends "S12 K1",
                    // which skips the queue because S12 is not a queued prefix.
                    socketClient.startReader();
                    robotController.setRate(1);
                    SharedPreferences sharedPref = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // The address is saved only here, so an address that never connects is not
                    // remembered.
                    editor.putString("KEY_IP", ipEditText.getText().toString());
                    editor.commit();
                    connectToggle.post(new Runnable() {
                        @Override
                        public void run() {
                            updateConnectionUi(0);
                        }
                    });
                    break;

                case 2:
                    connectToggle.post(new Runnable() {
                        @Override
                        public void run() {
                            updateConnectionUi(4);
                        }
                    });
                    break;

                case 0:
                case 3:
                    connectToggle.post(new Runnable() {
                        @Override
                        public void run() {
                            updateConnectionUi(2);
                        }
                    });
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onDataReceived(SocketClient client, String data) {
            // Each line's first space-separated token picks the action, and any token not listed
            // is ignored.
            String[] lines = data.split("\r\n");

            for (String line : lines) {
                String[] keyValuePair = line.split(" ");
                if (keyValuePair.length < 1) continue;

                String commandName = keyValuePair[0];

                switch (commandName) {
                    case "S11":
                        ToastUtils.showResource(context, R.string.sensor_not_calibrated);
                        break;

                    case "S12":
                        try {
                            // For example "S12 K7" sets the server count to 7 and the sent count
                            // to 0. A missing second token or a non-number lands in the catch,
                            // which sets the server count to 0 and shows an error.
                            keyValuePair[1] = keyValuePair[1].replace("K", "");
                            ArmConfig.setSentCmdCount(0);
                            ArmConfig.setServerCmdCount(Integer.parseInt(keyValuePair[1]));
                        } catch (Exception ex) {
                            ArmConfig.setServerCmdCount(0);
                            ToastUtils.showResource(context, R.string.server_error);
                        } finally {
                            // The worker is woken on success and on error alike, so it re-checks
                            // its limit with the new counts.
                            robotController.notifyWorker();
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The connect toggle builds or closes a connection; the motor toggle sends S8 commands through
     * the current controller.
     */
    private class ConnectToggleListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            int buttonId = compoundButton.getId();
            if (buttonId == R.id.toggleButton_Connect) {
                if (isChecked) {
                    // The old client is not disconnected here; its later callbacks are dropped by
                    // the check in SocketEventListener.
                    if (socketClient != null) {
                        socketClient = null;
                    }

                    // The address is read from the field each time the toggle is checked.
                    ipAddress = ipEditText.getText().toString();
                    // Each connect builds a new client and a new controller bound to it, before
                    // the connect whose status 1 sends through it. Commands still queued in the
                    // old controller are not carried over.
                    socketClient = new SocketClient(ipAddress, socketPort);
                    socketClient.setListener(new SocketEventListener());
                    robotController = new RobotController(socketClient);
                    socketClient.connect();
                    // Locks the address field and the toggle until a status from the new client
                    // posts the next state.
                    updateConnectionUi(1);
                } else {
                    // Also reached when updateConnectionUi unchecks the toggle after a failed or
                    // lost connection.
                    socketClient.disconnect();
                    updateConnectionUi(2);
                }
            } else if (buttonId == R.id.toggleButton_motorPower) {
                if (isChecked) {
                    // Checked sends "S8 E0" through disableMotors and unchecked sends "S8 E1"
                    // through enableMotors; both skip the queue.
                    robotController.disableMotors();
                    compoundButton.setBackgroundResource(R.drawable.icon_motor_active);
                } else {
                    robotController.enableMotors();
                    compoundButton.setBackgroundResource(R.drawable.icon_motor_inactive);
                }
            }
        }
    }

    /**
     * Dims the button while it is held and sends stopNow on finger-down. S13 is not a queued
     * prefix, so the stop goes straight out rather than waiting behind queued moves.
     */
    private class EmergencyStopTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setAlpha(0.5f);
                int buttonId = view.getId();

                if (buttonId == R.id.imageButton_emergencyStop) {
                    robotController.stopNow();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                view.setAlpha(1f);
            }
            // Returning false leaves the event unconsumed, so the button's own touch handling
            // still runs.
            return false;
        }
    }

}
