/*
 * Shows one ticket from the user's account after fetching it from the server, and offers saving it
 * locally, exporting it as a .pkpass file, printing it, tracking its trip and adding it to the
 * calendar. onCreate reads the ticket id, card code and tab position from the intent and starts
 * the fetch. getTicket parses the reply into the shared ticket field. Then either fetchBinaries
 * loads the QR string before showTheTicket renders, or showTheTicket runs directly. The download
 * icon opens showPopup, and its actions read ticket, so they rely on getTicket having run first.
 * On API 23 and up, export goes through a document tree Uri that is kept in shared preferences
 * under "treeUri" and restored in onCreate.
 */
package gr.peldero.passenger.Account;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import dmax.dialog.SpotsDialog;

import gr.peldero.passenger.Adapters.PrintTicketAdapter;
import gr.peldero.passenger.Asyncs.GET;
import gr.peldero.passenger.CalendarEventActivity;
import gr.peldero.passenger.DatabaseNew;
import gr.peldero.passenger.MainActivity;
import gr.peldero.passenger.POJOS.TheAccountTickets;
import gr.peldero.passenger.POJOS.TheCalendarEvent;
import gr.peldero.passenger.POJOS.ThePrintedPassbook;
import gr.peldero.passenger.POJOS.TheTickets;
import gr.peldero.passenger.QRBitmap;
import gr.peldero.passenger.R;
import gr.peldero.passenger.TrackTrip;
import gr.peldero.passenger.Utils;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowAccountTicket extends AppCompatActivity {
    /**
     * id is the webticket id from the intent, which getTicket compares against each server ticket.
     * code is the card value sent with the fetch and used as the key for the passbook download.
     */
    private String id, code, serial;
    /**
     * Ticket chosen in getTicket. It stays null until the reply is parsed, and also when
     * parseTheTicket fails; showTheTicket and storeToDB check for that case.
     */
    private TheAccountTickets ticket;
    private DatabaseNew db;
    /**
     * Popup built by showPopup. fetchPassbook's onPostExecute dismisses it, and the passbook
     * download is started only from inside this popup.
     */
    PopupWindow pw = null;
    private AlertDialog passbook_dialog;
    private ConstraintLayout save_to_db;
    private SharedPreferences prefs;
    /**
     * Root of the user-chosen document tree where passbooks are written on API 23 and up. It is
     * set from preferences in onCreate or from the picker result in onActivityResult, and each use
     * checks that it is non-null and still exists.
     */
    private DocumentFile documentFile;
    /**
     * Request code for the tree picker started by askStorageSelection and matched in
     * onActivityResult.
     */
    public static final int ACTION_OPEN_DOCUMENT_TREE = 52;
    /**
     * Request code for the storage permission request, matched in onRequestPermissionsResult to go
     * on to the folder picker.
     */
    public static final int REQUEST_EXTERNAL_PERMISSION_CODE = 666;
    public static final String[] PERMISSIONS_EXTERNAL_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * dtf1 reads the departure date int as its decimal digits in yyyyMMdd form. dtf2 and dtf3
     * print the long form and the day/month form shown on the ticket.
     */
    private final DateTimeFormatter dtf1 = DateTimeFormat.forPattern("yyyyMMdd");
    private final DateTimeFormatter dtf2 = DateTimeFormat.forPattern("EEE dd MMMM yyyy");
    private final DateTimeFormatter dtf3 = DateTimeFormat.forPattern("dd/MM");
    /**
     * Tab the ticket was opened from, default 1. Tab 0 shows the download icon, tab 1 shows the
     * expired mark, and tab 2 skips the QR fetch and hides the QR view.
     */
    int tabPosition;

    //calendar stuff
    private ArrayList<TheAccountTickets> theAccountTickets;
    private int currentItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_ticket);
        // The ticket layout stays hidden until getTicket receives the server reply.
        findViewById(R.id.ticket_display_layout).setVisibility(View.GONE);
        id = getIntent().getStringExtra("id");
        code = getIntent().getStringExtra("code");
        serial = getIntent().getStringExtra("serial");
        tabPosition = getIntent().getIntExtra("position", 1);
        db = new DatabaseNew(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // On API 23 and up a previously chosen tree Uri is reopened. If it no longer resolves to
        // an existing folder, the stored value is removed so that later checks ask for a new
        // folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if the app has persisted access to the Uri
            String tree_uri = prefs.getString("treeUri", "");
            if (!tree_uri.equals("")) {
                documentFile = DocumentFile.fromTreeUri(this, Uri.parse(tree_uri));
                if (documentFile == null || !documentFile.exists()) {
                    //clear stored uri
                    prefs.edit().remove("treeUri").apply();
                }
            }
        }
        // Runs before the fetch, so the permission request or folder picker can appear while the
        // ticket loads.
        checkExternalStoragePermission(ShowAccountTicket.this);
        //Fetch ticket from server
        GET fetchTicket = new GET(ShowAccountTicket.this, 0, R.style.spots_dialog, getString(R.string.spots_get_ticket), true, true);
        // The reply body is passed straight to getTicket, which does all parsing and view setup.
        fetchTicket.gListener = (request, response) -> getTicket(response);
        // The query names this ticket and card with fetchAll=0, but getTicket still scans the
        // returned array for the matching webticket_id.
        fetchTicket.execute(MainActivity.MAIN_URL + "&c=b.tickets&op=fetch&ticket=" + id + "&card=" + code + "&fetchAll=0");
    }

    /**
     * Builds the download popup anchored under the download icon. The icon and label of each
     * action share one handler, so tapping either does the same thing.
     */
    private void showPopup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.popup, null);
        float density = getResources().getDisplayMetrics().density;
        pw = new PopupWindow(customView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        pw.setOutsideTouchable(true);
        ImageView calendar_icon;
        TextView calendar_label;
        pw.showAsDropDown(findViewById(R.id.download_im));
        // Passbook export needs write permission, and on API 23 and up also an existing chosen
        // folder. Without permission a toast is shown; with permission but no folder, the picker
        // dialog is offered instead of downloading. Below API 23 only the permission is checked,
        // because the file goes to external storage directly.
        customView.findViewById(R.id.passbook).setOnClickListener(view -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //check permission
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && documentFile != null && documentFile.exists()) {
                    fetchPassbook();
                } else {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getString(R.string.no_write_permissions), Toast.LENGTH_SHORT).show();
                    } else {
                        if (documentFile == null || !documentFile.exists()) {
                            askStorageSelection();
                        }
                    }
                }
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    fetchPassbook();
                } else {
                    Toast.makeText(this, getString(R.string.no_write_permissions), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Same checks and outcomes as the passbook label handler above.
        customView.findViewById(R.id.passbook_im).setOnClickListener(view -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //check permission
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && documentFile != null && documentFile.exists()) {
                    fetchPassbook();
                } else {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getString(R.string.no_write_permissions), Toast.LENGTH_SHORT).show();
                    } else {
                        if (documentFile == null || !documentFile.exists()) {
                            askStorageSelection();
                        }
                    }
                }
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    fetchPassbook();
                } else {
                    Toast.makeText(this, getString(R.string.no_write_permissions), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The popup is dismissed right away; showSaveMessage either shows a one-time info dialog
        // or stores the ticket.
        customView.findViewById(R.id.save_im).setOnClickListener(view -> {
            showSaveMessage();
            pw.dismiss();
        });
        customView.findViewById(R.id.save_lbl).setOnClickListener(view -> {
            showSaveMessage();
            pw.dismiss();
        });
        calendar_icon = customView.findViewById(R.id.calendar_icon);
        calendar_label = customView.findViewById(R.id.calendar_label);
        // onRemindMe may only request calendar permission, in which case the trip is added later
        // from onRequestPermissionsResult.
        calendar_icon.setOnClickListener(view -> {
            onRemindMe(view);
            pw.dismiss();
        });
        calendar_label.setOnClickListener(view -> {
            onRemindMe(view);
            pw.dismiss();
        });
        // ticket print image
        ImageView print_icon = customView.findViewById(R.id.print_icon);
        TextView print_label = customView.findViewById(R.id.print_label);
        // Wraps the current ticket as a single-item list and hands the visible ticket layout to
        // PrintTicketAdapter, which does the printing.
        print_icon.setOnClickListener(view -> {
            ArrayList<ThePrintedPassbook> print = new ArrayList<>();
            print.add(new ThePrintedPassbook(ticket.getDepart_date(), ticket.getWebticket_id(), ticket.getTreno()));
            PrintTicketAdapter printer = new PrintTicketAdapter(ShowAccountTicket.this, print, findViewById(R.id.ticket_display_layout));
            printer.printTicket();
        });
        print_label.setOnClickListener(view -> {
            ArrayList<ThePrintedPassbook> print = new ArrayList<>();
            print.add(new ThePrintedPassbook(ticket.getDepart_date(), ticket.getWebticket_id(), ticket.getTreno()));
            PrintTicketAdapter printer = new PrintTicketAdapter(ShowAccountTicket.this, print, findViewById(R.id.ticket_display_layout));
            printer.printTicket();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like back; every item, including home, is still passed to
        // the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the fetch reply. It also wires the toolbar, the download icon and the track and
     * store buttons, so those controls work only after the reply arrives. A status other than 1 or
     * a JSON error leaves ticket null and no ticket views filled in.
     */
    private void getTicket(String response) {
        findViewById(R.id.ticket_display_layout).setVisibility(View.VISIBLE);
        ImageView download_im = findViewById(R.id.download_im);
        // Only tab 0 offers the download popup.
        if (tabPosition != 0) {
            download_im.setVisibility(View.GONE);
        } else {
            download_im.setVisibility(View.VISIBLE);
        }
        download_im.setOnClickListener(view -> showPopup());
        Toolbar mToolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = mToolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.ticket);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.tract_trip).setOnClickListener(view -> onTrackTrip());
        save_to_db = findViewById(R.id.store_to_db);
        save_to_db.setOnClickListener(view -> storeToDB());
        String match = "";
        try {
            JSONObject object = new JSONObject(response);
            // Status 1 is the only reply handled; anything else leaves ticket and the calendar
            // list untouched.
            if (object.getInt("status") == 1) {
                JSONArray tickets = object.getJSONObject("data").getJSONArray("tickets");
                for (int i = 0; i < tickets.length(); i++) {
                    JSONObject ticket_obj = tickets.getJSONObject(i);
                    // id must be a decimal number here. A non-numeric id makes parseInt throw
                    // NumberFormatException, which the JSONException handler below does not catch.
                    int clicked_ticket_id = Integer.parseInt(id);
                    int server_ticket_id = ticket_obj.getInt("webticket_id");
                    // Each matching entry reassigns ticket and starts another render, so ticket
                    // ends up holding the last match.
                    if (clicked_ticket_id == server_ticket_id) {
                        match = String.valueOf(ticket_obj.getInt("webticket_id"));
                        ticket = parseTheTicket(ticket_obj);
                        //get qr binary
                        if (tabPosition != 2) {
                            fetchBinaries();
                        } else {
                            findViewById(R.id.qr).setVisibility(View.GONE);
                            showTheTicket();
                        }
                    }
                }
                // A second pass keeps only entries whose webticket_id equals match, so the list
                // stays empty when nothing matched and match is still "". currentItem takes the
                // position i in the full server array: a match at index 3 gives currentItem 3 even
                // if the list holds one item.
                theAccountTickets = new ArrayList<>();
                for (int i = 0; i < tickets.length(); i++) {
                    JSONObject ticket_obj = tickets.getJSONObject(i);
                    String object_ticket_id = String.valueOf(ticket_obj.getInt("webticket_id"));
                    if (match.equals(object_ticket_id)) {
                        theAccountTickets.add(parseTheTicket(ticket_obj));
                        if (id.equals(object_ticket_id)) {
                            currentItem = i;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps one server JSON entry to TheAccountTickets, keeping the server's field names. Any
     * missing or mistyped key aborts with a logged JSONException and returns null.
     */
    private TheAccountTickets parseTheTicket(JSONObject ticket_obj) {
        TheAccountTickets account_ticket = null;
        try {
            String batch_id = ticket_obj.getString("batch_id");
            String webticket_id = ticket_obj.getString("webticket_id");
            String entry_id = ticket_obj.getString("entry_id");
            String serial = ticket_obj.getString("serial");
            String code = ticket_obj.getString("check_code");
            double cost = ticket_obj.getDouble("kostos");
            String treno = ticket_obj.getString("treno");
            int ddro = ticket_obj.getInt("ddro");
            // The departure date comes from real_ddro; ddro is kept separately and is stored only
            // by storeToDB.
            int departure_date = ticket_obj.getInt("real_ddro");
            int arrival_date = ticket_obj.getInt("dafix");
            int ticket_class = ticket_obj.getInt("clas");
            // A null orde becomes -1 and a null seat becomes "-1". An order of -1 is the marker
            // that showTheTicket and storeToDB test to drop the order/seat part.
            int order = ticket_obj.isNull("orde") ? -1 : ticket_obj.getInt("orde");
            String seat = ticket_obj.isNull("seat") ? "-1" : ticket_obj.getString("seat");
            int ekpt_idx = ticket_obj.getInt("ekpt_idx");
            String issuing_user = ticket_obj.getString("issuing_user");
            double tanax = ticket_obj.getDouble("tanax");
            double tafix = ticket_obj.getDouble("tafix");
            String ekpt_label = ticket_obj.getString("ekpt_label");
            String sapo = ticket_obj.getString("sapo");
            String ews = ticket_obj.getString("sews");
            String skelos = ticket_obj.getString("skelos");
            String name = ticket_obj.getString("onoma");
            // with_return is 1 only when skelos is exactly "rtn", otherwise 0.
            int with_return = ticket_obj.getString("skelos").equals("rtn") ? 1 : 0;
            int status = ticket_obj.getInt("status");
            account_ticket = new TheAccountTickets(batch_id, webticket_id, entry_id, serial, issuing_user, code, treno, departure_date, ddro, arrival_date,
                    sapo, ews, with_return, ticket_class, order, seat, cost, skelos, ekpt_idx, ekpt_label, tanax, tafix, name, status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return account_ticket;
    }

    /**
     * Fills every ticket view from ticket and does nothing while ticket is null. When called from
     * fetchBinaries, the QR is drawn from the fetched string; on tab 2 the QR view is already
     * hidden.
     */
    private void showTheTicket() {
        if (ticket != null) {
            String travelType = "";
            TextView tv = findViewById(R.id.from);
            // Only skelos "mtv" is labelled forward; any other value, "rtn" included, gets the
            // return label.
            if (ticket.getSkelos().equals("mtv")) {
                travelType = getString(R.string.forward);
            } else {
                travelType = getString(R.string.return_);
            }
            String clas = "";
            // Class 1 is shown as Α and any other class as Β (Greek letters), followed by the
            // order and seat. For example, class 1 with order 5 and seat "23" gives "Α5/23", while
            // order -1 gives just "Α".
            if (ticket.getOrder() != -1) {
                clas = "".concat(ticket.getClas() != 1 ? "Β" : "Α").concat(String.valueOf(ticket.getOrder())).concat("/").concat(ticket.getSeat());
            } else {
                clas = "".concat(ticket.getClas() != 1 ? "Β" : "Α");
            }
            // A Greek locale resolves the sapo and ews codes with getFullStationName, and any
            // other language uses getFullENName. The short views always show the raw codes.
            if (Locale.getDefault().getLanguage().equals("el")) {
                tv.setText(Utils.getFullStationName(this, ticket.getSapo()));
                tv = findViewById(R.id.to);
                tv.setText(Utils.getFullStationName(this, ticket.getEws()));
            } else {
                tv.setText(Utils.getFullENName(this, ticket.getSapo()));
                tv = findViewById(R.id.to);
                tv.setText(Utils.getFullENName(this, ticket.getEws()));
            }
            tv = findViewById(R.id.from_short);
            tv.setText(ticket.getSapo());
            tv = findViewById(R.id.to_short);
            tv.setText(ticket.getEws());
            tv = findViewById(R.id.name);
            tv.setText(ticket.getName());
            tv = findViewById(R.id.discount);
            tv.setText(ticket.getEkpt_label());
            tv = findViewById(R.id.travel_type);
            tv.setText(travelType);
            tv = findViewById(R.id.seat);
            tv.setText(clas);
            tv = findViewById(R.id.train);
            tv.setText(ticket.getTreno());
            int departDate = ticket.getDepart_date();
            // The int date is turned back into its decimal string and parsed as yyyyMMdd, so it
            // must hold exactly that form or parseLocalDate throws.
            LocalDate date = dtf1.parseLocalDate(String.valueOf(departDate));
            setUpLogo(date);
            tv = findViewById(R.id.date_full);
            tv.setText(dtf2.print(date));
            tv = findViewById(R.id.date_short);
            tv.setText(dtf3.print(date));
            tv = findViewById(R.id.from_time);
            // tanax is formatted by Utils.getFormattedTime and wrapped in parentheses.
            tv.setText("(".concat(Utils.getFormattedTime(ticket.getTanax())).concat(")"));
            tv = findViewById(R.id.webticket_id);
            // Shown as the webticket id and the check code separated by a slash.
            tv.setText(String.valueOf(ticket.getWebticket_id()).concat("/").concat(String.valueOf(ticket.getCode())));
            ImageView qr = findViewById(R.id.qr);
            Bitmap icon = QRBitmap.createQR(ticket.getBinary());
            qr.setImageBitmap(icon);
            ImageView expired = findViewById(R.id.expired);
            // Tab 1 marks the ticket expired; other tabs hide the mark.
            if (tabPosition == 1) {
                expired.setVisibility(View.VISIBLE);
            } else {
                expired.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the Christmas logo for every December day, since the day is always at least 1, and for
     * January days 1 to 7: January 7 gets it and January 8 does not. In both branches a Greek
     * locale picks the Greek variant.
     */
    private void setUpLogo(LocalDate date) {
        ImageView logo = findViewById(R.id.logo);
        if ((date.getMonthOfYear() == 12 && date.getDayOfMonth() >= 1) ||
                (date.getMonthOfYear() == 1 && date.getDayOfMonth() < 8)) {
            if (Locale.getDefault().getLanguage().equals("el")) {
                logo.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.logo_christmas));
            } else {
                logo.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.logo_christmas_en));
            }
        } else {
            if (Locale.getDefault().getLanguage().equals("el")) {
                logo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.logo));
            } else {
                logo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.logo_en));
            }
        }
    }

    /**
     * Sends names from getFullStationName whatever the locale, plus the raw codes and treno, to
     * TrackTrip; ticket must already be set.
     */
    private void onTrackTrip() {
        Intent intent = new Intent(this,
                TrackTrip.class);
        intent.putExtra("from", Utils.getFullStationName(this, ticket.getSapo()));
        intent.putExtra("to", Utils.getFullStationName(this, ticket.getEws()));
        intent.putExtra("from_short", ticket.getSapo());
        intent.putExtra("to_short", ticket.getEws());
        intent.putExtra("train", ticket.getTreno());
        startActivity(intent);
    }

    /**
     * Downloads the ticket's passbook off the main thread while a non-cancelable progress dialog
     * is shown. onPostExecute then dismisses the dialog and the popup and shows a toast. Any
     * exception in the background step is only logged.
     */
    private void fetchPassbook() {
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    String lang;
                    // Only a Greek locale requests el; every other language requests en.
                    if (!Locale.getDefault().getLanguage().equals("el")) {
                        lang = "en";
                    } else {
                        lang = "el";
                    }
                    // The name joins the departure date, treno and webticket id with underscores;
                    // the saved file adds a "hellenictrain" prefix and a .pkpass extension.
                    String file_name = ticket.getDepart_date() + "_" + ticket.getTreno() + "_" + ticket.getWebticket_id();
                    URL url = new URL(MainActivity.MAIN_URL + "&c=passbook&op=get&webticket_id=" + ticket.getWebticket_id() + "&key=" + code + "&type=passbook&lang=" + lang);
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // download the file
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);
                    // Below API 23 the file is written straight into the external storage root
                    // with a 1 KB copy loop. Newer versions hand the stream to storeToDevice,
                    // which writes into the chosen tree and closes the input itself.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        // Output stream
                        OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/hellenictrain" + file_name + ".pkpass");
                        byte data[] = new byte[1024];

                        int count;
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        }

                        // flushing output
                        output.flush();

                        // closing streams
                        output.close();
                        input.close();
                    } else {
                        storeToDevice(input, file_name);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // The dialog is dismissed only while it is showing, since it may already be gone.
                if (passbook_dialog != null && passbook_dialog.isShowing()) {
                    passbook_dialog.dismiss();
                }
                pw.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Utils.showToast(ShowAccountTicket.this, getString(R.string.passbook_saved_selected));
                } else {
                    Utils.showToast(ShowAccountTicket.this, getString(R.string.passbook_saved) + " " + Environment.getExternalStorageDirectory().getAbsolutePath());
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Non-cancelable, so the user cannot dismiss the dialog while the download runs.
                passbook_dialog = new SpotsDialog(ShowAccountTicket.this, getString(R.string.fetch_passbook), R.style.spots_dialog);
                passbook_dialog.setCancelable(false);
                passbook_dialog.show();
            }
        }.execute();
    }

    /**
     * Creates a pkpass file in the chosen tree and copies the whole stream into it with
     * IOUtils.copy; both streams are closed in finally even when the copy fails. Without an
     * existing tree, file stays null, and the NullPointerException from file.getUri() is caught
     * and logged, so nothing is written.
     */
    private void storeToDevice(InputStream input, String file_name) {
        DocumentFile file = null;
        if (documentFile != null && documentFile.exists()) {
            file = documentFile.createFile("application/vnd.apple.pkpass", "hellenictrain" + file_name + ".pkpass");
        }
        OutputStream output = null;
        try {
            output = getContentResolver().openOutputStream(file.getUri());
            IOUtils.copy(input, output);
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
        }
    }

    /**
     * Saves the ticket into the local database keyed by its serial, or adds a missing QR string to
     * a ticket already saved. A toast reports which case happened, and a null ticket gives the
     * error toast.
     */
    private void storeToDB() {
        if (db == null) {
            db = new DatabaseNew(this);
        }
        if (ticket != null) {
            boolean exists = db.isTicketDownloaded(Integer.parseInt(ticket.getSerial()));
            String binary = ticket.getBinary();
            // has_binary starts true, so an empty or null binary never triggers addBinary. Only a
            // non-empty binary makes the database check whether the stored copy already has one.
            boolean has_binary = true;
            if (binary != null && !binary.isEmpty()) {
                has_binary = db.TicketHasBinary(Integer.parseInt(ticket.getSerial()));
            }
            if (exists) {
                if (!has_binary) {
                    db.addBinary(binary, Integer.parseInt(ticket.getSerial()));
                }
                Utils.showToast(ShowAccountTicket.this, getString(R.string.ticket_already_downloaded));
            } else {
                // A ticket without an order is stored as "-", unlike showTheTicket, which still
                // shows the class letter.
                String clas = "-";
                if (ticket.getOrder() != -1) {
                    clas = "".concat(ticket.getClas() != 1 ? "Β" : "Α").concat(String.valueOf(ticket.getOrder())).concat("/").concat(ticket.getSeat());
                }
                // Serial and check code are stored as ints, so both must parse as decimal numbers.
                // Dates and times are stored as strings.
                db.downloadTicket(new TheTickets(ticket.getBatchID(), ticket.getWebticket_id(), ticket.getIssuingUser(), ticket.getName(), clas, ticket.getSapo(), ticket.getEws(), String.valueOf(ticket.getDdro()),
                        String.valueOf(ticket.getDepart_date()), String.valueOf(ticket.getArrival_date()), String.valueOf(ticket.getTanax()), String.valueOf(ticket.getTafix()),
                        ticket.getTreno(), ticket.getWith_return(), Integer.parseInt(ticket.getSerial()), ticket.getEkpt_idx(), ticket.getEkpt_label(), Integer.parseInt(ticket.getCode()), ticket.getCost(), ticket.getBinary()));
                Utils.showToast(ShowAccountTicket.this, getString(R.string.ticket_downloaded));
            }
        } else {
            Utils.showToast(ShowAccountTicket.this, getString(R.string.ticket_download_error));
        }
    }

    /**
     * Requests the ticket's QR string, then stores the reply in ticket and renders it. ticket must
     * be set before this runs, because both the URL and the callback read it.
     */
    private void fetchBinaries() {
        GET fetchBinary = new GET(ShowAccountTicket.this, 0, R.style.spots_dialog, getString(R.string.spots_wait), false, true);
        fetchBinary.gListener = (request, response) -> {
            ticket.setBinary(response);
            showTheTicket();
        };
        fetchBinary.execute(MainActivity.MAIN_URL + "&c=passbook&op=get&webticket_id=" + ticket.getWebticket_id() + "&key=" + ticket.getCode() + "&type=string");
    }

    /**
     * Checks if the app has permission to read and write device storage
     * <p>
     * If the app does not has permission then the user will be prompted to grant permissions
     *
     * @param activity
     */
    public void checkExternalStoragePermission(Activity activity) {
        // Check if we have read and write permission
        int readPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Counts as granted only when both read and write are granted.
        boolean all_granted = readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED;
        // On API 23 and up, a full grant leads on to the folder picker when no valid tree is
        // stored. Below 23, only a missing grant triggers a request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!all_granted) {
                requestPermissions(PERMISSIONS_EXTERNAL_STORAGE, REQUEST_EXTERNAL_PERMISSION_CODE);
            } else {
                if (documentFile == null || !documentFile.exists()) {
                    askStorageSelection();
                }
            }
        } else {
            if (!all_granted) {
                requestPermissions(PERMISSIONS_EXTERNAL_STORAGE, REQUEST_EXTERNAL_PERMISSION_CODE);
            }
        }
    }

    /**
     * Handle the result of the OPEN_DOCUMENT_TREE intent
     * This is Android Marshmallow specific code.
     *
     * @param requestCode
     * @param resultCode
     * @param resultData
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == ACTION_OPEN_DOCUMENT_TREE) {
                // Check if we have already set the uri and if it exists
                if (documentFile == null || !documentFile.exists()) {
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            // Stored under "treeUri" so onCreate can reopen the same folder on
                            // later launches, and takePersistableUriPermission keeps read and
                            // write access across restarts. A null result intent ends in a logged
                            // NullPointerException with nothing saved.
                            Uri treeUri = resultData.getData();
                            documentFile = DocumentFile.fromTreeUri(this, treeUri);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("treeUri", treeUri.toString());
                            editor.apply();
                            // Grant permissions
                            grantUriPermission(getPackageName(), treeUri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            // Keep the access across restarts
                            getContentResolver().takePersistableUriPermission(treeUri,
                                    (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle the result for the storage and calendar permission requests
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only grantResults[0] is checked. For the storage request that is the read permission,
        // the first entry of PERMISSIONS_EXTERNAL_STORAGE; for the calendar request it is
        // READ_CALENDAR.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == REQUEST_EXTERNAL_PERMISSION_CODE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // A storage grant leads to the folder picker; a calendar grant adds the trip
                    // right away.
                    askStorageSelection();
                }
            } else if (requestCode == Utils.PERMISSION_READ_WRITE_CALENDAR) {
                addTripToCalendar();
            }
        }
    }

    /**
     * Shows a non-cancelable dialog whose only button opens the system folder picker, and the
     * result returns to onActivityResult under ACTION_OPEN_DOCUMENT_TREE. Nothing happens if a
     * valid tree already exists.
     */
    private void askStorageSelection() {
        if (documentFile == null || !documentFile.exists()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ShowAccountTicket.this);
            builder.setPositiveButton(getString(R.string.storage_selection_positive_button),
                    (dialogInterface, i) -> {
                        //Open the storage selection popup
                        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), ACTION_OPEN_DOCUMENT_TREE);
                    });
            AlertDialog alert = builder.create();
            View title = LayoutInflater.from(this).inflate(R.layout.dialog_header, null);
            TextView info = title.findViewById(R.id.tv);
            info.setText(getString(R.string.storage_selection_header));
            alert.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
            alert.setCustomTitle(title);
            alert.setCancelable(false);
            alert.setMessage(getString(R.string.storage_selection_body));
            alert.show();
        }
    }

    private void showSaveMessage() {
        // The first save shows an info dialog and stores only after OK. The flag is written as
        // soon as the dialog opens, so later saves store directly.
        if (!prefs.getBoolean("has_shown_ticket_info", false)) {
            showDismissDialog(getString(R.string.info), getString(R.string.info_account_tickets));
            prefs.edit().putBoolean("has_shown_ticket_info", true).apply();
        } else {
            storeToDB();
        }
    }

    /**
     * Info dialog that stores the ticket once the user confirms it
     */
    private void showDismissDialog(String title, String message) {
        // A failure while building or showing the dialog is caught and logged, and in that case
        // the ticket is not stored.
        try {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ShowAccountTicket.this).setPositiveButton(getString(R.string.ok), (dialog, which) -> storeToDB());
            androidx.appcompat.app.AlertDialog alert = builder.create();
            alert.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
            View dialog_title = LayoutInflater.from(ShowAccountTicket.this).inflate(R.layout.dialog_header, null);
            TextView info = dialog_title.findViewById(R.id.tv);
            info.setText(title);
            alert.setCustomTitle(dialog_title);
            alert.setCancelable(false);
            alert.setMessage(message);
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //calendar stuff
    public void onRemindMe(View view) {
        // With both calendar permissions granted, the trip is added directly. Otherwise both are
        // requested and onRequestPermissionsResult continues with addTripToCalendar.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)) {
            addTripToCalendar();
        } else {
            ActivityCompat.requestPermissions(ShowAccountTicket.this, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, Utils.PERMISSION_READ_WRITE_CALENDAR);
        }
    }

    /**
     * Converts the matched tickets into calendar events and passes them in a bundle to
     * CalendarEventActivity. CLEAR_TOP closes any activities above an existing instance of it in
     * the task.
     */
    private void addTripToCalendar() {
        ArrayList<TheCalendarEvent> theCalendarEvents = convertToCalendarEvent(theAccountTickets);
        int size = theCalendarEvents.size();
        Intent i = new Intent(getApplicationContext(), CalendarEventActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle args = new Bundle();
        args.putParcelableArrayList("theCalendarEvents", theCalendarEvents);
        // currentItem is reduced modulo the event count to fit the list: index 3 with one event
        // gives 0. With no events it is passed unchanged, which avoids a modulo by zero.
        args.putInt("currentItem", size > 0 ? (currentItem % size) : currentItem);
        i.putExtra("calendarEventsBundle", args);
        startActivity(i);
    }

    /**
     * Keeps input order and drops any ticket whose departure date and tanax match an event already
     * added. For example, two tickets with the same departure date and tanax produce one event.
     */
    private ArrayList<TheCalendarEvent> convertToCalendarEvent(ArrayList<TheAccountTickets> theTickets) {
        ArrayList<TheCalendarEvent> theCalendarEvents = new ArrayList<>();
        for (TheAccountTickets tickets : theTickets) {
            if (!isDuplicateEvent(theCalendarEvents, tickets)) {
                theCalendarEvents.add(new TheCalendarEvent(
                        tickets.getDepart_date(),
                        tickets.getArrival_date(),
                        tickets.getSapo(),
                        tickets.getTanax(),
                        tickets.getTafix()
                ));
            }
        }
        return theCalendarEvents;
    }

    private boolean isDuplicateEvent(ArrayList<TheCalendarEvent> theCalendarEvents, TheAccountTickets tickets) {
        // Linear scan over the events built so far; the first one matching both departure date and
        // tanax marks the ticket as a duplicate.
        for (TheCalendarEvent calendar : theCalendarEvents) {
            if (calendar.getDepartureDate() == tickets.getDepart_date() && calendar.getDepartureTime() == tickets.getTanax()) {
                return true;
            }
        }
        return false;
    }
}
