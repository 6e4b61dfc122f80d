/*
 * Keeps four video and speed settings in the "VIDEO_SETTINGS" preferences and mirrors them in one
 * inflated view. The constructor loads each value into its widget before attaching the listeners,
 * so loading fires no callback. Each later user change is saved with apply and then passed to the
 * optional SettingsListener. Because loading is silent, a caller sets the listener and then calls
 * create to push the kept rotation, mirror and fill once. Speed reaches the listener only when the
 * bar moves.
 */
package settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnelix.suhayl.Belnelix.R;

/**
 * The video and speed settings of the Wi-Fi cars: speed in percent, video rotation, mirror and
 * fill. The screen builds it anew on each opening, so it keeps the values itself.
 */
public class SettingsDialog {
    /**
     * Each callback gets the value that was just saved, so a listener that reads the preferences
     * sees the same value.
     */
    public interface SettingsListener {
        void onSpeedChanged(int speed);

        void onRotationChanged(int degrees);

        void onMirrorChanged(boolean mirrored);

        void onCenterCropChanged(boolean enabled);
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final View view;
    private final SeekBar speedBar;
    private final TextView speedText;
    private final TextView rotationText;
    private final CompoundButton mirrorSwitch;
    private final CompoundButton cropSwitch;
    /**
     * Null until setListener is called; every change handler checks it, so changes made before
     * then are saved but reported to nobody.
     */
    private SettingsListener listener;
    /**
     * 0 clamps nothing, since the bar's progress never goes below 0.
     */
    private int minSpeed = 0;
    private int rotation;

    public SettingsDialog(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("VIDEO_SETTINGS", Context.MODE_PRIVATE);
        view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_video_settings, null);
        speedBar = view.findViewById(R.id.seekBar_Speed);
        speedText = view.findViewById(R.id.textView_Speed);
        rotationText = view.findViewById(R.id.textView_Rotation);
        mirrorSwitch = view.findViewById(R.id.switch_Mirror);
        cropSwitch = view.findViewById(R.id.switch_CenterCrop);
        speedBar.setMax(100);
        // The bar's range is 0..100, and a missing SPEED means full speed, 100. The value is set
        // before the seek listener exists, so it is neither clamped to minSpeed nor reported.
        speedBar.setProgress(prefs.getInt("SPEED", 100));
        speedText.setText(context.getString(R.string.move_speed) + " : " + speedBar.getProgress() + "%");
        rotation = prefs.getInt("ROTATION", 0);
        rotationText.setText(rotation + "°");
        mirrorSwitch.setChecked(prefs.getBoolean("MIRROR", false));
        cropSwitch.setChecked(prefs.getBoolean("CENTER_CROP", false));
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Clamping re-enters this method: with minSpeed 20, a drag to 5 sets the bar to
                // 20. That nested call saves and reports 20, while this call returns without
                // saving 5.
                if (progress < minSpeed) {
                    seekBar.setProgress(minSpeed);
                    return;
                }
                speedText.setText(context.getString(R.string.move_speed) + " : " + progress + "%");
                prefs.edit().putInt("SPEED", progress).apply();
                if (listener != null) {
                    listener.onSpeedChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        view.findViewById(R.id.button_Rotate).setOnClickListener(v -> {
            // Steps a quarter turn and wraps: 0, 90, 180, 270, then 0 again.
            rotation = (rotation + 90) % 360;
            rotationText.setText(rotation + "°");
            prefs.edit().putInt("ROTATION", rotation).apply();
            if (listener != null) {
                listener.onRotationChanged(rotation);
            }
        });
        mirrorSwitch.setOnCheckedChangeListener((button, checked) -> {
            prefs.edit().putBoolean("MIRROR", checked).apply();
            if (listener != null) {
                listener.onMirrorChanged(checked);
            }
        });
        cropSwitch.setOnCheckedChangeListener((button, checked) -> {
            prefs.edit().putBoolean("CENTER_CROP", checked).apply();
            if (listener != null) {
                listener.onCenterCropChanged(checked);
            }
        });
    }

    public SeekBar getSpeedSeekBar() {
        return speedBar;
    }

    /** The lowest speed the bar allows, for systems whose SeekBar has no minimum of its own. */
    public void setMinSpeed(int speed) {
        // Only moves the floor; a current progress already below it stays until the bar next
        // changes.
        minSpeed = speed;
    }

    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    /** Hands the kept rotation, mirror and fill to the listener, so the screen shows them. */
    public void create() {
        // Does nothing without a listener, so setListener must be called first.
        if (listener != null) {
            listener.onRotationChanged(rotation);
            listener.onMirrorChanged(mirrorSwitch.isChecked());
            listener.onCenterCropChanged(cropSwitch.isChecked());
        }
    }

    public AlertDialog show() {
        // Each call builds a new dialog around the same view, so the widgets keep their state
        // between openings of this object.
        return new AlertDialog.Builder(context).setTitle(R.string.setting).setView(view).show();
    }
}
