/*
 * Helpers shared by the tests. start grants the permissions and registers the ring tone with the
 * MediaPlayer shadow, then launches MainActivity through the package's launch intent. The other
 * helpers find each WebView's "Android" bridge, read what a WebView last evaluated or loaded, read
 * the activity's private fields, check the latest alert dialog, and advance the main looper so
 * posted work and slides finish. Views count as on top or slid out by their place in the parent
 * and their horizontal translation.
 */
package com.zenrarel.ehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

/** Sets up the host as a device would be (permissions granted, the ring tone playable), starts the app and reads what it shows. */
final class Host {
    private Host() {
    }

    /**
     * start grants these up front, so code in the activity that checks them finds them held.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE};

    static MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        return startAsIs();
    }

    /** Starts the app with the permissions as they are. */
    static MainActivity startAsIs() {
        Application app = RuntimeEnvironment.getApplication();
        // The MediaPlayer shadow needs media info for a data source, here 1000 ms long with no
        // preparation delay; without it the shadow rejects the raw ring resource.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.zenrarel.ehealth/" + R.raw.ring),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() moves the activity through create, start and resume. Using the launch intent
        // gives it the intent a launcher would send.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static MainActivity.WebAppInterface bridge(MainActivity activity, int webViewId) {
        // Returns null if nothing was registered under "Android" on that WebView.
        return (MainActivity.WebAppInterface) shadowOf(web(activity, webViewId)).getJavascriptInterface("Android");
    }

    static WebView web(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    static String lastScript(MainActivity activity, int webViewId) {
        // Null until the WebView has evaluated a script. An empty string after a reset with
        // evaluateJavascript("").
        return shadowOf(web(activity, webViewId)).getLastEvaluatedJavascript();
    }

    static String lastUrl(MainActivity activity, int webViewId) {
        return shadowOf(web(activity, webViewId)).getLastLoadedUrl();
    }

    /** A private field of the activity, such as currentPage, the page the back key acts on. */
    static Object field(MainActivity activity, String name) {
        try {
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String currentPage(MainActivity activity) {
        return (String) field(activity, "currentPage");
    }

    /** The text of the snackbar showing now. */
    static String snackbar(MainActivity activity) {
        // Idling 500 ms lets a snackbar posted to the main looper appear. The result is null when
        // no snackbar text view exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static AlertDialog dialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails the test unless the latest alert dialog has this title and message. It returns the
        // dialog so the caller can click it.
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click runs whatever the button's handler posted before the test checks
        // the outcome.
        idle();
    }

    /** Runs what is due on the main looper and lets slides and delayed posts finish. */
    static void idle() {
        // 400 ms of looper time is expected to cover slide animations and delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static void assertOnTop(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        // On top means the view is its parent's last child, so it is drawn above its siblings,
        // visible and untranslated.
        assertSame(view, parent.getChildAt(parent.getChildCount() - 1));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(0f, view.getTranslationX(), 0f);
    }

    static void assertSlidOut(View view) {
        // Slid out means the view is moved right by exactly the screen width in pixels.
        assertEquals(view.getResources().getDisplayMetrics().widthPixels, view.getTranslationX(), 0f);
    }
}
