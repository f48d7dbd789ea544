/*
 * Holds a latitude and longitude pair, both as strings.
 */
package com.belbero.krammer;

class Location {
    String lat;
    String lng;
}
