/*
 * Lets the user pick one location category from a radio group for the list screen that opened it.
 * The radio group is preselected from the parent's currentLocationType. Each click writes the
 * chosen category to the parent's checkedLocationType and sets a matching title on it. The
 * parent's own initScreen later compares the two fields and reloads only when they differ, so this
 * fragment never triggers a reload itself.
 */
package com.belbero.krammer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class LocationFilterFragment extends RootFragment implements View.OnClickListener {
    /**
     * Must be assigned before the view is created: onCreateView reads currentLocationType from it
     * and onClick writes checkedLocationType and the title into it.
     */
    public LocationViewFragment parent;
    @Override
    public int getColor() {
        return ContextCompat.getColor(getActivity(), R.color.abhollager1);
    }

    /**
     * Styles the toolbar held in the root parent's view rather than this fragment's layout, and
     * does nothing when there is no root parent.
     */
    @Override
    public void initScreen() {
        Fragment rootParent = getRootParent(this);
        if (rootParent == null) return;

        View view = rootParent.getView();
        RelativeLayout toolbar = view.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getColor());
        toolbar.setVisibility(View.VISIBLE);

        view.findViewById(R.id.tabs).setBackgroundColor(getColor());

        ((TextView) view.findViewById(R.id.lblTitle)).setText(title);

        // INVISIBLE keeps the change-view button's layout space, while the next three buttons are
        // GONE and give theirs up.
        view.findViewById(R.id.button_changeView).setVisibility(View.INVISIBLE);

        view.findViewById(R.id.button_search).setVisibility(View.GONE);

        view.findViewById(R.id.button_favorite).setVisibility(View.GONE);

        view.findViewById(R.id.button_share).setVisibility(View.GONE);

        ImageButton btnBack = view.findViewById(R.id.button_back);
        btnBack.setBackgroundColor(getColor());
        btnBack.setVisibility(View.VISIBLE);

        setStatusBarColor(getColor());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_location_filter, container,  false);
        // Can run before the inflated view is attached because it only touches the root parent's
        // view.
        initScreen();

        view.findViewById(R.id.radio_all).setOnClickListener(this);
        view.findViewById(R.id.radio_lager).setOnClickListener(this);
        view.findViewById(R.id.radio_ausstellung).setOnClickListener(this);
        view.findViewById(R.id.radio_niederlassung).setOnClickListener(this);
        view.findViewById(R.id.radio_zentrale).setOnClickListener(this);

        // Each case checks the button matching the parent's active category, so the list's current
        // filter is shown as selected on entry.
        RadioGroup rg = view.findViewById(R.id.radio_group);
        switch (parent.currentLocationType) {
            case Alle:
                rg.check(R.id.radio_all);
                break;
            case Abhollager:
                rg.check(R.id.radio_lager);
                break;
            case Ausstellung:
                rg.check(R.id.radio_ausstellung);
                break;
            case Niederlassung:
                rg.check(R.id.radio_niederlassung);
                break;
            case Zentrale:
                rg.check(R.id.radio_zentrale);
                break;
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // The cast holds because this listener is registered only on the five radio buttons above.
        boolean checked = ((RadioButton) view).isChecked();
        switch(view.getId()) {
            case R.id.radio_all:
                // Each case changes the parent only when the clicked button ends up checked.
                if (checked) {
                    parent.checkedLocationType = LocationType.Alle;
                    parent.setTitle(getResources().getString(R.string.standorte_all));
                }
                break;
            case R.id.radio_lager:
                if (checked) {
                    parent.checkedLocationType = LocationType.Abhollager;
                    parent.setTitle(getResources().getString(R.string.standorte_lager));
                }
                break;
            case R.id.radio_ausstellung:
                if (checked) {
                    parent.checkedLocationType = LocationType.Ausstellung;
                    parent.setTitle(getResources().getString(R.string.standorte_ausstellung));
                }
                break;
            case R.id.radio_niederlassung:
                if (checked) {
                    parent.checkedLocationType = LocationType.Niederlassung;
                    parent.setTitle(getResources().getString(R.string.standorte_niederlassung));
                }
                break;
            case R.id.radio_zentrale:
                if (checked) {
                    parent.checkedLocationType = LocationType.Zentrale;
                    parent.setTitle(getResources().getString(R.string.standorte_zentrale));
                }
                break;
        }
    }
}
