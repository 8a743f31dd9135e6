/*
 * Lists the entries returned by HistoryDatabase in a RecyclerView and lets the user reopen, swipe
 * away or clear them. The in-memory history list and the database change together: each removal
 * drops the item from the list, notifies the adapter at the same position, deletes the row by its
 * value and refreshes the empty-state label. Picking an entry either opens its value in
 * SimpleBrowserActivity or, when started with fromBrowser, hands it back to the caller as the
 * "url" result. An ad template is shown unless the hideAd preference is set, and a delayed check
 * after onStop closes the task when the screen is off or another app is in front.
 */
package com.example.browser;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import download.HistoryDatabase;
import download.NamePair;

import com.ads.TemplateView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import secret.hide.calculator.MyApplication;
import secret.hide.calculator.R;

import app.vault.dialog.AppUtils;

public class HistoryActivity extends AppCompatActivity {

    HistoryDatabase historyDb;
    /**
     * Adapter positions are used as indices into this list, so every removal here is paired with a
     * notify call for the same index.
     */
    ArrayList<NamePair> history = new ArrayList<>();
    LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * Stays null when the history was empty at start; clearing is only reached with a non-empty
     * list, which implies this was built.
     */
    HistoryAdapter adapter;
    TextView emptyView;
    PowerManager powerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean adsRemoved = prefs.getBoolean("hideAd", false);
        if (!adsRemoved) {
            showTemplateAd();
        }

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Chooses between returning a result to the caller and opening the browser as a new
        // screen.
        boolean fromBrowser = getIntent().getBooleanExtra("fromBrowser", false);

        emptyView = findViewById(R.id.tvEmpty);
        historyDb = new HistoryDatabase(this);
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        history = historyDb.getAllHistory();
        // Reverses the order the database returned, so its last row is shown at the top.
        Collections.reverse(history);
        // With no entries, no adapter or swipe handling is set up at all; only the empty label
        // shows.
        if (history.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            // The swipe hint is shown once: the flag is saved after the first visit that has
            // entries.
            if (!prefs.getBoolean("isHistoryVisited", false)) {
                Snackbar bar = Snackbar.make(recyclerView, getResources().getString(R.string.descr_swipe_history), Snackbar.LENGTH_LONG);
                View snackbarView = bar.getView();
                TextView tv = snackbarView.findViewById(R.id.snackbar_text);
                tv.setTextColor(Color.WHITE);
                bar.show();
                editor.putBoolean("isHistoryVisited", true);
                editor.apply();
            }

            // Three callbacks follow: open the item, show the swipe hint again, and remove the
            // item.
            adapter = new HistoryAdapter(
                    this.getApplicationContext(),
                    history,
                    (NamePair item) -> {
                        if (!fromBrowser) {
                            Intent intent = new Intent(getApplicationContext(), SimpleBrowserActivity.class);
                            intent.putExtra("url", item.value);
                            // Finishing first keeps this screen off the back stack, so Back from
                            // the browser does not return here.
                            finish();
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("url", item.value);
                            // The result must be set before finish() for the caller to receive the
                            // "url" extra.
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }

                    },
                    (NamePair item) -> {
                        Snackbar bar = Snackbar.make(recyclerView, getResources().getString(R.string.descr_swipe_history), Snackbar.LENGTH_LONG);
                        View snackbarView = bar.getView();
                        TextView tv = snackbarView.findViewById(R.id.snackbar_text);
                        tv.setTextColor(Color.WHITE);
                        bar.show();
                    },
                    (NamePair item) -> {
                        // The position is looked up from the item instead of a stored index,
                        // because earlier removals shift positions.
                        int position = history.indexOf(item);
                        history.remove(position);
                        adapter.notifyItemRemoved(position);
                        historyDb.deleteHistory(item.value);
                        updateEmptyState();
                    }
            );
            recyclerView.setAdapter(adapter);
            // Drag directions are 0 and onMove returns false, so rows can only be swiped left or
            // right, never reordered.
            ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0,
                    ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    // The position is read when the swipe ends, so it reflects any earlier
                    // removals.
                    int position = viewHolder.getAdapterPosition();
                    NamePair item = history.get(position);
                    history.remove(position);
                    adapter.notifyItemRemoved(position);
                    historyDb.deleteHistory(item.value);
                    updateEmptyState();
                }
            };

            ItemTouchHelper swipeHelper = new ItemTouchHelper(swipeCallback);
            swipeHelper.attachToRecyclerView(recyclerView);
        }
    }

    private void updateEmptyState() {
        emptyView.setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the ad size for this screen from MyApplication.actNamesContainer; screens not named in
     * that string get no ad and the template is hidden.
     */
    private void showTemplateAd() {
        TemplateView template = findViewById(R.id.my_template);
        String currentAct = this.getClass().getSimpleName();
        if (MyApplication.actNamesContainer.contains(currentAct)) {

            // The ad size for this screen follows "<ActivityName>_size:" and ends at the next "-"
            String adSizePrefix = currentAct + "_size:";
            int adSizeIndex = MyApplication.actNamesContainer.indexOf(adSizePrefix) + adSizePrefix.length();
            // Example: a container holding "HistoryActivity_size:small-" yields "small", taken
            // from after the colon up to the next "-".
            String adSize = MyApplication.actNamesContainer.substring(adSizeIndex, MyApplication.actNamesContainer.indexOf("-", adSizeIndex));

            // "small" maps to the small layout, "big" to the large one, and any other text to the
            // medium one.
            @LayoutRes int adLayout = (adSize.equals("small")) ? R.layout.gnt_small_template_view : (adSize.equals("big")) ? R.layout.gnt_large_template_view : R.layout.gnt_medium_template_view;

            template.inflateLayout(this, adLayout);
            template.loadAd();
        } else {
            template.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.menu_history, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // An empty list shows a toast and returns false without calling super.
        if (item.getItemId() == R.id.item_clear) {
            if (history.isEmpty()) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.descr_no_history), Toast.LENGTH_SHORT).show();
                return false;
            } else {
                confirmClearHistory();
            }
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    private void confirmClearHistory() {
        // A null listener on the cancel button just dismisses the dialog.
        new MaterialAlertDialogBuilder(this)
                .setTitle(getResources().getString(R.string.action_clearhistory) + "?")
                .setPositiveButton(
                        R.string.descr_clear,
                        (DialogInterface dialog, int which) -> clearAllHistory(dialog, which)

                ).setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    private void clearAllHistory(DialogInterface dialog, int which) {

        // The list and adapter are cleared only when the database reports success; the size is
        // captured first so the removed range matches the old count, e.g. 7 entries give
        // notifyItemRangeRemoved(0, 7).
        if (historyDb.clearHistory()) {
            int size = history.size();
            history.clear();
            adapter.notifyItemRangeRemoved(0, size);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        // One second after the screen stops, the task checks whether the screen is off or another
        // package is in front, and if so finishAffinity() closes this activity and those below it
        // in the task.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside run ends the timer thread after its single execution.
                timer.cancel();
                try {
                    if (!AppUtils.isScreenOn(powerManager) || !AppUtils.getCurrentForegroundPackage(getApplicationContext())
                            .equals(getPackageName()))
                        finishAffinity();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        timer.schedule(task, 1000);
        super.onStop();
    }


}
