/*
 * Shows an animated preview of one face mode at a time, with previous/next buttons to step through
 * the modes and a callback that reports each change. The constructors must run loadModeNames,
 * setFaceSet and initFromContext in that order: the names must exist before the active set is
 * chosen, and that set must be fixed before initViews reads modeNames, modeCount and faceModeIds.
 * changeFace is the single place that tears down the previous animation and builds the next one
 * across three stacked image layers. selectedIndex is restored from and saved to preferences keyed
 * by the context's class name, and show() sizes the window and reports the restored mode.
 */
package app.ui.expression;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.DisplayUtils;

import com.belnelix.suhayl.Belnelix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog for selecting facial expressions
 */
public class FacePickerDialog extends AlertDialog.Builder {

    // Face mode constants
    private final int faceNone = 0;
    /**
     * Mode IDs 0 to 7 form the standard face set, and 8 to 13 are mouth modes for the expression
     * set; 0 and 7 appear in both sets.
     */
    private final int faceDizzy = 1;
    private final int faceCry = 2;
    private final int faceHappy = 3;
    private final int faceRight = 4;
    private final int faceLeft = 5;
    private final int faceBlink = 6;
    private final int faceRandom = 7;

    // Mouth mode constants
    private final int faceSmile = 8;
    private final int facePlayful = 9;
    private final int faceAngry = 10;
    private final int faceSad = 11;
    private final int faceSurprised = 12;
    private final int faceGrin = 13;

    // UI Components
    private TextView modeLabel;
    private TextView titleView;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageView alphaLayer;
    private ImageView backgroundLayer;
    private ImageView translateLayer;
    private ImageView refreshButton;

    // Data members
    private AlertDialog dialog;
    /**
     * Holds the class-name part of context.toString() and prefixes the preferences file name.
     */
    private String tag = "";
    private Context context;
    private Animatable animatable;
    private ObjectAnimator blinkAnimator;
    private AnimatorSet animatorSet;

    /**
     * Both arrays are filled by loadModeNames; for set type 1, setFaceSet points modeNames at
     * expressionNames.
     */
    private String[] expressionNames;
    private String[] modeNames;

    // Animation counter
    int animationCount = 0;

    /**
     * Position within the active set, not a mode ID; getFaceModeId turns it into an ID.
     */
    private int selectedIndex = 0;
    private int pendingIndex = 0;
    private int modeCount = 0;
    private int setType = 0;
    private int nameCount = 0;

    /**
     * Maps a position to a mode ID. For set type 1, setFaceSet replaces it with expressionModeIds.
     */
    private int[] faceModeIds = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Same order as the expression names, so position 3 (angry) maps to ID 10.
     */
    private int[] expressionModeIds = {0, 8, 9, 10, 11, 12, 13, 7};

    private List<String> nameList = new ArrayList<>();
    /**
     * Copy of the active ID array, used by notifyModeChanged to turn a mode ID back into its
     * position.
     */
    private List<Integer> modeIds = new ArrayList<>();

    /**
     * Stays null until setOnModeChangedListener is called, which can only happen after
     * construction.
     */
    private OnModeChangedListener listener;

    /**
     * Interface for listening to mode changes
     */
    public interface OnModeChangedListener {
        /**
         * Receives the position of the mode in the active set, not its mode ID.
         */
        void onModeChanged(int mode);
    }

    /**
     * @param context current application context
     */
    public FacePickerDialog(Context context) {
        // Names must load first, because setFaceSet reads their lengths.
        super(context);
        loadModeNames(context);
        setFaceSet(0);
        initFromContext(context);
    }

    /**
     * @param context current application context
     * @param type    set type (0: standard, 1: expression)
     */
    public FacePickerDialog(Context context, int type) {
        // Any type other than 0 or 1 leaves modeCount at 0, so the label reads "OFF-" and the
        // navigation buttons never move past position 0.
        super(context);
        loadModeNames(context);
        setFaceSet(type);
        initFromContext(context);
    }

