/*
 * Stand-in for the railway operator's backend, for tests and local runs: purchases (rdr_calc_costs,
 * rdr_prepare, rdr_finalize issuing the tickets and selling their seats), the customer's purchases, ticket
 * fetch, the passbook string (the QR payload) and file, the QR decrypt service that reads that payload back,
 * and the billing stand-ins: the card gateway page and the PayPal nonce service. A card or PayPal batch
 * stays unpaid unless BackendServer.markPaid is called; a batch paid in full by vouchers completes. A voucher
 * pays once: rdr_prepare holds it for its batch until that batch is issued or cancelled, and a voucher that
 * names a customer pays only that customer's purchases.
 */
package gr.peldero.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import gr.peldero.stub.BackendServer.Reply;
import gr.peldero.stub.Network.Leg;
import gr.peldero.stub.Network.Seat;
import gr.peldero.stub.Store.Batch;
import gr.peldero.stub.Store.Customer;
import gr.peldero.stub.Store.Ticket;
import gr.peldero.stub.Store.Token;
import gr.peldero.stub.Store.Train;
import gr.peldero.stub.Store.Voucher;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Routes issuer, purchase-list, ticket-fetch and passbook calls under a lock on the store, so
 * pricing, preparing and finalizing a batch run one at a time. price turns form keys into a Batch
 * with one ticket per passenger per leg, checking seats, member cards and an offer token. prepare
 * adds vouchers and stores the batch. finalizeBatch rechecks seats and vouchers, then numbers the
 * tickets, marks their seats sold and adds points. Tickets are later found by webticket id and
 * zero-padded check code, which the signed QR payload also carries.
 */
class Purchases {
    private static final Pattern SEAT_KEY = Pattern.compile("^seats\\[([^\\]]*)\\]\\[([^\\]]*)\\]\\[(orde|seat|clas)\\]$");
    private static final byte[] QR_SECRET = "passenger-stand-in-qr".getBytes(StandardCharsets.UTF_8);
    private final BackendServer server;
    private final Store store;
    private final Network network;

    Purchases(BackendServer server) {
        this.server = server;
        this.store = server.store;
        this.network = server.network;
    }

    Reply handle(String c, String op, Req req) throws IOException {
        synchronized (store) {
            if (c.equals("b.wt_issuer")) {
                switch (op) {
                    case "rdr_calc_costs": return Reply.json(calcCosts(req));
                    case "rdr_prepare": return Reply.json(prepare(req));
                    case "rdr_finalize": return Reply.json(finalizeBatch(req));
                    case "rdr_return": return rdrReturn(req);
                    default: return null;
                }
            }
            if (c.equals("b.customers.new") && op.equals("list_purchases")) return Reply.json(listPurchases(req));
            if (c.equals("b.tickets") && op.equals("fetch")) return Reply.json(fetch(req));
            if (c.equals("passbook") && op.equals("get")) return passbook(req);
        }
        return null;
    }

    // ------------------------------------------------------------ the order in a request

    /** Thrown for an order that cannot be sold; its message is shown to the user. */
    static class OrderException extends Exception {
        OrderException(String message) {
            super(message);
        }
    }

    private static class Person {
        String name, memberId;
        int ekpt;
    }

    private static class SeatSel {
        String orde = "", seat = "", clas = "";
    }

