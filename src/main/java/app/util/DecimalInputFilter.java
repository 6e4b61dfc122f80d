/*
 * Rejects edits to a text field that would leave text that does not match a decimal pattern with
 * limited digits before and after the point.
 */
package app.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {
  Pattern pattern;

  public DecimalInputFilter(int leftDigits, int rightDigits) {
    // For (3,2) the pattern accepts "123.45", "12." and "" but rejects "1234" and "1.234".
    pattern = Pattern.compile(String.format("[0-9]{0,%d}+(\\.[0-9]{0,%d})?", leftDigits, rightDigits));
  }

  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    // Typing a point into an empty field inserts "0." instead.
    if (".".equals(source) && "".equals(dest.toString())) {
      return "0.";
    }

    // Applies the edit to a copy of the current text; returning null keeps the edit, and returning
    // "" discards it.
    StringBuilder builder = new StringBuilder(dest);
    if ("".equals(source)) {
      builder.replace(dstart, dend, "");
    } else {
      builder.replace(dstart, dend, source.subSequence(start, end).toString());
    }
    String newText = builder.toString();

    Matcher matcher = pattern.matcher(newText);
    if (!matcher.matches()) {
      return "";
    }

    return null;
  }
}
