/*
 * Holds one chat entry as the adapters read it: the message text or image source, a timestamp
 * string, the rules value that picks the row layout, the read status and the clubkey used in the
 * readstatus path. The constructor fills every field except statuss, which stays null until
 * setStatuss is called.
 */
package id.miroto.client.chat;

class ChatMessage {

    private String message;
    /**
     * Seconds since the epoch as a decimal string, parsed with Long.parseLong by the adapters.
     */
    private String times;
    private String types;
    /**
     * Selects the row layout; the adapters build rows only for 1 to 4.
     */
    private int rules;
    private String statuss;
    private String clubkey;
    private String mobiles;
    /**
     * The adapters compare it with "0" and "1", so it must be non-null for rules 1 and 2.
     */
    private String readstatus;

    public ChatMessage(String message, String times, String types, int rules, String clubkey, String mobiles, String readstatus) {
        this.message = message;
        this.times = times;
        this.types = types;
        this.rules = rules;
        this.clubkey = clubkey;
        this.mobiles = mobiles;
        this.readstatus = readstatus;

    }

    public String getMessages() {
        return message;
    }

    public void setMessages(String message) {
        this.message = message;
    }

    public String getTimes() {
        return times;
    }

    public void setTimes(String times) {
        this.times = times;
    }

    public String getTypes() {
        return types;
    }

    public void setTypes(String types) {
        this.types = types;
    }

    public int getRules() {
        return rules;
    }

    public void setRules(int rules) {
        this.rules = rules;
    }

    public String getStatuss() {
        return statuss;
    }

    public void setStatuss(String statuss) {
        this.statuss = statuss;
    }

    public String getClubkey() {
        return clubkey;
    }

    public void setClubkey(String clubkey) {
        this.clubkey = clubkey;
    }

    public String getMobiles() {
        return mobiles;
    }

    public void setMobiles(String mobiles) {
        this.mobiles = mobiles;
    }

    public String getReadstatus() {
        return readstatus;
    }

    public void setReadstatus(String readstatus) {
        this.readstatus = readstatus;
    }
}
