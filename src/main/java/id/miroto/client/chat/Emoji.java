package id.miroto.client.chat;

import android.graphics.Paint;

/**
 * Emoji handling for the chat bubbles. Android draws emoji from the system font itself, so the
 * text needs no image spans: replaceEmoji hands the message back as it is, ready to be joined
 * with the trailing spaces and parsed by Html.fromHtml.
 */
public class Emoji {

    /**
     * fontMetrics and size (the emoji size in pixels, from AndroidUtilities.dp) would size drawn
     * emoji; with system emoji they are not needed. A null message stays null.
     */
    public static CharSequence replaceEmoji(CharSequence cs, Paint.FontMetricsInt fontMetrics, int size) {
        return cs;
    }
}
