/*
 * Plain holder for one similar-event card, read by SimilarEvents_Adaptor: prices go through
 * FormatRupiah, dates through EnglishTglLong, and image_Url is appended to TICKET_HOST. Fields
 * start null and are stored as given.
 */
package id.miroto.client.draivevent;

public class GS_EventSimilar {

    /**
     * id is stored but not read by SimilarEvents_Adaptor.
     */
    private String id;
    private String title;
    private String locations;
    private String image_Url;
    private String dates;
    private String prices;

    public void setId(String id){
        this.id = id;
    }
    public String getId(){
        return id;
    }

    public void setTitle(String title){
        this.title = title;
    }
    public String getTitle(){
        return title;
    }

    public void setLocations(String locations){
        this.locations = locations;
    }
    public String getLocations(){
        return locations;
    }

    public void setImage_Url(String image_Url){
        this.image_Url = image_Url;
    }
    public String getImage_Url(){
        return image_Url;
    }

    public void setDates(String dates){
        this.dates = dates;
    }
    public String getDates(){
        return dates;
    }


    public void setPrices(String prices){
        this.prices = prices;
    }
    public String getPrices(){
        return prices;
    }
}
