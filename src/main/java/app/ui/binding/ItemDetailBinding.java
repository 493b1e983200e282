/*
 * Gives typed references to the six required children of the item_detail layout, rooted at a
 * RelativeLayout. inflate builds the view and hands it to bind; bind finds each child by ID,
 * throws a NullPointerException naming the first ID not found, and casts the root last. The fields
 * are public and final, so callers reach the views directly without further lookups.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.zenvavio.android.R;

    public final class ItemDetailBinding
    {
	    /**
	     * The root given to bind; getRootView returns it typed as RelativeLayout.
	     */
	    private final RelativeLayout rootView;
        public final Button actionButton;
        public final CheckBox checkBox;
        public final TextView titleText;
        public final TextView subtitleText;
        public final TextView detailText;
        public final TextView footerText;


		private ItemDetailBinding(RelativeLayout rootView, Button actionButton, CheckBox checkBox, TextView titleText, TextView subtitleText, TextView detailText, TextView footerText)
		{
			this.rootView = rootView;
            this.actionButton = actionButton;
            this.checkBox = checkBox;
            this.titleText = titleText;
            this.subtitleText = subtitleText;
            this.detailText = detailText;
            this.footerText = footerText;
		}


		public static ItemDetailBinding bind(View rootView)
		{
		    final Button actionButton = (Button) ViewBindings.findChildViewById(rootView, R.id.item_action_button);
		    // The order of these checks decides which ID the error names when several are absent:
		    // item_action_button is reported before check_box, and so on down to footer_text.
		    if (actionButton == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.item_action_button);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			// If the view under this ID is not a CheckBox, the cast throws ClassCastException
			// instead of the missing-view message.
			final CheckBox checkBox = (CheckBox) ViewBindings.findChildViewById(rootView, R.id.check_box);
		    if (checkBox == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.check_box);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			// These IDs are title_text and subtitle_text, separate from the row_title_text and
			// row_subtitle_text IDs that ButtonRowBinding uses.
			final TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, R.id.title_text);
		    if (titleText == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.title_text);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, R.id.subtitle_text);
		    if (subtitleText == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.subtitle_text);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final TextView detailText = (TextView) ViewBindings.findChildViewById(rootView, R.id.detail_text);
		    if (detailText == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.detail_text);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final TextView footerText = (TextView) ViewBindings.findChildViewById(rootView, R.id.footer_text);
		    if (footerText == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.footer_text);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			// The root must be a RelativeLayout; this cast only runs after all six children were
			// found.
			return new ItemDetailBinding((RelativeLayout) rootView, actionButton, checkBox, titleText, subtitleText, detailText, footerText);
		}


		public static ItemDetailBinding inflate(LayoutInflater inflater)
		{
		    // A null parent with false gives a detached root without parent layout parameters; the
		    // caller attaches getRootView itself.
		    return ItemDetailBinding.inflate(inflater, null, false);
		}


		public static ItemDetailBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent)
		{
	        // Inflating unattached keeps the return value the new root; the manual addView then
	        // attaches it, which needs parent to be non-null when attachToParent is true.
	        final View rootView = inflater.inflate(R.layout.item_detail, parent, false);
	        if (attachToParent)
			{
	            parent.addView(rootView);
			}

			return bind(rootView);
        }


		public RelativeLayout getRootView()
		{
			return rootView;
		}
    }
