/*
 * Shows a form for a passenger's trip and contact details and sends them as an email through the
 * device's mail app. onCreateView binds the ten EditText fields and the send button, with the
 * fragment as the button's click listener. onClick reads every field at the moment of the tap and
 * fills them into the amea_mail_body string resource as the message text, with the recipient and
 * subject taken from resources.
 */
package gr.peldero.passenger.Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import gr.peldero.passenger.R;

public class AmeaFR extends Fragment implements View.OnClickListener {

    Toolbar toolbar;
    TextView toolbarTitle;
    Button send;

    EditText time;
    EditText embark_station;
    EditText disembark_station;
    EditText trip;
    EditText notes;
    EditText name;
    EditText surname;
    EditText mail;
    EditText phone;
    EditText mobile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.amea, container, false);

        send = v.findViewById(R.id.send);
        // Only the send button is registered, so onClick never has to check which view was tapped.
        send.setOnClickListener(this);

        time = v.findViewById(R.id.lost_date_time);
        embark_station = v.findViewById(R.id.lost_embark_station);
        disembark_station = v.findViewById(R.id.amea_arrive_station);
        trip = v.findViewById(R.id.lost_trip_et);
        notes = v.findViewById(R.id.lost_notes_et);
        name = v.findViewById(R.id.lost_name_et);
        surname = v.findViewById(R.id.lost_surname_et);
        mail = v.findViewById(R.id.lost_mail_et);
        phone = v.findViewById(R.id.amea_phone_et);
        mobile = v.findViewById(R.id.lost_mobile_et);

        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.amea));

        return v;
    }

    @Override
    public void onClick(View v) {
        // ACTION_SENDTO with a mailto: URI limits the choice to email apps; the recipient address
        // comes from the amea_mail resource.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.amea_mail)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.amea));
        // The ten field texts are passed by position, so the placeholders in amea_mail_body must
        // match this order and count; an empty field just yields empty text in the body.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.amea_mail_body, time.getText(), embark_station.getText(),
                disembark_station.getText(), trip.getText(), notes.getText(), name.getText(), surname.getText(),
                mail.getText(), phone.getText(), mobile.getText()));
        startActivity(intent);
    }
}