    /** Prices the order of a request into a (not yet stored) batch. */
    private Batch price(Req req) throws OrderException {
        List<Person> people = new ArrayList<>();
        for (int i = 0; req.has("people[" + i + "][name]"); i++) {
            Person p = new Person();
            p.name = req.param("people[" + i + "][name]").replaceAll("\\s+", " ");
            p.memberId = req.param("people[" + i + "][ekpt_extras][loyalty_member_id]");
            try {
                p.ekpt = Integer.parseInt(req.param("people[" + i + "][ekpt]"));
            } catch (NumberFormatException e) {
                throw new OrderException("No discount category for " + p.name);
            }
            if (p.name.isEmpty()) throw new OrderException("Passenger " + (i + 1) + " has no name");
            people.add(p);
        }
        if (people.isEmpty()) throw new OrderException("No passengers");

        Map<String, LinkedHashMap<String, SeatSel>> seats = new LinkedHashMap<>();
        for (String[] kv : req.params) {
            Matcher m = SEAT_KEY.matcher(kv[0]);
            if (!m.matches()) continue;
            LinkedHashMap<String, SeatSel> ofTrain = seats.computeIfAbsent(m.group(1), k -> new LinkedHashMap<>());
            SeatSel s = ofTrain.computeIfAbsent(m.group(2), k -> new SeatSel());
            if (m.group(3).equals("orde")) s.orde = kv[1].trim();
            else if (m.group(3).equals("seat")) s.seat = kv[1].trim();
            else s.clas = kv[1].trim();
        }

        Batch b = new Batch();
        b.lang = req.lang();
        Customer buyer = store.customerOfSession(req);
        b.customerId = buyer == null ? null : buyer.id;
        b.customerName = req.param("payment[customer][name]").replaceAll("\\s+", " ");
        b.customerMail = req.param("payment[customer][email]");
        b.customerTel = req.param("payment[customer][tel]");
        double[] byPerson = new double[people.size()];
        Set<String> taken = new HashSet<>();
        for (String part : new String[]{"mtv", "rtn"}) {
            for (int i = 0; req.has("trip[parts][" + part + "][" + i + "][treno]"); i++) {
                String pre = "trip[parts][" + part + "][" + i + "]";
                Leg leg = leg(req.param(pre + "[treno]"), req.param(pre + "[apo]"), req.param(pre + "[ews]"),
                        req.param(pre + "[date1]"), req.param(pre + "[ddro]"));
                String ddro = leg.date.format(Store.YMD);
                List<SeatSel> legSeats = new ArrayList<>(seats.getOrDefault(leg.train.treno, new LinkedHashMap<>()).values());
                for (int p = 0; p < people.size(); p++) {
                    Person person = people.get(p);
                    Ticket t = new Ticket();
                    t.treno = leg.train.treno;
                    t.type = leg.train.type;
                    t.apo = leg.dep().code;
                    t.ews = leg.arr().code;
                    t.ddro = Integer.parseInt(ddro);
                    t.dafix = t.ddro;
                    t.tanax = leg.dep().dep;
                    t.tafix = leg.arr().arr;
                    t.skelos = part;
                    t.onoma = person.name;
                    t.ekpt = person.ekpt;
                    t.customerId = b.customerId;
                    String clas = "Β";
                    if (p < legSeats.size()) {
                        SeatSel s = legSeats.get(p);
                        String wagon = s.clas + s.orde;
                        Seat seat = network.seat(leg.train, wagon, s.seat);
                        if (seat == null) throw new OrderException("Train " + t.treno + " has no seat " + wagon + "/" + s.seat);
                        String key = wagon + "/" + s.seat;
                        if (store.sold(t.treno, ddro).contains(key) || !taken.add(t.treno + "/" + ddro + "/" + key)) {
                            throw new OrderException("Seat " + key + " of train " + t.treno + " is already taken");
                        }
                        clas = s.clas;
                        t.orde = Integer.parseInt(s.orde);
                        t.seat = s.seat;
                    }
                    t.clas = clas.equals("Α") ? 1 : 2;
                    JsonObject cat = store.discount(person.ekpt);
                    if (cat == null) throw new OrderException("Unknown discount category " + person.ekpt);
                    if (isLoyalty(cat)) {
                        Customer member = store.customerByCard(person.memberId);
                        if (member == null || !member.cardValidOn(leg.date)) {
                            throw new OrderException("Card " + person.memberId + " is not a valid member card");
                        }
                        t.htCardId = member.htCardId;
                    }
                    double fare = network.ticketFare(leg, clas);
                    double reservation = t.seat == null ? 0 : network.reservationFare(leg, clas);
                    t.fullCost = Json.round2(fare + reservation);
                    t.cost = Json.round2(fare * (1 - cat.get("percentage").getAsDouble() / 100.0) + reservation);
                    byPerson[p] += t.cost;
                    b.tickets.add(t);
                }
            }
        }
        if (b.tickets.isEmpty()) throw new OrderException("No trains chosen");

        double total = 0;
        for (double v : byPerson) total += v;
        String tokenId = req.param("purchase[token]");
        if (!tokenId.isEmpty()) {
            Token token = store.token(tokenId);
            if (token == null || !token.usable || token.validUntil.isBefore(store.today())
                    || b.customerId == null || token.customerId != b.customerId) {
                throw new OrderException("The offer " + tokenId + " cannot be used");
            }
            b.tokenId = tokenId;
            double off = Math.min(token.value, total);
            for (int p = 0; p < byPerson.length && off > 0; p++) {
                double d = Math.min(off, byPerson[p]);
                byPerson[p] -= d;
                off -= d;
            }
            total = 0;
            for (double v : byPerson) total += v;
        }
        for (double v : byPerson) b.byPerson.add(Json.round2(v));
        b.total = Json.round2(total);
        return b;
    }

