/*
 * Base cursor adapter that builds every list row and every drop-down row by inflating the layout
 * resource given to the constructor, so a subclass only has to fill in views from the cursor.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

public abstract class InflatingCursorAdapter
        extends
        CursorAdapter
{

    private LayoutInflater inflater;

    private int itemLayoutId;
    private int dropDownLayoutId;

    public InflatingCursorAdapter(Context context, int layoutId, Cursor cursor, boolean autoRequery)
    {
        super(context, cursor, autoRequery);
        // Both ids hold the same layout, so list rows and drop-down rows look the same even though
        // the two methods below read different fields.
        dropDownLayoutId = itemLayoutId = layoutId;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // attachToRoot is false: the parent supplies layout params, while the adapter view adds
        // the row itself.
        return inflater.inflate(dropDownLayoutId, parent, false);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent)
    {
        return inflater.inflate(itemLayoutId, parent, false);
    }

}
