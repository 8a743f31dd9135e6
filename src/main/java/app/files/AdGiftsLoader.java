/*
 * Fetches a JSON list of promoted apps for one table and language on a background thread, then
 * turns it into AdGift items on the main thread and hands them to a ListCallback. doInBackground
 * returns the raw response body, or null on a network error. onPostExecute passes that string to
 * parseAds, which chooses between onLoaded and onEmpty. Entries whose link mentions this app's own
 * package are left out, so the app never lists itself.
 */
package app.files;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import app.vault.dialog.AdGift;
import secret.hide.calculator.MyApplication;

public class AdGiftsLoader extends AsyncTask<Void, Void, String> {
    JSONArray apps = null;
    Context context;
    ListCallback callback;
    /**
     * The base address comes from a system property with a built-in default; the constructor
     * appends the table name and language code, so the URL is complete before the task runs.
     */
    private String url = System.getProperty("vendor.base.url", "https://www.vendor.example") + "/ads/ad_gifts.php?tableName=";

    public AdGiftsLoader(Context context, ListCallback callback, String tableName) {
        this.context = context;
        this.callback = callback;
        url = url + tableName + "&ln="+ MyApplication.languageCode;
    }

    private String fetchJson(Void... params) {
        OkHttpClient client = new OkHttpClient();
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(url)
                .build();
        String json;
        try {
            // A blocking call is fine here because it only runs from doInBackground; an
            // IOException yields null, which parseAds reports as empty.
            json = client.newCall(request).execute().body().string();
        } catch (IOException e) {
            return null;
        }
        return json;
    }

    private void parseAds(String result) {
        JSONObject obj;
        ArrayList<AdGift> gifts = new ArrayList();
        if (result != null) {
            try {
                obj = new JSONObject(result);
                if (obj.getInt("success") == 1) {
                    this.apps = obj.getJSONArray("apps");
                    for (int i = 0; i < this.apps.length(); i++) {
                        JSONObject app = this.apps.getJSONObject(i);
                        String name = app.getString("name");
                        String appUrl = app.getString("link");
                        String appIconUrl = app.getString("icon");
                        String description = app.getString("shortDesc");
                        String bannerUrl = app.getString("imageurl");
                        // This is a substring test, so any link containing the package name
                        // anywhere is dropped.
                        if (!appUrl.contains(context.getPackageName()))
                            gifts.add(new AdGift(name, description, appIconUrl, bannerUrl, appUrl));
                    }
                    if (gifts.size() > 0) {
                        callback.onLoaded(gifts);
                    } else
                        callback.onEmpty();
                }
            } catch (Exception e) {
                // A missing key or malformed JSON ends the whole load with onEmpty, and items
                // parsed before the error are never delivered.
                callback.onEmpty();
            }
        } else {
            callback.onEmpty();
        }
        super.onPostExecute(result);
    }

    @Override
    protected String doInBackground(Void[] params) {
        return fetchJson(params);
    }

    @Override
    protected void onPostExecute(String result) {
        parseAds(result);
    }
}
