/*
 * Robolectric tests of the account steps that the pages drive through the Android bridge. They
 * cover storing the signed-in user in the local USERS table, handing that id to each page by
 * script, the logout confirmation, and passing sign-up data to the verify page. Each test starts a
 * fresh activity with Host.start. Results are read from the last script each WebView shadow
 * evaluated and from the SQLite table.
 */
package com.zenrarel.ehealth;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign in, log out, handing the user to a page, verifying a phone. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * These are the pages that must each receive setUser after a sign in. The updateMaster test
     * below checks a shorter list.
     */
    private static final int[] USER_PAGES = {R.id.homeView, R.id.chatView, R.id.profileView, R.id.scheduleViews,
            R.id.appointmentsView, R.id.healthRecordsView};

    @Test
    public void signInStoresTheOneUserHandsItToThePagesAndShowsHome() {
        MainActivity activity = Host.start();
        Host.bridge(activity, R.id.loginView).updateUser("first");
        // This second sign in follows "first", yet storedUsers must return only "u1". So a sign in
        // replaces the stored row rather than adding another.
        Host.bridge(activity, R.id.loginView).updateUser("u1");
        // Idling lets posted slides and scripts finish before the views and the page are checked.
        Host.idle();
        assertEquals("u1", storedUsers());
        for (int page : USER_PAGES) {
            assertEquals("setUser('u1')", Host.lastScript(activity, page));
        }
        Host.assertOnTop(activity.findViewById(R.id.mainView));
        Host.assertOnTop(Host.web(activity, R.id.homeView));
        assertEquals("home", Host.currentPage(activity));
    }

    @Test
    public void logoutAsksAndOnlyYesEmptiesUsersAndShowsWalkthrough() {
        MainActivity activity = Host.start();
        Host.bridge(activity, R.id.loginView).updateUser("u1");
        Host.idle();

        Host.bridge(activity, R.id.homeView).logout();
        // No leaves both the stored user and the current page as they were. Only the second round,
        // which clicks Yes, empties the table.
        Host.click(Host.dialog("Logout", "Are you sure?"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("u1", storedUsers());
        assertEquals("home", Host.currentPage(activity));

        Host.bridge(activity, R.id.homeView).logout();
        Host.click(Host.dialog("Logout", "Are you sure?"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("", storedUsers());
        Host.assertOnTop(Host.web(activity, R.id.walkthroughView));
        Host.assertSlidOut(activity.findViewById(R.id.mainView));
        assertEquals("walkthrough", Host.currentPage(activity));
    }

    @Test
    public void requestAuthAndUpdateMasterHandTheUserToPages() {
        MainActivity activity = Host.start();
        // updateMaster pushes the id straight to the home, profile and schedule pages, without any
        // page asking for it.
        Host.bridge(activity, R.id.homeView).updateMaster("m1");
        for (int page : new int[] {R.id.homeView, R.id.profileView, R.id.scheduleViews}) {
            assertEquals("setUser('m1')", Host.lastScript(activity, page));
        }
        // names and pages are parallel arrays. Each page asks with its own name and must get the
        // current master, m2.
        String[] names = {"main", "chat", "account", "schedule", "healthRecord"};
        int[] pages = {R.id.homeView, R.id.chatView, R.id.profileView, R.id.scheduleViews, R.id.healthRecordsView};
        Host.bridge(activity, R.id.homeView).updateMaster("m2");
        for (int i = 0; i < names.length; i++) {
            // Evaluating an empty script resets the shadow's last script. Without it, home,
            // profile and schedule already hold setUser('m2') from updateMaster, and the check
            // would pass even if requestAuth did nothing.
            Host.web(activity, pages[i]).evaluateJavascript("", null);
            Host.bridge(activity, pages[i]).requestAuth(names[i]);
            assertEquals(names[i], "setUser('m2')", Host.lastScript(activity, pages[i]));
        }
    }

    @Test
    public void signUpHandsUserAndPhoneToTheVerifyPage() {
        MainActivity activity = Host.start();
        Host.bridge(activity, R.id.signUpView).setVerifyUser("new1");
        assertEquals("setVerifyUser('new1')", Host.lastScript(activity, R.id.verifyView));
        Host.bridge(activity, R.id.signUpView).setPhone("5550100");
        assertEquals("setPhone('5550100')", Host.lastScript(activity, R.id.verifyView));
    }

    /**
     * Joins the fireID column in cursor order, separated by commas. An empty table gives "", which
     * the logout test expects after Yes. try-with-resources closes the cursor.
     */
    private static String storedUsers() {
        StringBuilder users = new StringBuilder();
        try (Cursor cursor = MainActivity.sqLiteHelper.getData("SELECT fireID FROM USERS")) {
            while (cursor.moveToNext()) {
                users.append(users.length() == 0 ? "" : ",").append(cursor.getString(0));
            }
        }
        return users.toString();
    }
}
