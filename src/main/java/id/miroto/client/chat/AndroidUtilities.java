package id.miroto.client.chat;

import android.content.res.Resources;

/**
 * Screen-size helpers for the chat screens.
 */
public class AndroidUtilities {

    /**
     * Converts dp to whole pixels with the display density, rounding up so a non-zero size never
     * becomes 0 px.
     */
    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) Math.ceil(density * value);
    }
}
