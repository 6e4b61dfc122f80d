/*
 * Configures the dog's Wi-Fi over BLE. It sends scan, connect, reconnect, disconnect and
 * access-point commands through AppState.commander, and it rebuilds a status list from AppState
 * whenever a GATT broadcast arrives. Scanning or connecting opens a connecting dialog whose
 * CountdownTask ticks once a second. A matching data line cancels that timer and closes the
 * dialog, while a count of zero shows failure. The "PREFS" SharedPreferences hold the last SSID
 * and password, plus each SSID's password stored under the SSID itself as key. onCreate must load
 * these credentials before initViews, because initViews and refreshStatus both read lastSsid.
 */
package com.belnelix.suhayl.belnelix.ESP32Dog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.util.ToastUtils;
import util.WindowUtils;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.BaseActivity;
import com.belnelix.suhayl.belnelix.Bluetooth.BleManager;
import com.belnelix.suhayl.belnelix.Bluetooth.BluetoothLeService;

import adapter.StatusAdapter;
import receiver.GattReceiverRegistry;
import state.AppState;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NetSettingsActivity extends BaseActivity {
    /**
     * Backs wifiAdapter directly. A scan clears it, and each "N#0#ssid" line then adds one entry.
     */
    List<String> wifiList = new ArrayList<>();
    /**
     * Rebuilt by refreshStatus as section headings each followed by their detail rows;
     * statusTitles repeats just the three headings.
     */
    List<String> statusItems = new ArrayList<>();
    List<String> statusTitles = new ArrayList<>();
    AlertDialog passwordDialog = null;
    /**
     * A new Timer and task are made for every connecting dialog, so cancelCountdown only stops the
     * most recent one.
     */
    Timer countdownTimer;
    TimerTask countdownTask;

    LinearLayout lastModeLayout;
    LinearLayout mainPageLayout;
    LinearLayout scanPageLayout;
    ListView wifiListView;
    ListView statusListView;

    private ToggleButton reconnectToggle;
    private ToggleButton apModeToggle;
    Button scanButton;
    private TextView goToSettingView;

    Button connectButton;
    EditText passwordInput;
    ArrayAdapter wifiAdapter;
    ArrayAdapter statusAdapter;

    /**
     * Loaded from prefs and overwritten when the password dialog's connect button is pressed;
     * refreshStatus shows lastSsid as the last connection.
     */
    String lastSsid;
    String lastPassword;
    String nameText;
    String macText;
    String statusText;
    String wifiStatusText;
    String ssidText;
    String ipText;
    String lastConnectionText;
    private TextView lastWifiSsidView;

    TextView passwordSsidView;
    /**
     * These four are rebound by every showConnectingDialog, so CountdownTask and its posted
     * handlers always update the newest dialog.
     */
    TextView connectingStatusView;
    TextView timingView;
    ProgressBar timingProgress;
    AlertDialog connectingDialog;

    Button backButton;
    private Button statusButton;
    Button newConnectionButton;
    private Button mainPageButton;
    private Button scanPageButton;
    SharedPreferences prefs ;
    private GattReceiverRegistry receiver;
    private Context context;

    @Override
    @SuppressLint("WrongViewCast")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_settings);
        // Hide the status bar.
        hideStatusBar();
        context =this;
        // Must run before initViews, which reads lastSsid for the reconnect toggle and calls
        // refreshStatus.
        loadSavedCredentials();
        initViews();
        // Routes GATT broadcasts to GattUpdateReceiver until onDestroy unregisters it.
        receiver = new GattReceiverRegistry(getApplicationContext());
        receiver.setListener(new GattUpdateReceiver());
        // With a live link, asks the device for its Wi-Fi state; the reply reaches
        // GattUpdateReceiver, which calls refreshStatus.
        if (AppState.bleService != null&&AppState.bleService.connectionState == BluetoothProfile.STATE_CONNECTED) {
            AppState.commander.sendActionId(5);// 发送指令刷新Wifi状态
        }
        // Without the dog's main screen to hand over its link, the screen binds the BLE service
        // itself and keeps it, with a commander over it, in AppState.
        if (AppState.bleService == null) {
            BleManager bleManager = new BleManager(this);
            bleManager.setListener(new BleManager.BleServiceListener() {
                @Override
                public void onServiceConnected(ComponentName componentName, BluetoothLeService service) {
                    // Once bound, refreshStatus runs so the Bluetooth rows show the device's name
                    // and MAC.
                    AppState.bleService = service;
                    AppState.commander = new Esp32DogCommander();
                    AppState.commander.setBleService(service);
                    refreshStatus();
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // Clearing the service makes later null checks, such as in refreshStatus,
                    // report Bluetooth as unconnected.
                    AppState.bleService = null;
                }

                @Override
                public void onReceive(Context context, Intent intent) {
                }
            });
            bleManager.start();
        }
    }

    /**
     * One listener class serves every button on the screen; new-connection and scan-page both open
     * the scan panel.
     */
    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_newConnection:
                case R.id.btn_ScanPage:
                    showPanel(scanPageLayout);
                    break;
                case R.id.btn_MainPage:
                    showPanel(mainPageLayout);
                    break;
                case R.id.btn_Back:
                    NetSettingsActivity.super.onBackPressed();
                    break;
                case R.id.btn_Scan: // 扫描可用Wifi热点
                    // Scanning only starts when the link check passes. The list is emptied before
                    // results stream in, and the 15-second dialog closes when the first SSID
                    // arrives.
                    if (checkBluetoothConnected(true)) {
                        ToastUtils.enqueue(context,getString(R.string.scan) + " ... ");
                        AppState.commander.sendActionId(0);
                        wifiList.clear();
                        wifiAdapter.notifyDataSetChanged();
                        showConnectingDialog(getString(R.string.search_wifi), getString(R.string.searching) + " ... ", 15);
                    }
                    break;
                case R.id.btn_Status:
                    // Checks the BLE state directly instead of calling checkBluetoothConnected, so
                    // mode 1 without a BLE link still gets the not-connected toast.
                    if (AppState.bleService != null && AppState.bleService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                        AppState.commander.sendActionId(5);
                        ToastUtils.enqueue(context,getString(R.string.refresh_status));
                    } else {
                        ToastUtils.enqueue(context,getString(R.string.bluetooth_wifi_is_not_connected));
                    }
                    break;

                case R.id.textView_goToSetting:
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                    break;

            }
        }
    }

    private class GattUpdateReceiver implements GattReceiverRegistry.Listener{
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                // A lost GATT link only refreshes the status list, which then shows Bluetooth as
                // unconnected.
                case "com.example.robot.bluetooth.le.ACTION_GATT_DISCONNECTED":
                    refreshStatus();
                    break;
                case "com.example.robot.bluetooth.le.ACTION_DATA_AVAILABLE":
                    String response = intent.getStringExtra("com.example.robot.bluetooth.le.EXTRA_DATA");
                    // One broadcast can carry several newline-separated lines, each made of fields
                    // split by '#'. Only lines whose first field is "N" are handled, and each of
                    // those lines is passed whole to AppState.update.
                    String[] responses = response.split("\n");

                    for (String r : responses) {
                        String[] splits = r.split("#");
                        String name = splits[0];
                        String data;
                        if (name.equals("N")) {
                            data = splits[1];
                            AppState.update(splits);
                            switch (data) {
                                // For example, "N#0#HomeNet" adds HomeNet to the list, stops the
                                // countdown, and closes the dialog after 500 ms. At least three
                                // fields are needed.
                                case "0":
                                    if (splits.length > 2) {
                                        String ssid = splits[2];
                                        wifiList.add(ssid);
                                        wifiAdapter.notifyDataSetChanged();
                                        cancelCountdown();
                                        dismissConnectingDialogDelayed();
                                    }
                                    break;
                                // Acts only while a connecting dialog is showing. Setting the
                                // toggle in code does not send a command, because
                                // ToggleCheckListener ignores changes made without a press.
                                case "103":
                                    Log.i("NSA", "103");
                                    if(connectingDialog != null && connectingDialog.isShowing())
                                    {
                                        connectingStatusView.setText(getString(R.string.connecting_succeed));
                                        reconnectToggle.setChecked(true);
                                        cancelCountdown();
                                        dismissConnectingDialogDelayed();
                                    }
                                    break;
                                // Unchecks the toggle even with no dialog. Stopping the timer
                                // keeps FailureHandler from replacing the failure text, and the
                                // dialog stays open.
                                case "104":
                                    reconnectToggle.setChecked(false);
                                    if(connectingDialog != null && connectingDialog.isShowing())
                                    {
                                        connectingStatusView.setText(getString(R.string.connecting_failed));
                                        cancelCountdown();
                                    }
                                    break;
                            }
                            // Runs after every "N" line, so any field AppState.update changed
                            // shows up in the list.
                            refreshStatus();
                        }
                    }
                    break;
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        receiver.unregister();
    }

    private class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Filters out setChecked calls made in code (initViews, codes 103 and 104, and the
            // reverts below), so only user taps send commands.
            if (!buttonView.isPressed())
                return;
            switch (buttonView.getId()) {
                case R.id.btn_reconnect:
                    // If the link check fails, the toggle is set back to unchecked. With an empty
                    // saved SSID, nothing is sent, yet the toggle stays checked and reads
                    // DISCONNECT.
                    if (checkBluetoothConnected(true))
                        if (isChecked) { // 重新连接上一个SSID
                            buttonView.setText("DISCONNECT");
                            ToastUtils.enqueue(context,getString(R.string.reconnect));
                            loadSavedCredentials(); // 重连前加载上一连接的SSID和密码
                            if (!lastSsid.isEmpty()) { // 如果SP保存了上次连接的SSID
                                AppState.commander.sendTextPair(lastSsid, lastPassword);
                                showConnectingDialog(lastSsid, getString(R.string.connecting), 10);
                            }
                        } else {
                            buttonView.setText("RECONNECT");
                            // Unchecking sends the disconnect action without showing a dialog.
                            AppState.commander.sendActionId(2);
                        }
                    else
                        buttonView.setChecked(false);
                    break;
                case R.id.btn_openAPMode:
                    // Action 3 is sent only when AppState does not already report AP mode, but the
                    // switch background turns on either way.
                    if (isChecked) {
                        if (checkBluetoothConnected(true)) {
                            if (!AppState.apModeEnabled) // 未打开AP模式
                            {
                                ToastUtils.enqueue(context,getString(R.string.establish_access_point) + " ...");
                                AppState.commander.sendActionId(3);
                            }
                            buttonView.setBackgroundResource(R.drawable.switch_on);
                        } else
                            buttonView.setChecked(false);
                    } else {
                       // The background turns off first; action 4 is sent only while the link
                       // check passes, and that check shows a toast when it fails.
                       buttonView.setBackgroundResource(R.drawable.switch_off);
                        if (checkBluetoothConnected(true)) // 尚未断开蓝牙，则关闭AP模式
                            AppState.commander.sendActionId(4);
                    }
                    break;
            }
        }
    }

    /**
     * Rebinds the status, timing and progress fields to this new dialog before starting its
     * countdown.
     */
    private void showConnectingDialog(String title, String content, int timing) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_dialog_connecting_wifi, null);
        builder.setView(dialogView);
        TextView titleView = dialogView.findViewById(R.id.tv_title);
        connectingStatusView = dialogView.findViewById(R.id.tv_content);
        connectingStatusView.setText(content);
        timingView = dialogView.findViewById(R.id.tv_timing);
        timingProgress = dialogView.findViewById(R.id.pb_timing);
        titleView.setText(title);
        // Closing the dialog any way, including the delayed dismiss, stops the ticks so no failure
        // text follows.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelCountdown();
            }
        });
        connectingDialog = builder.show();

        countdownTimer = new Timer();
        countdownTask = new CountdownTask(this, timing);
        // The first tick comes after 300 ms, then one every second. With timing 10, the view shows
        // 9 at about 0.3 s and 0 at about 9.3 s, which is when FailureHandler is posted.
        countdownTimer.schedule(countdownTask, 300, 1000);
    }

    /**
     * Opens a password prompt for the tapped SSID, filled with that SSID's saved password, or
     * empty if none was saved.
     */
    private void showPasswordDialog(String ssid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_dialog_input_wifi_pwd, null);
        builder.setView(dialogView);
        passwordSsidView = dialogView.findViewById(R.id.tv_ssid);
        connectButton = dialogView.findViewById(R.id.btn_Connect);
        passwordInput = dialogView.findViewById(R.id.et_inputPwd);
        passwordInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        passwordSsidView.setText(ssid);

        // 从SP中获取已存储的密码，如果之前保存过的话
        passwordInput.setText(getSavedPassword(ssid));

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkBluetoothConnected(true))
                    return; // 检查连接状态

                lastSsid = ssid;
                lastPassword = passwordInput.getText().toString();

                // The connect step sends the pair, closes the prompt and keyboard, and opens a
                // 10-second dialog. It then saves the SSID as last SSID, and the password both as
                // last password and under the SSID key. This happens before any result arrives.
                AppState.commander.sendTextPair(lastSsid, lastPassword); // 发送新SSID和对应密码

                // 关闭密码输入对话框，显示正在连接的标题
                passwordDialog.dismiss();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                showConnectingDialog(lastSsid, getString(R.string.connecting), 10);

                prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
                // 将新SSID和对应密码保存到SP
                SharedPreferences.Editor editor = prefs.edit();
                // 保存最新的SSID及其对应的密码，以便后续重连该SSID或手动连接后获得自动密码填充
                editor.putString("KEY_WIFI_SSID", lastSsid);
                editor.putString("KEY_WIFI_PSD", lastPassword);
                editor.putString(lastSsid, lastPassword);  // 珂以通过该ssid作为键来获取当前ssid的密码
                // commit writes synchronously, so a reconnect that reloads prefs right away
                // already sees these values.
                editor.commit(); // 提交之更改
            }
        });

        passwordDialog = builder.create();
        // The keyboard is requested 50 ms after the dialog shows and the input takes focus.
        passwordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                passwordInput.requestFocus();
                // 延迟弹出软键盘
                passwordInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((InputMethodManager) passwordInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(passwordInput, 0);
                    }
                }, 50);
            }
        });
        passwordDialog.show();

    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again, which is why showConnectingDialog
     * creates a fresh one. It is null before the first dialog.
     */
    void cancelCountdown() {
        if (countdownTimer != null)
            countdownTimer.cancel();
    }

    /**
     * Sleeps 500 ms on a new thread so the final status text stays visible before closing; the
     * dismiss listener then cancels the timer again.
     */
    void dismissConnectingDialogDelayed() {
        if (connectingDialog != null)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    connectingDialog.dismiss();
                }
            }).start();
    }

    void initViews() {
        lastWifiSsidView = this.findViewById(R.id.textView_lastWifiSsid);
        backButton = this.findViewById(R.id.btn_Back);
        backButton.setOnClickListener(new ButtonClickListener());
        newConnectionButton = this.findViewById(R.id.btn_newConnection);
        newConnectionButton.setOnClickListener(new ButtonClickListener());
        reconnectToggle = this.findViewById(R.id.btn_reconnect);
        if(lastSsid =="") reconnectToggle.setEnabled(false);
        // The toggle state is set before its listener is attached, so restoring it sends nothing.
        if (AppState.wifiConnected) { // 刷新时，将上次连接的Wifi状态在按钮颜色进行改变
            reconnectToggle.setChecked(true);
        }
        reconnectToggle.setOnCheckedChangeListener(new ToggleCheckListener());
        scanButton = this.findViewById(R.id.btn_Scan);
        scanButton.setOnClickListener(new ButtonClickListener());
        statusButton = this.findViewById(R.id.btn_Status);
        statusButton.setOnClickListener(new ButtonClickListener());

        mainPageButton = this.findViewById(R.id.btn_MainPage);
        mainPageButton.setOnClickListener(new ButtonClickListener());
        scanPageButton = this.findViewById(R.id.btn_ScanPage);
        scanPageButton.setOnClickListener(new ButtonClickListener());
        apModeToggle = this.findViewById(R.id.btn_openAPMode);
        apModeToggle.setOnCheckedChangeListener(new ToggleCheckListener());
        Log.d("NSA","isAPModeEnabled : "+AppState.apModeEnabled);
        // Here the listener is already attached, but the isPressed guard keeps this restored state
        // from sending action 3.
        if (AppState.apModeEnabled) { // 刷新时，将AP模式状态在按钮颜色进行改变
            apModeToggle.setChecked(true);
            apModeToggle.setBackgroundResource(R.drawable.switch_on);
        }
        goToSettingView = this.findViewById(R.id.textView_goToSetting);
        goToSettingView.setOnClickListener(new ButtonClickListener());
        lastModeLayout = this.findViewById(R.id.layout_lastMode);
        mainPageLayout = this.findViewById(R.id.layout_mainPage);
        scanPageLayout = this.findViewById(R.id.layout_scanPage);
        statusListView = this.findViewById(R.id.listView_Status);

        statusAdapter = new StatusAdapter(context, statusItems, statusTitles);
        statusListView.setAdapter(statusAdapter);


        wifiListView = this.findViewById(R.id.listView_Wifi);

        // Wraps wifiList itself, so clear, add and notifyDataSetChanged on the list update the
        // view.
        wifiAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, wifiList);
        wifiListView.setAdapter(wifiAdapter);
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 弹出密码对话框
                String ssid = parent.getItemAtPosition(position).toString();
                showPasswordDialog(ssid);
            }
        });
        refreshStatus(); // 刷新回上次的ssid显示 否则只有重连后才有显示
    }

    // 从SP中读取已存储密码
    String getSavedPassword(String ssid) {
        prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
        return prefs.getString(ssid, ""); // 默认不保存密码
    }

    /**
     * Rereads the last SSID and password, defaulting each to "", before the first view setup and
     * before each reconnect.
     */
    void loadSavedCredentials() {
        prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
        lastSsid = prefs.getString("KEY_WIFI_SSID", "");
        lastPassword = prefs.getString("KEY_WIFI_PSD", "");
        Log.d("NSA", "prefs: " + lastSsid);
    }

    /**
     * Mode 1 passes with no BLE check, and mode 0 needs the BLE state to be connected. Any other
     * mode fails silently, since the toast is only shown on a mode 0 failure.
     */
    boolean checkBluetoothConnected(boolean showToast) // 检查是否已连接（模式0时需蓝牙已连接）
    {
        if(AppState.commander.getMode() == 1) return true;

        if (AppState.commander.getMode() == 0) {
            if (AppState.bleService.connectionState == BluetoothProfile.STATE_CONNECTED)
                return true;
            if(showToast)
               ToastUtils.enqueue(context,getString(R.string.bluetooth_wifi_is_not_connected));
            return false;
        }
        return false;
    }

    /**
     * Rebuilds 12 rows in order: Bluetooth heading, status, name, MAC; Wifi_Station heading,
     * status, SSID, IP; Wifi_Access_Point heading, SSID, password, IP. Only the three headings go
     * into statusTitles. It also updates the last-connection label from lastSsid.
     */
    public void refreshStatus() {
        statusItems.clear();
        statusTitles.clear();
        statusItems.add(getString(R.string.Bluetooth));
        statusTitles.add(getString(R.string.Bluetooth));
        if (AppState.bleService != null && AppState.bleService.connectionState == BluetoothProfile.STATE_CONNECTED) {
            statusText =getString(R.string.status) + ": " + getString(R.string.connected);
            nameText = getString(R.string.name) + ": " + AppState.bleService.getBluetoothGatt().getDevice().getName();
            macText = getString(R.string.mac) + ": " + AppState.bleService.getBluetoothGatt().getDevice().getAddress();
        } else {
            statusText = getString(R.string.status) + ": " + getString(R.string.unconnected);
            nameText = getString(R.string.name) + ": ";
            macText = getString(R.string.mac) + ": ";
        }
        statusItems.add(statusText);
        statusItems.add(nameText);
        statusItems.add(macText);

        statusItems.add(getString(R.string.Wifi_Station));
        statusTitles.add(getString(R.string.Wifi_Station));
        wifiStatusText = getString(R.string.status) + ": " + (AppState.wifiConnected ? getString(R.string.connected) : getString(R.string.unconnected));
        ssidText = getString(R.string.SSID) + ": " + AppState.ssid;
        ipText =getString(R.string.IP) + ": " + AppState.ip;
        lastConnectionText =getString(R.string.last_connection) + ": " + lastSsid;
        statusItems.add(wifiStatusText);
        statusItems.add(ssidText);
        statusItems.add(ipText);
        lastWifiSsidView.setText(lastConnectionText);
        statusItems.add(getString(R.string.Wifi_Access_Point));
        statusTitles.add(getString(R.string.Wifi_Access_Point));
        statusItems.add(getString(R.string.SSID) + ": " + AppState.apSsid);
        statusItems.add(getString(R.string.Password) + ": " + AppState.apPassword);
        statusItems.add(getString(R.string.IP) + ": " + AppState.apIp);
        statusAdapter.notifyDataSetChanged();
    }

    void hideStatusBar() {
        //全屏显示内容
        getSupportActionBar().hide();
        // On API 30 and later, the insets controller hides the status bar; WindowUtils sets full
        // screen on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getInsetsController().hide(WindowInsets.Type.statusBars());
        }
        WindowUtils.setFullScreen(NetSettingsActivity.this,true);
    }

    /**
     * Hides both pages before showing the chosen one, so only one is visible at a time;
     * lastModeLayout is not touched.
     */
    void showPanel(LinearLayout layout) {
        mainPageLayout.setVisibility(View.INVISIBLE);
        scanPageLayout.setVisibility(View.INVISIBLE);
        layout.setVisibility(View.VISIBLE);

    }
}
