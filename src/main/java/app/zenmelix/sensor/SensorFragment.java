/*
 * Shows live sensor readings from a Bluetooth-connected car and lets the user pick one of three
 * mutually exclusive modes. A broadcast receiver, registered in onAttach and unregistered in
 * onDetach, takes data broadcasts and splits each into a type letter and a number. It routes them
 * to an ultrasonic bar, a light bar or three tracking indicators. The two bars are gradient
 * drawables built in layout listeners and updated through shared position arrays. Mode buttons and
 * onHiddenChanged keep selectedMode in step with the button images and send it to the car through
 * the commander while connected.
 */
package app.zenmelix.sensor;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.ColorResources;
import app.util.GradientBarDrawable;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.Bluetooth.BluetoothLeService;
import com.belnelix.suhayl.belnelix.ZenmelixCar.ZenmelixCarActivity;
import com.belnelix.suhayl.belnelix.ZenmelixCar.ZenmelixCarCommander;

public class SensorFragment extends Fragment {
    
    /**
     * Set in onAttach and used for every color lookup, including those in onCreateView and
     * setTrackingSensor.
     */
    private Context context;
    
    private LinearLayout ultrasonicLayout;
    private LinearLayout lightTracingLayout;
    
    private ImageButton ultrasonicModeButton;
    private ImageButton lightTracingModeButton;
    private ImageButton trackingModeButton;
    
    private ImageView trackingLeftSensor;
    private ImageView trackingCenterSensor;
    private ImageView trackingRightSensor;
    
    private TextView trackingLeftText;
    private TextView trackingCenterText;
    private TextView trackingRightText;
    
    private TextView ultrasonicDistanceText;
    private TextView lightTracingValueText;
    
    private String logTag = "INFO";
    
    /**
     * Both drawables stay null until the first layout pass of their bar, which is why the two
     * level setters check for null before updating them.
     */
    private GradientBarDrawable ultrasonicGradient;
    GradientBarDrawable lightTracingGradient;
    
    private final int modeNone = 0;
    private final int modeUltrasonic = 1;
    private final int modeLightTracing = 2;
    /**
     * Holds modeNone, modeUltrasonic, modeLightTracing or the literal 3 that the tracking button
     * uses; this number is what gets sent to the car.
     */
    private int selectedMode = 0;

    /**
     * Four stops for the distance bar. Entries 2 and 3 are replaced with the light green resource
     * in onCreateView, and positions 1 and 2 move together with each reading.
     */
    private int[] ultrasonicColors = new int[] {0xFFFFFFFF, 0xFF00FF00, 0xFF0000FF, 0xFF0000FF};
    private float[] ultrasonicPositions = new float[] {0f, 0f, 0f, 1f};
    
    /**
     * Filled in onCreateView once a context is available: three colors with the middle stop at 0.5
     * until the first light reading moves it.
     */
    private int[] lightTracingColors;
    private float[] lightTracingPositions;
    
    private String command = "";
    
