/*
 * Builds the stop markers and route line for one trip off the UI thread, then redraws the map with
 * them. doInBackground reads the map, trip, current stop and resources by position from params. It
 * makes one marker per stop time, titled with the stop id and coloured by the stop's role, and
 * collects the shape points into a polyline. onPostExecute clears the map and the caller's
 * id-to-marker array, adds each marker keyed by the id parsed back from its title, records the
 * current stop's marker and re-adds the bus marker from the shared provider. The map field is only
 * set in doInBackground, which onPostExecute relies on.
 */
package us.evtalix.metro.controllers.helpers;

import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashSet;
import java.util.Set;

import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.entities.Shape;
import us.evtalix.metro.model.entities.ShapePoint;
import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.StopTime;
import us.evtalix.metro.model.entities.Trip;

/**
 * This is what is called to set the current paths and markers in the map view.
 */
public class AddToMapTask extends AsyncTask<Object, Object, Pair<Set<MarkerOptions>, PolylineOptions>> {

	/**
	 * Caller-owned map from stop id to marker; it is emptied and refilled on each run.
	 */
	private final SparseArray<Marker> markers;
	/**
	 * One-element arrays shared with the caller, written in onPostExecute.
	 */
	private final Marker[] currentMarker;
	private final Marker[] progressMarker;
	private Stop currentStop;
	private GoogleMap map;
	private final CurrentMapComponentProvider currentMapComponentProvider;

	public AddToMapTask(final SparseArray<Marker> markers, final Marker[] currentMarker, final Marker[] progressMarker, CurrentMapComponentProvider currentMapComponentProvider){
		this.markers = markers;
		this.currentMarker = currentMarker;
		this.progressMarker = progressMarker;
		this.currentMapComponentProvider = currentMapComponentProvider;
	}

	@Override
	protected Pair<Set<MarkerOptions>, PolylineOptions> doInBackground(Object... params) {
		// params must be GoogleMap, Trip, Stop, Resources in that order, or the casts throw
		// ClassCastException.
		map = (GoogleMap) params[0];
		SQLiteDatabase database = new MetroDatabaseHelper().getReadableDatabase();
		Trip trip = (Trip) params[1];
		// May be null, in which case no stop is highlighted and currentMarker is not touched.
		currentStop = (Stop) params[2];
		Resources resources = (Resources) params[3];

		//The set of markers
		Set<MarkerOptions> set = new HashSet<>();

		//Sizes and bitmaps for the markers
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
		// All four icons are 15 dp across; the current and first stops share the green colour.
		InnerCircleDrawable lastCircle = new InnerCircleDrawable(Color.RED, size);
		InnerCircleDrawable firstCircle = new InnerCircleDrawable(Color.GREEN, size);
		InnerCircleDrawable stopCircle = new InnerCircleDrawable(Color.GRAY, size);
		InnerCircleDrawable currentCircle = new InnerCircleDrawable(Color.GREEN, size);
		BitmapDescriptor stopIcon = BitmapDescriptorFactory.fromBitmap(stopCircle.makeBitmap());
		BitmapDescriptor firstIcon = BitmapDescriptorFactory.fromBitmap(firstCircle.makeBitmap());
		BitmapDescriptor lastIcon = BitmapDescriptorFactory.fromBitmap(lastCircle.makeBitmap());
		BitmapDescriptor currentIcon = BitmapDescriptorFactory.fromBitmap(currentCircle.makeBitmap());

		//Markers for each stop
		for (StopTime stoppedAt : trip.getStopTimes(database)) {
			Stop stop = stoppedAt.getStop(database);
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(new LatLng(stop.getLatitude(), stop.getLongitude()));
			// The title carries the stop id so onPostExecute can parse it back as the array key; a
			// non-numeric title would make parseInt throw.
			markerOptions.title(Integer.toString(stop.getId()));

			// The current stop is highlighted; of the others, the first stop is green, the last is
			// red, and every other stop is grey.
			if (stoppedAt.getStop(database) == currentStop) {
				markerOptions.icon(currentIcon);
			} else if (stoppedAt == trip.getFirstStopTime(database)) {
				markerOptions.icon(firstIcon);
			} else if (stoppedAt == trip.getLastStopTime(database)) {
				markerOptions.icon(lastIcon);
			} else {
				markerOptions.icon(stopIcon);
			}

			set.add(markerOptions);
		}

		//The line along the route
		Shape shape = trip.getShape();
		// ARGB colour with alpha 0x80, so the line is about half transparent, 8 px wide.
		PolylineOptions options = new PolylineOptions().color(Color.parseColor("#80000080")).width(8);
		for (ShapePoint point : shape.getShapePoints(database)) {
			options.add(new LatLng(point.getLatitude(), point.getLongitude()));
		}
		return new Pair<>(set, options);
	}

	@Override
	protected void onPostExecute(Pair<Set<MarkerOptions>, PolylineOptions> collection) {
		// clear() also drops the bus marker, so it is added again from the provider below and held
		// as the progress marker. The id map is emptied to match.
		map.clear();
		markers.clear();
		for (MarkerOptions options : collection.first) {
			// Two markers with the same stop id both stay on the map, but only the later one is
			// kept in the array.
			markers.put(Integer.parseInt(options.getTitle()), map.addMarker(options));
		}
		if (currentStop != null) {
			Marker thisMarker = markers.get(currentStop.getId());
			// When the current stop is not on this trip, currentMarker keeps its earlier value.
			if (thisMarker != null) {
				currentMarker[0] = thisMarker;
			}
		}
		// Stays null until AddPositionToMapTask has run once.
		if (currentMapComponentProvider.markerOptions != null) {
			progressMarker[0] = map.addMarker(currentMapComponentProvider.markerOptions);
		}
		// The route line is added last, after all the markers.
		map.addPolyline(collection.second);
	}
}
