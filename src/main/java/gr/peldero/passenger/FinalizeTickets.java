/*
 * Settles the ticket batches that the local database lists as not finalized.
 * finalizeNonClearedTickets reads those batches from DatabaseNew and starts one ATFinalize request
 * per batch. Each response goes to updateTicket, which marks the batch settled, stores the issued
 * tickets, can add them to the calendar, and then starts ATFetchBinaries with the batch's
 * validation code. The callbacks read the shared theTickets list to tell whether their batch is
 * the final one in the list.
 */
package gr.peldero.passenger;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import gr.peldero.passenger.Asyncs.ATFetchBinaries;
import gr.peldero.passenger.Asyncs.ATFinalize;
import gr.peldero.passenger.POJOS.TheCalendarEvent;
import gr.peldero.passenger.POJOS.TheTickets;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FinalizeTickets {

  private  ArrayList<TheTickets> theTickets;
  private  Activity activity;
  private  DatabaseNew db;
  private SharedPreferences sharedPreferences;

  public FinalizeTickets(Activity activity) {
    db = new DatabaseNew(activity);
    this.activity = activity;
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
  }

    /**
     * Finalizes all non-finalized ticket batches on the server.
     */
  public void finalizeNonClearedTickets(){
    theTickets = db.getNonFinalizedBatches();
    for(int i=0;i<theTickets.size();i++) {
      // Each batch gets its own task instance, with its own callback and query.
      final ATFinalize atFinalize = new ATFinalize(activity,0, R.style.spots_dialog, activity.getString(R.string.spots_get_ticket), true, true);
      int lastCheck = i; //must be final for iFinalizeTicket
      String batchID = theTickets.get(i).getReservation_server_id();
      // The city/language argument is ignored. The flag is true only for the batch at the end of
      // the list, whatever order the responses arrive in.
      atFinalize.iFinalizeTicket = (cityLang,object) -> updateTicket(batchID,object,theTickets.size()-1==lastCheck);
      atFinalize.execute("&c=b.wt_issuer&op=rdr_finalize&batch_id=" + batchID);
    }
  }
  private void updateTicket(String batch,String object,boolean last){
    try{
      // If the text is not JSON or has no status, the exception fires before the batch is marked,
      // so the database still lists it as not finalized.
      JSONObject responseObject = new JSONObject(object);
      int status = responseObject.getInt("status");
      db.finalizeTickets(batch); // the backend answered: paid or not, the batch is settled
      // Tickets are stored only when status is 1 and data.success is true. Otherwise the batch
      // stays marked but nothing else happens, and no dialog is shown, even for the final batch.
      if(status == 1 && responseObject.getJSONObject("data").getBoolean("success")) {
        JSONArray tickets = responseObject.getJSONObject("data").getJSONArray("tickets");
        String batchID = responseObject.getJSONObject("data").getString("batch_id");
        int validationCode = responseObject.getJSONObject("data").getInt("validation_code");
        double cost = responseObject.getJSONObject("data").getJSONObject("cost").getDouble("total_paid");
        int serial;
        ArrayList<String> calArray = new ArrayList<>();
        ArrayList<String> webTicketIds = new ArrayList<>();
        ArrayList<Integer> serials = new ArrayList<>();
        for(int i=0;i<tickets.length();i++) {
          JSONObject ticket = tickets.getJSONObject(i);
          String ticket_id = String.valueOf(ticket.getInt("id"));
          String route = ticket.getString("onoma");
          String train = ticket.getString("treno");
          serial = ticket.getInt("serial");
          int seat_class = ticket.getInt("ekpt_idx");
          double cost_ticket = ticket.getDouble("cost");
          String promoted_code = "";
          // A null ht_card_id is kept as an empty promoted code, not as the text "null" that
          // getString would return.
          if(!ticket.isNull("ht_card_id"))
            promoted_code = ticket.getString("ht_card_id");
          calArray.add(String.valueOf(serial));
          webTicketIds.add(ticket_id);
          serials.add(serial);
          // Each ticket row is stored with its own cost and also with the batch's total paid
          // amount and validation code.
          db.updateVerifiedTickets(batchID, route, promoted_code, train, ticket_id, serial, cost_ticket, cost, validationCode, seat_class);
        }
        if(sharedPreferences.getBoolean("addTripToCalendar",false)) {
            addTripToCalendar(calArray);
        }
        ATFetchBinaries fetchBinaries = new ATFetchBinaries(activity, webTicketIds, serials);
        // The completion dialog is set up only for the final batch, and only from the binaries
        // listener, so a failed or unsuccessful final batch shows no dialog.
        fetchBinaries.binariesListener = () -> {
          if(last) {
            Utils.showDismissDialog(activity,activity.getString(R.string.app_name), activity.getString(R.string.ticket_cleared));
          }
        };
        fetchBinaries.execute(validationCode);
      }
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Adds the ticket legs found for the given id to the device's calendar.
   * @param batchID the id to look the ticket legs up by
   */
  private void addTripToCalendar(String batchID) {
      ArrayList<TheCalendarEvent> theCalendarEventList;
      theCalendarEventList = db.getTicketLegs(batchID);
      // No CalendarUtils is created when the lookup returns null or an empty list.
      if (theCalendarEventList != null && theCalendarEventList.size()>0) {
          new CalendarUtils(activity, theCalendarEventList).addTripToCalendar();
      }
  }
    /**
     * Works like the batch-id overload but looks up events by ticket serials. updateTicket calls
     * this overload, with the serials it collected from the response.
     */
    private void addTripToCalendar(ArrayList<String> serials) {
        ArrayList<TheCalendarEvent> theCalendarEventList;
        theCalendarEventList = db.getTicketLegs(serials);
        if (theCalendarEventList != null && theCalendarEventList.size()>0) {
            new CalendarUtils(activity, theCalendarEventList).addTripToCalendar();
        }
    }
}
