/*
 * Stand-in for the railway operator's backend, for tests and local runs: customer accounts (register,
 * login with a PHPSESSID session cookie, logout, password reset, details, points), vouchers (check, list,
 * merge, points turned into a voucher), promotion tokens, the loyalty card lookup and the loyalty card
 * image, from customers.json, vouchers.json, promos.json and settings.json, kept in memory.
 */
package gr.peldero.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import gr.peldero.stub.BackendServer.Reply;
import gr.peldero.stub.Store.Customer;
import gr.peldero.stub.Store.Token;
import gr.peldero.stub.Store.Voucher;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class Accounts {
    private static final DateTimeFormatter TOKEN_DATE = DateTimeFormatter.ofPattern("MMM dd yyyy hh:mma", Locale.ENGLISH);
    private final Store store;

    Accounts(BackendServer server) {
        this.store = server.store;
    }

    Reply handle(String c, String op, Req req) throws IOException {
        if (c.equals("b.access")) {
            if (op.equals("login")) return login(req);
            if (op.equals("logout")) {
                store.endSessions(req);
                return Reply.json(Json.okCode("msg_logout_ok"));
            }
        } else if (c.equals("b.vouchers") && op.equals("check")) {
            return Reply.json(checkVoucher(req.param("vouchers")));
        } else if (c.equals("b.customers")) {
            if (op.equals("register")) return Reply.json(register(req));
            if (op.equals("restore_pass_step1")) {
                return Reply.json(store.customerByMail(req.param("email")) != null
                        ? Json.okCode("msg_reset_mail_sent") : Json.fail("error_no_such_user", "No such user"));
            }
            Customer cu = store.customerOfSession(req);
            if (cu == null) return Reply.json(Json.fail("msg_you_are_not_logged_in", "You are not logged in"));
            synchronized (store) {
                switch (op) {
                    case "showDetails": return Reply.json(Json.ok(details(cu)));
                    case "list_points": return Reply.json(Json.ok(Json.obj("valid_points", cu.validPoints, "total_points", cu.totalPoints)));
                    case "update_details": return Reply.json(updateDetails(cu, req));
                    case "list_vouchers": return Reply.json(listVouchers(cu));
                    case "merge_vouchers": return Reply.json(merge(cu, req.all("vouchers[]")));
                    case "consume_all_points_to_voucher": return Reply.json(pointsToVoucher(cu));
                    case "grant_token_for_campaign": return Reply.json(grant(cu, req.param("campaign")));
                    default: return null;
                }
            }
        } else if (c.equals("b.customers.new")) {
            if (op.equals("get_customer_info")) {
                Customer cu = store.customerByCard(req.param("ht_card_id"));
                if (cu == null || !cu.cardValidOn(store.today())) {
                    return Reply.json(Json.fail("error_no_such_card", "No valid card with this number"));
                }
                return Reply.json(Json.ok(Json.obj("ONOMA", cu.onoma, "EPWNYMO", cu.epwnymo, "HT_CARD_ID", cu.htCardId)));
            }
            if (op.equals("get_loyalty_card")) {
                Customer cu = store.customerByCard(req.param("ht_card_id"));
                if (cu == null) return Reply.text(404, "text/plain", "no such card");
                return Reply.bytes("image/png", cardImage(cu));
            }
        }
        return null;
    }

    private Reply login(Req req) {
        Customer cu = store.customerByMail(req.param("username"));
        if (cu == null || !cu.password.equals(req.param("password"))) {
            return Reply.json(Json.fail("error_wrong_credentials", "Wrong e-mail or password"));
        }
        Reply r = Reply.json(Json.okCode("msg_login_ok"));
        r.cookies.add("PHPSESSID=" + store.newSession(cu) + "; path=/");
        return r;
    }

    private JsonObject details(Customer cu) {
        JsonArray tokens = new JsonArray();
        for (Token t : store.tokens) {
            if (t.customerId != cu.id) continue;
            boolean usable = t.usable && !t.validUntil.isBefore(store.today());
            tokens.add(Json.obj("token_id", t.tokenId, "campaign", t.campaign, "label_el", t.labelEl, "label_en", t.labelEn,
                    "info_el", t.infoEl, "info_en", t.infoEn, "value", t.value,
                    "valid_until", t.validUntil.atStartOfDay().format(TOKEN_DATE), "is_usable", usable ? 1 : 0));
        }
        return Json.obj("id", cu.id, "onoma", cu.onoma, "epwnymo", cu.epwnymo, "patrwnymo", cu.patrwnymo, "adt", cu.adt,
                "email", cu.email, "kinhto", cu.kinhto, "sta8ero", cu.sta8ero, "stat", cu.stat,
                "wants_newsletter", cu.wantsNewsletter, "ht_card_id", cu.htCardId,
                "ht_card_valid_until", cu.htCardId.isEmpty() ? "" : cu.htCardValidUntil, "tokens", tokens);
    }

    private JsonObject register(Req req) {
        String mail = req.param("email");
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Json.fail("error_invalid_email", "Invalid e-mail");
        if (store.customerByMail(mail) != null) return Json.fail("error_email_already_used", "E-mail already registered");
        if (req.param("onoma").isEmpty() || req.param("epwnymo").isEmpty()) return Json.fail("error_missing_name", "Name missing");
        String pw = req.param("password1");
        if (pw.length() < 6 || !pw.equals(req.param("password2"))) return Json.fail("error_password", "Passwords differ or are too short");
        String stat = req.param("stat").equals("null") ? "" : req.param("stat");
        JsonObject o = Json.obj("email", mail, "password", pw, "onoma", req.param("onoma"), "epwnymo", req.param("epwnymo"),
                "patrwnymo", req.param("patrwnymo"), "adt", req.param("adt"), "kinhto", req.param("kinhto"),
                "sta8ero", req.param("sta8ero"), "stat", stat, "typos", req.param("typos"),
                "wants_newsletter", req.param("wants_newsletter").equals("1") ? 1 : 0, "ht_card_id", "", "ht_card_valid_until", "");
        Customer cu = store.addCustomer(o);
        return Json.ok(Json.obj("id", cu.id));
    }

    private JsonObject updateDetails(Customer cu, Req req) {
        if (!req.param("password1").isEmpty()) {
            if (!cu.password.equals(req.param("old_password"))) return Json.fail("error_wrong_credentials", "Wrong password");
            if (req.param("password1").length() < 6 || !req.param("password1").equals(req.param("password2"))) {
                return Json.fail("error_password", "Passwords differ or are too short");
            }
            cu.password = req.param("password1");
        }
        if (req.has("onoma")) cu.onoma = req.param("onoma");
        if (req.has("epwnymo")) cu.epwnymo = req.param("epwnymo");
        if (req.has("patrwnymo")) cu.patrwnymo = req.param("patrwnymo");
        if (req.has("adt")) cu.adt = req.param("adt");
        if (req.has("kinhto")) cu.kinhto = req.param("kinhto");
        if (req.has("sta8ero")) cu.sta8ero = req.param("sta8ero");
        if (req.has("stat")) cu.stat = req.param("stat").equals("null") ? "" : req.param("stat");
        if (req.has("wants_newsletter")) cu.wantsNewsletter = req.param("wants_newsletter").equals("1") ? 1 : 0;
        return Json.okCode("msg_details_updated");
    }

    private JsonObject checkVoucher(String code) {
        code = code.replace(" ", "");
        Voucher v = store.voucher(code);
        JsonObject entry;
        if (v == null) {
            entry = Json.obj("exists", false);
        } else {
            Customer owner = v.customerId == null ? null : store.customerById(v.customerId);
            entry = Json.obj("exists", true, "pretty", v.pretty(), "amount", v.amountText(), "is_used", v.used ? "1" : "0",
                    "month", v.month, "year", v.year, "onoma", owner == null ? null : owner.onoma + " " + owner.epwnymo);
        }
        return Json.ok(Json.obj(code, entry));
    }

    private JsonObject listVouchers(Customer cu) {
        JsonArray arr = new JsonArray();
        for (Voucher v : store.vouchers) {
            if (v.customerId == null || v.customerId != cu.id || v.expiredOn(store.today())) continue;
            arr.add(Json.obj("serial", v.serial, "pretty", v.pretty(), "amount", v.amountText(), "month", v.month,
                    "year", v.year, "issued", v.issued, "is_used", v.used ? "1" : "0"));
        }
        return Json.ok(arr);
    }

    private JsonObject merge(Customer cu, List<String> serials) {
        List<Voucher> list = new ArrayList<>();
        double sum = 0;
        for (String s : serials) {
            Voucher v = store.voucher(s.replace(" ", ""));
            if (v == null || v.used || v.expiredOn(store.today()) || !v.ownedBy(cu.id) || store.holder(v.serial) != null || list.contains(v)) {
                return Json.fail("error_voucher_not_mergeable", "Voucher " + s + " cannot be merged");
            }
            list.add(v);
            sum += v.amount;
        }
        if (list.size() < 2) return Json.fail("error_voucher_not_mergeable", "Choose at least two vouchers");
        for (Voucher v : list) v.used = true;
        Voucher n = store.newVoucher(cu.id, sum);
        return Json.ok(Json.obj("id", n.pretty(), "amount", n.amountText(), "month", n.month, "year", n.year));
    }

    private JsonObject pointsToVoucher(Customer cu) {
        double amount = Json.round2(cu.validPoints * store.settingD("euros_per_point"));
        if (cu.validPoints <= 0 || amount <= 0) return Json.okCode("msg_no_points_zero_voucher");
        cu.validPoints = 0;
        Voucher n = store.newVoucher(cu.id, amount);
        JsonObject o = Json.okCode("msg_points_to_voucher_ok");
        o.add("data", Json.obj("voucher", Json.obj("id", n.pretty(), "amount", n.amountText())));
        return o;
    }

    private JsonObject grant(Customer cu, String campaign) {
        for (JsonElement e : store.campaigns) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("campaign").getAsString().equals(campaign)) {
                Token t = store.grantToken(cu, c);
                return Json.ok(Json.obj("token", Json.obj("token_id", t.tokenId, "label_el", t.labelEl, "label_en", t.labelEn,
                        "info_el", t.infoEl, "info_en", t.infoEn)));
            }
        }
        return Json.fail("error_no_such_campaign", "No such campaign");
    }

    /** The loyalty card: a PNG with the holder's name, card number and validity. */
    static byte[] cardImage(Customer cu) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0x0B4F8A));
        g.fillRect(0, 0, 640, 400);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(4));
        g.drawRoundRect(16, 16, 608, 368, 30, 30);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 34));
        g.drawString("PASSENGER CARD", 48, 90);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 40));
        g.drawString(cu.htCardId, 48, 220);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
        g.drawString(cu.onoma + " " + cu.epwnymo, 48, 300);
        g.drawString("Valid until " + cu.htCardValidUntil, 48, 345);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
