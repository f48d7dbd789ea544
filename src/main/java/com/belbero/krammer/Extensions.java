package com.belbero.krammer;

import java.util.ArrayList;

/**
 * Marks the rows of the alphabetical lists in place. An item is a Header when the first letter of
 * its title differs from the item before it (ignoring case), so the first item is one too.
 */
class Extensions {

    static void determineViewTypeForCompanies(ArrayList<DM_CompanyItem> items) {
        String previous = null;
        for (DM_CompanyItem item : items) {
            item.listType = isNewLetter(previous, item.title) ? ListType.Header : ListType.Item;
            previous = item.title;
        }
    }

    static void determineViewTypeForProducers(ArrayList<DM_ProducerItem> items) {
        String previous = null;
        for (DM_ProducerItem item : items) {
            item.listType = isNewLetter(previous, item.title) ? ListType.Header : ListType.Item;
            previous = item.title;
        }
    }

    /**
     * The adapters print title.charAt(0) in header rows, so an empty title is never a Header.
     */
    private static boolean isNewLetter(String previous, String title) {
        if (title == null || title.isEmpty()) {
            return false;
        }
        if (previous == null || previous.isEmpty()) {
            return true;
        }
        return Character.toUpperCase(previous.charAt(0)) != Character.toUpperCase(title.charAt(0));
    }
}
