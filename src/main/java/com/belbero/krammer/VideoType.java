/*
 * Enumerates the kinds of video lists and maps each one to an API path template, a display name, a
 * type string for requests and a toolbar color. News_n_Market returns the same values as News in
 * every method. Overview has only a path; the other three methods give it an empty string or color
 * 0.
 */
package com.belbero.krammer;

import android.content.Context;

import androidx.core.content.ContextCompat;

public enum VideoType {
    News, News_n_Market, Report, Montage, Product, Overview, Market, Feed;

    /**
     * Returns a path template with page and items-per-page placeholders in angle brackets, plus a
     * filter-id path segment for Montage and Product; this method fills none of them. The Overview
     * value has no leading slash and no paging.
     */
    public String list() {
        String url = "";
        switch (this) {
            case News:
                url = "/api/nachrichten?page=<page>&items_per_page=<items_per_page>&_format=json";
                break;
            case News_n_Market:
                url = "/api/nachrichten?page=<page>&items_per_page=<items_per_page>&_format=json";
                break;
            case Report:
                url = "/api/reportage?page=<page>&items_per_page=<items_per_page>&_format=json";
                break;
            case Montage:
                url = "/api/montage/<filteredId>?page=<page>&items_per_page=<items_per_page>&_format=json";
                break;
            case Product:
                url = "/api/produkte/<filteredId>?page=<page>&items_per_page=<items_per_page>&_format=json";
                break;
            case Market:
                url = "/api/markt?page=<page>&items_per_page=<items_per_page>&_format=json";
                break;
            case Overview:
                url = "overview&_format=json";
                break;
            case Feed:
                url = "/api/news?page=<page>&items_per_page=<items_per_page>&_format=json";
                break;
        }
        return url;
    }

    /**
     * Display name of the type. It differs from getType only for Montage and Product, which use
     * separate string resources.
     */
    public String item(Context context) {
        String title = "";
        switch (this) {
            case News:
                title = context.getString(R.string.type_news);
                break;
            case News_n_Market:
                title = context.getString(R.string.type_news);
                break;
            case Report:
                title = context.getString(R.string.type_report);
                break;
            case Montage:
                title = context.getString(R.string.type_montagevideo);
                break;
            case Product:
                title = context.getString(R.string.type_produktvideo);
                break;
            case Market:
                title = context.getString(R.string.type_market);
                break;
            case Feed:
                title = context.getString(R.string.type_feed);
                break;
        }
        return title;
    }

    /**
     * Type string used in list requests, as VideoTableFragment passes it to loadVideoList.
     */
    String getType(Context context) {
        String type = "";
        switch (this) {
            case News:
                type = context.getString(R.string.type_news);
                break;
            case News_n_Market:
                type = context.getString(R.string.type_news);
                break;
            case Report:
                type = context.getString(R.string.type_report);
                break;
            case Montage:
                type = context.getString(R.string.type_montage);
                break;
            case Product:
                type = context.getString(R.string.type_product);
                break;
            case Market:
                type = context.getString(R.string.type_market);
                break;
            case Feed:
                type = context.getString(R.string.type_feed);
                break;
        }
        return type;
    }

    /**
     * Resolved color int for the toolbar, tabs and status bar; 0 for Overview, which has no case.
     */
    public int color(Context context) {
        int color = 0;
        switch (this) {
            case News:
                color = ContextCompat.getColor(context, R.color.nachrichten1);
                break;
            case News_n_Market:
                color = ContextCompat.getColor(context, R.color.nachrichten1);
                break;
            case Report:
                color = ContextCompat.getColor(context, R.color.reportage1);
                break;
            case Montage:
                color = ContextCompat.getColor(context, R.color.montage1);
                break;
            case Product:
                color = ContextCompat.getColor(context, R.color.produkte1);
                break;
            case Market:
                color = ContextCompat.getColor(context, R.color.markt1);
                break;
            case Feed:
                color = ContextCompat.getColor(context, R.color.push1);
                break;
        }
        return color;
    }

}
