/*
 * Shows a static privacy statement in a text view. When the view is created, the fragment reuses
 * the parent screen's toolbar: it tints the toolbar and tabs in one color and hides every action
 * button except back. It then fills a text view with HTML-formatted text whose links can be
 * tapped. The color comes from the context stored in onAttach, so getColor and initScreen rely on
 * onAttach having run first, which the fragment lifecycle ensures before onCreateView. initScreen
 * works on the root parent's view, because this fragment's own view has not been returned yet when
 * it is called.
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

/**
 * Extends RootFragment, whose getRootParent, title and setStatusBarColor are used below, and
 * overrides getColor and initScreen so the shared chrome takes this screen's color.
 */
public class PrivacyFragment extends RootFragment {

    //region Variables
    private Context context;


    //endregion

    //region Overrides
    @Override
    public int getColor() {
        // Resolves the color resource through the context saved in onAttach, so this only works
        // once the fragment is attached.
        return ContextCompat.getColor(context, R.color.shkLogo1);
    }

    /**
     * Configures the chrome owned by the outermost parent fragment: it tints the toolbar and tabs,
     * sets the title, and leaves only back visible of the five toolbar buttons.
     */
    @Override
    public void initScreen() {
        Fragment rootFragment = getRootParent(PrivacyFragment.this);
        // If no root parent is found, nothing is changed and the toolbar stays as the previous
        // screen left it.
        if (rootFragment != null) {
            // Views are looked up in the root parent's layout, and each id must exist there, since
            // every lookup below is used without a null check.
            View view = rootFragment.getView();

            RelativeLayout toolBar = view.findViewById(R.id.toolbar);
            toolBar.setBackgroundColor(getColor());
            toolBar.setVisibility(View.VISIBLE);

            TabLayout tabLayout = view.findViewById(R.id.tabs);
            tabLayout.setBackgroundColor(getColor());

            TextView titleLabel = view.findViewById(R.id.lblTitle);
            titleLabel.setText(title);

            ImageButton changeViewButton = view.findViewById(R.id.button_changeView);
            // Visibility changes stay on the shared toolbar, so these four buttons remain hidden
            // until another screen sets them again.
            changeViewButton.setVisibility(View.GONE);

            ImageButton searchButton = view.findViewById(R.id.button_search);
            searchButton.setVisibility(View.GONE);

            ImageButton favoriteButton = view.findViewById(R.id.button_favorite);
            favoriteButton.setVisibility(View.GONE);

            ImageButton shareButton = view.findViewById(R.id.button_share);
            shareButton.setVisibility(View.GONE);

            ImageButton backButton = view.findViewById(R.id.button_back);
            backButton.setVisibility(View.VISIBLE);
            backButton.setBackgroundColor(getColor());

            // The status bar gets the same color as the toolbar, tabs and back button, so the
            // whole top area matches.
            setStatusBarColor(getColor());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment's container adds the view once it is
        // returned.
        View rootView = inflater.inflate(R.layout.fragment_impressum, container, false);
        // Runs before this fragment's own view exists, which works only because initScreen touches
        // nothing but the root parent's view.
        initScreen();

        // The layout must contain a view with id text, and that view receives the whole statement.
        TextView textView = rootView.findViewById(R.id.text);
        // The statement is one concatenated HTML literal with paragraphs, bold headings, a
        // bulleted list and mailto, tel and web anchors, converted by HtmlCompat.fromHtml before
        // being set.
        textView.setText(HtmlCompat.fromHtml(
                "<p><strong>Datenschutzerklärung</strong><br>" +
                "Information der Beispiel Medien AG gemäß Datenschutz-Grundverordnung (DSGVO)</p></h3>" +

                "<p>Jede Person hat, als Grundrecht, das Recht auf Schutz der sie betreffenden personenbezogenen Daten. " +
                "Die Beispiel Medien AG respektiert dieses Grundrecht. " +
                "Die EU-Datenschutz-Grundversorgung (DSGVO) konkretisiert und stärkt dieses Grundrecht aller EU-Bürger. " +
                "Die DSGVO verpflichtet die BMA zu nachstehenden Informationen:</p>" +

                "<p><b>1. Wer ist für die Datenverarbeitung verantwortlich und an wen können Sie sich wenden?</b><br><br>" +
                "Für alle personenbezogenen Daten, welche von der Beispiel Medien AG erhoben und verarbeitet werden, ist die Beispiel Medien AG, Musterweg 1, 12345 Musterstadt verantwortlich. " +
                "Sie erreichen die Beispiel Medien AG unter <a href=\"mailto:info@beispiel-medien.example\">info@beispiel-medien.example</a> oder unter Telefon <a href=\"tel:+49300000000\">+49 30 0000000</a> oder unter Fax <a href=\"tel:+49300000001\">+49 30 0000 001</a>.</p>" +

                "<p><b>2. Welche Daten werden verarbeitet und aus welchen Quellen stammen diese Daten?</b><br><br>" +
                "Die Beispiel Medien AG verarbeitet jene personenbezogenen Daten, die Sie der Beispiel Medien AG im Rahmen Ihrer Korrespondenz (Mail, Post, Zustimmung Newsletter-Mailing) überlassen; außerdem jene personenbezogenen Daten, welche aus öffentlichen zugänglichen Quellen (wie z.B. Telefonbuch) stammen; schließlich Daten, die aus Zahlungen aus der Geschäftstätigkeit stammen. " +
                "Zu den personenbezogenen Daten können Ihr Name, Beruf, Adresse, Mail-Adresse, Telefon-, Mobil-, und Fax-Nr. sowie Informationen aus Ihrem elektronischen Verkehr (z.B. Cookies) bei Ihrem Besuch auf den von der Beispiel Medien AG betreuten Homepages gehören.</p>" +

                "<p><b>3. Für welche Zwecke und auf welcher Rechtsgrundlage werden Ihre Daten verarbeitet?</b><br><br>" +
                "Die Beispiel Medien AG verarbeitete Ihre personenbezogenen Daten im Einklang mit den Bestimmungen der Europäischen Datenschutz-Grundverordnung (DSGVO) und dem Deutschen Datenschutzgesetz, und zwar<br><ul>" +
                    "<li>&nbsp; im Rahmen und für Zwecke der durch Sie erteilten Einwilligung (Art. 6 Abs. 1a DSVGO);</li>" +
                    "<li>&nbsp; allenfalls zur Erfüllung eines Vertrages mit Ihnen (Art. 6 Abs. 1b DSVGO);</li>" +
                    "<li>&nbsp; soweit erforderlich zur Wahrung berechtigter Interessen der Beispiel Medien AG, soweit nicht Ihre Interessen oder Grundrechte oder Grundfreiheiten, die den Schutz Ihrer personenbezogenen Daten erfordern, überwiegen (Art. 6 Abs. 1f DSVGO), z.B. in den folgenden Fällen:</li>" +
                    "<li>&nbsp; zur Rechnungsstellung</li>" +
                    "<li>&nbsp; zur Führung des Adress-/Mail-Verzeichnisses</li>" +
                    "<li>&nbsp; zur Erstellung von Einladungen zu Veranstaltungen der Beispiel Medien AG und für Informationen zum Medienangebot der Beispiel Medien AG, soweit Sie der Nutzung Ihrer Daten zu diesen Zwecken nicht gemäß Art. 21 DSGVO widersprechen.</li>" +
                "</ul>Wenn Sie eine Einwilligung zur Verarbeitung Ihrer personenbezogenen Daten erteilen und/oder erteilt haben, erfolgt eine Verarbeitung nur gemäß den in der Zustimmungserklärung festgelegten Zwecken. Sie können eine erteilte Einwilligung jederzeit mit Wirkung für die Zukunft zur Gänze oder für bestimmte Zwecke widerrufen.<br><br>" +

                "<b>4. Wer erhält Ihre Daten?</b><br><br>" +
                "Innerhalb der Beispiel Medien AG erhalten diejenigen Stellen und Mitarbeiter Ihre Daten, die diese zur Erfüllung von vertraglichen Pflichten sowie von berechtigten Interessen benötigen. Darüber hinauserhalten beauftragte Auftrags-Verarbeiter (z.B. IT-Dienstleister, Steuerberater, Post, Versandunternehmen) Ihre Daten, sofern diese die Daten zur Erfüllung ihrer jeweiligen Leistungen benötigen. Sämtliche Auftrags-Verarbeiter sind vertraglich dazu verpflichtet, Ihre Daten vertraulich zu behandeln und nur im Rahmen der Leistungserbringung zu verarbeiten. " +
                "Bei Vorliegen einer gesetzlichen oder aufsichtsrechtlichen Verpflichtung, können öffentliche Stellen Empfänger Ihrer personenbezogenen Daten sein. Ihre personenbezogenen Daten geben wir allerdings ausschließlich dann weiter, wenn wir dazu unbedingt gesetzlich verpflichtet sind.<br><br>" +

                "<b>5. Wie lange werden Ihre Daten gespeichert?</b><br><br>" +
                "Ihre personenbezogenen Daten werden, soweit erforderlich, für die Dauer Ihrer Zustimmung gespeichert sowie darüber hinaus gemäß den gesetzlichen Aufbewahrungs- und Dokumentationspflichten, wie z.B. aus steuerlichen Verpflichtungen.</p>" +

                "<p><strong>6. Welche Datenschutzrechte stehen Ihnen zu?</strong><br><br>" +
                "Sie haben das Recht, jederzeit Auskunft, Berichtigung, Löschung oder Einschränkung der Verarbeitung Ihrer gespeicherten Daten zu verlangen, " +
                "das Recht auf jederzeitigen Widerruf einer erteilten Einwilligung, ein Widerspruchsrecht gegen die Verarbeitung sowie ein Recht auf Übertragung Ihrer Daten an eine von Ihnen gewünschte Stelle. " +
                "Falls Sie der Meinung sind, dass die Beispiel Medien AG bei der Verarbeitung gegen Deutsches oder Europäisches Datenschutzrecht verstößt, wenden Sie sich bitte zunächst an die Beispiel Medien AG, um Ihre Bedenken klären zu können. " +
                "Jegliche Beschwerden können Sie darüber hinaus an die Bundesbeauftragte für den Datenschutz und die Informationsfreiheit, Husarenstraße 30, 53117 Bonn, E-Mail: <a href=\"mailto:poststelle@bfdi.bund.de\">poststelle@bfdi.bund.de</a> richten.</p>" +

                "<p><b>7. Anpassung dieser Information</b><br><br>" +
                "Bitte beachten Sie, dass die Beispiel Medien AG bei Bedarf diese Information zur Datenverarbeitung ändert und aktualisiert. " +
                "Die jeweils aktuellste Version dieser Information finden Sie auf den Homepages <a href=\"http://www.beispiel-medien.example\">http://www.beispiel-medien.example</a> und <a href=\"https://www.beispiel-tv.example\">https://www.beispiel-tv.example</a>.</p>"));
        // Without a LinkMovementMethod, link spans in a TextView are drawn but ignore taps; with
        // it, tapping a link opens its mail, phone or web target.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        return rootView;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Keeps the context for getColor; onAttach runs before onCreateView, so the context is set
        // by the time the view is built.
        this.context = context;
    }

    @Override
    public void onDetach() {
        // Only defers to the superclass, so the stored context is kept after detaching.
        super.onDetach();
    }

//endregion
}
