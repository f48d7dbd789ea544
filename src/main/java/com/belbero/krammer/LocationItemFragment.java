/*
 * Shows one location's details: distance, formatted name, localized category labels, address,
 * phone and fax, a map with a single red marker at the location, and a button that opens a route
 * query in an external maps app. locationItem must be assigned before onCreateView, which reads
 * all its fields. The MapView is created there with the saved state, and its lifecycle is then
 * driven by the forwarding overrides at the end. The map callback arrives asynchronously and also
 * reads only locationItem.
 */
package com.belbero.krammer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class LocationItemFragment extends RootFragment implements OnMapReadyCallback {
    /**
     * Stored in onAttach, which runs before onCreateView, so getColor and the text lookups below
     * can use it.
     */
    private Context context;
    private MapView mapView;
    /**
     * Supplies every value shown here and is read both in onCreateView and later in the map
     * callback.
     */
    public DM_LocationItem locationItem;

    @Override
    public int getColor() {
        return ContextCompat.getColor(context, R.color.abhollager1);
    }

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

        ImageButton button = view.findViewById(R.id.button_changeView);
        button.setVisibility(View.GONE);
        button.setOnClickListener(null);

        view.findViewById(R.id.button_search).setVisibility(View.GONE);
        button.setOnClickListener(null);

        view.findViewById(R.id.button_favorite).setVisibility(View.GONE);
        button.setOnClickListener(null);

        view.findViewById(R.id.button_share).setVisibility(View.GONE);
        button.setOnClickListener(null);

        ImageButton btnBack = view.findViewById(R.id.button_back);
        btnBack.setBackgroundColor(getColor());
        btnBack.setVisibility(View.VISIBLE);

        setStatusBarColor(getColor());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_item, container,  false);
        // Styles the shared toolbar of the root parent, not the layout just inflated.
        initScreen();

        // Map init
        mapView = view.findViewById(R.id.mapview);
        // MapView needs onCreate with the saved state before getMapAsync; onMapReady is then
        // called later on this fragment.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // The decimal point becomes a comma before it fills the "<dist>" placeholder; for example
        // "3.5" yields "3,5".
        String distWithCommas = locationItem.dist.replace(".", ",");
        String dist = context.getResources().getString(R.string.distance).replace("<dist>", distWithCommas);
        ((TextView) view.findViewById(R.id.distance)).setText(dist);

        // The title arrives HTML-escaped and is unescaped first so Html.fromHtml sees real tags.
        // For example, "&lt;b&gt;" becomes "<b>".
        Spanned html = Html.fromHtml(StringEscapeUtils.unescapeHtml4(locationItem.title), null, new HtmlTagHandler());
        ((TextView) view.findViewById(R.id.title)).setText(html);

        // Each category's get() string found in the raw type text is swapped for its localized
        // label, one category at a time. A type holding the Abhollager string, for example, shows
        // the standorte_lager label in its place, and text matching no category stays as it is.
        String type = locationItem.type.replace(LocationType.Abhollager.get(), getResources().getString(R.string.standorte_lager));
        type = type.replace(LocationType.Ausstellung.get(), getResources().getString(R.string.standorte_ausstellung));
        type = type.replace(LocationType.Niederlassung.get(), getResources().getString(R.string.standorte_niederlassung));
        type = type.replace(LocationType.Zentrale.get(), getResources().getString(R.string.standorte_zentrale));
        ((TextView) view.findViewById(R.id.types)).setText(type);

        ((TextView) view.findViewById(R.id.vicinity)).setText(locationItem.str);

        ((TextView) view.findViewById(R.id.zip)).setText(StringUtils.leftPad(locationItem.zip, 5, "0")
        + " " + locationItem.city);

        ((TextView) view.findViewById(R.id.tel_nr)).setText(locationItem.tel);

        ((TextView) view.findViewById(R.id.fax_nr)).setText(locationItem.fax);

        View btnRoute = view.findViewById(R.id.show_route);
        btnRoute.setOnClickListener(v -> {
            // Opens whichever app handles the maps URL, using street, zip and city as the query
            // text; characters such as & # ? are encoded so they stay part of it.
            String query = "http://maps.google.co.in/maps?q=" + Uri.encode(locationItem.str + "," + locationItem.zip + " " + locationItem.city, " ,");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(query));
            context.startActivity(intent);
        });

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // lat and lng arrive as strings and are parsed here; a non-numeric value makes parseDouble
        // throw a NumberFormatException. Zoom 15 is closer than the list screen's 13.
        googleMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(locationItem.lat), Double.parseDouble(locationItem.lng))).title(locationItem.title).
                icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(locationItem.lat), Double.parseDouble(locationItem.lng)), 15));
        googleMap.getUiSettings().setZoomControlsEnabled(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onResume() {
        // Each lifecycle override forwards to the MapView, which the Maps library requires for the
        // map to start, stop and release its resources.
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
}
