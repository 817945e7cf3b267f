/*
 * Tests of the bridge calls a page makes for device jobs. These are dialing after a confirmation,
 * deletes and bookings that run a script back in the home page only on Yes, a notification, a
 * snackbar message, a progress dialog, handing a consultant to the chat page, and opening a link.
 * Each test calls the home WebView's bridge directly. It then checks the dialog, started intent,
 * notification or last evaluated script through Robolectric shadows.
 */
package com.zenrarel.ehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Dialer, emergencies, bookings, notifications, messages and progress, chat, links. */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    private MainActivity activity;
    /**
     * The object the activity registered as "Android" on the home WebView, the same one the page's
     * script would call.
     */
    private MainActivity.WebAppInterface home;

    @Before
    public void setUp() {
        activity = Host.start();
        home = Host.bridge(activity, R.id.homeView);
        // Drains the intents queued while the activity started, so getNextStartedActivity later
        // returns only what the job under test started. The body is empty because the call in the
        // condition does the work.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the start's own intents are not the jobs'
        }
    }

    @Test
    public void openDialerAsksThenDials() {
        home.openDialer("112");
        Host.click(Host.dialog("Emergency call", "You are about to dial 112"), AlertDialog.BUTTON_NEGATIVE);
        // Cancelling the emergency dialog must start nothing; only the positive button produces
        // the ACTION_DIAL intent with a tel: URI.
        assertNull(shadowOf(activity).getNextStartedActivity());
        home.openDialer("112");
        Host.click(Host.dialog("Emergency call", "You are about to dial 112"), AlertDialog.BUTTON_POSITIVE);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", dial.getDataString());
    }

    @Test
    public void deleteEmergenciesRunsOnlyOnYes() {
        String question = "Are you sure you want to delete all your emergency requests?";
        home.deleteEmergencies();
        Host.click(Host.dialog("Delete Emergency", question), AlertDialog.BUTTON_NEGATIVE);
        // No script has run yet in this fresh home view, so null proves that No evaluated nothing
        // at all.
        assertNull(Host.lastScript(activity, R.id.homeView));
        home.deleteEmergencies();
        Host.click(Host.dialog("Delete Emergency", question), AlertDialog.BUTTON_POSITIVE);
        assertEquals("deleteEmergency()", Host.lastScript(activity, R.id.homeView));
    }

    @Test
    public void appointmentModalApprovesOnlyOnContinue() {
        home.appointmentModal("Book an appointment", "Book with Dr. Lee?");
        AlertDialog dialog = Host.dialog("Book an appointment", "Book with Dr. Lee?");
        Host.click(dialog, AlertDialog.BUTTON_NEGATIVE);
        // The negative button must also dismiss the dialog, not just skip approveBooking().
        assertFalse(dialog.isShowing());
        assertNull(Host.lastScript(activity, R.id.homeView));
        home.appointmentModal("Book an appointment", "Book with Dr. Lee?");
        Host.click(Host.dialog("Book an appointment", "Book with Dr. Lee?"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("approveBooking()", Host.lastScript(activity, R.id.homeView));
    }

    @Test
    public void notifyDeviceShowsTheNotification() {
        home.notifyDevice("Appointment", "Your appointment is confirmed");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 is taken because this is the only notification posted since the activity started
        // in this test.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Appointment", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your appointment is confirmed", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.elogo, notification.getSmallIcon().getResId());
    }

    @Test
    public void messagesAndProgress() {
        home.showToast("Saved");
        // showToast shows a snackbar, so the text is read through Host.snackbar rather than from a
        // Toast.
        assertEquals("Saved", Host.snackbar(activity));
        home.showDialog("Loading");
        // The looper is idled before reading the dialog, so anything the bridge posted to the main
        // thread has run.
        Host.idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        assertEquals("Loading", shadowOf((ProgressDialog) progress).getMessage().toString());
        // hideDialog must dismiss the same ProgressDialog instance that showDialog opened.
        home.hideDialog();
        Host.idle();
        assertFalse(progress.isShowing());
    }

    @Test
    public void openChatHandsTheConsultantToTheChatPage() {
        home.openChat("Dr. Lee", "lee.jpg", "d1");
        // The three arguments reach the chat page joined by commas inside one quoted string.
        assertEquals("openChat('Dr. Lee,lee.jpg,d1')", Host.lastScript(activity, R.id.chatView));
        home.openChat("Dr. O'Neil", "oneil.jpg", "d2");
        // An apostrophe in a name arrives escaped with a backslash, which keeps the single-quoted
        // JavaScript string argument well formed.
        assertEquals("openChat('Dr. O\\'Neil,oneil.jpg,d2')", Host.lastScript(activity, R.id.chatView));
    }

    @Test
    public void openInBrowserViewsTheLink() {
        home.openInBrowser("https://example.org/leaflet");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/leaflet", view.getDataString());
    }
}
