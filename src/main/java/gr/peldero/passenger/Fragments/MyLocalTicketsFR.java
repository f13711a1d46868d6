/*
 * Shows the stored tickets in two tabs, active and inactive, and may ask the user to rate the app.
 * onCreateView loads the ticket list from the local database once, and the pager adapter hands
 * that same list with a tab position to each LocalTicketsFR page. The rate dialog is shown only
 * when MainActivity.user is set, enough tickets are stored, the app has not been rated, enough
 * logins have happened and the prompt check passes.
 */
package gr.peldero.passenger.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import gr.peldero.passenger.DatabaseNew;
import gr.peldero.passenger.MainActivity;
import gr.peldero.passenger.Offers;
import gr.peldero.passenger.POJOS.TheTickets;
import gr.peldero.passenger.R;

import java.util.ArrayList;

public class MyLocalTicketsFR extends Fragment {

    /**
     * Loaded in onCreateView before the adapter is set, since getItem reads this field for every
     * page it builds.
     */
    ArrayList<TheTickets> tickets_new;

    Toolbar toolbar;
    TextView toolbarTitle;
    View v;
    DatabaseNew db_new;

    private ViewPager viewPager;
    private PagerAdapter adapter;

    private TabLayout tabs;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.show_my_local_tickets, container, false);
        db_new = new DatabaseNew(getContext());
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.my_tickets));
        viewPager = v.findViewById(R.id.viewPager);
        tabs = v.findViewById(R.id.ticket_tabs);

        tickets_new = db_new.getTicketsForAdapter();

        adapter = new PagerAdapter(getFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        tabs.setupWithViewPager(viewPager);

        // Every condition must hold; the nested checks are skipped as soon as one fails.
        if (MainActivity.user != null && db_new.getTicketsNumber() >= MainActivity.MIN_NUM_TICKETS_FOR_RATE && !Offers.hasUserRateApp(getActivity())) {
            if (Offers.hasEnoughLoginsForRate(getActivity())) {
                if (Offers.shouldIShowRatePrompt(getActivity())) {
                    Offers.showRateDialog(getActivity());
                }
            }
        }


        return v;
    }


    private class PagerAdapter extends FragmentStatePagerAdapter {

        @Override
        public int getCount() {
            // Fixed at two pages, matching the two titles returned by getPageTitle.
            return 2;
        }

        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            LocalTicketsFR localTicketsFR = new LocalTicketsFR();
            Bundle b = new Bundle();
            // Both pages get the same full list and differ only by position, 0 for the active tab
            // and 1 for the inactive tab.
            b.putParcelableArrayList("tickets", tickets_new);
            b.putInt("position", position);
            localTicketsFR.setArguments(b);
            return localTicketsFR;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getResources().getString(R.string.active);
            } else if (position == 1) {
                return getResources().getString(R.string.inactive);
            }
            // Only reached for positions other than 0 and 1, which getCount never produces.
            return null;
        }
    }


}
