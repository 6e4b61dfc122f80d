package touch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Routes a screen's touches: a press outside the focused text field hides the keyboard and goes
 * on as usual (1); later events go to the window first (2 when it consumed them), else to the
 * activity's own onTouchEvent (3).
 */
public class TouchFilter {
    public static int filter(Activity activity, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View focus = activity.getCurrentFocus();
            if (focus instanceof EditText) {
                Rect bounds = new Rect();
                focus.getGlobalVisibleRect(bounds);
                if (!bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
                    ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
            }
            return 1;
        }
        return activity.getWindow().superDispatchTouchEvent(event) ? 2 : 3;
    }
}
