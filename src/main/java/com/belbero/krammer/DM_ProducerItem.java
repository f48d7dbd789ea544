package com.belbero.krammer;

/**
 * One producer of the montage or product section. nid is the video filter, or a URL to open.
 * listType is set after loading.
 */
class DM_ProducerItem {
    String nid;
    String title;
    String svg;
    ListType listType;
}
