// Stand-in for com.chaos.view.PinView (PinView library), written from this app's calls.
package com.chaos.view;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * An EditText for PIN codes that holds at most itemCount characters. The item count comes from the
 * layout attribute app:itemCount when present, else 4; this stand-in draws a plain EditText.
 */
public class PinView extends AppCompatEditText {
    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";
    private static final int DEFAULT_ITEM_COUNT = 4;

    private int itemCount = DEFAULT_ITEM_COUNT;

    public PinView(Context context) {
        super(context);
        setItemCount(DEFAULT_ITEM_COUNT);
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setItemCount(readItemCount(attrs));
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setItemCount(readItemCount(attrs));
    }

    private static int readItemCount(AttributeSet attrs) {
        if (attrs == null) return DEFAULT_ITEM_COUNT;
        String value = attrs.getAttributeValue(APP_NS, "itemCount");
        if (value == null) return DEFAULT_ITEM_COUNT;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_ITEM_COUNT;
        }
    }

    /** Sets how many characters the PIN has; longer input is cut to this length. */
    public void setItemCount(int count) {
        if (count < 0) {
            throw new IllegalArgumentException("item count must not be negative");
        }
        itemCount = count;
        List<InputFilter> filters = new ArrayList<>();
        InputFilter[] current = getFilters();
        if (current != null) {
            for (InputFilter filter : current) {
                if (!(filter instanceof InputFilter.LengthFilter)) {
                    filters.add(filter);
                }
            }
        }
        filters.add(new InputFilter.LengthFilter(count));
        setFilters(filters.toArray(new InputFilter[0]));
        CharSequence text = getText();
        if (text != null && text.length() > count) {
            setText(text.subSequence(0, count));
        }
    }

    public int getItemCount() {
        return itemCount;
    }
}
