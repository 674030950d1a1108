/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md), for the tests and
 * the start: the outbox of the services that are not rebuilt. What the real backend would send by
 * SMS, WhatsApp, e-mail or push is recorded here instead, for tests and the start to read.
 */
package standin.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Outbox {

    /** Channels of a message. */
    public static final String SMS = "sms", WHATSAPP = "wa", EMAIL = "email", PUSH = "push";

    /**
     * One sent message. {@code to} is a phone number (sms, wa), an e-mail address or a device
     * token (push); {@code subject} is the e-mail subject or push title ("" for sms/wa);
     * {@code tag} says what it was for (the OTP target such as "LogC", or the push type).
     */
    public record Message(String channel, String to, String subject, String text, String tag, long time) {}

    private static final Pattern OTP_CODE = Pattern.compile("kode OTP: (\\d{5})");

    private final List<Message> messages = new ArrayList<>();

    public synchronized Message add(String channel, String to, String subject, String text, String tag) {
        Message m = new Message(channel, to, subject, text, tag, System.currentTimeMillis());
        messages.add(m);
        return m;
    }

    /** Every message so far, oldest first. */
    public synchronized List<Message> all() {
        return new ArrayList<>(messages);
    }

    /** The messages sent to this phone, address or token, oldest first. */
    public synchronized List<Message> to(String to) {
        List<Message> out = new ArrayList<>();
        for (Message m : messages) if (m.to().equals(to)) out.add(m);
        return out;
    }

    /** The newest message to this recipient, or null. */
    public synchronized Message last(String to) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).to().equals(to)) return messages.get(i);
        }
        return null;
    }

    /** The code of the newest OTP message (SMS or WhatsApp) sent to this phone, or null. */
    public synchronized String lastOtp(String phone) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if (!m.to().equals(phone) || m.channel().equals(EMAIL) || m.channel().equals(PUSH)) continue;
            Matcher code = OTP_CODE.matcher(m.text());
            if (code.find()) return code.group(1);
        }
        return null;
    }

    public synchronized void clear() {
        messages.clear();
    }
}
