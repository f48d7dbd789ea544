package com.belbero.krammer;

/**
 * One hotline, partner or organisation. address, info, website and mobile must not be null.
 * listType is set after loading; directOpen opens link directly instead of the detail screen.
 */
class DM_CompanyItem {
    String title;
    /**
     * Path or URL of the logo, or the SVG markup itself.
     */
    String svg;
    String address;
    String info;
    String website;
    String mobile;
    String link;
    ListType listType;
    boolean directOpen;
}
