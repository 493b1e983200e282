package com.zenvavio.android.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class PasswordVisibility extends AppCompatCheckBox {
    public PasswordVisibility(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setText("");
        // Starts unchecked with the first drawable; setChecked swaps between the two drawables
        // from then on.
        setButtonDrawable(2131230948);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Each state change swaps the drawable, so the icon always matches the checked state.
        setButtonDrawable(checked ? 2131230948 : 2131230949);
    }
}
