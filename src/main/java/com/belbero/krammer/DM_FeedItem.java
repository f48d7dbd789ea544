package com.belbero.krammer;

/**
 * One push news entry. type may be null; "Branchenpost" marks an entry shown as a web page.
 */
class DM_FeedItem {
    String nid;
    String title;
    String date;
    String content;
    String type;
}
