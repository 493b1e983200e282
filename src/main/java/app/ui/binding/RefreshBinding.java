/*
 * Binds the refresh layout, whose root is a SwipeRefreshLayout holding a required content_frame
 * child. bind looks up that one child first and throws a NullPointerException naming content_frame
 * if it is absent, then casts the root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.viewbinding.ViewBindings;

import com.zenvavio.android.R;

    public final class RefreshBinding
    {
	    /**
	     * rootView and refreshLayout are always the same SwipeRefreshLayout, the root passed to
	     * bind.
	     */
	    private final SwipeRefreshLayout rootView;
        public final FrameLayout contentFrame;
        public final SwipeRefreshLayout refreshLayout;


		private RefreshBinding(SwipeRefreshLayout rootView, FrameLayout contentFrame, SwipeRefreshLayout refreshLayout)
		{
			this.rootView = rootView;
            this.contentFrame = contentFrame;
			this.refreshLayout = refreshLayout;
		}


		public static RefreshBinding bind(View rootView)
		{
		    final FrameLayout contentFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.content_frame);
		    if (contentFrame == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.content_frame);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			// The root is taken by cast rather than by ID, so no missing-view check applies; a
			// root of another class throws ClassCastException.
			final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView;

			return new RefreshBinding(refreshLayout, contentFrame, refreshLayout);
		}


		public static RefreshBinding inflate(LayoutInflater inflater)
		{
		    // Inflates detached, with no parent layout parameters.
		    return RefreshBinding.inflate(inflater, null, false);
		}


		public static RefreshBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent)
		{
	        final View rootView = inflater.inflate(R.layout.refresh, parent, false);
	        if (attachToParent)
			{
	            parent.addView(rootView);
			}

			return bind(rootView);
        }


		public SwipeRefreshLayout getRootView()
		{
			return rootView;
		}
    }
