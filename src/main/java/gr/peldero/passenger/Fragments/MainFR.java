package gr.peldero.passenger.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import gr.peldero.passenger.R;

/**
 * The home screen of MainActivity. Its buttons call MainActivity.issueTicketFromMain and, for the suburban line,
 * the accessibility request, the website and About, MainActivity.openFromMain (android:onClick).
 */
public class MainFR extends Fragment {

    Toolbar toolbar;
    TextView toolbarTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.main_fr, container, false);
        // The toolbar belongs to the host activity's layout, not this one. A host without
        // R.id.toolbar throws here. The title is reset each time the view is created.
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.app_name));
        return v;
    }
}
