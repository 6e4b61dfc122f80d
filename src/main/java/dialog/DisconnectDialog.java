package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;

import com.belnelix.suhayl.Belnelix.R;

/** Asks whether to drop the robot's link; the caller sets what OK and Cancel do. */
public class DisconnectDialog extends AlertDialog.Builder {
    public DisconnectDialog(Context context) {
        super(context);
        setCustomTitle(LayoutInflater.from(context).inflate(R.layout.layout_dialog_list_title, null));
        setMessage("Do you want to disconect?");
    }
}
