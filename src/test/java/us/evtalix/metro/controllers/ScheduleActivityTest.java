/*
 * Checks ScheduleActivity: opened from RoutesActivity's schedule button, it shows a timetable for
 * the route of the current trip on the day set that includes today, and its options menu switches
 * among day sets and directions. Which rows are compared depends on whether today is a weekday or
 * a weekend day, worked out with a Calendar before the assertions. Further tests check that Graph
 * orders stops from two trips when the same stops arrive as separate objects, and that
 * Calendar.WeekDay follows java.util.Calendar's day constants and names its days from the
 * resources.
 */
package us.evtalix.metro.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import us.evtalix.metro.Launch;
import us.evtalix.metro.R;
import us.evtalix.metro.model.Graph;
import us.evtalix.metro.model.entities.Calendar;
import us.evtalix.metro.model.entities.Stop;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {

    /** ScheduleActivity as the app has it, telling whether its options menu was opened, and the menu. */
    public static class MenuProbe extends ScheduleActivity {
        /**
         * menu is captured in onCreateOptionsMenu so the test can read its items; it stays null
         * until the activity builds the menu.
         */
        boolean menuOpened = false;
        Menu menu = null;

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            this.menu = menu;
            return super.onCreateOptionsMenu(menu);
        }

        @Override
        public void openOptionsMenu() {
            menuOpened = true;
            super.openOptionsMenu();
        }
    }

    private static String text(ScheduleActivity activity, int id) {
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(id)).getText().toString();
    }

    /** The timetable, a row a stop: its name and a time a trip. */
    private static List<List<String>> table(ScheduleActivity activity) {
        // Each TableRow is a stop: cell 0 its name and one cell per trip after it, so 25 cells
        // mean a name and 24 trips.
        TableLayout table = activity.findViewById(R.id.schedule);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            List<String> cells = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) {
                cells.add(((TextView) row.getChildAt(j)).getText().toString());
            }
            rows.add(cells);
        }
        return rows;
    }

    @Test
    public void theScheduleButtonShowsTodaysTimetableAndTheMenuSwitchesIt() {
        RoutesActivity routes = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        // Waits for a non-empty title, i.e. a selected trip, before asking for the schedule.
        Launch.until(() -> !((TextView) routes.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString().isEmpty());
        routes.findViewById(R.id.scheduleButton).performClick();
        Intent intent = shadowOf(routes).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), intent.getComponent().getClassName());

        ScheduleActivity schedule = Robolectric.buildActivity(MenuProbe.class, intent).setup().get();
        Launch.until(() -> table(schedule).size() == 5);
        // The flags set here are the five that the weekend Calendar below leaves at 0, Monday to
        // Friday; today counts as weekend when this calendar does not run on it.
        boolean weekend = !new Calendar(0, 0, 1, 1, 1, 1, 1, 0, 0, "", "").onDay(Calendar.WeekDay.getWeekDayWithValue(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK)));
        String days = weekend ? "Sat, Sun" : "Mon, Tue, Wed, Thu, Fri";
        assertEquals("1 - Harbour - Hillside", text(schedule, R.id.title));
        assertEquals(days + " - Southbound", text(schedule, R.id.subtitle));
        List<List<String>> rows = table(schedule);
        assertEquals(List.of("Harbour", "Market Square", "Central Station", "Park Avenue", "Hillside"), List.of(rows.get(0).get(0), rows.get(1).get(0), rows.get(2).get(0), rows.get(3).get(0), rows.get(4).get(0)));
        assertEquals(25, rows.get(0).size());
        // The first trip reaches Harbour at 00:05 and Hillside at 00:21, four 4-minute legs.
        assertEquals("00:05", rows.get(0).get(1));
        assertEquals("00:21", rows.get(4).get(1));
        if (!weekend) {
            // the evening trips leave Market Square out
            assertEquals("-----", rows.get(1).get(20));
            // Index 0 is the stop name, so index 19 is the 19th trip, the one at 18:09, and index
            // 20 shows dashes where the trip skips Market Square.
            assertEquals("18:09", rows.get(1).get(19));
        }

        schedule.findViewById(R.id.oldMenuButton).performClick();
        assertTrue(((MenuProbe) schedule).menuOpened);
        // The menu is created asynchronously after openOptionsMenu, so the captured field is
        // waited on.
        Launch.until(() -> ((MenuProbe) schedule).menu != null);
        Menu menu = ((MenuProbe) schedule).menu;
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals(List.of("Mon, Tue, Wed, Thu, Fri - Southbound", "Mon, Tue, Wed, Thu, Fri - Northbound", "Sat, Sun - Southbound", "Sat, Sun - Northbound"), items);

        // Item 3 is Sat, Sun - Northbound; that trip runs the other way, so Hillside is the first
        // row and its first time is 00:35.
        schedule.onOptionsItemSelected(menu.getItem(3));
        Launch.until(() -> table(schedule).size() == 5 && table(schedule).get(0).size() == 25);
        assertEquals("Sat, Sun - Northbound", text(schedule, R.id.subtitle));
        assertEquals("Hillside", table(schedule).get(0).get(0));
        assertEquals("00:35", table(schedule).get(0).get(1));
    }

    @Test
    public void theStopOrderTakesAStopLoadedTwiceOnce() {
        // the same stops as separate objects, as the builders give them after their caches are flushed
        List<Stop> first = List.of(new Stop(1, "1001", "Harbour", 0, 0, ""), new Stop(2, "1002", "Market Square", 0, 0, ""), new Stop(4, "1004", "Park Avenue", 0, 0, ""));
        List<Stop> second = List.of(new Stop(1, "1001", "Harbour", 0, 0, ""), new Stop(3, "1003", "Central Station", 0, 0, ""), new Stop(4, "1004", "Park Avenue", 0, 0, ""));
        List<Integer> ids = new ArrayList<>();
        // The two paths are 1, 2, 4 and 1, 3, 4 with stops 1 and 4 as distinct objects; the order
        // must list each id once, 1, 3, 2, 4, with 1 first and 4 last.
        for (Stop stop : new Graph<>(List.of(first, second)).orderTopographically()) {
            ids.add(stop.getId());
        }
        assertEquals(List.of(1, 3, 2, 4), ids);
    }

    @Test
    public void weekDaysFollowTheDayOfTheWeekAndAreNamedFromTheResources() {
        int[] days = {java.util.Calendar.MONDAY, java.util.Calendar.TUESDAY, java.util.Calendar.WEDNESDAY, java.util.Calendar.THURSDAY,
                java.util.Calendar.FRIDAY, java.util.Calendar.SATURDAY, java.util.Calendar.SUNDAY};
        for (int i = 0; i < days.length; i++) {
            // values() lists Monday to Sunday in the same order as the days array, so index i maps
            // both ways.
            assertEquals(Calendar.WeekDay.values()[i], Calendar.WeekDay.getWeekDayWithValue(days[i]));
        }
        // Only the last two day flags are set, so getWeekDays gives Saturday and Sunday and the
        // days string joins their resource names with ", ".
        Calendar weekend = new Calendar(2, 2, 0, 0, 0, 0, 0, 1, 1, "", "");
        assertEquals(List.of(Calendar.WeekDay.SATURDAY, Calendar.WeekDay.SUNDAY), weekend.getWeekDays());
        assertTrue(weekend.onDay(Calendar.WeekDay.SUNDAY));
        assertEquals("Sat, Sun", weekend.getDaysString(org.robolectric.RuntimeEnvironment.getApplication()));
    }
}
