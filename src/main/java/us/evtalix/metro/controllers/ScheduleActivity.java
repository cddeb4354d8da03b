/*
 * Shows a route's timetable for one service calendar and one direction, picked first from today's
 * weekday and then from the options menu. onCreate loads the route and its calendars from the
 * database, each calendar paired with its list of direction and headsign pairs. The options menu
 * gives every calendar and direction pair a sequential id, and onOptionsItemSelected walks the
 * same nested order to turn an id back into its pair. showSchedule puts a placeholder row in the
 * table and leaves filling it to a background task, and the action bar's custom title and subtitle
 * are rewritten for each schedule shown.
 */
package us.evtalix.metro.controllers;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import us.evtalix.metro.R;
import us.evtalix.metro.controllers.helpers.PopulateScheduleTask;
import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.entities.Calendar;
import us.evtalix.metro.model.entities.Route;
import us.evtalix.metro.model.entities.Trip;
import us.evtalix.metro.model.entities.builders.CalendarBuilder;
import us.evtalix.metro.model.entities.builders.RouteBuilder;

public class ScheduleActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Starts empty, so the menu methods find no entries when no route id was passed.
	 */
	private List<Pair<Calendar, List<Pair<Trip.Direction, String>>>> calendars = new ArrayList<>();
	private Route route;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_schedule);
		Bundle extras = getIntent().getExtras();
		setupActionBar();

		SQLiteDatabase database = new MetroDatabaseHelper().getReadableDatabase();

		if (extras != null) {
			String routeId = extras.getString("routeId");
			route = RouteBuilder.getInstance(database).load(routeId);
			calendars = CalendarBuilder.getInstance(database).loadFor(route, database);

			// The device's current day of the week, used to pick which calendar is shown first.
			Calendar.WeekDay currentDay = Calendar.WeekDay.getWeekDayWithValue(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK));
			int firstToShow = 0;
			// The last matching calendar wins, and index 0 is kept when none match; for example,
			// with weekday, Saturday and Sunday calendars, a Saturday gives firstToShow = 1.
			for (int i = 0; i < calendars.size(); i ++) {
				if (calendars.get(i).first.onDay(currentDay)) {
					firstToShow = i;
				}
			}

			// With no calendars nothing is shown and the title and subtitle stay unset.
			if (calendars.size() > 0) {
				// Relies on the chosen calendar having at least one weekday and one direction
				// entry, since both lists are read at index 0.
				showSchedule(calendars.get(firstToShow).first.getWeekDays().get(0), calendars.get(firstToShow).second.get(0).first);

				TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title);
				title.setText(String.format("%s - %s", route.getShortName(), route.getLongName()));

				TextView subtitle = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.subtitle);
				subtitle.setText(String.format("%s - %s", calendars.get(firstToShow).first.getDaysString(this), calendars.get(firstToShow).second.get(0).second));
			}
		}
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		// The custom view holds the title and subtitle text views that the other methods look up
		// by id.
		actionBar.setCustomView(getLayoutInflater().inflate(R.layout.schedule_action_bar, null));
		// Shows only the custom view, so the default action bar title is not drawn.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		// Clearing right after inflating leaves only the calendar entries added below.
		menu.clear();
		int count = 0;
		for (int i = 0; i < calendars.size(); i ++) {
			Pair<Calendar, List<Pair<Trip.Direction, String>>> calendar = calendars.get(i);
			for (Pair<Trip.Direction, String> direction : calendar.second) {
				// Item id and order are both the running count; two calendars with two directions
				// each give ids 0 to 3, and id 2 is the second calendar's first direction.
				menu.add(Menu.NONE, count, count, calendar.first.getDaysString(this) + " - " + direction.second);
				count += 1;
			}
		}
		return  true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Has to walk calendars and directions in the same order as onCreateOptionsMenu, or ids
		// map to the wrong pair.
		int count = 0;
		for (int i = 0; i < calendars.size(); i ++) {
			for (int j = 0; j < calendars.get(i).second.size(); j ++) {
				if (item.getItemId() == count) {
					Calendar calendar = calendars.get(i).first;
					Trip.Direction direction = calendars.get(i).second.get(j).first;
					String headsign = calendars.get(i).second.get(j).second;

					showSchedule(calendar.getWeekDays().get(0), direction);

					TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title);
					TextView subtitle = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.subtitle);
					title.setText(String.format("%s - %s", route.getShortName(), route.getLongName()));
					subtitle.setText(String.format("%s - %s", calendar.getDaysString(this), headsign));
				}
				// Advances for every pair, matched or not, to stay in step with the menu ids.
				count += 1;
			}
		}
		return true;
	}

	private void showSchedule(Calendar.WeekDay day, Trip.Direction direction) {
		TableLayout table = (TableLayout) findViewById(R.id.schedule);

		// 10 dp converted to pixels for the placeholder padding.
		int dpAsPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, table.getResources().getDisplayMetrics());

		// Drops the rows of any schedule shown before.
		table.removeAllViewsInLayout();
		TableRow row = new TableRow(this);
		table.addView(row);
		TextView label = new TextView(this);
		label.setText(R.string.generating_schedule);
		label.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
		row.addView(label);

		PopulateScheduleTask populateScheduleTask = new PopulateScheduleTask(table, this);
		// The route, day and direction are passed in this order to the task that fills the table.
		populateScheduleTask.execute(route, day, direction);
	}

	@Override
	public void onClick(View view) {
		// The old menu button opens the same options menu of calendars and directions.
		if (view.getId() == R.id.oldMenuButton) {
			openOptionsMenu();
		}
	}

}
