/*
 * Hosts the app shell: a navigation drawer and toolbar around one frame layout whose content is
 * swapped by fragment replace transactions. On creation it prepares the local database, version
 * label and logo, and finalizes leftover tickets. It then fetches the node list through an
 * asynchronous GET whose callback parses it into a static list and, for request type 0, opens the
 * bookings fragment; otherwise the main fragment is shown and both notice checks start. Drawer
 * items, the header logo, the footer and the main-screen buttons all route into loadFragment or
 * into camera and location permission checks. The static user and loadBookingFR are read here, but
 * loadBookingFR is only ever cleared here, so setting it to true must happen elsewhere before
 * launch.
 */
package gr.peldero.passenger;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;

import gr.peldero.passenger.Account.RegisterLoginFR;
import gr.peldero.passenger.Account.ShowUserFR;
import gr.peldero.passenger.Asyncs.GET;
import gr.peldero.passenger.Fragments.AboutFR;
import gr.peldero.passenger.Fragments.AmeaFR;
import gr.peldero.passenger.Fragments.BookingsFR;
import gr.peldero.passenger.Fragments.MainFR;
import gr.peldero.passenger.Fragments.MapsFR;
import gr.peldero.passenger.Fragments.MyLocalTicketsFR;
import gr.peldero.passenger.Fragments.SuburbanFR;
import gr.peldero.passenger.Fragments.WebViewFR;
import gr.peldero.passenger.POJOS.TheNodes;
import gr.peldero.passenger.POJOS.TheUser;
import gr.peldero.passenger.enums.ConsentType;
import gr.peldero.passenger.scanner.ScannerActivity;
import gr.peldero.passenger.scanner.TicketScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for three sources: drawer menu items, clicks on the header logo and footer,
 * and the completion callback of each GET fetch.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener,
                                                               GET.GETListener {
    AppBarLayout appBarLayout;
    FragmentManager fragmentManager;
    /**
     * Reassigned on every loadFragment call; a transaction is committed once and never reused.
     */
    FragmentTransaction ft;
    DrawerLayout drawer;
    Toolbar toolbar;
    NavigationView navigationView;
    ImageView homeIM, promosBadge;
    LinearLayout footer;
    TextView loginLabel;
    FrameLayout fl;
    SharedPreferences prefs;
    private String locale;
    DatabaseNew db;

    /**
     * Null means no logged-in user; it decides the drawer label, the footer target and whether the
     * promos badge shows.
     */
    public static TheUser user;
    /**
     * Request codes keep camera and location permission results apart in
     * onRequestPermissionsResult; CAMERA_REQUEST_CODE matches the scanner result in
     * onActivityResult.
     */
    private static final int CAMERA_PERMISSION = 17;
    private static final int ACCESS_FINE_LOCATION_PERMISSION = 1978;
    private static final int CAMERA_REQUEST_CODE = 9;
    /**
     * loadNodes appends its query string to whatever this holds at call time.
     */
    public static String MAIN_URL = "";
    /**
     * One-shot flag: onCreate reads it and clears it on both branches, so it affects only the next
     * creation.
     */
    public static boolean loadBookingFR;
    public static final int MIN_NUM_TICKETS_FOR_RATE = 10;
    public static final int MIN_NUM_LOGINS_FOR_RATE = 3;

    /**
     * Passed to both the Greek and English notice checks; it returns until both texts are
     * non-empty. The popup's positive button clears both texts, so later calls return early.
     */
    private final TermsHandler.IRetrieveNotice iRetrieveNotice = () -> {
        if (Utils.noticeEn.isEmpty() || Utils.noticeGr.isEmpty())
            return;
        presentInfoFragment2User();
    };

    @Override
    protected void onResume() {
        super.onResume();
        if (user != null)
        {
            TextView label = findViewById(R.id.login_label);
            label.setText("");
            label.setText(user.getName().concat(" ").concat(user.getLast_name()));
        }
        showHidePromosBadge();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fade animations for the transition into this activity.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_main);
        locale = Locale.getDefault().getLanguage();
        db = new DatabaseNew(this.getApplicationContext());
        db.getWritableDatabase();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        new CopyKeys(this.getApplicationContext()).copyDataBase(); // copy the keys database
        setUpVersionLabel();

        loginLabel = findViewById(R.id.login_label);
        footer = findViewById(R.id.nav_footer);
        footer.setOnClickListener(this);
        fl = findViewById(R.id.frame_layout);
        toolbar = findViewById(R.id.toolbar);
        promosBadge = findViewById(R.id.promos_badge);
        // Hidden here; onResume runs showHidePromosBadge after onCreate and decides the real
        // visibility.
        promosBadge.setVisibility((View.GONE));

        setSupportActionBar(toolbar);

        if (user == null)
            loginLabel.setText(getString(R.string.login));
        else
            loginLabel.setText(user.getName().concat(" ").concat(user.getLast_name()));

        appBarLayout = findViewById(R.id.appbar);
        drawer = findViewById(R.id.drawer_layout);
        // Subclasses the toggle only to move the content as the drawer slides; the open and closed
        // overrides just call super.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            /**
             * Called when a drawer has settled in a completely open state.
             * The drawer is interactive at this point.
             *
             * @param drawerView The drawer view that was opened.
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            /**
             * Called when a drawer has settled in a completely closed state.
             *
             * @param drawerView Drawer view that is closed.
             */
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            /**
             * Called when a drawer's position changes.
             *
             * @param drawerView The child view that was moved
             * @param slideOffset The new offset of this drawer within its range, from 0-1
             */
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // The content follows the drawer edge: with a 300 px drawer at offset 0.5 the
                // frame and app bar move 150 px right, and at 1.0 they sit fully beside it.
                // navigationView is assigned below, before any slide can happen.
                float moveFactor = (navigationView.getWidth() * slideOffset);
                fl.setX(moveFactor);
                appBarLayout.setX(moveFactor);
            }
        };
        drawer.addDrawerListener(toggle);
        // Matches the toolbar's drawer icon to the drawer's current open or closed state.
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list keeps the menu icons in their own colors.
        navigationView.setItemIconTintList(null);
        homeIM = navigationView.getHeaderView(0).findViewById(R.id.header_im);
        homeIM.setOnClickListener(this);
        setUpLogo();

        ShimmerFrameLayout shimmer = findViewById(R.id.shimmer_footer);
        shimmer.setDuration(1300);
        shimmer.setRepeatDelay(700);
        shimmer.startShimmerAnimation();

        // Runs before any fragment is shown or the node fetch completes.
        new FinalizeTickets(this).finalizeNonClearedTickets();

        // Type 0 makes the fetch callback open BookingsFR. Type 1 only stores the nodes while
        // MainFR is shown at once. The notice checks run only on this second path.
        if (loadBookingFR) {
            loadBookingFR = false;
            loadNodes(0);
        } else{
            loadBookingFR = false;
            Utils.USE_PROMO = false;
            loadNodes(1);
            final TermsHandler termsHandler = new TermsHandler(this);
            termsHandler.checkGreekVersions(iRetrieveNotice);
            termsHandler.checkENVersions(iRetrieveNotice);

            //load up the first available Fragment
            loadFragment(new MainFR());
        }
    }

    /**
     * Visible only for a logged-in user with at least one promo; no user or an empty promo list
     * hides it.
     */
    public void showHidePromosBadge() {
        if (user != null && user.getPromos().size() > 0)
            promosBadge.setVisibility(View.VISIBLE);
        else
            promosBadge.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise it clears the static user and finishes, so
        // the next start shows the login label.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else {
            user = null;
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this, hasNodes returns false until a later fetch stores nodes again.
        depNodes = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();
        // The chosen action runs after this delay while the drawer starts closing at once below.
        // The map item waits 500 ms and every other item waits 300 ms. Ids not matched below only
        // close the drawer.
        final int delay = id == R.id.maps ? 500 : 300;

        new Handler().postDelayed(() -> {
            if (id == R.id.reservation) {
                loadNodes(0);

            } else if (id == R.id.ticket_scan) {
                // Scanning starts only when the connectivity check returns true; the scan header
                // and offline message are handed to that check.
                if (Utils.checkInternetConnectivity(MainActivity.this, getString(R.string.scan_header), getString(R.string.scan_no_net_message)))
                    scanTicket();

            } else if (id == R.id.maps) {
                // The map fragment is loaded after the permission check, whether permission is
                // already held or requested.
                checkLocationPermission();

            } else if (id == R.id.tickets) {
                loadFragment(new MyLocalTicketsFR());

            } else if (id == R.id.privacy) {
                if (Utils.checkInternetConnectivity(MainActivity.this, getString(R.string.consent_no_connection_header), getString(R.string.consent_no_connection_message)))
                    openPdf(item);

            }
        }, delay);

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(new Intent(this, ScannerActivity.class), CAMERA_REQUEST_CODE);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // After a denial, no rationale means the user asked not to be asked again. The
                    // settings dialog then only informs, while the other dialog offers to request
                    // the permission again.
                    if (!shouldShowRequestPermissionRationale(permissions[0]))
                        showPermissionSettingsDialog();
                    else
                        showPermissionDialog();
                } else {
                    showPermissionDialog();
                }
            }

        } else if (requestCode == ACCESS_FINE_LOCATION_PERMISSION) {
            // The map opens either way; the flag tells it whether fine location was granted, and
            // an empty result counts as not granted.
            loadFragment(MapsFR.newInstance(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanner returns its text in the SCAN_RESULT extra. Constructing TicketScanner is the
        // whole handling, and the instance is not kept. A cancel and any other result each get
        // their own dialog.
        if (requestCode == CAMERA_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                new TicketScanner(this, contents);
            } else if (resultCode == RESULT_CANCELED)
                Utils.showDismissDialog(this, getString(R.string.scan_header), getString(R.string.scan_cancel_message));
            else
                Utils.showDismissDialog(this, getString(R.string.scan_header), getString(R.string.scan_error_message));
        }
    }

    /**
     * Passes url and title to the fragment as arguments. It uses plain commit, unlike the
     * single-argument overload, so it must run while the activity state is not yet saved.
     */
    private void loadFragment(Fragment fragment, String cleanUrl, String header) {
        Bundle args = new Bundle();
        args.putString("url", cleanUrl);
        args.putString("title", header);

        fragmentManager = getSupportFragmentManager();
        ft = fragmentManager.beginTransaction();

        fragment.setArguments(args);
        ft.replace(R.id.frame_layout, fragment);
        ft.commit();
    }

    /**
     * Uses commitAllowingStateLoss so it can be called from asynchronous callbacks such as
     * getListener after state is saved. Any exception is printed and swallowed, leaving the
     * current fragment in place.
     */
    private void loadFragment(Fragment fragment) {
        try {
            fragmentManager = getSupportFragmentManager();
            ft = fragmentManager.beginTransaction();

            ft.replace(R.id.frame_layout, fragment);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the Greek notice when the device language is "el" and the English one otherwise, and
     * returns if that text is empty.
     */
    private void presentInfoFragment2User() {
        final String locale = Locale.getDefault().getLanguage();
        final String myHtml = locale.equals("el") ? Utils.noticeGr : Utils.noticeEn;
        if (myHtml.isEmpty())
            return;

        final LayoutInflater inflater = LayoutInflater.from(this);
        final View v = inflater.inflate(R.layout.notification_popup_message, null);
        final WebView webView = v.findViewById(R.id.noticePopUpWebView);
        final TextView positive = v.findViewById(R.id.noticePopUpPositive);
        final View vTitle = inflater.inflate(R.layout.dialog_header, null);
        final TextView title = vTitle.findViewById(R.id.tv);

        title.setText(getString(R.string.notification_popup_message_header));
        webView.setWebViewClient(new WebViewClient());
        webView.loadDataWithBaseURL("", myHtml, "text/html", "UTF-8", "");

        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCustomTitle(vTitle);
        dialog.setView(v);
        // Not cancelable, so only the positive button closes it, and that button clears both
        // notice texts.
        dialog.setCancelable(false);
        dialog.show();

        positive.setOnClickListener(v1 -> {
            Utils.noticeGr = "";
            Utils.noticeEn = "";
            dialog.dismiss();
        });

        SharedPreferences.Editor editor = prefs.edit();
        // Runs only when scanner_info_showed is stored: it and whichever of the other three keys
        // exist are removed in a single apply. Without scanner_info_showed nothing is removed,
        // even if the other keys exist.
        if (prefs.contains("scanner_info_showed")) {
            editor.remove("scanner_info_showed");

            if (prefs.contains("intro_info_showed"))
                editor.remove("intro_info_showed");

            if (prefs.contains("pin_info_showed"))
                editor.remove("pin_info_showed");

            if (prefs.contains("calendar_info_showed"))
                editor.remove("calendar_info_showed");

            editor.apply();
        }
    }

    @Override
    public void onClick(View v) {
        // The header logo returns to MainFR. The footer opens login or the profile depending on
        // user. The drawer closes for every click.
        final int id = v.getId();

        if (id == homeIM.getId())
            loadFragment(new MainFR());

        else if (id == footer.getId()){
            //un-check any menu item of navigation view
            final int size = navigationView.getMenu().size();
            // The footer's targets have no menu entry, so every item is unchecked to avoid leaving
            // a stale highlight.
            for (int i=0;i<size;i++)
                navigationView.getMenu().getItem(i).setChecked(false);
            if (user == null)
                loadFragment(new RegisterLoginFR());
            else
                loadFragment(new ShowUserFR());
        }
        drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * The type is handed to GET and echoed back to getListener. Type 0 opens bookings after
     * storing the nodes, and any other value only stores them.
     */
    void loadNodes(int type) {
        GET get = new GET(this, type, R.style.spots_dialog, getString(R.string.spots_get_stations), true, true);
        get.gListener = this;
        get.execute(MAIN_URL + "&c=m.data&op=getDiktyo");
    }

    /**
     * Filled by storeNodes from each fetch and nulled in onDestroy.
     */
    public static ArrayList<TheNodes> depNodes;
    public static ArrayList<TheNodes> subDepNodes;

    @Override
    public void getListener(int type, String result) {
        storeNodes(result);
        if (type == 0)
            loadFragment(new BookingsFR());
    }

    /**
     * Parses the response into depNodes and writes it to the database when the table is empty or
     * DB_UPDATED is false. Setting the flag skips the write on later fetches in the same process:
     * the first run fills and sets it, and a second call finds both conditions false. Bad JSON
     * shows a dialog and leaves depNodes as it was.
     */
    private void storeNodes(String result) {
        try {
            depNodes = ParseJSON.getNodes(new JSONObject(result));
            if (!(db.areNodesFilled()) || !Utils.DB_UPDATED){
                db.fillNodes(depNodes);
                Utils.DB_UPDATED = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showDismissDialog(this, getString(R.string.failed_connect), getString(R.string.no_nodes));
        }
    }

    /**
     * False when the list is null or empty.
     */
    public static boolean hasNodes() {
        return depNodes != null && depNodes.size() > 0;
    }

    /**
     * Takes a View so it can serve as a click handler; the view itself is ignored.
     */
    public void issueTicketFromMain(View view) {
        loadNodes(0);
    }

    /**
     * Dispatches on the clicked view's id; an id not listed does nothing. Only the website button
     * uses the argument overload, passing the URL and title strings.
     */
    public void openFromMain(View view) {
        final int id = view.getId();
        if (id == R.id.main_about_btn)
            loadFragment(new AboutFR());
        else if (id == R.id.main_amea_btn)
            loadFragment(new AmeaFR());
        else if (id == R.id.main_suburban_btn)
            loadFragment(new SuburbanFR());
        else if (id == R.id.main_web_btn)
            loadFragment(new WebViewFR(), getString(R.string.website_url), getString(R.string.our_website));
    }

    private void setUpLogo() {
        LocalDate localDate = LocalDate.now();
        // Chooses the seasonal drawable when the month is 12, or when the month is 1 and the day
        // is below 8. Month 12 day 20 and month 1 day 7 take the seasonal branch, while month 1
        // day 8 takes the standard one. Each branch has a Greek and a non-Greek drawable.
        if ((localDate.getMonthOfYear() == 12 && localDate.getDayOfMonth() >= 1) || (localDate.getMonthOfYear() == 1 && localDate.getDayOfMonth() < 8)){
            if (locale.equals("el"))
                homeIM.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.logo_christmas));
            else
                homeIM.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.logo_christmas_en));
        }
        else {
            if (locale.equals("el"))
                homeIM.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.logo));
            else
                homeIM.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.logo_en));
        }
    }

    private void setUpVersionLabel() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Label reads the version string, a space, versionName and a trailing space. A lookup
            // failure is only logged and the label keeps its layout text.
            String version = getString(R.string.version) + " " + pInfo.versionName + " ";
            final TextView label = findViewById(R.id.version_label);
            label.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void scanTicket() {
        // Below API 23 permissions are granted at install, so the scanner starts without a runtime
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            startActivityForResult(new Intent(this, ScannerActivity.class), CAMERA_REQUEST_CODE);
        else
            checkCameraPermission();
    }

    private void checkCameraPermission(){
        // Only a missing permission triggers a request, and its outcome arrives in
        // onRequestPermissionsResult under CAMERA_PERMISSION.
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(),  Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
        else
            startActivityForResult(new Intent(this, ScannerActivity.class), CAMERA_REQUEST_CODE);
    }

    private void checkLocationPermission() {
        // Same pattern as the camera check; when permission is already held, the map opens with
        // location enabled.
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(),  Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION_PERMISSION);
        else
            loadFragment(MapsFR.newInstance(true));
    }

    /**
     * Explanation dialog whose grant button requests the camera permission again, sending the
     * result back to onRequestPermissionsResult. It is not cancelable, so the user must pick a
     * button.
     */
    private void showPermissionDialog() {
        AlertDialog dialog;
        View v;
        TextView tv;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton(getString(R.string.grant), (dialog1, which) -> ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION));

        builder.setNegativeButton(getString(R.string.cancel), (dialog1, which) -> dialog1.dismiss());

        dialog = builder.create();
        v = LayoutInflater.from(this).inflate(R.layout.dialog_header, null);
        tv = v.findViewById(R.id.tv);
        tv.setText(getString(R.string.grant_permission));

        dialog.setCustomTitle(v);
        dialog.setMessage(getString(R.string.permission_camera));

        //noinspection ConstantConditions
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Shown when asking again is no longer allowed; its only button dismisses it and nothing is
     * requested.
     */
    private void showPermissionSettingsDialog() {
        AlertDialog dialog;
        View v;
        TextView tv;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton(R.string.ok, (dialog1, which) -> dialog1.dismiss());

        dialog = builder.create();
        v = LayoutInflater.from(this).inflate(R.layout.dialog_header, null);
        tv = v.findViewById(R.id.tv);
        tv.setText(getString(R.string.grant_permission_denied));

        dialog.setCustomTitle(v);
        dialog.setMessage(getString(R.string.permission_rejection_camera));

        //noinspection ConstantConditions
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * A stored URI opens in a chooser when some app declares it handles application/pdf. Otherwise
     * a plain VIEW intent without a type is started. Either way the menu item is made uncheckable
     * so privacy does not stay highlighted.
     */
    private void openPdf(MenuItem item) {
        final String uriString = getPdfUri();
        if (!uriString.isEmpty()){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(uriString), "application/pdf");
            if (isPdfManageable(intent)) {
                final Intent chooser = Intent.createChooser(intent, getString(R.string.consent_open));
                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooser);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriString)));
            }
            item.setCheckable(false);
        }
        else {
            //no stored privacy PDF URI, request the privacy terms from the server
            TermsHandler termsHandler = new TermsHandler(this);
            termsHandler.getTermsORPrivacy(ConsentType.PRIVACY.getType());
        }
    }

    private String getPdfUri() {
        // Returns the stored privacy PDF URI as a string; openPdf treats an empty result as none
        // stored.
        return new TermsHandler(this).getTermsORPrivacy(ConsentType.PRIVACY.getType(), ConsentType.PDF.getType());
    }

    private boolean isPdfManageable(Intent targetIntent) {
        // MATCH_DEFAULT_ONLY counts only activities accepting the default category, which are the
        // ones startActivity can reach with this intent.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(targetIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
