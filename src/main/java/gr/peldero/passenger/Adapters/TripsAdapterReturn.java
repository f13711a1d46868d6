/*
 * Shows a list of train trips, each a chain of up to five legs, and handles a tap on a row
 * according to whoCalls. On bind, a row is greyed unless its first leg is bookable on mobile and
 * still within the booking time. The row then gets each leg's times and train, the class A and B
 * price totals and the trip time, and slots beyond the leg count are hidden. A tap repeats both
 * checks, then opens ticket details, the return-trip list filtered to departures after the go
 * arrival, or ticket details for a go and return pair. The trip list is a static field that every
 * constructor overwrites.
 */
package gr.peldero.passenger.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.POJOS.BookableOnChannel;
import gr.peldero.passenger.POJOS.TheAvailableTrips2;
import gr.peldero.passenger.POJOS.TheTripLegs;
import gr.peldero.passenger.R;
import gr.peldero.passenger.ReturnTrips;
import gr.peldero.passenger.ReturnTripsReturn;
import gr.peldero.passenger.TicketDetails;
import gr.peldero.passenger.Utils;

import java.util.ArrayList;

import org.apache.commons.math3.util.Precision;
import org.joda.time.IllegalInstantException;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TripsAdapterReturn extends RecyclerView.Adapter<TripsAdapterReturn.Holder> {

    private Context context;
    /**
     * Static, so every instance shares it and each constructor replaces it; binding and the
     * holder's click listener both index into it by adapter position.
     */
    public static ArrayList<TheAvailableTrips2> trips;
    /**
     * Selects the tap behaviour using the values listed above the first constructor; any other
     * value makes a tap do nothing.
     */
    private int whoCalls;
    private boolean showAnimations = true;
    private String apo, pros;
    /**
     * Parses both the go trip's arrival and each return trip's departure; the input is a leg's
     * date getter followed by its time getter, so those two strings together must match this
     * pattern.
     */
    private DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyyMMddHH:ss");
    /**
     * Only the third constructor sets this; the other two leave it false.
     */
    private boolean doesSupportReservation;

    //0: selected trip straight to ticket details
    //1: go trip leads to return trip selection
    //2: return trip to ticket details together with the go trip
    public TripsAdapterReturn(Context context, ArrayList<TheAvailableTrips2> trips2,
                              int whoCalls, String apo, String pros) {
        // Leaves showAnimations at its default true and doesSupportReservation false.
        this.context = context;
        trips = trips2;
        this.whoCalls = whoCalls;
        this.apo = apo;
        this.pros = pros;
    }

    public TripsAdapterReturn(Context context, ArrayList<TheAvailableTrips2> trips2,
                              int whoCalls, boolean showAnimations) {
        // Leaves apo and pros null, so a whoCalls 1 tap from an adapter built this way puts null
        // route extras on the intent.
        this.context = context;
        trips = trips2;
        this.whoCalls = whoCalls;
        this.showAnimations = showAnimations;
    }

    public TripsAdapterReturn(Context context, ArrayList<TheAvailableTrips2> trips2,
                              int whoCalls, boolean doesSupportReservation, String apo, String pros) {
        // The only constructor that sets doesSupportReservation; showAnimations keeps its default
        // true.
        this.context = context;
        trips = trips2;
        this.whoCalls = whoCalls;
        this.doesSupportReservation = doesSupportReservation;
        this.apo = apo;
        this.pros = pros;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.trips_row, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {

        //Row is enabled only if the first leg is bookable on mobile and still in time
        boolean firstTrainMobileStatus = trips.get(position).getTripLegs().get(0)
                .getBoc().getMobile() == 1;
        // Both checks look only at the first leg; later legs affect neither the greying here nor
        // whether a tap proceeds.
        boolean inTimeForBooking = Utils.isInTimeForBooking(
                trips.get(position).getTripLegs().get(0).getBookability_secs());
        boolean isEnabled = firstTrainMobileStatus && inTimeForBooking;


        // whoCalls does not change how a row is drawn, since either branch makes the same call.
        if (whoCalls == 0 || whoCalls == 2) {
            setUpTextViews(holder, position, trips.get(position).getTripLegs(), isEnabled);
        } else {
            setUpTextViews(holder, position, trips.get(position).getTripLegs(), isEnabled);
        }
        // Must run on every bind, because a recycled holder may still have slots hidden from a
        // shorter trip or shown from a longer one.
        setUpRels(trips.get(position).getTripLegs().size(), holder);

        //If we don't wanna show animations, save resources and return
        if (!showAnimations) {
            return;
        }
        // Runs on each bind, so rows replay the bounce whenever they scroll back into view.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.bounce);
        holder.cv.startAnimation(animation);
    }

    @Override
    public int getItemCount() {
        // Reads the static list, so the count follows whichever list the latest constructor
        // stored.
        return trips.size();
    }

    /**
     * One card with five fixed leg slots (relN, fromN, toN, trainN, arrowN), so a trip with more
     * than five legs shows only its first five.
     */
    class Holder extends RecyclerView.ViewHolder {

        CardView cv;
        TextView departLabel, arrivalLabel, trainLabel;
        ImageView arrow, arrow2, arrow3, arrow4, arrow5;
        RelativeLayout relative, rel1, rel2, rel3, rel4, rel5;
        TextView from1, from2, from3, from4, from5;
        TextView to1, to2, to3, to4, to5;
        TextView train1, train2, train3, train4, train5;
        TextView classA, classB, tripTime;

        Holder(View view) {

            super(view);

            cv = view.findViewById(R.id.cardview);
            departLabel = view.findViewById(R.id.from_time_label);
            arrivalLabel = view.findViewById(R.id.to_time_label);
            trainLabel = view.findViewById(R.id.train_label);
            arrow = view.findViewById(R.id.arrow);
            arrow2 = view.findViewById(R.id.arrow2);
            arrow3 = view.findViewById(R.id.arrow3);
            arrow4 = view.findViewById(R.id.arrow4);
            arrow5 = view.findViewById(R.id.arrow5);
            relative = view.findViewById(R.id.relative);
            rel1 = view.findViewById(R.id.rel_trip1);
            rel2 = view.findViewById(R.id.rel_trip2);
            rel3 = view.findViewById(R.id.rel_trip3);
            rel4 = view.findViewById(R.id.rel_trip4);
            rel5 = view.findViewById(R.id.rel_trip5);
            from1 = view.findViewById(R.id.from_time);
            from2 = view.findViewById(R.id.from_time2);
            from3 = view.findViewById(R.id.from_time3);
            from4 = view.findViewById(R.id.from_time4);
            from5 = view.findViewById(R.id.from_time5);
            to1 = view.findViewById(R.id.to_time);
            to2 = view.findViewById(R.id.to_time2);
            to3 = view.findViewById(R.id.to_time3);
            to4 = view.findViewById(R.id.to_time4);
            to5 = view.findViewById(R.id.to_time5);
            train1 = view.findViewById(R.id.train1);
            train2 = view.findViewById(R.id.train2);
            train3 = view.findViewById(R.id.train3);
            train4 = view.findViewById(R.id.train4);
            train5 = view.findViewById(R.id.train5);
            classA = view.findViewById(R.id.row_a_class);
            classB = view.findViewById(R.id.row_b_class);
            tripTime = view.findViewById(R.id.trip_time);

            // The whole row is the click target; the listener field is initialised right after
            // super() returns, so it is non-null by this point.
            view.setOnClickListener(onClickListener);
        }

        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Position in the current layout, used to index the static trip list.
                int position = getLayoutPosition();
                TheTripLegs firstLeg = trips.get(position).getTripLegs().get(0);
                BookableOnChannel boc = firstLeg.getBoc();
                // Repeats the bind-time checks at tap time, so a greyed row explains why instead
                // of proceeding, and a row that was in time when drawn is rejected once the
                // deadline has passed.
                boolean inTimeForBooking = Utils.isInTimeForBooking(firstLeg.getBookability_secs());

                // Every branch rejects in the same order: first when the trip is not bookable on
                // mobile, then when the booking deadline has passed.
                if (whoCalls == 0) {

                    if (boc.getMobile() == 0) {
                        //Not mobile ticket
                        ticketNotBookableOnMobile(boc);
                    } else if (!inTimeForBooking) {
                        //Bookable but time limit has passed
                        Utils.showToast(context,
                                context.getString(R.string.reservation_not_possible_time_limit));
                    } else {

                        //Good to go
                        ArrayList<TheTripLegs> arrayTripLegs = trips.get(position).getTripLegs();
                        // The ArrayList of legs goes through the Serializable overload of putExtra
                        // under the key trip_go.
                        Intent intent = new Intent(context, TicketDetails.class);
                        intent.putExtra("trip_go", arrayTripLegs);
                        context.startActivity(intent);
                    }
                } else if (whoCalls == 1) {

                    if (boc.getMobile() == 0) {
                        //Not mobile ticket
                        ticketNotBookableOnMobile(boc);
                    } else if (!inTimeForBooking) {
                        //Bookable but time limit has passed
                        Utils.showToast(context,
                                context.getString(R.string.reservation_not_possible_time_limit));
                    } else {

                        //Good to go
                        ArrayList<TheTripLegs> arrayTripLegs = trips.get(position).getTripLegs();
                        // Keeps only the return trips from ReturnTrips.filteredArrayReturn that
                        // depart after this go trip's last leg arrives, so the next screen lists
                        // no return leaving before the traveller gets there.
                        ArrayList<TheAvailableTrips2> filteredReturnTrips =
                                filterReturnTripsByDateTime(ReturnTrips.filteredArrayReturn, arrayTripLegs);
                        Intent intent = new Intent(context, ReturnTripsReturn.class);
                        intent.putParcelableArrayListExtra("trip", filteredReturnTrips);
                        intent.putExtra("trip_go", arrayTripLegs);
                        intent.putExtra("apo", apo);
                        intent.putExtra("pros", pros);
                        // A literal true is passed here, not the field's value.
                        intent.putExtra("doesSupportReservation", true);
                        context.startActivity(intent);
                    }
                } else if (whoCalls == 2) {

                    if (boc.getMobile() == 0) {
                        //Not mobile ticket
                        ticketNotBookableOnMobile(boc);
                    } else if (!inTimeForBooking) {
                        //Bookable but time limit has passed
                        Utils.showToast(context,
                                context.getString(R.string.reservation_not_possible_time_limit));
                    } else {

                        //Good to go
                        ArrayList<TheTripLegs> arrayTripLegs = trips.get(position).getTripLegs();
                        try {
                            // The go arrival is the last go leg's arrival date plus its to-time,
                            // read from the static go list in ReturnTripsReturn; that list must
                            // already hold the chosen go legs.
                            String dateTime = ReturnTripsReturn.tripLegsesGO.get(ReturnTripsReturn.tripLegsesGO.size() - 1).getArrivalDate()
                                    + ReturnTripsReturn.tripLegsesGO.get(ReturnTripsReturn.tripLegsesGO.size() - 1).getToTime();
                            // parseDateTime first builds an instant in the default time zone, and
                            // Joda raises IllegalInstantException when the local time does not
                            // exist in that zone; the return side parses straight to a
                            // LocalDateTime.
                            LocalDateTime goArrival = new LocalDateTime(dtf.parseDateTime(dateTime));
                            dateTime = arrayTripLegs.get(0).getDepartDate() + arrayTripLegs.get(0).getFromTime();
                            LocalDateTime returnDeparture = new LocalDateTime(dtf.parseLocalDateTime(dateTime));
                            // The comparison is strict, so a return that departs exactly when the
                            // go trip arrives is rejected.
                            if (returnDeparture.isAfter(goArrival)) {
                                Intent intent = new Intent(context, TicketDetails.class);
                                intent.putExtra("trip_go", ReturnTripsReturn.tripLegsesGO);
                                intent.putExtra("trip_return", arrayTripLegs);
                                context.startActivity(intent);
                            } else {

                                //User tries to return ticket before he goes
                                Utils.showSnackbar((Activity)context,
                                        context.getString(R.string.return_before_depart));
                            }
                        } catch (IllegalInstantException e) {
                            // Every parse or conversion failure shows the same date error; the
                            // cast requires the constructor's context to be an Activity.
                            Utils.showSnackbar((Activity)context,
                                    context.getString(R.string.parsing_date_error));
                        } catch (IllegalArgumentException | UnsupportedOperationException e) {
                            Utils.showSnackbar((Activity)context,
                                    context.getString(R.string.parsing_date_error));
                        }
                    }
                }
            }
        };
    }


    /**
     * Builds a new list of the return trips whose first leg departs after the last go leg arrives,
     * keeping their order. Example: a go arrival at 14:30 with returns at 14:00, 15:10 and 18:45
     * keeps the last two. goLegs must be non-empty and each return trip needs at least one leg.
     */
    private ArrayList<TheAvailableTrips2> filterReturnTripsByDateTime(ArrayList<TheAvailableTrips2> returnTrips,
                                                                               ArrayList<TheTripLegs> goLegs) {

        int lastLegIndex = goLegs.size() - 1;
        ArrayList<TheAvailableTrips2> filteredReturnTrips = new ArrayList<>();

        try {
            String dateTime = goLegs.get(lastLegIndex).getArrivalDate() + goLegs.get(lastLegIndex).getToTime();
            // If this parse fails, nothing has been collected and the caller gets an empty list.
            LocalDateTime goArrival = new LocalDateTime(dtf.parseDateTime(dateTime));
            for (TheAvailableTrips2 returnTrip : returnTrips) {
                if (new LocalDateTime(dtf.parseLocalDateTime(
                        returnTrip.getTripLegs().get(0).getDepartDate() +
                                returnTrip.getTripLegs().get(0).getFromTime())).isAfter(goArrival)) {
                    filteredReturnTrips.add(returnTrip);
                }
            }
        } catch (IllegalInstantException e) {
            // Failures are only logged, and the loop stops at the first return trip that cannot be
            // parsed, so the caller gets the trips kept before it.
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
        return filteredReturnTrips;
    }

    //True if any of the first five legs has kr_pos set
    private boolean doesSupportReservation(ArrayList<TheTripLegs> tripLegs) {

        // Each later index is guarded by legsCount, but index 0 is read unguarded, so the list
        // must not be empty. Example: kr_pos values 0, 0, 1 return true at the third check.
        int legsCount = tripLegs.size();

        if (tripLegs.get(0).getKr_pos() == 1) {
            return true;
        } else if (legsCount > 1 && tripLegs.get(1).getKr_pos() == 1) {
            return true;
        } else if (legsCount > 2 && tripLegs.get(2).getKr_pos() == 1) {
            return true;
        } else if (legsCount > 3 && tripLegs.get(3).getKr_pos() == 1) {
            return true;
        } else if (legsCount > 4 && tripLegs.get(4).getKr_pos() == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false as soon as one of the first five legs has both class availabilities equal to
     * the string "0"; any other value in either class, even a blank one, counts as available.
     * Example: legs (A "0", B "3") then (A "0", B "0") return false at the second leg.
     */
    private boolean hasAvailableSeats(ArrayList<TheTripLegs> tripLegs) {

        int legsCount = tripLegs.size();

        TheTripLegs leg1 = tripLegs.get(0);
        if (leg1.getAvailableA().equals("0") && leg1.getAvailableB().equals("0")) {
            return false;
        }
        if (legsCount > 1) {
            TheTripLegs leg2 = tripLegs.get(1);
            if (leg2.getAvailableA().equals("0") && leg2.getAvailableB().equals("0")) {
                return false;
            }
        }
        if (legsCount > 2) {
            TheTripLegs leg3 = tripLegs.get(2);
            if (leg3.getAvailableA().equals("0") && leg3.getAvailableB().equals("0")) {
                return false;
            }
        }
        if (legsCount > 3) {
            TheTripLegs leg4 = tripLegs.get(3);
            if (leg4.getAvailableA().equals("0") && leg4.getAvailableB().equals("0")) {
                return false;
            }
        }
        if (legsCount > 4) {
            TheTripLegs leg5 = tripLegs.get(4);
            if (leg5.getAvailableA().equals("0") && leg5.getAvailableB().equals("0")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every text in the row gets one colour and every arrow one drawable, both chosen by
     * isEnabled, so a disabled row is greyed as a whole. Slots beyond the leg count are not
     * written and keep a recycled holder's old text until setUpRels hides them.
     */
    private void setUpTextViews(Holder holder, int position, ArrayList<TheTripLegs> tripLegs,
                                boolean isEnabled) {

        int legMax = tripLegs.size();

        //Manage greying out alpha values and images
        int alphaValue = ContextCompat.getColor(context, isEnabled ? R.color.tundora_no_alpha :
                R.color.tundora_alpha);
        Drawable rightArrow = ContextCompat.getDrawable(context, isEnabled ? R.drawable.transfer_right :
                R.drawable.transfer_right_alpha);

        //Add greyish labels
        holder.departLabel.setTextColor(alphaValue);
        holder.arrivalLabel.setTextColor(alphaValue);
        holder.trainLabel.setTextColor(alphaValue);

        holder.arrow.setImageDrawable(rightArrow);
        holder.from1.setText(tripLegs.get(0).getFromTime());
        holder.from1.setTextColor(alphaValue);
        holder.to1.setText(tripLegs.get(0).getToTime());
        holder.to1.setTextColor(alphaValue);
        holder.train1.setText(tripLegs.get(0).getTrain());
        holder.train1.setTextColor(alphaValue);

        if (legMax > 1) {
            holder.arrow2.setImageDrawable(rightArrow);
            holder.from2.setText(tripLegs.get(1).getFromTime());
            holder.from2.setTextColor(alphaValue);
            holder.to2.setText(tripLegs.get(1).getToTime());
            holder.to2.setTextColor(alphaValue);
            holder.train2.setText(tripLegs.get(1).getTrain());
            holder.train2.setTextColor(alphaValue);
        }

        if (legMax > 2) {
            holder.arrow3.setImageDrawable(rightArrow);
            holder.from3.setText(tripLegs.get(2).getFromTime());
            holder.from3.setTextColor(alphaValue);
            holder.to3.setText(tripLegs.get(2).getToTime());
            holder.to3.setTextColor(alphaValue);
            holder.train3.setText(tripLegs.get(2).getTrain());
            holder.train3.setTextColor(alphaValue);
        }
        if (legMax > 3) {
            holder.arrow4.setImageDrawable(rightArrow);
            holder.from4.setText(tripLegs.get(3).getFromTime());
            holder.from4.setTextColor(alphaValue);
            holder.to4.setText(tripLegs.get(3).getToTime());
            holder.to4.setTextColor(alphaValue);
            holder.train4.setText(tripLegs.get(3).getTrain());
            holder.train4.setTextColor(alphaValue);
        }
        if (legMax > 4) {
            holder.arrow5.setImageDrawable(rightArrow);
            holder.from5.setText(tripLegs.get(4).getFromTime());
            holder.from5.setTextColor(alphaValue);
            holder.to5.setText(tripLegs.get(4).getToTime());
            holder.to5.setTextColor(alphaValue);
            holder.train5.setText(tripLegs.get(4).getTrain());
            holder.train5.setTextColor(alphaValue);
        }

        // Each class total comes from the same trip's legs, summed and rounded to two decimals
        // before formatting.
        holder.classA.setText(
                context.getString(R.string.cost_a).concat(" ").concat(
                        Utils.getFormattedPrice(
                                calculateSumA(trips.get(position).getTripLegs()), true)));
        holder.classA.setTextColor(alphaValue);

        holder.classB.setText(
                context.getString(R.string.cost_b).concat(" ").concat(
                        Utils.getFormattedPrice(
                                calculateSumB(trips.get(position).getTripLegs()), true)));
        holder.classB.setTextColor(alphaValue);

        // Shows the first leg's trip time, not a sum over all legs.
        holder.tripTime.setText(
                context.getString(R.string.trip_time).concat(" ").concat(
                        tripLegs.get(0).getTrip_time()));
        holder.tripTime.setTextColor(alphaValue);
    }

    /**
     * Adds the class B price of every leg, not only the first five, then rounds to two decimals to
     * absorb double error: three legs of 0.1 sum to 0.30000000000000004 and come back as 0.3.
     */
    private double calculateSumB(ArrayList<TheTripLegs> tripLegs) {
        double rowBSum = 0;
        for (TheTripLegs leg : tripLegs) {
            rowBSum += leg.getPriceB();
        }
        return Precision.round(rowBSum, 2);
    }

    /**
     * Works like calculateSumB but on class A prices; an empty list gives 0.
     */
    private double calculateSumA(ArrayList<TheTripLegs> tripLegs) {
        double rowASum = 0;
        for (TheTripLegs leg : tripLegs) {
            rowASum += leg.getPriceA();
        }
        return Precision.round(rowASum, 2);
    }

    /**
     * Shows slots 2 to 5 first, then hides those beyond relCount; slot 1 is never hidden. Example:
     * relCount 3 hides rel4 and rel5, while 0 or 5 and above leave all five visible.
     */
    private void setUpRels(int relCount, Holder holder) {
        holder.rel2.setVisibility(View.VISIBLE);
        holder.rel3.setVisibility(View.VISIBLE);
        holder.rel4.setVisibility(View.VISIBLE);
        holder.rel5.setVisibility(View.VISIBLE);

        if (relCount == 1) {
            holder.rel2.setVisibility(View.GONE);
            holder.rel3.setVisibility(View.GONE);
            holder.rel4.setVisibility(View.GONE);
            holder.rel5.setVisibility(View.GONE);
        } else if (relCount == 2) {
            holder.rel3.setVisibility(View.GONE);
            holder.rel4.setVisibility(View.GONE);
            holder.rel5.setVisibility(View.GONE);
        } else if (relCount == 3) {
            holder.rel4.setVisibility(View.GONE);
            holder.rel5.setVisibility(View.GONE);
        } else if (relCount == 4) {
            holder.rel5.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a modal dialog with a custom header and a body, removing the view's click listener
     * while it is open so repeated taps cannot stack dialogs. The dialog cannot be cancelled, so
     * OK is the only way to close it and restore onClickListener.
     */
    private void showReservationNotPossibleMessage(View view,
                                                   View.OnClickListener onClickListener,
                                                   String text,
                                                   String body) {

        view.setOnClickListener(null);

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setNegativeButton("OK", (dialog, which) -> {
                    view.setOnClickListener(onClickListener);
                    dialog.dismiss();
                }).create();
        View header = LayoutInflater.from(context).inflate(R.layout.dialog_header, null);
        TextView tv = header.findViewById(R.id.tv);
        tv.setText(text);
        alertDialog.setCustomTitle(header);
        alertDialog.setMessage(body);
        // getWindow is read after create(), when the dialog's window exists.
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Builds the alternative-channel text from the gkise and web flags of boc, for both flags,
     * gkise only, or web only. When neither flag is 1 the text stays empty and the generic
     * not-supported message replaces the formatted one.
     */
    private void ticketNotBookableOnMobile(BookableOnChannel boc) {

        String text = "";
        if (boc.getGkise() == 1 && boc.getWeb() == 1) {
            text = context.getString(R.string.reservation_supported_on_gkise) + " " +
                    context.getString(R.string.reservation_supported_on_either) + " " +
                    context.getString(R.string.reservation_supported_on_web);
        } else if (boc.getGkise() == 1 && boc.getWeb() == 0) {
            text = context.getString(R.string.reservation_supported_on_gkise);
        } else if (boc.getGkise() == 0 && boc.getWeb() == 1) {
            text = context.getString(R.string.reservation_supported_on_web);
        }

        //Show final message
        String message = text.isEmpty() ? context.getString(R.string.reservation_not_supported) :
                String.format(context.getString(R.string.reservation_not_supported_on_mobile), text);
        Utils.showToast(context, message);
    }
}
