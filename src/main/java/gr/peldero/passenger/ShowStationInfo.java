/*
 * Shows a detail screen with a station's name and its opening hours. The station name arrives in
 * the launching intent's "station" extra. It is shown as passed, then matched against localized
 * station-name strings to pick the hours text. onCreate sets the shared static flag
 * isFromStationInfo to true and gives the screen a custom toolbar title and an up arrow. Both the
 * up arrow and the system back action go through onBackPressed, so leaving always plays the exit
 * animation.
 */
package gr.peldero.passenger;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ShowStationInfo extends AppCompatActivity {

    /**
     * Process-wide flag shared by all instances and readable from other classes; it is set to true
     * on every onCreate and nothing in this class sets it back to false.
     */
    public static boolean isFromStationInfo;
    Toolbar toolbar;
    TextView toolbarTitle;
    TextView stationTV;
    TextView timeTV;
    /**
     * Name taken unchanged from the intent extra; it must be present, because setUpOrario calls
     * equals on it directly.
     */
    String station;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.station_info);
        stationTV = findViewById(R.id.ekdotirio_name);
        timeTV = findViewById(R.id.orario_name);

        toolbar = findViewById(R.id.toolbar);
        // The title TextView is looked up inside the toolbar's own layout, so the custom text
        // appears wherever that layout places it rather than in the toolbar's built-in title slot.
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.station_info);
        // Blanks the toolbar's built-in title so that only the custom title view shows text.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // After setSupportActionBar the action bar wraps this toolbar, and the up arrow enabled
        // here is reported to onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        isFromStationInfo = true;
        // Called during creation, so the opening transition uses R.anim.enter for this screen; the
        // 0 means the screen being covered plays no animation.
        overridePendingTransition(R.anim.enter, 0);

        // Key "station" is the contract with whatever starts this activity; the value should be
        // one of the localized station-name strings for an hours line to be found.
        station = getIntent().getStringExtra("station");
        stationTV.setText(station);
        // Must run after both station and timeTV are assigned above, since it reads the first and
        // writes to the second.
        setUpOrario();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is routed to onBackPressed so that it plays the same exit animation as the
        // back action; the call then still falls through to the superclass, whose result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has begun finishing the screen: 0 gives the returning
        // screen no animation and R.anim.exit animates this one out.
        overridePendingTransition(0, R.anim.exit);
    }

    // Shows the opening hours of the selected station
    private void setUpOrario(){
        // Each branch calls getString at run time, so matching uses the current locale's names,
        // and the extra must be in that same language. The chain stops at the first equal name.
        // For example, a station equal to getString(R.string.larisa) sets "00:00 - 24:00". A name
        // that matches no branch leaves timeTV with whatever text the layout gave it.
        if (station.equals(getString(R.string.athens))){
            // A few stations (athens, kalavrita, alexandroupoli, axarnai) read their hours from
            // string resources, so that text can be localized; the other branches set fixed
            // literals that read the same in every locale.
            timeTV.setText(getString(R.string.orario_athens));}
        else if (station.equals(getString(R.string.kalavrita))){
            timeTV.setText(getString(R.string.orario_kalavrita));}
        else if (station.equals(getString(R.string.diakopto))){
            timeTV.setText("07:30 - 19:30");}
        else if (station.equals(getString(R.string.patra))){
            timeTV.setText("05:30- 21:30");}
        else if (station.equals(getString(R.string.rio))){
            timeTV.setText("06:00 - 22:00");}
        else if (station.equals(getString(R.string.oinoi))){
            timeTV.setText("06:00 - 22:00");}
        else if (station.equals(getString(R.string.thiva))){
            timeTV.setText("07:00 - 23:00");}
        else if (station.equals(getString(R.string.livadia))){
            timeTV.setText("06:30 - 22:30");}
        else if (station.equals(getString(R.string.davlia))){
            // Some literals hold several opening windows in one string, joined by commas or "&";
            // the text is shown as written and is not parsed.
            timeTV.setText("07:00 - 08:30, 13:30 -20:00");}
        else if (station.equals(getString(R.string.tithorea))){
            timeTV.setText("06:00 - 22:00");}
        else if (station.equals(getString(R.string.stylida))){
            timeTV.setText("05:30 - 10:00 & 16:30 - 20:00");}
        else if (station.equals(getString(R.string.lamia))){
            timeTV.setText("05:30 - 21:30");}
        else if (station.equals(getString(R.string.lianokladi))){
            timeTV.setText("06:00 - 22:00");}
        else if (station.equals(getString(R.string.volos))){
            timeTV.setText("05:00 - 24:00");}
        else if (station.equals(getString(R.string.palaiofarsalos))){
            timeTV.setText("06:00 - 22:00");}
        else if (station.equals(getString(R.string.sofades))){
            timeTV.setText("06:30 - 22:30");}
        else if (station.equals(getString(R.string.karditsa))){
            timeTV.setText("05:00 - 21:00");}
        else if (station.equals(getString(R.string.larisa))){
            timeTV.setText("00:00 - 24:00");}
        else if (station.equals(getString(R.string.trikala))){
            timeTV.setText("05:00 - 14:00 & 16:00 - 22:00");}
        else if (station.equals(getString(R.string.kalabaka))){
            timeTV.setText("05:00 - 21:00");}
        else if (station.equals(getString(R.string.rapsani))){
            timeTV.setText("07:00 - 15:00");}
        else if (station.equals(getString(R.string.poroi))){
            timeTV.setText("06:00 - 22:00");}
        else if (station.equals(getString(R.string.leptokaria))){
            timeTV.setText("06:00 - 22:00");}
        else if (station.equals(getString(R.string.litoxoro))){
            timeTV.setText("06:00 - 22:00");}
        else if (station.equals(getString(R.string.katerini))){
            timeTV.setText("06:00 - 22:00");}
        else if (station.equals(getString(R.string.florina))){
            timeTV.setText("05:30 - 11:00 & 15:00 - 17:30");}
        else if (station.equals(getString(R.string.amintaio))){
            timeTV.setText("06:00 - 11:00,  14:00 - 17:00");}
        else if (station.equals(getString(R.string.edessa))){
            timeTV.setText("04:30 - 14:00 & 17:00 - 20:30");}
        else if (station.equals(getString(R.string.skydra))){
            timeTV.setText("06:00 - 22:00");}
        else if (station.equals(getString(R.string.kilkis))){
            timeTV.setText("07:15 - 12:45, 16:15 - 18:45");}
        else if (station.equals(getString(R.string.naousa))){
            // Three windows in a single line; timeTV must be able to show text this long without
            // cutting it off.
            timeTV.setText("05:00 - 08:30 & 11:00 - 13:30 & 16:30 - 21:30");}
        else if (station.equals(getString(R.string.veroia))){
            timeTV.setText("05:30 - 08:30 & 11:30 - 13:30 & 16:30 - 21:00");}
        else if (station.equals(getString(R.string.alexsandria))){
            timeTV.setText("05:30 - 08:30 & 11:00 - 13:00 & 15:30 - 20:30");}
        else if (station.equals(getString(R.string.plati))){
            timeTV.setText("06:00 - 22:00");}
        else if (station.equals(getString(R.string.adendro))){
            timeTV.setText("05:30 - 13:30");}
        else if (station.equals(getString(R.string.thessaloniki))){
            timeTV.setText("04:30 - 23:00");}
        else if (station.equals(getString(R.string.rodopoli))){
            timeTV.setText("08:00 - 12:00 & 17:00 -21:00");}
        else if (station.equals(getString(R.string.serres))){
            timeTV.setText("08:00 - 12:00 & 17:00 - 21:00");}
        else if (station.equals(getString(R.string.livadia))){
            timeTV.setText("06:30 - 22:30");}
        else if (station.equals(getString(R.string.drama))){
            timeTV.setText("09:00 - 13:00 & 17:00 - 21:00");}
        else if (station.equals(getString(R.string.ksanthi))){
            timeTV.setText("07:00 - 12:30 & 15:00 - 17:30");}
        else if (station.equals(getString(R.string.komotini))){
            timeTV.setText("07:30 - 13:30 & 15:45 - 21:45");}
        else if (station.equals(getString(R.string.alexandrouoli))){
            // The resource name used for the match is spelled alexandrouoli, while the hours come
            // from orario_alexandroupoli; both names are used exactly as declared in the
            // resources.
            timeTV.setText(getString(R.string.orario_alexandroupoli));}
        else if (station.equals(getString(R.string.orestada))){
            timeTV.setText("04:45 - 06:00, 09:30 -12:30, 16:15 -20:00");}
        else if (station.equals(getString(R.string.vissa))){
            timeTV.setText("09:30 - 12:30, 16:30-19:30");}
        else if (station.equals(getString(R.string.zeugolatio))){
            timeTV.setText("6:00 - 22:00");}
        else if (station.equals(getString(R.string.kiato))){
            timeTV.setText("5:10 - 21:25");}
        else if (station.equals(getString(R.string.korinthos))){
            timeTV.setText("5:15 - 21:45");}
        else if (station.equals(getString(R.string.ag_theodoroi))){
            timeTV.setText("6:00 - 22:00");}
        else if (station.equals(getString(R.string.kineta))){
            timeTV.setText("6:00 - 22:00");}
        else if (station.equals(getString(R.string.megara))){
            timeTV.setText("6:00 - 22:00");}
        else if (station.equals(getString(R.string.peramos))){
            timeTV.setText("6:10 - 22:10");}
        else if (station.equals(getString(R.string.magoula))){
            timeTV.setText("06:15 - 22:15");}
        else if (station.equals(getString(R.string.aspropirgos))){
            timeTV.setText("6:00 - 22:00");}
        else if (station.equals(getString(R.string.piraias))){
            timeTV.setText("5:30 - 22:30");}
        else if (station.equals(getString(R.string.ag_anargyroi))){
            timeTV.setText("6:00 - 22:00");}
        else if (station.equals(getString(R.string.liosia))){
            timeTV.setText("05:30  - 21:30");}
        else if (station.equals(getString(R.string.ska))){
            timeTV.setText("06:00 - 22:00");}
        else if (station.equals(getString(R.string.metamorfosi))){
            timeTV.setText("06:00 - 22:00");}
        else if (station.equals(getString(R.string.irakleio))){
            timeTV.setText("06:00 - 22:00");}
        else if (station.equals(getString(R.string.neratziotisa))){
            timeTV.setText("06:00 - 22:00");}
        else if (station.equals(getString(R.string.kifisias))){
            timeTV.setText("06:00 - 22:00");}
        else if (station.equals(getString(R.string.pentelis))){
            timeTV.setText("06:00 - 22:00");}
        else if (station.equals(getString(R.string.plakentia))){
            timeTV.setText("06:00 - 22:00");}
        else if (station.equals(getString(R.string.palini))){
            timeTV.setText("5:30 - 21:30");}
        else if (station.equals(getString(R.string.kantza))){
            timeTV.setText("5:45 - 21:45");}
        else if (station.equals(getString(R.string.koropi))){
            timeTV.setText("5:00 - 22:00");}
        else if (station.equals(getString(R.string.aerodromio))){
            timeTV.setText("5:00 - 22:00");}
        else if (station.equals(getString(R.string.ag_stefanos))){
            timeTV.setText("6:00 - 22:00");}
        else if (station.equals(getString(R.string.afidnai))){
            // The hours literal is joined with a localized suffix from orario_afidnai, separated
            // by a trailing space inside the literal.
            timeTV.setText("6:00 - 22:00 " + getString(R.string.orario_afidnai));}
        else if (station.equals(getString(R.string.ag_thomas))){
            // The ag_thomas branch reuses the same orario_afidnai suffix with its own hours
            // literal.
            timeTV.setText("13:00 - 19:00 " + getString(R.string.orario_afidnai));}
        else if (station.equals(getString(R.string.xalkida))){
            timeTV.setText("5:30 - 21:30");}
        else if (station.equals(getString(R.string.axarnai))){
            timeTV.setText(getString(R.string.orario_axarnai));}




    }
}
