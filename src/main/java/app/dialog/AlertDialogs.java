/*
 * Button dialog fragment that shows an optional title, a message, an optional footer and one or
 * two buttons. newInstance puts the text and button resource ids in the arguments bundle and puts
 * the callback both in a static field and in the instance. onCreateView reads those arguments and
 * the option flags to build the view, so the fluent setters must run before the view is created. A
 * button click dismisses the dialog and reports BUTTON_POSITIVE or BUTTON_NEGATIVE to the static
 * listener. If the dialog closes without a click, onDestroyView reports one of them instead.
 */
package app.dialog;

import com.zenvavio.android.R;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;

import app.ui.binding.ButtonRowBinding;

public class AlertDialogs
    extends
        DialogFragment
{

    private ButtonRowBinding binding;

    /**
     * When true, onResume applies the green text color to the first button once and resets the
     * flag.
     */
    private boolean tintPending = false;
    /**
     * Set after a button click so that onDestroyView does not report a second, implicit choice.
     */
    private boolean buttonPressed = false;

    /**
     * These option flags are read only while the view is built, so changing them afterwards has no
     * effect on a shown dialog.
     */
    private boolean cancelableOnTouchOutside = false;
    private boolean linkifyMessage = false;
    private boolean centerText = false;
    private boolean verticalButtons = false;

    /**
     * Shown under the message only when non-empty; otherwise the subtitle view keeps its layout
     * visibility.
     */
    private String footerText;

    /**
     * Replaced by every newInstance call, including with null, and cleared in onDestroyView of
     * the dialog that set it.
     */
    private static DialogInterface.OnClickListener sListener;

    /**
     * The instance's own callback, kept only so onDestroyView can tell whether the static listener
     * still belongs to this dialog.
     */
    private DialogInterface.OnClickListener listener;

    /**
     * All other ids are 0, so there is no title, the first button keeps its layout text and the
     * second button is hidden. The null listener also clears any listener a previous dialog left.
     */
    public static AlertDialogs newInstanceWithMessageId(int message)
    {
        return newInstance(message, 0, 0, 0, null, null);
    }

    public static AlertDialogs newInstanceWithMessage(String message)
    {
        return newInstance(0, 0, 0, 0, message, null);
    }

    /**
     * A 0 id means "not set", because every check in onCreateView tests for a value greater than
     * 0.
     */
    public static AlertDialogs newInstance(int message, int title, int positive,
            int negative, String messageStr, DialogInterface.OnClickListener listener)
    {
        AlertDialogs fragment = new AlertDialogs();
        Bundle args = new Bundle();
        args.putInt("MessageId", message);
        args.putInt("TitleId", title);
        args.putInt("PositiveId", positive);
        args.putInt("NegativeId", negative);
        args.putString("MessageString", messageStr);
        fragment.setArguments(args);

        // Any listener set by an earlier dialog is overwritten here.
        sListener=listener;
        fragment.listener = listener;
        return fragment;
    }

    /**
     * With linkify on, escaped slashes are unescaped before HTML parsing (a\/b becomes a/b), and
     * the movement method makes the links clickable. The compact HTML mode is only available from
     * API 24, so older devices use the one-argument overload.
     */
    private void setMessageText(TextView titleText, String message)
    {
        if (linkifyMessage) {
            message = message.replace("\\/", "/");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                titleText.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT));
            } else {
                titleText.setText(Html.fromHtml(message));
            }
            titleText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            titleText.setText(message);
        }
        if (centerText)
            titleText.setGravity(Gravity.CENTER);
    }

    public AlertDialogs setCenterText(boolean centerText)
    {
        this.centerText = centerText;
        return this;
    }

    public AlertDialogs setLinkify(boolean linkifyMessage)
    {
        this.linkifyMessage = linkifyMessage;
        return this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The left-icon feature was requested in onCreateView before the content was set. Its
        // drawable can only be assigned now, once the window content exists.
        if (getArguments().getInt("TitleId") == android.R.string.dialog_alert_title)
            getDialog().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.dialog_alert_icon_holo_dark);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_App_ButtonDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        Window window = getDialog().getWindow();
        if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        getDialog().setCanceledOnTouchOutside(cancelableOnTouchOutside);

        binding = ButtonRowBinding.inflate(inflater, container, false);

        int titleId = getArguments().getInt("TitleId");
        if (titleId > 0)
        {
            // A title of 0 leads to the else branch, which sets an empty title rather than leaving
            // the default one.
            getDialog().setTitle(titleId);
            // requestWindowFeature must run before the dialog's content is installed, which is why
            // it happens here during view creation.
            if (titleId == android.R.string.dialog_alert_title)
                getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }
        else
            getDialog().setTitle("");

        int messageId = getArguments().getInt("MessageId");
        // A message resource id wins over the string argument. The string is used only when it is
        // non-empty; otherwise the message view keeps its layout text.
        if (messageId > 0)
        {
            String message = getString(messageId);
            setMessageText(binding.titleText, message);
        }
        else
        {
            String message = getArguments().getString("MessageString");
            if (!Strings.isNullOrEmpty(message))
                setMessageText(binding.titleText, message);
        }
        
        if (!Strings.isNullOrEmpty(footerText)){
            binding.subtitleText.setText(footerText);
            binding.subtitleText.setVisibility(View.VISIBLE);
        }

        int negativeId = getArguments().getInt("NegativeId");
        if (negativeId > 0)
        {
            binding.secondButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // dismiss() removes the fragment through a transaction that runs later, so
                    // buttonPressed is already true when onDestroyView checks it.
                    AlertDialogs.this.dismiss();
                    if (sListener != null)
                        sListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
                    buttonPressed = true;
                }
            });
            binding.secondButton.setText(negativeId);
        }
        else
            binding.secondButton.setVisibility(View.GONE);

        // The first button is always wired, even when its positive id is 0, so tapping it still
        // reports BUTTON_POSITIVE.
        binding.firstButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                AlertDialogs.this.dismiss();
                if (sListener != null)
                    sListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                buttonPressed = true;
            }
        });

        int positiveId = getArguments().getInt("PositiveId");
        if (positiveId > 0)
            binding.firstButton.setText(positiveId);

        if (verticalButtons)
        {
            // Each button gets the container's width, and both buttons share one params object.
            // The second button is then removed and re-added so that it sits last, below the
            // first.
            binding.container.setOrientation(LinearLayout.VERTICAL);
            ViewGroup.LayoutParams parentLayoutParams = binding.container.getLayoutParams();
            ViewGroup.LayoutParams buttonLayoutParams = binding.secondButton.getLayoutParams();
            buttonLayoutParams.width = parentLayoutParams.width;
            binding.secondButton.setLayoutParams(buttonLayoutParams);
            binding.firstButton.setLayoutParams(buttonLayoutParams);

            binding.container.removeView(binding.secondButton);
            binding.container.addView(binding.secondButton);
        }

        return binding.getRootView();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Closing without a button click counts as cancel when a second button is visible, and as
        // OK otherwise. For example, a dialog from newInstanceWithMessageId hides its second
        // button, so it reports BUTTON_POSITIVE.
        if (!buttonPressed && sListener != null)
        {
            sListener.onClick(null, binding.secondButton.getVisibility() == View.VISIBLE ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE);
        }
        // Cleared only while it is still this dialog's own, so a dialog opened from a button
        // callback keeps its listener.
        if (sListener == listener)
            sListener =null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (tintPending)
        {
            binding.firstButton.setTextColor(getResources().getColor(R.color.green_button_text));
            tintPending = false;
        }
    }

}
