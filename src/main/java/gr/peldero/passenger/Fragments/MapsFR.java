/*
 * Shows a map of stations with station markers, a satellite toggle and an optional jump to the
 * user's last known position. The fragment is built through newInstance, which stores the
 * permission flag in its arguments; onCreate reads it back, onCreateView sets the shared toolbar
 * title and asks the embedded map for a callback, and onMapReady adds the markers and listeners.
 * Tapping a marker opens a bottom dialog with the station's opening hours from getStationDesc and
 * a button that starts navigation, while tapping its info window opens the station details screen
 * with the marker title.
 */
package gr.peldero.passenger.Fragments;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnSuccessListener;

import gr.peldero.passenger.R;
import gr.peldero.passenger.SetUpStationMarkers;
import gr.peldero.passenger.ShowStationInfo;

/**
 * Acts as its own listener for the map-ready callback, marker taps, info window taps and the
 * satellite button click, so all these handlers share mMap and the permission flag.
 */
public class MapsFR extends Fragment implements View.OnClickListener, OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener {
    /**
     * Bundle key written by newInstance and read in onCreate; both must use this same key.
     */
    private static final String ARG_HAS_GRANTED_PERMISSION = "hasGrantedPermission";

    /**
     * Null until onMapReady runs; zoomToUserLocation checks it because onResume can come before
     * the map is ready.
     */
    private GoogleMap mMap;
    private FusedLocationProviderClient fusedLocationProviderClient;

    Toolbar toolbar;
    TextView toolbarTitle;

    /**
     * Stays false when the fragment has no arguments, and then the location layer and the zoom are
     * never turned on.
     */
    private boolean hasGrantedPermission;
    ImageView sateliteIV;


    // newInstance constructor for creating fragment with arguments
    public static MapsFR newInstance(boolean hasGrantedPermission) {
        // Keeping the flag in the arguments bundle rather than only in a field lets it come back
        // when the system recreates the fragment, since onCreate reads it from getArguments.
        Bundle args = new Bundle();
        args.putBoolean(ARG_HAS_GRANTED_PERMISSION, hasGrantedPermission);
        MapsFR fragment = new MapsFR();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hasGrantedPermission = getArguments().getBoolean(ARG_HAS_GRANTED_PERMISSION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The toolbar belongs to the hosting activity, not to this fragment's layout, so the title
        // is set on the shared toolbar each time this view is created.
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.praktoria));
        View view = inflater.inflate(R.layout.maps_fr, container, false);

        // The map fragment is declared in the inflated layout and found through the child fragment
        // manager; getMapAsync calls onMapReady later, so mMap is still null when this method
        // returns.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        sateliteIV = view.findViewById(R.id.satelite);
        sateliteIV.setOnClickListener(this);
        // Created here so that zoomToUserLocation has a client by the time onMapReady or onResume
        // calls it.
        fusedLocationProviderClient
                = LocationServices.getFusedLocationProviderClient(getActivity());

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Both marker sets are added before the listeners are attached; the marker titles are what
        // onMarkerClick and onInfoWindowClick pass on as station names.
        SetUpStationMarkers setUpStationMarkers = new SetUpStationMarkers(getContext());
        setUpStationMarkers.setUpProastiakos(mMap);
        setUpStationMarkers.setUpStations(mMap);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnInfoWindowClickListener(this);

