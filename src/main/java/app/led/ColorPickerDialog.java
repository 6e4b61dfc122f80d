/*
 * Shows an alert dialog with a palette colour picker, a brightness slider and previous/next
 * buttons that step through named modes. The constructor inflates the layout, reads the saved mode
 * and wires the listeners, and colour and mode changes go to one optional ColorSelectionListener.
 * The picker colour and the mode are stored under names built from the context's toString, read
 * when a dialog is built and written in dismiss, while show sizes the window by orientation.
 */
package app.led;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnelix.suhayl.Belnelix.R;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;
import com.skydoves.colorpickerview.preference.ColorPickerPreferenceManager;
import com.skydoves.colorpickerview.sliders.BrightnessSlideBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.core.content.res.ResourcesCompat;

/**
 * Dialog for picking a color and a play mode.
 */
public class ColorPickerDialog extends AlertDialog {

    private int[] rgbValues = new int[3];
    private int selectedColor;
    /**
     * Index into modeNames; it is loaded from preferences, stepped by the buttons and saved in
     * dismiss.
     */
    private int mode = 0;
    /**
     * Stays 0 until setModes runs; the buttons and updateModeText bound mode by it.
     */
    private int modeCount = 0;
    private int lastColor = 0;

    private ColorPickerView colorPickerView;
    private BrightnessSlideBar brightnessSlideBar;
    private LinearLayout titleLayout;
    private TextView titleText;
    private TextView modeText;
    ImageButton previousButton;
    ImageButton nextButton;
    private Context context;
    private String prefix="";

    private ColorSelectionListener listener;
    private List<String> modeNames=new ArrayList<>();

    /**
     * Counts picker callbacks not made by the user; colour notifications start only once it passes
     * 1.
     */
    private int changeCount = 0;
    SharedPreferences preferences;


    public ColorPickerDialog(Context context) {
        super(context);
        this.context = context;
        prefix = context.toString();
        // Keeps the text between the last dot and the first '@', so a string like
        // a.b.MainActivity@1f2e yields MainActivity.
        prefix = prefix.substring(prefix.lastIndexOf(".") + 1, prefix.indexOf("@"));
        modeCount = modeNames.size();

        View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_colorpicker_content, null);


        preferences = context.getSharedPreferences(prefix+"-FacePicker",Context.MODE_PRIVATE);
        // Defaults to 1 when no mode has been saved under this prefix.
        mode = preferences.getInt("MODE_SELECTION",1);
        Log.e("CPK","ColorPicker: "+mode);

        colorPickerView = view.findViewById(R.id.colorPicker);
        brightnessSlideBar = view.findViewById(R.id.colorPicker_bt);
        colorPickerView.attachBrightnessSlider(brightnessSlideBar);
        this.setView(view);
        colorPickerView.setPaletteDrawable(ResourcesCompat.getDrawable(context.getResources(),R.drawable.color_plate,null));
        titleLayout = view.findViewById(R.id.bg_ColorPickerTitle);
        titleText = view.findViewById(R.id.text_ColorPickerTitle);
        modeText = view.findViewById(R.id.textView_LedPlayMode);
        previousButton = view.findViewById(R.id.imgBtn_Previous_Mode);
        nextButton = view.findViewById(R.id.imgBtn_Next_Mode);

