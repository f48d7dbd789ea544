/*
 * Parses HTML into a Spanned. It calls the flags overload, with legacy mode 0, on Android N and
 * later, and the older overload below that.
 */
package com.belbero.krammer;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

class HtmlCompat {
    static Spanned fromHtml(String data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(data, 0);
        } else {
            return Html.fromHtml(data);
        }
    }

    static Spanned fromHtml(String data, HtmlTagHandler handler) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(data, 0, null, handler);
        } else {
            return Html.fromHtml(data, null, handler);
        }
    }
}
