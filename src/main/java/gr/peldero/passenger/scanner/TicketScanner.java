/*
 * Turns scanned QR content into tickets stored on the device. Constructing the object shows a
 * non-cancelable progress dialog and starts the asynchronous decrypt request. The listener hides
 * the dialog and parses the reply: status 1 with a data.tickets array becomes ticket objects,
 * which are written to the local database unless already present. If all of them were new, the
 * user is offered to open them in ScannedTicketActivity. Any other status or a malformed reply
 * ends in a toast, and the scanned qrContent is kept on each parsed ticket as its binary.
 */
package gr.peldero.passenger.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import dmax.dialog.SpotsDialog;

import gr.peldero.passenger.DatabaseNew;
import gr.peldero.passenger.POJOS.TheAccountTickets;
import gr.peldero.passenger.POJOS.TheTickets;
import gr.peldero.passenger.R;
import gr.peldero.passenger.ScannedTicketActivity;
import gr.peldero.passenger.Utils;
import gr.peldero.passenger.retrofit.DecryptScanned;
import gr.peldero.passenger.retrofit.IScannedDecrypted;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketScanner {

    private final Activity activity;
    private final String qrContent;
    /**
     * Created by showAlertDialog(true) and dismissed through this same reference by
     * showAlertDialog(false); it stays null if the activity was already finishing when the scan
     * started.
     */
    private AlertDialog alertDialog;

    public TicketScanner(Activity activity, String qrContent) {
        this.activity = activity;
        this.qrContent = qrContent;
        // Starting the request here relies on iScannedDecrypted already being set, and it is,
        // because field initializers run before the constructor body.
        retrieveTicket(qrContent);
    }

    /**
     * Runs once the decrypt call finishes, whether it succeeded or not. The empty string sent on
     * failure makes the JSONObject constructor throw, which ends in the not-processed toast.
     */
    private final IScannedDecrypted iScannedDecrypted = decryptedTicket -> {
        showAlertDialog(false);
        processTicket(decryptedTicket);
    };

    private void retrieveTicket(String qrContent) {
        showAlertDialog(true);
        DecryptScanned decryptScanned = new DecryptScanned(iScannedDecrypted);
        decryptScanned.decryptScanned(qrContent);
    }

    private void processTicket(String decryptedTicket) {
        try {
            JSONObject jsonObject = new JSONObject(decryptedTicket);
            // getInt throws JSONException when status is missing or not numeric, so such a reply
            // also reaches the catch below.
            int status = jsonObject.getInt("status");
            if (status == 1) {
                final ArrayList<TheAccountTickets> ticketsList = new ArrayList<>();
                JSONObject data = jsonObject.getJSONObject("data");
                JSONArray arrayTickets = data.getJSONArray("tickets");
                int ticketsCount = arrayTickets.length();
                TheAccountTickets theAccountTicket;
                for (int inx = 0; inx < ticketsCount; inx++) {
                    // parseTicket yields null for a ticket lacking a required field, and the null
                    // is still added so storeTicket can stop at it and show the download error.
                    theAccountTicket = parseTicket(arrayTickets.getJSONObject(inx));
                    ticketsList.add(theAccountTicket);
                }
                // An empty tickets array stores nothing and shows no message at all.
                if (ticketsList.size() > 0) {
                    storeTicket(ticketsList);
                }
            } else {
                Utils.showToast(activity, activity.getString(R.string.ticket_scanned_not_found));
            }
        } catch (JSONException e) {
            Utils.showToast(activity, activity.getString(R.string.ticket_scanned_not_processed));
        }
    }

    /**
     * Reads every field with the throwing getters, so one absent or non-convertible required key
     * makes the whole ticket null rather than partly filled.
     */
    private TheAccountTickets parseTicket(JSONObject ticket) {
        TheAccountTickets theAccountTickets;
        try {
            String batchID = ticket.getString("batch_id");
            String webTicketId = ticket.getString("webticket_id");
            String entryId = ticket.getString("entry_id");
            String serial = ticket.getString("serial");
            String check_code = ticket.getString("check_code");
            // An empty check code becomes "0000", which storeTicket later parses as 0; an empty
            // string would make Integer.parseInt throw there.
            check_code = check_code.isEmpty() ? "0000" : ticket.getString("check_code");
            double adistixo_kostos = ticket.getDouble("kostos");
            String train = ticket.getString("treno");
            int departTime = ticket.getInt("ddro");
            int supplementDepartTime = ticket.getInt("real_ddro");
            int arrivalDate = ticket.getInt("dafix");
            int thesi = ticket.getInt("clas");
            // orde stays -1 when the key is null or 0, and storeTicket reads -1 as "no order/seat
            // suffix".
            int orde = -1;
            if (!ticket.isNull("orde") && ticket.getInt("orde") != 0) {
                orde = ticket.getInt("orde");
            }
            // seat likewise falls back to "-1" for a null, "0" or empty value.
            String seat = "-1";
            if (!ticket.isNull("seat") && !ticket.getString("seat").equals("0")
                    && !ticket.getString("seat").equals("")) {
                seat = ticket.getString("seat");
            }
            int ekpt_idx = ticket.getInt("ekpt_idx");
            String issuingUser = ticket.getString("issuing_user");
            double tanax = ticket.getDouble("tanax");
            double tafix = ticket.getDouble("tafix");
            String ekpt_label = ticket.getString("ekpt_label");
            String ekpt_label_el = ticket.getString("ekpt_label_el");
            String ekpt_label_en = ticket.getString("ekpt_label_en");
            String sapo = ticket.getString("sapo");
            String sews = ticket.getString("sews");
            String skelos = ticket.getString("skelos");
            String onoma = ticket.getString("onoma");
            // with_return is 1 only when skelos is exactly "rtn", otherwise 0.
            int with_return = ticket.getString("skelos").equals("rtn") ? 1 : 0;
            int status = ticket.getInt("status");
            theAccountTickets = new TheAccountTickets(batchID, webTicketId, entryId, serial, issuingUser,
                    check_code, train, supplementDepartTime, departTime, arrivalDate, sapo, sews, with_return, thesi
                    , orde, seat, adistixo_kostos, skelos, ekpt_idx, ekpt_label, ekpt_label_el, ekpt_label_en, tanax, tafix, onoma, status);
            // Every ticket from the same scan gets the same full qrContent as its binary.
            theAccountTickets.setBinary(qrContent);


        } catch (JSONException e) {
            theAccountTickets = null;
            e.printStackTrace();
        }
        return theAccountTickets;
    }

    /**
     * Walks the tickets in order and stops at the first null ticket or the first one already in
     * the database. Tickets before that point have already been written and stay written, but the
     * prompt appears only when the loop got through every ticket as new.
     */
    private void storeTicket(ArrayList<TheAccountTickets> ticketsList) {
        DatabaseNew databaseNew = new DatabaseNew(activity);
        boolean showViewScannedTicket = true;
        ArrayList<TheTickets> storedTickets = new ArrayList<>();
        TheTickets ticketToStore;
        for (TheAccountTickets ticket : ticketsList) {

            if (showViewScannedTicket) {
                if (ticket != null) {
                    // The duplicate check is keyed on issuing user plus serial; the serial must
                    // hold a decimal integer for Integer.parseInt.
                    if (!databaseNew.isTicketDownloaded(ticket.getIssuingUser(), Integer.parseInt(ticket.getSerial()))) {
                        String thesi;
                        // Class 1 gives "Α" and any other value "Β"; for example, class 1 with
                        // order 2 and seat "14" gives the label "Α2/14".
                        thesi = ticket.getClas() == 1 ? "Α" : "Β";
                        if (ticket.getOrder() != -1) {
                            thesi = thesi.concat(String.valueOf(ticket.getOrder())).concat("/").concat(ticket.getSeat());
                        }
                        ticketToStore = new TheTickets(ticket.getBatchID(),
                                ticket.getWebticket_id(),
                                ticket.getIssuingUser(),
                                ticket.getName(),
                                thesi,
                                ticket.getSapo(),
                                ticket.getEws(),
                                String.valueOf(ticket.getDdro()),
                                String.valueOf(ticket.getDepart_date()),
                                String.valueOf(ticket.getArrival_date()),
                                String.valueOf(ticket.getTanax()),
                                String.valueOf(ticket.getTafix()),
                                ticket.getTreno(),
                                ticket.getWith_return(),
                                Integer.parseInt(ticket.getSerial()),
                                ticket.getEkpt_idx(),
                                ticket.getEkpt_label_el(),
                                ticket.getEkpt_label_en(),
                                Integer.parseInt(ticket.getCode()),
                                ticket.getCost(),
                                ticket.getBinary());
                        storedTickets.add(ticketToStore);
                        // Each new ticket is written as soon as it is built, before later tickets
                        // in the list are checked.
                        databaseNew.downloadScannedTicket(ticketToStore);
                    } else {
                        String binary = ticket.getBinary();
                        // already stored ticket: attach the scanned binary if it is still missing
                        if (binary != null && !binary.isEmpty() && !databaseNew.TicketHasBinary(Integer.parseInt(ticket.getSerial()))) {
                            databaseNew.addBinary(binary, Integer.parseInt(ticket.getSerial()));
                        }
                        // After this branch the next iteration breaks out. The view prompt is
                        // suppressed even if earlier tickets from this scan were just stored.
                        Utils.showToast(activity, activity.getString(R.string.ticket_already_scanned));
                        showViewScannedTicket = false;
                    }
                } else {
                    // A null entry means parseTicket failed. The loop stops at once, and tickets
                    // before it remain stored.
                    Utils.showToast(activity, activity.getString(R.string.ticket_download_error));
                    showViewScannedTicket = false;
                    break;
                }
            } else {
                break;
            }
        }
        if (showViewScannedTicket) {
            // storedTickets holds exactly the tickets written during this call.
            showViewScannedTicketMessage(activity, storedTickets);
        }
    }

    /**
     * Shows a non-cancelable dialog whose positive button opens ScannedTicketActivity with the
     * stored tickets. If building or showing the dialog throws, the same downloaded message is
     * shown as a toast instead.
     */
    private void showViewScannedTicketMessage(final Activity activity, final ArrayList<TheTickets> storedTickets) {
        try {
            androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(activity)
                    .setPositiveButton(activity.getString(R.string.scanned_ticket_show_me), (dialog, id) -> {
                        Intent intent = new Intent(activity.getApplicationContext(), ScannedTicketActivity.class);
                        // If a ScannedTicketActivity is already in the task, activities above it
                        // are finished before it is brought up with this intent.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The receiving activity reads the list back under the key "theTickets".
                        intent.putParcelableArrayListExtra("theTickets", storedTickets);
                        activity.startActivity(intent);
                    }).setNegativeButton(activity.getString(R.string.scanned_ticket_not_now), (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    }).create();

            View headerView = LayoutInflater.from(activity).inflate(R.layout.dialog_header, null);
            ((TextView) headerView.findViewById(R.id.tv)).setText(activity.getString(R.string.stored_ticket));
            alertDialog.setCustomTitle(headerView);
            alertDialog.setMessage(activity.getString(R.string.ticket_downloaded));
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
            alertDialog.setCancelable(false);
            alertDialog.show();
        } catch (Exception e) {
            Utils.showToast(activity, activity.getString(R.string.ticket_downloaded));
        }
    }

    /**
     * Both directions check isFinishing, so no dialog is shown on, or dismissed from, an activity
     * that is going away. Each show creates a new dialog and overwrites the stored reference.
     */
    private void showAlertDialog(boolean show) {
        if (show) {
            if (!activity.isFinishing()) {
                alertDialog = new SpotsDialog(activity, activity.getString(R.string.spots_process_ticket), R.style.spots_dialog);
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        } else {
            if (alertDialog != null && alertDialog.isShowing()) {
                if (!activity.isFinishing()) {
                    alertDialog.dismiss();
                }
            }
        }
    }
}
