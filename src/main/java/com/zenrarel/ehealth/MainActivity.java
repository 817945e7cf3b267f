/*
 * Runs an app whose screens are WebViews loading local HTML pages. The views slide over one
 * another, and each page except the call view calls back into Java through its own WebAppInterface
 * registered as "Android". Pages drive navigation through flowTo, setPage and setRecordType, which
 * store a page key in currentPage; the Back key reads that key to choose which view to slide away
 * and which key comes next. The signed-in user id lives in FIRE_ID, is saved as the single USERS
 * row so the next launch can skip the walkthrough, and reaches pages through their setUser
 * function. Calls run in callView, and CALL_IN_SESSION and CURRENT_CALL_KEY track the one active
 * call across the outgoing confirmation, the incoming dialog, the end button and Back.
 */
package com.zenrarel.ehealth;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * The WebViews, dialogs and call state are instance fields that are read and written both on the
 * UI thread and inside bridge methods, which WebView invokes on its own background thread.
 */
public class MainActivity extends AppCompatActivity {
    private RelativeLayout splashRelativeLayout,mainView;
    private ProgressDialog progressDialog;
    private MediaPlayer mediaPlayer;
    /**
     * Each page WebView is loaded once and stays in the layout; screens change by sliding views
     * over each other, not by swapping them. callView stays null until createCallView runs.
     */
    private WebView walkthroughView,loginView,signUpView,tcView,ppView,verificationCodeView,
    verifyView,homeView,chatView,forgotView,updatePasswordView,appointmentsView,scheduleView,
    profileView,updateHealthRecordsView,healthRecordsView,callView;
    /**
     * Parties of the last call that processCall's guard let through; addOnlineConsultation reads
     * them to work out which side is the doctor.
     */
    private String CALLER_ID,CALLER_NAME,RECEIVER_ID,RECEIVER_NAME;
    /**
     * Static so that the helper opened in onCreate can be reached from anywhere; saveUserToDB and
     * logout keep USERS to at most one row.
     */
    public static SQLiteHelper sqLiteHelper;
    //BASE ADDRESS OF THE PHOTO SERVER (uploadImage.php)
    public static String SERVER_URL = "http://203.0.113.10";
    /**
     * Navigation keys shared by flowTo, setPage, setRecordType, updateUser and onKeyDown. Back is
     * handled only for keys onKeyDown lists, so a new page key needs a branch there. previousPage
     * is read only by the caller-clicked Back branch.
     */
    private String currentPage = "", previousPage = "";
    /**
     * Id of the signed-in user. It is empty until it is read from USERS at launch or set by
     * updateUser or updateMaster. It goes into upload URLs, call URLs and every setUser script.
     */
    private String FIRE_ID  = "";
    /**
     * True from the time a call is confirmed or accepted until the end button, Back, a
     * deleted-call notice or cancel clears it. While it is true, processCall keeps the details of
     * the running call and shows no incoming dialog.
     */
    private boolean CALL_IN_SESSION = false;
    /**
     * One code serves both the gallery permission request and the gallery pick, so the same number
     * routes onRequestPermissionsResult and onActivityResult.
     */
    final int REQUEST_CODE_GALLERY = 999;
    /**
     * Key of the call being offered or shown; endCall scripts send it, and isMyCallDeleted
     * compares against it.
     */
    private String CURRENT_CALL_KEY = "";
    private RelativeLayout endCallButton;
    /**
     * Path of the current profile photo, set by the page through setOldImage or by a successful
     * upload; each upload sends it as the old query parameter.
     */
    private String OLD_IMAGE = "";
    /**
     * Created on the first upload and reused for every later one.
     */
    private RequestQueue requestQueue;
    private Boolean isLogoutDialogShowing = false;
    private Boolean shouldVibrate = false;
    /**
     * Kept in fields so that cancel handlers and endActualCall can dismiss them later; each new
     * dialog overwrites the previous reference.
     */
    private AlertDialog confirmCallDialog,logoutDialog,deleteEmergencyDialog,appointmentDialog,
    incomingCallDialog, addOnlineConsultationDialog;

    //IN APP CAMERA STATIC VARIABLES
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Request code for the full call permission set; a grant under this code builds the call view.
     */
    private static final int CAMERA_REQUEST = 1888;
    private static final int REQUEST_MICROPHONE = 1500;
    private ValueCallback<Uri[]> mFilePathCallback;
    private ValueCallback<Uri> mUploadMessage;
    private String mCameraPhotoPath;
    /**
     * Last picked or captured photo. The upload requests read this field when Volley builds the
     * request body, not when the request is queued.
     */
    Bitmap bitmap;
    private Uri mCapturedImageURI = null;