    private static boolean isLoyalty(JsonObject cat) {
        if (!cat.has("extras") || !cat.get("extras").isJsonArray()) return false;
        for (com.google.gson.JsonElement e : cat.getAsJsonArray("extras")) {
            JsonObject x = e.getAsJsonObject();
            if (Json.str(x, "info").equals("loyalty_member_id") && Json.str(x, "typos").equals("text")) return true;
        }
        return false;
    }

    private Leg leg(String treno, String apo, String ews, String date1, String ddro) throws OrderException {
        Train t = store.train(treno);
        if (t == null) throw new OrderException("No train " + treno);
        if (!t.serves(apo, ews)) throw new OrderException("Train " + treno + " does not go from " + apo + " to " + ews);
        LocalDate date = Network.parseDate(date1.isEmpty() ? ddro : date1);
        if (date == null || !t.runsOn(date)) throw new OrderException("Train " + treno + " does not run on " + date1);
        Leg l = Network.leg(t, apo, ews, date);
        if (!t.bookable) throw new OrderException("Train " + treno + " is not sold in the app");
        if (System.currentTimeMillis() / 1000 >= network.deadline(l)) {
            throw new OrderException("Train " + treno + " can no longer be booked");
        }
        return l;
    }

    // ------------------------------------------------------------ rdr_calc_costs / rdr_prepare

    private JsonObject calcCosts(Req req) {
        try {
            Batch b = price(req);
            return Json.ok(Json.obj("total_cost", b.total, "by_person", byPerson(b)));
        } catch (OrderException e) {
            return Json.failMessages(e.getMessage());
        }
    }

    private static JsonArray byPerson(Batch b) {
        JsonArray arr = new JsonArray();
        for (double v : b.byPerson) arr.add(Json.obj("cost", Json.obj("total", v)));
        return arr;
    }