        // First zoom once the map exists; onResume also zooms, but on the first resume mMap may
        // still be null, so this call covers that case.
        zoomToUserLocation();
    }


    @Override
    public void onInfoWindowClick(Marker marker) {
        // The marker title is passed as the station extra, so the details screen receives the same
        // localized name shown on the marker.
        startActivity(new Intent(getActivity(), ShowStationInfo.class).putExtra("station", marker.getTitle()));
    }


    @Override
    public boolean onMarkerClick(Marker marker) {
        // Title and body both come from the marker title: a marker titled with the R.string.patra
        // text gets that text plus " - " plus the R.string.orario text as title, and "05:30-
        // 21:30" as body. A title that matches no station gives an empty body.
        new BottomDialog.Builder(getContext())
                .setTitle(marker.getTitle().concat(" - ").concat(getString(R.string.orario)))
                .setContent(getStationDesc(marker.getTitle()))
                .setPositiveText(getString(R.string.navigate))
                .setPositiveBackgroundColorResource(R.color.colorPrimary)
                .setPositiveTextColorResource(android.R.color.white)
                .onPositive(bottomDialog -> {
                    // Builds the navigation URI from the marker position, so a marker at latitude
                    // 38.24 and longitude 21.73 gives "google.navigation:q=38.24,21.73";
                    // setPackage limits the intent to the Google Maps app.
                    String navigationUri = "google.navigation:q=" + marker.getPosition().latitude + "," + marker.getPosition().longitude;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(navigationUri));
                    intent.setPackage("com.google.android.apps.maps");
                    startActivity(intent);

                })
                .show();
        // Returning false keeps the map's default marker behaviour, which moves the camera to the
        // marker and shows its info window, so the info window tap path stays reachable.
        return false;
    }



    @Override
    public void onResume() {
        super.onResume();
        // Skips the zoom when coming back with ShowStationInfo.isFromStationInfo set, so the
        // camera stays where it was; the flag is then cleared so only that one resume is skipped.
        if (!ShowStationInfo.isFromStationInfo) {
            zoomToUserLocation();
        }
        ShowStationInfo.isFromStationInfo = false;
    }

    private void zoomToUserLocation() {
        // Needs both the permission flag and a ready map, so setMyLocationEnabled is only called
        // when the flag says permission was granted.
        if (hasGrantedPermission && mMap != null) {
            mMap.setMyLocationEnabled(true);
            if (fusedLocationProviderClient != null) {
                // getLastLocation can succeed with a null location, for example when no fix is
                // cached, and then the camera is left unchanged. Passing the activity ties the
                // listener to its lifecycle, so it is removed when the activity stops.
                fusedLocationProviderClient.getLastLocation().addOnSuccessListener(
                        getActivity(), new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                if (location != null) {
                                    LatLng location_now = new LatLng(location.getLatitude(), location.getLongitude());
                                    // Animates to the position at zoom level 6; higher levels
                                    // would show a closer view.
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location_now, 6));
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void onClick(View v) {
        System.out.println("map click");
        // Toggles between two types: normal switches to satellite, and any other type, satellite
        // included, switches back to normal. The button icon is swapped on each change to match.
        if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            sateliteIV.setImageDrawable(ContextCompat.
                    getDrawable(getContext(), R.drawable.satelite));
        } else {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            sateliteIV.setImageDrawable(ContextCompat.
                    getDrawable(getContext(), R.drawable.terrain));
        }

    }


    /**
     * Compares the marker title against each localized station name in order and returns the hours
     * of the first match. Some entries come from string resources or append a localized note, and
     * a title matching no station returns an empty string. Each comparison loads a string
     * resource, so a station near the end costs many lookups; for example, a title equal to the
     * R.string.xalkida text passes every earlier check before returning "5:30 - 21:30".
     */
    private String getStationDesc(String station) {
        if (station.equals(getString(R.string.athens))) {
            return getString(R.string.orario_athens);
        } else if (station.equals(getString(R.string.kalavrita))) {
            return getString(R.string.orario_kalavrita);
        } else if (station.equals(getString(R.string.diakopto))) {
            return "07:30 - 19:30";
        } else if (station.equals(getString(R.string.patra))) {
            return "05:30- 21:30";
        } else if (station.equals(getString(R.string.rio))) {
            return "06:00 - 22:00";
        } else if (station.equals(getString(R.string.oinoi))) {
            return "06:00 - 22:00";
        } else if (station.equals(getString(R.string.thiva))) {
            return "07:00 - 23:00";
        } else if (station.equals(getString(R.string.livadia))) {
            return "06:30 - 22:30";
        } else if (station.equals(getString(R.string.davlia))) {
            return "07:00 - 08:30, 13:30 -20:00";
        } else if (station.equals(getString(R.string.tithorea))) {
            return "06:00 - 22:00";
        } else if (station.equals(getString(R.string.stylida))) {
            return "05:30 - 10:00 & 16:30 - 20:00";
        } else if (station.equals(getString(R.string.lamia))) {
            return "05:30 - 21:30";
        } else if (station.equals(getString(R.string.lianokladi))) {
            return "06:00 - 22:00";
        } else if (station.equals(getString(R.string.volos))) {
            return "05:00 - 24:00";
        } else if (station.equals(getString(R.string.palaiofarsalos))) {
            return "06:00 - 22:00";
        } else if (station.equals(getString(R.string.sofades))) {
            return "06:30 - 22:30";
        } else if (station.equals(getString(R.string.karditsa))) {
            return "05:00 - 21:00";
        } else if (station.equals(getString(R.string.larisa))) {
            return "00:00 - 24:00";
        } else if (station.equals(getString(R.string.trikala))) {
            return "05:00 - 14:00 & 16:00 - 22:00";
        } else if (station.equals(getString(R.string.kalabaka))) {
            return "05:00 - 21:00";
        } else if (station.equals(getString(R.string.rapsani))) {
            return "07:00 - 15:00";
        } else if (station.equals(getString(R.string.poroi))) {
            return "06:00 - 22:00";
        } else if (station.equals(getString(R.string.leptokaria))) {
            return "06:00 - 22:00";
        } else if (station.equals(getString(R.string.litoxoro))) {
            return "06:00 - 22:00";
        } else if (station.equals(getString(R.string.katerini))) {
            return "06:00 - 22:00";
        } else if (station.equals(getString(R.string.florina))) {
            return "05:30 - 11:00 & 15:00 - 17:30";
        } else if (station.equals(getString(R.string.amintaio))) {
            return "06:00 - 11:00,  14:00 - 17:00";
        } else if (station.equals(getString(R.string.edessa))) {
            return "04:30 - 14:00 & 17:00 - 20:30";
        } else if (station.equals(getString(R.string.skydra))) {
            return "06:00 - 22:00";
        } else if (station.equals(getString(R.string.kilkis))) {
            return "07:15 - 12:45, 16:15 - 18:45";
        } else if (station.equals(getString(R.string.naousa))) {
            return "05:00 - 08:30 & 11:00 - 13:30 & 16:30 - 21:30";
        } else if (station.equals(getString(R.string.veroia))) {
            return "05:30 - 08:30 & 11:30 - 13:30 & 16:30 - 21:00";
        } else if (station.equals(getString(R.string.alexsandria))) {
            return "05:30 - 08:30 & 11:00 - 13:00 & 15:30 - 20:30";
        } else if (station.equals(getString(R.string.plati))) {
            return "06:00 - 22:00";
        } else if (station.equals(getString(R.string.adendro))) {
            return "05:30 - 13:30";
        } else if (station.equals(getString(R.string.thessaloniki))) {
            return "04:30 - 23:00";
        } else if (station.equals(getString(R.string.rodopoli))) {
            return "08:00 - 12:00 & 17:00 -21:00";
        } else if (station.equals(getString(R.string.serres))) {
            return "08:00 - 12:00 & 17:00 - 21:00";
        } else if (station.equals(getString(R.string.livadia))) {
            return "06:30 - 22:30";
        } else if (station.equals(getString(R.string.drama))) {
            return "09:00 - 13:00 & 17:00 - 21:00";
        } else if (station.equals(getString(R.string.ksanthi))) {
            return "07:00 - 12:30 & 15:00 - 17:30";
        } else if (station.equals(getString(R.string.komotini))) {
            return "07:30 - 13:30 & 15:45 - 21:45";
        } else if (station.equals(getString(R.string.alexandrouoli))) {
            return getString(R.string.orario_alexandroupoli);
        } else if (station.equals(getString(R.string.orestada))) {
            return "04:45 - 06:00, 09:30 -12:30, 16:15 -20:00";
        } else if (station.equals(getString(R.string.vissa))) {
            return "09:30 - 12:30, 16:30-19:30";
        } else if (station.equals(getString(R.string.zeugolatio))) {
            return "6:00 - 22:00";
        } else if (station.equals(getString(R.string.kiato))) {
            return "5:10 - 21:25";
        } else if (station.equals(getString(R.string.korinthos))) {
            return "5:15 - 21:45";
        } else if (station.equals(getString(R.string.ag_theodoroi))) {
            return "6:00 - 22:00";
        } else if (station.equals(getString(R.string.kineta))) {
            return "6:00 - 22:00";
        } else if (station.equals(getString(R.string.megara))) {
            return "6:00 - 22:00";
        } else if (station.equals(getString(R.string.peramos))) {
            return "6:10 - 22:10";
        } else if (station.equals(getString(R.string.magoula))) {
            return "06:15 - 22:15";
        } else if (station.equals(getString(R.string.aspropirgos))) {
            return "6:00 - 22:00";
        } else if (station.equals(getString(R.string.piraias))) {
            return "5:30 - 22:30";
        } else if (station.equals(getString(R.string.ag_anargyroi))) {
            return "6:00 - 22:00";
        } else if (station.equals(getString(R.string.liosia))) {
            return "05:30  - 21:30";
        } else if (station.equals(getString(R.string.ska))) {
            return "06:00 - 22:00";
        } else if (station.equals(getString(R.string.metamorfosi))) {
            return "06:00 - 22:00";
        } else if (station.equals(getString(R.string.irakleio))) {
            return "06:00 - 22:00";
        } else if (station.equals(getString(R.string.neratziotisa))) {
            return "06:00 - 22:00";
        } else if (station.equals(getString(R.string.kifisias))) {
            return "06:00 - 22:00";
        } else if (station.equals(getString(R.string.pentelis))) {
            return "06:00 - 22:00";
        } else if (station.equals(getString(R.string.plakentia))) {
            return "06:00 - 22:00";
        } else if (station.equals(getString(R.string.palini))) {
            return "5:30 - 21:30";
        } else if (station.equals(getString(R.string.kantza))) {
            return "5:45 - 21:45";
        } else if (station.equals(getString(R.string.koropi))) {
            return "5:00 - 22:00";
        } else if (station.equals(getString(R.string.aerodromio))) {
            return "5:00 - 22:00";
        } else if (station.equals(getString(R.string.ag_stefanos))) {
            return "6:00 - 22:00";
        } else if (station.equals(getString(R.string.afidnai))) {
            // The same R.string.orario_afidnai note is appended here and for the next station.
            return "6:00 - 22:00 " + getString(R.string.orario_afidnai);
        } else if (station.equals(getString(R.string.ag_thomas))) {
            return "13:00 - 19:00 " + getString(R.string.orario_afidnai);
        } else if (station.equals(getString(R.string.xalkida))) {
            return "5:30 - 21:30";
        } else if (station.equals(getString(R.string.axarnai))) {
            return getString(R.string.orario_axarnai);
        } else {
            // An empty result leaves the bottom dialog body blank instead of failing.
            return "";
        }
    }


}
