/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md §3), for the tests
 * and the start: deposit/create_invoice_voucher_topup, a donation paid through a payment link,
 * and the payment page the link opens (GET invoice/<id>). An invoice is a row of the table
 * "invoices": {id, purpose, purpose_id, client_id, alias, nominal, status "UNPAID", created}. The
 * payment gateway is not rebuilt: an invoice stays unpaid (a test alone may mark it paid), so the
 * campaign's total and the balance do not change here.
 */
package standin.backend;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

final class InvoiceApi extends Api {

    InvoiceApi(BackendServer server) {
        super(server);
    }

    @Override
    void register() {
        post("deposit/create_invoice_voucher_topup", this::create);
        server.prefix("invoice/", this::page);
    }

    /**
     * purpose ("sedekah"), purpose_id, client_id, alias, nominal_topup → {status, redirect_url,
     * message}: a new unpaid invoice for an open campaign and its payment page.
     */
    private JSONObject create(Request r) {
        Store.User u = client(r);
        if (u == null) return fail("Akun tidak ditemukan", "redirect_url", "-");
        if (!r.str("purpose").equals("sedekah")) return fail("Jenis pembayaran tidak dikenal", "redirect_url", "-");
        JSONObject s = store.find("sedekah", "id", r.str("purpose_id").trim());
        if (s == null) return fail("Program sedekah tidak ditemukan", "redirect_url", "-");
        if (!SedekahApi.isOpen(s)) return fail("Program sedekah ini sudah ditutup", "redirect_url", "-");
        String alias = r.str("alias").trim();
        if (alias.isEmpty()) return fail("Nama donatur tidak boleh kosong", "redirect_url", "-");
        long nominal = SedekahApi.amount(r.str("nominal_topup"));
        if (nominal <= 0) return fail("Silahkan masukkan nominal yang valid", "redirect_url", "-");

        String id = store.nextId();
        store.table("invoices").add(obj("id", id, "purpose", "sedekah", "purpose_id", s.optString("id"),
                "client_id", u.id, "alias", alias, "nominal", nominal, "status", "UNPAID",
                "created", Store.now().format(Store.DATE_TIME)));
        return ok("redirect_url", server.url() + "invoice/" + id, "message", "-");
    }

    /** invoice/<id>: the payment page of an invoice. */
    private Object page(Request r) {
        JSONObject invoice = store.find("invoices", "id", r.path().substring("invoice/".length()));
        String body;
        if (invoice == null) {
            body = "<h1>Tagihan tidak ditemukan</h1>";
        } else {
            JSONObject s = store.find("sedekah", "id", invoice.optString("purpose_id"));
            body = "<h1>Pembayaran sedekah</h1><p>" + escape(s == null ? "-" : s.optString("judul"))
                    + "</p><p>Atas nama " + escape(invoice.optString("alias")) + ": Rp " + invoice.optLong("nominal")
                    + "</p><p>Status: " + (invoice.optString("status").equals("PAID") ? "Terbayar" : "Belum dibayar") + "</p>";
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Pembayaran</title></head><body>"
                + body + "</body></html>";
        return new BackendServer.Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
