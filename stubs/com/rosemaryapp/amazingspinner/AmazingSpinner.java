// Stand-in for com.rosemaryapp.amazingspinner (AmazingSpinner): a drop-down list field, used
// as a View inside a TextInputLayout and driven by unnamed.FormatSpinnerAdapter. Not editable:
// a tap opens the list.
package com.rosemaryapp.amazingspinner;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class AmazingSpinner extends AutoCompleteTextView {

	public AmazingSpinner(Context context) {
		this(context, null);
	}

	public AmazingSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setInputType(InputType.TYPE_NULL);
		setKeyListener(null);
		setFocusable(false);
		setThreshold(0);
		setOnClickListener(v -> {
			if (isEnabled()) showDropDown();
		});
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}
}
