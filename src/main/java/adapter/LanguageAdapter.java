package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Spinner adapter of the header's language choice: one row per language, its name and flag bound
 * through SimpleAdapter's from/to mapping. On a small screen the closed spinner shows only the
 * flag; the drop-down rows always show both.
 */
public class LanguageAdapter extends SimpleAdapter {

    private final int[] to;
    private final boolean smallScreen;

    public LanguageAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
            String[] from, int[] to, boolean smallScreen) {
        super(context, data, resource, from, to);
        this.to = to;
        this.smallScreen = smallScreen;
        // The drop-down rows reuse the same layout, but SimpleAdapter builds them in
        // getDropDownView rather than the getView below, so they always keep the name visible.
        setDropDownViewResource(resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The first target view is the name.
        View name = view.findViewById(to[0]);
        if (name != null) {
            // GONE rather than INVISIBLE gives up the name's space, so the closed spinner is only
            // as wide as the flag.
            name.setVisibility(smallScreen ? View.GONE : View.VISIBLE);
        }
        return view;
    }
}
