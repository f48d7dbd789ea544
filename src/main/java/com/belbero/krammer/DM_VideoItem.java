package com.belbero.krammer;

import java.io.Serializable;

/**
 * One video of a list or detail response. Favourites keep instances in Java serialization, so
 * serialVersionUID stays fixed.
 */
class DM_VideoItem implements Serializable {

    private static final long serialVersionUID = 1L;

    String nid;
    String title;
    String content;
    /**
     * Formatted "dd.MM.yyyy".
     */
    String date;
    String type;
    /**
     * May be null.
     */
    String nr;
    /**
     * Path relative to the site root, or an absolute URL.
     */
    String thumbnail;
    /**
     * YouTube video id.
     */
    String youtube;
    String path;
}
