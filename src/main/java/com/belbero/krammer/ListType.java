/*
 * Marks a company entry as a letter header row or an ordinary row.
 */
package com.belbero.krammer;

public enum ListType {
    Header,
    Item
}
