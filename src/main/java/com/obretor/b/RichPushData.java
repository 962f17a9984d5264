/*
 * Parses the rich push JSON into public fields and writes them back out under the same key names,
 * so toJson output can feed the constructor again. Articles become Logger objects holding title,
 * summary, image path and content.
 */
package com.obretor.b;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rich push message as the screens read it from RICHPUSH_ENTITY_JSON. Text that does not parse
 * gives empty data; articles is never null.
 */
public final class RichPushData {
    public int clickActionType;
    public String headerTitle;
    public int listStyle;
    public List<Logger> articles = new ArrayList<Logger>();
    public String title;
    public String imagePath;
    public int delaySeconds;
    public int showSkip;
    public String url;
    public String landingUrl;
    public String clickUrl;
    public int dialogStyle;
    public String dialog2Text;

    /**
     * Any parse failure, including null or non-object text, is caught and logged; fields read
     * before it keep their values and the rest stay at their defaults.
     */
    public RichPushData(String json) {
        try {
            JSONObject data = new JSONObject(json);
            clickActionType = data.optInt("clickActionType");
            // optString gives an empty string for a missing key and optInt gives 0, so absent text
            // fields are empty, never null.
            headerTitle = data.optString("headerTitle");
            listStyle = data.optInt("listStyle");
            title = data.optString("title");
            imagePath = data.optString("imagePath");
            delaySeconds = data.optInt("delaySeconds");
            showSkip = data.optInt("showSkip");
            url = data.optString("url");
            landingUrl = data.optString("landingUrl");
            clickUrl = data.optString("clickUrl");
            dialogStyle = data.optInt("dialogStyle");
            dialog2Text = data.optString("dialog2Text");
            JSONArray array = data.optJSONArray("articles");
            // A missing articles array leaves the list empty; an item that is not an object
            // throws, which ends the loop and keeps the items before it.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Logger article = new Logger();
                article.title = item.optString("title");
                article.summary = item.optString("summary");
                article.imagePath = item.optString("imagePath");
                article.content = item.optString("content");
                articles.add(article);
            }
        } catch (Exception e) {
            Logger.log("RichPushData", "bad rich push data: " + e);
        }
    }

    public String toJson() {
        JSONObject data = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (Logger article : articles) {
                // Article fields are written as they are; an article with a null field has that
                // key left out, since JSONObject.put drops null values.
                array.put(new JSONObject().put("title", article.title)
                        .put("summary", article.summary).put("imagePath", article.imagePath)
                        .put("content", article.content));
            }
            data.put("clickActionType", clickActionType).put("headerTitle", headerTitle)
                    .put("listStyle", listStyle).put("articles", array).put("title", title)
                    .put("imagePath", imagePath).put("delaySeconds", delaySeconds)
                    .put("showSkip", showSkip).put("url", url).put("landingUrl", landingUrl)
                    .put("clickUrl", clickUrl).put("dialogStyle", dialogStyle)
                    .put("dialog2Text", dialog2Text);
        } catch (JSONException e) {
            Logger.log("RichPushData", "cannot write rich push data: " + e);
        }
        // A failed put is only logged, so the text may lack the later fields but is still valid
        // JSON.
        return data.toString();
    }
}
