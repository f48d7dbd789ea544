package com.belbero.krammer;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One page of nearby places. nextPageToken is null on the last page.
 */
class DM_PoiList {

    @SerializedName("next_page_token")
    String nextPageToken;

    ArrayList<DM_PoiItem> results;

}
