/*
 * Gives typed references to the twenty-seven views of the login_form layout, whose root is a
 * RelativeLayout. inflate builds the view and passes it to bind, which looks up twenty-six
 * children by ID one after another and stops with a NullPointerException naming the first ID that
 * is absent. The remaining field, contentLayout, is the root itself, taken by cast partway through
 * the lookups. All views then go, in parameter order, to a private constructor that stores them in
 * final fields.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvavio.android.widgets.HeaderWidget;
import com.zenvavio.android.widgets.PasswordVisibility;

import androidx.viewbinding.ViewBindings;

import com.zenvavio.android.R;

    public final class LoginFormBinding
    {
	    /**
	     * Holds the same object as contentLayout, since both come from the root passed to bind.
	     */
	    private final RelativeLayout rootView;
        public final Button backButton;
        public final Button saveButton;
        public final Button cancelButton;
        public final Button clearButton;
        public final LinearLayout topRow;
        public final LinearLayout middleRow;
        public final LinearLayout bottomRow;
        public final Button submitButton;
        public final ImageView logoView;
        /**
         * Its class is imported from outside the Android widget set; bind casts the view found
         * under header_widget to it, so the layout must declare a view of that class there.
         */
        public final HeaderWidget headerWidget;
        /**
         * Not looked up by ID: bind assigns the root view here, so it is the same RelativeLayout
         * as rootView.
         */
        public final RelativeLayout contentLayout;
        /**
         * Filled from the username_input ID, not from an ID named after the field.
         */
        public final EditText emailInput;
        public final PasswordVisibility passwordVisibility;
        public final ProgressBar progressBar;
        public final CheckBox rememberCheckBox;
        /**
         * Filled from password_input; this field and emailInput are both EditText, so swapping
         * their constructor arguments would still compile.
         */
        public final EditText passwordInput;
        public final TextView statusText;
        public final RelativeLayout footerLayout;
        public final TextView hintText;
        public final Button actionButton;
        public final LinearLayout actionRow;
        public final RelativeLayout formLayout;
        public final LinearLayout footerRow;
        public final Button googleButton;
        public final Button facebookButton;
        public final Button appleButton;
        public final Button forgotPasswordButton;


		/**
		 * Takes twenty-eight arguments, many of the same Button or LinearLayout type, so the
		 * compiler cannot catch two swapped arguments; the call in bind must list them in exactly
		 * this order.
		 */
		private LoginFormBinding(RelativeLayout rootView, Button backButton, Button saveButton, Button cancelButton, Button clearButton, LinearLayout topRow, LinearLayout middleRow, LinearLayout bottomRow, Button submitButton, ImageView logoView, HeaderWidget headerWidget, RelativeLayout contentLayout, EditText emailInput, PasswordVisibility passwordVisibility, ProgressBar progressBar, CheckBox rememberCheckBox, EditText passwordInput, TextView statusText, RelativeLayout footerLayout, TextView hintText, Button actionButton, LinearLayout actionRow, RelativeLayout formLayout, LinearLayout footerRow, Button googleButton, Button facebookButton, Button appleButton, Button forgotPasswordButton)
		{
			this.rootView = rootView;
            this.backButton = backButton;
			this.saveButton = saveButton;
            this.cancelButton = cancelButton;
            this.clearButton = clearButton;
            this.topRow = topRow;
            this.middleRow = middleRow;
            this.bottomRow = bottomRow;
            this.submitButton = submitButton;
            this.logoView = logoView;
            this.headerWidget = headerWidget;
            this.contentLayout = contentLayout;
			this.emailInput = emailInput;
			this.passwordVisibility = passwordVisibility;
			this.progressBar = progressBar;
			this.rememberCheckBox = rememberCheckBox;
			this.passwordInput = passwordInput;
			this.statusText = statusText;
			this.footerLayout = footerLayout;
			this.hintText = hintText;
			this.actionButton = actionButton;
			this.actionRow = actionRow;
			this.formLayout = formLayout;
			this.footerRow = footerRow;
			this.googleButton = googleButton;
			this.facebookButton = facebookButton;
			this.appleButton = appleButton;
			this.forgotPasswordButton = forgotPasswordButton;
		}


		public static LoginFormBinding bind(View rootView)
		{
		    // Each lookup is followed at once by its null check, so when several views are missing
		    // only the first in this sequence, starting at back_button, is named in the exception.
		    final Button backButton = (Button) ViewBindings.findChildViewById(rootView, R.id.back_button);
		    if (backButton == null)
		    {
                // getResourceName turns the numeric ID into its full resource name for the
                // message; it runs only on the failure path.
                final String name = rootView.getResources().getResourceName(R.id.back_button);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final Button saveButton = (Button) ViewBindings.findChildViewById(rootView, R.id.save_button);
		    if (saveButton == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.save_button);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final Button cancelButton = (Button) ViewBindings.findChildViewById(rootView, R.id.cancel_button);
		    if (cancelButton == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.cancel_button);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final Button clearButton = (Button) ViewBindings.findChildViewById(rootView, R.id.clear_button);
		    if (clearButton == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.clear_button);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			// The three rows are cast to LinearLayout; a view of another class under one of these
			// IDs makes the cast throw ClassCastException.
			final LinearLayout topRow = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.top_row);
		    if (topRow == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.top_row);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final LinearLayout middleRow = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.middle_row);
		    if (middleRow == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.middle_row);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final LinearLayout bottomRow = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.bottom_row);
		    if (bottomRow == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.bottom_row);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final Button submitButton = (Button) ViewBindings.findChildViewById(rootView, R.id.submit_button);
		    if (submitButton == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.submit_button);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			// logoView is found under icon_view, the same ID name DialogBinding uses for its
			// iconView.
			final ImageView logoView = (ImageView) ViewBindings.findChildViewById(rootView, R.id.icon_view);
		    if (logoView == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.icon_view);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final HeaderWidget headerWidget = (HeaderWidget) ViewBindings.findChildViewById(rootView, R.id.header_widget);
		    if (headerWidget == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.header_widget);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			// The root is cast here, after ten lookups and before the rest, so a root that is not
			// a RelativeLayout fails with ClassCastException only once those first ten views were
			// found.
			final RelativeLayout contentLayout = (RelativeLayout) rootView;

			final EditText emailInput = (EditText) ViewBindings.findChildViewById(rootView, R.id.username_input);
		    if (emailInput == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.username_input);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			// Cast to the imported PasswordVisibility class; a view of another class under this ID
			// fails the cast.
			final PasswordVisibility passwordVisibility = (PasswordVisibility) ViewBindings.findChildViewById(rootView, R.id.password_visibility);
		    if (passwordVisibility == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.password_visibility);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, R.id.progress_bar);
		    if (progressBar == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.progress_bar);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			// A view under remember_check_box that is not a CheckBox fails this cast with
			// ClassCastException.
			final CheckBox rememberCheckBox = (CheckBox) ViewBindings.findChildViewById(rootView, R.id.remember_check_box);
		    if (rememberCheckBox == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.remember_check_box);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			// Lookup order follows the constructor's parameter order; it only decides which
			// missing ID is reported first.
			final EditText passwordInput = (EditText) ViewBindings.findChildViewById(rootView, R.id.password_input);
		    if (passwordInput == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.password_input);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, R.id.status_text);
		    if (statusText == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.status_text);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			// footerLayout and formLayout are looked up as children, unlike contentLayout, which
			// is the root cast directly.
			final RelativeLayout footerLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, R.id.footer_layout);
		    if (footerLayout == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.footer_layout);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final TextView hintText = (TextView) ViewBindings.findChildViewById(rootView, R.id.hint_text);
		    if (hintText == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.hint_text);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			// actionButton and actionRow come from action_button and action_row, not from the
			// item_action_button ID used by ItemDetailBinding.
			final Button actionButton = (Button) ViewBindings.findChildViewById(rootView, R.id.action_button);
		    if (actionButton == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.action_button);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final LinearLayout actionRow = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.action_row);
		    if (actionRow == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.action_row);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final RelativeLayout formLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, R.id.form_layout);
		    if (formLayout == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.form_layout);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			// footerRow (footer_row) is a LinearLayout, while footerLayout (footer_layout) above
			// is a RelativeLayout; the two IDs name different views.
			final LinearLayout footerRow = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.footer_row);
		    if (footerRow == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.footer_row);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			// The last four buttons, ending at forgot_password_button, close the sequence; a
			// missing one is only detected after every earlier view was found.
			final Button googleButton = (Button) ViewBindings.findChildViewById(rootView, R.id.google_button);
		    if (googleButton == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.google_button);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final Button facebookButton = (Button) ViewBindings.findChildViewById(rootView, R.id.facebook_button);
		    if (facebookButton == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.facebook_button);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final Button appleButton = (Button) ViewBindings.findChildViewById(rootView, R.id.apple_button);
		    if (appleButton == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.apple_button);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			final Button forgotPasswordButton = (Button) ViewBindings.findChildViewById(rootView, R.id.forgot_password_button);
		    if (forgotPasswordButton == null)
		    {
                final String name = rootView.getResources().getResourceName(R.id.forgot_password_button);
				throw new NullPointerException("Missing required view with ID: " + name);
			}

			// Arguments follow the constructor's parameter order exactly; rootView and
			// contentLayout receive the same root object.
			return new LoginFormBinding((RelativeLayout) rootView, backButton, saveButton, cancelButton, clearButton, topRow, middleRow, bottomRow, submitButton, logoView, headerWidget, contentLayout, emailInput, passwordVisibility, progressBar, rememberCheckBox, passwordInput, statusText, footerLayout, hintText, actionButton, actionRow, formLayout, footerRow, googleButton, facebookButton, appleButton, forgotPasswordButton);
		}


		public static LoginFormBinding inflate(LayoutInflater inflater)
		{
		    // Uses a null parent and no attach, so the root has no parent layout parameters and
		    // must be added to a hierarchy by the caller.
		    return LoginFormBinding.inflate(inflater, null, false);
		}


		public static LoginFormBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent)
		{
	        // With attachToParent false the inflater returns the new root itself; addView then
	        // attaches it when asked, and a null parent with a true flag throws there.
	        final View rootView = inflater.inflate(R.layout.login_form, parent, false);
	        if (attachToParent)
			{
	            parent.addView(rootView);
			}

			return bind(rootView);
        }


		/**
		 * Returns the same object as the public contentLayout field.
		 */
		public RelativeLayout getRootView()
		{
			return rootView;
		}
    }
