/*
 * Profile screen fragment that shows the signed-in user held in the static MainActivity.user:
 * name, mail, points, a Gravatar avatar and, for members, a loyalty card image. Each button either
 * opens another activity or sends a server request through GET, whose gListener callback parses
 * the JSON reply and shows a dialog or opens a results screen. Any callback whose reply
 * Utils.updateSessionStatus flags as expired goes through performTheLogout(true), which clears
 * cookies and the user and swaps in MainFR. Saving the card runs in a fixed chain: permission
 * check, folder pick on M and later, onActivityResult storing the folder, then an
 * ATFetchLoyaltyCard COPY run. The documentFile field and the "cardTreeUri" preference carry the
 * chosen folder between these steps and across launches.
 */
package gr.peldero.passenger.Account;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import fr.tkeunebr.gravatar.Gravatar;

import gr.peldero.passenger.Asyncs.ATFetchLoyaltyCard;
import gr.peldero.passenger.Asyncs.GET;
import gr.peldero.passenger.Fragments.MainFR;
import gr.peldero.passenger.LoginScreen;
import gr.peldero.passenger.MainActivity;
import gr.peldero.passenger.OKHTTP.CookieJar;
import gr.peldero.passenger.POJOS.MyTickets;
import gr.peldero.passenger.POJOS.TheCoupons;
import gr.peldero.passenger.R;
import gr.peldero.passenger.Utils;
import gr.peldero.passenger.enums.FileHandling;
import gr.peldero.passenger.utils.StorageManager;
import gr.peldero.passenger.utils.TimeManager;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowUserFR extends Fragment implements View.OnClickListener{
	View v;
    ViewGroup container;
	private CircleImageView gravatar;
	private TextView loyaltyCardLabel;
	private ImageView loyaltyCard;
    /**
     * Ticket departure dates arrive as dd/MM/yyyy (dtf2) and are reprinted for display as short
     * weekday, day and short month (dtf); dtf3 reads 24-hour times such as "14:05".
     */
    private final DateTimeFormatter dtf = DateTimeFormat.forPattern("EE dd MMM");
    private final DateTimeFormatter dtf2 = DateTimeFormat.forPattern("dd/MM/yyyy");
    private final DateTimeFormatter dtf3 = DateTimeFormat.forPattern("HH:mm");
    /**
     * Request code for the folder picker; savePathToCard acts only on results carrying this code.
     */
    public static final int ACTION_OPEN_DOCUMENT_TREE = 10;
    /**
     * Request code for the storage permission request, matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_EXTERNAL_PERMISSION_CODE = 777;
    Button loyaltyCardDownload;

    Toolbar toolbar;
    TextView toolbarTitle;

    TextView name_tv, mail_tv, valid_points_tv, total_points_tv;
    ImageView logout, edit;
    LinearLayout promos_layout;

    /**
     * Folder the user picked for saving the card, shared by the permission check, folder selection
     * and card fetch; null until one is picked or restored from the "cardTreeUri" preference.
     */
    private DocumentFile documentFile;

	@Override
	public void onResume() {
		// Reads MainActivity.user again on every resume, so values changed while another screen
		// was on top are shown on return. If user is null after a logout, the resulting exception
		// is only printed.
		super.onResume();
        try{
            name_tv.setText(MainActivity.user.getName().concat(" ").concat(MainActivity.user.getLast_name()));
            mail_tv.setText(MainActivity.user.getMail());
            valid_points_tv.setText(getString(R.string.valid_points).concat(" ").concat(String.valueOf(MainActivity.user.getValid_points())));
            total_points_tv.setText(getString(R.string.total_points).concat(" ").concat(String.valueOf(MainActivity.user.getTotal_points())));
        }catch (Exception e){
            e.printStackTrace();
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field for later use; the inflate call below passes false so the layout is not
        // attached to it twice.
        this.container = container;

		v = inflater.inflate(R.layout.show_user2, container, false);

        gravatar = v.findViewById(R.id.profile_image);
        // Avatar loading starts before the other views are looked up; any failure leaves the
        // default image in place instead of aborting the screen.
        try{
            loadGravatar();
        }catch (Exception e){
            e.printStackTrace();
        }

        // Toolbar belongs to the hosting activity, not to this fragment's layout, so it is found
        // through getActivity().
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);

        toolbarTitle.setText(getString(R.string.my_profile));

        valid_points_tv = v.findViewById(R.id.valid_points_tv);
        total_points_tv = v.findViewById(R.id.total_points_tv);

        name_tv = v.findViewById(R.id.name_tv);
        mail_tv = v.findViewById(R.id.mail_tv);
		loyaltyCard = v.findViewById(R.id.loyaltyCard);
		loyaltyCardLabel = v.findViewById(R.id.loyaltyCardLabel);

        promos_layout = v.findViewById(R.id.linearLayout3);
        // Must run after promos_layout is assigned, because showHidePromos sets its visibility.
        showHidePromos();
        ((MainActivity) getActivity()).showHidePromosBadge();

        promo_button = v.findViewById(R.id.mypromos_button);
        check_button = v.findViewById(R.id.check_button);
        mycoupons_button = v.findViewById(R.id.mycoupons_button);
        mytickets_button = v.findViewById(R.id.mytickets_button);
        mypoints_button = v.findViewById(R.id.mypoints_button);
        logout = v.findViewById(R.id.log_out_btn);
        edit = v.findViewById(R.id.edit);
        loyaltyCardDownload = v.findViewById(R.id.loyaltyCardDownload);

        // All buttons share this fragment as their listener; onClick tells them apart by view id.
        promo_button.setOnClickListener(this);
        check_button.setOnClickListener(this);
        mycoupons_button.setOnClickListener(this);
        mytickets_button.setOnClickListener(this);
        mypoints_button.setOnClickListener(this);
        logout.setOnClickListener(this);
        edit.setOnClickListener(this);
        loyaltyCardDownload.setOnClickListener(this);

        // Shows the pending member notice, if any, each time the view is created.
        presentInfoFragment2User();

        // Only members (non-empty member id) have a loyalty card, so non-members never trigger a
        // card request.
        if (!MainActivity.user.getMemberId().isEmpty()){
            fetchCard();
        }

		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		// Every activity result is handed on; savePathToCard itself filters for the folder picker
		// request code.
		savePathToCard(requestCode, resultData);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_EXTERNAL_PERMISSION_CODE){
			// Only the first grant result is read, which is the read permission because it is
			// listed first in the request.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				// On M and later a folder must still be chosen before saving; below M the card is
				// copied straight away without a folder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					askStorageSelection();
				} else {
					fetchCard(FileHandling.COPY, true);
				}
			} else {
				// Utils.showToast is tried first; if it throws a NullPointerException a plain
				// Toast on getContext() is shown instead.
				try {
					Utils.showToast(getActivity(), getString(R.string.no_store_permissions));
				} catch (NullPointerException e) {
					Toast.makeText(getContext(), getString(R.string.no_store_permissions), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Checks if user has promos and either displays them or hides them (when there are none)
	 */
	public void showHidePromos() {
		// A null user or an empty promo list both hide the promo section.
		if (MainActivity.user != null && MainActivity.user.getPromos().size() != 0) {
			promos_layout.setVisibility(View.VISIBLE);
		} else {
			promos_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Assigned in onCreateView and compared by id in onClick.
	 */
	ConstraintLayout promo_button, check_button, mycoupons_button, mytickets_button, mypoints_button;
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == logout.getId()) {
            // The logout request's reply is ignored: whatever the server answers, the local logout
            // runs with expired set to false, so no session-expired dialog appears.
            GET logout = new GET(getActivity(), 0, R.style.spots_dialog, getString(R.string.spots_logout), true, true);
            logout.gListener = (type, result) -> performTheLogout(false);
            logout.execute(MainActivity.MAIN_URL + "&c=b.access&op=logout");

        } else if (id == check_button.getId()) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            final EditText coupon_number_et = new EditText(getContext());
            coupon_number_et.setLayoutParams(params);
            coupon_number_et.setHint(getString(R.string.coupon_number));
			// Restricts typing to the ten digits, so the length test below counts digits only.
			coupon_number_et.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

            AlertDialog check = new AlertDialog.Builder(getContext())
                    .setPositiveButton(getString(R.string.check), (dialog, which) -> {
                        // An empty field closes the dialog silently; only exactly 18 digits are
                        // sent to the server, anything else shows an invalid-coupon toast.
                        if(!coupon_number_et.getText().toString().isEmpty()){
                            if (coupon_number_et.getText().toString().length() == 18) {
                                GET checkCoupon = new GET(getActivity(), 0, R.style.spots_dialog, getString(R.string.spots_check_coupon), true, true);
                                checkCoupon.gListener = (type, result) -> parseCheckCouponResponse(result);
                                checkCoupon.execute(MainActivity.MAIN_URL + "&c=b.vouchers&op=check&vouchers=" + coupon_number_et.getText().toString());
                            } else {
                                Utils.showToast(getActivity(), getString(R.string.invalid_coupon));
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                    .create();
            View message = LayoutInflater.from(getContext()).inflate(R.layout.dialog_header, null);
            TextView theMsg = message.findViewById(R.id.tv);
            theMsg.setText(getString(R.string.check_coupon_cap));
            check.setCustomTitle(message);
            check.setView(coupon_number_et);
            // The dialog must be created before its window attributes exist, so the animation is
            // set after create() and before show().
            check.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
            check.show();

        } else if (id == mycoupons_button.getId()) {
            fetchCoupons();

        } else if (id == mytickets_button.getId()) {
            fetchTickets();

        } else if (id == mypoints_button.getId()) {
			// Conversion asks for confirmation first, since the server call turns all valid points
			// into one voucher.
			AlertDialog check2 = new AlertDialog.Builder(getContext())
					.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
						GET convertPoints = new GET(getActivity(), 0, R.style.spots_dialog, getString(R.string.spots_converting_to_coupon), true, true);
						convertPoints.gListener = (type, result) -> parseMerge(result);
						convertPoints.execute(MainActivity.MAIN_URL + "&c=b.customers&op=consume_all_points_to_voucher");
					})
					.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.dismiss())
					.create();
			View message2 = LayoutInflater.from(getContext()).inflate(R.layout.dialog_header, null);
			TextView theMsg2 = message2.findViewById(R.id.tv);
			theMsg2.setText(getString(R.string.transform_points_header));
			check2.setCustomTitle(message2);
			check2.setMessage(getString(R.string.convert_points_msg));
			check2.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
			check2.show();
        } else if (id == edit.getId()) {
            // Edits are made in ProfileSettings; onResume refreshes the shown name and mail when
            // this screen returns.
            Intent k = new Intent(getActivity(), ProfileSettings.class);
            k.putExtra("animateTransition", false);
            startActivity(k);

        } else if (id == promo_button.getId()) {
            startActivity(new Intent(getActivity(), Promos.class));
        } else if (id == loyaltyCardDownload.getId()){
			// Starts the card save chain: restore folder, check permissions, then pick a folder or
			// copy.
			checkExternalStoragePermission();
		}
    }

    private void parseCheckCouponResponse(String response){
        // When the session is reported as expired the reply is not parsed at all.
        if (Utils.updateSessionStatus(response)) {
            performTheLogout(true);
            return;
        }
        try {
            JSONObject main = new JSONObject(response);
            String coupon_number, amount, valid_until, is_used, described;
            int status = main.getInt("status");
            // Any status other than 1 ends the method without showing a dialog.
            if (status == 1) {
                // The reply's data object is keyed by coupon number; only its first key is read,
                // so one coupon is handled per request.
                String coupon_number_default = main.getJSONObject("data").keys().next().toString();
                JSONObject obj = main.getJSONObject("data").getJSONObject(coupon_number_default);
                boolean coupon_exists = obj.getBoolean("exists");
                if(coupon_exists){
                    coupon_number = obj.getString("pretty") == null ? "-" : obj.getString("pretty");
                    amount = obj.getString("amount") == null ? "-" : obj.getString("amount") + Currency.getInstance("EUR").getSymbol();
                    is_used = obj.getString("is_used").equals("0") ? getString(R.string.no) : getString(R.string.yes);
                    // Builds month/year from two fields with "20" prefixed to the year; for
                    // example month "05" and year "27" give "05/2027".
                    valid_until = obj.getString("month") + "/20" + obj.getString("year");
                    // The server sends the text "null" for an unnamed owner, which is shown as
                    // "-".
                    described = obj.getString("onoma").equals("null") ? "-" : obj.getString("onoma");

                    AlertDialog check = new AlertDialog.Builder(getContext())
                            .setPositiveButton("OK", (dialog, which) -> {
                            })
                            .create();
                    View message = LayoutInflater.from(getContext()).inflate(R.layout.dialog_header, null);
                    TextView theMsg = message.findViewById(R.id.tv);
                    theMsg.setText(getString(R.string.check_coupon_cap));
                    check.setCustomTitle(message);

                    View info = LayoutInflater.from(getContext()).inflate(R.layout.valid_coupon, null);

                    TextView coupon_number_tv = info.findViewById(R.id.coupon_number);
                    coupon_number_tv.setText(coupon_number);

                    TextView amount_tv = info.findViewById(R.id.amount);
                    amount_tv.setText(amount);

                    TextView is_used_tv = info.findViewById(R.id.is_used);
                    is_used_tv.setText(is_used);

                    TextView valid_until_tv = info.findViewById(R.id.valid_until);
                    valid_until_tv.setText(valid_until);

                    TextView issued_tv = info.findViewById(R.id.date_issued);
                    // The reply carries no issue date here, so the field always shows "-".
                    issued_tv.setText("-");

                    TextView described_tv = info.findViewById(R.id.owner);
                    described_tv.setText(described);

                    check.setView(info);
                    check.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
                    // Both result dialogs are non-cancelable, so they close only through their OK
                    // button.
                    check.setCancelable(false);
                    check.show();
                }else{
                    AlertDialog check = new AlertDialog.Builder(getContext())
                            .setPositiveButton("OK", (dialog, which) -> {
                            })
                            .create();
                    View message = LayoutInflater.from(getContext()).inflate(R.layout.dialog_header, null);
                    TextView theMsg = message.findViewById(R.id.tv);
                    theMsg.setText(getString(R.string.check_coupon_cap));
                    check.setCustomTitle(message);
                    // Names the queried number by the key the server echoed, not by the text typed
                    // into the field.
                    check.setMessage(getString(R.string.non_existent_voucher) + " " + coupon_number_default);
                    check.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
                    check.setCancelable(false);
                    check.show();
                }
            }
        } catch (NullPointerException | JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseMerge(String results) {
        if (Utils.updateSessionStatus(results)) {
            performTheLogout(true);
            return;
        }
        try {
            JSONObject main = new JSONObject(results);
            int status = main.getInt("status");
            // Status 1 with this message code means there were no points to convert. Any other
            // reply goes to the else branch and must contain data.voucher; if it does not, the
            // JSONException routes to the failure dialog below.
            if(status == 1 && main.getString("messageCODE").equals("msg_no_points_zero_voucher")){
                AlertDialog check2 = new AlertDialog.Builder(getContext())
                        .setNegativeButton(getString(R.string.dismiss),(dialog, which) -> {
                        })
                        .create();
                View message2 = LayoutInflater.from(getContext()).inflate(R.layout.dialog_header, null);
                TextView theMsg2 = message2.findViewById(R.id.tv);
                theMsg2.setText(getString(R.string.transform_points_header));
                check2.setCustomTitle(message2);
                check2.setMessage(getString(R.string.no_points));
                check2.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
                check2.setCancelable(false);
                check2.show();
            }else {
                // Voucher id and amount are read before any local state changes, so a malformed
                // reply leaves the shown points untouched.
                String voucherId = main.getJSONObject("data").getJSONObject("voucher").getString("id");
                String voucherAmount = main.getJSONObject("data").getJSONObject("voucher").getString("amount");
                MainActivity.user.setValid_points(0); // all valid points went into the voucher
                valid_points_tv.setText(getString(R.string.valid_points).concat(" 0"));

                AlertDialog check2 = new AlertDialog.Builder(getContext())
                        .setNegativeButton(getString(R.string.dismiss),(dialog, which) -> {
                        })
                        .create();
                View message2 = LayoutInflater.from(getContext()).inflate(R.layout.dialog_header, null);
                TextView theMsg2 = message2.findViewById(R.id.tv);
                theMsg2.setText(getString(R.string.transform_points_header));
                check2.setCustomTitle(message2);
                // Message reads as: first text, voucher id, second text, then the amount followed
                // by the euro symbol.
                check2.setMessage(getString(R.string.convert_points1) + " " + voucherId + " " + getString(R.string.convert_points2) + " " + voucherAmount + Currency.getInstance("EUR").getSymbol());
                check2.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
                check2.setCancelable(false);
                check2.show();
            }
        } catch (JSONException e) {
			// Parse failures are shown to the user as a failed conversion rather than passing
			// silently.
			e.printStackTrace();
            AlertDialog check2 = new AlertDialog.Builder(getContext())
                    .setNegativeButton(getString(R.string.dismiss),(dialog, which) -> {
                    })
                    .create();
            View message2 = LayoutInflater.from(getContext()).inflate(R.layout.dialog_header, null);
            TextView theMsg2 = message2.findViewById(R.id.tv);
            theMsg2.setText(getString(R.string.transform_points_header));
            check2.setCustomTitle(message2);
            check2.setMessage(getString(R.string.transform_points_failed));
            check2.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
            check2.setCancelable(false);
            check2.show();
        }
    }

    private void loadGravatar(){
        // Builds an https Gravatar address from the login mail held in LoginScreen.the_mail.
        Gravatar gravatarRetriever = new Gravatar.Builder().ssl().build();
        final String gravatar_str = gravatarRetriever.with(LoginScreen.the_mail).build();
        // Picasso's get() loads synchronously, so the download runs in doInBackground and the
        // image is set in onPostExecute on the main thread.
        new AsyncTask<Void, Void, Bitmap>(){
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap btmp = null;
                try {
                    btmp = Picasso.get().load(gravatar_str).get();
                } catch (Exception e){
                    e.printStackTrace();
                }
                return btmp;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if (bitmap == null){
                    Bitmap defPic;
                    try{
                        // getResources() throws IllegalStateException once the fragment is
                        // detached; the activity's resources are tried next, and if there is no
                        // activity either, the image is set to null.
                        defPic = BitmapFactory.decodeResource(getResources(), R.drawable.ic_account_circle_white_48dp);
                    } catch (IllegalStateException e){
                        try{
                            defPic = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_account_circle_white_48dp);
                        } catch (NullPointerException npe){
                            defPic = null;
                        }
                    }
                    gravatar.setImageBitmap(defPic);
                } else {
                    gravatar.setImageBitmap(bitmap);
                }
            }
        }.execute();
    }

	private void fetchCoupons() {
		// With no connection the utility shows its message and nothing is requested.
		if(!Utils.checkInternetConnectivity(getActivity(), getString(R.string.failed_connect), getString(R.string.no_network_connection))){
			return;
		}
		GET coupons = new GET(getActivity(), 0, R.style.spots_dialog, getString(R.string.spots_get_coupons), true, true);
		coupons.gListener = (type, result) -> {
			if (Utils.updateSessionStatus(result)) {
				performTheLogout(true);
			} else {
                // CouponsParser turns the reply into the list that ShowMyCoupons receives as the
                // "coupons" extra.
                ArrayList<TheCoupons> theCoupons = CouponsParser.parseCoupons(result);
                Intent k = new Intent(getContext(), ShowMyCoupons.class);
                k.putExtra("coupons", theCoupons);
                startActivity(k);
            }
		};
		coupons.execute(MainActivity.MAIN_URL + "&c=b.customers&op=list_vouchers");
	}

    private void fetchTickets() {
        if(!Utils.checkInternetConnectivity(getActivity(), getString(R.string.failed_connect), getString(R.string.no_network_connection))){
            return;
        }
        GET tickets = new GET(getActivity(), 0, R.style.spots_dialog, getString(R.string.spots_get_tickets), true, true);
        tickets.gListener = (type, result) -> {
            if (Utils.updateSessionStatus(result)) {
                performTheLogout(true);
            } else {
                ArrayList<MyTickets> theTickets = parseTheTickets(result);
                Intent k = new Intent(getContext(), ShowMyTickets.class);
                k.putExtra("the_tickets", theTickets);
                startActivity(k);
            }
        };
        // Asks for the member's active purchases across all channels; parseTheTickets reads the
        // "etickets" array of the reply.
        tickets.execute(MainActivity.MAIN_URL + "&c=b.customers.new&op=list_purchases&getAllChanels=1&getMemberPurchases=1&filter=active");
    }

    /**
     * Builds one MyTickets per entry in data.etickets. Any exception ends the loop, so the list
     * holds only the entries parsed before the failing one, and is empty if the top level cannot
     * be read.
     */
    private ArrayList<MyTickets> parseTheTickets(String result) {
        ArrayList<MyTickets> tickets = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(result);
            JSONArray array=json.getJSONObject("data").getJSONArray("etickets");
            for(int i=0; i<array.length(); i++) {
                String theID = array.getJSONObject(i).getString("id");
                String theSerial = array.getJSONObject(i).getString("serial");
                String theCode = array.getJSONObject(i).getString("code");
                String theCost = array.getJSONObject(i).getString("kostos");
                String theTrain = array.getJSONObject(i).getString("treno");
                // Date is parsed with dd/MM/yyyy and reprinted with the short weekday pattern for
                // display.
                LocalDate tDepDate = dtf2.parseLocalDate(array.getJSONObject(i).getString("dbrd"));
                String tDepDate_formatted = dtf.print(tDepDate);
                String theFrom = array.getJSONObject(i).getString("apo");
                String theTo = array.getJSONObject(i).getString("ews");
                String theOnoma = array.getJSONObject(i).getString("onoma");
                double theTpo = array.getJSONObject(i).getDouble("tapo");
                double theTews = array.getJSONObject(i).getDouble("tews");
                int theStatus = array.getJSONObject(i).getInt("status");
                String thePoints = array.getJSONObject(i).getString("points");
                // A leg marked "rtn" becomes isReturn 1; every other value gives 0.
                int isReturn = array.getJSONObject(i).getString("skelos").equals("rtn") ? 1 : 0;
                String theChannelId;
                // A JSON null channel becomes an empty string instead of the text "null" that
                // getString would return.
                if(array.getJSONObject(i).isNull("chanel")){
                    theChannelId = "";
                }else{
                    theChannelId = array.getJSONObject(i).getString("chanel");
                }
                String apo_f, ews_f;
                // Greek locale gets full station names from getFullStationName; every other
                // language uses the English names.
                if (Locale.getDefault().getLanguage().equals("el")) {
                    apo_f = Utils.getFullStationName(getActivity(), theFrom);
                    ews_f = Utils.getFullStationName(getActivity(), theTo);
                } else {
                    apo_f = Utils.getFullENName(getActivity(), theFrom);
                    ews_f = Utils.getFullENName(getActivity(), theTo);
                }

                tickets.add(new MyTickets(theID, theSerial, theCode, theTrain, tDepDate_formatted, apo_f, ews_f, theOnoma, theStatus, theCost, thePoints, isReturn, theTpo, theTews, theChannelId));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return tickets;
    }

    /**
     * Returns 1 when the date lies after today, or is today with a time still ahead; returns 0 for
     * past dates and for today at or before the current time. The time text passes through
     * Utils.getFormattedTime and must then match HH:mm.
     */
    private int getIsUsable(String dateToVerifyStr, String timeToVerifyStr) {
        LocalDate dateToVerify = dtf2.parseLocalDate(dateToVerifyStr);
        LocalTime timeToVerify = new LocalTime(dtf3.parseLocalTime(Utils.getFormattedTime(timeToVerifyStr)));

        if(dateToVerify.isBefore(LocalDate.now())){
            return 0;
        }else if(dateToVerify.isAfter(LocalDate.now())){
            return 1;
        }else{
            if(timeToVerify.isAfter(LocalTime.now())){
                return 1;
            }else{
                return 0;
            }
        }
    }

    /**
     * Local logout: clears cookies, drops the static user, resets the login label, hides the
     * promos badge and replaces this fragment with MainFR. Any exception, for example when the
     * fragment is already detached, is only printed.
     */
    private void performTheLogout(boolean expired) {
        try{
            CookieJar.clearCookies();
            // Clearing the user here is what late callbacks such as handleFetchedCard test for
            // before touching the views.
            MainActivity.user = null;
            TextView loginLbl = getActivity().findViewById(R.id.login_label);
            loginLbl.setText(getString(R.string.login));
            ImageView promosBadge = getActivity().findViewById(R.id.promos_badge);
            promosBadge.setVisibility(View.GONE);

            FragmentManager fm = ((AppCompatActivity)getContext()).getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.frame_layout, new MainFR());
            ft.commit();

            // Only the session-expired path shows a dialog; the explicit logout from the button
            // passes false.
            if(expired){
                Utils.showDismissDialog(getActivity(), getString(R.string.app_name), getString(R.string.session_expired));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void presentInfoFragment2User() {
        String notice;
        // Greek locale shows the Greek notice; all others show the English one. An empty notice
        // means nothing is pending.
        if (Locale.getDefault().getLanguage().equals("el")) {
            notice = Utils.noticeMemberGr;
        } else {
            notice = Utils.noticeMemberEn;
        }

        if (notice.isEmpty()) return;

        LayoutInflater inflater = LayoutInflater.from((AppCompatActivity)getContext());
        View infoPopUpMessage = inflater.inflate(R.layout.notification_popup_message, null);

        WebView webView = infoPopUpMessage.findViewById(R.id.noticePopUpWebView);
        TextView positiveBtn = infoPopUpMessage.findViewById(R.id.noticePopUpPositive);

        View popUpInfoMsgHeader = inflater.inflate(R.layout.dialog_header, null);
        TextView headerText = popUpInfoMsgHeader.findViewById(R.id.tv);
        headerText.setText(getString(R.string.notification_important_popup_message_header));

        // A plain WebViewClient keeps link navigation inside this WebView; the notice is rendered
        // from the HTML string itself.
        webView.setWebViewClient(new WebViewClient());
        webView.loadDataWithBaseURL("", notice, "text/html", "UTF-8", "");
        AlertDialog infoPopUpMessageDialog = new AlertDialog.Builder((AppCompatActivity)getContext()).create();
        infoPopUpMessageDialog.setCustomTitle(popUpInfoMsgHeader);
        infoPopUpMessageDialog.setView(infoPopUpMessage);
        // Not cancelable, so the positive button inside the custom view is the only way to close
        // it.
        infoPopUpMessageDialog.setCancelable(false);
        infoPopUpMessageDialog.show();
        positiveBtn.setOnClickListener(v ->{
            // Clearing both language versions keeps the notice from showing again on later visits
            // during this process.
            Utils.noticeMemberGr = "";
            Utils.noticeMemberEn = "";
            infoPopUpMessageDialog.dismiss();
        });


		// Clears the stored info-shown flags
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = settings.edit();
		// The other three flags are removed only when "scanner_info_showed" exists; without it
		// nothing is changed.
		if (settings.contains("scanner_info_showed")) {
			editor.remove("scanner_info_showed");
			if (settings.contains("intro_info_showed")) editor.remove("intro_info_showed");
			if (settings.contains("pin_info_showed")) editor.remove("pin_info_showed");
			if (settings.contains("calendar_info_showed")) editor.remove("calendar_info_showed");
			editor.apply();
		}
    }

	private void checkExternalStoragePermission() {
		// On M and later a folder saved by an earlier run is restored, and the preference is
		// dropped if that folder no longer exists, so the next check asks for a new one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			String uriString = defaultPrefs.getString("cardTreeUri", "");
			if (!uriString.equals("")) {
				documentFile = DocumentFile.fromTreeUri(getContext(), Uri.parse(uriString));
				if (documentFile == null || !documentFile.exists()) {
					defaultPrefs.edit().remove("cardTreeUri").apply();
				}
			}
		}
		// Continues with the permission check whether or not a folder was restored.
		checkExternalStoragePermission(getActivity());
	}

	/**
	 * Checks both read and write storage permissions, requests them if missing,
	 * otherwise saves the card or asks for a storage location.
	 *
	 * @param activity activity which will get used as context
	 */
	public void checkExternalStoragePermission(Activity activity) {
		// Both permissions are requested together and both must be granted before saving.
		String[] permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

		boolean readGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		boolean writeGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		boolean storagePermissionGranted = readGranted && writeGranted;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!storagePermissionGranted) {
				requestPermissions(permissions, REQUEST_EXTERNAL_PERMISSION_CODE);
			} else {
				// With permissions granted, a missing or vanished folder leads to the picker,
				// otherwise the card is copied into the existing folder.
				if (documentFile == null || !documentFile.exists()) {
					askStorageSelection();
				} else {
					fetchCard(FileHandling.COPY, true);
				}
			}
		} else {
			// Below M there is no folder step; once permissions are granted the card is copied
			// with documentFile as it stands.
			if (!storagePermissionGranted) {
				requestPermissions(permissions, REQUEST_EXTERNAL_PERMISSION_CODE);
			} else {
				fetchCard(FileHandling.COPY, true);
			}
		}
	}

	/**
	 * Display path for opening the screen. When TimeManager says the card is due, or no stored
	 * bitmap exists for the member id, it is downloaded; otherwise the stored image is shown
	 * without a request.
	 */
	private void fetchCard() {
		if (TimeManager.getInstance().shouldFetchCard(getContext(), MainActivity.user.getMemberId(), MainActivity.user.getMemberValidUntil())) {
			fetchCard(FileHandling.DOWNLOAD, false);
		} else {
			Bitmap myBitmap = StorageManager.getInstance().getBitmap(getContext(), String.valueOf(MainActivity.user.getMemberId()));
			if (myBitmap != null) {
				loyaltyCard.setImageBitmap(myBitmap);
				loyaltyCardLabel.setVisibility(View.VISIBLE);
				loyaltyCard.setVisibility(View.VISIBLE);
				loyaltyCardDownload.setVisibility(View.VISIBLE);
			} else {
				fetchCard(FileHandling.DOWNLOAD, false);
			}
		}
	}

	private void fetchCard(final FileHandling fileHandling, boolean clicked) {
		// The same task serves both modes: DOWNLOAD fetches the image for display, COPY saves it
		// into the chosen folder; clicked is true only for the user-started save.
		ATFetchLoyaltyCard cardAction = new ATFetchLoyaltyCard(getActivity(), fileHandling, R.style.spots_dialog, documentFile, getString(R.string.spots_wait), String.valueOf(MainActivity.user.getMemberId()), clicked);
		// The callback is tied to the mode requested here, so handleFetchedCard knows which branch
		// to take.
		cardAction.iFetchFile = (result, bitmap) -> handleFetchedCard(fileHandling, result, bitmap);
		cardAction.execute("&c=b.customers.new&op=get_loyalty_card&ht_card_id=" + MainActivity.user.getMemberId());
	}

	private void handleFetchedCard(FileHandling fileHandling, boolean result, Bitmap bitmap) {
		// A copy only reports its outcome with a toast; the shown card is left as is.
		if (fileHandling == FileHandling.COPY) {
			if (result) {
				Utils.showToast(getActivity(), getString(R.string.card_saved));
			} else {
				Utils.showToast(getActivity(), getString(R.string.card_not_saved));
			}
		} else {
			if (!isAdded() || MainActivity.user == null) return; // the profile was left or logged out meanwhile
			if (result && bitmap != null) {
				loyaltyCard.setImageBitmap(bitmap);
				loyaltyCardLabel.setVisibility(View.VISIBLE);
				loyaltyCard.setVisibility(View.VISIBLE);
				loyaltyCardDownload.setVisibility(View.VISIBLE);

				// Stores the time of this successful download so TimeManager can decide when the
				// next fetch is due.
				TimeManager.getInstance().storeDateTime(getContext(), MainActivity.user.getMemberId(), MainActivity.user.getMemberValidUntil());
			} else {
				// A failed download or missing bitmap hides the card, its label and the save
				// button together.
				loyaltyCardLabel.setVisibility(View.GONE);
				loyaltyCard.setVisibility(View.GONE);
				loyaltyCardDownload.setVisibility(View.GONE);
			}
		}

	}

	private void savePathToCard(int requestCode, Intent resultData) {
		// Only picker results on M and later are handled; any other request code is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestCode == ACTION_OPEN_DOCUMENT_TREE) {
			// A folder that is already set and present is kept, and the new pick is ignored.
			if (documentFile == null || !documentFile.exists()){
				try {
					// A cancelled picker delivers a null Intent; the NullPointerException that
					// follows is caught and nothing is saved.
					Uri uri = resultData.getData();
					documentFile = DocumentFile.fromTreeUri(getContext(), uri);

					SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
					SharedPreferences.Editor editor = defaultPrefs.edit();
					// Saving the tree URI lets checkExternalStoragePermission restore the folder
					// on later visits.
					editor.putString("cardTreeUri", uri.toString());
					editor.apply();

					getActivity().grantUriPermission(getActivity().getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					// Taking a persistable grant keeps read and write access to the folder after
					// restarts, which the stored URI depends on.
					getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					// With the folder now set, the copy starts at once instead of requiring
					// another tap.
					fetchCard(FileHandling.COPY, true);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void askStorageSelection(){
		// Does nothing when a usable folder is already set.
		if (documentFile == null || !documentFile.exists()) {
			android.app.AlertDialog.Builder storageSelectionDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
			storageSelectionDialogBuilder.setPositiveButton(getString(R.string.storage_selection_positive_button), (dialog, which) -> {
				// The picker result comes back through onActivityResult with this request code and
				// is handled by savePathToCard.
				startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), ACTION_OPEN_DOCUMENT_TREE);
			});
			android.app.AlertDialog storageSelectionDialog = storageSelectionDialogBuilder.create();
			View message = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_header, null);
			TextView theMsg = message.findViewById(R.id.tv);
			theMsg.setText(getString(R.string.storage_selection_header));
			// Window attributes exist only after create(), so the animation is set on the created
			// dialog.
			storageSelectionDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
			storageSelectionDialog.setCustomTitle(message);
			// The dialog has only a positive button and cannot be cancelled, so the user can close
			// it only by opening the folder picker.
			storageSelectionDialog.setCancelable(false);
			storageSelectionDialog.setMessage(getString(R.string.storage_selection_body));
			storageSelectionDialog.show();
		}
	}
}
