/*
 * Registers this device with a remote API and keeps its language, timezone, version, token and,
 * optionally, location in sync. It also reads and saves the device's selected categories. build
 * creates one shared instance whose Retrofit service adds the api key header to each request. On
 * first run it stores a random UUID as the device identifier, and it starts a sync when a token is
 * known. set(PNSM_DeviceItem) compares an MD5 of the serialized device with the cached hash and
 * posts the whole device when no hash exists. Otherwise it sends only the parts whose own hashes
 * changed. Hashes, categories and flags live in PNSM_Cache under keys taken from string resources.
 */
package com.belbero.pnsm;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class PNSM {

    private static final String TAG = PNSM.class.getName();
    /**
     * The system property "pnsm.apiUrl" can override this. The trailing slash is needed, because
     * Retrofit rejects a base URL without one and resolves "device" against it.
     */
    private static final String BASE_URL = System.getProperty("pnsm.apiUrl", "https://sdk.pnsm.cloud/api/v1/");

    private String apikey;
    private String deviceToken;

    private PNSM_ApiService apiService;
    private PNSM_LocationManager locationManager;

    /**
     * Holds the application context passed from build, so no activity is kept alive.
     */
    Context context;
    int icon;
    private Retrofit retrofit;
    private Gson gson;
    /**
     * Set once in build; setupLocationRequest sends nothing unless it is true.
     */
    private boolean sendLocation;

    /**
     * The first build wins: later calls with another key or location flag get the existing
     * instance unchanged.
     */
    private static PNSM instance;

    public static PNSM build(Context context, String apikey, boolean sendLocation) {
        if (instance == null) {
            instance = new PNSM(context.getApplicationContext(), apikey, sendLocation);
        }

        // The identifier is created once and reused afterwards; requests send it in the "device"
        // header.
        if (PNSM_Cache.read(context.getResources().getString(R.string.identifier)).isEmpty()) {
            PNSM_Cache.write(UUID.randomUUID().toString(), context.getResources().getString(R.string.identifier));
        }

        // Syncs only when a token exists, from setDeviceToken or from Firebase; otherwise
        // setDeviceToken starts the sync later.
        if (PNSM.shared().getDeviceToken() != null) {
            PNSM_DeviceItem item = new PNSM_DeviceItem();
            PNSM.shared().set(item);
        }

        return instance;
    }

    /**
     * Before build it logs an error and returns null.
     */
    public static PNSM shared() {
        if (instance == null) {
            Log.e(TAG, "PNSM: configuration is missing\nplease use PNSM.build(:Context:String:boolean) for configuration");
        }
        return instance;
    }

    private PNSM(Context context, String apikey, boolean sendLocation) {
        this.context = context;
        // This converter skips fields without @Expose, so only annotated fields reach the server.
        // The plain gson below serializes every field and is used for hashing and caching.
        this.apiService = (this.retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(getClient())
                .build())
                .create(PNSM_ApiService.class);
        this.apikey = apikey;
        this.sendLocation = sendLocation;
        this.gson = new GsonBuilder().create();
        createNotificationChannel();
    }

    /**
     * Channel id "notification_channel" takes the app's name. Below API 26 channels do not exist,
     * so nothing is done, and creating an existing channel again only updates it.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = this.getApplicationName();
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("notification_channel", name, importance);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private String getApplicationName() {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label was given as literal text, not as a resource.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Stores the token and starts a device sync so the change is compared against the cached
     * hashes.
     */
    void setDeviceToken(String token) {
        this.deviceToken = token;
        PNSM_DeviceItem item = new PNSM_DeviceItem();
        this.set(item);
    }

    String getDeviceToken() {
        // Falls back to the current Firebase instance-id token while none has been set, which may
        // be null.
        return this.deviceToken == null ? FirebaseInstanceId.getInstance().getToken() : this.deviceToken;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void enableLocationManager() {
        // Without this, setupLocationRequest creates a manager only once fine-location permission
        // has been granted.
        this.locationManager = new PNSM_LocationManager(context);
    }

    private OkHttpClient getClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        builder.addInterceptor(loggingInterceptor);
        // Reads the apikey field when each request is sent, after the constructor has assigned it.
        builder.addInterceptor(chain -> {
            Request request = chain.request().newBuilder()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("apikey", apikey)
                    .build();
            return chain.proceed(request);
        });
        return builder.build();
    }

    /**
     * Errors double as signals. "noHash" means the device was never registered, so the whole
     * device is posted. "equalHash" means nothing changed, so only location is attempted. For a
     * changed device, the four parts are hashed and any part whose hash already matches the cache
     * is filtered out. Each remaining part is sent with its own PUT.
     */
    private void set(PNSM_DeviceItem deviceItem) {
        Observable.just(1).subscribeOn(Schedulers.computation())
                .flatMap(integer -> {
                    String hash = PNSM_Extension.md5(gson.toJson(deviceItem));
                    String oldHash = PNSM_Cache.read(context.getResources().getString(R.string.hashDevice));
                    if (oldHash.isEmpty()) {
                        throw new Exception("noHash");
                    } else {
                        if (!hash.equals(oldHash)) {
                            return Observable.fromIterable(getItemList(deviceItem));
                        } else {
                            throw new Exception("equalHash");
                        }
                    }
                })
                .flatMap(o -> Observable.just(o).subscribeOn(Schedulers.computation())
                        .map(this::mapItem)
                        .filter(storableItem -> !PNSM_Cache.read(storableItem.filePath).equals(storableItem.hash)))
                .observeOn(Schedulers.io())
                .subscribe(storableItem -> apiService.putData(deviceItem.identifier, storableItem.urlPath, storableItem.item)
                        .subscribeOn(Schedulers.io())
                        .subscribe(() -> {
                            // Each part's hash is saved on success. The device hash is saved only
                            // once all four part hashes match the cache, so if one upload fails
                            // the next sync retries it. For example, if version and token change
                            // and only version succeeds, the device hash keeps its old value.
                            PNSM_Cache.write(storableItem.hash, storableItem.filePath);
                            if (Observable.fromIterable(getItemList(deviceItem)).map(this::mapItem).all(item -> PNSM_Cache.read(item.filePath).equals(item.hash)).blockingGet()) {
                                PNSM_Cache.write(PNSM_Extension.md5(gson.toJson(deviceItem)), context.getResources().getString(R.string.hashDevice));
                            }
                            Log.d(TAG, storableItem.urlPath + " - uploaded");
                            // Runs after every successful part upload, so location may be sent
                            // more than once per sync.
                            setupLocationRequest(deviceItem);
                        }, e -> {
                            Log.d(TAG, e.getLocalizedMessage());
                        }), e -> {
                    // Matched on the message text, so the strings thrown above must stay the same.
                    if (e.getLocalizedMessage().equals("noHash")) {
                        apiService.postDevice(deviceItem)
                                .subscribeOn(Schedulers.io())
                                .subscribe(() -> {
                                    // After registration, the device hash and each part's hash are
                                    // cached so that the next sync sees no change.
                                    PNSM_Cache.write(PNSM_Extension.md5(gson.toJson(deviceItem)), context.getResources().getString(R.string.hashDevice));
                                    Log.d(TAG, "device uploaded");
                                    for (Object o : getItemList(deviceItem)) {
                                        PNSM_StorableItem storableItem = mapItem(o);
                                        PNSM_Cache.write(storableItem.hash, storableItem.filePath);
                                    }
                                    // A new device is subscribed to every category: after 2 s the
                                    // categories are fetched and all marked selected, and after
                                    // another 2 s they are sent.
                                    Completable.timer(2, TimeUnit.SECONDS)
                                            .subscribe(() -> getCategories()
                                                    .observeOn(Schedulers.io())
                                                    .subscribe(categoryItems -> {
                                                        for (PNSM_CategoryItem categoryItem : categoryItems) {
                                                            categoryItem.setSelected(true);
                                                        }
                                                        Completable.timer(2, TimeUnit.SECONDS).subscribe(() -> set(categoryItems)
                                                                .subscribe(() -> {

                                                                }, throwable -> Log.d("http", throwable.getLocalizedMessage())), throwable -> {

                                                                });
                                                    }, throwable -> Log.d(TAG, throwable.getLocalizedMessage())), throwable -> {

                                            });
                                    PNSM.shared().setupLocationRequest(deviceItem);
                                }, throwable -> Log.d(TAG, throwable.getLocalizedMessage()));
                    } else {
                        // "equalHash" and any other error end here; the error is logged and
                        // location is still attempted.
                        Log.d(TAG, e.getLocalizedMessage());
                        setupLocationRequest(deviceItem);
                    }
                });
    }

    /**
     * With no manager yet, one is created only if fine-location permission is granted; otherwise
     * nothing is sent.
     */
    private void setupLocationRequest(PNSM_DeviceItem deviceItem) {
        if (this.sendLocation) {
            if (this.locationManager != null) {
                sendLocation(deviceItem);
            } else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.locationManager = new PNSM_LocationManager(this.context);
                sendLocation(deviceItem);
            }

        }
    }

    /**
     * Uses a new subject for each call. getLastLocation pushes into it, and each location it emits
     * is sent with a PUT to the location endpoint.
     */
    private void sendLocation(PNSM_DeviceItem deviceItem) {
        PublishSubject<Location> locationObserver = PublishSubject.create();
        this.locationManager.getLastLocation(locationObserver);
        locationObserver.subscribe(location -> {
            PNSM_DeviceLocationItem location_item = new PNSM_DeviceLocationItem(location);
            apiService.putData(deviceItem.identifier, context.getResources().getString(R.string.setDeviceLocation), location_item)
                    .subscribeOn(Schedulers.io())
                    .subscribe(() -> Log.d(TAG, "location updated"), e -> {
                        Log.d(TAG, e.getLocalizedMessage());
                    });
        });
    }

    /**
     * The three arrays are matched by index through the item's simple class name, so their order
     * must stay aligned. For example, PNSM_DeviceTimezoneItem matches index 1, giving the
     * hashTimezone cache key and the setDeviceTimezone path. An unknown type gets an empty
     * PNSM_StorableItem.
     */
    private PNSM_StorableItem mapItem(Object o) {
        String[] hashes = new String[]{
                this.context.getResources().getString(R.string.hashLanguage),
                this.context.getResources().getString(R.string.hashTimezone),
                this.context.getResources().getString(R.string.hashVersion),
                this.context.getResources().getString(R.string.hashToken),
                this.context.getResources().getString(R.string.hashLocation)
        };
        String[] urls = new String[]{
                this.context.getResources().getString(R.string.setDeviceLanguage),
                this.context.getResources().getString(R.string.setDeviceTimezone),
                this.context.getResources().getString(R.string.setDeviceVersion),
                this.context.getResources().getString(R.string.setDeviceToken),
                this.context.getResources().getString(R.string.setDeviceLocation)
        };
        String[] itemTypes = new String[]{
                "PNSM_DeviceLanguageItem",
                "PNSM_DeviceTimezoneItem",
                "PNSM_DeviceVersionItem",
                "PNSM_DeviceTokenItem",
                "PNSM_DeviceLocationItem"
        };
        String itemType = o.getClass().getSimpleName();
        for (int i = 0; i < itemTypes.length; i++) {
            if (itemTypes[i].equals(itemType)) {
                return new PNSM_StorableItem(o, hashes[i], urls[i], PNSM_Extension.md5(gson.toJson(o)));
            }
        }
        return new PNSM_StorableItem();
    }

    /**
     * Location is not in this list; it goes through sendLocation instead.
     */
    private ArrayList<Object> getItemList(PNSM_DeviceItem deviceItem) {
        ArrayList<Object> arrayList = new ArrayList<>();
        arrayList.add(new PNSM_DeviceLanguageItem(deviceItem));
        arrayList.add(new PNSM_DeviceTimezoneItem(deviceItem));
        arrayList.add(new PNSM_DeviceVersionItem(deviceItem));
        arrayList.add(new PNSM_DeviceTokenItem(deviceItem));
        return arrayList;
    }

    /**
     * A 200 response caches the categories as JSON, while any other code is logged and yields an
     * empty list. An IOException falls back to the cached JSON, or fails when none is cached, and
     * other errors are rethrown wrapped. The last map rebuilds the result from the cache through
     * hashesResolve. A non-200 response therefore still returns the previously cached list.
     */
    public Observable<ArrayList<PNSM_CategoryItem>> getCategories() {
        return Observable.just(1)
                .subscribeOn(Schedulers.io())
                .flatMap(integer -> {
                    String identifier = PNSM_Cache.read(this.context.getResources().getString(R.string.identifier));
                    return this.apiService.getCategories(identifier);
                })
                .map(arrayListResponse -> {
                    if (arrayListResponse.code() == 200) {
                        ArrayList<PNSM_CategoryItem> categories = new ArrayList<>(Arrays.asList(arrayListResponse.body()));
                        PNSM_Cache.write(gson.toJson(categories), this.context.getResources().getString(R.string.categories));
                        return categories;
                    } else {
                        Log.d(TAG, arrayListResponse.toString());
                        return new ArrayList<PNSM_CategoryItem>();
                    }
                })
                .onErrorReturn(throwable -> {
                    if (throwable instanceof IOException) {
                        String categories_string = PNSM_Cache.read(context.getResources().getString(R.string.categories));
                        if (categories_string.isEmpty()) {
                            throw new Exception("no internet connection and no cached data");
                        } else {
                            return gson.fromJson(categories_string, new TypeToken<ArrayList<PNSM_CategoryItem>>() {
                            }.getType());
                        }
                    } else {
                        throw new Exception(throwable);
                    }
                })
                .map(categories -> hashesResolve());
    }

    /**
     * Marks categories whose hash is in the saved selection, then rewrites the selection with only
     * the hashes still present. For example, selection ["a","c"] against categories a and b
     * selects a and saves ["a"]. An empty categories cache parses to null and gives an empty list.
     * With no selection saved, the list comes back unmarked.
     */
    private ArrayList<PNSM_CategoryItem> hashesResolve() {
        String hashesString = PNSM_Cache.read(context.getResources().getString(R.string.selectedCategories));
        String savedCategories_string = PNSM_Cache.read(context.getResources().getString(R.string.categories));
        ArrayList<PNSM_CategoryItem> savedCategories = gson.fromJson(savedCategories_string, new TypeToken<ArrayList<PNSM_CategoryItem>>() {
        }.getType());
        if (savedCategories == null) {
            return new ArrayList<>();
        }
        if (hashesString.isEmpty()) {
            return savedCategories;
        }
        ArrayList<String> hashes = gson.fromJson(hashesString, new TypeToken<ArrayList<String>>() {
        }.getType());
        ArrayList<String> newArray = new ArrayList<>();
        for (PNSM_CategoryItem category : savedCategories) {
            for (String hash : hashes) {
                if (category.hash.equals(hash)) {
                    newArray.add(hash);
                    category.setSelected(true);
                }
            }
        }
        PNSM_Cache.write(gson.toJson(newArray), context.getString(R.string.selectedCategories));
        return savedCategories;
    }

    /**
     * Sends the selected categories' hashes and caches the selection only after the server accepts
     * it. Nothing is sent until the returned Completable is subscribed.
     */
    public Completable set(ArrayList<PNSM_CategoryItem> categories) {
        List<String> categories_hashes = CollectionHelper.Companion.getSelectedCategoriesHash(categories);
        String identifier = PNSM_Cache.read(context.getString(R.string.identifier));
        return this.apiService.putData(identifier, context.getString(R.string.setCategories), new PNSM_CategoryList(categories_hashes))
                .doOnComplete(() -> PNSM_Cache.write(gson.toJson(categories_hashes), context.getString(R.string.selectedCategories)))
                .subscribeOn(Schedulers.io());
    }

    public void setConversion(String messageTag) {
        // Reports "open" for the given message tag, runs on its own and only logs the outcome.
        this.apiService.putData(PNSM_Cache.read(context.getResources().getString(R.string.identifier)), context.getResources().getString(R.string.setDeviceMessage), new PNSM_Message(messageTag, "open")).subscribeOn(Schedulers.io()).subscribe(() -> Log.d(TAG, "message put"), e -> {
            Log.d(TAG, e.getLocalizedMessage());
        });
    }

    public void setPayload(JSONObject payload) {
        // Only cached locally; none of these methods sends it.
        PNSM_Cache.write(payload.toString(), context.getResources().getString(R.string.payload));
    }

    public void setTester(boolean isTester) {
        // Skips the request when the cached flag already matches. The flag is cached only after
        // the server accepts it, so a failed call is retried on the next call.
        if (isTester == PNSM_Cache.read(context.getString(R.string.tester)).equals("true")) {
            return;
        }

        String identifier = PNSM_Cache.read(context.getString(R.string.identifier));
        PNSM_DeviceTester tester = new PNSM_DeviceTester(isTester);
        this.apiService.putData(identifier, context.getString(R.string.setDeviceTester), tester)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        () -> PNSM_Cache.write(String.valueOf(isTester), context.getString(R.string.tester)),
                        throwable -> {
                            String message = throwable.getLocalizedMessage() != null ? throwable.getLocalizedMessage() : "Request failed (tester)";
                            Log.d(TAG, message);
                        });
    }

    public boolean isTester() {
        // False until a setTester call succeeds with true, because only the exact string "true"
        // counts.
        return PNSM_Cache.read(context.getString(R.string.tester)).equals("true");
    }
}
