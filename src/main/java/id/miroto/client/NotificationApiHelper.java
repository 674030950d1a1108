/*
 * Wraps three constructors that newer Android versions add: a notification builder bound to a
 * channel id, a notification channel and an ICU date format. The messaging service and the
 * application class call the first two only inside their Android O version checks.
 */
package id.miroto.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.icu.text.SimpleDateFormat;

import java.util.Locale;

/**
 * Wrappers for constructors from newer API levels; callers guard them with an SDK version check.
 */
public final class NotificationApiHelper {

    public static Notification.Builder createBuilder(Context ctx, String channelId) {
        return new Notification.Builder(ctx, channelId);
    }

    public static NotificationChannel createChannel(String id,
                                                    CharSequence name,
                                                    int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * The ICU date format class used here needs API 24.
     */
    public static SimpleDateFormat createDateFormat(String pattern, Locale locale) {
        return new SimpleDateFormat(pattern, locale);
    }

    public static void placeholder() {
    }
}