        // Dims the button while pressed and steps the mode on release; returning false leaves the
        // event unconsumed.
        previousButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    v.setAlpha(0.2f);
                } else if(event.getAction() == MotionEvent.ACTION_UP){
                    v.setAlpha(1f);
                    mode--;
                    // Wraps below zero to the last mode, so with three modes 0 becomes 2; with no
                    // modes it becomes -1.
                    if (mode <= -1) {
                        mode = modeCount - 1;
                    }
                    updateModeText();
                    notifyModeChanged(mode);
                }
                return false;
            }
        });

        nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    v.setAlpha(0.2f);
                } else if(event.getAction() == MotionEvent.ACTION_UP){
                    v.setAlpha(1f);
                    mode++;
                    // Wraps past the end to 0, so with three modes 2 becomes 0.
                    if(mode >= modeCount){
                        mode = 0;
                    }
                    updateModeText();
                    notifyModeChanged(mode);
                }
                return false;
            }
        });

        // The picker stores and restores its colour under this name, and dismiss saves it.
        colorPickerView.setPreferenceName(prefix+"-ColorPicker");
        colorPickerView.setColorListener(new ColorEnvelopeListener() {
            @Override
            public void onColorSelected(ColorEnvelope pickedColor, boolean fromUser) {
                rgbValues = pickedColor.getArgb();
                selectedColor = pickedColor.getColor();

                // Title text takes each channel's complement, so red (255,0,0) gives cyan
                // (0,255,255).
                int inverse = Color.rgb(255-Color.red(selectedColor),
                                        255-Color.green(selectedColor),
                                        255-Color.blue(selectedColor));
                titleText.setTextColor(inverse);
                titleLayout.setBackgroundColor(selectedColor);

                if(!fromUser){
                    changeCount++;
                }

                // Notifies only after at least two non-user callbacks, and only when the colour
                // differs from the last one sent, so earlier user picks change the title alone.
                if(changeCount>1 && lastColor!=selectedColor) {
                    lastColor = selectedColor;
                    notifyColorChanged(selectedColor);
                }
            }
        });
        // No names are set yet, so this shows OFF- unless the two-argument constructor adds them.
        updateModeText();
    }

    public ColorPickerDialog(Context context, String[] modes) {
        this(context);
        setModes(modes);
        // Redrawn because the delegated constructor drew the text before the names existed.
        updateModeText();
    }

    private void notifyColorChanged(int color){
        if(listener != null){
            listener.onColorChanged(color);
        }
    }

    private void notifyModeChanged(int modeSelection){
        if(listener != null){
            listener.onModeChanged(modeSelection);
        }
    }

    /**
     * Shows the name with a leading space when mode is below a positive modeCount, else OFF-; the
     * default mode 1 with one name shows OFF-.
     */
    private void updateModeText(){
        String modeTip;
        if(mode < modeCount && modeCount>0){
            modeTip = modeNames.get(mode);
            modeText.setText(" "+modeTip);

        } else {
            modeText.setText("OFF-");
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The picker saves its colour to shared preferences, and commit() saves the mode before
        // dismiss returns.
        ColorPickerPreferenceManager.getInstance(getContext()).saveColorPickerData(colorPickerView);

        SharedPreferences.Editor editor=preferences.edit();

        // The constructor reads this key, so the next dialog with the same prefix starts on this
        // mode.
        editor.putInt("MODE_SELECTION",mode);
        editor.commit();

    }

    public int getMode() {
        return mode;
    }

    public int getColor() {
        return selectedColor;
    }


    @Override
    public void show() {
        super.show();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        int width = point.x;
        int height = point.y;

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        // Portrait 1080x1920 gives a 1026x1152 window; landscape 1920x1080 gives 1344x1026.
        if (height > width) {
            params.width = (int) (width * 0.95);
            params.height = (int) (height * 0.6);
        } else {
            params.width = (int)(width * 0.7);
            params.height = (int)(height * 0.95);
        }
        window.setAttributes(params);

    }
    //refresh
    public void refresh() {
        // Leaves the title text colour as last set.
        titleLayout.setBackgroundColor(selectedColor);
        updateModeText();
    }

    //setMode
    public void setMode(int modeSelection){
        // Redraws the text but does not notify the listener.
        mode = modeSelection;
        updateModeText();
    }

    //setModes
    public void setModes(String[] modes) {
        // Arrays.asList wraps the array without copying, so later writes to modes change the
        // names. The shown text changes only on the next updateModeText call, and mode is not
        // clamped to the new count.
        modeNames = Arrays.asList(modes);
        modeCount = modeNames.size();
    }

    //setListener
    public void setListener(ColorSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * onModeChanged gets the new index after each button release; onColorChanged gets the colour
     * int.
     */
    public interface ColorSelectionListener{
        void onColorChanged(int color);
        void onModeChanged(int mode);
    }
}
