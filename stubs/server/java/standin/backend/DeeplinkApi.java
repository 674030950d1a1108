/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md §1), for the tests
 * and the start: user_client/deeplink_*, the short links the app shares (a restaurant, a donation
 * campaign) and opens (a shared link, a promo banner). Links are rows of the store table
 * "deeplinks": {link_id, category, category_id} (category_id "-" for a link to a service screen).
 */
package standin.backend;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Set;

final class DeeplinkApi extends Api {

    DeeplinkApi(BackendServer server) {
        super(server);
    }

    @Override
    void register() {
        post("user_client/deeplink_check", this::check);
        post("user_client/deeplink_generator", this::generate);
    }

    /** The categories the Dashboard's load_link opens; the first three need a category_id. */
    private static final Set<String> WITH_ID = Set.of("food", "event", "sedekah");
    private static final Set<String> SCREENS = Set.of("draivfood", "draivsedekah", "bike", "bentor", "car", "shop",
            "send", "pickup", "loundrygo", "laundry", "tripedia", "pulsa", "draivrent");
    private static final String LETTERS = "abcdefghijkmnpqrstuvwxyz23456789";

    private final SecureRandom random = new SecureRandom();

    /** client_id, link_id → {status, category, category_id, message}. */
    private JSONObject check(Request r) {
        String linkId = r.str("link_id").trim().replaceAll("^/+|/+$", "");
        JSONObject link = store.find("deeplinks", "link_id", linkId);
        if (link == null) {
            return fail("Link tidak ditemukan atau sudah tidak berlaku", "category", "-", "category_id", "-");
        }
        return ok("category", link.optString("category", "-"), "category_id", link.optString("category_id", "-"),
                "message", "-");
    }

    /**
     * client_id, category, category_id → {status, link, message}: the link id for the record (the
     * same one each time it is shared), which deeplink_check then resolves.
     */
    private JSONObject generate(Request r) {
        if (client(r) == null) return fail("Akun tidak ditemukan", "link", "-");
        String category = r.str("category").trim();
        String categoryId = r.str("category_id").trim();
        if (!WITH_ID.contains(category) && !SCREENS.contains(category)) {
            return fail("Kategori link tidak dikenal", "link", "-");
        }
        if (WITH_ID.contains(category) && (categoryId.isEmpty() || categoryId.equals("-"))) {
            return fail("Data yang dibagikan tidak ditemukan", "link", "-");
        }
        if (!WITH_ID.contains(category)) categoryId = "-";
        for (JSONObject link : store.table("deeplinks")) {
            if (link.optString("category").equals(category) && link.optString("category_id").equals(categoryId)) {
                return ok("link", link.optString("link_id"), "message", "-");
            }
        }
        String linkId;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 7; i++) b.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
            linkId = b.toString();
        } while (store.find("deeplinks", "link_id", linkId) != null);
        store.table("deeplinks").add(obj("link_id", linkId, "category", category, "category_id", categoryId,
                "client_id", r.str("client_id"), "created", Store.now().format(Store.DATE_TIME)));
        return ok("link", linkId, "message", "-");
    }
}
