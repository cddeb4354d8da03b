package us.evtalix.metro.controllers.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import us.evtalix.metro.R;
import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.StopTime;
import us.evtalix.metro.model.entities.Trip;

/**
 * A custom adapter to display an arrival (route badge, headsign and minutes until arrival).
 * It uses arrival_item.xml to put the values from an Arrival in to text views.
 */
public class ArrivalAdapter extends ArrayAdapter<Arrival> {

	private final Stop stop;
	private final SQLiteDatabase database;

	/**
	 * A default constructor for an ArrayAdapter
	 * @param context the context to render the work in
	 * @param values the list of Arrivals to render
	 * @param stop the stop that this is drawn from (so we can get the trip headsign)
	 */
	public ArrivalAdapter(Context context, List<Arrival> values, Stop stop) {
		super(context, R.layout.arrival_item, values);
		this.stop = stop;
		// One readable database is reused for every row this adapter draws.
		this.database = new MetroDatabaseHelper().getReadableDatabase();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A recycled row is reused. Every view is set below, so no stale values remain.
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			rowView = inflater.inflate(R.layout.arrival_item, parent, false);
		}

		Trip trip = getItem(position).trip;

		TextView routeImage = (TextView) rowView.findViewById(R.id.routeImage);
		// A null trip falls back to a black badge with white "?" text.
		int backgroundColour = Color.BLACK;
		if (trip != null) {
			backgroundColour = trip.getRoute(database).getColour(parent.getContext());
		}
		// setBackground exists only from API 16; older devices need the deprecated call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			routeImage.setBackgroundDrawable(new LargeInnerCircleDrawable(backgroundColour, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, parent.getResources().getDisplayMetrics())));
		} else {
			routeImage.setBackground(new LargeInnerCircleDrawable(backgroundColour, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, parent.getResources().getDisplayMetrics())));
		}

		int textColour = Color.WHITE;
		String routeName = "?";
		if (trip != null) {
			textColour = trip.getRoute(database).getTextColour(parent.getContext());
			routeName = trip.getRoute(database).getShortName();
		}
		routeImage.setTextColor(textColour);
		routeImage.setText(routeName);

		String identifier;
		if (trip != null) {
			identifier = trip.getHeadsign();
			StopTime stopping = trip.getStopTimeFrom(stop, database);
			// The stop's own headsign replaces the trip headsign only when it is not empty.
			if (stopping != null && !stopping.getStopHeadsign().equals("")) {
				identifier = stopping.getStopHeadsign();
			}
		} else {
			identifier = parent.getResources().getString(R.string.unknown);
		}
		TextView tripIdentifier = (TextView) rowView.findViewById(R.id.identifier);
		tripIdentifier.setText(identifier);

		TextView time = (TextView) rowView.findViewById(R.id.time);
		// Formatted with the device locale, so the digits match the user's settings.
		time.setText(String.format(Locale.getDefault(), "%d", getItem(position).eta));

		return rowView;
	}
}
