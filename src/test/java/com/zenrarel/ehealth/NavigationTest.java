/*
 * Tests of navigation between screens. flowTo slides a named view in or out and records the
 * current page. The back key acts on the current page: it slides a view out, slides another in,
 * runs a script in the home page, or moves the task to the back. setRecordType opens the health
 * record page. Each table is walked in one activity, so each row starts from the state the row
 * before left.
 */
package com.zenrarel.ehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Moving between screens (flowTo, setPage, the back key) and opening a health record. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void flowToSlidesEachNamedViewInAndOut() {
        // Each row holds the name passed to flowTo, the view expected on top and the page then
        // recorded. Some names record another page, e.g. "upherec-from-healrec" shows health
        // records but records "updatehealthrecords-from-home", and the "home-from-..." rows record
        // "home".
        Object[][] flows = {
            {"login", R.id.loginView, "login"},
            {"signup", R.id.signUpView, "signup"},
            {"big-chat", R.id.chatView, "big-chat"},
            {"login-f-signup", R.id.loginView, "login-f-signup"},
            {"signup-f-login", R.id.signUpView, "signup-f-login"},
            {"forgot-password", R.id.forgotView, "forgot-password"},
            {"tc", R.id.tcView, "tc"},
            {"pp", R.id.ppView, "pp"},
            {"updatehealthrecords-from-home", R.id.updateHealthRecordsView, "updatehealthrecords-from-home"},
            {"updateschedule-from-home", R.id.scheduleViews, "updateschedule-from-home"},
            {"upherec-from-healrec", R.id.healthRecordsView, "updatehealthrecords-from-home"},
            {"home-from-upherec", R.id.updateHealthRecordsView, "home"},
            {"profile-from-home", R.id.profileView, "profile-from-home"},
            {"home-from-profile", R.id.profileView, "home"},
            {"home-from-schedule", R.id.scheduleViews, "home"},
            {"appointments-from-home", R.id.appointmentsView, "appointments-from-home"},
            {"home-from-appointments", R.id.appointmentsView, "home"},
            {"verify-phone", R.id.verifyView, "verify-phone"},
            {"main-view", R.id.mainView, "main-view"},
        };
        MainActivity activity = Host.start();
        MainActivity.WebAppInterface bridge = Host.bridge(activity, R.id.walkthroughView);
        for (Object[] flow : flows) {
            bridge.flowTo((String) flow[0], "in");
            Host.idle();
            Host.assertOnTop(activity.findViewById((Integer) flow[1]));
            assertEquals((String) flow[0], flow[2], Host.currentPage(activity));
            // verify-phone and main-view are only slid in; the table has no out step for them.
            if (!flow[0].equals("verify-phone") && !flow[0].equals("main-view")) {
                bridge.flowTo((String) flow[0], "out");
                Host.idle();
                Host.assertSlidOut(activity.findViewById((Integer) flow[1]));
            }
        }
    }

    @Test
    public void backKeyDoesWhatEachPageNeeds() {
        // page before the key, view slid out (0: none), view slid in (0: none), script run in home, page after
        Object[][] backs = {
            {"signup", R.id.signUpView, 0, null, "walkthrough"},
            {"signup-f-login", R.id.signUpView, 0, null, "login"},
            {"forgot-password", R.id.forgotView, 0, null, "login"},
            {"big-chat", R.id.chatView, 0, null, "home"},
            {"login", R.id.loginView, 0, null, "walkthrough"},
            {"login-f-signup", R.id.loginView, 0, null, "signup"},
            {"tc", R.id.tcView, 0, null, "signup"},
            {"updatehealthrecords-from-home", R.id.updateHealthRecordsView, 0, null, "home"},
            {"healthrecord", R.id.healthRecordsView, 0, null, "updatehealthrecords-from-home"},
            {"profile-from-home", R.id.profileView, 0, null, "home"},
            {"pp", R.id.ppView, 0, null, "search-from-home"},
            {"appointments-from-home", R.id.appointmentsView, 0, null, "home"},
            {"updateschedule-from-home", R.id.scheduleViews, 0, null, "home"},
            {"verify-phone", 0, R.id.loginView, null, "login"},
            {"seemorecons", 0, 0, "hideseemorecons()", "consultation"},
            {"consdoc", 0, 0, "hideconsdoc()", "seemorecons"},
            {"consultation", 0, 0, "goToHome()", "home"},
            {"appointments", 0, 0, "goToHome()", "home"},
            {"records", 0, 0, "goToHome()", "home"},
            {"chat", 0, 0, "goToHome()", "home"},
            {"calls", 0, 0, "goToHome()", "home"},
            {"payment", 0, 0, "goToHome()", "home"},
        };
        MainActivity activity = Host.start();
        MainActivity.WebAppInterface bridge = Host.bridge(activity, R.id.homeView);
        for (Object[] back : backs) {
            bridge.setPage((String) back[0]);
            // Resets the home page's last script, so rows that expect no script can check for "".
            Host.web(activity, R.id.homeView).evaluateJavascript("", null);
            // onKeyDown must return true for every page in the table, meaning the key is consumed.
            assertTrue(back[0].toString(), activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            Host.idle();
            // A 0 in these columns means no view is checked for that row.
            if ((Integer) back[1] != 0) {
                Host.assertSlidOut(activity.findViewById((Integer) back[1]));
            }
            if ((Integer) back[2] != 0) {
                Host.assertOnTop(activity.findViewById((Integer) back[2]));
            }
            // A null script column expects "", the value left by the reset above.
            assertEquals((String) back[0], back[3] == null ? "" : back[3], Host.lastScript(activity, R.id.homeView));
            assertEquals((String) back[0], back[4], Host.currentPage(activity));
        }

        bridge.setPage("home");
        // Caller-clicked follows home. Back runs hideconsdoc() and returns to home rather than
        // moving the task back.
        bridge.setPage("caller-clicked");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("hideconsdoc()", Host.lastScript(activity, R.id.homeView));
        assertEquals("home", Host.currentPage(activity));

        bridge.setPage("change-phone");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // From change-phone the script runs in the verify page, not in home.
        assertEquals("backToVerify()", Host.lastScript(activity, R.id.verifyView));
        assertEquals("verify-phone", Host.currentPage(activity));

        for (String page : new String[] {"walkthrough", "home", "emergency"}) {
            // A fresh activity per page keeps the earlier rows' state from affecting the move to
            // the back.
            MainActivity fresh = Host.start();
            Host.bridge(fresh, R.id.homeView).setPage(page);
            assertTrue(fresh.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertTrue(page, shadowOf(fresh).isTaskMovedToBack());
        }
    }

    @Test
    public void setRecordTypeShowsTheHealthRecord() {
        MainActivity activity = Host.start();
        Host.bridge(activity, R.id.updateHealthRecordsView).setRecordType("allergies");
        Host.idle();
        // The record type is handed to the health records page as a script, and that page is slid
        // in on top.
        assertEquals("setRecordType('allergies')", Host.lastScript(activity, R.id.healthRecordsView));
        Host.assertOnTop(Host.web(activity, R.id.healthRecordsView));
        assertEquals("healthrecord", Host.currentPage(activity));
    }
}
