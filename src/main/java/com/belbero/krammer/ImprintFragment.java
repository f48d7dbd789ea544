/*
 * Shows a static imprint page. It styles the parent toolbar in its own color with only the back
 * button visible, then renders fixed HTML into a TextView whose links respond to taps. getColor
 * reads the context stored in onAttach, so initScreen depends on onAttach having run.
 */
package com.belbero.krammer;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

public class ImprintFragment extends RootFragment {

    /**
     * Set in onAttach; getColor needs it.
     */
    private Context context;

    public ImprintFragment() {
    }

    @Override
    public int getColor() {
        // The imprint color is used for the toolbar, tabs, back button and status bar.
        return ContextCompat.getColor(context, R.color.shkLogo1);
    }

    @Override
    public void initScreen() {
        // The toolbar belongs to the root parent's view. Without a root parent, no styling
        // happens.
        Fragment rootParent = getRootParent(this);

        if (rootParent != null) {
            View parentView = rootParent.getView();

            RelativeLayout rel = parentView.findViewById(R.id.toolbar);
            rel.setBackgroundColor(getColor());
            rel.setVisibility(View.VISIBLE);

            TabLayout tabLayout = parentView.findViewById(R.id.tabs);
            tabLayout.setBackgroundColor(getColor());

            TextView txtTitle = parentView.findViewById(R.id.lblTitle);
            // Unlike the hotline screen, the title is shown unchanged, not upper-cased.
            txtTitle.setText(title);

            // The page has no list, so the view toggle, search, favorite and share buttons are all
            // hidden.
            ImageButton changeViewButton = parentView.findViewById(R.id.button_changeView);
            changeViewButton.setVisibility(View.GONE);

            ImageButton searchButton = parentView.findViewById(R.id.button_search);
            searchButton.setVisibility(View.GONE);

            ImageButton favoriteButton = parentView.findViewById(R.id.button_favorite);
            favoriteButton.setVisibility(View.GONE);

            ImageButton shareButton = parentView.findViewById(R.id.button_share);
            shareButton.setVisibility(View.GONE);

            ImageButton backButton = parentView.findViewById(R.id.button_back);
            backButton.setVisibility(View.VISIBLE);
            backButton.setBackgroundColor(getColor());

            setStatusBarColor(getColor());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain a TextView with id text, which receives the rendered page.
        View view = inflater.inflate(R.layout.fragment_impressum, container, false);

        // Init Screen
        initScreen();

        TextView txtHtml = view.findViewById(R.id.text);

        // Html.fromHtml renders the p, br, b, strong and a tags. "&nbsp;" becomes a non-breaking
        // space. The tel: and mailto: anchors become tappable links once the movement method below
        // is set.
        String html = "<p><strong>Herausgeber:</strong><br />" +
                      "Musterhaus Medien AG</p></h3>" +
                      "<p><b>Betreiber:</b><br />" +
                      "Musterhaus Medien AG<br />" +
                      "Musterstrasse 1<br />" +
                      "12345 Musterstadt</p>" +
                      "<p>Member of Musterhaus Gruppe</p>" +
                      "<p>Gesellschaftssitz, Gerichtsstand<br />" +
                      "und Registergericht Musterstadt<br />" +
                      "Ust-Id Nr.: DE 000 000 000</p>" +
                      "<p><b>Geschäftsführung:</b><br />" +
                      "Dr. Max Mustermann, Erika Musterfrau</p>" +
                      "<p><b>Kontakt:</b><br />" +
                      "Tel.: <a href=\"tel:+49301234500\">+49 (0) 30 1234 - 500</a> oder <a href=\"tel:+49301234501\">+49 (0) 30 1234 - 501</a><br />" +
                      "Fax: <a href=\"tel:+49301234599\">+49 (0) 30 1234 - 599</a><br />" +
                      "E-Mail: <a href=\"mailto:info@redaktion.example\">info@redaktion.example</a><br /><br />" +
                      "<b>Chefredaktion:</b><br />" +
                      "Dr. Max Mustermann, Erika Musterfrau<br /><br />" +
                      "<b>Redaktion / Moderation:</b><br />" +
                      "Anna Beispiel, Paul Beispiel,&nbsp;<br />" +
                      "Lena Probe, Jonas Probe</p>" +
                      "<p><strong>Post-Produktion:&nbsp;</strong><br />" +
                      "Tom Muster, Lisa Muster</p>" +
                      "<p><b>Werbung / Marketing:</b><br />" +
                      "<a href=\"mailto:info@redaktion.example\">info@redaktion.example</a></p>" +
                      "<p><strong>Fachkanal ist ein Projekt der Musterhaus Medien AG</strong></p>" +
                      "<p><b>Konzeption und Realisierung:</b><br />" +
                      "Musterhaus Medien AG<br /><br />" +
                      "<b>Videoproduktion:</b><br />" +
                      "Musterhaus Medien AG<br /><br />" +
                      "<b>Content:</b><br />" +
                      "Musterhaus Medien AG</p>" +
                      "<p><b>Haftung:</b><br />" +
                      "Alle auf Fachkanal veröffentlichten Informationen werden von Autoren und Branchenexperten sorgfältig auf Richtigkeit geprüft. " +
                      "Trotzdem ergeben sich durch Wandel in Technik und Forschung neue Erkenntnisse. Eine Haftung für Inhalte, die unter Fachkanal abrufbar sind, " +
                      "wird ausgeschlossen. Gleiches gilt für Inhalte unserer Förderer und Inhalte Dritter, zu denen durch Verlinkung lediglich eine Verknüpfung hergestellt ist.<br /><br />" +
                      "<b>Urheberrecht:</b><br />" +
                      "Alle Beiträge und Abbildungen auf www.fachkanal.example sind urheberrechtlich geschützt. Jede Verwertung außerhalb der durch das " +
                      "Urheberrechtsgesetz festgelegten Grenzen ist ohne Zustimmung des Herausgebers unzulässig.<br /><br />" +
                      "<b>Gebrauchsnamen:</b><br />" +
                      "Die Wiedergabe von Gebrauchs- und Handelsnamen sowie Warenbezeichnungen auf Fachkanal berechtigen nicht zur Annahme, " +
                      "dass solche Namen von jedermann genutzt werden dürfen. Oft handelt es sich um gesetzlich geschützte, eingetragene Warenzeichen, " +
                      "auch wenn sie nicht als solche gekennzeichnet sind.</p>";

        // HtmlCompat picks the fromHtml overload that suits the running Android version.
        txtHtml.setText(HtmlCompat.fromHtml(html));
        // Without LinkMovementMethod the anchors look like links, but taps on them do nothing.
        txtHtml.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        context = c;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
