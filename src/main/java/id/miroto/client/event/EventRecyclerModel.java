/*
 * Holds the twelve text fields of one event as read from the server's list reply. Values are set
 * only by the constructor. The adapter reads them through getters when binding a row and when
 * filling the detail intent.
 */
package id.miroto.client.event;

/**
 * No setters exist, so a model keeps its values after construction; a refresh builds new models
 * instead of editing old ones.
 */
public class EventRecyclerModel {
    /**
     * Passed on to the detail screen as the "id" extra.
     */
    private String id;
    private String nama_event;
    private String deskripsi;
    /**
     * Not used for the row image; it is only forwarded to the detail screen.
     */
    private String logo;
    /**
     * Appended to the upload base and image directory to build the row image URL.
     */
    private String image;
    private String register_button_text;
    private String register_prompt;
    private String note_text;
    private String button_yes;
    private String button_no;
    private String register_done_message;
    /**
     * Kept as the raw text the server sent; no parsing happens here.
     */
    private String array_level_desc;

    // Constructor
    public EventRecyclerModel(String id, String nama_event, String deskripsi, String logo, String image, String register_button_text, String register_prompt, String note_text, String button_yes, String button_no, String register_done_message, String array_level_desc) {
        this.id                      = id;
        this.nama_event              = nama_event;
        this.deskripsi               = deskripsi;
        this.logo                    = logo;
        this.image                   = image;
        this.register_button_text    = register_button_text;
        this.register_prompt         = register_prompt;
        this.note_text               = note_text;
        this.button_yes              = button_yes;
        this.button_no               = button_no;
        this.register_done_message   = register_done_message;
        this.array_level_desc        = array_level_desc;
    }

    public String getId() {
        return id;
    }

    public String getNama_event() {
        return nama_event;
    }

    public String getDeskripsi() {
        return deskripsi;
    }

    public String getLogo() {
        return logo;
    }

    public String getImage() {
        return image;
    }

    public String getRegister_button_text() {
        return register_button_text;
    }

    public String getRegister_prompt() {
        return register_prompt;
    }

    public String getNote_text() {
        return note_text;
    }

    public String getRegister_done_message() {
        return register_done_message;
    }

    public String getButton_yes() {
        return button_yes;
    }

    public String getButton_no() {
        return button_no;
    }

    public String getArray_level_desc() {
        return array_level_desc;
    }
}
