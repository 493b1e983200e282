/*
 * Binds four required child views of a FrameLayout by ID; there is only bind, so the view must
 * already be inflated, as WebPageBinding does for its overlay. The root is cast first, then each
 * child is looked up in turn, and a NullPointerException naming the first missing ID ends the
 * call.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBindings;

import com.zenvavio.android.R;

public final class FrameViewsBinding
{
	/**
	 * frameRoot and frame hold the same FrameLayout, the root passed to bind.
	 */
	private final FrameLayout frameRoot;
    public final FrameLayout frame;
    public final View firstView;
    public final View secondView;
    public final View thirdView;
	public final View fourthView;


	private FrameViewsBinding(FrameLayout frameRoot, FrameLayout frame, View firstView, View secondView, View thirdView, View fourthView)
	{
		this.frameRoot = frameRoot;
        this.frame = frame;
        this.firstView = firstView;
        this.secondView = secondView;
        this.thirdView = thirdView;
        this.fourthView = fourthView;
	}


	public static FrameViewsBinding bind(View rootView)
	{
		// Casting before any lookup means a root that is not a FrameLayout fails with
		// ClassCastException before its children are checked.
		final FrameLayout frame = (FrameLayout) rootView;

	    // The children are kept as plain View with no cast, so a view of any class under these IDs
	    // is accepted.
	    final View firstView = ViewBindings.findChildViewById(rootView, R.id.first_view);
	    if (firstView == null)
	    {
            final String name = rootView.getResources().getResourceName(R.id.first_view);
			throw new NullPointerException("Missing required view with ID: " + name);
		}

		final View secondView = ViewBindings.findChildViewById(rootView, R.id.second_view);
	    if (secondView == null)
	    {
            final String name = rootView.getResources().getResourceName(R.id.second_view);
			throw new NullPointerException("Missing required view with ID: " + name);
		}

		final View thirdView = ViewBindings.findChildViewById(rootView, R.id.third_view);
	    if (thirdView == null)
	    {
            final String name = rootView.getResources().getResourceName(R.id.third_view);
			throw new NullPointerException("Missing required view with ID: " + name);
		}

		final View fourthView = ViewBindings.findChildViewById(rootView, R.id.fourth_view);
	    if (fourthView == null)
	    {
            final String name = rootView.getResources().getResourceName(R.id.fourth_view);
			throw new NullPointerException("Missing required view with ID: " + name);
		}

		return new FrameViewsBinding(frame, frame, firstView, secondView, thirdView, fourthView);
	}

}
