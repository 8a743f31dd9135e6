/*
 * Plain holder for one app's name, description, icon and banner addresses and store link; the
 * constructor takes name and description first, then icon, banner and app URL.
 */
package app.vault.dialog;

/**
 * One app of the cross-promotion list that AdGiftsLoader reads.
 */
public class AdGift {
    public String bannerUrl;
    public String  description;
    public String  iconUrl;
    public String appUrl;
    public  String name;
    public AdGift(String name,String description,String iconUrl,String bannerUrl,String appUrl){
        this.name=name;
        this.bannerUrl=bannerUrl;
        this.description=description;
        this.iconUrl=iconUrl;
        this.appUrl=appUrl;
    }
}
