/*
 * Places a rotated bus icon on the map at a trip's current progress along its shape.
 * doInBackground turns the arrival's progress into a position and heading through the database,
 * scales the bus drawable to 30 dp and builds marker options. It also stores these options in the
 * shared provider so AddToMapTask can put the bus back after it clears the map. onPostExecute, on
 * the UI thread, swaps the marker held in the one-element progressMarker array and can centre the
 * camera on it.
 */
package us.evtalix.metro.controllers.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Pair;
import android.util.TypedValue;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import us.evtalix.metro.R;
import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.entities.Stop;

/**
 * This is to add the layer of the bus position to the map in a background thread.
 */
public class AddPositionToMapTask extends AsyncTask<Void, Void, MarkerOptions> {

	/**
	 * One-element array owned by the caller, so the marker it holds can be replaced in place and
	 * the caller sees the new one.
	 */
	private final Marker[] progressMarker;
	private final GoogleMap map;
	private final boolean moveCamera;
	private final CurrentMapComponentProvider currentMapComponentProvider;
	private final Stop stop;
	private final Arrival arrival;
	private final Resources resources;

	public AddPositionToMapTask(Stop stop, GoogleMap map, Context context, final Marker[] progressMarker, Arrival arrival, boolean moveCamera, CurrentMapComponentProvider currentMapComponentProvider){
		this.stop = stop;
		this.map = map;
		this.progressMarker = progressMarker;
		this.arrival = arrival;
		this.moveCamera = moveCamera;
		this.currentMapComponentProvider = currentMapComponentProvider;
		resources = context.getResources();
	}

	@Override
	protected MarkerOptions doInBackground(Void... params) {
		SQLiteDatabase database = new MetroDatabaseHelper().getReadableDatabase();
		// The pair gives the position first and the heading in degrees second, used as the
		// marker's rotation.
		Pair<LatLng, Double> pos = arrival.trip.getShape().getCoordinatesAtProgression(arrival.progress, database);
		LatLng position = pos.first;
		double rotation = pos.second;
		int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, resources.getDisplayMetrics());
		Bitmap image = BitmapFactory.decodeResource(resources, R.drawable.bus_icon);
		image = Bitmap.createScaledBitmap(image, iconSize, iconSize, false);
		MarkerOptions options = new MarkerOptions();
		options.position(position);
		options.icon(BitmapDescriptorFactory.fromBitmap(image));
		options.rotation((float) rotation);
		options.title("");
		// Saved before returning, so the bus can be redrawn even when onPostExecute skips the map.
		currentMapComponentProvider.markerOptions = options;
		return options;
	}

	@Override
	protected void onPostExecute(MarkerOptions options) {
		// With no stop, the map is left untouched, though the provider already holds the new
		// options.
		if (stop != null) {
			// The previous bus marker is removed first, so only one is on the map at a time.
			if (progressMarker[0] != null) {
				progressMarker[0].remove();
			}
			if (options != null) {
				progressMarker[0] = map.addMarker(options);
				if (moveCamera) {
					map.moveCamera(CameraUpdateFactory.newLatLng(options.getPosition()));
				}
			} else {
				progressMarker[0] = null;
			}
		}
	}

}
