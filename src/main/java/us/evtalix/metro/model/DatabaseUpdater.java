/*
 * Loads the transit database in phases. A raw SQL resource seeds it first. The CSV entries of a
 * zip are then inserted into tables chosen through TABLE_NAMES, with columns renamed through
 * CSV_TO_DB, and bounding boxes for trips and routes are derived afterwards. An XML document then
 * adds stop groups and trip directions; those phases look up stops by code and trips by shape_id,
 * so they only take effect once the CSV phase has filled those tables. Every phase reports
 * progress through UpdateDatabaseService.broadcastProgress by passing shares of a fixed amount per
 * item.
 */
package us.evtalix.metro.model;

import android.content.res.Resources;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.googlecode.jcsv.CSVStrategy;
import com.googlecode.jcsv.reader.CSVReader;
import com.googlecode.jcsv.reader.internal.CSVReaderBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import us.evtalix.metro.R;
import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.builders.StopBuilder;

class DatabaseUpdater {

    /**
     * Maps each zip entry name the loader recognises to its table; entries not listed here are
     * skipped.
     */
    private static final Map<String, String> TABLE_NAMES = new HashMap<>();
    /**
     * For each table, maps CSV header names to database columns. A header mapped to null, or not
     * present, is read but not stored.
     */
    private static final Map<String, Map<String, String>> CSV_TO_DB = new HashMap<>();

    static {
        TABLE_NAMES.put("calendar.txt", "calendars");
        TABLE_NAMES.put("routes.txt", "routes");
        TABLE_NAMES.put("shapes.txt", "shape_points");
        TABLE_NAMES.put("stop_times.txt", "stop_times");
        TABLE_NAMES.put("stops.txt", "stops");
        TABLE_NAMES.put("trips.txt", "trips");

        Map<String, String> calendarsFields = new HashMap<>();
        calendarsFields.put("service_id", "service_id");
        calendarsFields.put("monday", "monday");
        calendarsFields.put("tuesday", "tuesday");
        calendarsFields.put("wednesday", "wednesday");
        calendarsFields.put("thursday", "thursday");
        calendarsFields.put("friday", "friday");
        calendarsFields.put("saturday", "saturday");
        calendarsFields.put("sunday", "sunday");
        calendarsFields.put("start_date", "start_date");
        calendarsFields.put("end_date", "end_date");
        CSV_TO_DB.put("calendars", calendarsFields);

        Map<String, String> routesFields = new HashMap<>();
        routesFields.put("route_id", "route_id");
        routesFields.put("agency_id", null);
        routesFields.put("route_short_name", "short_name");
        routesFields.put("route_long_name", "long_name");
        routesFields.put("route_type", "type");
        routesFields.put("route_url", "url");
        CSV_TO_DB.put("routes", routesFields);

        Map<String, String> shapePointsFields = new HashMap<>();
        shapePointsFields.put("shape_id", "shape_id");
        shapePointsFields.put("shape_pt_lon", "longitude");
        shapePointsFields.put("shape_pt_lat", "latitude");
        shapePointsFields.put("shape_pt_sequence", "sequence");
        CSV_TO_DB.put("shape_points", shapePointsFields);

        Map<String, String> stopTimesFields = new HashMap<>();
        stopTimesFields.put("trip_id", "trip_id");
        stopTimesFields.put("arrival_time", "arrival_time");
        stopTimesFields.put("departure_time", "departure_time");
        stopTimesFields.put("stop_id", "stop_id");
        stopTimesFields.put("stop_sequence", "stop_sequence");
        stopTimesFields.put("stop_headsign", "stop_headsign");
        CSV_TO_DB.put("stop_times", stopTimesFields);

        Map<String, String> stopsFields = new HashMap<>();
        stopsFields.put("stop_id", "stop_id");
        stopsFields.put("stop_code", "code");
        stopsFields.put("stop_name", "name");
        stopsFields.put("stop_lat", "latitude");
        stopsFields.put("stop_lon", "longitude");
        stopsFields.put("stop_url", "url");
        CSV_TO_DB.put("stops", stopsFields);

        Map<String, String> tripsFields = new HashMap<>();
        tripsFields.put("route_id", "route_id");
        tripsFields.put("service_id", "service_id");
        tripsFields.put("trip_id", "trip_id");
        tripsFields.put("trip_headsign", "headsign");
        tripsFields.put("direction_id", "direction");
        tripsFields.put("block_id", null);
        tripsFields.put("shape_id", "shape_id");
        tripsFields.put("trip_no", null);
        CSV_TO_DB.put("trips", tripsFields);
    }

