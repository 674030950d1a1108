/*
 * Adds a debounce to the autocomplete field. Each text change replaces the pending message on a
 * main-thread Handler, so filtering starts only after typing pauses for the delay, 1200 ms unless
 * changed. While it waits, the view shows the optional loading indicator in place of the clear
 * button and swaps them back when onFilterComplete reports the result.
 */
package id.miroto.client.autocomplete;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class DelayAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    private static final int MESSAGE_TEXT_CHANGED = 100;
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 1200;

    private ProgressBar mLoadingIndicator;
    private int mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;
    private ImageView mClearButton;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            try{
                // obtainMessage(what, obj) leaves arg1 at 0, so the keyCode passed to the
                // superclass is always 0.
                DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        mLoadingIndicator = progressBar;
    }

    public void setClearButton(ImageView clearButton) {
        mClearButton = clearButton;
    }

    public void setAutoCompleteDelay(int autoCompleteDelay) {
        mAutoCompleteDelay = autoCompleteDelay;
    }

    // Debounce: filtering only runs once typing has paused for mAutoCompleteDelay ms
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // Only the loading indicator is checked for null, so setClearButton must be called
        // whenever setLoadingIndicator is.
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.VISIBLE);
            mClearButton.setVisibility(View.GONE);
        }
        // Example: keys at 0, 500 and 900 ms remove the first two pending messages, so only the
        // last text is filtered, at 2100 ms.
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text), mAutoCompleteDelay);
    }

    @Override
    public void onFilterComplete(int count) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.GONE);
            mClearButton.setVisibility(View.VISIBLE);
        }
        super.onFilterComplete(count);
    }
}
