package com.telvolor.android.livesdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.ResultReceiver;

import java.util.Locale;

class Utils {

    /**
     * Parcels the receiver and reads it back, which leaves a plain ResultReceiver that forwards
     * to the given one through its binder. Unlike the anonymous subclass, it can be unparceled by
     * a service in another process; the given receiver still answers on its own Handler.
     */
    static ResultReceiver receiverForSending(ResultReceiver actualReceiver) {
        Parcel parcel = Parcel.obtain();
        actualReceiver.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ResultReceiver receiverForSending = ResultReceiver.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return receiverForSending;
    }

    /**
     * @throws LiveSDKException.CheckedNullException naming the position of the first null value.
     */
    static void ensureNonNull(Object... values) throws LiveSDKException.CheckedNullException {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                throw new LiveSDKException.CheckedNullException("Value " + (i + 1) + " of " + values.length + " is null.");
            }
        }
    }

    /**
     * Makes the locale the default and applies it to the context's resources, so strings read
     * afterwards, and sessions started with the default locale, use it. A null locale changes
     * nothing.
     */
    @SuppressWarnings("deprecation")
    static void setLocale(Context context, Locale locale) {
        if (locale == null) {
            return;
        }
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Applies the SDK's screen theme, whose text font stands in for Nunito (not shipped). Called
     * before setContentView, so every view built afterwards uses it.
     */
    static void setNunitoFont(Activity activity) {
        activity.setTheme(R.style.LiveSDKNunito);
    }

    static int dpToPixels(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
