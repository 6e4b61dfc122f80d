/*
 * Renders strings as one-line rows, styling a row as a heading (bold on orange) when its text is
 * found in the titles list, and plainly otherwise.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** A list of status rows in which the rows that are also titles stand out as section headings. */
public class StatusAdapter extends ArrayAdapter<String> {
    private final List<String> titles;

    public StatusAdapter(Context context, List<String> items, List<String> titles) {
        super(context, android.R.layout.simple_list_item_1, items);
        this.titles = titles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        // The match uses equals on the text, so an ordinary row whose text equals a title is
        // styled as a heading too.
        boolean isTitle = titles.contains(getItem(position));
        // Both branches set the style and background, because rows are recycled through
        // convertView and a reused heading row would otherwise stay bold and orange.
        row.setTypeface(null, isTitle ? Typeface.BOLD : Typeface.NORMAL);
        row.setBackgroundColor(isTitle ? 0xFFE3760C : Color.TRANSPARENT);
        return row;
    }
}
