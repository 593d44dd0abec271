// Stand-in for Yandex AppMetrica (com.yandex.android:mobmetricalib), which no registry here serves.
// Not Yandex's code. There is nowhere to report to: activation and activity tracking do nothing.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public class YandexMetrica {

    public static void activate(Context context, YandexMetricaConfig config) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }
}
