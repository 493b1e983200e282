/*
 * Checkbox with no text whose icon shows the password state. The constructor sets
 * ic_password_hidden, and setChecked shows the hidden icon when checked and the shown icon when
 * unchecked.
 */
package com.zenvavio.android.widgets;

import com.zenvavio.android.R;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class PasswordVisibility extends AppCompatCheckBox {
    public PasswordVisibility(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setText("");
        setButtonDrawable(R.drawable.ic_password_hidden);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        setButtonDrawable(checked ? R.drawable.ic_password_hidden : R.drawable.ic_password_shown);
    }
}
