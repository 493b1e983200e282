/*
 * Gives typed references to the six child views of the dialog layout, whose root is a
 * RelativeLayout. Both inflate overloads end in bind, which looks each ID up under the root,
 * throws a NullPointerException with the resource name at the first one not found, and casts the
 * root last. The one-argument inflate yields a detached view; the three-argument one can attach it
 * to a parent.
 */
package app.ui.binding;

import com.zenvavio.android.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

    public final class DialogBinding
    {
	    /**
	     * Same object as the view handed to bind, typed as its RelativeLayout root.
	     */
	    private final RelativeLayout rootView;
        public final LinearLayout container;
        public final Button cancelButton;
        public final TextView titleText;
        public final Button okButton;
        public final ImageView iconView;
        public final Button closeButton;


		private DialogBinding(RelativeLayout rootView, LinearLayout container, Button cancelButton, TextView titleText, Button okButton, ImageView iconView, Button closeButton)
		{
			this.rootView = rootView;
            this.container = container;
			this.cancelButton = cancelButton;
			this.titleText = titleText;
			this.okButton = okButton;
			this.iconView = iconView;
			this.closeButton = closeButton;
		}


		public static DialogBinding bind(View rootView)
		{
		    final LinearLayout container = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.container);
		    // Lookups run in field order, from container through closeButton; the first absent ID
		    // ends bind with a NullPointerException whose message holds its resource name.
		    if (container == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.container);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final Button cancelButton = (Button) ViewBindings.findChildViewById(rootView, R.id.dialog_cancel_button);
		    if (cancelButton == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.dialog_cancel_button);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, R.id.dialog_title_text);
		    if (titleText == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.dialog_title_text);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final Button okButton = (Button) ViewBindings.findChildViewById(rootView, R.id.ok_button);
		    if (okButton == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.ok_button);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			// A found view of a different class than the cast expects fails with
			// ClassCastException here rather than with the missing-view message.
			final ImageView iconView = (ImageView) ViewBindings.findChildViewById(rootView, R.id.icon_view);
		    if (iconView == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.icon_view);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final Button closeButton = (Button) ViewBindings.findChildViewById(rootView, R.id.close_button);
		    if (closeButton == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.close_button);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			// Casting the root last means a wrong root type is only detected once all six children
			// were found.
			return new DialogBinding((RelativeLayout) rootView, container, cancelButton, titleText, okButton, iconView, closeButton);
		}


		public static DialogBinding inflate(LayoutInflater inflater)
		{
		    // Passes a null parent and false, so no layout parameters come from a parent and
		    // nothing is attached; the caller must add getRootView to a hierarchy itself.
		    return DialogBinding.inflate(inflater, null, false);
		}


		public static DialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent)
		{
	        // False keeps inflate returning the new root instead of parent; addView below does the
	        // attaching and needs a non-null parent whenever attachToParent is true.
	        final View rootView = inflater.inflate(R.layout.dialog, parent, false);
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
