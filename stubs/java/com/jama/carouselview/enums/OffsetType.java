// Stand-in for the carouselview library's OffsetType, which no registry serves: where the
// current carousel item sits when the carousel snaps to it.
package com.jama.carouselview.enums;

public enum OffsetType {
    /** The current item is centred in the carousel. */
    CENTER,
    /** The current item is aligned with the carousel's start edge. */
    START
}
