package us.evtalix.metro.model.entities;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import us.evtalix.metro.R;

/**
 * A service calendar: the week days its trips run on, between two dates.
 */
public class Calendar implements Entity<Integer> {
    /**
     * The names, lowercased, are the calendars table's day columns.
     */
    public enum WeekDay {
        MONDAY(java.util.Calendar.MONDAY),
        TUESDAY(java.util.Calendar.TUESDAY),
        WEDNESDAY(java.util.Calendar.WEDNESDAY),
        THURSDAY(java.util.Calendar.THURSDAY),
        FRIDAY(java.util.Calendar.FRIDAY),
        SATURDAY(java.util.Calendar.SATURDAY),
        SUNDAY(java.util.Calendar.SUNDAY);

        private final int value;

        WeekDay(int value) {
            this.value = value;
        }

        /**
         * @param value a java.util.Calendar DAY_OF_WEEK
         * @return the matching WeekDay, or null for an unknown value
         */
        public static WeekDay getWeekDayWithValue(int value) {
            for (WeekDay weekDay : values()) {
                if (weekDay.value == value) {
                    return weekDay;
                }
            }

            return null;
        }
    }

    private int id = 0;
    private int serviceId = 0;
    /**
     * Whether it runs on each WeekDay, in the enum's order.
     */
    private final boolean[] days;
    private String startDate = "";
    private String endDate = "";

    public Calendar(int id, int serviceId, int monday, int tuesday, int wednesday, int thursday, int friday, int saturday, int sunday, String startDate, String endDate) {
        setId(id);
        this.serviceId = serviceId;
        this.days = new boolean[]{monday == 1, tuesday == 1, wednesday == 1, thursday == 1, friday == 1, saturday == 1, sunday == 1};
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public boolean onDay(WeekDay weekDay) {
        return weekDay != null && days[weekDay.ordinal()];
    }

    /**
     * @return the days it runs on, Monday first
     */
    public List<WeekDay> getWeekDays() {
        List<WeekDay> weekDays = new ArrayList<>();
        for (WeekDay weekDay : WeekDay.values()) {
            if (onDay(weekDay)) {
                weekDays.add(weekDay);
            }
        }

        return weekDays;
    }

    /**
     * @return the days it runs on, named from the app's resources and joined with ", "
     */
    public String getDaysString(Context context) {
        String[] names = context.getResources().getStringArray(R.array.week_days);
        StringBuilder days = new StringBuilder();
        for (WeekDay weekDay : getWeekDays()) {
            if (days.length() > 0) {
                days.append(", ");
            }
            days.append(names[weekDay.ordinal()]);
        }

        return days.toString();
    }
}
