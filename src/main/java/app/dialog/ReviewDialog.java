/*
 * Review prompt dialog with three buttons and a close view. Each click dismisses the dialog, logs
 * an analytics event for the choice, and then passes the clicked view to the static listener set
 * by the most recent newInstance call. The listener is cleared when the dialog detaches.
 */
package app.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import app.support.AppAnalytics;

import com.zenvavio.android.R;

public class ReviewDialog
    extends
        DialogFragment
{

    /**
     * One listener is shared by all four views, and the view id tells them apart.
     */
    private View.OnClickListener clickListener =
        new View.OnClickListener()
        {
            private void logClick(String label, int value) {
                AppAnalytics.logEvent("Review Dialog", label, "", value);
            }

            @Override
            public void onClick(View v)
            {
                ReviewDialog.this.dismiss();
                // Only button1 logs value 1. The close view logs the same "Later" event as
                // button3, and any other id logs nothing but is still forwarded.
                switch (v.getId())
                {
                case R.id.button1:
                    logClick("Review", 1);
                    break;
                case R.id.button2:
                    logClick("Mail", 0);
                    break;
                case R.id.button3:
                    logClick("Later", 0);
                    break;
                case R.id.action_close:
                    logClick("Later", 0);
                    break;
                default:
                }
                if (sDismissListener != null)
                    sDismissListener.onClick(v);
            }

        };

    /**
     * Static and not stored in arguments: every instance shares the listener from the latest
     * newInstance call, and null skips forwarding. Cleared when the dialog is detached.
     */
    private static View.OnClickListener sDismissListener;

    public static ReviewDialog newInstance(View.OnClickListener listener)
    {
        sDismissListener = listener;
        return new ReviewDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.dialog_review, container);
        Window window = getDialog().getWindow();

        // Without a window, the view is returned with no title and no click listeners, so its
        // buttons do nothing.
        if (window == null)
            return rootView;

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().setTitle(R.string.review_title);

        rootView.findViewById(R.id.button1).setOnClickListener(clickListener);
        rootView.findViewById(R.id.button2).setOnClickListener(clickListener);
        rootView.findViewById(R.id.button3).setOnClickListener(clickListener);
        rootView.findViewById(R.id.action_close).setOnClickListener(clickListener);

        return rootView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // After this, clicks are no longer forwarded until newInstance sets a listener again.
        sDismissListener = null;
    }

}
