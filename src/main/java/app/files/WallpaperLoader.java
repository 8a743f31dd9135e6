/*
 * Loads the wallpapers of one category by posting the category as a form field, then builds
 * BackgroundItem entries from the JSON reply and passes them to a ListCallback. The constructor
 * checks the active network and calls onEmpty at once if there is none. doInBackground returns the
 * response body, or null on an IO failure, and onPostExecute parses it on the main thread.
 */
package app.files;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import app.gallery.BackgroundItem;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import secret.hide.calculator.TlsSocketFactory;

public class WallpaperLoader extends AsyncTask<Void, Void, String> {
    Context context;
    ListCallback callback;
    String category = "";
    /**
     * Items are added here during parsing, and this same list is the one handed to onLoaded.
     */
    ArrayList wallpapers = new ArrayList();
    JSONArray wallpaperArray = null;

    public WallpaperLoader(Context context, String category, ListCallback callback) {
        this.context = context;
        this.category = category;
        this.callback = callback;
        if (!isNetworkAvailable())
            callback.onEmpty();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private String fetchWallpapers(Void... params) {
        OkHttpClient client = new OkHttpClient();

        try {
            // If the TLS socket factory can be built and has a trust manager, the client is
            // rebuilt with it; otherwise the default client is kept.
            TlsSocketFactory socketFactory = new TlsSocketFactory();
            if(socketFactory.getTrustManager()!=null)
                client = new OkHttpClient.Builder().sslSocketFactory(socketFactory, socketFactory.getTrustManager()).build();
        } catch (KeyManagementException | KeyStoreException | NoSuchAlgorithmException e) {}

        FormBody formBody = new FormBody.Builder()
                .add("category", category)
                .build();
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(System.getProperty("vendor.base.url", "https://www.vendor.example") + "/wallpapers/getlist_from_category.php")
                .post(formBody)
                .build();
        String json;
        try {
            json = client.newCall(request).execute().body().string();
        } catch (IOException e) {
            return null;
        }
        return json;
    }

    private void parseWallpapers(String result) {
        JSONObject obj;
        if (result != null) {
            try {
                obj = new JSONObject(result);
                // Any success value other than 1 is reported as empty.
                if (obj.getInt("success") == 1) {
                    this.wallpaperArray = obj.getJSONArray("wallpapers");
                    for (int i = 0; i < this.wallpaperArray.length(); i++) {
                        JSONObject wallpaper = this.wallpaperArray.getJSONObject(i);
                        String backgroundUrl = wallpaper.getString("imageurl");
                        String thumbUrl = wallpaper.getString("thumburl");
                        this.wallpapers.add(new BackgroundItem(backgroundUrl, thumbUrl));
                    }
                    if (wallpapers != null && !wallpapers.isEmpty()) {
                        callback.onLoaded(wallpapers);
                    } else
                        callback.onEmpty();
                } else
                    callback.onEmpty();
            } catch (JSONException e) {
                callback.onEmpty();
            } catch (Exception e) {
            }
        } else
            callback.onEmpty();
        super.onPostExecute(result);
    }

    @Override
    protected String doInBackground(Void[] params) {
        return fetchWallpapers(params);
    }

    @Override
    protected void onPostExecute(String result) {
        parseWallpapers(result);
    }
}
