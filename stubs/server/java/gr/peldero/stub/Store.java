/*
 * Stand-in for the railway operator's backend, for tests and local runs: its data (read fresh from
 * stubs/server/data at each start) and its state in memory (sessions, sold seats, batches, tickets: the
 * customers' earlier tickets from tickets.json and those bought since).
 */
package gr.peldero.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Store {
    static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");

    // ---- data
    final Map<String, Station> stations = new LinkedHashMap<>();
    final List<Train> trains = new ArrayList<>();
    final JsonObject fares;
    final Map<String, JsonObject> wagons = new LinkedHashMap<>();
    final JsonArray discounts;
    final JsonObject settings;
    final JsonArray campaigns;
    final ZoneId zone;
    volatile int minClientVersion;

    // ---- state
    final List<Customer> customers = new ArrayList<>();
    final List<Voucher> vouchers = new ArrayList<>();
    final List<Token> tokens = new ArrayList<>();
    final Map<String, Integer> sessions = new HashMap<>();
    /** train + "/" + ddro → sold seats "Β1/23". */
    final Map<String, Set<String>> soldSeats = new HashMap<>();
    final Map<String, Batch> batches = new LinkedHashMap<>();
    final List<Ticket> tickets = new ArrayList<>();
    final SecureRandom random = new SecureRandom();
    private int nextBatch = 500001, nextWebTicket = 300001, nextSerial = 8000001, nextEntry = 1, nextCustomer = 100;
    private long nextVoucher = 2000000000000001L;  // 16 digits; 2 check digits follow

    Store(File dir) throws IOException {
        for (JsonElement e : Json.read(new File(dir, "stations.json")).getAsJsonArray()) {
            Station s = new Station(e.getAsJsonObject());
            stations.put(s.code, s);
        }
        for (JsonElement e : Json.read(new File(dir, "timetable.json")).getAsJsonObject().getAsJsonArray("trains")) {
            trains.add(new Train(e.getAsJsonObject()));
        }
        fares = Json.read(new File(dir, "fares.json")).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : Json.read(new File(dir, "wagons.json")).getAsJsonObject().entrySet()) {
            if (e.getValue().isJsonObject()) wagons.put(e.getKey(), e.getValue().getAsJsonObject());
        }
        discounts = Json.read(new File(dir, "discounts.json")).getAsJsonObject().getAsJsonArray("ekpt");
        settings = Json.read(new File(dir, "settings.json")).getAsJsonObject();
        minClientVersion = settings.get("min_client_version").getAsInt();
        zone = ZoneId.of(settings.get("timezone").getAsString());
        for (JsonElement e : Json.read(new File(dir, "customers.json")).getAsJsonObject().getAsJsonArray("customers")) {
            customers.add(new Customer(e.getAsJsonObject()));
        }
        for (JsonElement e : Json.read(new File(dir, "vouchers.json")).getAsJsonObject().getAsJsonArray("vouchers")) {
            vouchers.add(new Voucher(e.getAsJsonObject()));
        }
        for (JsonElement e : Json.read(new File(dir, "tickets.json")).getAsJsonObject().getAsJsonArray("tickets")) {
            tickets.add(new Ticket(e.getAsJsonObject()));
        }
        JsonObject promos = Json.read(new File(dir, "promos.json")).getAsJsonObject();
        for (JsonElement e : promos.getAsJsonArray("tokens")) tokens.add(new Token(e.getAsJsonObject()));
        campaigns = promos.getAsJsonArray("campaigns");
    }

    int setting(String key) {
        return settings.get(key).getAsInt();
    }

    double settingD(String key) {
        return settings.get(key).getAsDouble();
    }

    LocalDate today() {
        return LocalDate.now(zone);
    }

    LocalDateTime now() {
        return LocalDateTime.now(zone);
    }

    Train train(String treno) {
        for (Train t : trains) if (t.treno.equals(treno)) return t;
        return null;
    }

    String stationLabel(String code, String lang) {
        Station s = stations.get(code);
        return s == null ? code : (lang.equals("el") ? s.labelEl : s.labelEn);
    }

    JsonObject discount(int ekpt) {
        for (JsonElement e : discounts) {
            if (e.getAsJsonObject().get("ekpt").getAsInt() == ekpt) return e.getAsJsonObject();
        }
        return null;
    }

    /** The fare row of a class ("Α" or "Β") for a train type. */
    JsonObject fare(String type, String clas) {
        return fares.getAsJsonObject(type).getAsJsonObject(clas);
    }

    synchronized Customer customerOfSession(Req req) {
        for (int i = req.sessionIds.size() - 1; i >= 0; i--) {
            Integer id = sessions.get(req.sessionIds.get(i));
            if (id != null) return customerById(id);
        }
        return null;
    }

    synchronized String newSession(Customer c) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        sessions.put(sb.toString(), c.id);
        return sb.toString();
    }

    synchronized void endSessions(Req req) {
        for (String id : req.sessionIds) sessions.remove(id);
    }

    synchronized Customer customerById(int id) {
        for (Customer c : customers) if (c.id == id) return c;
        return null;
    }

    synchronized Customer customerByMail(String mail) {
        for (Customer c : customers) if (c.email.equalsIgnoreCase(mail)) return c;
        return null;
    }

    synchronized Customer customerByCard(String card) {
        if (card == null || card.isEmpty()) return null;
        for (Customer c : customers) if (c.htCardId.equals(card)) return c;
        return null;
    }

    synchronized Customer addCustomer(JsonObject o) {
        o.addProperty("id", nextCustomer++);
        Customer c = new Customer(o);
        customers.add(c);
        return c;
    }

    synchronized Voucher voucher(String serial) {
        for (Voucher v : vouchers) if (v.serial.equals(serial)) return v;
        return null;
    }

    synchronized Voucher newVoucher(Integer customerId, double amount) {
        String base = String.valueOf(nextVoucher++);
        String serial = base + String.format("%02d", check97(base));
        JsonObject o = new JsonObject();
        LocalDate until = today().plusMonths(setting("voucher_valid_months"));
        o.addProperty("serial", serial);
        if (customerId != null) o.addProperty("customer_id", customerId);
        o.addProperty("amount", Json.round2(amount));
        o.addProperty("month", String.format("%02d", until.getMonthValue()));
        o.addProperty("year", String.format("%02d", until.getYear() % 100));
        o.addProperty("issued", today().toString());
        o.addProperty("is_used", 0);
        Voucher v = new Voucher(o);
        vouchers.add(v);
        return v;
    }

    private static int check97(String digits) {
        return (int) (new java.math.BigInteger(digits).mod(java.math.BigInteger.valueOf(97)).longValue());
    }

    synchronized Token token(String id) {
        for (Token t : tokens) if (t.tokenId.equals(id)) return t;
        return null;
    }

    synchronized Token grantToken(Customer c, JsonObject campaign) {
        for (Token t : tokens) {
            if (t.customerId == c.id && t.campaign.equals(campaign.get("campaign").getAsString())) return t;
        }
        JsonObject o = campaign.deepCopy();
        o.addProperty("token_id", campaign.get("campaign").getAsString() + "-" + c.id);
        o.addProperty("customer_id", c.id);
        o.addProperty("valid_until", today().plusDays(campaign.get("valid_days").getAsInt()).toString());
        o.addProperty("is_usable", 1);
        Token t = new Token(o);
        tokens.add(t);
        return t;
    }

    synchronized Set<String> sold(String treno, String ddro) {
        Set<String> s = soldSeats.get(treno + "/" + ddro);
        if (s == null) {
            s = new HashSet<>();
            soldSeats.put(treno + "/" + ddro, s);
        }
        return s;
    }

    /** Stores a priced batch under a new id, with its validation code. */
    synchronized Batch addBatch(Batch b) {
        b.id = String.valueOf(nextBatch++);
        b.validationCode = random.nextInt(10000);
        batches.put(b.id, b);
        return b;
    }

    synchronized Batch batch(String id) {
        return batches.get(id);
    }

    /** The batch, prepared and neither finalized nor cancelled, that holds a voucher for its payment (null: none). */
    synchronized Batch holder(String serial) {
        for (Batch b : batches.values()) {
            if (!b.finalized && !b.cancelled && b.voucherSerials.contains(serial)) return b;
        }
        return null;
    }

    synchronized void markPaid(String batchId) {
        Batch b = batches.get(batchId);
        if (b == null) throw new IllegalArgumentException("no such batch " + batchId);
        b.paid = true;
    }

    synchronized int nextWebTicket() {
        return nextWebTicket++;
    }

    synchronized int nextSerial() {
        return nextSerial++;
    }

    synchronized int nextEntry() {
        return nextEntry++;
    }

    synchronized Ticket ticket(int webticketId) {
        for (Ticket t : tickets) if (t.webticketId == webticketId) return t;
        return null;
    }

    // ------------------------------------------------------------ data classes

    static class Station {
        final String code, labelEl, labelEn, country;
        final Double lat, lon;
        final int active, typos;

        Station(JsonObject o) {
            code = o.get("stat").getAsString();
            labelEl = o.get("label_el").getAsString();
            labelEn = o.get("label_en").getAsString();
            lat = o.get("lat").isJsonNull() ? null : o.get("lat").getAsDouble();
            lon = o.get("lon").isJsonNull() ? null : o.get("lon").getAsDouble();
            active = o.get("is_active").getAsInt();
            country = o.get("country").getAsString();
            typos = o.get("typos").getAsInt();
        }
    }

    static class Stop {
        String code;
        Double arr, dep;  // HH.mm, null at the first / last station
        int km;
    }

    static class Train {
        final String treno, type;
        final boolean bookable;
        final Set<Integer> days = new HashSet<>();
        final List<String> wagons = new ArrayList<>();
        final List<Stop> stops = new ArrayList<>();

        Train(JsonObject o) {
            treno = o.get("treno").getAsString();
            type = o.get("type").getAsString();
            bookable = o.get("bookable").getAsInt() == 1;
            for (JsonElement d : o.getAsJsonArray("days")) days.add(d.getAsInt());
            for (JsonElement w : o.getAsJsonArray("wagons")) wagons.add(w.getAsString());
            for (JsonElement e : o.getAsJsonArray("stops")) {
                JsonArray a = e.getAsJsonArray();
                Stop s = new Stop();
                s.code = a.get(0).getAsString();
                s.arr = a.get(1).isJsonNull() ? null : a.get(1).getAsDouble();
                s.dep = a.get(2).isJsonNull() ? null : a.get(2).getAsDouble();
                s.km = a.get(3).getAsInt();
                stops.add(s);
            }
        }

        int index(String code) {
            for (int i = 0; i < stops.size(); i++) if (stops.get(i).code.equals(code)) return i;
            return -1;
        }

        boolean runsOn(LocalDate date) {
            return days.contains(date.getDayOfWeek().getValue());
        }

        /** True when the train stops at from and later at to. */
        boolean serves(String from, String to) {
            int a = index(from), b = index(to);
            return a >= 0 && b > a;
        }
    }

    static class Customer {
        int id;
        String email, password, onoma, epwnymo, patrwnymo, adt, kinhto, sta8ero, stat, typos, htCardId, htCardValidUntil;
        int wantsNewsletter, validPoints, totalPoints;

        Customer(JsonObject o) {
            id = o.get("id").getAsInt();
            email = Json.str(o, "email");
            password = Json.str(o, "password");
            onoma = Json.str(o, "onoma");
            epwnymo = Json.str(o, "epwnymo");
            patrwnymo = Json.str(o, "patrwnymo");
            adt = Json.str(o, "adt");
            kinhto = Json.str(o, "kinhto");
            sta8ero = Json.str(o, "sta8ero");
            stat = Json.str(o, "stat");
            typos = Json.str(o, "typos");
            htCardId = Json.str(o, "ht_card_id");
            htCardValidUntil = Json.str(o, "ht_card_valid_until");
            wantsNewsletter = o.has("wants_newsletter") ? o.get("wants_newsletter").getAsInt() : 0;
            validPoints = o.has("valid_points") ? o.get("valid_points").getAsInt() : 0;
            totalPoints = o.has("total_points") ? o.get("total_points").getAsInt() : 0;
        }

        boolean cardValidOn(LocalDate date) {
            return !htCardId.isEmpty() && !htCardValidUntil.isEmpty() && !LocalDate.parse(htCardValidUntil).isBefore(date);
        }
    }

    static class Voucher {
        String serial, month, year, issued;
        Integer customerId;
        double amount;
        boolean used;

        Voucher(JsonObject o) {
            serial = o.get("serial").getAsString();
            customerId = o.has("customer_id") && !o.get("customer_id").isJsonNull() ? o.get("customer_id").getAsInt() : null;
            amount = o.get("amount").getAsDouble();
            month = o.get("month").getAsString();
            year = o.get("year").getAsString();
            issued = o.get("issued").getAsString();
            used = o.get("is_used").getAsInt() == 1;
        }

        String pretty() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < serial.length(); i += 4) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(serial, i, Math.min(serial.length(), i + 4));
            }
            return sb.toString();
        }

        String amountText() {
            return String.format(java.util.Locale.ROOT, "%.2f", amount);
        }

        /** True when the voucher names this customer as its owner (a bearer voucher names none). */
        boolean ownedBy(Integer id) {
            return customerId != null && customerId.equals(id);
        }

        /** Valid to the last day of month/year. */
        boolean expiredOn(LocalDate date) {
            LocalDate end = LocalDate.of(2000 + Integer.parseInt(year), Integer.parseInt(month), 1).plusMonths(1).minusDays(1);
            return date.isAfter(end);
        }
    }

    static class Token {
        String tokenId, campaign, labelEl, labelEn, infoEl, infoEn;
        int customerId;
        double value;
        LocalDate validUntil;
        boolean usable;

        Token(JsonObject o) {
            tokenId = o.get("token_id").getAsString();
            customerId = o.get("customer_id").getAsInt();
            campaign = o.get("campaign").getAsString();
            labelEl = o.get("label_el").getAsString();
            labelEn = o.get("label_en").getAsString();
            infoEl = o.get("info_el").getAsString();
            infoEn = o.get("info_en").getAsString();
            value = o.get("value").getAsDouble();
            validUntil = LocalDate.parse(o.get("valid_until").getAsString());
            usable = o.get("is_usable").getAsInt() == 1;
        }
    }

    /** One passenger on one leg, as priced at rdr_prepare and issued at rdr_finalize, or issued before (tickets.json). */
    static class Ticket {
        int webticketId, entryId, serial, checkCode, ddro, dafix, clas, ekpt, status = 1, points;
        Integer orde;
        String batchId, treno, apo, ews, seat, onoma, htCardId, skelos, type;
        Integer customerId;
        double tanax, tafix, cost, fullCost;

        Ticket() {
        }

        Ticket(JsonObject o) {
            batchId = o.get("batch_id").getAsString();
            webticketId = o.get("webticket_id").getAsInt();
            entryId = o.get("entry_id").getAsInt();
            serial = o.get("serial").getAsInt();
            checkCode = o.get("check_code").getAsInt();
            customerId = o.get("customer_id").isJsonNull() ? null : o.get("customer_id").getAsInt();
            treno = o.get("treno").getAsString();
            type = o.get("type").getAsString();
            apo = o.get("apo").getAsString();
            ews = o.get("ews").getAsString();
            ddro = o.get("ddro").getAsInt();
            dafix = ddro;
            tanax = o.get("tanax").getAsDouble();
            tafix = o.get("tafix").getAsDouble();
            clas = o.get("clas").getAsInt();
            orde = o.get("orde").isJsonNull() ? null : o.get("orde").getAsInt();
            seat = o.get("seat").isJsonNull() ? null : o.get("seat").getAsString();
            skelos = o.get("skelos").getAsString();
            onoma = o.get("onoma").getAsString();
            ekpt = o.get("ekpt").getAsInt();
            htCardId = o.get("ht_card_id").isJsonNull() ? null : o.get("ht_card_id").getAsString();
            cost = o.get("cost").getAsDouble();
            fullCost = o.get("full_cost").getAsDouble();
            points = o.get("points").getAsInt();
            status = o.get("status").getAsInt();
        }
    }

    static class Batch {
        String id, acquirer = "", nonce, fingerprint, tokenId, lang = "en";
        String customerName = "", customerMail = "", customerTel = "";
        Integer customerId;
        int validationCode;
        boolean paid, finalized, cancelled;
        double total, byVouchers;
        final List<String> voucherSerials = new ArrayList<>();
        final List<Ticket> tickets = new ArrayList<>();
        final List<Double> byPerson = new ArrayList<>();
    }
}