    /**
     * Updates the face based on the provided ID
     *
     * @param faceId face mode ID to display
     */
    private void changeFace(int faceId) {
        // Reports the change first, so the listener hears about it before the layers are rebuilt.
        Log.e("FDG", "changeFace: " + faceId);
        notifyModeChanged(faceId);

        // Hide all layers initially
        alphaLayer.setVisibility(View.GONE);
        backgroundLayer.setVisibility(View.GONE);
        translateLayer.setVisibility(View.GONE);

        // Stop any running animations
        if (null != animatable) {
            animatable.stop();
        }

        // Restores full opacity over 100 ms, so a blink cancelled mid-fade does not leave the next
        // mode dim.
        if (null != blinkAnimator && blinkAnimator.isRunning()) {
            blinkAnimator.cancel();
            alphaLayer.animate().alpha(1).setDuration(100).start();
            blinkAnimator = null;
        }

        if (null != animatorSet) {
            Log.e("FDG", "changeFace:  animatorSet.cancel");
            // Cancel runs while the loop listener is still attached. Its cancel callback sets the
            // flag and hides the layer, so the end callback that follows returns instead of
            // restarting. Only then are the listeners removed.
            animatorSet.cancel();
            animatorSet.removeAllListeners();
            animatorSet = null;
        }

        // Hide refresh button if not in random mode
        if (faceId != faceRandom) {
            if (refreshButton.getVisibility() == View.VISIBLE) {
                refreshButton.setVisibility(View.GONE);
            }
        }

        // Set up visibility for the face elements based on the mode
        switch (faceId) {
            case faceBlink:
            case faceAngry:
            case faceSurprised:
            case faceGrin:
                alphaLayer.setVisibility(View.VISIBLE);
                backgroundLayer.setVisibility(View.VISIBLE);
                break;
            case facePlayful:
                translateLayer.setVisibility(View.VISIBLE);
                backgroundLayer.setVisibility(View.VISIBLE);
                break;
            case faceNone:
            case faceDizzy:
            case faceCry:
            case faceHappy:
            case faceRight:
            case faceLeft:
            case faceRandom:
            case faceSmile:
            case faceSad:
                alphaLayer.setVisibility(View.VISIBLE);
                break;
        }

        // Set images for each face mode
        switch (faceId) {
            case faceDizzy:
                alphaLayer.setImageResource(R.drawable.anim_dizzy_1);
                break;
            case faceCry:
                alphaLayer.setImageResource(R.drawable.anim_cry_1);
                break;
            case faceHappy:
                alphaLayer.setImageResource(R.drawable.anim_happy_1);
                break;
            case faceRight:
                alphaLayer.setImageResource(R.drawable.anim_windmill_right_1);
                break;
            case faceLeft:
                alphaLayer.setImageResource(R.drawable.anim_windmill_left_1);
                break;
            case faceSmile:
                alphaLayer.setImageResource(R.drawable.anim_mouth_smile_1);
                break;
            case faceAngry:
                backgroundLayer.setImageResource(R.drawable.ic_mouth_angry_1);
                alphaLayer.setImageResource(R.drawable.anim_mouth_angry_1);
                break;
            case faceSad:
                alphaLayer.setImageResource(R.drawable.anim_mouth_sad_1);
                break;
            case faceGrin:
                backgroundLayer.setImageResource(R.drawable.ic_mouth_grin_1);
                alphaLayer.setImageResource(R.drawable.anim_mouth_grin_1);
                break;
            case faceSurprised:
                backgroundLayer.setImageResource(R.drawable.ic_mouth_surprised_1);
                alphaLayer.setImageResource(R.drawable.anim_mouth_surprised_1);
                break;
            case faceNone:
                alphaLayer.setImageResource(R.drawable.ic_face_none_1);
                break;
            case faceRandom:
                alphaLayer.setImageResource(R.drawable.anim_random_1);
                refreshButton.setVisibility(View.VISIBLE);
                break;
            case facePlayful:
                translateLayer.setImageResource(R.drawable.anim_mouth_playful_1);
                backgroundLayer.setImageResource(R.drawable.ic_mouth_playful_1);

                // Offsets are converted from dp to pixels, so the mouth travels the same visual
                // distance on any screen density.
                float y = DisplayUtils.dpToPx(context, 25);
                float x = DisplayUtils.dpToPx(context, 38);

                // Four moves trace a rectangle: right 38 dp, down 25 dp, back left, back up, which
                // ends at the start point.
                ObjectAnimator translateRight = ObjectAnimator.ofFloat(translateLayer, "translationX", 0, x);
                ObjectAnimator translateDown = ObjectAnimator.ofFloat(translateLayer, "translationY", 0, y);
                ObjectAnimator translateLeft = ObjectAnimator.ofFloat(translateLayer, "translationX", x, 0);
                ObjectAnimator translateUp = ObjectAnimator.ofFloat(translateLayer, "translationY", y, 0);

                animatorSet = new AnimatorSet();
                animatorSet.playSequentially(translateRight, translateDown, translateLeft, translateUp);
                // On an AnimatorSet, setDuration applies to each child, so each move takes 500 ms
                // and one loop takes 2000 ms.
                animatorSet.setDuration(500);
                animatorSet.start();
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    // Set by the cancel callback because cancel is followed by an end callback;
                    // without the flag, that end callback would restart the loop.
                    boolean cancelled = false;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        Log.e("FDG", "onAnimationCancel: ");
                        cancelled = true;
                        translateLayer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // animationCount only counts completed loops for this log line.
                        Log.e("FDG", "onAnimationEnd:  " + animationCount++);
                        if (cancelled) {
                            return;
                        }
                        // Restarting from the end callback makes the sequence loop until
                        // changeFace or dismissal cancels it.
                        animatorSet.start();
                    }
                });
                break;
            case faceBlink:
                alphaLayer.setImageResource(R.drawable.ic_blink_eyes_black_1);
                // The keyframes are spread evenly, 400 ms apart over 2000 ms: the eyes stay open
                // for 400 ms and then blink twice. REVERSE with INFINITE replays the pattern
                // backwards and forwards until it is cancelled.
                blinkAnimator = ObjectAnimator.ofFloat(alphaLayer, "alpha",
                        1, 1, 0, 1, 0, 1);
                blinkAnimator.setDuration(2000);
                blinkAnimator.setRepeatMode(ObjectAnimator.REVERSE);
                blinkAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                blinkAnimator.start();
                break;
        }

        // Start animation for appropriate face modes
        switch (faceId) {
            case faceDizzy:
            case faceCry:
            case faceHappy:
            case faceRight:
            case faceLeft:
            case faceSmile:
            case faceAngry:
            case faceSad:
            case faceSurprised:
            case faceGrin:
            case faceRandom:
                // Start animation
                animatable = (Animatable) alphaLayer.getDrawable();
                if (animatable instanceof Animatable) {
                    animatable.start();
                }
                break;
        }
    }

    /**
     * Creates and configures the UI views for the dialog
     */
    private void initViews() {
        // Inflated without a parent, then attached through setView once the initial face has been
        // applied.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_face_expression, null);

        titleView = root.findViewById(R.id.text_ColorPickerTitle);
        modeLabel = root.findViewById(R.id.textView_LedPlayMode);
        previousButton = root.findViewById(R.id.imgBtn_Previous_Mode);
        nextButton = root.findViewById(R.id.imgBtn_Next_Mode);
        alphaLayer = root.findViewById(R.id.imageView_AlphaLayer);
        backgroundLayer = root.findViewById(R.id.imageView_BackgroundLayer);
        translateLayer = root.findViewById(R.id.imageView_TranslateLayer);

        refreshButton = root.findViewById(R.id.imageButton_Refresh);

        titleView.setText(R.string.face_expression);

        // Starts hidden and appears only when changeFace selects random.
        refreshButton.setVisibility(View.GONE);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visible only in random mode, which is position 7 in both sets and also ID 7, so
                // the listener receives 7 again and can pick a new random face.
                notifyModeChanged(selectedIndex);

                // A 500 ms spin with a fade-in, given as feedback for each tap.
                ObjectAnimator rotate = ObjectAnimator.ofFloat(refreshButton, "rotation", 0, 360);
                ObjectAnimator fade = ObjectAnimator.ofFloat(refreshButton, "alpha", .1f, 1f);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(500);
                animatorSet.play(rotate).with(fade);
                animatorSet.start();
            }
        });

        // Shows the restored selection straight away. The listener is still null at this point, so
        // the notification sent inside changeFace reaches no one.
        updateModeLabel();
        changeFace(getFaceModeId(selectedIndex));
        setView(root);

        // Set up touch listeners for the navigation buttons
        previousButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down dims the button to 20% opacity, and up restores it and performs the step.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(.2f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    v.setAlpha(1f);

                    // Wraps backwards: with 8 modes, stepping back from position 0 gives -1, which
                    // becomes 7.
                    if (--selectedIndex <= -1) {
                        selectedIndex = modeCount - 1;
                    }

                    updateModeLabel();
                    changeFace(getFaceModeId(selectedIndex));
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });

        nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(.2f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    v.setAlpha(1f);

                    // Wraps forwards: with 8 modes, stepping on from position 7 gives 8, which
                    // becomes 0.
                    if (++selectedIndex >= modeCount) {
                        selectedIndex = 0;
                    }

                    updateModeLabel();
                    changeFace(getFaceModeId(selectedIndex));
                }
                return false;
            }
        });
    }

    /**
     * Gets the mode ID for the specified index
     *
     * @param i index of the mode
     * @return the mode ID
     */
    private int getFaceModeId(int i) {
        Log.e("FDG", "getFaceModeId: " + i + " " + faceModeIds.length);
        // A position beyond the array falls back to mode 0 (none).
        return i < faceModeIds.length ? faceModeIds[i] : 0;
    }

    /**
     * Initializes from the provided context
     *
     * @param context the application context
     */
    private void initFromContext(Context context) {
        this.context = context;

        // A toString of the form "pkg.MainActivity@1a2b" yields "MainActivity". It needs an '@'
        // after the last '.', or substring throws.
        tag = context.toString();
        // Extract class name from the context toString
        tag = tag.substring(tag.lastIndexOf(".") + 1, tag.indexOf("@"));
        nameCount = nameList.size();

        // The file is named per context class, so each screen that opens the dialog keeps its own
        // selection.
        final SharedPreferences prefs = context.getSharedPreferences(tag + "-FacePicker", Context.MODE_PRIVATE);
        // Must be read before initViews, which shows the face at this position.
        selectedIndex = prefs.getInt("FACE_SELECTION", 0);

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // commit writes synchronously, so the selection is stored before the dismiss
                // handling finishes.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("FACE_SELECTION", selectedIndex);
                editor.commit();
                // The blink and playful loops run until cancelled, so they end with the dialog.
                if (null != blinkAnimator) {
                    blinkAnimator.cancel();
                }
                if (null != animatorSet) {
                    animatorSet.cancel();
                }
            }
        });

        initViews();
    }

    /**
     * Notifies listeners of mode changes
     *
     * @param id the new mode ID
     */
    private void notifyModeChanged(int id) {
        Log.d("FDG", "notifyModeChanged: " + id);

        // IDs not in the active set report position 0. For example, ID 10 in the expression set is
        // found at position 3.
        int modeIndex = 0;
        if (modeIds.contains(id)) {
            modeIndex = modeIds.indexOf(id);
        }

        if (listener != null) {
            listener.onModeChanged(modeIndex);
        }
    }

    /**
     * Updates the mode label with the currently selected mode
     */
    private void updateModeLabel() {
        // With no modes at all, the label falls back to "OFF-".
        if (selectedIndex <= modeCount && modeCount > 0) {
            String modeName = modeNames[selectedIndex];
            // The leading space separates the name from the text before it in the layout.
            modeLabel.setText(" " + modeName);
        } else {
            modeLabel.setText("OFF-");
        }
    }

    /**
     * Sets the face set type and initializes the mode names and IDs
     *
     * @param type 0 for standard modes, 1 for expression modes
     */
    private void setFaceSet(int type) {
        setType = type;

        switch (setType) {
            case 0:
                // Both sets hold 8 names, so modeCount is 8 for either type.
                modeCount = modeNames.length;
                break;
            case 1:
                modeCount = expressionNames.length;
                // Both arrays are replaced, so later lookups through modeNames and faceModeIds
                // use the expression set.
                modeNames = expressionNames;
                faceModeIds = expressionModeIds;
                break;
        }

        // Fills the reverse-lookup list from whichever ID array is active after the switch above.
        for (int id : faceModeIds) {
            modeIds.add(id);
        }
    }

    /**
     * Loads mode names from resources
     *
     * @param context application context for resource access
     */
    void loadModeNames(Context context) {
        // The order of these names must match faceModeIds, since a single position indexes both.
        modeNames = new String[]{
                context.getString(R.string.string_none),
                context.getString(R.string.string_dizzy),
                context.getString(R.string.string_cry),
                context.getString(R.string.string_happy),
                context.getString(R.string.string_right),
                context.getString(R.string.string_left),
                context.getString(R.string.string_blink),
                context.getString(R.string.string_random)
        };

        // Must match expressionModeIds position by position, including none first and random last.
        expressionNames = new String[]{
                context.getString(R.string.string_none),
                context.getString(R.string.string_smile),
                context.getString(R.string.string_playful),
                context.getString(R.string.string_angry),
                context.getString(R.string.string_sad),
                context.getString(R.string.string_surprised),
                context.getString(R.string.string_grin),
                context.getString(R.string.string_random)
        };
    }

    /**
     * Shows the dialog with appropriate sizing
     *
     * @return the created dialog
     */
    @Override
    public AlertDialog show() {
        // super.show() creates the window, so its size can only be changed after this call.
        dialog = super.show();

        // Get screen dimensions
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);

        int width = size.x;
        int height = size.y;

        // Set dialog dimensions based on screen size and orientation
        Window window = dialog.getWindow();
        WindowManager.LayoutParams p = window.getAttributes();

        // Portrait takes 95% of the width and 60% of the height. For example, a 1080 x 2340 screen
        // gives 1026 x 1404. Landscape takes 70% of the width and 95% of the height.
        if (height > width) {
            p.width = (int) (width * 0.95);
            p.height = (int) (height * 0.6);
        } else {
            p.width = (int) (width * 0.7);
            p.height = (int) (height * 0.95);
        }

        // After the window is sized, the restored mode is reported once more, because the report
        // made during construction ran before any listener could be set.
        window.setAttributes(p);

        // Initialize with current selected mode
        notifyModeChanged(getFaceModeId(selectedIndex));

        return dialog;
    }

    /**
     * Sets the listener for mode changes
     *
     * @param listener the listener to notify of changes
     */
    public void setOnModeChangedListener(OnModeChangedListener listener) {
        // Only one listener is kept; a later call replaces the earlier one.
        this.listener = listener;
    }
}
