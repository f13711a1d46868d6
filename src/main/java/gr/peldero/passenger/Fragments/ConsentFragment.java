/*
 * Displays a legal document in a WebView. newInstance stores the document type in the arguments,
 * and onCreateView asks TermsHandler for that type's address and loads it.
 */
package gr.peldero.passenger.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import gr.peldero.passenger.R;
import gr.peldero.passenger.TermsHandler;
import gr.peldero.passenger.enums.ConsentType;

/**
 * Shows the terms (ConsentType.TERMS) or the privacy policy (ConsentType.PRIVACY) in a WebView,
 * from the address TermsHandler keeps for that document.
 */
public class ConsentFragment extends Fragment {

    private static final String ARG_TYPE = "type";

    /**
     * type is a ConsentType number, as returned by getType(). It lives in the fragment arguments,
     * so a recreated fragment still knows which document to show.
     */
    public static ConsentFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        ConsentFragment fragment = new ConsentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consent, container, false);

        int type = getArguments().getInt(ARG_TYPE);

        WebView webView = view.findViewById(R.id.consentWebView);
        webView.getSettings().setJavaScriptEnabled(true);

        String address = new TermsHandler(getActivity()).getTermsORPrivacy(type, ConsentType.PDF.getType());
        // An empty address leaves the WebView blank rather than loading an empty URL.
        if (!address.isEmpty())
            webView.loadUrl(address);

        return view;
    }
}
