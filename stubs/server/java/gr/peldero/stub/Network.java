/*
 * Stand-in for the railway operator's backend, for tests and local runs: the network and timetable calls
 * (stations, allowed destinations, trip search with costs, free seats and booking deadlines, seat maps,
 * seat recommendation, discount categories, the suburban route, notices, legal documents and their PDFs),
 * all computed from stations.json, timetable.json, fares.json, wagons.json, discounts.json, settings.json.
 */
package gr.peldero.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import gr.peldero.stub.BackendServer.Reply;
import gr.peldero.stub.Store.Station;
import gr.peldero.stub.Store.Stop;
import gr.peldero.stub.Store.Train;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Dispatches each c/op pair to a builder and returns null for any pair it does not serve. Trips
 * are lists of Leg objects: direct trains first, then one change where the second train leaves at
 * least the minimum connection minutes after the first arrives, all sorted by first departure. The
 * search and the allowed-destination list both reuse these trips. Seat maps are parsed from wagon
 * row strings on every call. A seat is free when its wagon/number key is absent from the store's
 * sold set for that train and date.
 */
class Network {
    private final BackendServer server;
    private final Store store;

    Network(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    Reply handle(String c, String op, Req req) {
        if (c.equals("m.data")) {
            if (op.equals("getDiktyo")) return Reply.json(diktyo());
            if (op.equals("getEkpt")) return Reply.json(ekpt(req));
            if (op.equals("get_suburban_route")) return Reply.json(suburbanRoute());
            if (op.equals("get_notices")) return Reply.json(notices(req));
            if (op.equals("get_legal")) return Reply.json(legal(req));
        } else if (c.equals("dromologia")) {
            if (op.equals("getAllowableDestinations")) return Reply.json(allowed(req.param("station")));
            if (op.equals("vres_dromologia")) return Reply.json(search(req));
        } else if (c.equals("krathsh_wt") && op.equals("trip_available_seats_new")) {
            return Reply.json(seatMaps(req));
        } else if (c.equals("seat.selector") && op.equals("recommend")) {
            return Reply.json(recommend(req));
        }
        return null;
    }

    // ------------------------------------------------------------ stations

    private JsonObject diktyo() {
        JsonArray nodes = new JsonArray();
        for (Station s : store.stations.values()) {
            nodes.add(Json.obj("STAT", s.code, "LABEL_EL", s.labelEl, "LABEL_EN", s.labelEn,
                    "LAT", s.lat, "LON", s.lon, "COUNTRY", s.country, "IS_ACTIVE", s.active, "TYPOS", s.typos));
        }
        return Json.ok(Json.obj("nodes", nodes));
    }

    // ------------------------------------------------------------ trips

    /** One leg: a train from stop i to stop j on a date. */
    static class Leg {
        Train train;
        int from, to;
        LocalDate date;

        Stop dep() {
            return train.stops.get(from);
        }

        Stop arr() {
            return train.stops.get(to);
        }

        int depMin() {
            return minutes(dep().dep);
        }

        int arrMin() {
            return minutes(arr().arr);
        }

        int km() {
            return arr().km - dep().km;
        }
    }

    static int minutes(double hhmm) {
        int h = (int) Math.floor(hhmm + 1e-9);
        return h * 60 + (int) Math.round((hhmm - h) * 100);
    }

    static String hhmm(int minutes) {
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    static Leg leg(Train t, String from, String to, LocalDate date) {
        Leg l = new Leg();
        l.train = t;
        l.from = t.index(from);
        l.to = t.index(to);
        l.date = date;
        return l;
    }

    /** Trips from apo to pros: direct trains, then one change; date null ignores the running days. */
    List<List<Leg>> trips(String apo, String pros, LocalDate date) {
        List<List<Leg>> out = new ArrayList<>();
        if (apo.equals(pros)) return out;
        int minChange = store.setting("min_connection_minutes");
        for (Train t : store.trains) {
            if ((date == null || t.runsOn(date)) && t.serves(apo, pros)) {
                List<Leg> trip = new ArrayList<>();
                trip.add(leg(t, apo, pros, date));
                out.add(trip);
            }
        }
        for (Train t1 : store.trains) {
            if ((date != null && !t1.runsOn(date)) || t1.index(apo) < 0 || t1.serves(apo, pros)) continue;
            for (Train t2 : store.trains) {
                if (t2 == t1 || (date != null && !t2.runsOn(date)) || t2.serves(apo, pros) || t2.index(pros) < 0) continue;
                for (int k = t1.index(apo) + 1; k < t1.stops.size(); k++) {
                    String x = t1.stops.get(k).code;
                    if (x.equals(pros) || !t2.serves(x, pros)) continue;
                    Leg a = leg(t1, apo, x, date), b = leg(t2, x, pros, date);
                    if (b.depMin() >= a.arrMin() + minChange) {
                        List<Leg> trip = new ArrayList<>();
                        trip.add(a);
                        trip.add(b);
                        out.add(trip);
                        break;
                    }
                }
            }
        }
        out.sort((x, y) -> Integer.compare(x.get(0).depMin(), y.get(0).depMin()));
        return out;
    }

    private JsonObject allowed(String station) {
        Set<String> codes = new LinkedHashSet<>();
        if (store.stations.containsKey(station)) {
            for (String code : store.stations.keySet()) {
                if (!trips(station, code, null).isEmpty()) codes.add(code);
            }
        }
        JsonArray arr = new JsonArray();
        for (String s : codes) arr.add(s);
        JsonObject o = Json.ok(Json.obj("allowed", arr));
        if (codes.isEmpty()) o.addProperty("status", 0);
        return o;
    }

    private JsonObject search(Req req) {
        String apo = req.param("apo"), pros = req.param("pros");
        JsonObject data = new JsonObject();
        data.add("metabash", tripsJson(apo, pros, parseDate(req.param("date")), req.param("time"), req.param("time_type")));
        JsonArray back = new JsonArray();
        if (req.param("travel_type").equals("2")) {
            back = tripsJson(pros, apo, parseDate(req.param("rtn_date")), req.param("rtn_time"), req.param("rtn_time_type"));
        }
        data.add("epistrofh", back);
        return Json.ok(data);
    }

    static LocalDate parseDate(String s) {
        try {
            s = s.replace("-", "");
            return LocalDate.parse(s, Store.YMD);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private JsonArray tripsJson(String apo, String pros, LocalDate date, String time, String timeType) {
        JsonArray arr = new JsonArray();
        if (date == null) return arr;
        int limit = 24 * 60;
        if (time.matches("\\d{1,2}:\\d{2}")) limit = Integer.parseInt(time.split(":")[0]) * 60 + Integer.parseInt(time.split(":")[1]);
        for (List<Leg> trip : trips(apo, pros, date)) {
            Leg first = trip.get(0), last = trip.get(trip.size() - 1);
            int t = timeType.equals("afixh") ? last.arrMin() : first.depMin();
            if (t > limit) continue;
            int dur = last.arrMin() - first.depMin();
            boolean mobile = true;
            JsonArray segments = new JsonArray();
            for (Leg l : trip) {
                mobile &= l.train.bookable;
                segments.add(segment(l));
            }
            JsonObject boc = Json.obj("gkise", 1, "web", mobile ? 1 : 0, "mobile", mobile ? 1 : 0);
            arr.add(Json.obj("ttt", dur / 60 + "h " + String.format(Locale.ROOT, "%02d", dur % 60) + "'", "boc", boc,
                    "segments", segments));
        }
        return arr;
    }

    private JsonObject segment(Leg l) {
        JsonObject cost = new JsonObject();
        cost.add("a", Json.obj("e", ticketFare(l, "Α"), "k", reservationFare(l, "Α")));
        cost.add("b", Json.obj("e", ticketFare(l, "Β"), "k", reservationFare(l, "Β")));
        String ddro = l.date.format(Store.YMD);
        boolean reservable = !l.train.wagons.isEmpty();
        JsonObject seats = Json.obj("fa", freeSeatsText(l.train, ddro, "Α"), "fb", freeSeatsText(l.train, ddro, "Β"),
                "kr_poss", reservable ? 1 : 0);
        return Json.obj("treno", l.train.treno, "apo", l.dep().code, "ews", l.arr().code,
                "wra1", hhmm(l.depMin()), "wra2", hhmm(l.arrMin()),
                "date1", ddro, "date2", ddro, "ddro", ddro, "cost", cost, "seats", seats,
                "has_reservation", reservable, "bookability", Json.obj("mobile", deadline(l)));
    }

    /** Epoch seconds until which the leg can be booked: its departure less the closing minutes. */
    long deadline(Leg l) {
        return l.date.atStartOfDay(store.zone).plusMinutes(l.depMin() - store.setting("booking_closes_minutes"))
                .toEpochSecond();
    }

    double ticketFare(Leg l, String clas) {
        JsonObject f = store.fare(l.train.type, clas);
        return Json.round2(f.get("base").getAsDouble() + f.get("per_km").getAsDouble() * l.km());
    }

    double reservationFare(Leg l, String clas) {
        if (l.train.wagons.isEmpty()) return 0;
        return Json.round2(store.fare(l.train.type, clas).get("reservation").getAsDouble());
    }

    private String freeSeatsText(Train t, String ddro, String clas) {
        boolean any = false;
        for (String w : t.wagons) any |= w.startsWith(clas);
        if (!any) return "--";
        return String.valueOf(freeSeats(t, ddro, clas).size());
    }

    // ------------------------------------------------------------ seats

    /** A seat of a wagon's map. */
    static class Seat {
        String wagon, num, vu;
        boolean unsafe;
    }

    /** The cells of a wagon map, row by row; seats as Seat objects, other cells as "d" or "t". */
    List<List<Object>> layout(String wagonKey) {
        JsonObject w = store.wagons.get(wagonKey);
        List<List<Object>> rows = new ArrayList<>();
        if (w == null) return rows;
        int num = w.get("first_seat").getAsInt();
        for (JsonElement r : w.getAsJsonArray("rows")) {
            List<Object> row = new ArrayList<>();
            for (char ch : r.getAsString().toCharArray()) {
                if (ch == '|') row.add("d");
                else if (ch == 'T') row.add("t");
                else {
                    Seat s = new Seat();
                    s.wagon = wagonKey;
                    s.num = String.valueOf(num++);
                    char up = Character.toUpperCase(ch);
                    s.vu = up == 'U' ? "U" : up == 'O' ? "Ο" : "Π";
                    s.unsafe = Character.isLowerCase(ch);
                    row.add(s);
                }
            }
            rows.add(row);
        }
        return rows;
    }

    Seat seat(Train t, String wagonKey, String num) {
        if (!t.wagons.contains(wagonKey)) return null;
        for (List<Object> row : layout(wagonKey)) {
            for (Object o : row) if (o instanceof Seat && ((Seat) o).num.equals(num)) return (Seat) o;
        }
        return null;
    }

    /** Free seats of a class ("Α" or "Β") on a train and date, wagon by wagon. */
    List<Seat> freeSeats(Train t, String ddro, String clas) {
        Set<String> sold = store.sold(t.treno, ddro);
        List<Seat> out = new ArrayList<>();
        for (String w : t.wagons) {
            if (!w.startsWith(clas)) continue;
            for (List<Object> row : layout(w)) {
                for (Object o : row) {
                    if (o instanceof Seat && !sold.contains(w + "/" + ((Seat) o).num)) out.add((Seat) o);
                }
            }
        }
        return out;
    }

    private JsonObject seatMaps(Req req) {
        JsonObject data = new JsonObject();
        for (String part : new String[]{"mtv", "rtn"}) {
            for (int i = 0; req.has("trip[" + part + "][" + i + "][treno]"); i++) {
                String treno = req.param("trip[" + part + "][" + i + "][treno]");
                String dbrd = req.param("trip[" + part + "][" + i + "][dbrd]").replace("-", "");
                Train t = store.train(treno);
                if (t == null) continue;
                Set<String> sold = store.sold(t.treno, dbrd);
                JsonObject train = new JsonObject();
                for (String w : t.wagons) {
                    JsonArray rows = new JsonArray();
                    for (List<Object> row : layout(w)) {
                        JsonArray cells = new JsonArray();
                        for (Object o : row) {
                            if (o instanceof Seat) {
                                Seat s = (Seat) o;
                                cells.add(Json.obj("t", "s", "num", s.num, "vu", s.vu,
                                        "ava", sold.contains(w + "/" + s.num) ? 0 : 1, "safety_message", s.unsafe ? 1 : 0));
                            } else {
                                cells.add(Json.obj("t", o));
                            }
                        }
                        rows.add(cells);
                    }
                    JsonObject wj = store.wagons.get(w);
                    train.add(w, Json.obj("non_bookable", 0,
                            "category", wj == null ? null : wj.get("category").getAsString(), "seats", rows));
                }
                data.add(treno, train);
            }
        }
        if (data.size() == 0) return Json.fail("error_no_such_train", "No such train");
        return Json.ok(data);
    }

    private JsonObject recommend(Req req) {
        int wantA = req.intParam("seats_a", 0), wantB = req.intParam("seats_b", 0);
        boolean okA = true, okB = true;
        JsonObject byTrain = new JsonObject();
        for (String trip : req.all("trena[]")) {
            String[] p = trip.split("/");
            Train t = store.train(p[0]);
            String ddro = p.length > 1 ? p[1] : "";
            boolean tA = wantA == 0, tB = wantB == 0;
            JsonObject seats = new JsonObject();
            JsonArray a = new JsonArray(), b = new JsonArray();
            if (t != null) {
                tA = pick(t, ddro, "Α", wantA, a) || wantA == 0;
                tB = pick(t, ddro, "Β", wantB, b) || wantB == 0;
            }
            seats.add("1", a);
            seats.add("2", b);
            okA &= tA;
            okB &= tB;
            byTrain.add(p[0], Json.obj("success", Json.obj("1", tA, "2", tB), "seats", seats));
        }
        return Json.ok(Json.obj("success", Json.obj("1", okA, "2", okB), "by_train", byTrain));
    }

    /** Picks n free safe seats, all in one wagon when one has room, else the first free ones. */
    private boolean pick(Train t, String ddro, String clas, int n, JsonArray out) {
        if (n <= 0) return false;
        List<Seat> free = new ArrayList<>();
        for (Seat s : freeSeats(t, ddro, clas)) if (!s.unsafe) free.add(s);
        if (free.size() < n) return false;
        List<Seat> chosen = null;
        for (String w : t.wagons) {
            List<Seat> inWagon = new ArrayList<>();
            for (Seat s : free) if (s.wagon.equals(w)) inWagon.add(s);
            if (inWagon.size() >= n) {
                chosen = inWagon.subList(0, n);
                break;
            }
        }
        if (chosen == null) chosen = free.subList(0, n);
        for (Seat s : chosen) out.add(Json.obj("orde", Integer.parseInt(s.wagon.substring(1)), "seat", s.num));
        return true;
    }

    // ------------------------------------------------------------ discounts

    private JsonObject ekpt(Req req) {
        JsonArray list = new JsonArray();
        boolean extras = req.param("extras").equals("1");
        for (JsonElement e : store.discounts) {
            JsonObject d = e.getAsJsonObject().deepCopy();
            if (!extras) d.add("extras", JsonNull.INSTANCE);
            list.add(d);
        }
        return Json.ok(Json.obj("ekpt", list));
    }

    // ------------------------------------------------------------ suburban route, notices, legal

    private JsonObject suburbanRoute() {
        Train sub = null;
        for (Train t : store.trains) {
            if (t.type.equals("SUB") && (sub == null || t.stops.size() > sub.stops.size())) sub = t;
        }
        JsonArray steps = new JsonArray();
        if (sub != null) {
            for (int i = 0; i + 1 < sub.stops.size(); i++) {
                Station a = store.stations.get(sub.stops.get(i).code), b = store.stations.get(sub.stops.get(i + 1).code);
                String points = encodePolyline(new double[][]{{a.lat, a.lon}, {b.lat, b.lon}});
                steps.add(Json.obj("polyline", Json.obj("points", points),
                        "start_location", Json.obj("lat", a.lat, "lng", a.lon), "end_location", Json.obj("lat", b.lat, "lng", b.lon)));
            }
        }
        JsonArray legs = new JsonArray();
        legs.add(Json.obj("steps", steps));
        JsonArray routes = new JsonArray();
        routes.add(Json.obj("legs", legs));
        return Json.obj("status", "OK", "routes", routes);
    }

    /** Google's encoded polyline format. */
    static String encodePolyline(double[][] points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLon = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lon = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lon - lastLon, sb);
            lastLat = lat;
            lastLon = lon;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    private JsonObject notices(Req req) {
        String lang = req.param("notice_lang").equals("el") ? "el" : "en";
        JsonObject n = store.settings.getAsJsonObject("notices").getAsJsonObject(lang);
        return Json.ok(Json.obj("notice", Json.str(n, "notice"), "member_notice", Json.str(n, "member_notice")));
    }

    private JsonObject legal(Req req) {
        String type = req.param("type");
        JsonObject doc = store.settings.getAsJsonObject("legal").getAsJsonObject(type);
        if (doc == null) return Json.fail("error_no_such_document", "No such document");
        return Json.ok(Json.obj("version", Json.str(doc, "version"), "pdf", server.baseUrl() + "/docs/" + type + ".pdf"));
    }

    /** A small valid PDF with the document's title and version. */
    Reply pdf(String type) {
        JsonObject doc = store.settings.getAsJsonObject("legal").getAsJsonObject(type);
        if (doc == null) return Reply.text(404, "text/plain", "not found");
        String text = (Json.str(doc, "title") + " - version " + Json.str(doc, "version")).replaceAll("[()\\\\]", "");
        String stream = "BT /F1 18 Tf 72 720 Td (" + text + ") Tj ET";
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) sb.append(String.format(Locale.ROOT, "%010d 00000 n \n", off));
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return Reply.bytes("application/pdf", sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }
}
