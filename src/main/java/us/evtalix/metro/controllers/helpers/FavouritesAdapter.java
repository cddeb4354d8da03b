/*
 * Shows favourite routes and favourite stops as two titled sections of one list, built on
 * MultipleListAdapter. The constructor gives the base two sections wrapping the caller's lists and
 * sets showWhenEmpty. getView resolves a position to either a section title or an item. Title rows
 * use a plain white-on-black text layout and item rows use favourite_item. A recycled view is
 * re-inflated when its layout does not match the row type, judged by whether it has an info view.
 */
package us.evtalix.metro.controllers.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import us.evtalix.metro.R;
import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.entities.Favouritable;

public class FavouritesAdapter extends MultipleListAdapter<Favouritable> {

    public FavouritesAdapter(List<? extends Favouritable> routes, List<? extends Favouritable> stops, Context context) {
        // The base gets null here, and the sections are assigned a few lines below.
        super(null);
        List<Pair<String, List<Favouritable>>> lists = new ArrayList<>();
        // Views of the caller's lists are kept, so their refills show here.
        lists.add(new Pair<String, List<Favouritable>>(context.getString(R.string.favourite_routes), Collections.unmodifiableList(routes)));
        lists.add(new Pair<String, List<Favouritable>>(context.getString(R.string.favourite_stops), Collections.unmodifiableList(stops)));
        this.lists = lists;
        showWhenEmpty = true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A readable database is opened for each row, to look up the item's icon, colour and
        // names.
        SQLiteDatabase database = new MetroDatabaseHelper().getReadableDatabase();
        Pair<String, Favouritable> item = getListItem(position);
        // When the adapter reports a single row, that row shows the no-favourites text instead of
        // what getListItem returned.
        if (getCount() == 1) {
            item = new Pair<>(parent.getContext().getString(R.string.no_favourites), null);
        }

        View rowView = convertView;
        if (item.second == null) {
            // A recycled item row is recognised by its info view and swapped for a title layout.
            if (rowView == null || rowView.findViewById(R.id.info) != null) {
                rowView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, null, true);
                rowView.setBackgroundColor(Color.BLACK);
            }
            // Makes the title row at least as wide as the list.
            rowView.setMinimumWidth(parent.getWidth());
            ((TextView) rowView.findViewById(android.R.id.text1)).setText(item.first);
            ((TextView) rowView.findViewById(android.R.id.text1)).setTextColor(Color.WHITE);
        } else {

            // The reverse test: a missing or title-layout view is replaced with an item layout.
            if (rowView == null || rowView.findViewById(R.id.info) == null) {
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourite_item, null, true);
            }

            // A null icon hides the badge with GONE, although its text and colour are still set
            // below.
            Drawable routeBackground = item.second.getIcon(40, parent.getContext(), database);
            TextView routeImage = (TextView) rowView.findViewById(R.id.routeImage);
            if (routeBackground != null) {
                routeImage.setVisibility(View.VISIBLE);
                // Before Jelly Bean only the deprecated setBackgroundDrawable is available.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    routeImage.setBackgroundDrawable(routeBackground);
                } else {
                    routeImage.setBackground(routeBackground);
                }
            } else {
                routeImage.setVisibility(View.GONE);
            }
            routeImage.setTextColor(item.second.getTextColour(parent.getContext(), database));
            routeImage.setText(item.second.getShortIdentifier(database));

            ((TextView) rowView.findViewById(R.id.name)).setText(item.second.getLongName(database));

            ((TextView) rowView.findViewById(R.id.info)).setText(item.second.getFurtherInformation(parent.getContext()));
        }
        return rowView;
    }
}
