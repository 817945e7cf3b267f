package com.zenrarel.ehealth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

/** Sets up the host as a device would be (permissions granted, the ring tone playable) and starts the app. */
final class Host {
    private Host() {
    }

    static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.zenrarel.ehealth/" + R.raw.ring),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static MainActivity.WebAppInterface bridge(MainActivity activity, int webViewId) {
        return (MainActivity.WebAppInterface) shadowOf(web(activity, webViewId)).getJavascriptInterface("Android");
    }

    static WebView web(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    static String lastScript(MainActivity activity, int webViewId) {
        return shadowOf(web(activity, webViewId)).getLastEvaluatedJavascript();
    }

    /** The page the app believes is showing; the back key acts on it. */
    static String currentPage(MainActivity activity) {
        try {
            Field field = MainActivity.class.getDeclaredField("currentPage");
            field.setAccessible(true);
            return (String) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the snackbar showing now. */
    static String snackbar(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
