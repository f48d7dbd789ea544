/*
 * Holds a single Location value, with no behavior of its own.
 */
package com.belbero.krammer;

class Geometry {
    Location location;
}
