// Stand-in for the carouselview library's CarouselViewListener, which no registry serves:
// the callback CarouselView uses to fill each inflated item view.
package com.jama.carouselview;

import android.view.View;

public interface CarouselViewListener {

    /**
     * Called with a view inflated from the carousel's item layout and the index it shows.
     */
    void onBindView(View view, int position);
}
