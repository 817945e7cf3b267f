/*
 * Tests of calls driven through the home page's bridge. An outgoing call loads a call URL naming
 * both parties and asks for a confirmation. An incoming call posts a notification, plays the ring
 * tone and asks to accept, and ending a call returns the call WebView to the local call.html.
 * updateMaster sets the signed-in id before each call, and processCall ignores calls whose callee
 * is someone else. In a call, the end call button is on top and the call view sits at zero
 * translation. After a call, that button is gone and the view is slid out by the screen width.
 */
package com.zenrarel.ehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Calling a consultant, answering an incoming call, ending a call. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * The local page the call WebView must show again once a call ends.
     */
    private static final String CALL_PAGE = "file:///android_asset/call.html";
    private MainActivity activity;
    private MainActivity.WebAppInterface home;

    @Before
    public void setUp() {
        activity = Host.start();
        home = Host.bridge(activity, R.id.homeView);
    }

    @Test
    public void startCallWithDoctorAsksForTheFeeAndContinueStartsTheCall() {
        home.updateMaster("p1");
        home.startCall("d1", "video", "k1", "Pat", "Dr. Lee");
        // s is the id given to updateMaster, r the receiver, and sn and rn the two names. This
        // video call to d1 has no t parameter, while the audio call in the next test adds t=audio.
        assertEquals("https://telehealth.example/test#init?s=p1&r=d1&sn=Pat&rn=Dr. Lee", Host.lastUrl(activity, R.id.callView));
        AlertDialog dialog = Host.dialog("Online consultation", "You are about to have an online video consultation with Dr. Lee."
                + " Please note that if you proceed, you agree to pay Rs 500 after your consultation is completed.");
        Host.click(dialog, AlertDialog.BUTTON_POSITIVE);
        // allowCall gets the call key and the receiver id joined by a comma, here k1 and d1.
        assertEquals("allowCall('k1,d1')", Host.lastScript(activity, R.id.homeView));
        assertInCall();
    }

    @Test
    public void startCallWithoutDoctorAndCancelResetsTheCallView() {
        home.updateMaster("p1");
        home.startCall("u2", "audio", "k2", "Pat", "Sam");
        assertEquals("https://telehealth.example/test#init?t=audio&s=p1&r=u2&sn=Pat&rn=Sam", Host.lastUrl(activity, R.id.callView));
        Host.click(Host.dialog("Online consultation", "You are about to have an online audio consultation with Sam"),
                AlertDialog.BUTTON_NEGATIVE);
        // Cancelling runs unCall with the key alone, and the call view goes back to the local
        // page.
        assertEquals("unCall('k2')", Host.lastScript(activity, R.id.homeView));
        assertCallEnded();
    }

    @Test
    public void incomingCallRingsAndAcceptStartsIt() {
        home.updateMaster("d1");
        // processCall takes the key, type, caller id, callee id, caller name and callee name. It
        // is accepted here because the callee d1 matches the master set just above.
        home.processCall("k3", "video", "p1", "d1", "Pat", "Dr. Lee");
        assertNotified("Video call ", "Incoming call from Pat");
        assertTrue(tone().isPlaying());
        AlertDialog dialog = Host.dialog("Video call ", "Incoming call from Pat");
        // The positive button is relabelled ACCEPT, and the titles keep a trailing space after
        // "call".
        assertEquals("ACCEPT", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        Host.click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Accepting runs removeCallMoney with the caller id. The callee's call URL has no #init
        // fragment, unlike the caller's URL.
        assertEquals("removeCallMoney('p1')", Host.lastScript(activity, R.id.homeView));
        assertEquals("https://telehealth.example/test?s=p1&r=d1&sn=Pat&rn=Dr. Lee", Host.lastUrl(activity, R.id.callView));
        assertFalse(tone().isPlaying());
        assertInCall();
    }

    @Test
    public void incomingCallDeclinedOrNotForThisUserOrDuringACall() {
        home.updateMaster("d1");
        home.processCall("k4", "audio", "p1", "d1", "Pat", "Dr. Lee");
        assertNotified("Audio call ", "Incoming call from Pat");
        Host.click(Host.dialog("Audio call ", "Incoming call from Pat"), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(tone().isPlaying());
        assertEquals("endCall('k4')", Host.lastScript(activity, R.id.homeView));

        // A call addressed to "other" must add no notification or dialog and must not ring. The
        // last notification is still the audio one, and the latest dialog is unchanged.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        home.processCall("k5", "video", "p1", "other", "Pat", "Dr. Kim");
        assertNotified("Audio call ", "Incoming call from Pat");
        assertFalse(tone().isPlaying());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        // Starting and confirming an outgoing call puts this user in a call. The incoming k7 must
        // then raise no dialog and no ring.
        home.startCall("p2", "video", "k6", "Dr. Lee", "Ann");
        Host.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        before = ShadowAlertDialog.getLatestAlertDialog();
        home.processCall("k7", "video", "p1", "d1", "Pat", "Dr. Lee");
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(tone().isPlaying());
        activity.findViewById(R.id.endCallButton).performClick();
        Host.idle();
        // The end button ends the outgoing k6, not the ignored k7.
        assertEquals("endCall('k6')", Host.lastScript(activity, R.id.homeView));
    }

    @Test
    public void incomingCallFromTheBridgeThreadIsShownOnTheUiThreadAndHoldsTheLine() throws InterruptedException {
        home.updateMaster("d1");
        // The bridge is called from another thread, as a page's script would call it. The dialog
        // is only looked for after idling the main looper, so the UI work must be posted there.
        Thread bridgeThread = new Thread(() -> home.processCall("k13", "video", "p1", "d1", "Pat", "Dr. Lee"));
        bridgeThread.start();
        bridgeThread.join();
        Host.idle();
        Host.click(Host.dialog("Video call ", "Incoming call from Pat"), AlertDialog.BUTTON_POSITIVE);
        assertInCall();
        // A second incoming call during the accepted one must not start the ring tone.
        home.processCall("k14", "audio", "p2", "d1", "Ann", "Dr. Lee");
        assertFalse(tone().isPlaying());
    }

    @Test
    public void endCallButtonEndsTheCallAndTheDoctorMayAddTheConsultation() {
        home.updateMaster("d1");
        home.processCall("k8", "audio", "p1", "d1", "Pat", "Dr. Lee");
        Host.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        activity.findViewById(R.id.endCallButton).performClick();
        Host.idle();
        assertEquals("endCall('k8')", Host.lastScript(activity, R.id.homeView));
        assertCallEnded();
        // The master d1 is the callee here and is asked the question. Yes sends the caller and
        // callee ids in that order, p1 then d1.
        Host.click(Host.dialog("Online consultation", "Add your online consultation with Pat to completed appointments?"),
                AlertDialog.BUTTON_POSITIVE);
        assertEquals("addOnlineConsultation('p1,d1')", Host.lastScript(activity, R.id.homeView));
    }

    @Test
    public void onlyTheDoctorIsAskedToAddTheConsultation() {
        home.updateMaster("p1");
        // Here p1 is the callee, and after ending the call no new dialog appears. This shows the
        // patient is never asked to add the consultation.
        home.processCall("k9", "video", "d1", "p1", "Dr. Lee", "Pat");
        AlertDialog incoming = ShadowAlertDialog.getLatestAlertDialog();
        Host.click(incoming, AlertDialog.BUTTON_POSITIVE);
        activity.findViewById(R.id.endCallButton).performClick();
        Host.idle();
        assertSame(incoming, ShadowAlertDialog.getLatestAlertDialog());

        home.updateMaster("d1");
        home.processCall("k10", "video", "d1", "p1", "Dr. Lee", "Pat");
        // isMyCallDeleted with this call's key then leads to the same question for d1, with the
        // ids in the order p1, d1.
        home.isMyCallDeleted("k10");
        Host.idle();
        Host.click(Host.dialog("Online consultation", "Add your online consultation with Pat to completed appointments?"),
                AlertDialog.BUTTON_POSITIVE);
        assertEquals("addOnlineConsultation('p1,d1')", Host.lastScript(activity, R.id.homeView));
    }

    @Test
    public void callDeletedByTheOtherSideEndsTheCurrentCallOnly() {
        callDoctor("k11");
        Host.bridge(activity, R.id.chatView).requestAuth("chat");
        // requestAuth from the chat page must leave the call view's loaded URL as callDoctor left
        // it.
        assertEquals("https://telehealth.example/test#init?s=p1&r=d1&sn=Pat&rn=Dr. Lee", Host.lastUrl(activity, R.id.callView));
        // A key that is not the current call's key only shows "Maybe deleted", and the call goes
        // on.
        home.isMyCallDeleted("k-other");
        assertEquals("Maybe deleted", Host.snackbar(activity));
        assertInCall();
        home.isMyCallDeleted("k11");
        Host.idle();
        assertEquals("Call ended", Host.snackbar(activity));
        assertCallEnded();
    }

    @Test
    public void backKeyInACallAsksToEndIt() {
        callDoctor("k12");
        home.setPage("consdoc");
        // In a call, back is consumed and asks "End call?" instead of doing what consdoc would do.
        // Afterwards the current page is search-results.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("End call?", shadowOf(dialog).getMessage().toString());
        Host.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("endCall('k12')", Host.lastScript(activity, R.id.homeView));
        assertCallEnded();
        assertEquals("search-results", Host.currentPage(activity));
    }

    /**
     * The patient p1 calls the doctor d1 by video and confirms the fee dialog, leaving the call in
     * progress.
     */
    private void callDoctor(String key) {
        home.updateMaster("p1");
        home.startCall("d1", "video", key, "Pat", "Dr. Lee");
        Host.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    }

    private MediaPlayer tone() {
        // The ring tone is the activity's private mediaPlayer field, read by reflection.
        return (MediaPlayer) Host.field(activity, "mediaPlayer");
    }

    private void assertNotified(String title, String text) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Earlier notifications stay in the manager, so the most recent one is the last in the
        // list.
        Notification last = all.get(all.size() - 1);
        assertEquals(title, last.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, last.extras.getString(Notification.EXTRA_TEXT));
    }

    private void assertInCall() {
        Host.idle();
        Host.assertOnTop(activity.findViewById(R.id.endCallButton));
        // A translationX of 0 means the call view is slid fully in.
        assertEquals(0f, Host.web(activity, R.id.callView).getTranslationX(), 0f);
    }

    private void assertCallEnded() {
        assertEquals(CALL_PAGE, Host.lastUrl(activity, R.id.callView));
        assertEquals(View.GONE, activity.findViewById(R.id.endCallButton).getVisibility());
        Host.assertSlidOut(Host.web(activity, R.id.callView));
    }
}
