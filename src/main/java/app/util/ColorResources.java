package app.util;

import android.content.Context;

import content.DrawableLoader;

public class ColorResources {
  public static int getColor(Context context, int id) {
    // Delegates to DrawableLoader.getColor with the same context and id.
    return DrawableLoader.getColor(context, id);
  }
}
