/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md §2), for the tests
 * and the start: sms_api, the one-time codes for login (LogC), register (RegC) and the phone
 * change (EditC). The SMS/WhatsApp message goes to the Outbox.
 */
package standin.backend;

import org.json.JSONObject;

final class SmsApi extends Api {

    SmsApi(BackendServer server) {
        super(server);
    }

    @Override
    void register() {
        post("sms_api/send_otp", this::sendOtp);
    }

    /**
     * The 5-digit code the app derives from hash_token (the same sums as _global_function.getOTP):
     * d[219]+d[218], d[89]+d[401], d[401]+d[12], d[147]+d[146], d[301]+d[0], joined, first 5 chars.
     */
    static String codeFor(String hashToken) {
        int[][] pairs = {{219, 218}, {89, 401}, {401, 12}, {147, 146}, {301, 0}};
        StringBuilder code = new StringBuilder();
        for (int[] p : pairs) code.append(digit(hashToken, p[0]) + digit(hashToken, p[1]));
        return code.substring(0, 5);
    }

    private static int digit(String s, int i) {
        return s.charAt(i) - '0';
    }

    /**
     * Params no_hp, target, log_token, hash_token, otp_method (wa|sms), plus kode_otp,
     * version_code, fullname, email (unused). LogC and EditC need the log_token that json_check
     * gave for no_hp (for EditC no_hp is the current number); RegC needs a number not yet
     * registered. Answers {status, otp = hash_token, message}.
     */
    private JSONObject sendOtp(Request r) {
        String phone = r.str("no_hp").trim();
        String target = r.str("target");
        String hash = r.str("hash_token");
        String method = r.str("otp_method", "sms").equals("wa") ? Outbox.WHATSAPP : Outbox.SMS;

        if (phone.isEmpty()) return fail("Nomor HP tidak boleh kosong", "otp", "-");
        if (!hash.matches("\\d{402,}")) return fail("Permintaan kode OTP tidak valid", "otp", "-");
        String purpose;
        switch (target) {
            case "LogC", "EditC" -> {
                if (store.userByPhone(phone) == null) return fail("Nomor HP belum terdaftar", "otp", "-");
                if (!store.logTokenMatches(phone, r.str("log_token"))) {
                    return fail("Sesi verifikasi tidak valid, silahkan ulangi", "otp", "-");
                }
                purpose = target.equals("LogC") ? "masuk ke akun anda" : "mengubah nomor HP anda";
            }
            case "RegC" -> {
                if (store.userByPhone(phone) != null) return fail("Nomor HP sudah terdaftar", "otp", "-");
                purpose = "menyelesaikan pendaftaran";
            }
            default -> {
                return fail("Permintaan kode OTP tidak valid", "otp", "-");
            }
        }

        String code = codeFor(hash);
        store.putOtp(new Store.Otp(phone, code, hash, target, method));
        outbox.add(method, phone, "", "Masukkan kode OTP: " + code + " untuk " + purpose
                + ". Jangan berikan kode ini kepada siapa pun.", target);
        return ok("otp", hash, "message", "-");
    }
}
