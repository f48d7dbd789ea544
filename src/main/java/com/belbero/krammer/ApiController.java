package com.belbero.krammer;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * The one place screens load data from. Every load subscribes on the io scheduler, so callers
 * only choose the thread they observe on.
 */
class ApiController {

    private static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";
    /**
     * Search radius for nearby places, in metres.
     */
    private static final int POI_RADIUS = 5000;

    private static ApiController instance;

    private final ApiService apiService;

    private ApiController(ApiService apiService) {
        this.apiService = apiService;
    }

    /**
     * Called once at app start; a later call replaces the instance.
     */
    static void createInstance(ApiService apiService) {
        instance = new ApiController(apiService);
    }

    /**
     * Null until createInstance has run.
     */
    static ApiController defaultInstance() {
        return instance;
    }

    /**
     * Site root with a trailing slash.
     */
    String getApiUrl() {
        return RetrofitInstance.BASE_URL;
    }

    /**
     * A path is joined to the site root; an absolute URL is returned unchanged.
     */
    String getImageUrl(String thumbnail) {
        if (thumbnail != null && (thumbnail.startsWith("http://") || thumbnail.startsWith("https://"))) {
            return thumbnail;
        }
        return getApiUrl() + thumbnail;
    }

    /**
     * Banners are stored like thumbnails.
     */
    String getImageUrlBanner(String banner) {
        return getImageUrl(banner);
    }

    /**
     * Page 0 of a list without a filter.
     */
    Observable<Response<ArrayList<DM_VideoItem>>> loadVideoList(String type, int itemsPerPage) {
        return loadVideoList(type, "", 0, itemsPerPage);
    }

    /**
     * An empty filterId leaves the filter segment out of the path.
     */
    Observable<Response<ArrayList<DM_VideoItem>>> loadVideoList(String type, String filterId, int page, int itemsPerPage) {
        Observable<Response<ArrayList<DM_VideoItem>>> observable;
        if (filterId == null || filterId.isEmpty()) {
            observable = apiService.getVideoList(type, page, itemsPerPage);
        } else {
            observable = apiService.getVideoList(type, filterId, page, itemsPerPage);
        }
        return observable.subscribeOn(Schedulers.io());
    }

    Observable<Response<ArrayList<DM_OverviewItem>>> loadOverviewList() {
        return apiService.getOverviewList().subscribeOn(Schedulers.io());
    }

    /**
     * The body is an array holding the one video.
     */
    Observable<Response<DM_VideoItem[]>> loadVideoItem(String type, String nid) {
        return apiService.getVideoItem(type, nid).subscribeOn(Schedulers.io());
    }

    Observable<Response<ArrayList<DM_FeedItem>>> loadFeedList(int page, int itemsPerPage) {
        return apiService.getFeedList(page, itemsPerPage).subscribeOn(Schedulers.io());
    }

    /**
     * The body is an array holding the one entry.
     */
    Observable<Response<DM_FeedItem[]>> loadFeedItem(String nid) {
        return apiService.getFeedItem(nid).subscribeOn(Schedulers.io());
    }

    Observable<Response<ArrayList<DM_CompanyItem>>> loadCompanyList(String type) {
        return apiService.getCompanyList(type).subscribeOn(Schedulers.io());
    }

    Observable<Response<ArrayList<DM_ProducerItem>>> loadProducerList(String section) {
        return apiService.getProducerList(section).subscribeOn(Schedulers.io());
    }

    /**
     * svg is a path, a URL, or the markup itself. Markup and an empty value are handed on as they
     * are; otherwise the file is fetched and its text emitted.
     */
    Observable<String> loadSvg(String svg) {
        if (svg != null) {
            String start = svg.trim();
            if (start.isEmpty() || start.startsWith("<svg") || start.startsWith("<?xml")) {
                return Observable.just(svg);
            }
        }
        return apiService.getSvg(svg).map(ResponseBody::string).subscribeOn(Schedulers.io());
    }

    /**
     * A null type asks for every type.
     */
    Observable<Response<ArrayList<DM_LocationItem>>> loadLocationList(String type, Double lat, Double lng, int page, int itemsPerPage) {
        return apiService.getLocationList(type, lat, lng, page, itemsPerPage).subscribeOn(Schedulers.io());
    }

    /**
     * Google geocoding. address already has '+' for spaces.
     */
    Observable<Response<DM_SearchResult>> loadSearchLocationItem(String address) {
        return apiService.getSearchLocationItem(RetrofitInstance.MAPS_URL + "maps/api/geocode/json", address, GOOGLE_API_KEY)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Google nearby search. A null nextPageToken asks for the first page.
     */
    Observable<Response<DM_PoiList>> loadPoiList(String type, String lat, String lng, String nextPageToken) {
        return apiService.getPoiList(RetrofitInstance.MAPS_URL + "maps/api/place/nearbysearch/json", lat + "," + lng, POI_RADIUS, type, GOOGLE_API_KEY, nextPageToken)
                .subscribeOn(Schedulers.io());
    }

}
