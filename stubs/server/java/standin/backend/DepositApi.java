/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md §3), for the tests
 * and the start: deposit, the wallet. Top-up by bank transfer or QRIS (with the transfer proof,
 * the cancel and the paid check), the QRIS payment of an order, and the balance transfer between
 * two users. deposit/create_invoice_voucher_topup (a donation) is not here.
 *
 * Banks are the seed table "banks" ({nama_bank, image (file under bank/), no_rekening,
 * nama_rekening}; the one named "QRIS" is the QRIS flow). A top-up is a row of the table
 * "deposits" ({id, client_id, nama_client, nama_bank, nominal, status "pending"/"paid"/
 * "cancelled", bukti, invoice_id, qris_content, tanggal}); its proof is the file
 * uploads/deposit/<bukti>. Every top-up and every QRIS order payment is an invoice of the payment
 * gateway (table "invoices", purpose "deposit" or "order"). The gateway is not rebuilt: an
 * invoice stays UNPAID, so the checks answer "not paid yet", until a test marks it paid
 * (Store.markPaid); a paid top-up then raises the balance, once, and writes the mutation. An
 * order's QRIS proof is kept as the order's qris_bukti, a tip typed at the check as its qris_tip.
 * A transfer moves the balance at once and writes the mutation of both users.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

final class DepositApi extends Api {

    DepositApi(BackendServer server) {
        super(server);
    }

    @Override
    void register() {
        post("deposit/cek_deposit", this::cekDeposit);
        post("deposit/add_deposit", this::addDeposit);
        post("deposit/cek_deposit_paid", this::cekDepositPaid);
        post("deposit/cek_topup_qris", this::cekTopupQris);
        post("deposit/deposit_cancel", this::cancel);
        post("deposit/upload_bukti", this::uploadBukti);
        post("deposit/cek_order_qris", this::cekOrderQris);
        post("deposit/cek_order_qris_paid", this::cekOrderQrisPaid);
        post("deposit/upload_bukti_order_qris", this::uploadBuktiOrder);
        post("deposit/cek_transfer", this::cekTransfer);
        post("deposit/transfer_saldo", this::transfer);
        store.onPaid("deposit", this::depositPaid);
    }

    static final long MIN_TOPUP = 10000, MAX_TOPUP = 2000000;
    private static final String NO_ACCOUNT = "Akun tidak ditemukan";
    private static final String QRIS = "QRIS";
    private static final String NOT_PAID = "Pembayaran belum kami terima, silahkan coba beberapa saat lagi";

    // ---- top-up ----------------------------------------------------------------------------

    /**
     * client_id, qris_support → {status, bank_alert, desc, …}: "before" with the banks (QRIS only
     * when qris_support is "1"), or "after" with the pending top-up.
     */
    private JSONObject cekDeposit(Request r) throws JSONException {
        Store.User u = client(r);
        String alert = store.app().optString("bank_alert", "-");
        if (u == null) return fail(NO_ACCOUNT, "bank_alert", alert, "desc", "-");
        JSONObject pending = pendingOf(u);
        if (pending != null) {
            JSONObject answer = pendingShape(pending);
            answer.put("bank_alert", alert);
            answer.put("desc", "after");
            return answer;
        }
        JSONArray banks = new JSONArray();
        for (JSONObject b : store.table("banks")) {
            if (b.optString("nama_bank").equals(QRIS) && !r.str("qris_support").equals("1")) continue;
            banks.put(obj("nama_bank", b.optString("nama_bank"), "image", b.optString("image", "-")));
        }
        return ok("bank_alert", alert, "desc", "before", "result", banks, "message", "-");
    }

    /**
     * client_id, nama_client, status_client, nama_bank, nominal → {status, nama_bank, …pending
     * shape}: a new pending top-up of 10 000 to 2 000 000 through a known bank, when none is
     * pending yet.
     */
    private JSONObject addDeposit(Request r) throws JSONException {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT, "nama_bank", "-");
        JSONObject bank = store.find("banks", "nama_bank", r.str("nama_bank"));
        if (bank == null) return fail("Silahkan pilih bank tujuan", "nama_bank", "-");
        String text = r.str("nominal").trim();
        long nominal = text.matches("\\d{1,9}") ? Long.parseLong(text) : -1;
        if (nominal < MIN_TOPUP) return fail("Minimal topup adalah " + rupiah(MIN_TOPUP), "nama_bank", "-");
        if (nominal > MAX_TOPUP) return fail("Maksimal topup adalah " + rupiah(MAX_TOPUP), "nama_bank", "-");
        if (pendingOf(u) != null) {
            return fail("Anda masih memiliki topup yang belum selesai, selesaikan atau batalkan terlebih dahulu", "nama_bank", "-");
        }

