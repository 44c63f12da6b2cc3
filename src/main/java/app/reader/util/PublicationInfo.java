package app.reader.util;

import org.json.JSONObject;

/**
 * What the server says about one publication in the user's list: its texts, version, and the
 * flags that {@code PublicationListActivity.applyServerStatus} turns into the row's status.
 */
public class PublicationInfo {
    public String code;
    public String title;
    public String subtitle;
    public String details;
    public String longDescription;
    public String sortTitle;
    public int version;
    public boolean entitled;
    public boolean active;
    public boolean locked;
    public String lockedMessage;
    public boolean forSale;
    public boolean hasOffer;
    public String offerText;
    public boolean discontinued;
    public boolean revoked;

    /**
     * Reads one entry of the server's "publications" array; absent texts stay null.
     */
    public static PublicationInfo fromJson(JSONObject json) {
        PublicationInfo info = new PublicationInfo();
        info.code = json.optString("code");
        info.title = text(json, "title");
        info.subtitle = text(json, "subtitle");
        info.details = text(json, "details");
        info.longDescription = text(json, "long_description");
        info.sortTitle = text(json, "sort_title");
        info.version = json.optInt("version");
        info.entitled = json.optBoolean("entitled");
        info.active = json.optBoolean("active");
        info.locked = json.optBoolean("locked");
        info.lockedMessage = text(json, "locked_message");
        info.forSale = json.optBoolean("for_sale");
        info.hasOffer = json.optBoolean("has_offer");
        info.offerText = text(json, "offer_text");
        info.discontinued = json.optBoolean("discontinued");
        info.revoked = json.optBoolean("revoked");
        return info;
    }

    private static String text(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name);
    }
}
