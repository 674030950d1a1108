/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md §10), for the tests
 * and the start: the feedback form (masukan & saran). Its categories are the seed table
 * "produk_kategori" ({id, nama}); each feedback sent is kept as a row of the table "masukan_saran"
 * ({id, user_client_id, nama_pengguna, kategori, saran, image, waktu}) and its picture, if any,
 * as the file uploads/masukan_saran/<image>.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

final class MasukanSaranApi extends Api {

    MasukanSaranApi(BackendServer server) {
        super(server);
    }

    @Override
    void register() {
        post("produk_kategori/json_list", this::categories);
        post("masukan_saran/json_add", this::add);
    }

    /** No params → [ {id, nama} ] (the app appends "Lain-lain" itself). */
    private JSONArray categories(Request r) {
        JSONArray rows = new JSONArray();
        for (JSONObject k : store.table("produk_kategori")) {
            rows.put(obj("id", k.optString("id", "-"), "nama", k.optString("nama", "-")));
        }
        return rows;
    }

    /**
     * Multipart: user_client_id, nama_pengguna, kategori, saran [, file image] → {status, message}.
     * The picture is optional, but a file that is not a picture is refused.
     */
    private JSONObject add(Request r) {
        Store.User u = store.user(r.str("user_client_id"));
        if (u == null) return fail("Akun tidak ditemukan");
        String kategori = r.str("kategori").trim();
        String saran = r.str("saran").trim();
        if (kategori.isEmpty() || kategori.equals("Pilih Kategori")) return fail("Silahkan pilih kategori");
        if (saran.isEmpty()) return fail("Masukan dan saran tidak boleh kosong");

        String id = store.nextId();
        String image = "-";
        Request.Upload upload = r.file("image");
        if (upload != null && upload.bytes().length > 0) {
            String extension = extension(upload);
            if (extension == null) return fail("File harus berupa gambar (jpg atau png)");
            image = "saran_" + id + extension;
            store.putFile("masukan_saran/" + image, upload.bytes());
        }
        store.table("masukan_saran").add(obj("id", id, "user_client_id", u.id,
                "nama_pengguna", r.str("nama_pengguna", u.fullName), "kategori", kategori, "saran", saran,
                "image", image, "waktu", Store.now().format(Store.DATE_TIME)));
        return ok("message", "Terima kasih atas feedback anda");
    }

    /** ".jpg", ".png" or ".webp" from the bytes (then the name), or null when it is not a picture. */
    private static String extension(Request.Upload upload) {
        byte[] b = upload.bytes();
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return ".jpg";
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return ".png";
        if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return ".webp";
        String name = upload.fileName() == null ? "" : upload.fileName().toLowerCase(Locale.ROOT);
        if (upload.contentType().startsWith("image/")) {
            if (name.endsWith(".png")) return ".png";
            if (name.endsWith(".webp")) return ".webp";
            return ".jpg";
        }
        return null;
    }
}
