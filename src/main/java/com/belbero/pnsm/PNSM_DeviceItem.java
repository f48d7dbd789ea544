/*
 * Gathers a snapshot of the device and app as one Gson object, covering identifier, locale,
 * timezone, versions, push token, carrier and screen sizes. The constructor fills each field once
 * from the private getters, which read PNSM.shared() and system services, so PNSM.shared().context
 * must be set before an instance is built. The language, timezone, token and version item classes
 * copy subsets of these fields.
 */
package com.belbero.pnsm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.annotations.Expose;
import com.jaredrummler.android.device.DeviceName;

import java.util.Locale;
import java.util.TimeZone;

class PNSM_DeviceItem {

    // region Variables

    @Expose String identifier;

    @Expose String locale;

    @Expose String language;

    @Expose String appLang;

    @Expose String timezone;

    @Expose String appVersion;

    @Expose String systemVersion;

    @Expose String token;

    @Expose String name;

    @Expose String carrierName;

    @Expose String mobileCountryCode;

    @Expose String mobileNetworkCode;

    @Expose String nativeResolution;

    @Expose String resolution;

    @Expose String model;

    @Expose String platform;

    @Expose String systemName;

    @Expose String manufacture;

    // endregion Variables


    // region Life Cycle

    @SuppressLint({"HardwareIds", "ServiceCast"})
    PNSM_DeviceItem() {
        super();

        // Both managers are fetched once and passed to the getters that need them; those getters
        // assume neither is null.
        TelephonyManager telephonyManager = (TelephonyManager) PNSM.shared().context.getSystemService(Context.TELEPHONY_SERVICE);
        WindowManager windowManager = (WindowManager) PNSM.shared().context.getSystemService(Context.WINDOW_SERVICE);

        identifier = getIdentifier();
        locale = getLocale();
        language = getLanguage();
        appLang = getAppLang();
        timezone = getTimezone();
        appVersion = getAppVersion();
        systemVersion = getSystemVersion();
        token = getToken();
        name = getName();
        carrierName = getCarrierName(telephonyManager);
        mobileCountryCode = getMobileCountryCode(telephonyManager);
        mobileNetworkCode = getMobileNetworkCode(telephonyManager);
        nativeResolution = getNativeResolution(windowManager);
        resolution = getResolution(windowManager);
        model = getModel();
        platform = getPlatform();
        systemName = getSystemName();
        manufacture = getManufacture();
    }

    // endregion Life Cycle


    // region Methods

    private String getIdentifier() {
        // Reads the identifier from the private file named by the identifier string resource;
        // until that file is written, this gives an empty string.
        return PNSM_Cache.read(PNSM.shared().context.getResources().getString(R.string.identifier));
    }

    private String getLocale() {
        // Locale's toString joins its parts with underscores, so en_US becomes en-US here.
        return Locale.getDefault().toString().replace("_", "-");
    }

    private String getLanguage() {
        // getDisplayName gives a readable name in the default locale, for example English (United
        // States), not a code.
        return Locale.getDefault().getDisplayName();
    }

    private String getAppLang() {
        // Only the language code, for example en.
        return Locale.getDefault().getLanguage();
    }

    private String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    private String getAppVersion() {
        return "1.0";
    }

    private String getSystemVersion() {
        // The API level number, for example 29, not the release string, which goes into
        // systemName.
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    private String getToken() {
        return PNSM.shared().getDeviceToken();
    }

    @SuppressLint("HardwareIds")
    private String getName() {
        // Null on devices without Bluetooth, which then send no name.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null ? adapter.getName() : null;
    }

    private String getModel() {
        return "Android";
    }

    private String getPlatform() {
        return "android";
    }

    private String getCarrierName(TelephonyManager telephonyManager) {
        // When the SIM reports an empty operator name, the name of the network the device is
        // registered on is used instead.
        return !telephonyManager.getSimOperatorName().isEmpty() ? telephonyManager.getSimOperatorName() : telephonyManager.getNetworkOperatorName();
    }

    private String getMobileCountryCode(TelephonyManager telephonyManager) {
        // A two-letter ISO country code taken from the SIM.
        return telephonyManager.getSimCountryIso();
    }

    private String getMobileNetworkCode(TelephonyManager telephonyManager) {
        // A two-letter ISO country code taken from the current network, not from the SIM.
        return telephonyManager.getNetworkCountryIso();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private String getNativeResolution(WindowManager windowManager) {
        Point native_point = new Point();
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // getRealSize needs API 17, as the TargetApi annotation marks, and includes areas such
            // as the system bars. Without a display, both values stay 0 and the string reads (0,
            // 0).
            display.getRealSize(native_point);
        }
        return String.format(Locale.getDefault(), "(%d, %d)", native_point.x, native_point.y);
    }

    private String getResolution(WindowManager windowManager) {
        Rect resolution = new Rect();
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // getRectSize gives the app's usable area, so the result can be smaller than
            // nativeResolution; a 1080 by 1920 area becomes "(1080, 1920)".
            display.getRectSize(resolution);
        }
        return String.format(Locale.getDefault(), "(%d, %d)", resolution.width(), resolution.height());
    }

    private String getSystemName() {
        return Build.VERSION.RELEASE;
    }

    private String getManufacture()  {
        // Returns the device's consumer name as the DeviceName library resolves it.
        return DeviceName.getDeviceName();
    }

    // endregion Methods

}
