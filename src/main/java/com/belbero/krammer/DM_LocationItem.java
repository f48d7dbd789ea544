package com.belbero.krammer;

/**
 * One location near the requested point. dist is in km with a '.' decimal point, type is a
 * comma-separated list of type codes, lat and lng are unparsed strings.
 */
class DM_LocationItem {
    String dist;
    String title;
    String type;
    String str;
    String zip;
    String city;
    String tel;
    String fax;
    String lat;
    String lng;
    String svg;
}
