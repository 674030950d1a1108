package id.miroto.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS that SmsRetriever matched for this app and passes its 5-digit code to the open
 * verification screen (LoginVerification, PhoneVerification) as LocalBroadcast "otp_command" with
 * extra "otp". Messages without a 5-digit code and time-outs are ignored.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {

    // The first run of exactly five digits: "... kode OTP: 12345 ..." gives "12345".
    private static final Pattern OTP_PATTERN = Pattern.compile("(?<!\\d)\\d{5}(?!\\d)");

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;

        Bundle extras = intent.getExtras();
        if (extras == null) return;

        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status == null) return;

        switch (status.getStatusCode()) {
            case CommonStatusCodes.SUCCESS:
                String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
                String otp = getOtp(message);
                if (otp != null) {
                    Intent otpIntent = new Intent("otp_command");
                    otpIntent.putExtra("otp", otp);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(otpIntent);
                }
                break;
            case CommonStatusCodes.TIMEOUT:
                // Nothing arrived within 5 minutes: the user types the code.
                break;
        }
    }

    private static String getOtp(String message) {
        if (message == null) return null;
        Matcher matcher = OTP_PATTERN.matcher(message);
        return matcher.find() ? matcher.group() : null;
    }
}