    private JsonObject prepare(Req req) {
        Batch b;
        try {
            b = price(req);
            for (String s : req.all("payment[vouchers][]")) {
                s = s.replace(" ", "");
                if (s.isEmpty()) continue;
                Voucher v = store.voucher(s);
                if (v == null || v.used || v.expiredOn(store.today()) || b.voucherSerials.contains(s)
                        || (v.customerId != null && !v.ownedBy(b.customerId)) || store.holder(s) != null) {
                    throw new OrderException("Voucher " + s + " cannot be used");
                }
                b.voucherSerials.add(s);
                b.byVouchers += v.amount;
            }
        } catch (OrderException e) {
            return Json.failMessages(e.getMessage());
        }
        boolean card = req.param("payment[payby][card]").equals("1");
        b.acquirer = card ? req.param("payment[acquirer]") : "";
        double due = Json.round2(Math.max(0, b.total - b.byVouchers));
        if (!card) {
            if (b.voucherSerials.isEmpty() || due > 0) {
                JsonObject o = Json.failMessages(b.voucherSerials.isEmpty() ? "No vouchers given"
                        : String.format(Locale.ROOT, "The vouchers cover %.2f of %.2f euros", b.byVouchers, b.total));
                o.getAsJsonObject("data").addProperty("options_sufficient", 0);
                return o;
            }
            b.paid = true;
        } else if (due == 0) {
            b.paid = true;
        }
        store.addBatch(b);
        JsonObject data = Json.obj("batch_id", b.id, "total_cost", card ? due : b.total, "options_sufficient", 1);
        if (card && b.acquirer.equals("paypal")) {
            byte[] fp = new byte[12];
            store.random.nextBytes(fp);
            b.fingerprint = hex(fp);
            String token = Json.GSON.toJson(Json.obj("clientApiUrl", server.baseUrl() + "/paypal", "authorizationFingerprint", b.fingerprint));
            data.add("paypal_data", Json.obj("clientToken", Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8))));
        } else if (card) {
            data.addProperty("redirect_to", server.baseUrl() + "/gateway?batch_id=" + b.id);
        }
        return Json.ok(data);
    }

    // ------------------------------------------------------------ rdr_finalize

    private JsonObject finalizeBatch(Req req) {
        Batch b = store.batch(req.param("batch_id"));
        if (b == null) return Json.fail("error_no_such_batch", "No such batch");
        String nonce = req.param("data[nonce]");
        if (!nonce.isEmpty() && !nonce.equals(b.nonce)) return Json.fail("error_invalid_nonce", "Unknown payment nonce");
        if (!b.finalized) {
            if (!b.paid) {
                b.cancelled = true; // the payment failed: its vouchers are free for a retry
                return Json.fail("error_payment_not_completed", "The payment is not completed");
            }
            for (Ticket t : b.tickets) {
                if (t.seat != null && store.sold(t.treno, String.valueOf(t.ddro)).contains(wagon(t) + "/" + t.seat)) {
                    return notIssued(b, "Seat " + wagon(t) + "/" + t.seat + " of train " + t.treno + " was sold meanwhile");
                }
            }
            for (String s : b.voucherSerials) {
                if (store.voucher(s).used) return notIssued(b, "Voucher " + s + " was used meanwhile");
            }
            int perEuro = store.setting("points_per_euro");
            for (Ticket t : b.tickets) {
                t.batchId = b.id;
                t.webticketId = store.nextWebTicket();
                t.serial = store.nextSerial();
                t.entryId = store.nextEntry();
                t.checkCode = b.validationCode;
                t.points = (int) Math.floor(t.cost * perEuro);
                if (t.seat != null) store.sold(t.treno, String.valueOf(t.ddro)).add(wagon(t) + "/" + t.seat);
                store.tickets.add(t);
            }
            for (String s : b.voucherSerials) store.voucher(s).used = true;
            if (b.tokenId != null) store.token(b.tokenId).usable = false;
            if (b.customerId != null) {
                Customer cu = store.customerById(b.customerId);
                int points = (int) Math.floor(b.total * perEuro);
                cu.validPoints += points;
                cu.totalPoints += points;
            }
            b.finalized = true;
        }
        JsonArray tickets = new JsonArray();
        for (Ticket t : b.tickets) {
            tickets.add(Json.obj("id", t.webticketId, "serial", t.serial, "onoma", t.onoma, "treno", t.treno,
                    "ekpt_idx", t.ekpt, "cost", t.cost, "ht_card_id", t.htCardId, "clas", t.clas, "orde", t.orde,
                    "seat", t.seat, "apo", t.apo, "ews", t.ews, "t_anax", Network.hhmm(Network.minutes(t.tanax))));
        }
        return Json.ok(Json.obj("success", true, "batch_id", b.id, "validation_code", b.validationCode,
                "cost", Json.obj("total_paid", b.total), "tickets", tickets));
    }

    /** A paid batch that cannot be issued: success false, with the reason under data.messages.seats. */
    private static JsonObject notIssued(Batch b, String text) {
        JsonObject o = Json.ok(Json.obj("success", false, "batch_id", b.id));
        o.getAsJsonObject("data").add("messages", Json.obj("seats", text));
        return o;
    }

    private static String wagon(Ticket t) {
        return (t.clas == 1 ? "Α" : "Β") + t.orde;
    }

    /** The card gateway's return address: the app intercepts it; a browser gets a short page. */
    private Reply rdrReturn(Req req) {
        Batch b = store.batch(req.param("batch_id"));
        if (b != null && req.param("result").equals("cancel")) b.cancelled = true;
        return Reply.text(200, "text/html", "<html><body><p>Payment " + (b == null ? "unknown" : req.param("result"))
                + " for batch " + html(req.param("batch_id")) + ". Return to the app.</p></body></html>");
    }

    // ------------------------------------------------------------ purchases, tickets, passbook

    private JsonObject listPurchases(Req req) {
        Customer cu = store.customerOfSession(req);
        if (cu == null) return Json.fail("msg_you_are_not_logged_in", "You are not logged in");
        String filter = req.param("filter");
        boolean members = req.param("getMemberPurchases").equals("1");
        LocalDate today = store.today();
        DateTimeFormatter dmy = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        JsonArray arr = new JsonArray();
        for (Ticket t : store.tickets) {
            boolean mine = (t.customerId != null && t.customerId == cu.id)
                    || (members && t.htCardId != null && t.htCardId.equals(cu.htCardId));
            if (!mine) continue;
            LocalDate date = LocalDate.parse(String.valueOf(t.ddro), Store.YMD);
            String state = t.status == 0 ? "cancelled" : date.isBefore(today) ? "expired" : "active";
            if (!filter.isEmpty() && !filter.equals(state)) continue;
            arr.add(Json.obj("id", String.valueOf(t.webticketId), "serial", String.valueOf(t.serial), "code", code(t),
                    "kostos", String.format(Locale.ROOT, "%.2f", t.cost), "treno", t.treno, "dbrd", date.format(dmy),
                    "apo", t.apo, "ews", t.ews, "onoma", t.onoma, "tapo", t.tanax, "tews", t.tafix, "status", t.status,
                    "points", String.valueOf(t.points), "skelos", t.skelos, "chanel", "mobile"));
        }
        return Json.ok(Json.obj("etickets", arr));
    }

    private static String code(Ticket t) {
        return String.format(Locale.ROOT, "%04d", t.checkCode);
    }

    private static boolean keyMatches(Ticket t, String key) {
        try {
            return Integer.parseInt(key.trim()) == t.checkCode;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private Ticket ticket(String id) {
        try {
            return store.ticket(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JsonObject fetch(Req req) {
        Ticket t = ticket(req.param("ticket"));
        Customer cu = store.customerOfSession(req);
        boolean allowed = t != null && (keyMatches(t, req.param("card"))
                || (cu != null && t.customerId != null && t.customerId == cu.id));
        if (!allowed) return Json.fail("error_no_such_ticket", "No such ticket");
        boolean all = req.param("fetchAll").equals("1");
        JsonArray arr = new JsonArray();
        for (Ticket x : store.tickets) {
            if (x.batchId.equals(t.batchId) && (all || x.onoma.equals(t.onoma))) arr.add(row(x, req.lang()));
        }
        return Json.ok(Json.obj("tickets", arr));
    }

    /** A ticket as b.tickets fetch and the decrypt service give it. */
    private JsonObject row(Ticket t, String lang) {
        JsonObject cat = store.discount(t.ekpt);
        String el = cat == null ? "" : Json.str(cat, "label_el"), en = cat == null ? "" : Json.str(cat, "label_en");
        Batch b = store.batch(t.batchId);
        return Json.obj("batch_id", t.batchId, "webticket_id", t.webticketId, "entry_id", String.valueOf(t.entryId),
                "serial", String.valueOf(t.serial), "check_code", code(t), "kostos", t.cost, "treno", t.treno,
                "ddro", t.ddro, "real_ddro", t.ddro, "dafix", t.dafix, "clas", t.clas, "orde", t.orde, "seat", t.seat,
                "ekpt_idx", t.ekpt, "issuing_user", b == null || b.customerName.isEmpty() ? "mobile" : b.customerName,
                "tanax", t.tanax, "tafix", t.tafix, "ekpt_label", lang.equals("el") ? el : en,
                "ekpt_label_el", el, "ekpt_label_en", en, "sapo", t.apo, "sews", t.ews, "skelos", t.skelos,
                "onoma", t.onoma, "status", t.status);
    }

    private Reply passbook(Req req) throws IOException {
        Ticket t = ticket(req.param("webticket_id"));
        if (t == null || !keyMatches(t, req.param("key"))) return Reply.text(404, "text/plain", "no such ticket");
        String payload = qrPayload(t);
        if (req.param("type").equals("passbook")) {
            JsonObject pass = Json.obj("formatVersion", 1, "passTypeIdentifier", "pass.example.passenger",
                    "serialNumber", String.valueOf(t.serial), "organizationName", "Railway operator (stand-in)",
                    "description", "Train " + t.treno + " " + t.apo + " - " + t.ews,
                    "barcode", Json.obj("format", "PKBarcodeFormatQR", "message", payload, "messageEncoding", "utf-8"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("pass.json"));
                zip.write(Json.GSON.toJson(pass).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return Reply.bytes("application/vnd.apple.pkpass", out.toByteArray());
        }
        return Reply.text(200, "text/plain", payload);
    }

    // ------------------------------------------------------------ QR payload and the decrypt service

    /** The QR text of a ticket: "PSG1" : webticket id : serial : check code : signature. */
    static String qrPayload(Ticket t) {
        String body = "PSG1:" + t.webticketId + ":" + t.serial + ":" + String.format(Locale.ROOT, "%04d", t.checkCode);
        return body + ":" + sign(body);
    }

    private static String sign(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(QR_SECRET, "HmacSHA256"));
            return hex(mac.doFinal(body.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Reply decrypt(Req req) {
        String text = req.param("qrContent").trim();
        Ticket found = null;
        int cut = text.lastIndexOf(':');
        if (text.startsWith("PSG1:") && cut > 0 && sign(text.substring(0, cut)).equals(text.substring(cut + 1))) {
            String[] p = text.split(":");
            synchronized (store) {
                Ticket t = ticket(p[1]);
                if (t != null && String.valueOf(t.serial).equals(p[2]) && keyMatches(t, p[3])) found = t;
            }
        }
        if (found == null) return Reply.json(Json.fail("error_ticket_not_found", "No ticket for this code"));
        JsonArray arr = new JsonArray();
        synchronized (store) {
            arr.add(row(found, req.lang()));
        }
        return Reply.json(Json.ok(Json.obj("tickets", arr)));
    }

    // ------------------------------------------------------------ billing stand-ins

    Reply gateway(Req req) {
        String id = req.param("batch_id");
        Batch b;
        synchronized (store) {
            b = store.batch(id);
        }
        if (b == null) return Reply.text(404, "text/html", "<html><body><p>Unknown payment.</p></body></html>");
        String back = server.backendUrl() + "?c=b.wt_issuer&op=rdr_return&batch_id=" + b.id + "&result=";
        String due = String.format(Locale.ROOT, "%.2f", Math.max(0, b.total - b.byVouchers));
        return Reply.text(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Card payment</title></head>"
                + "<body><h1>Card payment (stand-in)</h1><p>Batch " + b.id + ": " + due + " EUR</p>"
                + "<p><a id=\"pay\" href=\"" + back + "pay\">Pay</a></p>"
                + "<p><a id=\"cancel\" href=\"" + back + "cancel\">Cancel</a></p></body></html>");
    }

    Reply paypal(Req req) {
        if (!req.path.equals("/paypal/nonce")) return Reply.text(404, "text/plain", "not found");
        String fp = req.param("authorizationFingerprint");
        synchronized (store) {
            for (Batch b : store.batches.values()) {
                if (fp.equals(b.fingerprint) && !fp.isEmpty()) {
                    if (b.nonce == null) {
                        byte[] n = new byte[12];
                        store.random.nextBytes(n);
                        b.nonce = "nonce-" + hex(n);
                    }
                    return Reply.json(Json.obj("nonce", b.nonce));
                }
            }
        }
        BackendServer.Reply r = Reply.json(Json.obj("error", "unknown authorization fingerprint"));
        r.code = 401;
        return r;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
