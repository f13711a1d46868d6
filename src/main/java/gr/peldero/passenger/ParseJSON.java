/*
 * Turns server JSON into the app's data objects: wagons with their counts of free seats, the seat
 * grid of one wagon, station nodes, the list of allowed stations, and seat assignments for tickets
 * and passengers. Most methods catch JSONException, log it and return whatever they built before
 * the error. getSeatsForWagon stores the width of the last grid row it fills in the static
 * column_count, which getColumnCount reads afterwards. Calls that share these statics at the same
 * time would overwrite each other.
 */
package gr.peldero.passenger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import gr.peldero.passenger.POJOS.TheNodes;
import gr.peldero.passenger.POJOS.ThePassengers;
import gr.peldero.passenger.POJOS.TheSeats;
import gr.peldero.passenger.POJOS.TheTickets;
import gr.peldero.passenger.POJOS.TheTrainAndSeat;
import gr.peldero.passenger.POJOS.TheWagon;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ParseJSON {
    private static int column_count;
    private static String train;
    private static ArrayList<TheWagon> wagons;

    /**
     * The value under trainKey is read as a string and parsed again as an object whose keys are
     * wagon ids. Each wagon gets its count of free seats as a string. After an error, the wagons
     * added so far are still returned.
     */
    static ArrayList<TheWagon> getWagons(JSONObject jsonObject, String trainKey) {
        wagons = new ArrayList<TheWagon>();
        try {
            JSONObject details = new JSONObject(jsonObject.getString(trainKey));
            Iterator<String> keys = details.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String wagonSeats = getAvailableSeatsForWagon(details, key);
                wagons.add(new TheWagon(key, wagonSeats));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return wagons;
    }

    /**
     * Counts cells whose type "t" is "s" and whose "ava" is 1, 2 or 3. For example, a row holding
     * a seat with ava 1, a corridor and a seat with ava 0 gives "1". After an error, the count
     * reached so far is returned.
     */
    private static String getAvailableSeatsForWagon(Object curr, String key){
        JSONArray seats;
        int total_available=0;
        try {
            seats=new JSONObject(curr.toString()).getJSONObject(key).getJSONArray("seats");
            for (int i = 0; i < seats.length(); i++) {
                JSONArray row = seats.getJSONArray(i);
                for (int j = 0; j < row.length(); j++) {
                    if (row.getJSONObject(j).get("t").toString().equals("s")) {
                        int availability=row.getJSONObject(j).getInt("ava");
                        if (availability == 1 || availability == 2 || availability == 3) total_available++;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return String.valueOf(total_available);
    }

    /**
     * True only when the top-level value is a JSON object. An array, a bare string or number, or a
     * parse error all give false.
     */
    static boolean isJSONOBJ(String o) {
        try {
            final Object obj = new JSONTokener(o).nextValue();
            if (obj instanceof JSONObject) {
                return true;
            }
            if (obj instanceof JSONArray) {
                return false;
            }
            // You have bigger issues if you're hitting this one.
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    static boolean hasSeats(String o) {
        try {
            final Object obj = new JSONTokener(o).nextValue();
            if (obj instanceof JSONObject) {
                return true;
            }
            if (obj instanceof JSONArray) {
                return false;
            }
            // You have bigger issues if you're hitting this one.
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the length of the longest row: rows of lengths 4, 5 and 3 give 5. j keeps the last
     * row's length, which is used if reading the rows fails partway through. An empty array throws
     * at once and gives 0.
     */
    static int MaxRowCount(JSONArray curr) {
        int count = 0, j = 0;
        try {
            j = curr.getJSONArray(curr.length() - 1).length();
            for (int i = 0; i < curr.length(); i++) {
                JSONArray row = curr.getJSONArray(i);
                count = Math.max(count, row.length());
            }
        } catch (JSONException e) {
            count = Math.max(j, count);
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Builds the grid as one flat list, row by row, with one TheSeats per cell. Every row is
     * padded with corridor cells up to the widest row, so a caller can split the list into equal
     * rows of getColumnCount() cells. It returns null when the wagon value is not an object.
     */
    static ArrayList<TheSeats> getSeatsForWagon(Object curr, String key) {
        JSONObject details;
        ArrayList<TheSeats> seats = new ArrayList<TheSeats>();

        try {
            details = new JSONObject(curr.toString());
            JSONArray s = details.getJSONObject(key).getJSONArray("seats");
            if (isJSONOBJ(details.get(key).toString())) {
                int maxRowCount = MaxRowCount(s);
                for (int i = 0; i < s.length(); i++) {
                    JSONArray row = s.getJSONArray(i);
                    column_count = row.length();
                    for (int j = 0; j < row.length(); j++) {

                        switch (row.getJSONObject(j).get("t").toString()) {
                            case "s"://if it is a seat

                                int direction = getDirection(row.getJSONObject(j).getString("vu"));//direction of seat
                                int availability=row.getJSONObject(j).getInt("ava");//availability of seat. 1, 2 or 3 means available
                                int safety_message=row.getJSONObject(j).getInt("safety_message");//safety message. 1 boarding safety message
                                // Layout order: unsafe overrides suggested, and suggested
                                // overrides available or not available. ava 2 with safety_message
                                // 1 gives SEAT_UNSAFE, ava 3 with safety_message 0 gives
                                // SEAT_SUGGESTED, and ava 0 gives SEAT_NOT_AVAILABLE.
                                WagonLayout layout= availability==1 || availability==2||availability==3 ?WagonLayout.SEAT_AVAILABLE:WagonLayout.SEAT_NOT_AVAILABLE;

                                //get suggested color
                                if (availability==2 || availability==3) layout=WagonLayout.SEAT_SUGGESTED;
                                //get unsafe color
                                if (safety_message==1) layout=WagonLayout.SEAT_UNSAFE;
                                seats.add(new TheSeats(row.getJSONObject(j).getString("num"), layout.getValue(), direction));
                                break;

                            case "d"://corridor
                                seats.add(new TheSeats("", WagonLayout.CORRIDOR.getValue(), SeatDirection.NOT_A_SEAT.getValue()));
                                break;

                            case "t"://table
                                seats.add(new TheSeats("", WagonLayout.TABLE.getValue(), SeatDirection.NOT_A_SEAT.getValue()));
                                break;
                        }
                    }
                    //before going to a new row add as many columns as there have to be.
                    //pad every row up to the widest row
                    while (column_count < maxRowCount) {
                        seats.add(new TheSeats("", WagonLayout.CORRIDOR.getValue(), SeatDirection.NOT_A_SEAT.getValue()));
                        column_count++;
                    }

                }
            } else seats = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return seats;
    }

    /**
     * Valid only after getSeatsForWagon has run. It then gives the padded width of the last row,
     * which is the widest row length when the wagon has rows.
     */
    static int getColumnCount() {
        return column_count;
    }

    /**
     * Any code not listed maps to 0.
     */
    private static int getDirection(String d){
        int dir=0;
        switch (d) {
            case "\u03a0"://forward
                dir = SeatDirection.FORWARD.getValue();
                break;
            case "U"://backward
                dir = SeatDirection.BACKWARD.getValue();
                break;
            case "\u039f"://both ways
                dir = SeatDirection.BOTH_WAYS.getValue();
                break;
        }
        return dir;
    }

    public static String getTrain() {
        return train;
    }

    /**
     * Skips nodes whose labels came back as the text "null", which is what a JSON null becomes
     * after toString.
     */
    public static ArrayList<TheNodes> getNodes(JSONObject jsonFile) {
        ArrayList<TheNodes> nodes = new ArrayList<TheNodes>();
        try {
            JSONObject details = jsonFile.getJSONObject("data");
            JSONArray arr = details.getJSONArray("nodes");
            for (int i = 0; i < arr.length(); ++i) {
                int is_active = arr.getJSONObject(i).getInt("IS_ACTIVE");//active
                String stat = arr.getJSONObject(i).get("STAT").toString();//stat
                String label_el = arr.getJSONObject(i).get("LABEL_EL").toString();//label_el
                String label_en = arr.getJSONObject(i).get("LABEL_EN").toString();//label_en
                if (!label_el.equals("null") && !label_en.equals("null") && arr.getJSONObject(i).getString("LAT") != null
                        && arr.getJSONObject(i).getString("LON") != null) {
                    // A null latitude or longitude is stored as 0.0 and the node is kept.
                    double lat = arr.getJSONObject(i).getString("LAT").equals("null") ? 0.0 : arr.getJSONObject(i).getDouble("LAT");//latitude
                    double lon = arr.getJSONObject(i).getString("LON").equals("null") ? 0.0 : arr.getJSONObject(i).getDouble("LON");//longitude
                    String country = arr.getJSONObject(i).get("COUNTRY").toString();//country
                    int tupos = arr.getJSONObject(i).getInt("TYPOS");

                    // isForVisKM is 1 only for the seven station codes listed here and 0 for all
                    // others.
                    int isForVisKM = (stat.equals("\u0391\u0398\u0397\u039d") || stat.equals("\u0391\u039b\u0395\u039b") || stat.equals("\u0392\u039f\u039b\u039f") ||
                            stat.equals("\u0394\u03a1\u0391\u039c") || stat.equals("\u0398\u0397\u0392\u0391") || stat.equals("\u0398\u0395\u03a3\u03a3") || stat.equals("\u039a\u0391\u039b\u0391")) ? 1 : 0;
                    nodes.add(new TheNodes(stat, label_el, label_en, lat, lon, country, is_active, tupos, isForVisKM));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return nodes;
    }

    /**
     * Returns an empty list when status is not 1. "allowed" may come as an object, whose values
     * are taken in key order, or as an array, whose elements are taken in order.
     */
    public static ArrayList<String> getStations(JSONObject jsonFile) {
        ArrayList<String> stations = new ArrayList<String>();
        try {
            int status = jsonFile.getInt("status");
            if (status != 1) return stations;//if there is an error return the empty list
            JSONObject allowed = jsonFile.getJSONObject("data").optJSONObject("allowed");
            if (allowed != null) {
                //api set data as an object
                Iterator<String> keys = allowed.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    stations.add(allowed.getString(key));
                }
            } else {
                //api set data as an array
                JSONArray array = jsonFile.getJSONObject("data").getJSONArray("allowed");
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    stations.add(array.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stations;
    }

    /**
     * Returns true only when checkSuccess passes and every train in by_train has been applied to
     * the tickets and passengers. An error returns false, but trains handled before it keep their
     * new seats. depf chooses seat type key "2" for one code and "1" for any other.
     */
    static boolean parseSeats(ArrayList<ThePassengers> thePassengers, ArrayList<TheTickets> theTickets, JSONObject response, String depf) {
        try {
            if (response.getInt("status") == 1) {
                String seatTypeKey = depf.equals("\u0392") ? "2" : "1";
                JSONObject data = response.getJSONObject("data");
                if (checkSuccess(data, seatTypeKey)) {
                    JSONObject byTrains = data.getJSONObject("by_train");
                    Iterator<String> keys = byTrains.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONObject trainData = byTrains.getJSONObject(key);
                        JSONArray seats = trainData.getJSONObject("seats").getJSONArray(seatTypeKey);
                        setTicketSeats(theTickets, key, seats, depf);
                        setPassengerSeats(thePassengers, key, seats, depf);
                    }
                    return true;
                }
            }
        } catch (JSONException e) {
            return false;
        }
        return false;
    }

    /**
     * Seat i goes to the first ticket on this train whose passenger order is i+1. The label is
     * depf, then orde, then "/", then the seat: with depf "A", orde 3 and seat "45" it is "A3/45".
     */
    private static void setTicketSeats(ArrayList<TheTickets> theTickets, String trainKey, JSONArray seats, String depf) throws JSONException {
        for (int i = 0, seatsLength = seats.length(); i < seatsLength; i++) {
            JSONObject seat = seats.getJSONObject(i);
            String theSeat = depf + String.valueOf(seat.getInt("orde")) + "/" + seat.getString("seat");
            for (TheTickets ticket : theTickets) {
                if ((ticket.getPassengerOrder()) == (i + 1) && ticket.getTrain().equals(trainKey)) {
                    ticket.setSeat(theSeat);
                    break;
                }
            }
        }
    }

    /**
     * Seat i goes to passenger i. The passenger's seat field holds a JSON list of train and seat
     * pairs, and the first pair for this train is updated and the whole list written back. A field
     * that parses to null throws, so parseSeats returns false.
     */
    private static void setPassengerSeats(ArrayList<ThePassengers> thePassengers, String trainKey, JSONArray seats, String depf) throws JSONException {
        Gson gson = new Gson();
        for (int i = 0, seatsLength = seats.length(); i < seatsLength; i++) {
            JSONObject seat = seats.getJSONObject(i);
            String theSeat = depf + String.valueOf(seat.getInt("orde")) + "/" + seat.getString("seat");
            ThePassengers passenger = thePassengers.get(i);
            Type listType = new TypeToken<ArrayList<TheTrainAndSeat>>() {
            }.getType();
            ArrayList<TheTrainAndSeat> trainsAndSeats = gson.fromJson(passenger.getSeat(), listType);
            if (trainsAndSeats == null) throw new JSONException("Error setting passenger seats.");
            for (TheTrainAndSeat trainAndSeat : trainsAndSeats) {
                String train = trainAndSeat.getTrain();
                if (train != null && train.equals(trainKey)) {
                    trainAndSeat.setSeat(theSeat);
                    passenger.setSeat(gson.toJson(trainsAndSeats));
                    break;
                }
            }
        }
    }

    /**
     * Needs the overall success flag for the seat type and the same flag on every train to be
     * true, and stops at the first false one. A missing flag throws. If the overall flag is true
     * and by_train is empty, the result is true.
     */
    private static boolean checkSuccess(JSONObject data, String seatTypeKey) throws JSONException {
        boolean success = true;
        JSONObject successJSON = data.getJSONObject("success");
        if (successJSON.getBoolean(seatTypeKey)) {
            JSONObject byTrains = data.getJSONObject("by_train");
            Iterator<String> keys = byTrains.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject trainData = byTrains.getJSONObject(key);
                success = trainData.getJSONObject("success").getBoolean(seatTypeKey);
                if (!success) break;
            }
        } else success = false;
        return success;
    }
}