    /**
     * Taken from the static fields of ZenmelixCarActivity in onCreateView and again on each
     * connect broadcast, so a service set up after the view is created still reaches this
     * fragment.
     */
    private BluetoothLeService bluetoothService;
    private ZenmelixCarCommander carController;
    
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // On connect, refresh the service and commander references; the disconnect and
            // discovery actions pass the filter but change nothing here.
            if(BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                bluetoothService = ZenmelixCarActivity.bleService;
                carController = ZenmelixCarActivity.commander;
            } else if(BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
            
            } else if(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {

            } else if(BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                // Sensor reports arrive as "<type>#<value>"
                String rawData = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
                String[] splitData = rawData.split("#");
                
                // A report with no '#' is dropped, and so is one with nothing after it, because
                // split discards trailing empty pieces: "E#" yields one piece. "E#57" splits into
                // type "E" and value 57.
                if(splitData.length < 2)
                    return;
                
                int data = 0;
                // A value that is not an integer leaves data at 0, yet the branches below still
                // show the raw text.
                try {
                    data = Integer.parseInt(splitData[1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                String type = splitData[0];
                
                // Types are matched with contains, not equals, and checked in the order E, F, G,
                // so a type holding both E and F is treated as ultrasonic.
                if(type.contains("E")) {
                    ultrasonicDistanceText.setText(splitData[1]);
                    // The distance is scaled by 200: a reading of 100 gives 0.5, and readings
                    // above 200 give values past 1.
                    setUltrasonicLevel((float) data / 200f);
                } else if(type.contains("F")) {
                    lightTracingValueText.setText(splitData[1]);
                    // Scaled by 1023, so 1023 maps to 1.0 and 512 to about 0.5.
                    setLightTracingLevel((float) data / 1023f);
                } else if(type.contains("G")) {
                    // One bit per tracking sensor: left, center, right
                    int[] states = new int [] {(data >> 2) & 0x1, (data >> 1) & 0x1, (data >> 0) & 0x1};
                    // For data 5 (binary 101) the states are 1, 0, 1: left and right set, center
                    // clear.
                    for(int iter=0; iter<3; ++iter)
                        setTrackingSensor(iter, states[iter]);
                }
            }
        }
    };
    
    /**
     * Lists the four actions bluetoothReceiver handles; onAttach registers the receiver with this
     * filter.
     */
    private IntentFilter buildGattFilter() {
        IntentFilter gattFilter = new IntentFilter();
        gattFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        gattFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        gattFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        gattFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return gattFilter;
    }

    /**
     * Writes the value into both inner stops of the shared array, which the layout listener also
     * uses. When the drawable already exists, it hands the array to the drawable again.
     */
    private void setUltrasonicLevel(float value) {
        ultrasonicPositions[1] = ultrasonicPositions[2] = value;
        // Before the first layout pass there is no drawable yet; the layout listener builds it
        // from these positions.
        if(ultrasonicGradient != null)
            ultrasonicGradient.setPositions(ultrasonicPositions);
    }

    /**
     * Only the middle stop moves; the outer stops stay at 0 and 1.
     */
    private void setLightTracingLevel(float value) {
        lightTracingPositions[1] = value;
        if(lightTracingGradient != null)
            lightTracingGradient.setPositions(lightTracingPositions);
    }

    /**
     * sensorID 0, 1 and 2 map to left, center and right, and any other ID is ignored. State 0
     * shows white and any other value gray, and the number itself goes to the matching text view.
     */
    private void setTrackingSensor(int sensorID, int sensorState) {
        final int colorGray = ColorResources.getColor(context, R.color.colorGray);
        final int colorWhite = ColorResources.getColor(context, R.color.white);
        switch (sensorID) {
            case 0:
                trackingLeftText.setText("" + sensorState);
                if(sensorState == 0)
                    trackingLeftSensor.setBackgroundColor(colorWhite);
                else
                    trackingLeftSensor.setBackgroundColor(colorGray);
                break;
            case 1:
                trackingCenterText.setText("" + sensorState);
                if(sensorState == 0)
                    trackingCenterSensor.setBackgroundColor(colorWhite);
                else
                    trackingCenterSensor.setBackgroundColor(colorGray);
                break;
            case 2:
                trackingRightText.setText("" + sensorState);
                if(sensorState == 0)
                    trackingRightSensor.setBackgroundColor(colorWhite);
                else
                    trackingRightSensor.setBackgroundColor(colorGray);
                break;
            default:
                break;
        }
    }

    /**
     * Turns every mode off and sets all three buttons to the off image. It sends nothing, so
     * callers that need the car informed call sendHorn themselves.
     */
    private void resetModes() {
        selectedMode = modeNone;
        command = "H";
        ultrasonicModeButton.setImageResource(R.drawable.switch_off);
        lightTracingModeButton.setImageResource(R.drawable.switch_off);
        trackingModeButton.setImageResource(R.drawable.switch_off);
    }
    
    /**
     * Resets only the image of the given mode's button; mode 3 is the tracking button, and
     * modeNone has no button to clear.
     */
    private void clearModeButton(int mode) {
        switch(mode) {
            case modeUltrasonic:
                ultrasonicModeButton.setImageResource(R.drawable.switch_off);
                break;
            case modeLightTracing:
                lightTracingModeButton.setImageResource(R.drawable.switch_off);
                break;
            case 3:
                trackingModeButton.setImageResource(R.drawable.switch_off);
                break;
            case modeNone:
            default:
                break;
        }
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Registered on the attaching context and removed in onDetach through requireActivity, so
        // the pairing relies on that context being the host activity.
        context.registerReceiver(bluetoothReceiver, buildGattFilter());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zenmelix_car_sensor, container, false);
        ultrasonicLayout = view.findViewById(R.id.linearLayout_UltrasonicRanging);
        lightTracingLayout = view.findViewById(R.id.linearLayout_LightTracing);
        ultrasonicModeButton = view.findViewById(R.id.imgBtn_ModeUltrasonic);
        lightTracingModeButton = view.findViewById(R.id.imgBtn_ModeLightTracing);
        trackingModeButton = view.findViewById(R.id.imgBtn_ModeTracking);
        trackingLeftSensor = view.findViewById(R.id.imageView_TrackingSensorLeft);
        trackingCenterSensor = view.findViewById(R.id.imageView_TrackingSensorCenter);
        trackingRightSensor = view.findViewById(R.id.imageView_TrackingSensorRight);
        trackingLeftText = view.findViewById(R.id.textView_TrackingSensorLeft);
        trackingCenterText = view.findViewById(R.id.textView_TrackingSensorCenter);
        trackingRightText = view.findViewById(R.id.textView_TrackingSensorRight);
        ultrasonicDistanceText = view.findViewById(R.id.textView_UltrasonicDistanceValue);
        lightTracingValueText = view.findViewById(R.id.textView_LightTracingValue);
        
        // Each button gets its own listener instance, and onClick tells the buttons apart by
        // comparing the view with these fields.
        ultrasonicModeButton.setOnClickListener(new ModeClickListener());
        lightTracingModeButton.setOnClickListener(new ModeClickListener());
        trackingModeButton.setOnClickListener(new ModeClickListener());
    
        // Colors that need a resource lookup are filled here because context is only set in
        // onAttach, which runs before onCreateView.
        ultrasonicColors[2] = ColorResources.getColor(context, R.color.lightgreen);
        ultrasonicColors[3] = ColorResources.getColor(context, R.color.lightgreen);

        lightTracingColors = new int[]{ColorResources.getColor(context, R.color.greenyellow),
                ColorResources.getColor(context, R.color.white) , ColorResources.getColor(context, R.color.greenyellow)};
        lightTracingPositions = new float[] {0f, 0.5f, 1f};
        
        // The layout listener stays registered, so each global layout rebuilds the drawable at the
        // current size. It uses the shared colors and positions, which keeps the latest reading.
        ultrasonicLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ultrasonicGradient = new GradientBarDrawable(ultrasonicLayout.getWidth(), ultrasonicLayout.getHeight(), ultrasonicColors, ultrasonicPositions);
                ultrasonicLayout.setBackground(ultrasonicGradient);
            }
        });

        lightTracingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                lightTracingGradient = new GradientBarDrawable(lightTracingLayout.getWidth(), lightTracingLayout.getHeight(), lightTracingColors, lightTracingPositions);
                lightTracingLayout.setBackground(lightTracingGradient);
            }
        });
        
        bluetoothService = ZenmelixCarActivity.bleService;
        carController = ZenmelixCarActivity.commander;
        
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Turning modes off leaves selectedMode at modeNone before the receiver is removed;
        // nothing is sent to the car here.
        resetModes();
        requireActivity().unregisterReceiver(bluetoothReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        // On being hidden while connected, resetModes leaves selectedMode at modeNone, so 0 is
        // sent to the car.
        if(hidden) {
            // Acts only when the service reports a connected state; if the fragment is hidden
            // while disconnected, the mode and images stay as they were.
            if(bluetoothService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                resetModes();
                carController.sendHorn(selectedMode);
            }
        }
    }
    
    /**
     * Each button toggles its own mode: tapping an inactive mode clears the previous mode's image
     * and switches this one on, and tapping the active mode turns it off. For example, with
     * ultrasonic active, tapping tracking sends 3, and tapping tracking again sends 0.
     */
    class ModeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(v == ultrasonicModeButton) {
                if(selectedMode != modeUltrasonic) {
                    clearModeButton(selectedMode);
                    selectedMode = modeUltrasonic;
                    command = "H";
                    ultrasonicModeButton.setImageResource(R.drawable.switch_on);
                } else {
                    selectedMode = modeNone;
                    command = "H";
                    ultrasonicModeButton.setImageResource(R.drawable.switch_off);
                }
            } else if(v == lightTracingModeButton) {
                if(selectedMode != modeLightTracing) {
                    clearModeButton(selectedMode);
                    selectedMode = modeLightTracing;
                    command = "H";
                    lightTracingModeButton.setImageResource(R.drawable.switch_on);
                } else {
                    selectedMode = modeNone;
                    command = "H";
                    lightTracingModeButton.setImageResource(R.drawable.switch_off);
                }
            } else if(v == trackingModeButton) {
                if(selectedMode != 3) {
                    clearModeButton(selectedMode);
                    selectedMode = 3;
                    command = "H";
                    trackingModeButton.setImageResource(R.drawable.switch_on);
                } else {
                    selectedMode = modeNone;
                    command = "H";
                    trackingModeButton.setImageResource(R.drawable.switch_off);
                }
            }
            
            // The new mode is sent on every click while connected. When not connected, only the
            // images and selectedMode change, and nothing is resent when the connection comes up
            // later.
            if(bluetoothService.connectionState == BluetoothProfile.STATE_CONNECTED)
                carController.sendHorn(selectedMode);
        }  
    }
}
