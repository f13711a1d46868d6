/*
 * Places fixed, titled markers on a GoogleMap that the caller passes in. The constructor keeps a
 * Context, and each marker later uses it to read its title from string resources, so titles follow
 * the app's resources for the current language. setUpStations and setUpProastiakos each add their
 * own hard-coded list of points, and every point uses the same marker_station icon. Neither method
 * removes markers, so calling one twice, or calling both, adds markers on top of those already
 * there. Every marker also gets showInfoWindow, and the Maps API keeps one info window open at a
 * time, so each call ends with the last marker's window open.
 */
package gr.peldero.passenger;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import static com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource;

/**
 * Keeps no map state of its own. The Context is its only field, so one instance can fill several
 * maps in turn while that Context can still read resources.
 */
public class SetUpStationMarkers {

    /**
     * Read only by getString for the marker titles. If it is null, the first block of either
     * method throws a NullPointerException while building the MarkerOptions, before addMarker
     * runs, so nothing is added to the map.
     */
    private Context context;

    /**
     * Stores the context as given and reads nothing from it yet, so a bad Context surfaces only
     * when a setup method runs.
     */
    public SetUpStationMarkers(Context context) {
        this.context = context;
    }

    /**
     * Adds markers in one fixed order, from kalavrita through athens. Each block builds a marker
     * the same way: position, title, shared icon, then showInfoWindow on the Marker that addMarker
     * returns. GoogleMap calls belong on the main thread, so this must run there. No Marker
     * references are kept, so this class cannot move or remove the markers later.
     */
    public void setUpStations(GoogleMap googleMap) {
        //kalavrita
        LatLng kalavrita = new LatLng(38.0335, 22.10999);
        // addMarker places the marker at once and returns it, so showInfoWindow opens its pop-up
        // straight away, showing the title string read from the resource.
        googleMap.addMarker(new MarkerOptions()
                .position(kalavrita)
                .title(context.getString(R.string.kalavrita))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //diakopto
        LatLng diakopto = new LatLng(38.19175, 22.19798);
        // fromResource wraps the drawable id in a BitmapDescriptor. Every marker in both methods
        // uses marker_station, so markers differ only by position and title, never by icon.
        googleMap.addMarker(new MarkerOptions()
                .position(diakopto)
                .title(context.getString(R.string.diakopto))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //patra
        LatLng patra = new LatLng(38.24968, 21.73472);
        // Coordinates are decimal degrees with latitude first: 38.24968 north, 21.73472 east.
        // LatLng clamps latitude to -90..90 and wraps longitude into -180..180, so swapped values
        // such as (21.73472, 38.24968) raise no error and simply put the marker in another place.
        googleMap.addMarker(new MarkerOptions()
                .position(patra)
                .title(context.getString(R.string.patra))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //rio
        LatLng rio = new LatLng(38.30071, 21.78177);
        // Opening this window closes the one opened for patra just above, because the map shows
        // only one info window at a time.
        googleMap.addMarker(new MarkerOptions()
                .position(rio)
                .title(context.getString(R.string.rio))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //oinoi
        LatLng oinoi = new LatLng(38.32206, 23.60966);
        // Each block starts a fresh MarkerOptions. Reusing one instance would carry the previous
        // position, title and icon into the next marker unless every field were set again.
        googleMap.addMarker(new MarkerOptions()
                .position(oinoi)
                .title(context.getString(R.string.oinoi))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //thiva
        LatLng thiva = new LatLng(38.32974, 23.31872);
        // thiva (longitude 23.31872) lies west of oinoi (23.60966) yet is added after it. The
        // order of the blocks only decides which info window is open at the end; nothing here
        // draws a path between markers.
        googleMap.addMarker(new MarkerOptions()
                .position(thiva)
                .title(context.getString(R.string.thiva))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //livadia
        LatLng livadia = new LatLng(38.47057, 22.92664);
        // livadia and davlia below differ by 0.06387 degrees of latitude (38.53444 - 38.47057) and
        // 0.11435 of longitude. At a country-wide zoom their icons overlap, and nothing here
        // clusters or hides nearby markers.
        googleMap.addMarker(new MarkerOptions()
                .position(livadia)
                .title(context.getString(R.string.livadia))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //davlia
        LatLng davlia = new LatLng(38.53444, 22.81229);
        googleMap.addMarker(new MarkerOptions()
                .position(davlia)
                .title(context.getString(R.string.davlia))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //tithorea
        LatLng tithorea = new LatLng(38.60855, 22.71878);
        googleMap.addMarker(new MarkerOptions()
                .position(tithorea)
                .title(context.getString(R.string.tithorea))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //lianokladi
        LatLng lianokladi = new LatLng(38.89096, 22.37211);
        // lianokladi (38.89096) and lamia (38.89603) below are only 0.00507 degrees of latitude
        // apart. One degree of latitude is about 111 km, so that is about 560 m north-south, and
        // their icons and windows overlap unless the map is zoomed in.
        googleMap.addMarker(new MarkerOptions()
                .position(lianokladi)
                .title(context.getString(R.string.lianokladi))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //lamia
        LatLng lamia = new LatLng(38.89603, 22.43492);
        googleMap.addMarker(new MarkerOptions()
                .position(lamia)
                .title(context.getString(R.string.lamia))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //stylida
        LatLng stylida = new LatLng(38.91322, 22.61469);
        googleMap.addMarker(new MarkerOptions()
                .position(stylida)
                .title(context.getString(R.string.stylida))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //volos
        LatLng volos = new LatLng(39.36469, 22.93644);
        // volos is added before palaiofarsalos, sofades and karditsa, which lie further west, so
        // the list follows no compass order. A new block can go anywhere in the method; only a
        // block placed last changes which window is left open.
        googleMap.addMarker(new MarkerOptions()
                .position(volos)
                .title(context.getString(R.string.volos))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //palaiofarsalos
        LatLng palaiofarsalos = new LatLng(39.31275, 22.24366);
        googleMap.addMarker(new MarkerOptions()
                .position(palaiofarsalos)
                .title(context.getString(R.string.palaiofarsalos))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //sofades
        LatLng sofades = new LatLng(39.33952, 22.09204);
        googleMap.addMarker(new MarkerOptions()
                .position(sofades)
                .title(context.getString(R.string.sofades))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //karditsa
        LatLng karditsa = new LatLng(39.35403, 21.91497);
        googleMap.addMarker(new MarkerOptions()
                .position(karditsa)
                .title(context.getString(R.string.karditsa))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //trikala
        LatLng trikala = new LatLng(39.54615, 21.76336);
        googleMap.addMarker(new MarkerOptions()
                .position(trikala)
                .title(context.getString(R.string.trikala))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //larisa
        LatLng larisa = new LatLng(39.62951, 22.42272);
        // getString resolves R.string.larisa against the Context's configuration at call time. The
        // marker stores the resulting String, so a later language change does not update markers
        // that are already on the map.
        googleMap.addMarker(new MarkerOptions()
                .position(larisa)
                .title(context.getString(R.string.larisa))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //kalabaka
        LatLng kalabaka = new LatLng(39.70306, 21.62511);
        googleMap.addMarker(new MarkerOptions()
                .position(kalabaka)
                .title(context.getString(R.string.kalabaka))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //rapsani
        LatLng rapsani = new LatLng(39.90029, 22.61604);
        googleMap.addMarker(new MarkerOptions()
                .position(rapsani)
                .title(context.getString(R.string.rapsani))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //poroi
        LatLng poroi = new LatLng(39.9761, 22.63864);
        googleMap.addMarker(new MarkerOptions()
                .position(poroi)
                .title(context.getString(R.string.poroi))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //leptokaria
        LatLng leptokaria = new LatLng(40.05863, 22.56555);
        googleMap.addMarker(new MarkerOptions()
                .position(leptokaria)
                .title(context.getString(R.string.leptokaria))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //litoxoro
        LatLng litoxoro = new LatLng(40.12531, 22.54991);
        googleMap.addMarker(new MarkerOptions()
                .position(litoxoro)
                .title(context.getString(R.string.litoxoro))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //katerini
        LatLng katerini = new LatLng(40.269, 22.53105);
        // katerini's latitude 40.269 has three decimals, while most points here carry five. Five
        // decimals resolve about 1.1 m of latitude and three about 111 m, which shows only when
        // the map is zoomed close in.
        googleMap.addMarker(new MarkerOptions()
                .position(katerini)
                .title(context.getString(R.string.katerini))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //veroia
        LatLng veroia = new LatLng(40.53939, 22.21359);
        googleMap.addMarker(new MarkerOptions()
                .position(veroia)
                .title(context.getString(R.string.veroia))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //naousa
        LatLng naousa = new LatLng(40.6213, 22.13397);
        // naousa (40.6213) and alexsandria below (40.62052) sit at almost the same latitude but
        // 0.30895 degrees of longitude apart. A degree of longitude shrinks with the cosine of
        // latitude, about 0.759 here, so 0.30895 × 111.32 km × 0.759 is about 26 km.
        googleMap.addMarker(new MarkerOptions()
                .position(naousa)
                .title(context.getString(R.string.naousa))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //alexsandria
        LatLng alexsandria = new LatLng(40.62052, 22.44292);
        googleMap.addMarker(new MarkerOptions()
                .position(alexsandria)
                .title(context.getString(R.string.alexsandria))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //plati
        LatLng plati = new LatLng(40.63727, 22.53077);
        googleMap.addMarker(new MarkerOptions()
                .position(plati)
                .title(context.getString(R.string.plati))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //adendro
        LatLng adendro = new LatLng(40.67432, 22.6027);
        googleMap.addMarker(new MarkerOptions()
                .position(adendro)
                .title(context.getString(R.string.adendro))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //skydra
        LatLng skydra = new LatLng(40.76808, 22.1576);
        googleMap.addMarker(new MarkerOptions()
                .position(skydra)
                .title(context.getString(R.string.skydra))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //edessa
        LatLng edessa = new LatLng(40.80896, 22.05124);
        googleMap.addMarker(new MarkerOptions()
                .position(edessa)
                .title(context.getString(R.string.edessa))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //amintaio
        LatLng amintaio = new LatLng(40.6909, 21.6863);
        googleMap.addMarker(new MarkerOptions()
                .position(amintaio)
                .title(context.getString(R.string.amintaio))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //florina
        LatLng florina = new LatLng(40.78144, 21.41504);
        googleMap.addMarker(new MarkerOptions()
                .position(florina)
                .title(context.getString(R.string.florina))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //kilkis
        LatLng kilkis = new LatLng(40.95835, 22.8571);
        googleMap.addMarker(new MarkerOptions()
                .position(kilkis)
                .title(context.getString(R.string.kilkis))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //thessaloniki
        LatLng thessaloniki = new LatLng(40.64441, 22.92978);
        // Each R.string id is generated from a string resource, so a title whose resource is
        // missing fails at build time rather than when the marker is added.
        googleMap.addMarker(new MarkerOptions()
                .position(thessaloniki)
                .title(context.getString(R.string.thessaloniki))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //rodopoli
        LatLng rodopoli = new LatLng(41.259, 22.99883);
        // rodopoli's 41.259 and 22.99883 are written with fewer latitude digits than most points,
        // the same precision trade-off as katerini.
        googleMap.addMarker(new MarkerOptions()
                .position(rodopoli)
                .title(context.getString(R.string.rodopoli))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //serres
        LatLng serres = new LatLng(41.07381, 23.53619);
        googleMap.addMarker(new MarkerOptions()
                .position(serres)
                .title(context.getString(R.string.serres))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //drama
        LatLng drama = new LatLng(41.14035, 24.14701);
        googleMap.addMarker(new MarkerOptions()
                .position(drama)
                .title(context.getString(R.string.drama))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //ksanthi
        LatLng ksanthi = new LatLng(41.12399, 24.89277);
        googleMap.addMarker(new MarkerOptions()
                .position(ksanthi)
                .title(context.getString(R.string.ksanthi))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //komotini
        LatLng komotini = new LatLng(41.11004, 25.394);
        googleMap.addMarker(new MarkerOptions()
                .position(komotini)
                .title(context.getString(R.string.komotini))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //alexandrouoli
        LatLng alexandrouoli = new LatLng(40.85423, 25.88214);
        // The variable and the R.string id must match the string resource key exactly as spelled;
        // renaming one without the other breaks the build or shows another title.
        googleMap.addMarker(new MarkerOptions()
                .position(alexandrouoli)
                .title(context.getString(R.string.alexandrouoli))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //orestada
        LatLng orestada = new LatLng(41.50311, 26.53718);
        // orestada and vissa below share almost the same longitude (26.53718 and 26.53567) and are
        // 0.07915 degrees of latitude apart, about 8.8 km north-south.
        googleMap.addMarker(new MarkerOptions()
                .position(orestada)
                .title(context.getString(R.string.orestada))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //vissa
        LatLng vissa = new LatLng(41.58226, 26.53567);
        googleMap.addMarker(new MarkerOptions()
                .position(vissa)
                .title(context.getString(R.string.vissa))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //athens
        LatLng athens = new LatLng(37.99261, 23.72084);
        // athens is added last, so its info window is the one still open when setUpStations
        // returns; a block moved below it would take that role. At 37.99261 it is also the
        // southernmost point in this method.
        googleMap.addMarker(new MarkerOptions()
                .position(athens)
                .title(context.getString(R.string.athens))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

    }

    //******************** ΠΡΟΑΣΤΙΑΚΟΣ σταθμοι και στάσεις***************************

    public void setUpProastiakos(GoogleMap googleMap) {

        //Ζευγολατιό
        LatLng zeugolatio = new LatLng(37.92595, 22.80564);
        // Opens setUpProastiakos, which builds markers the same way as setUpStations from its own
        // list. The two methods share only the Context, so either can run alone. When both run on
        // one map, both sets stay, and whichever runs last leaves its final marker's window open:
        // axarnai here, athens there.
        googleMap.addMarker(new MarkerOptions()
                .position(zeugolatio)
                .title(context.getString(R.string.zeugolatio))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Κιάτο
        LatLng kiato = new LatLng(38.01399, 22.73478);
        googleMap.addMarker(new MarkerOptions()
                .position(kiato)
                .title(context.getString(R.string.kiato))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Κόρινθος
        LatLng korinthos = new LatLng(37.92083, 22.93222);
        // korinthos (37.92083) is slightly south of zeugolatio (37.92595) and east of kiato, so
        // this list is not in geographic order either; reordering changes only the last open
        // window.
        googleMap.addMarker(new MarkerOptions()
                .position(korinthos)
                .title(context.getString(R.string.korinthos))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Ag. Θεόδωροι
        LatLng ag_theodoroi = new LatLng(37.93317, 23.13695);
        googleMap.addMarker(new MarkerOptions()
                .position(ag_theodoroi)
                .title(context.getString(R.string.ag_theodoroi))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Κινέτα
        LatLng kineta = new LatLng(37.9654, 23.20099);
        googleMap.addMarker(new MarkerOptions()
                .position(kineta)
                .title(context.getString(R.string.kineta))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Μέγαρα
        LatLng megara = new LatLng(37.99081, 23.36101);
        googleMap.addMarker(new MarkerOptions()
                .position(megara)
                .title(context.getString(R.string.megara))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Πέραμος
        LatLng peramos = new LatLng(38.01977, 23.42858);
        googleMap.addMarker(new MarkerOptions()
                .position(peramos)
                .title(context.getString(R.string.peramos))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Μαγούλα
        LatLng magoula = new LatLng(38.07383, 23.52945);
        googleMap.addMarker(new MarkerOptions()
                .position(magoula)
                .title(context.getString(R.string.magoula))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Ασπρόπυργος
        LatLng aspropirgos = new LatLng(38.08106, 23.60423);
        googleMap.addMarker(new MarkerOptions()
                .position(aspropirgos)
                .title(context.getString(R.string.aspropirgos))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Πειραιάς
        LatLng piraias = new LatLng(37.94916, 23.64265);
        // piraias at 37.94916 lies south of ag_anargyroi, which follows it. Block order again has
        // no map meaning beyond which window ends up open.
        googleMap.addMarker(new MarkerOptions()
                .position(piraias)
                .title(context.getString(R.string.piraias))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Άγ. Ανάργυροι
        LatLng ag_anargyroi = new LatLng(38.02179, 23.71843);
        googleMap.addMarker(new MarkerOptions()
                .position(ag_anargyroi)
                .title(context.getString(R.string.ag_anargyroi))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Λιόσια
        LatLng liosia = new LatLng(38.07074, 23.71037);
        googleMap.addMarker(new MarkerOptions()
                .position(liosia)
                .title(context.getString(R.string.liosia))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Σκά
        LatLng ska = new LatLng(38.06835, 23.73753);
        // ska (38.06835, 23.73753) lies about 0.97 km of latitude from liosia above it. These
        // Athens-area points are dense enough that their markers overlap until the map is zoomed
        // close in.
        googleMap.addMarker(new MarkerOptions()
                .position(ska)
                .title(context.getString(R.string.ska))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Μεταμόρφωση
        LatLng metamorfosi = new LatLng(38.060169, 23.755837);
        // metamorfosi is written with six decimals, as are irakleio, pentelis, palini and kantza.
        // The sixth decimal resolves about 0.11 m, finer than icon placement can show.
        googleMap.addMarker(new MarkerOptions()
                .position(metamorfosi)
                .title(context.getString(R.string.metamorfosi))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Ηράκλειο
        LatLng irakleio = new LatLng(38.05739, 23.770829);
        googleMap.addMarker(new MarkerOptions()
                .position(irakleio)
                .title(context.getString(R.string.irakleio))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Νερατζιώτισα
        LatLng neratziotisa = new LatLng(38.04516, 23.79301);
        googleMap.addMarker(new MarkerOptions()
                .position(neratziotisa)
                .title(context.getString(R.string.neratziotisa))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Κηφισιά
        LatLng kifisias = new LatLng(38.04207, 23.80366);
        // kifisias (38.04207) and pentelis below (38.033114) are 0.008956 degrees of latitude
        // apart, about 1 km, so at city zoom their titles can hide each other.
        googleMap.addMarker(new MarkerOptions()
                .position(kifisias)
                .title(context.getString(R.string.kifisias))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Πεντέλης
        LatLng pentelis = new LatLng(38.033114, 23.822408);
        googleMap.addMarker(new MarkerOptions()
                .position(pentelis)
                .title(context.getString(R.string.pentelis))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Πλακεντίας
        LatLng plakentia = new LatLng(38.02474, 23.83389);
        googleMap.addMarker(new MarkerOptions()
                .position(plakentia)
                .title(context.getString(R.string.plakentia))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Παλλήνη
        LatLng palini = new LatLng(38.005259, 23.869911);
        // palini (23.869911) and kantza below (23.869904) differ by only 0.000007 degrees of
        // longitude, under a metre. Their latitudes differ by 0.021814 degrees, about 2.4 km, so
        // the two markers line up north-south.
        googleMap.addMarker(new MarkerOptions()
                .position(palini)
                .title(context.getString(R.string.palini))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Καντζά
        LatLng kantza = new LatLng(37.983445, 23.869904);
        googleMap.addMarker(new MarkerOptions()
                .position(kantza)
                .title(context.getString(R.string.kantza))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Κορωπί
        LatLng koropi = new LatLng(37.91301, 23.89581);
        googleMap.addMarker(new MarkerOptions()
                .position(koropi)
                .title(context.getString(R.string.koropi))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Αεροδρόμιο
        LatLng aerodromio = new LatLng(37.93692, 23.9448);
        // aerodromio at longitude 23.9448 is the easternmost point in this method, so fitting a
        // camera to these markers would need to include it.
        googleMap.addMarker(new MarkerOptions()
                .position(aerodromio)
                .title(context.getString(R.string.aerodromio))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Άγ. Στέφανος
        LatLng ag_stefanos = new LatLng(38.14034, 23.8594);
        googleMap.addMarker(new MarkerOptions()
                .position(ag_stefanos)
                .title(context.getString(R.string.ag_stefanos))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Αφίδναι
        LatLng afidnai = new LatLng(38.18769, 23.84441);
        googleMap.addMarker(new MarkerOptions()
                .position(afidnai)
                .title(context.getString(R.string.afidnai))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Άγ. Θωμάς
        LatLng ag_thomas = new LatLng(38.28184, 23.66712);
        googleMap.addMarker(new MarkerOptions()
                .position(ag_thomas)
                .title(context.getString(R.string.ag_thomas))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Χαλκίδα
        LatLng xalkida = new LatLng(38.46248, 23.58722);
        // xalkida at 38.46248 is the northernmost point in this method, well north of ag_thomas at
        // 38.28184.
        googleMap.addMarker(new MarkerOptions()
                .position(xalkida)
                .title(context.getString(R.string.xalkida))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();

        //Αχαρναί
        LatLng axarnai = new LatLng(38.08032, 23.74391);
        // axarnai is added last, so its info window is the one left open when setUpProastiakos
        // returns. At 38.08032, 23.74391 it sits close to liosia and ska, so its pop-up can cover
        // their icons at lower zoom.
        googleMap.addMarker(new MarkerOptions()
                .position(axarnai)
                .title(context.getString(R.string.axarnai))
                .icon(fromResource(R.drawable.marker_station)))
                .showInfoWindow();
    }

}
