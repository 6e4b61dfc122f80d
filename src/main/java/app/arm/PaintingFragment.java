/*
 * Lets the user sketch on a drawing surface, load a picture, or both, then turns the result into
 * robot-arm move commands. A button chain runs in an order that setButtonsForStep enforces.
 * applyCanny composes the drawing and the loaded bitmap into resultMat, applyGrayscale turns that
 * into grayMat, applyBinaryThreshold into binaryMat, and findContours fills contours, each step
 * reading the Mat the previous one left in a field. The gcode button then walks either those
 * contours or the freehand strokes of the drawing surface, maps each point through mapToCanvas and
 * sends the formatted commands as one script through the activity's robot controller. Settings are
 * read from preferences before the views are bound and written back when the view is destroyed.
 */
package app.arm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.DisplayUtils;
import app.util.ToastUtils;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.PiRobotArm.ArmPaintingSurfaceView;
import com.belnelix.suhayl.belnelix.PiRobotArm.PiRobotArmActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;


import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class PaintingFragment extends Fragment {
    //region parameter
    /**
     * 灰度化，二值化，Canny边缘检测中间步骤产生的图片
     */
    Mat sourceMat, resizedMat, resultMat, grayMat, binaryMat, contourMat, hierarchyMat, contourCanvas;
    /**
     * 轮廓坐标
     */
    List<MatOfPoint> contours;
    /**
     * 用户选择的图片
     */
    private Bitmap loadedBitmap;
    /**
     * Each of these buttons gets a ButtonClickListener in bindViews, which dispatches on the view
     * id.
     */
    private Button undoButton, redoButton, clearButton, deleteButton, paintingShowButton, loadButton, grayButton, binaryButton, cannyButton, contourButton, settingButton, gcodeButton;
    /**
     * previewImage shows the raw loaded bitmap; resultImage shows whatever Mat the last pipeline
     * step passed to showMat.
     */
    private ImageView previewImage, resultImage;
    /**
     * 画布
     */
    private ArmPaintingSurfaceView paintingView;
    /**
     * 图片模式选择
     */
    private RadioGroup imgModeGroup;
    /**
     * 图片模式单选按钮
     */
    private RadioButton imgMode1Button, imgMode2Button, imgMode3Button;
    /**
     * 设置面板
     */
    AlertDialog.Builder settingsBuilder;
    /**
     * Assigned by showSettingsDialog from a builder that the settings button rebuilds on every
     * press, so the dialog's controls start from the current field values.
     */
    AlertDialog settingsDialog;
    /**
     * 进度条面板
     */
    ArmProgressDialog progressDialog;
    /**
     * view宽高
     */
    private int viewWidth = 0, viewHeight = 0;
    /**
     * View to canvas
     */
    private double scale, scaledWidth, offsetX;
    /**
     * 0:自适应，1:固定阈值
     */
    private final int methodAdaptive = 0, methodFixed = 1;
    /**
     * Default binary Threshold
     */
    private final int defaultThreshold = 50;
    /**
     * 二值化方法（自适应或固定阈值）、阈值和画笔粗细
     */
    private int binaryMethod = methodAdaptive, binaryThreshold = defaultThreshold, brushThickness = 1;
    /**
     * true:按轮廓，false:按路径
     */
    private boolean drawingContour = true;
    /**
     * 选中的图片模式按钮id
     */
    private int imgMode = 0;
    /**
     * Preference keys shared by loadPreferences and onDestroyView; the other three keys are
     * written inline in both places and must stay identical there.
     */
    private final String keyBinaryMethod = "KEY_BINARY_METHOD", keyBinaryThreshold = "KEY_BINARY_THRESHOLD";
    /**
     * Taken from getContext() in onCreateView; the helpers that inflate views, read preferences or
     * show toasts use it, so they cannot run before the view is created.
     */
    private Context context;
    //endregion

    public PaintingFragment() {
    }

    /**
     * Plain factory; the fragment takes no arguments, and its settings come from preferences and
     * the layout.
     */
    public static PaintingFragment newInstance() {
        return new PaintingFragment();
    }

    //region custom method
    public static Bitmap scaleBitmap(Bitmap srcBitmap, int newWidth, int newHeight) {
        // The x and y factors are independent, so the aspect ratio is not kept: a 200x100 source
        // asked for 100x100 gets factors 0.5 and 1.0. createBitmap applies the matrix to the whole
        // source with filtering.
        float scaleWidth = (float) newWidth / srcBitmap.getWidth();
        float scaleHeight = (float) newHeight / srcBitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
    }

    public static Bitmap letterboxBitmap(Bitmap srcBitmap, int newWidth, int newHeight) {
        // 创建一个新的位图，用于存储填充后的结果
        Bitmap paddedBitmap = Bitmap.createBitmap(newWidth, newHeight, srcBitmap.getConfig());

        // 创建画布并绘制原始位图
        Canvas canvas = new Canvas(paddedBitmap);
        // 创建一个白色背景
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // 用白色填充整个画布
        canvas.drawRect(0, 0, newWidth, newHeight, paint);
        // 计算原始位图的居中位置
        int left = (newWidth - srcBitmap.getWidth()) / 2;
        // Integer halving centres the source, and an odd margin puts the extra pixel on the right
        // or bottom. Example: a 98x98 source in a 100x100 target gets left = top = 1, a one-pixel
        // white frame. A source larger than the target gives a negative offset and is cropped on
        // both sides.
        int top = (newHeight - srcBitmap.getHeight()) / 2;
        // 将原始位图绘制在白色背景上
        canvas.drawBitmap(srcBitmap, left, top, null);
        // 返回填充后的位图
        return paddedBitmap;
    }

    /**
     * 从Picture选一张图片
     * open image picker to select a image
     */
    private void openImagePicker() {
        //利用隐式Intent，设置图片类型
        Intent intent = new Intent();
        // Accepts any image MIME type; the answer arrives asynchronously in onActivityResult,
        // which handles every result the same way regardless of the request code 1 used here.
        intent.setType("image/*");//选择图片
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 1);
    }

    /**
     * 从预览到图像长宽比
     * scale from preview image size to canvas size
     */
    void updateScale() {
        // Maps the view height onto 120 canvas units and centres x on zero. Example: a 900x600
        // view gives scale 0.2, scaledWidth 180 and offsetX -90, so x runs from -90 to 90. The
        // layout listener in bindViews recomputes this whenever the painting view is laid out.
        scale = 120.0 / viewHeight;
        scaledWidth = scale * viewWidth;
        offsetX = -scaledWidth / 2f;
    }

    /**
     * Map a vec2 from image to canvas size
     */
    org.opencv.core.Point mapToCanvas(org.opencv.core.Point vec) {
        // Flips y, because image rows grow downward, and lifts the result by 100. With the 900x600
        // example, (0, 0) maps to (-90, 220) and (900, 600) to (90, 100), before ArmConfig.clamp
        // is applied to each coordinate. The formula uses viewWidth and viewHeight, so input
        // points are expected in the pixel frame of the painting view.
        return new org.opencv.core.Point(ArmConfig.clamp((float) (scale * vec.x + offsetX)), ArmConfig.clamp((float) ((viewHeight - vec.y) * scale + 100.0)));
    }

    /**
     * 显示进度条
     */
    void showProgressDialog() {
        // A new dialog each time; setContourProgress and setPointProgress report into whichever
        // instance this field holds.
        progressDialog = new ArmProgressDialog(context);
        progressDialog.show();
    }

    /**
     * 初始化设置面板
     * build Settings Dialog
     */
    void buildSettingsDialog() {
        // Fresh title and body views are inflated on each call, and the listeners below close over
        // these local views, so each build has its own set.
        View titleView = LayoutInflater.from(context).inflate(R.layout.layout_dialog_list_title, null);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_dialog_arm_binary_settings, null);

        settingsBuilder = new AlertDialog.Builder(context);
        settingsBuilder.setCustomTitle(titleView);

        LinearLayout linearLayout_headTitle = titleView.findViewById(R.id.linearLayout_headTitle);
        TextView tv_headTitle = titleView.findViewById(R.id.textView_headTitle);

        linearLayout_headTitle.setBackgroundColor(getResources().getColor(R.color.crimson));
        tv_headTitle.setText("Setting");

        settingsBuilder.setView(dialogView);

        TextView brushThicknessTextView = dialogView.findViewById(R.id.textView_brushThickness);
        ImageView brushThicknessImageView = dialogView.findViewById(R.id.imageView_brushThickness);
        SeekBar brushThicknessSeekBar = dialogView.findViewById(R.id.seekBar_brushThickness);

        Switch trackingSwitch = dialogView.findViewById(R.id.switch_paintingTracking);
        TextView paintingTrackingTextView = dialogView.findViewById(R.id.textView_paintingTracking);

        Switch binaryMethodSwitch = dialogView.findViewById(R.id.switch_binaryMethod);
        TextView binaryMethodTextView = dialogView.findViewById(R.id.textView_binaryMethod);

        LinearLayout binarySeekBarLayout = dialogView.findViewById(R.id.linearLayout_binary);

        TextView binaryTextView = dialogView.findViewById(R.id.textView_binary);
        SeekBar binarySeekBar = dialogView.findViewById(R.id.seekBar_binary);

        // One class serves both switches by view id and writes the fragment fields directly, so a
        // change takes effect immediately.
        class SwitchListener implements CompoundButton.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()) {
                    case R.id.switch_binaryMethod:
                        if (isChecked) {
                            binaryMethod = methodFixed;
                            binaryMethodTextView.setText(R.string.fixed_threshold);
                            binarySeekBarLayout.setVisibility(View.VISIBLE);
                        } else {
                            binaryMethod = methodAdaptive;
                            binaryMethodTextView.setText(R.string.adaptive_threshold);
                            binarySeekBarLayout.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.switch_paintingTracking:
                        // This runs before drawingContour changes. The onImgModeChanged call
                        // reached through imgMode1Button.setChecked still sees the old flag, but
                        // setTrackingMode ends with step 4 either way.
                        setTrackingMode(isChecked);
                        if (isChecked) {
                            drawingContour = false;
                            paintingTrackingTextView.setText(R.string.drawing_trajectories);
                        } else {
                            drawingContour = true;
                            paintingTrackingTextView.setText(R.string.drawing_contour);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        binaryMethodSwitch.setOnCheckedChangeListener(new SwitchListener());
        trackingSwitch.setOnCheckedChangeListener(new SwitchListener());

        // Handles both bars by id; progress is used directly as the threshold, or as a brush
        // thickness in dp.
        class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                switch (seekBar.getId()) {
                    case R.id.seekBar_binary:
                        binaryThreshold = progress;
                        binaryTextView.setText("" + progress);
                        break;
                    case R.id.seekBar_brushThickness:
                        brushThicknessTextView.setText("" + progress);
                        ViewGroup.LayoutParams layoutParams = brushThicknessImageView.getLayoutParams();
                        // The preview dot is resized to match the thickness: progress 4 becomes a
                        // square 4 dp on each side, and the same dp value, converted to pixels,
                        // goes to the painting view.
                        layoutParams.width = layoutParams.height = DisplayUtils.dpToPx(context, progress);
                        brushThicknessImageView.setLayoutParams(layoutParams);

                        brushThickness = progress;
                        paintingView.setBrushThickness(DisplayUtils.dpToPx(context, brushThickness));
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        }

        binarySeekBar.setOnSeekBarChangeListener(new SeekBarListener());
        brushThicknessSeekBar.setOnSeekBarChangeListener(new SeekBarListener());

        // 设定控件状态
        if (binaryMethod == methodAdaptive)
            binaryMethodSwitch.setChecked(false);
        else
            binaryMethodSwitch.setChecked(true);
        // The listeners are attached before these calls, so setChecked and setProgress report any
        // value that differs from the control's initial state. That fills in the labels and
        // seek-bar visibility and, when drawingContour is false, applies the whole tracking mode,
        // including on the first build from onCreateView.
        binarySeekBar.setProgress(binaryThreshold);

        trackingSwitch.setChecked(!drawingContour);

        brushThicknessSeekBar.setProgress(brushThickness);

        // The OK button only dismisses; the listeners have already written each setting to its
        // field.
        settingsBuilder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    void showSettingsDialog() {
        // Uses the builder that buildSettingsDialog prepared; the settings button always rebuilds
        // it first.
        settingsDialog = settingsBuilder.show();
    }

    /**
     * 绑定控件和设定Action
     * bind and set ImgModeClickListener Button OnClickListener
     */
    void bindViews(View rootView) {
        // Must run after loadPreferences, since the loaded brushThickness and imgMode are applied
        // at the end.
        imgModeGroup = rootView.findViewById(R.id.radioGroup_imgMode);
        imgMode1Button = rootView.findViewById(R.id.radioButton_imgMode1);
        imgMode2Button = rootView.findViewById(R.id.radioButton_imgMode2);
        imgMode3Button = rootView.findViewById(R.id.radioButton_imgMode3);
        previewImage = rootView.findViewById(R.id.imageView_preview);
        resultImage = rootView.findViewById(R.id.imageView_result);
        paintingView = rootView.findViewById(R.id.surfaceView_Painting);
        undoButton = rootView.findViewById(R.id.button_undo);
        redoButton = rootView.findViewById(R.id.button_redo);
        clearButton = rootView.findViewById(R.id.button_clear);
        deleteButton = rootView.findViewById(R.id.button_delete);
        paintingShowButton = rootView.findViewById(R.id.button_paintingShow);
        loadButton = rootView.findViewById(R.id.button_load);
        grayButton = rootView.findViewById(R.id.button_gray);
        binaryButton = rootView.findViewById(R.id.button_binary);
        cannyButton = rootView.findViewById(R.id.button_canny);
        contourButton = rootView.findViewById(R.id.button_contour);
        settingButton = rootView.findViewById(R.id.button_setting);
        gcodeButton = rootView.findViewById(R.id.button_gcode);

        // ButtonClickListener has no fields, so these separate instances behave the same as one
        // shared instance would.
        undoButton.setOnClickListener(new ButtonClickListener());
        redoButton.setOnClickListener(new ButtonClickListener());
        clearButton.setOnClickListener(new ButtonClickListener());
        deleteButton.setOnClickListener(new ButtonClickListener());
        paintingShowButton.setOnClickListener(new ButtonClickListener());
        loadButton.setOnClickListener(new ButtonClickListener());
        grayButton.setOnClickListener(new ButtonClickListener());
        binaryButton.setOnClickListener(new ButtonClickListener());
        cannyButton.setOnClickListener(new ButtonClickListener());
        contourButton.setOnClickListener(new ButtonClickListener());
        settingButton.setOnClickListener(new ButtonClickListener());
        gcodeButton.setOnClickListener(new ButtonClickListener());

        // viewWidth and viewHeight stay 0 until the first layout pass; only after it does
        // updateScale give mapToCanvas a usable scale.
        paintingView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                viewWidth = v.getWidth();
                viewHeight = v.getHeight();
                updateScale();
            }
        });

        // The group listener fires only when the checked button changes, and it also records
        // imgMode. The click listeners fire on every tap, so tapping the mode that is already
        // checked re-applies its view states.
        imgModeGroup.setOnCheckedChangeListener(new ImgModeGroupListener());
        imgMode1Button.setOnClickListener(new ImgModeClickListener());
        imgMode2Button.setOnClickListener(new ImgModeClickListener());
        imgMode3Button.setOnClickListener(new ImgModeClickListener());

        paintingView.setBrushThickness(DisplayUtils.dpToPx(context, brushThickness));

        // imgMode holds a view id. When it is 0 (the default) or matches no RadioButton, the
        // lookup or the cast throws, and the exception is only logged.
        try {
            ((RadioButton) rootView.findViewById(imgMode)).setChecked(true);
        } catch (Exception e) {
            Log.d("PFG", "findViewById(imgModeCheckedId): " + e);
        } finally {
            // Runs in every case, and because a RadioGroup keeps one button checked, it leaves
            // mode 3 as the starting mode.
            imgMode3Button.setChecked(true);
        }
    }

    /**
     * 寻找轮廓
     * find the Contour Points from Mat
     */
    void findContours() {
        // Reads binaryMat from applyBinaryThreshold and replaces contours, which
        // exportGcodeFromContours reads later.
        contourMat = new Mat();
        hierarchyMat = new Mat();
        contourCanvas = new Mat();
        contours = new ArrayList<>();
        // RETR_TREE returns every contour, inner ones included. CHAIN_APPROX_SIMPLE keeps only the
        // end points of straight horizontal, vertical and diagonal runs, so an upright rectangle
        // is stored as 4 points.
        Imgproc.findContours(binaryMat, contours, hierarchyMat, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);
        contourCanvas.create(binaryMat.rows(), binaryMat.cols(), CvType.CV_8UC1);
        // 绘制找到的轮廓
        for (int i = 1; i < contours.size(); i++) {
            // Index 0 is skipped here and in exportGcodeFromContours, so the preview shows the
            // same contours that are sent.
            Imgproc.drawContours(contourCanvas, contours, i, new Scalar(255, 255, 255, 255), 1);
        }
        // Inverts the white-on-black drawing so the contours appear dark on white in resultImage.
        Core.bitwise_not(contourCanvas, contourCanvas);
        showMat(contourCanvas);
        // Step 3 enables the gcode button.
        setButtonsForStep(3);
    }

    /**
     * 初始化设置
     * loadPreferences
     */
    void loadPreferences() {
        // Uses the same file and keys that onDestroyView writes. On first run the defaults apply:
        // adaptive method, threshold 50, thickness 1, contour mode and imgMode 0.
        SharedPreferences SP = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        binaryMethod = SP.getInt(keyBinaryMethod, methodAdaptive);
        binaryThreshold = SP.getInt(keyBinaryThreshold, defaultThreshold);
        brushThickness = SP.getInt("KEY_BRUSH_THICKNESS", 1);
        drawingContour = SP.getBoolean("KEY_DRAWING_CONTOUR", true);
        imgMode = SP.getInt("KEY_IMG_MODE", 0);
    }

    /**
     * 输出灰度化水平轮廓图的坐标行程指令
     */
    void exportGcodeFromContours() {
        // The dialog is shown on every press, but a new worker starts only when no earlier one is
        // alive.
        showProgressDialog();
        if (gcodeThread == null || !gcodeThread.isAlive()) {
            gcodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // contours comes from findContours; in contour mode the step buttons only
                    // enable gcode after that step has run.
                    if (contours.size() > 0) {
                        String GCode = "";
                        // For each contour after index 0: travel with the pen up to its first
                        // point, lower the pen, trace every point, return to the first point to
                        // close the loop, and lift the pen.
                        for (int i = 1; i < contours.size(); i++) {
                            org.opencv.core.Point[] points = contours.get(i).toArray();
                            org.opencv.core.Point moveTo = mapToCanvas(points[0]);

                            GCode += PiRobotArmActivity.robotController.formatCommand((float) moveTo.x, (float) moveTo.y, ArmConfig.getPenUpZ());
                            GCode += PiRobotArmActivity.robotController.formatCommand((float) moveTo.x, (float) moveTo.y, ArmConfig.getPenDownZ());
                            for (int k = 0; k < points.length; k++) {
                                org.opencv.core.Point p = points[k];
                                org.opencv.core.Point canvasPoint = mapToCanvas(p);
                                GCode += PiRobotArmActivity.robotController.formatCommand((float) canvasPoint.x, (float) canvasPoint.y, ArmConfig.getPenDownZ());
                                // Sub-progress per point: a 5-point contour reports 0/4 through
                                // 4/4.
                                setPointProgress(k, points.length - 1);
                            }

                            org.opencv.core.Point last = mapToCanvas(points[0]);
                            GCode += PiRobotArmActivity.robotController.formatCommand((float) last.x, (float) last.y, ArmConfig.getPenDownZ());
                            GCode += PiRobotArmActivity.robotController.formatCommand((float) last.x, (float) last.y, ArmConfig.getPenUpZ());
                            // Main progress counts contours from 1 to contours.size() - 1.
                            setContourProgress(i, contours.size() - 1);
                        }
                        // After the last contour, parks the arm at (0, 200) with the pen up; the
                        // whole script goes out in one sendScript call.
                        GCode += PiRobotArmActivity.robotController.formatCommand(0f, 200f, ArmConfig.getPenUpZ());
                        PiRobotArmActivity.robotController.sendScript(GCode);
                    } else ToastUtils.showResource(context, R.string.no_content);
                }
            });
            gcodeThread.start();
        }
    }

    /**
     * 输出路径的坐标行程指令
     */
    void exportGcodeFromPaths() {
        // Runs on the calling UI thread with no progress dialog, unlike the contour export.
        if (paintingView.getMainPathPoints().size() < 1) {
            ToastUtils.showResource(context, R.string.no_path);
            return;
        }
        // Each stroke's android.graphics.Point list is copied into a MatOfPoint, so the loop below
        // reads paths the same way it would read contours.
        List<MatOfPoint> pathContours = new ArrayList<>();
        for (List<Point> pathPoints : paintingView.getMainPathPoints()) {
            List<org.opencv.core.Point> points = new ArrayList<>();
            for (Point p : pathPoints) {
                points.add(new org.opencv.core.Point(p.x, p.y));
            }
            MatOfPoint contour = new MatOfPoint();
            contour.fromList(points);
            pathContours.add(contour);
        }

        String GCode = "";
        // Unlike the contour export, index 0 is included and strokes stay open: the pen lifts at
        // the last point instead of returning to the first.
        for (int i = 0; i < pathContours.size(); i++) {
            org.opencv.core.Point[] points = pathContours.get(i).toArray();
            org.opencv.core.Point moveTo = mapToCanvas(points[0]);

            GCode += PiRobotArmActivity.robotController.formatCommand((float) moveTo.x, (float) moveTo.y, ArmConfig.getPenUpZ());
            GCode += PiRobotArmActivity.robotController.formatCommand((float) moveTo.x, (float) moveTo.y, ArmConfig.getPenDownZ());
            for (org.opencv.core.Point p : points) {
                moveTo = mapToCanvas(p);
                GCode += PiRobotArmActivity.robotController.formatCommand((float) moveTo.x, (float) moveTo.y, ArmConfig.getPenDownZ());
            }

            // 在最后一个点抬笔
            GCode += PiRobotArmActivity.robotController.formatCommand((float) moveTo.x, (float) moveTo.y, ArmConfig.getPenUpZ());
        }
        // A separate pen-up command follows the script through sendCommand.
        PiRobotArmActivity.robotController.sendScript(GCode);
        PiRobotArmActivity.robotController.sendCommand(ArmConfig.getPenUpZ());
    }

    /**
     * 二值化
     * apply Binary Threshold
     */
    void applyBinaryThreshold() {
        // Reads grayMat from applyGrayscale; binaryMethod and binaryThreshold come from the
        // settings dialog or from preferences.
        binaryMat = new Mat();
        // Adaptive mode compares each pixel with the Gaussian-weighted mean of its 21x21
        // neighbourhood minus 11, so a pixel of 100 in an area averaging 120 (threshold 109)
        // becomes 0. Fixed mode sets a pixel to 255 only when it exceeds binaryThreshold: with 50,
        // a value of 50 becomes 0 and 51 becomes 255.
        if (binaryMethod == methodAdaptive)
            Imgproc.adaptiveThreshold(grayMat, binaryMat, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 21, 11);
        else
            Imgproc.threshold(grayMat, binaryMat, binaryThreshold, 255, Imgproc.THRESH_BINARY);
        showMat(binaryMat);
        setButtonsForStep(2);
    }

    /**
     * 根据处理步骤启用/禁用按钮
     */
    void setButtonsForStep(int step) {
        // Step 0 resets the chain so only gray is enabled. Steps 1 to 3 each enable the next
        // button and leave the others as they were. Step 4, used for tracking mode, disables the
        // image steps and enables only gcode. The canny button is never changed here, and any
        // other value does nothing.
        switch (step) {
            case 0:
                grayButton.setEnabled(true);
                binaryButton.setEnabled(false);
                contourButton.setEnabled(false);
                gcodeButton.setEnabled(false);
                break;
            case 1:
                binaryButton.setEnabled(true);
                break;
            case 2:
                contourButton.setEnabled(true);
                gcodeButton.setEnabled(false);
                break;
            case 3:
                gcodeButton.setEnabled(true);
                break;
            case 4:
                grayButton.setEnabled(false);
                binaryButton.setEnabled(false);
                contourButton.setEnabled(false);
                gcodeButton.setEnabled(true);
                break;
        }
    }

    void setContourProgress(float value, float max) {
        // Writes to the instance last created by showProgressDialog; the contour export calls this
        // from its worker thread.
        progressDialog.setMainProgress(value, max);
    }

    void setPointProgress(float value, float max) {
        progressDialog.setSubProgress(value, max);
    }

    /**
     * 灰度化
     * apply Grayscale
     */
    void applyGrayscale() {
        // Needs resultMat from applyCanny, which the gray button runs just before. It also
        // switches the display from the painting and preview to resultImage.
        paintingView.setVisibility(View.INVISIBLE);
        paintingShowButton.setEnabled(true);
        previewImage.setVisibility(View.INVISIBLE);
        resultImage.setVisibility(View.VISIBLE);
        grayMat = new Mat();
        // The composed Mat has four channels from bitmapToMat; COLOR_BGR2GRAY accepts three or
        // four channels and yields a single one.
        Imgproc.cvtColor(resultMat, grayMat, Imgproc.COLOR_BGR2GRAY);
        showMat(grayMat);
        setButtonsForStep(1);
    }

    /**
     * 显示图片
     * update Image
     */
    void showMat(Mat mat) {
        // The conversion happens on the calling thread. The extra thread only posts setImageBitmap
        // to resultImage, so the view is still updated on the UI thread. matToBitmap accepts 8-bit
        // Mats with 1, 3 or 4 channels.
        Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                resultImage.post(new Runnable() {
                    @Override
                    public void run() {
                        resultImage.setImageBitmap(bitmap);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * 按图片模式合成画布和载入的图片并显示
     * compose the painting and the loaded image, then update Image
     */
    void applyCanny() {
        // Shrinking the exported drawing by 2 pixels in each direction and letterboxing it back
        // keeps the canvas size but gives the drawing a one-pixel white frame.
        Bitmap paintingBitmap = paintingView.exportBitmap();
        Bitmap scaledPaintingBitmap = scaleBitmap(paintingBitmap, paintingBitmap.getWidth() - 2, paintingBitmap.getHeight() - 2);
        Bitmap paddedPaintingBitmap = letterboxBitmap(scaledPaintingBitmap, paintingBitmap.getWidth(), paintingBitmap.getHeight());
        sourceMat = new Mat(paddedPaintingBitmap.getHeight(), paddedPaintingBitmap.getWidth(), CvType.CV_8UC4);
        Utils.bitmapToMat(paddedPaintingBitmap, sourceMat);

        if (loadedBitmap != null) {
            // The copy gives bitmapToMat an ARGB_8888 bitmap whatever format the decoder produced.
            Bitmap imageBitmap = loadedBitmap.copy(Bitmap.Config.ARGB_8888, false);
            // Modes 2 and 3 fit the loaded image inside the canvas with its aspect ratio kept, 2
            // pixels smaller, then pad it to canvas size with white. Example: a 400x200 image
            // (ratio 2.0) on a 300x300 canvas takes the first branch: target 300x150, scaled to
            // 298x148, then letterboxed at left 1 and top 76.
            if (imgModeGroup.getCheckedRadioButtonId() == R.id.radioButton_imgMode2 || imgModeGroup.getCheckedRadioButtonId() == R.id.radioButton_imgMode3) {
                float sourceAspectRatio = (float) imageBitmap.getWidth() / imageBitmap.getHeight();
                float canvasAspectRatio = (float) paddedPaintingBitmap.getWidth() / paddedPaintingBitmap.getHeight();
                if (sourceAspectRatio > canvasAspectRatio) {
                    int targetWidth = paddedPaintingBitmap.getWidth(); // 将目标位图的宽度设置为 paddedPaintingBitmap 的宽度
                    int targetHeight = Math.round(targetWidth / sourceAspectRatio); // 根据源位图的宽高比计算目标位图的高度
                    int scaledWidth = targetWidth - 2;
                    int scaledHeight = targetHeight - 2;

                    imageBitmap = scaleBitmap(imageBitmap, scaledWidth, scaledHeight);
                } else {
                    int targetHeight = paddedPaintingBitmap.getHeight(); // 将目标位图的高度设置为 paddedPaintingBitmap 的高度
                    int targetWidth = Math.round(targetHeight * sourceAspectRatio); // 根据源位图的宽高比计算目标位图的宽度
                    int scaledWidth = targetWidth - 2;
                    int scaledHeight = targetHeight - 2;

                    imageBitmap = scaleBitmap(imageBitmap, scaledWidth, scaledHeight);
                }
                imageBitmap = letterboxBitmap(imageBitmap, paddedPaintingBitmap.getWidth(), paddedPaintingBitmap.getHeight());
            }
            // In mode 1 the image is converted at its own size, but mode 1 uses only sourceMat
            // below.
            resizedMat = new Mat(imageBitmap.getHeight(), imageBitmap.getWidth(), CvType.CV_8UC4);
            Utils.bitmapToMat(imageBitmap, resizedMat);
        } else resizedMat = new Mat(sourceMat.rows(), sourceMat.cols(), sourceMat.type());

        // Modes 1 and 2 replace this Mat with sourceMat or resizedMat; only mode 3 writes into it.
        resultMat = new Mat(sourceMat.rows(), sourceMat.cols(), sourceMat.type());
        switch (imgModeGroup.getCheckedRadioButtonId()) {
            case R.id.radioButton_imgMode1:
                resultMat = sourceMat;
                break;
            case R.id.radioButton_imgMode2:
                resultMat = resizedMat;
                break;
            case R.id.radioButton_imgMode3:
                // Mode 3 ANDs the RGBA values channel by channel. On white backgrounds, dark
                // pixels from either image survive (255 & 40 = 40), so the strokes overlay the
                // picture.
                if (loadedBitmap != null)
                    Core.bitwise_and(sourceMat, resizedMat, resultMat);
                else resultMat = sourceMat;
                break;
        }
        showMat(resultMat);
    }
    //endregion

    //region override
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_fnk0036_painting, container, false);
        // context must be set first, and loadPreferences must run before bindViews and
        // buildSettingsDialog, which apply the loaded values.
        context = getContext();
        loadPreferences();
        bindViews(fragmentView);
        // Runs before buildSettingsDialog, so a tracking mode applied there as step 4 is not reset
        // afterwards.
        setButtonsForStep(0);
        buildSettingsDialog();
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads the OpenCV Java bindings before the buttons create any Mat; calls on later resumes
        // find the library already loaded.
        System.loadLibrary("opencv_java4");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so any result delivered to this fragment is treated as an
        // image pick.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            Log.e("uri", uri.toString());
            ContentResolver cr = getContext().getContentResolver();
            try (InputStream imageStream = cr.openInputStream(uri)) {
                // decodeStream returns null for data it cannot decode, which leaves loadedBitmap
                // null, the same as when no image is loaded.
                loadedBitmap = BitmapFactory.decodeStream(imageStream);
                previewImage.setImageBitmap(loadedBitmap);//显示图片
            } catch (IOException e) {
                Log.e("Exception", e.getMessage(), e);
            }
        } else {//操作错误或没有选择图片
            Log.i("MainActivity", "操作错误");
            ToastUtils.showResource(context, R.string.not_select);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SharedPreferences.Editor editor = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
                .edit();
        editor.putInt(keyBinaryMethod, binaryMethod);
        editor.putInt(keyBinaryThreshold, binaryThreshold);
        editor.putInt("KEY_BRUSH_THICKNESS", brushThickness);
        editor.putInt("KEY_IMG_MODE", imgMode);
        editor.putBoolean("KEY_DRAWING_CONTOUR", drawingContour);
        // commit writes synchronously, so the values are stored by the time this returns.
        editor.commit();
    }

    /**
     * 按选中的图片模式切换控件状态
     * update views for the selected img mode
     */
    void onImgModeChanged(int checkedId) {
        // Every mode change restarts the pipeline at step 0 before applying the mode's view
        // states.
        setButtonsForStep(0);
        switch (checkedId) {
            case R.id.radioButton_imgMode1:
                // In tracking mode the image steps are skipped and only gcode stays enabled.
                if (!drawingContour)
                    setButtonsForStep(4);
                paintingView.setVisibility(View.VISIBLE);
                paintingShowButton.setEnabled(false);
                previewImage.setVisibility(View.INVISIBLE);
                resultImage.setVisibility(View.INVISIBLE);
                loadButton.setEnabled(false);
                break;
            case R.id.radioButton_imgMode2:
                // Mode 2 has no break and continues into the mode 3 case for the shared preview
                // and load settings; the checkedId test there shows the painting only for mode 3.
                paintingView.setVisibility(View.INVISIBLE);
                paintingShowButton.setEnabled(false);
            case R.id.radioButton_imgMode3:
                if (checkedId == R.id.radioButton_imgMode3) {
                    paintingView.setVisibility(View.VISIBLE);
                    paintingShowButton.setEnabled(true);
                }
                previewImage.setVisibility(View.VISIBLE);
                resultImage.setVisibility(View.INVISIBLE);
                loadButton.setEnabled(true);
                break;
            default:
                Log.d("PFG", "setRadioButtonAction: default");
                break;
        }
    }

    /**
     * 勾选/取消后切换tracking/drawing模式
     * onTrackingModeChanged
     */
    void setTrackingMode(boolean checked) {
        if (checked) {
            // Checking mode 1 fires the group listener, which runs onImgModeChanged and records
            // imgMode, before modes 2 and 3 are disabled.
            imgMode1Button.setChecked(true);
            imgMode2Button.setEnabled(false);
            imgMode3Button.setEnabled(false);
            setButtonsForStep(4);
        } else {
            imgMode2Button.setEnabled(true);
            imgMode3Button.setEnabled(true);
            // Turning tracking off re-enables modes 2 and 3 but leaves mode 1 checked.
            setButtonsForStep(0);
        }
    }

    class ImgModeGroupListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            onImgModeChanged(checkedId);
            // The id is stored after onImgModeChanged, and it is what onDestroyView saves as
            // KEY_IMG_MODE.
            imgMode = checkedId;
        }
    }

    class ImgModeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Unlike the group listener, this does not update imgMode.
            onImgModeChanged(v.getId());
        }
    }

    /**
     * Kept so that a later gcode press can tell whether a contour export is still running.
     */
    private Thread gcodeThread;

    private class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_undo:
                    paintingView.undoStroke();
                    break;
                case R.id.button_redo:
                    paintingView.redoStroke();
                    break;
                case R.id.button_clear:
                    paintingView.clear();
                    break;
                case R.id.button_delete:
                    previewImage.setImageDrawable(null);
                    loadedBitmap = null;
                    break;
                case R.id.button_paintingShow:
                    paintingView.setVisibility(View.VISIBLE);
                    paintingShowButton.setEnabled(false);
                    setButtonsForStep(0);
                    break;
                case R.id.button_load:
                    openImagePicker();
                    // startActivityForResult returns at once, so this runs before the picked image
                    // arrives; it only resets the steps and views for the current mode.
                    onImgModeChanged(imgMode);
                    break;
                case R.id.button_gray:
                    // The gray step reads resultMat, so the composition runs first on every press
                    // and picks up the latest drawing and image.
                    applyCanny();
                    applyGrayscale();
                    break;
                case R.id.button_binary:
                    applyBinaryThreshold(); // 应用二值化阈值
                    break;
                case R.id.button_canny:
                    applyCanny();
                    break;
                case R.id.button_contour:
                    findContours(); // 寻找图像中的轮廓
                    break;
                case R.id.button_setting:
                    // Rebuilt before each show so the switches and bars reflect the current
                    // fields.
                    buildSettingsDialog();
                    showSettingsDialog();
                    break;
                case R.id.button_gcode:
                    // drawingContour selects the source: contours from findContours, or the
                    // strokes of the drawing surface.
                    if (drawingContour)
                        exportGcodeFromContours();
                    else
                        exportGcodeFromPaths();
                    break;
            }
        }
    }
    //endregion
}