        String id = store.nextId();
        String invoice = newInvoice(u, "deposit", id, nominal);
        JSONObject deposit = obj("id", id, "client_id", u.id, "nama_client", r.str("nama_client", u.fullName),
                "nama_bank", bank.optString("nama_bank"), "nominal", nominal, "status", "pending", "bukti", "",
                "invoice_id", invoice, "tanggal", Store.now().format(Store.DATE_TIME));
        deposit.put("qris_content", bank.optString("nama_bank").equals(QRIS) ? qrisPayload(invoice, nominal) : "-");
        store.table("deposits").add(deposit);
        return pendingShape(deposit);
    }

    /** client_id → {status, message}: "true" once the user's latest top-up is paid. */
    private JSONObject cekDepositPaid(Request r) {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT);
        JSONObject latest = latestOf(u);
        if (latest != null && latest.optString("status").equals("paid")) {
            return ok("message", "Topup saldo sebesar " + rupiah(latest.optLong("nominal")) + " berhasil");
        }
        return fail("Belum terbayar");
    }

    /**
     * client_id, source ("deposit" or "order"), [order_id], tip → {status, message}: asks the
     * gateway whether the QRIS payment arrived. For an order a typed tip is kept with it.
     */
    private JSONObject cekTopupQris(Request r) throws JSONException {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT);
        if (r.str("source").equals("order")) {
            JSONObject order = orderOf(u, r.str("order_id"));
            if (order == null) return fail("Order tidak ditemukan");
            JSONObject invoice = invoiceOf("order", orderId(order));
            if (invoice == null || !isPaid(invoice)) return fail(NOT_PAID);
            long tip = r.num("tip", 0);
            if (tip > 0) order.put("qris_tip", tip);
            return ok("message", "Pembayaran order berhasil, terima kasih");
        }
        JSONObject latest = latestOf(u);
        if (latest == null) return fail("Tidak ada topup yang menunggu pembayaran");
        if (!latest.optString("status").equals("paid")) return fail(NOT_PAID);
        return ok("message", "Topup saldo sebesar " + rupiah(latest.optLong("nominal")) + " berhasil");
    }

    /** client_id → {status, message}: cancels the pending top-up; its invoice can no longer be paid. */
    private JSONObject cancel(Request r) throws JSONException {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT);
        JSONObject pending = pendingOf(u);
        if (pending == null) return fail("Tidak ada topup yang bisa dibatalkan");
        pending.put("status", "cancelled");
        JSONObject invoice = store.find("invoices", "id", pending.optString("invoice_id"));
        if (invoice != null && invoice.optString("status").equals("UNPAID")) invoice.put("status", "CANCELLED");
        return ok("message", "Topup dibatalkan");
    }

    /** Multipart client_id, file image → {status, bukti_transfer}: the proof of the pending top-up. */
    private JSONObject uploadBukti(Request r) throws JSONException {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT, "bukti_transfer", "-");
        JSONObject pending = pendingOf(u);
        if (pending == null) return fail("Tidak ada topup yang menunggu pembayaran", "bukti_transfer", "-");
        String name = saveProof(r, "topup_" + pending.optString("id"));
        if (name == null) return fail("File harus berupa gambar", "bukti_transfer", "-");
        pending.put("bukti", name);
        return ok("bukti_transfer", name, "message", "-");
    }

    /** The gateway's notice that a top-up's invoice was paid: the balance goes up once. */
    private void depositPaid(JSONObject invoice) {
        JSONObject deposit = store.find("deposits", "id", invoice.optString("purpose_id"));
        if (deposit == null || !deposit.optString("status").equals("pending")) return;
        Store.User u = store.user(deposit.optString("client_id"));
        if (u == null) return;
        try {
            deposit.put("status", "paid");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        store.changeBalance(u, deposit.optLong("nominal"), "Topup saldo via " + deposit.optString("nama_bank"));
    }

    /** Every key of a pending top-up, for either kind (the app reads the keys of its kind). */
    private JSONObject pendingShape(JSONObject deposit) {
        String bankName = deposit.optString("nama_bank");
        JSONObject bank = store.find("banks", "nama_bank", bankName);
        long nominal = deposit.optLong("nominal");
        boolean qris = bankName.equals(QRIS);
        String desc = qris
                ? "Scan kode QRIS di atas dengan aplikasi pembayaran anda dan bayar tepat <b>" + rupiah(nominal)
                        + "</b>. Saldo bertambah setelah pembayaran diterima."
                : "Transfer tepat <b>" + rupiah(nominal) + "</b> ke rekening " + bankName
                        + " di bawah ini, lalu kirim bukti transfer. Saldo bertambah setelah transfer diterima.";
        return ok("nama_bank", bankName, "nominal", nominal, "nominal_desc", desc,
                "image", bank == null ? "-" : bank.optString("image", "-"),
                "no_rekening", bank == null ? "-" : bank.optString("no_rekening", "-"),
                "nama_rekening", bank == null ? "-" : bank.optString("nama_rekening", "-"),
                "qris_content", deposit.optString("qris_content", "-"), "bukti", deposit.optString("bukti", ""),
                "show_cancel", "1", "show_cek_pembayaran", flag(qris), "show_tip", "0", "message", "-");
    }

    /** The user's pending top-up, or null. */
    private JSONObject pendingOf(Store.User u) {
        JSONObject latest = latestOf(u);
        return latest != null && latest.optString("status").equals("pending") ? latest : null;
    }

    /** The user's newest top-up that was not cancelled, or null. */
    private JSONObject latestOf(Store.User u) {
        List<JSONObject> all = store.table("deposits");
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject d = all.get(i);
            if (d.optString("client_id").equals(u.id) && !d.optString("status").equals("cancelled")) return d;
        }
        return null;
    }

    // ---- QRIS payment of an order ----------------------------------------------------------

    /**
     * client_id, order_id → {status, message, qris_content, nominal, nominal_desc, upload_bukti,
     * paid_status, show_cek_pembayaran, show_tip, image, bukti}: the QRIS invoice of the user's
     * order paid by QRIS (made on the first call), for the order's fare.
     */
    private JSONObject cekOrderQris(Request r) {
        Object[] none = {"qris_content", "-", "nominal", 0, "nominal_desc", "-", "upload_bukti", "0",
                "paid_status", "-", "show_cek_pembayaran", "0", "show_tip", "0", "image", "-", "bukti", ""};
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT, none);
        JSONObject order = orderOf(u, r.str("order_id"));
        if (order == null) return fail("Order tidak ditemukan", none);
        if (!order.optString("metode_bayar").equalsIgnoreCase(QRIS)) return fail("Order ini tidak dibayar dengan QRIS", none);
        String orderId = orderId(order);
        JSONObject invoice = invoiceOf("order", orderId);
        if (invoice == null) {
            long total = amount(order, "tarif_final") + amount(order, "jasa_harga");
            invoice = store.find("invoices", "id", newInvoice(u, "order", orderId, total));
        }
        long nominal = invoice.optLong("nominal");
        boolean paid = isPaid(invoice);
        JSONObject bank = store.find("banks", "nama_bank", QRIS);
        return ok("message", "-", "qris_content", qrisPayload(invoice.optString("id"), nominal), "nominal", nominal,
                "nominal_desc", "Scan kode QRIS di atas dan bayar tepat <b>" + rupiah(nominal) + "</b> untuk order #" + orderId + ".",
                "upload_bukti", "1", "paid_status", paid ? "PAID" : "UNPAID", "show_cek_pembayaran", flag(!paid),
                "show_tip", "1", "image", bank == null ? "qris.png" : bank.optString("image", "qris.png"),
                "bukti", order.optString("qris_bukti", ""));
    }

    /** client_id, order_id → {status, message}: "true" once the order's QRIS invoice is paid. */
    private JSONObject cekOrderQrisPaid(Request r) {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT);
        JSONObject order = orderOf(u, r.str("order_id"));
        if (order == null) return fail("Order tidak ditemukan");
        JSONObject invoice = invoiceOf("order", orderId(order));
        if (invoice == null || !isPaid(invoice)) return fail("Belum terbayar");
        return ok("message", "Pembayaran QRIS order #" + orderId(order) + " telah diterima");
    }

    /** Multipart client_id, order_id, file image → {status, bukti_transfer}. */
    private JSONObject uploadBuktiOrder(Request r) throws JSONException {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT, "bukti_transfer", "-");
        JSONObject order = orderOf(u, r.str("order_id"));
        if (order == null) return fail("Order tidak ditemukan", "bukti_transfer", "-");
        String name = saveProof(r, "order_" + orderId(order));
        if (name == null) return fail("File harus berupa gambar", "bukti_transfer", "-");
        order.put("qris_bukti", name);
        return ok("bukti_transfer", name, "message", "-");
    }

    // ---- transfer --------------------------------------------------------------------------

    /** client_id, no_hp → {status, full_name, phone_number, message}: the registered recipient. */
    private JSONObject cekTransfer(Request r) {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT, "full_name", "-", "phone_number", "-");
        Store.User to = store.userByPhone(r.str("no_hp").trim());
        if (to == null) return fail("Nomor HP tidak terdaftar sebagai pengguna Miroto", "full_name", "-", "phone_number", "-");
        if (to == u) return fail("Tidak dapat transfer ke nomor anda sendiri", "full_name", "-", "phone_number", "-");
        return ok("full_name", to.fullName, "phone_number", to.phone, "message", "-");
    }

    /**
     * client_id, nominal, no_hp → {status, message}: moves the amount from the sender's balance
     * to the recipient's and writes both mutations; refused above the sender's balance.
     */
    private JSONObject transfer(Request r) {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT);
        Store.User to = store.userByPhone(r.str("no_hp").trim());
        if (to == null) return fail("Nomor HP tidak terdaftar sebagai pengguna Miroto");
        if (to == u) return fail("Tidak dapat transfer ke nomor anda sendiri");
        String text = r.str("nominal").trim();
        long nominal = text.matches("\\d{1,9}") ? Long.parseLong(text) : 0;
        if (nominal <= 0) return fail("Nominal transfer tidak valid");
        if (nominal > u.balance) return fail("Saldo anda tidak mencukupi");
        store.changeBalance(u, -nominal, "Transfer saldo ke " + to.phone + " (" + to.fullName + ")");
        store.changeBalance(to, nominal, "Transfer saldo dari " + u.phone + " (" + u.fullName + ")");
        return ok("message", "Transfer saldo sebesar " + rupiah(nominal) + " ke " + to.fullName + " berhasil");
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** A new UNPAID invoice of the gateway; returns its id. */
    private String newInvoice(Store.User u, String purpose, String purposeId, long nominal) {
        String id = store.nextId();
        store.table("invoices").add(obj("id", id, "purpose", purpose, "purpose_id", purposeId, "client_id", u.id,
                "nominal", nominal, "status", "UNPAID", "created", Store.now().format(Store.DATE_TIME)));
        return id;
    }

    /** The newest invoice of this purpose and purpose_id that was not cancelled, or null. */
    private JSONObject invoiceOf(String purpose, String purposeId) {
        List<JSONObject> all = store.table("invoices");
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject inv = all.get(i);
            if (inv.optString("purpose").equals(purpose) && inv.optString("purpose_id").equals(purposeId)
                    && !inv.optString("status").equals("CANCELLED")) return inv;
        }
        return null;
    }

    private static boolean isPaid(JSONObject invoice) {
        return invoice.optString("status").equals("PAID");
    }

    /** The user's order with this order_id (or row id), or null. */
    private JSONObject orderOf(Store.User u, String orderId) {
        if (orderId.isEmpty()) return null;
        for (JSONObject o : store.table("orders")) {
            String owner = o.optString("client_id");
            if ((owner.equals(u.id) || owner.equals(u.realId))
                    && (orderId(o).equals(orderId) || o.optString("id").equals(orderId))) return o;
        }
        return null;
    }

    private static String orderId(JSONObject o) {
        return o.optString("order_id", o.optString("id", "-"));
    }

    private static long amount(JSONObject o, String key) {
        try {
            return Math.round(Double.parseDouble(o.optString(key, "0").trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Saves the uploaded picture as uploads/deposit/<prefix>_<n>.<ext>; its name, or null when it is no picture. */
    private String saveProof(Request r, String prefix) {
        Request.Upload upload = r.file("image");
        if (upload == null || upload.bytes().length == 0) return null;
        byte[] b = upload.bytes();
        String extension;
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) extension = ".jpg";
        else if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') extension = ".png";
        else return null;
        String name = prefix + "_" + store.nextId() + extension;
        store.putFile("deposit/" + name, b);
        return name;
    }

    /** "Rp 50.000". */
    static String rupiah(long amount) {
        DecimalFormat format = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(new Locale("in", "ID")));
        return "Rp " + format.format(amount);
    }

    /**
     * The EMV payload of a dynamic QRIS code for an invoice: merchant, currency IDR, the amount,
     * the invoice id as bill number and the CRC-16/CCITT check.
     */
    static String qrisPayload(String invoiceId, long amount) {
        String merchant = tlv("00", "ID.CO.QRIS.WWW") + tlv("01", "936000000000000001") + tlv("02", "ID1000000000001") + tlv("03", "UMI");
        String payload = tlv("00", "01") + tlv("01", "12") + tlv("51", merchant) + tlv("52", "4121") + tlv("53", "360")
                + tlv("54", String.valueOf(amount)) + tlv("58", "ID") + tlv("59", "MIROTO") + tlv("60", "BANDA ACEH")
                + tlv("62", tlv("01", invoiceId)) + "6304";
        int crc = 0xFFFF;
        for (byte c : payload.getBytes(java.nio.charset.StandardCharsets.US_ASCII)) {
            crc ^= (c & 0xff) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return payload + String.format("%04X", crc & 0xFFFF);
    }

    private static String tlv(String tag, String value) {
        return tag + String.format("%02d", value.length()) + value;
    }
}
