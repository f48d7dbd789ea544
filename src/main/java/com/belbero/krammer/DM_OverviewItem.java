package com.belbero.krammer;

/**
 * One dashboard carousel entry. youtube, link and banner default to "" because the dashboard
 * calls equals/isEmpty on them unguarded.
 */
class DM_OverviewItem {
    String nid;
    String thumbnail;
    String type;
    String path;
    String title;
    String youtube = "";
    String link = "";
    String banner = "";
}