    /**
     * Reads the raw initialisation resource and runs it as one transaction. Lines are joined with
     * no separator, so the resource must not rely on a line break to part two tokens. The text is
     * split on every semicolon, so no statement may hold one inside a literal. If reading fails,
     * the error is only logged and whatever was read so far still runs.
     */
    static void initialiseDatabase(SQLiteDatabase database, Resources resources) {
        Log.d("Progress", "Initialising database");
        StringBuilder seedContent = new StringBuilder();
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(resources.openRawResource(R.raw.initialisation)));
            String line;
            while ((line = reader.readLine()) != null) {
                seedContent.append(line);
            }
            reader.close();
        } catch (IOException ex) {
            Log.d("Database", "Error initialising database, " + ex.getMessage());
        }
        database.beginTransaction();
        for (String command : seedContent.toString().split(";")) {
            database.execSQL(command);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Adds a stop_groups row for each PlatformGroup element and links it to every stop whose code
     * matches a child Platform's PlatformNo. Each group must carry a Name attribute.
     */
    static void runPlatformGroupStatements(Document document, SQLiteDatabase database) {
        NodeList platformNodeList = document.getElementsByTagName("PlatformGroup");
        // Each group sends progressLimit once for its own insert and splits another progressLimit
        // across its child nodes, so the whole method sends the full amount. With 10 groups, a
        // group sends amount/20, and if it has 4 child nodes each child sends amount/80. A count
        // of zero gives an infinite share, but then no loop runs and nothing is sent.
        float progressLimit = 8.3333333333f / platformNodeList.getLength() / 2;
        SQLiteStatement groupInsertStatement = database.compileStatement("INSERT INTO stop_groups(name) VALUES(?)");
        SQLiteStatement platformInsertStatement = database.compileStatement("INSERT INTO stop_group_stops(stop_group_id, stop_id) VALUES(?, ?)");
        for (int y = 0; y < platformNodeList.getLength(); y++) {
            Node node = platformNodeList.item(y);
            String name = node.getAttributes().getNamedItem("Name").getTextContent();
            groupInsertStatement.clearBindings();
            groupInsertStatement.bindString(1, name);
            // The new row's id is what links this group's platforms below.
            long id = groupInsertStatement.executeInsert();
            UpdateDatabaseService.broadcastProgress(progressLimit);
            NodeList platformNodes = node.getChildNodes();
            // The share is divided across all child nodes, text nodes included, and progress is
            // sent for each of them, so the shares still add up to progressLimit.
            float individualProgress = progressLimit / platformNodes.getLength();
            for (int x = 0; x < platformNodes.getLength(); x++) {
                Node platformNode = platformNodes.item(x);
                if (platformNode.getNodeType() == Node.ELEMENT_NODE) {
                    if (platformNode.getNodeName().equals("Platform")) {
                        Node platformNo = platformNode.getAttributes().getNamedItem("PlatformNo");
                        if (platformNo != null) {
                            String no = platformNo.getTextContent();
                            // A PlatformNo with no matching stop code is skipped.
                            Stop stop = StopBuilder.getInstance(database).makeOne("code = ?", new String[]{
                                    no
                            });
                            if (stop != null) {
                                platformInsertStatement.clearBindings();
                                platformInsertStatement.bindLong(1, id);
                                platformInsertStatement.bindLong(2, stop.getId().intValue());
                                // A constraint failure drops only this link, and the remaining
                                // platforms carry on.
                                try {
                                    platformInsertStatement.execute();
                                } catch (SQLiteConstraintException ex) {}
                            }
                        }
                    }
                }
                UpdateDatabaseService.broadcastProgress(individualProgress);
            }
        }
        groupInsertStatement.close();
        platformInsertStatement.close();
    }

    /**
     * Sets perceived_direction to a Pattern's Direction on every trip whose shape_id equals that
     * Pattern's RouteTag.
     */
    static void runRouteStatements(Document document, SQLiteDatabase database) {
        NodeList routeNodeList = document.getElementsByTagName("Pattern");
        // Each Pattern sends half of an even share, so the whole method sends half the fixed
        // amount.
        float individualProgress = 8.33333333f / routeNodeList.getLength() / 2;
        SQLiteStatement patternUpdateStatement = database.compileStatement("UPDATE trips SET perceived_direction = ? WHERE shape_id = ?");
        for (int x = 0; x < routeNodeList.getLength(); x++) {
            NamedNodeMap attrs = routeNodeList.item(x).getAttributes();
            String tag = attrs.getNamedItem("RouteTag").getTextContent();
            String direction = attrs.getNamedItem("Direction").getTextContent();
            patternUpdateStatement.clearBindings();
            patternUpdateStatement.bindString(1, direction);
            patternUpdateStatement.bindString(2, tag);
            patternUpdateStatement.execute();
            UpdateDatabaseService.broadcastProgress(individualProgress);
        }
        patternUpdateStatement.close();
    }

    /**
     * Inserts each recognised zip entry into its table and then derives the bounding boxes. Each
     * recognised entry sends one sixth of the amount, one share per TABLE_NAMES key; unrecognised
     * entries send nothing.
     */
    static void runTransitDataStatements(ZipInputStream zipFile, SQLiteDatabase database) throws IOException {
        float individualProgress = 8.3333333f / TABLE_NAMES.size();
        ZipEntry entry;
        while ((entry = zipFile.getNextEntry()) != null) {
            String tableName = TABLE_NAMES.get(entry.getName());
            if (tableName == null) {
                continue;
            }
            // The reader wraps the zip stream itself, which ends at the current entry's end. It is
            // never closed, because closing it would close the zip stream and end the loop.
            CSVReader<ArrayList<String>> csvReader = new CSVReaderBuilder<ArrayList<String>>(new InputStreamReader(zipFile)).strategy(CSVStrategy.UK_DEFAULT).entryParser(new ArrayListEntryParser()).build();
            List<Integer> columns = new ArrayList<>();
            List<String> columnNames = new ArrayList<>();
            List<String> placeholders = new ArrayList<>();
            // The first row is the header, and it decides which CSV columns are stored.
            List<String> titles = csvReader.readNext();
            for (int x = 0; x < titles.size(); x++) {
                String key = titles.get(x).replaceAll("[^\\x00-\\x7F]", "");
                String columnName = null;
                if (CSV_TO_DB.containsKey(tableName) && CSV_TO_DB.get(tableName).containsKey(key)) {
                    columnName = CSV_TO_DB.get(tableName).get(key);
                }
                if (columnName != null) {
                    columnNames.add(columnName);
                    placeholders.add("?");
                    // columns holds, for each CSV column, its 1-based bind index or null. For
                    // routes with headers route_id, agency_id, route_short_name it becomes [1,
                    // null, 2], and the insert names route_id and short_name.
                    columns.add(placeholders.size());
                } else {
                    columns.add(null);
                }
            }
            // The table and column names in this SQL come only from the two maps, never from the
            // file.
            SQLiteStatement queryStatement = database.compileStatement("INSERT INTO "+tableName+"("+TextUtils.join(", ",columnNames)+") VALUES("+TextUtils.join(", ", placeholders)+")");
            List<String> read;
            while((read = csvReader.readNext()) != null) {
                queryStatement.clearBindings();
                for (int x = 0; x < columns.size(); x++) {
                    Integer column = columns.get(x);
                    // Each row must have at least as many fields as the header.
                    String value = read.get(x);
                    if (column != null) {
                        queryStatement.bindString(column, value);
                    }
                }
                queryStatement.execute();
            }
            queryStatement.close();
            UpdateDatabaseService.broadcastProgress(individualProgress);
        }
        // The bounding boxes read stops, stop_times and trips, so they are computed only after
        // every entry has been loaded.
        runRouteAndTripStatements(database);
        // This sends the full amount again, on top of the amount sent inside
        // runRouteAndTripStatements.
        UpdateDatabaseService.broadcastProgress(8.3333333333f);
    }

    /**
     * Trips first get the extent of the stops they visit through stop_times, and routes then take
     * the extremes over their trips, so the trip update must run first. A trip visiting stops at
     * latitudes 45.1, 45.3 and 45.2 gets min_latitude 45.1 and max_latitude 45.3. A trip with no
     * stop_times gets NULL, which MIN and MAX ignore for its route, and a route with no trips gets
     * NULL.
     */
    private static void runRouteAndTripStatements(SQLiteDatabase database) {
        String tripQuery = "UPDATE trips SET min_latitude = (SELECT MIN(stops.latitude) FROM stops, stop_times WHERE stop_times.stop_id = stops.stop_id AND stop_times.trip_id = trips.trip_id), "+
                "max_latitude = (SELECT MAX(stops.latitude) FROM stops, stop_times WHERE stop_times.stop_id = stops.stop_id AND stop_times.trip_id = trips.trip_id), "+
                "min_longitude = (SELECT MIN(stops.longitude) FROM stops, stop_times WHERE stop_times.stop_id = stops.stop_id AND stop_times.trip_id = trips.trip_id), "+
                "max_longitude = (SELECT MAX(stops.longitude) FROM stops, stop_times WHERE stop_times.stop_id = stops.stop_id AND stop_times.trip_id = trips.trip_id)";
        SQLiteStatement tripStatement = database.compileStatement(tripQuery);
        tripStatement.execute();
        tripStatement.close();
        String routeQuery = "UPDATE routes SET min_latitude = (SELECT MIN(trips.min_latitude) FROM trips WHERE trips.route_id = routes.route_id), "+
                "max_latitude = (SELECT MAX(trips.max_latitude) FROM trips WHERE trips.route_id = routes.route_id), "+
                "min_longitude = (SELECT MIN(trips.min_longitude) FROM trips WHERE trips.route_id = routes.route_id), "+
                "max_longitude = (SELECT MAX(trips.max_longitude) FROM trips WHERE trips.route_id = routes.route_id)";
        SQLiteStatement routeStatement = database.compileStatement(routeQuery);
        routeStatement.execute();
        routeStatement.close();
        // Sends the full amount once both updates are done.
        UpdateDatabaseService.broadcastProgress(8.3333333333f);
    }
}
