package id.miroto.client.draivevent;

/**
 * One event category of the filter list (CityAdaptor). The selected flag is the checkbox state,
 * flipped by the adaptor itself; it starts false.
 */
public class GS_EventCategory {

    private String title;
    private boolean selected = false;

    public void setTitle(String title){
        this.title = title;
    }
    public String getTitle(){
        return title;
    }

    public void setSelected(boolean selected){
        this.selected = selected;
    }
    public boolean getSelected(){
        return selected;
    }
}