    /**
     * Serves both as the camera permission request code and as the camera activity request code.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1; /*request intent*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //ACTIVATE A SQLITE DATABASE FOR STORED USERS
        sqLiteHelper = new SQLiteHelper(this, "zenrarel.sqlite", null, 1);
        // Column 0 is the id and column 1 the fireID, which the launch check reads by position.
        sqLiteHelper.queryData("CREATE TABLE IF NOT EXISTS USERS (id INTEGER PRIMARY KEY AUTOINCREMENT, fireID VARCHAR)");

        //INSTANTIATE VIEWS

        splashRelativeLayout = findViewById(R.id.splashscreen);
        // The splash stays on top until a page slides over it: mainView for a stored user, the
        // walkthrough otherwise.
        splashRelativeLayout.bringToFront();
        mainView = findViewById(R.id.mainView);
        walkthroughView = findViewById(R.id.walkthroughView);
        loginView = findViewById(R.id.loginView);
        signUpView = findViewById(R.id.signUpView);
        chatView = findViewById(R.id.chatView);
        forgotView = findViewById(R.id.forgotView);
        verifyView = findViewById(R.id.verifyView);
        verificationCodeView = findViewById(R.id.verificationCodeView);
        updatePasswordView = findViewById(R.id.updatePasswordView);
        homeView = findViewById(R.id.homeView);
        tcView = findViewById(R.id.tcView);
        ppView = findViewById(R.id.ppView);
        appointmentsView = findViewById(R.id.appointmentsView);
        profileView = findViewById(R.id.profileView);
        updateHealthRecordsView = findViewById(R.id.updateHealthRecordsView);
        healthRecordsView = findViewById(R.id.healthRecordsView);
        scheduleView = findViewById(R.id.scheduleViews);


        //CHECK FOR NECESSARY PERMISSIONS AS SOON AS POSSIBLE
        checkForAndAskForPermissions();

        //SETUP VIEWS
        mediaPlayer = MediaPlayer.create(this, R.raw.ring);
        // These two pages start loading before the stored-user check. Loading is asynchronous, so
        // the client that the check attaches on this same UI thread still receives their
        // onPageFinished.
        customWebViewSettings(walkthroughView, "file:///android_asset/walkthrough.html");
        customWebViewSettings(homeView, "file:///android_asset/main.html");

        //SPLASH SCREEN STYLE - CHECK FOR STORED USERS
        Cursor cursor = sqLiteHelper.getData("SELECT * FROM USERS");
        // moveToLast takes the newest row. An empty table means no saved sign-in, and the
        // walkthrough is used instead.
        if(cursor.moveToLast()) {
            FIRE_ID = cursor.getString(1);
            // Once main.html has loaded, mainView slides in with zero delay and zero duration, so
            // it jumps over the splash at once.
            homeView.setWebViewClient(new WebViewClient(){
                public void onPageFinished(WebView view, String url){
                    currentPage = "home";
                    // The page key is set to home before the slide, so Back from here sends the
                    // task to the background.
                    layoutSlide(mainView, 0,0, "in");
                }
            });

        } else {
            // With no stored user, the walkthrough slides in over the splash after it loads.
            splashFlow(walkthroughView, splashRelativeLayout);
        }
        cursor.close();

        // The remaining pages load now, so a finished page is ready whenever webFlow or slide
        // brings it forward later.
        customWebViewSettings(loginView, "file:///android_asset/login.html");
        customWebViewSettings(signUpView, "file:///android_asset/signup.html");
        customWebViewSettings(chatView, "file:///android_asset/chat.html");
        customWebViewSettings(forgotView, "file:///android_asset/forgotPassword.html");
        customWebViewSettings(verifyView, "file:///android_asset/verifyPhone.html");
        customWebViewSettings(verificationCodeView, "file:///android_asset/verificationCode.html");
        customWebViewSettings(updatePasswordView, "file:///android_asset/updatePassword.html");
        customWebViewSettings(tcView, "file:///android_asset/tc.html");
        customWebViewSettings(ppView, "file:///android_asset/pp.html");
        customWebViewSettings(appointmentsView, "file:///android_asset/appointments.html");
        customWebViewSettings(profileView, "file:///android_asset/account.html");
        customWebViewSettings(updateHealthRecordsView, "file:///android_asset/updateHealthRecords.html");
        customWebViewSettings(healthRecordsView, "file:///android_asset/healthRecord.html");
        customWebViewSettings(scheduleView, "file:///android_asset/schedule.html");

        // One dialog serves both the photo upload and the pages' showDialog and hideDialog, so a
        // hide from either side closes it for both.
        progressDialog = new ProgressDialog(MainActivity.this,R.style.Dialog);


        endCallButton = findViewById(R.id.endCallButton);
        // The end button is shown only while a call is running, by startActualCall or by the
        // accept path in processCall.
        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Order: hide callView, tell main.html to end the call by its key, replace
                        // the remote call page by reloading the local one, hide the button, then
                        // clear the session flag.
                        slide(callView, 0,0, "out");
                        executeScript(homeView, "endCall('"+escapeForScript(CURRENT_CALL_KEY)+"')");
                        callView.loadUrl("file:///android_asset/call.html");
                        endCallButton.setVisibility(View.GONE);
                        CALL_IN_SESSION = false;

                    }


                });
                // The click already arrives on the UI thread, so runOnUiThread ran the runnable
                // above at once and the session is cleared before the consultation check runs.
                addOnlineConsultation();
            }
        });
    }

    /**
     * Requests all four call permissions in one request under CAMERA_REQUEST, or builds the call
     * view at once when all are held. requestAuth, startCall and every refused photo permission
     * call this again, and createCallView ignores repeat calls.
     */
    private void checkForAndAskForPermissions() {
        // For API 23+ you need to request the read/write permissions even if they are already in your manifest.
        String[] accessPermissions = new String[] {
                Manifest.permission.CALL_PHONE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE


        };


        if (!hasPermissions(this, accessPermissions)) {
            ActivityCompat.requestPermissions(this, accessPermissions, CAMERA_REQUEST);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                createCallView();
            }

        }
    }

    /**
     * Returns false at the first permission not granted. A null context or array, or an empty
     * array, gives true, so nothing to check counts as all granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the WebView that hosts calls. It takes the shared page settings, then swaps in a
     * plain client and a chrome client that logs console output and grants media requests.
     */
    private void createCallView () {
        //ONCE ONLY: LOADING call.html AGAIN WOULD END A CALL IN SESSION
        if (callView != null) {
            return;
        }
        callView = findViewById(R.id.callView);
        customWebViewSettings(callView, "file:///android_asset/call.html");
        //CALLS LOAD REMOTE PAGES HERE: THEY GET NO BRIDGE
        callView.removeJavascriptInterface("Android");
        // A default client keeps every link and redirect inside this WebView instead of passing it
        // to another app.
        callView.setWebViewClient(new WebViewClient());


                callView.setWebChromeClient(new WebChromeClient() {
                    // Need to accept permissions to use the camera
                    @Override

                        public boolean onConsoleMessage(ConsoleMessage cm) {
                            // Console output from the call page goes to the log with its source
                            // and line; returning true marks the message as handled.
                            Log.d("getUserMedia, WebView", cm.message() + " -- From line "
                                    + cm.lineNumber() + " of "
                                    + cm.sourceId() );
                            return true;
                        }

                    @Override

                    public void onPermissionRequest(final PermissionRequest request) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {

                                    // Grants exactly the resources the page asks for, such as
                                    // camera and microphone for getUserMedia, with no prompt of
                                    // its own; the runtime permissions come from
                                    // checkForAndAskForPermissions.
                                    request.grant(request.getResources());


                            }
                        });
                    }
                });

    }

    /**
     * Routes permission answers by request code. The gallery and camera codes launch the picker or
     * the camera once permission is given, and the call code builds the call view.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_GALLERY) {
            // Only the first result is checked, because each photo request asks for a single
            // permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CODE_GALLERY);
            }
            else {
                showSnackBar("You denied gallery permission");
                // A refusal asks again for the full call permission set, not for the photo
                // permission that was refused.
                checkForAndAskForPermissions();
            }
            // Returns before super is called, unlike the other branches.
            return;
        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // resolveActivity is null when no app can take a picture, and then nothing is
                    // launched.
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }
                } else {
                    showSnackBar("You denied camera permission");
                    checkForAndAskForPermissions();
                }
        } else if (requestCode == CAMERA_REQUEST && hasPermissions(this, permissions)) {
            createCallView();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Handles the gallery pick and the camera shot the same way. It gets a bitmap, shows the
     * progress dialog and POSTs the image Base64-encoded with the user id and old photo path in
     * the query. On success it pushes the returned path into the home and profile pages.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_GALLERY && resultCode == RESULT_OK && data != null) {
            // openInputStream throws FileNotFoundException when the picked content URI cannot be
            // opened, which lands in the catch below.
            Uri uri = data.getData();
            try {
                bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));

                //SHOW PROGRESS DIALOG
                showProgressDialog("Uploading Photo");

                // FIRE_ID and OLD_IMAGE are put into the query as they are; OLD_IMAGE is empty
                // until setOldImage or a successful upload sets it.
                String url = SERVER_URL+"/uploadImage.php?user="+FIRE_ID+"&old="+OLD_IMAGE;

                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                hideProgressDialog();
                                showSnackBar("Photo uploaded");
                                // The response body is taken as the new photo path. Both pages
                                // receive it escaped, and it becomes OLD_IMAGE so the next upload
                                // names it as the photo to replace.
                                executeScript(homeView, "updatePhoto('"+escapeForScript(response)+"')");
                                executeScript(profileView, "updatePhoto('"+escapeForScript(response)+"')");
                                OLD_IMAGE = response;
                            }

                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                hideProgressDialog();
                                showSnackBar("Photo upload failed");
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> parameters  = new HashMap<>();

                        String imageData = encodeImage(bitmap);
                        parameters.put("image", imageData);
                        return parameters;
                    }
                };

                //SEND REQUEST TO THE SERVER
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(this);
                }
                requestQueue.add(stringRequest);


            } catch (FileNotFoundException e) {
                e.printStackTrace();
                showSnackBar("Photo upload failed");
            }



        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK){

            try {
                // Without an output URI, the camera app returns a small preview bitmap in the data
                // extra, and that preview is what gets uploaded. Missing data or extras throw here
                // and are only logged by the catch below.
                bitmap = (Bitmap) data.getExtras().get("data");
                showProgressDialog("Uploading photo");

                String url = SERVER_URL+"/uploadImage.php?user="+FIRE_ID+"&old="+OLD_IMAGE;

                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                hideProgressDialog();
                                showSnackBar("Photo uploaded");
                                executeScript(homeView, "updatePhoto('"+escapeForScript(response)+"')");
                                executeScript(profileView, "updatePhoto('"+escapeForScript(response)+"')");
                                OLD_IMAGE = response;

                            }

                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                hideProgressDialog();
                                showSnackBar("Photo upload failed");

                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> parameters  = new HashMap<>();

                        String imageData = encodeImage(bitmap);
                        parameters.put("image", imageData);
                        return parameters;
                    }
                };

                //SEND REQUEST TO THE SERVER
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(this);
                }
                requestQueue.add(stringRequest);


            } catch (Exception e) {
                e.printStackTrace();
            }


        }
        // super runs for every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Compresses at JPEG quality 100, then Base64-encodes with the DEFAULT flag, which breaks the
     * text into lines of 76 characters; the server receives that text, not raw bytes.
     */
    private String encodeImage(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] imageBytes = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);

    }


    //PROGRESS DIALOG
    public void showProgressDialog(String message){
        // Indeterminate because neither the upload nor a page reports progress; setMessage also
        // updates a dialog that is already showing.
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.show();
    }
    public void hideProgressDialog(){
        // Dismissing a dialog that is not showing does nothing, so extra hide calls have no
        // effect.
        progressDialog.dismiss();
    }

    //ESCAPE A VALUE FOR A '...' STRING IN A SCRIPT, SO THAT IT STAYS DATA
    public String escapeForScript(String value) {
        // Backslashes are doubled first, so the backslashes that later replacements add are not
        // doubled again. For example, O'Neil becomes O\'Neil and a newline becomes the two
        // characters \n. U+2028 and U+2029 are escaped because older JavaScript ends a string
        // literal at them. A null value becomes the text null.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
                .replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    //EXECUTE SCRIPT FROM IN APP BROWSER
    public void executeScript(final WebView webView, final String script) {
        // Bridge methods run on a WebView background thread, and a WebView must be used on the UI
        // thread, so the script is posted; on the UI thread, runOnUiThread runs it at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The callback is null, so whatever value the script returns is discarded.
                    webView.evaluateJavascript(script, null);
                } else {
                    // Before KitKat, the script runs by loading a javascript: URL into the same
                    // view.
                    webView.loadUrl("javascript:"+script);
                }
            }
        });
    }

    //javascript interface
    public class WebAppInterface {
        /**
         * The activity that created this bridge, cast back to Activity to post UI work;
         * customWebViewSettings creates every instance with this activity.
         */
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }


        @JavascriptInterface
        public void requestAuth(String activePage) {
            // Called by a page that is ready for the user id. main is a separate if, so it is
            // served even though the chain below is else-if; unknown page names get no script.
            // Each call also reruns the permission check on the UI thread, which may build the
            // call view once permissions are held.
            if(activePage.equals("main")) {
                executeScript(homeView, "setUser('"+escapeForScript(FIRE_ID)+"')");
            }
            if(activePage.equals("chat")) {
                executeScript(chatView, "setUser('"+escapeForScript(FIRE_ID)+"')");
            } else if(activePage.equals("account")) {
                executeScript(profileView, "setUser('"+escapeForScript(FIRE_ID)+"')");
            } else if(activePage.equals("schedule")) {
                executeScript(scheduleView, "setUser('"+escapeForScript(FIRE_ID)+"')");
            }else if(activePage.equals("healthRecord")) {
                executeScript(healthRecordsView, "setUser('"+escapeForScript(FIRE_ID)+"')");
            }
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkForAndAskForPermissions();
                }
            });
       }

       @JavascriptInterface
        public void showToast(String toast) {
           // Page messages appear as a Snackbar, not a Toast.
           showSnackBar(toast);
       }

       @JavascriptInterface
        public void setOldImage(String oldPath) {
            // Records the photo path the page already shows, so the next upload tells the server
            // which image it replaces.
            OLD_IMAGE = oldPath;
       }

       @JavascriptInterface
        public void openChat(String consName, String consPic, String consId) {
            // The three escaped values are joined with commas inside one quoted string, so
            // openChat receives a single argument; for example Ann, a.png and 42 become
            // openChat('Ann,a.png,42').
            executeScript(chatView, "openChat('"+escapeForScript(consName)+","+escapeForScript(consPic)+","+escapeForScript(consId)+"')");
       }

       @JavascriptInterface
        public void showDialog(final String message){
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //IN-APP WEBVIEW PROGRESS BAR
                    showProgressDialog(message);
                }
          });

       }

       @JavascriptInterface
        public void hideDialog(){
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //IN-APP WEBVIEW PROGRESS BAR
                    hideProgressDialog();
                }
            });

       }

       @JavascriptInterface
        public void openDialer(String phone){
          ((Activity) mContext).runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                  builder.setTitle("Emergency call")
                          .setMessage("You are about to dial "+phone)
                          .setCancelable(true)
                          .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int id) {
                                  // ACTION_DIAL only opens the dialer with the number filled in;
                                  // the user still starts the call there after confirming this
                                  // dialog.
                                  Intent intent = new Intent(Intent.ACTION_DIAL);
                                  intent.setData(Uri.parse("tel:"+phone));
                                  startActivity(intent);
                              }
                          })
                          .setNegativeButton("Cancel", null).show();
              }
          });

       }

       @JavascriptInterface
        public void deleteEmergencies(){
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Not cancelable, so the user must choose. Only Yes asks main.html to delete,
                    // through its deleteEmergency function.
                    deleteEmergencyDialog = new AlertDialog.Builder(mContext)
                            .setTitle("Delete Emergency")
                            .setMessage("Are you sure you want to delete all your emergency requests?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    executeScript(homeView, "deleteEmergency()");
                                }
                            })
                            .setNegativeButton("No", null).show();
                }
            });


       }
        @JavascriptInterface
        public void startCall(final String receiver, final String type, final String key, final String senderName, final String receiverName){

            ((Activity) mContext).runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         // Runs first, so callView can be built here if all permissions have been
                         // granted since launch.
                         checkForAndAskForPermissions();

                         if(type.equals("video")) {
                             // This user is s and the other party is r, and the parameters follow
                             // #init; the audio form adds t=audio.
                             callView.loadUrl("https://telehealth.example/test#init?s="+FIRE_ID+"&r="+receiver+"&sn="+senderName+"&rn="+receiverName );
                         } else {
                             callView.loadUrl("https://telehealth.example/test#init?t=audio&s="+FIRE_ID+"&r="+receiver+"&sn="+senderName+"&rn="+receiverName);
                         }
                     }
            });

            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String msg = "";
                    // A receiver name containing Dr gets the fee notice appended to the message.
                    if(receiverName.contains("Dr")) {
                        msg = "You are about to have an online "+type+" consultation with "+receiverName + ". Please note that if you proceed, you agree to pay Rs 500 after your consultation is completed.";
                    } else {
                        msg = "You are about to have an online "+type+" consultation with "+receiverName;
                    }

                    confirmCallDialog = new AlertDialog.Builder(mContext)
                            .setTitle("Online consultation")
                            .setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Set before startActualCall, so processCall and Back already
                                    // treat the call as running.
                                    CALL_IN_SESSION = true;
                                    CURRENT_CALL_KEY = key;

                                    startActualCall(receiver, type, key);

                                }
                            })
                            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The page is told to remove the call by its key before
                                    // endActualCall resets callView.
                                    confirmCallDialog.dismiss();
                                    executeScript(homeView, "unCall('"+escapeForScript(key)+"')");
                                    endActualCall();
                                }
                            })
                            .show();
                }
            });

        }
        @JavascriptInterface
        public void isMyCallDeleted(String callKey){
            showSnackBar("Maybe deleted");
            // Only a key equal to CURRENT_CALL_KEY ends anything: the incoming dialog closes if
            // one was created, and the call view is reset.
            if(callKey.equals(CURRENT_CALL_KEY)) {
                if (incomingCallDialog != null) {
                    incomingCallDialog.dismiss();
                }
                showSnackBar("Call ended");
                endActualCall();

            }
        }

        @JavascriptInterface
        public void setVerifyUser(final String user) {
            // Forwards the user value from the calling page to the verify page.
            executeScript(verifyView, "setVerifyUser('"+escapeForScript(user)+"')");

        }

        //SET PHONE
        @JavascriptInterface
        public void setPhone(final String phone){
            executeScript(verifyView, "setPhone('"+escapeForScript(phone)+"')");

        }
        @JavascriptInterface
        public void appointmentModal(String title, String message) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Title and message come from the page. Continue asks main.html to approve the
                    // booking; Cancel only closes the dialog.
                    appointmentDialog = new AlertDialog.Builder(mContext)
                            .setTitle(title)
                            .setMessage(message)
                            .setCancelable(true)
                            .setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    executeScript(homeView, "approveBooking()");
                                }
                            })
                            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    appointmentDialog.dismiss();
                                }
                            }).show();
                }
            });
        }
        //SET PAGE
        @JavascriptInterface
        public void setPage(final String page) {
            // The replaced key is kept, so the caller-clicked Back branch can return to it.
            previousPage = currentPage;
            currentPage = page;

        }

        @JavascriptInterface
        public void processCall(String callKey, String callType, String caller, String receiver, String sName, String rName){
            // The first letter is capitalized, so video gives "Video call " with a trailing space;
            // an empty callType throws StringIndexOutOfBoundsException before anything else runs.
            String notificationTitle = callType.substring(0,1).toUpperCase() + callType.substring(1) + " call ";

            //ANOTHER CALL DOES NOT REPLACE THE ONE IN SESSION
            if(!CALL_IN_SESSION || callKey.equals(CURRENT_CALL_KEY)) {
                CALLER_ID = caller;
                CALLER_NAME = sName;
                RECEIVER_ID = receiver;
                RECEIVER_NAME = rName;
                CURRENT_CALL_KEY = callKey;
            }

            if(receiver.equals(FIRE_ID) && !CALL_IN_SESSION ) {
                // The notification and ringing run here on the bridge thread; only the dialog is
                // posted to the UI thread.
                notifyUser(notificationTitle, "Incoming call from " + sName);
                playTone();
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        incomingCallDialog = new AlertDialog.Builder(mContext)
                                .setTitle(notificationTitle)
                                .setMessage("Incoming call from " + sName)
                                .setCancelable(false)
                                .setPositiveButton("ACCEPT", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Accepting marks the session and the key before the call
                                        // page loads, so notices for other keys are ignored from
                                        // this point.
                                        CALL_IN_SESSION = true;
                                        CURRENT_CALL_KEY = callKey;
                                        executeScript(homeView, "removeCallMoney('"+escapeForScript(caller)+"')");





                                        ((Activity) mContext).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The tone stops before the remote page starts
                                                // loading.
                                                endTone();

                                                if(callType.equals("video")) {

                                                    // Here the caller is s and this user is r, the
                                                    // mirror of startCall, so both sides name the same
                                                    // pair; the parameters form a plain query with no
                                                    // #init.
                                                    String video = "https://telehealth.example/test?s="+caller+"&r="+FIRE_ID+"&sn="+sName+"&rn="+rName;
                                                    callView.loadUrl(video);
                                                    Log.d("VIDEO", video);

                                                } else {
                                                    String audio = "https://telehealth.example/test?t=audio&s="+caller+"&r="+FIRE_ID+"&sn="+sName+"&rn="+rName;
                                                    callView.loadUrl(audio);
                                                    Log.d("AUDIO", audio);
                                                }

                                                // callView slides in over 300 ms, and the end button
                                                // is raised after the same 300 ms. slide brings
                                                // callView to the front, so without this the button
                                                // would sit underneath it.
                                                slide(callView, 0, 300, "in");
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        endCallButton.setVisibility(View.VISIBLE);
                                                        endCallButton.bringToFront();

                                                    }
                                                }, 300);

                                            }
                                        });


                                    }
                                })
                                .setNegativeButton("DECLINE", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Decline stops the tone and sends endCall with
                                        // CURRENT_CALL_KEY, which the guard above set to this
                                        // call's key, because the dialog only appears when no call
                                        // is running.
                                        endTone();
                                        CALL_IN_SESSION = false;
                                        executeScript(homeView, "endCall('"+escapeForScript(CURRENT_CALL_KEY)+"')");
                                    }
                                })
                                .show();
                    }
                });


            }

        }

        //CHOICE DIALOG TO CHOOSE PHOTO SOURCE
        @JavascriptInterface
        public void requestPhoto() {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final CharSequence[] options = {"Camera", "Gallery"};

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Upload from");

                    builder.setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Choosing a source starts a permission request, not the activity.
                            // onRequestPermissionsResult launches the camera or the gallery when
                            // the answer arrives, and it also arrives for a permission already
                            // held.
                            if (which == 0) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.CAMERA}, REQUEST_IMAGE_CAPTURE);
                            } else {
                                ActivityCompat.requestPermissions(
                                        MainActivity.this,
                                        new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                                        REQUEST_CODE_GALLERY
                                );
                            }

                        }
                    });

                    builder.show();
                }
            });

        }

        //NOTIFY DEVICE
        @JavascriptInterface
        public void notifyDevice(final String title,final String text) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                   // notifyUser also starts MainActivity, which brings the app forward.
                   notifyUser(title, text);
                }
            });


        }

        @JavascriptInterface
        public void setRecordType(final String type){
            // Set on the calling thread before the slide, so Back from the record view returns to
            // the update-records key.
            currentPage = "healthrecord";
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    executeScript(healthRecordsView, "setRecordType('"+escapeForScript(type)+"')");
                    slide(healthRecordsView,0, 200, "in");
                }
            });

        }

        @JavascriptInterface
        public void openInBrowser(final String uri){
            // Hands the address to whichever app handles ACTION_VIEW for it, such as a browser.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);
        }

        @JavascriptInterface
        public void updateMaster(String fireID) {
            // Unlike updateUser, this sends the id to three pages only, moves no view and does not
            // save it to USERS.
            FIRE_ID = fireID;
            executeScript(homeView, "setUser('"+escapeForScript(FIRE_ID)+"')");
            executeScript(profileView, "setUser('"+escapeForScript(FIRE_ID)+"')");
            executeScript(scheduleView, "setUser('"+escapeForScript(FIRE_ID)+"')");
        }

        @JavascriptInterface
        public void logout(){
           ((Activity) mContext).runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   new AlertDialog.Builder(mContext)
                            .setTitle("Logout")
                            .setMessage("Are you sure?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Clearing USERS makes the next launch show the
                                            // walkthrough. Home slides away and reloads so the
                                            // next sign-in starts from a fresh page, and the
                                            // walkthrough key makes Back send the task to the
                                            // background.
                                            sqLiteHelper.queryData("DELETE FROM USERS");
                                            layoutSlide(mainView,0,300,"out");
                                            slide(homeView, 0, 300, "out");
                                            slide(walkthroughView, 0,0, "in");
                                            homeView.reload();
                                            currentPage = "walkthrough";
                                        }
                                    });
                                }})
                            .setNegativeButton(android.R.string.no, null).show();
               }
           });
        }

        @JavascriptInterface
        public void updateUser(String fireID) {
            // Called after sign-in. FIRE_ID and currentPage change on the bridge thread; the
            // posted runnable then sends the id to six pages, slides the main layout and home page
            // in, and saves the id so the next launch opens home directly.
            FIRE_ID = fireID;
            currentPage = "home";
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    executeScript(homeView, "setUser('"+escapeForScript(FIRE_ID)+"')");
                    executeScript(chatView, "setUser('"+escapeForScript(FIRE_ID)+"')");
                    executeScript(profileView, "setUser('"+escapeForScript(FIRE_ID)+"')");
                    executeScript(scheduleView, "setUser('"+escapeForScript(FIRE_ID)+"')");
                    executeScript(appointmentsView, "setUser('"+escapeForScript(FIRE_ID)+"')");
                    executeScript(healthRecordsView, "setUser('"+escapeForScript(FIRE_ID)+"')");
                    layoutSlide(mainView,0,200,"in");
                    slide(homeView, 0, 200, "in");
                    // saveUserToDB replaces any stored row, so only this user is restored at
                    // launch.
                    saveUserToDB(fireID);
                }
            });
        }

        @JavascriptInterface
        public void flowTo(String nextPage, String dir){

                // The key is stored before branching. Some back-style keys overwrite it with the
                // page they return to, and an unknown key is stored with no view moving. The keys
                // here must match the ones onKeyDown tests.
                currentPage = nextPage;
                if(nextPage.equals("login")) {
                    webFlow(loginView, dir);
                } else if(nextPage.equals("signup")) {
                    webFlow(signUpView, dir);
                } else if(nextPage.equals("big-chat")) {
                    webFlow(chatView, dir);
                } else if(nextPage.equals("login-f-signup")) {
                    webFlow(loginView, dir);
                } else if(nextPage.equals("signup-f-login")) {
                    webFlow(signUpView, dir);
                } else if(nextPage.equals("forgot-password")) {
                    webFlow(forgotView, dir);
                }
                else if(nextPage.equals("tc")) {
                    webFlow(tcView, dir);
                }else if(nextPage.equals("pp")) {
                    webFlow(ppView, dir);
                } else if(nextPage.equals("updatehealthrecords-from-home")) {
                    webFlow(updateHealthRecordsView, dir);
                } else if(nextPage.equals("updateschedule-from-home")) {
                    webFlow(scheduleView, dir);
                } else if(nextPage.equals("upherec-from-healrec")) {
                    // healthRecordsView moves by dir and the key becomes the update-records page,
                    // so the next Back slides that page out to home.
                    currentPage = "updatehealthrecords-from-home";
                    webFlow(healthRecordsView, dir);
                } else if(nextPage.equals("home-from-upherec")) {
                    currentPage = "home";
                    webFlow(updateHealthRecordsView, dir);
                }else if(nextPage.equals("profile-from-home")) {
                    webFlow(profileView, dir);
                } else if(nextPage.equals("home-from-profile")) {
                    // Each home-from key slides the view it names by dir and resets the key to
                    // home, which matches what Back does for those pages.
                    currentPage = "home";
                    webFlow(profileView, dir);
                } else if(nextPage.equals("home-from-schedule")) {
                    currentPage = "home";
                    webFlow(scheduleView, dir);
                } else if(nextPage.equals("appointments-from-home")) {
                    webFlow(appointmentsView, dir);
                } else if(nextPage.equals("home-from-appointments")) {
                    currentPage = "home";
                    webFlow(appointmentsView, dir);
                } else if (nextPage.equals("verify-phone")) {
                    // dir is ignored here; the verify page always slides in.
                    webFlow(verifyView, "in");
                } else if (nextPage.equals("main-view")) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            // Only the outer layout moves; no WebView is slid for this key.
                            layoutSlide(mainView,0,200,"in");

                        }
                    });
                }

        }

        /**
         * Every page move a page requests goes through here, is posted to the UI thread, and lasts
         * 200 ms.
         */
        public void webFlow(final WebView myWebView, final String dir) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    slide(myWebView, 0,200, dir);
                }


            });

        }


    }
    //END OF JAVASCRIPT INTERFACE

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is mapped from currentPage. Each branch slides the visible view out or calls a page
        // script, sets the key of the page now shown, and returns true so the system does nothing
        // more. A key no branch lists falls through to the default Back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentPage.equals("walkthrough")) {
                // On the walkthrough, home and emergency keys, the task moves to the background
                // instead of finishing, so the loaded pages remain.
                moveTaskToBack(true);
                return true;
            }  else if(currentPage.equals("signup")) {
                slide(signUpView, 0,300, "out");
                currentPage = "walkthrough";
                return true;
            } else if(currentPage.equals("signup-f-login")) {
                slide(signUpView, 0, 300, "out");
                currentPage = "login";
                return true;
            } else if(currentPage.equals("forgot-password")) {
                slide(forgotView, 0, 300, "out");
                currentPage = "login";
                return true;
            } else if(currentPage.equals("big-chat")) {
                slide(chatView, 0, 300, "out");
                currentPage = "home";
                return true;
            } else if(currentPage.equals("login")) {
                slide(loginView, 0, 300, "out");
                currentPage = "walkthrough";
                return true;
            }   else if(currentPage.equals("login-f-signup")) {
                slide(loginView, 0, 300, "out");
                currentPage = "signup";
               return true;
            } else if(currentPage.equals("home") || currentPage.equals("emergency")) {
                moveTaskToBack(true);
                return true;
            } else if(CALL_IN_SESSION) {
                new AlertDialog.Builder(this)
                        .setMessage("End call?")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                endCallButton.setVisibility(View.GONE);
                                slide(callView, 0, 300, "out");
                                executeScript(homeView, "endCall('"+escapeForScript(CURRENT_CALL_KEY)+"')");
                                callView.loadUrl("file:///android_asset/call.html");
                                // search-results matches no branch, so the next Back goes to the
                                // default handling.
                                currentPage = "search-results";
                                CALL_IN_SESSION = false;
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();


                return true;
            }else if(currentPage.equals("tc")) {
                slide(tcView, 0, 300, "out");
                currentPage = "signup";
                return true;
            } else if(currentPage.equals("updatehealthrecords-from-home")) {
                slide(updateHealthRecordsView, 0, 300, "out");
                currentPage = "home";
                return true;
            } else if(currentPage.equals("healthrecord")) {
                slide(healthRecordsView, 0, 300, "out");
                currentPage = "updatehealthrecords-from-home";
                return true;
            } else if(currentPage.equals("profile-from-home")) {
                slide(profileView, 0, 300, "out");
                currentPage = "home";
                return true;
            }else if(currentPage.equals("pp")) {
                slide(ppView, 0, 300, "out");
                // search-from-home matches no branch either, so the next Back after closing this
                // page goes to the default handling.
                currentPage = "search-from-home";
                return true;
            }else if(currentPage.equals("appointments-from-home")) {
                slide(appointmentsView, 0, 300, "out");
                currentPage = "home";
                return true;
            }else if(currentPage.equals("updateschedule-from-home")) {
                slide(scheduleView, 0, 300, "out");
                currentPage = "home";
                return true;
            } else if(currentPage.equals("seemorecons")) {
                // These keys are overlays inside main.html, so Back calls the page's own hide
                // functions instead of moving a WebView.
                executeScript(homeView, "hideseemorecons()");
                currentPage = "consultation";
                return true;
            } else if(currentPage.equals("consdoc")) {
                executeScript(homeView, "hideconsdoc()");
                currentPage = "seemorecons";
                return true;
            } else if(currentPage.equals("caller-clicked")) {
                executeScript(homeView, "hideconsdoc()");
                // Returns to whichever key setPage replaced when it stored caller-clicked.
                currentPage = previousPage;
                return true;
            } else if(currentPage.equals("change-phone")) {
                executeScript(verifyView, "backToVerify()");
                currentPage = "verify-phone";
                return true;
            } else if(currentPage.equals("verify-phone")) {
                // Back from phone verification brings the login page in over it at once, instead
                // of sliding the verify page away.
                slide(loginView, 0,0, "in");
                currentPage = "login";
                return true;
            } else if(currentPage.equals("consultation") ||
                    currentPage.equals("appointments")
                    ||currentPage.equals("records") ||
                    currentPage.equals("chat") ||
                    currentPage.equals("calls") ||
                    currentPage.equals("payment")) {

                // Tabs inside main.html all return to its home tab through goToHome.
                executeScript(homeView, "goToHome()");
                currentPage = "home";
                return true;

            }

        }

        return super.onKeyDown(keyCode, event);
    }



    /**
     * Gives a WebView the shared settings, starts loading the given address and registers a new
     * bridge as window.Android; createCallView later removes that bridge from the call view.
     */
    public void customWebViewSettings(WebView myWebView, String whichFile) {
        WebSettings webSettings = myWebView.getSettings();
        // Scripts and DOM storage are on because every page is script-driven and talks back
        // through the bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.OFF);
        webSettings.setLoadWithOverviewMode(true);
        // A cached copy is used whenever one exists, even an old one; the network is used only
        // when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setUseWideViewPort(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setEnableSmoothTransition(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        String userAgent = "Android Mozilla/5.0 AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
        webSettings.setUserAgentString(userAgent);
        // Scripts in file pages may not read other file URLs or other origins, since both
        // FromFileURLs settings are off.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Media, such as a call's audio and video, may start without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webSettings.setMediaPlaybackRequiresUserGesture(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Pages served over https may still load http resources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }


        myWebView.loadUrl(whichFile);
        // Each WebView gets its own bridge instance, but every instance acts on this activity's
        // fields, so state set through one page is seen by all the others.
        myWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

    }


    //FINDS THE SIZE OF THE DEVICE SCREEN
    public float getScreenSize(String dimension){
        // Reads the current display size in pixels; any name other than width or height returns 0.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float height = displayMetrics.heightPixels;
        float width = displayMetrics.widthPixels;

        float x = 0;
        if(dimension.equals("width")){
            x = width;
        } else if (dimension.equals("height")) {
            x = height;
        }

        return x;
    }

    //SLIDE EFFECT FOR OPENING IN APP BROWSER
    public void slide(final WebView myWebView, long millisTime, long duration, String dir) {
        // Moves a view across one screen width. in places it one width to the right and animates
        // translationX to 0; out places it at 0 and animates to one width. On a 1080-pixel screen,
        // in runs from 1080 to 0 over duration ms after millisTime ms. A dir other than in or out
        // leaves animator null, and the call throws.
        ObjectAnimator animator = null;
        if(dir.equals("in")) {
            myWebView.setX(getScreenSize("width"));
            animator = ObjectAnimator.ofFloat(myWebView, "translationX", 0f);
        } else if(dir.equals("out")) {
            myWebView.setX(0);
            animator = ObjectAnimator.ofFloat(myWebView, "translationX", getScreenSize("width"));
        }
        // The view is made visible and raised even for out, so it stays on top while it leaves,
        // and it stays visible off screen afterwards.
        myWebView.setVisibility(View.VISIBLE);
        myWebView.bringToFront();
        animator.setStartDelay(millisTime);
        animator.setDuration(duration);
        animator.start();

    }
    
    /**
     * Same movement as slide, applied to a RelativeLayout such as mainView.
     */
    public void layoutSlide(final RelativeLayout myLayout, long millisTime, long duration, String dir) {
        ObjectAnimator animator = null;
        if(dir.equals("in")) {
            myLayout.setX(getScreenSize("width"));
            animator = ObjectAnimator.ofFloat(myLayout, "translationX", 0f);
        } else if(dir.equals("out")) {
            myLayout.setX(0);
            animator = ObjectAnimator.ofFloat(myLayout, "translationX", getScreenSize("width"));
        }
        myLayout.setVisibility(View.VISIBLE);
        myLayout.bringToFront();
        animator.setStartDelay(millisTime);
        animator.setDuration(duration);
        animator.start();

    }

    //SPLASHSCREEN FLOW - START STUFF HERE IF THERE IS NO USER/KEEP ME SIGNED IN
    public void splashFlow(final WebView mWebView, final RelativeLayout splash) {
        //GO TO WALKTHROUGH ONCE THE PAGE HAS LOADED
        mWebView.setWebViewClient(new WebViewClient(){
            // Fires on every finished load of this view, not only the first, so a reload slides
            // the walkthrough in again.
            public void onPageFinished(WebView view, String url){

                currentPage = "walkthrough";
                slide(mWebView, 0, 300, "in");
            }
        });

    }

    //ROBUST VIBRATE
    public void vibrate(long millis){
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Android O and later take a one-shot effect at default strength; older versions use the
        // millisecond overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(millis);
        }
    }

    //SAVE USER TO LOCAL DATABASE
    public void saveUserToDB(String fireID){
        try{
            // Deleting first keeps the table to one row, the one onCreate reads back at launch; a
            // failure is only logged, and the sign-in is then not remembered.
            sqLiteHelper.queryData("DELETE FROM USERS");
            sqLiteHelper.insertData(fireID);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    //PLAY IN COMING CALL TONE
    public void playTone(){
        // Looping is set right after start, so the ring repeats until endTone pauses it.
        mediaPlayer.start();
        mediaPlayer.setLooping(true);

        shouldVibrate = true;

        // Brings the app forward for a ringing call; with SINGLE_TOP, an instance already at the
        // top of its task receives the intent instead of a new one being created.
        Intent i  = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(i);
    }

    //NOTIFY USER
    public void notifyUser(String title, String message) {
        // On Android O and later, this builder channel is replaced by the Zenrarel_V1.0 channel
        // created below on every call; creating an existing channel again is allowed.
        final String CHANNEL_ID = "notify_001"; // The id of the channel.

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT refreshes the extras of
        // an earlier pending intent with request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.BigTextStyle noti = new NotificationCompat.BigTextStyle();
        noti.setBigContentTitle(title);
        noti.bigText(message);
        noti.setSummaryText("");
        mBuilder.setAutoCancel(true); // clear notification after click
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        mBuilder.setSmallIcon(R.drawable.elogo);
        mBuilder.setStyle(noti);
        mBuilder.setGroup("Zenrarel");
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mNotificationChannel =
                    new NotificationChannel("Zenrarel_V1.0", "Zenrarel notification", importance);
            mNotificationManager.createNotificationChannel(mNotificationChannel);
            mBuilder.setChannelId("Zenrarel_V1.0");
        }

        // A fixed id of 0 means each new notification replaces the one before.
        int id = 0;
        mNotificationManager.notify(id, mBuilder.build());

        // After posting, the same intent is started directly with NEW_TASK, so the app comes
        // forward at once as well as on tap.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        startActivity(intent);
    }

    //END PLAY TONE
    public void endTone(){
        // Pausing and seeking to 0 make the next playTone start the ring from the beginning.
        mediaPlayer.pause();
        mediaPlayer.seekTo(0);

        shouldVibrate = false;
    }

    public void showSnackBar(String text){
        // The DISMISS listener is empty; pressing a Snackbar action closes the bar by default, so
        // closing it is all the button does.
        Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG)
                .setAction("DISMISS", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                })
                .setActionTextColor(Color.parseColor("#6bc98c"))
                .show();

    }


    /**
     * Tells main.html the call is allowed, passing key and receiver joined by a comma as one
     * string argument. It then slides callView in over 300 ms and raises the end button when that
     * slide ends.
     */
    public void startActualCall(final String receiver, final String type, final String key) {
        MainActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                executeScript(homeView, "allowCall('"+escapeForScript(key)+","+escapeForScript(receiver)+"')");
                slide(callView, 0, 300, "in");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                            endCallButton.setVisibility(View.VISIBLE);
                            endCallButton.bringToFront();

                    }
                }, 300);
            }
        });

    }

    /**
     * Resets call state on the UI thread: it clears the session, closes the incoming dialog, stops
     * the tone, removes callView from view, reloads the local call page and hides the end button.
     * addOnlineConsultation runs right after the post, on the calling thread.
     */
    public void endActualCall(){
        MainActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                CALL_IN_SESSION = false;
                try {
                    // incomingCallDialog is null until an incoming call has been shown, and the
                    // catch covers that case.
                    incomingCallDialog.dismiss();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                endTone();
                shouldVibrate = false;

                // Zero delay and zero duration, so the call view leaves at once.
                slide(callView, 0,0, "out");
                callView.loadUrl("file:///android_asset/call.html");

                endCallButton.setVisibility(View.GONE);

            }

        });

        //OPTION TO ADD DR CONSULTATION HERE

        addOnlineConsultation();
    }

    /**
     * Offers to record a finished call as a completed appointment, but only when this user is the
     * party whose name contains "Dr."; the other party becomes the patient.
     */
    public void addOnlineConsultation(){
            // caller/receiver details are only set once an incoming call has been processed
            boolean didDoctorCall = CALLER_NAME != null && CALLER_NAME.contains("Dr.");

            boolean bothFound = false;
            String docID = "";
            String patName = "";
            String patID = "";
            // Example: with CALLER_NAME Dr. A and CALLER_ID equal to FIRE_ID, this user is the
            // doctor and the receiver is the patient. If the receiver is the doctor and matches
            // FIRE_ID, the roles swap. Otherwise no dialog appears.
            if(didDoctorCall && CALLER_ID.equals(FIRE_ID)){
                bothFound = true;

                docID = CALLER_ID;
                patName = RECEIVER_NAME;
                patID = RECEIVER_ID;

            } else if (RECEIVER_NAME != null && RECEIVER_NAME.contains("Dr.") && RECEIVER_ID.equals(FIRE_ID)){
                bothFound = true;

                docID = RECEIVER_ID;
                patName = CALLER_NAME;
                patID = CALLER_ID;
            }

            if(bothFound){
                final String finalPatient = patID;
                final String finalDoctor = docID;

                addOnlineConsultationDialog = new AlertDialog.Builder(this)
                        .setTitle("Online consultation")
                        .setMessage("Add your online consultation with "+patName+" to completed appointments?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Confirming sends the patient and doctor ids, joined by a comma,
                                // as one argument to main.html.
                                executeScript(homeView, "addOnlineConsultation('"+escapeForScript(finalPatient)+","+escapeForScript(finalDoctor)+"')");

                            }
                        })
                        .setNegativeButton("No", null).show();
            }


    }


}
