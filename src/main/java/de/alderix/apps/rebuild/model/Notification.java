/*
 * Holds one notification both as a row of the notifications table and as JSON text. Room stores
 * the public fields directly, with id as primary key. toJson and fromJson handle the same ten
 * fields, and fromJsonAPIString reads a smaller set of keys. Both parsers return null instead of
 * throwing on bad input.
 */
package de.alderix.apps.rebuild.model;

import android.text.TextUtils;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

@Entity(tableName = "notifications")
public class Notification {
	/**
	 * The DAO readers use this constructor to create an empty object and then assign each column.
	 */
	public Notification () { };
	
	public Notification(long nid) {
		id = nid;
	}

	@PrimaryKey
	public long id;

	public String title;
	public String body;
	public String targeturl;
	public String browserurl;
	public String base64image;
	
	public boolean used;
	public boolean isNew;
	
	public long receivedOn;
	public long visible_until;
	
	@Override
	public boolean equals(final Object obj) {
        if (obj == null) { return false; }
        if (!(obj instanceof Notification)) { return false; }
        if (obj == this) { return true; }
        // Equality depends on id alone, so two objects with the same id but different text count
        // as equal.
        return ((Notification)obj).id == this.id;
    }

    /**
     * Title and body are HTML-escaped, e.g. "<b>" is stored as "&lt;b&gt;". On a JSONException the
     * method returns null.
     */
    public String toJson() {

        String jsonstring = null;
        try {
            JSONObject notification = new JSONObject();
            notification.put("id", id);
            notification.put("title", TextUtils.htmlEncode(title));
            notification.put("body", TextUtils.htmlEncode(body));
            notification.put("targeturl", targeturl);
            notification.put("browserurl", browserurl);
            notification.put("base64image", base64image);
            notification.put("used", used);
            notification.put("isNew", isNew);
            notification.put("receivedOn", receivedOn);
            notification.put("visible_until", visible_until);
			jsonstring = notification.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonstring;
    }

    public static Notification fromJson(String jsonstring) {
        Notification notif = null;
        try {
            JSONObject notification = new JSONObject(jsonstring);
            Notification tempNotif = new Notification();
            // A missing id falls back to the current time in whole seconds, so 5,000,999 ms gives
            // id 5000.
            tempNotif.id = notification.optLong("id", (Calendar.getInstance().getTimeInMillis()/1000));
            // title, body, used, isNew, receivedOn and visible_until are required. A missing key
            // makes getString, getBoolean or getLong throw, and the method then returns null.
            tempNotif.title = notification.getString("title");
            tempNotif.body = notification.getString("body");
            // Optional keys default to null rather than to an empty string.
            tempNotif.targeturl = notification.optString("targeturl", null);
            tempNotif.browserurl = notification.optString("browserurl", null);
            tempNotif.base64image = notification.optString("base64image", null);
            tempNotif.used = notification.getBoolean("used");
            tempNotif.isNew = notification.getBoolean("isNew");
            tempNotif.receivedOn = notification.getLong("receivedOn");
            tempNotif.visible_until = notification.getLong("visible_until");
            notif = tempNotif;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return notif;
    }

    public static Notification fromJsonAPIString(String jsonstring) {
        Notification notif = null;
        try {
            JSONObject notification = new JSONObject(jsonstring);
            Notification tempNotif = new Notification();
            tempNotif.id = notification.optLong("id", (Calendar.getInstance().getTimeInMillis()/1000));
            tempNotif.title = notification.getString("title");
            tempNotif.body = notification.getString("body");
            tempNotif.targeturl = notification.optString("targeturl", null);
            tempNotif.browserurl = notification.optString("browserurl", null);
            tempNotif.visible_until = notification.getLong("visible_until");
            // The receive time comes from the key sent; without it, the current time in seconds is
            // used.
            tempNotif.receivedOn = notification.optLong("sent", (Calendar.getInstance().getTimeInMillis()/1000));
            // base64image, used and isNew are not read, so they keep null, false and false. Such a
            // notification does not match loadNewNotifications until isNew is set.
            notif = tempNotif;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return notif;
    }
}
