/*
 * Loads every stop once, sorts it, and keeps in shown the subset that matches the search text;
 * shown is the very list the adapter draws. Each change to the text refills shown from stops and
 * notifies the adapter. A tap reads the stop at the tapped position of shown, so the list on
 * screen and the lookup use the same order. The first filtering runs at the end of onCreate, so
 * the list is filled before any typing.
 */
package us.evtalix.metro.controllers;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import us.evtalix.metro.R;
import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.builders.StopBuilder;

/**
 * Lists the stops, narrowed to those whose name holds the text typed, and finishes with the id of
 * the stop chosen as the int extra "stopId".
 */
public class SearchActivity extends AppCompatActivity implements TextWatcher, AdapterView.OnItemClickListener {

    /**
     * Every stop, sorted by its texts; filled once in onCreate and not changed afterwards.
     */
    private final List<Stop> stops = new ArrayList<>();
    /**
     * The stops now listed, in the same order as stops; the adapter holds this list itself, so it
     * is cleared and refilled in place rather than replaced.
     */
    private final List<Stop> shown = new ArrayList<>();
    private ArrayAdapter<Stop> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        final SQLiteDatabase database = new MetroDatabaseHelper().getReadableDatabase();
        stops.addAll(StopBuilder.getInstance(database).loadAll(new ArrayList<>()));
        // Searchables sort by their primary text, then their secondary text.
        Collections.sort(stops);

        // Rows use the two-line system layout, with the stop's name on top and its secondary text,
        // looked up in the database, below.
        adapter = new ArrayAdapter<Stop>(this, android.R.layout.simple_list_item_2, android.R.id.text1, shown) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter inflates or reuses the row and sets text1 from toString; both
                // lines are then overwritten.
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).getPrimaryText());
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).getSecondaryText(database));
                return row;
            }
        };
        ListView results = (ListView) findViewById(R.id.results);
        results.setAdapter(adapter);
        results.setOnItemClickListener(this);

        EditText searchText = (EditText) findViewById(R.id.searchText);
        searchText.addTextChangedListener(this);
        // Filters once with the field's current text; an empty field lists every stop.
        afterTextChanged(searchText.getText());
    }

    /**
     * Whether a stop's name holds the text, whatever their case; an empty text matches every stop.
     */
    static boolean matches(Stop stop, String text) {
        // Only the search text is trimmed, and both sides are lowercased with Locale.ROOT; for
        // example "  MAIN " matches a stop named "Main St".
        return stop.getPrimaryText().toLowerCase(Locale.ROOT).contains(text.trim().toLowerCase(Locale.ROOT));
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Refilled from all stops, not narrowed from shown, so deleting characters widens the
        // results again.
        shown.clear();
        for (Stop stop : stops) {
            if (matches(stop, editable.toString())) {
                shown.add(stop);
            }
        }
        // Without this the ListView would not redraw for the changed contents of shown.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent result = new Intent();
        // position indexes shown, the filtered list, not stops.
        result.putExtra("stopId", shown.get(position).getId().intValue());
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
