/*
 * Shows video titles fetched page by page from VideoCatalog, with a footer button that loads the
 * next page and a menu that switches between the "breaking" and "on-demand" collections. Each load
 * runs on a new background thread and posts its result back to the UI thread, where titles,
 * nextOffset and the button's visibility are updated. Switching collections bumps the lists
 * counter, which every load captures, so pages still arriving for the previous collection are
 * dropped.
 */
package it.lanlebex.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private ArrayAdapter<String> titles;
    private Button more;
    private String collection = "breaking";
    private int nextOffset;
    private int lists;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ListView list = new ListView(this);
        more = new Button(this);
        more.setText("Altri video");
        more.setVisibility(View.GONE);
        // Reads nextOffset at click time, so it requests the offset stored by the last accepted
        // page.
        more.setOnClickListener(view -> load(nextOffset));
        list.addFooterView(more);
        titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(titles);
        setContentView(list);
        load(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, "Ultime notizie");
        menu.add(0, 1, 1, "On demand");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        collection = item.getItemId() == 1 ? "on-demand" : "breaking";
        // Incremented before clearing, so a page of the old collection still in flight fails the
        // check in load and cannot refill the list.
        lists++;
        titles.clear();
        load(0);
        return true;
    }

    private void load(int offset) {
        // Copied on the UI thread so the worker uses the collection and counter current when this
        // load started.
        String name = collection;
        int list = lists;
        new Thread(() -> {
            try {
                JSONObject page = VideoCatalog.load(name, offset);
                JSONArray items = page.getJSONArray("items");
                runOnUiThread(() -> {
                    // A load that started with lists at 0 is discarded if a menu choice has since
                    // raised it to 1.
                    if (list != lists) return;
                    for (int i = 0; i < items.length(); i++) titles.add(items.optJSONObject(i).optString("title"));
                    nextOffset = page.optInt("nextOffset");
                    more.setVisibility(page.optBoolean("hasMore") ? View.VISIBLE : View.GONE);
                });
            } catch (Exception e) {
                // Any failure, including a page without "items", only shows the exception message
                // and leaves nextOffset and the button unchanged.
                runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }
}
