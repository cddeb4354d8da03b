// Stand-in for the transit agency's feed server, which cannot be had here. A small HTTP server on
// this machine that serves, from a folder of GTFS text files and the two XML documents:
//   /tripupdates          the GTFS-realtime trip-update feed worked out for the current time: an
//                         entity per trip of today's service that is running or starts within the
//                         hour (its id the trip id), with the arrival time of each stop still ahead
//   /transitdata.zip      the folder's GTFS text files, zipped
//   /platformgroups.xml   the PlatformGroup/Platform document
//   /patterns.xml         the Pattern document
// The files are read on every request, so a change to the folder shows at once. Its CSV reading
// splits on commas and knows no quoting. Start: FeedServer <folder> [port], port 8357 by default.
package feed;

import com.google.transit.realtime.GtfsRealtime;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FeedServer {
    public static final int PORT = 8357;

    private final File folder;
    private final HttpServer server;

    public FeedServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        FeedServer server = new FeedServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : PORT);
        server.start();
        System.out.println("Serving " + args[0] + " on http://localhost:" + server.server.getAddress().getPort() + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        try {
            if (path.equals("/tripupdates")) {
                body = tripUpdates(LocalDateTime.now()).toByteArray();
            } else if (path.equals("/transitdata.zip")) {
                body = transitData();
            } else if (path.equals("/platformgroups.xml") || path.equals("/patterns.xml")) {
                body = Files.readAllBytes(new File(folder, path.substring(1)).toPath());
            } else {
                body = null;
            }
        } catch (IOException | RuntimeException e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private byte[] transitData() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : folder.listFiles((dir, name) -> name.endsWith(".txt"))) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The rows of a GTFS text file, each a map from column name to value. */
    private List<Map<String, String>> read(String name) throws IOException {
        List<String> lines = Files.readAllLines(new File(folder, name).toPath(), StandardCharsets.UTF_8);
        String[] header = lines.get(0).replace("\uFEFF", "").split(",", -1);
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] values = line.split(",", -1);
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < header.length && i < values.length; i++) {
                row.put(header[i].trim(), values[i].trim());
            }
            rows.add(row);
        }
        return rows;
    }

    private static int seconds(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
    }

    /**
     * The feed at the given local time: today's trips that run now or start within the hour, each
     * with the stops still ahead of it.
     */
    public GtfsRealtime.FeedMessage tripUpdates(LocalDateTime now) throws IOException {
        LocalDate today = now.toLocalDate();
        String day = today.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH).toLowerCase(Locale.ROOT);
        String date = today.format(DateTimeFormatter.BASIC_ISO_DATE);
        Set<String> services = new HashSet<>();
        for (Map<String, String> calendar : read("calendar.txt")) {
            if ("1".equals(calendar.get(day)) && calendar.get("start_date").compareTo(date) <= 0 && calendar.get("end_date").compareTo(date) >= 0) {
                services.add(calendar.get("service_id"));
            }
        }
        Map<String, String> routes = new HashMap<>();
        for (Map<String, String> trip : read("trips.txt")) {
            if (services.contains(trip.get("service_id"))) {
                routes.put(trip.get("trip_id"), trip.get("route_id"));
            }
        }
        Map<String, List<Map<String, String>>> stopTimes = new HashMap<>();
        for (Map<String, String> stopTime : read("stop_times.txt")) {
            if (routes.containsKey(stopTime.get("trip_id"))) {
                stopTimes.computeIfAbsent(stopTime.get("trip_id"), id -> new ArrayList<>()).add(stopTime);
            }
        }

        long midnight = today.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        int secondsNow = now.toLocalTime().toSecondOfDay();
        GtfsRealtime.FeedMessage.Builder feed = GtfsRealtime.FeedMessage.newBuilder()
                .setHeader(GtfsRealtime.FeedHeader.newBuilder()
                        .setGtfsRealtimeVersion("1.0")
                        .setTimestamp(now.atZone(ZoneId.systemDefault()).toEpochSecond()));
        for (Map.Entry<String, List<Map<String, String>>> trip : stopTimes.entrySet()) {
            List<Map<String, String>> times = trip.getValue();
            times.sort((a, b) -> Integer.parseInt(a.get("stop_sequence")) - Integer.parseInt(b.get("stop_sequence")));
            int first = seconds(times.get(0).get("arrival_time"));
            int last = seconds(times.get(times.size() - 1).get("arrival_time"));
            if (first > secondsNow + 3600 || last < secondsNow) {
                continue;
            }
            GtfsRealtime.TripUpdate.Builder update = GtfsRealtime.TripUpdate.newBuilder()
                    .setTrip(GtfsRealtime.TripDescriptor.newBuilder()
                            .setTripId(trip.getKey())
                            .setRouteId(routes.get(trip.getKey())));
            for (Map<String, String> time : times) {
                int arrival = seconds(time.get("arrival_time"));
                if (arrival >= secondsNow) {
                    update.addStopTimeUpdate(GtfsRealtime.TripUpdate.StopTimeUpdate.newBuilder()
                            .setStopSequence(Integer.parseInt(time.get("stop_sequence")))
                            .setStopId(time.get("stop_id"))
                            .setArrival(GtfsRealtime.TripUpdate.StopTimeEvent.newBuilder().setTime(midnight + arrival)));
                }
            }
            feed.addEntity(GtfsRealtime.FeedEntity.newBuilder().setId(trip.getKey()).setTripUpdate(update));
        }
        return feed.build();
    }
}
