/*
 * Plain holder for one event entry: seven string fields, each with a setter and a getter, with no
 * checks and no defaults, so a getter returns null until its setter runs.
 */
package id.miroto.client.draivevent;

public class GS_EventEvents {

    private String id;
    private String title;
    private String locations;
    private String image_Url;
    private String dates;
    private String prices;
    /**
     * Stored and returned as given; the class never parses or checks it.
     */
    private String allJson;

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

    public void setAllJson(String allJson){
        this.allJson = allJson;
    }
    public String getAllJson(){
        return allJson;
    }
}
