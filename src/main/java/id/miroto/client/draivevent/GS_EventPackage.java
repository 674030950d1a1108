/*
 * Plain holder for one package: six string fields with matching setters and getters and no checks;
 * each getter returns null until it is set.
 */
package id.miroto.client.draivevent;

public class GS_EventPackage {

    private String id;
    private String title;
    private String prices;
    private String termss;
    /**
     * Stored as text, not a boolean; any meaning of its value is left to the caller.
     */
    private String refunds;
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

    public void setPrices(String prices){
        this.prices = prices;
    }
    public String getPrices(){
        return prices;
    }

    public void setTermss(String termss){
        this.termss = termss;
    }
    public String getTermss(){
        return termss;
    }

    public void setRefunds(String refunds){
        this.refunds = refunds;
    }
    public String getRefunds(){
        return refunds;
    }

    public void setAllJson(String allJson){
        this.allJson = allJson;
    }
    public String getAllJson(){
        return allJson;
    }


}
