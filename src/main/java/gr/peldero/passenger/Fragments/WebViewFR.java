/*
 * Displays a web page inside the fragment and puts a caller-supplied title on the hosting
 * activity's toolbar. Both the title and the url are read from the fragment arguments, so the
 * fragment must be created with a Bundle holding those two keys.
 */
package gr.peldero.passenger.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import gr.peldero.passenger.R;

public class WebViewFR extends Fragment {

    Toolbar toolbar;
    TextView toolbarTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview, container, false);

        String title = getArguments().getString("title");

        // The toolbar belongs to the activity's layout, not this fragment's view, so it is found
        // through getActivity().
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(title);

        WebView webView = view.findViewById(R.id.the_webview);
        // JavaScript is off by default in a WebView and is switched on so that script-driven pages
        // work.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.loadUrl(getArguments().getString("url"));

        return view;
    }
}
