/*
 * Checks SearchActivity as a stop picker for RoutesActivity: started for a result, it lists every
 * stop with its group, filters by the text typed, and a chosen stop comes back and opens in the
 * stop panel, while leaving with back returns RESULT_CANCELED and changes nothing. The two
 * activities are built separately, so each result is handed to RoutesActivity by hand with
 * receiveResult. The static matches is checked on its own: the text is found in the name in any
 * case, ignoring surrounding spaces, and an empty text matches.
 */
package us.evtalix.metro.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import us.evtalix.metro.Launch;
import us.evtalix.metro.R;
import us.evtalix.metro.model.entities.Stop;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * A row is the stop's name followed, when text2 is not empty, by its group in parentheses,
     * e.g. "Museum (Campus)".
     */
    private static List<String> listed(SearchActivity search) {
        ListView results = search.findViewById(R.id.results);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            View row = results.getAdapter().getView(i, null, results);
            CharSequence name = ((TextView) row.findViewById(android.R.id.text1)).getText();
            CharSequence groups = ((TextView) row.findViewById(android.R.id.text2)).getText();
            rows.add(name + (groups.length() > 0 ? " (" + groups + ")" : ""));
        }
        return rows;
    }

    private static String stopTitle(RoutesActivity routes) {
        return ((TextView) routes.findViewById(R.id.stopTitle)).getText().toString();
    }

    private static float panelWeight(RoutesActivity routes) {
        return ((android.widget.LinearLayout.LayoutParams) routes.findViewById(R.id.stopInfo).getLayoutParams()).weight;
    }

    @Test
    public void theStopChosenInTheSearchIsSelectedOnTheMap() {
        RoutesActivity routes = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        Launch.until(() -> !((TextView) routes.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString().isEmpty());
        routes.findViewById(R.id.searchStopsButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(routes).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), request.intent.getComponent().getClassName());

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request.intent).setup().get();
        List<String> all = listed(search);
        // 13 stops listed with an empty filter; this full list is kept to compare with later.
        assertEquals(13, all.size());
        assertEquals("Central Station (Central Station)", all.get(0));
        assertEquals("Museum (Campus)", all.get(6));

        EditText text = search.findViewById(R.id.searchText);
        // Upper-case "PARK" still finds Park Avenue, and clearing the text brings back the full
        // list in the same order.
        text.setText("PARK");
        assertEquals(List.of("Park Avenue"), listed(search));
        text.setText("");
        assertEquals(all, listed(search));

        text.setText("old");
        ListView results = search.findViewById(R.id.results);
        // With "old" typed, position 0 is Old Town; clicking it must finish the search with a
        // result.
        results.performItemClick(null, 0, 0);
        assertTrue(search.isFinishing());
        shadowOf(routes).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        Launch.until(() -> stopTitle(routes).equals("Old Town"));

        // back: nothing comes back and nothing changes
        routes.findViewById(R.id.closeStop).performClick();
        Launch.until(() -> panelWeight(routes) == 0f);
        // A second search from the same request, left with back, gives RESULT_CANCELED and leaves
        // the closed panel at weight 0.
        SearchActivity cancelled = Robolectric.buildActivity(SearchActivity.class, request.intent).setup().get();
        cancelled.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        shadowOf(routes).receiveResult(request.intent, shadowOf(cancelled).getResultCode(), shadowOf(cancelled).getResultIntent());
        Launch.until(() -> true);
        assertEquals(0f, panelWeight(routes), 0);
    }

    @Test
    public void aStopMatchesWhenItsNameHoldsTheTextInAnyCase() {
        Stop stop = new Stop(1, "1001", "Market Square", 0, 0, "");
        assertTrue(SearchActivity.matches(stop, "ket sq"));
        assertTrue(SearchActivity.matches(stop, " MARKET "));
        assertTrue(SearchActivity.matches(stop, ""));
        assertFalse(SearchActivity.matches(stop, "Square Market"));
    }
}
