package id.miroto.client.draivevent;

/**
 * One day of the date row (Grid_DateAdaptor). The title is an ISO date such as "2024-03-05",
 * which the adaptor parses for its label.
 */
public class GS_EventDate {

    private String title;

    public void setTitle(String title){
        this.title = title;
    }
    public String getTitle(){
        return title;
    }
}
