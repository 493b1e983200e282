/*
 * Gives typed references to the five child views of the button_row layout, whose root is a
 * LinearLayout. inflate builds the view and hands it to bind, or a caller passes an already
 * inflated view straight to bind. bind looks up each child by ID in a fixed order, stops at the
 * first absent one with a NullPointerException naming that ID, and only then builds the binding.
 */
package app.ui.binding;

import com.zenvavio.android.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

public final class ButtonRowBinding
{
	/**
	 * Kept private and returned by getRootView; it is the same view passed to bind.
	 */
	private final LinearLayout rootView;
    public final Button firstButton;
    public final Button secondButton;
    public final LinearLayout container;
    public final TextView titleText;
    public final TextView subtitleText;


	private ButtonRowBinding(LinearLayout rootView, Button firstButton, Button secondButton, LinearLayout container, TextView titleText, TextView subtitleText)
	{
		this.rootView = rootView;
        this.firstButton = firstButton;
		this.secondButton = secondButton;
		this.container = container;
		this.titleText = titleText;
		this.subtitleText = subtitleText;
	}


	public static ButtonRowBinding bind(View rootView)
	{
	    final Button firstButton = (Button) ViewBindings.findChildViewById(rootView, R.id.first_button);
	    // Each view is checked right after its lookup, so when several are missing the message
	    // names only the first in lookup order.
	    if (firstButton == null)
	    {
			final String name = rootView.getResources().getResourceName(R.id.first_button);
			throw new NullPointerException("Missing required view with ID: " + name);
		}

		final Button secondButton = (Button) ViewBindings.findChildViewById(rootView, R.id.second_button);
	    if (secondButton == null)
	    {
			final String name = rootView.getResources().getResourceName(R.id.second_button);
			throw new NullPointerException("Missing required view with ID: " + name);
		}

		final LinearLayout container = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.button_container);
	    if (container == null)
	    {
			final String name = rootView.getResources().getResourceName(R.id.button_container);
			throw new NullPointerException("Missing required view with ID: " + name);
		}

		final TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, R.id.row_title_text);
	    if (titleText == null)
	    {
			final String name = rootView.getResources().getResourceName(R.id.row_title_text);
			throw new NullPointerException("Missing required view with ID: " + name);
		}

		final TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, R.id.row_subtitle_text);
	    if (subtitleText == null)
	    {
			final String name = rootView.getResources().getResourceName(R.id.row_subtitle_text);
			throw new NullPointerException("Missing required view with ID: " + name);
		}

		// The root must itself be a LinearLayout, or this cast throws ClassCastException after all
		// five lookups have passed.
		return new ButtonRowBinding((LinearLayout) rootView, firstButton, secondButton, container, titleText, subtitleText);
	}


	public static ButtonRowBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent)
	{
		// With attachToParent false the inflater returns the new root rather than parent, while a
		// non-null parent still supplies layout parameters; attaching is then done by hand below,
		// and a true flag with a null parent throws on addView.
		final View rootView = inflater.inflate(R.layout.button_row, parent, false);
		if (attachToParent)
		{
			parent.addView(rootView);
		}

		return bind(rootView);
    }


	public LinearLayout getRootView()
	{
		return rootView;
	}
}
