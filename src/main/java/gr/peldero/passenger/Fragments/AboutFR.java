/*
 * Inflates the about screen, puts the about heading into the activity's shared toolbar, and makes
 * the about text open an external web page through an ACTION_VIEW intent when it is tapped.
 */
package gr.peldero.passenger.Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import gr.peldero.passenger.R;

public class AboutFR extends Fragment {
    TextView about;
    Toolbar toolbar;
    TextView toolbarTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.about, container, false);
        // Blanks the activity's own title, because the visible heading is written into the
        // toolbar_title TextView inside the activity toolbar.
        getActivity().setTitle("");
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.about));
        about = v.findViewById(R.id.about_tv);
        about.setOnClickListener((view) ->{
            Intent startBrowser = new Intent(Intent.ACTION_VIEW);
            startBrowser.setData(Uri.parse("https://www.facebook.com/SampleDeveloper"));
            startActivity(startBrowser);
        });
        return v;
    }
}
