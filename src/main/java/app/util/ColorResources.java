package app.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class ColorResources {
  public static int getColor(Context context, int id) {
    // Delegates to ContextCompat.getColor with the same context and id.
    return ContextCompat.getColor(context, id);
  }
}
