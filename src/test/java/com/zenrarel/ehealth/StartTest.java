/*
 * Checks what MainActivity does at start, driven under Robolectric through the Host test helper.
 * With no stored user it loads each web view's packaged page and then shows the walkthrough. The
 * call view gets its page only once the requested permissions are granted. With a user row seeded
 * in SQLite it shows home, and the home bridge hands that user's id to the page. Robolectric does
 * not render pages, so each test fires onPageFinished itself and then calls Host.idle before
 * checking which page is on top.
 */
package com.zenrarel.ehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/** The start, with and without a stored user. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startWithoutUserLoadsEveryPageAndShowsWalkthrough() throws Exception {
        MainActivity activity = Host.start();
        // Pairs each web view id with the asset file it must load; an id left out of this table
        // goes unchecked.
        Map<Integer, String> pages = new LinkedHashMap<>();
        pages.put(R.id.walkthroughView, "walkthrough.html");
        pages.put(R.id.homeView, "main.html");
        pages.put(R.id.loginView, "login.html");
        pages.put(R.id.signUpView, "signup.html");
        pages.put(R.id.chatView, "chat.html");
        pages.put(R.id.forgotView, "forgotPassword.html");
        pages.put(R.id.verifyView, "verifyPhone.html");
        pages.put(R.id.verificationCodeView, "verificationCode.html");
        pages.put(R.id.updatePasswordView, "updatePassword.html");
        pages.put(R.id.tcView, "tc.html");
        pages.put(R.id.ppView, "pp.html");
        pages.put(R.id.appointmentsView, "appointments.html");
        pages.put(R.id.profileView, "account.html");
        pages.put(R.id.updateHealthRecordsView, "updateHealthRecords.html");
        pages.put(R.id.healthRecordsView, "healthRecord.html");
        pages.put(R.id.scheduleViews, "schedule.html");
        pages.put(R.id.callView, "call.html");
        for (Map.Entry<Integer, String> page : pages.entrySet()) {
            WebView view = Host.web(activity, page.getKey());
            assertEquals("file:///android_asset/" + page.getValue(), shadowOf(view).getLastLoadedUrl());
            // the call view loads remote call pages: they get no bridge
            assertEquals(page.getValue(), view.getId() == R.id.callView, shadowOf(view).getJavascriptInterface("Android") == null);
            // Pages loaded from file URLs must not be allowed to read other files or reach other
            // origins.
            assertFalse(view.getSettings().getAllowFileAccessFromFileURLs());
            assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
            // AssetManager.open throws when the asset is not packaged, so reaching the assertion
            // already proves the file exists.
            try (InputStream packed = activity.getAssets().open(page.getValue())) {
                assertNotNull(packed);
            }
        }

        WebView walkthrough = Host.web(activity, R.id.walkthroughView);
        // Simulates the walkthrough page finishing its load; the activity's switch to the
        // walkthrough happens only after this.
        shadowOf(walkthrough).getWebViewClient().onPageFinished(walkthrough, "file:///android_asset/walkthrough.html");
        Host.idle();
        assertEquals("walkthrough", Host.currentPage(activity));
        Host.assertOnTop(walkthrough);
    }

    @Test
    public void permissionsGrantedAtTheStartSetUpTheCallView() {
        MainActivity activity = Host.startAsIs();
        // Before permissions are answered, the call view must not have loaded anything.
        assertNull(Host.lastUrl(activity, R.id.callView));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A fresh int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // permission is reported as granted.
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals("file:///android_asset/call.html", Host.lastUrl(activity, R.id.callView));
    }

    @Test
    public void startWithStoredUserShowsHomeAndHandsTheUserToIt() {
        // Seeds one USERS row with fireID u42 before the activity starts, so the start finds a
        // stored user.
        SQLiteHelper db = new SQLiteHelper(RuntimeEnvironment.getApplication(), "zenrarel.sqlite", null, 1);
        db.queryData("CREATE TABLE IF NOT EXISTS USERS (id INTEGER PRIMARY KEY AUTOINCREMENT, fireID VARCHAR)");
        db.insertData("u42");
        MainActivity activity = Host.start();

        WebView home = Host.web(activity, R.id.homeView);
        shadowOf(home).getWebViewClient().onPageFinished(home, "file:///android_asset/main.html");
        Host.idle();
        assertEquals("home", Host.currentPage(activity));
        Host.assertOnTop(activity.findViewById(R.id.mainView));

        // The home page asks the bridge for auth; the expected answer is a script call carrying
        // the seeded id.
        Host.bridge(activity, R.id.homeView).requestAuth("main");
        assertEquals("setUser('u42')", Host.lastScript(activity, R.id.homeView));
    }
}
