/*
 * Holds one ticket's ten string fields, as received from the server or read back from the cache
 * table by load_offline() in the same order. Values are set only in the constructor and read
 * through getters.
 */
package id.miroto.client.event.ticket;

public class TicketRecyclerModel {
    private String id;
    /**
     * Composite "id::client_id" string, for example "7::42", that the adapter turns into the QR
     * code.
     */
    private String kode_event;
    private String nama_event;
    private String member;
    private String venue;
    private String tanggal_event;
    private String tanggal_event_desc;
    private String ticket_message;
    private String color;
    /**
     * "1" marks an expired ticket, whose title the adapter strikes through; any other value does
     * not.
     */
    private String is_expire;

    public TicketRecyclerModel(String id, String kode_event, String nama_event, String member, String venue, String tanggal_event, String tanggal_event_desc, String ticket_message, String color, String is_expire) {
        this.id = id;
        this.kode_event = kode_event;
        this.nama_event = nama_event;
        this.member = member;
        this.venue = venue;
        this.tanggal_event = tanggal_event;
        this.tanggal_event_desc = tanggal_event_desc;
        this.ticket_message = ticket_message;
        this.color = color;
        this.is_expire = is_expire;
    }

    public String getId() {
        return id;
    }

    public String getKode_event() {
        return kode_event;
    }

    public String getNama_event() {
        return nama_event;
    }

    public String getMember() {
        return member;
    }

    public String getVenue() {
        return venue;
    }

    public String getTanggal_event() {
        return tanggal_event;
    }

    public String getTanggal_event_desc() {
        return tanggal_event_desc;
    }

    public String getTicket_message() {
        return ticket_message;
    }

    public String getColor() {
        return color;
    }

    public String getIs_expire() {
        return is_expire;
    }
}
