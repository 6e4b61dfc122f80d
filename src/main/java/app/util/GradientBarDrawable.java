/*
 * Draws a fixed-size rectangle filled with a horizontal linear gradient, rebuilding the shader and
 * requesting a redraw whenever colors or positions change.
 */
package app.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;

public class GradientBarDrawable extends GradientDrawable {
  private int width;
  private int height;
  private Paint paint;
  private float[] positions;
  private int[] colors;
  private LinearGradient gradient;

  public GradientBarDrawable(int width, int height, int[] colors, float[] positions) {
    super();
    this.width = width;
    this.height = height;
    this.colors = colors;
    this.positions = positions;

    paint = new Paint();
    paint.setAntiAlias(true);

    // The gradient runs from x=0 to x=width along y=height, and CLAMP extends the end colors past
    // those bounds; positions may be null for even spacing, otherwise it must match colors in
    // length.
    gradient = new LinearGradient(0, height, width, height, colors, positions, Shader.TileMode.CLAMP);
    paint.setShader(gradient);
  }

  public void setPositions(float[] positions) {
    this.positions = positions;

    gradient = new LinearGradient(0, height, width, height, colors, positions, Shader.TileMode.CLAMP);
    paint.setShader(gradient);

    invalidateSelf();
  }

  @Override
  public void draw(Canvas canvas) {
    // Draws from the origin at the constructor size, independent of the drawable's bounds.
    canvas.drawRect(0, 0, width, height, paint);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public void setAlpha(int alpha) {
    // Alpha is set on the paint, so it applies to the whole gradient on the next draw.
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    invalidateSelf();
  }


  @Override
  public void setColors(int[] colors) {
    this.colors = colors;
    gradient = new LinearGradient(0, height, width, height, this.colors, positions, Shader.TileMode.CLAMP);
    paint.setShader(gradient);
    invalidateSelf();
  }
}
