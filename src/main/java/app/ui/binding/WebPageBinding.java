/*
 * Binds the web_page layout: a RelativeLayout root with two web views, a content layout and an
 * overlay whose own children are bound by FrameViewsBinding. bind checks each ID in turn, hands
 * the overlay to FrameViewsBinding.bind before looking up sd_web_view, and casts the root last.
 * Only the three-argument inflate is offered here.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.zenvavio.android.app.workspace.v2.SdWebView;

import androidx.viewbinding.ViewBindings;

import com.zenvavio.android.R;

    public final class WebPageBinding
    {
	    private final RelativeLayout rootView;
        public final WebView webView;
        public final RelativeLayout contentLayout;
        /**
         * A nested binding for the overlay rather than the view itself; the overlay view is
         * reached through its public frame field.
         */
        public final FrameViewsBinding overlayBinding;
        public final SdWebView sdWebView;


		private WebPageBinding(RelativeLayout rootView, WebView webView, RelativeLayout contentLayout, FrameViewsBinding overlayBinding, SdWebView sdWebView)
		{
			this.rootView = rootView;
            this.webView = webView;
            this.contentLayout = contentLayout;
            this.overlayBinding = overlayBinding;
            this.sdWebView = sdWebView;
		}


		public static WebPageBinding bind(View rootView)
		{
		    final WebView webView = (WebView) ViewBindings.findChildViewById(rootView, R.id.web_view);
		    if (webView == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.web_view);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final RelativeLayout contentLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, R.id.content_layout);
		    if (contentLayout == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.content_layout);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			// The overlay is first found as a plain View so its absence gets this class's message
			// before the nested bind runs.
			final View overlay = ViewBindings.findChildViewById(rootView, R.id.overlay);
		    if (overlay == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.overlay);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			// The nested bind casts overlay to FrameLayout and requires its four child IDs, so a
			// failure there surfaces before sd_web_view is checked.
			final FrameViewsBinding overlayBinding = FrameViewsBinding.bind(overlay);
			final SdWebView sdWebView = (SdWebView) ViewBindings.findChildViewById(rootView, R.id.sd_web_view);
		    if (sdWebView == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.sd_web_view);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			// The root must be a RelativeLayout; the cast happens only after every lookup,
			// including the nested one, has passed.
			return new WebPageBinding((RelativeLayout) rootView, webView, contentLayout, overlayBinding, sdWebView);
		}


		public static WebPageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent)
		{
	        final View rootView = inflater.inflate(R.layout.web_page, parent, false);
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
