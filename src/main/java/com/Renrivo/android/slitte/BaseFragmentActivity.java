/*
 * Base activity for the app's screens. It tints the toolbar, status bar and recents entry, can
 * play a bottom slide animation and wraps its context in a chosen language. On resume it restarts
 * location tracking from stored settings, and on stop it checks whether the app has left the
 * foreground. It routes activity results for image and file pickers to SlitteDataConnector
 * uploads, or posts failure events on the EventBus. Subclasses supply upload options and the
 * upload server through IActivityResult, and finish always returns RESULT_OK with an optional JSON
 * result.
 */
package com.Renrivo.android.slitte;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall;
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.LocaleHelper;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.events.OnChoosePictureEvent;
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.service.LocationTrackingService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.call.ChaynsGeoLocationFactory;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.facebook.CallbackManager;
import com.google.gson.Gson;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

/**
 * Subclasses register an IActivityResult through setActivityResultInterface before a picker result
 * arrives, and they assign m_waitCursor if they want the progress helpers to do anything.
 */
public class BaseFragmentActivity extends AppCompatActivity {

    //region Variables

    private final static String TAG = BaseFragmentActivity.class.getName();

    public static String INTENT_ACTION_RECREATE_ACTIVITY = "INTENT_ACTION_RECREATE_ACTIVITY";
    /**
     * Intent extra keys. In this class only INTENT_EXTRA_ANIMATION_BOTTOM is read, and only for
     * its presence, never its value.
     */
    public static final String INTENT_SITEID = "INTENT_SITEID";
    public static final String INTENT_MAIN_COLOR = "INTENT_MAIN_COLOR";
    public static final String INTENT_LOGIN = "INTENT_LOGIN";

    public static final String INTENT_COLOR_MODE = "INTENT_COLOR_MODE";

    public static final String INTENT_NOPUSHNOTIFICATION = "INTENT_NOPUSHNOTIFICATION";

    public static final String INTENT_EXCLUSIVE = "INTENT_EXCLUSIVE";

    /**
     * Key under which finish stores the JSON of m_chaynsCallResultData in the result intent.
     */
    public static final String BUNDLE_RESULT_OBJECT = "BUNDLE_RESULT_OBJECT";

    public static final String INTENT_EXTRA_TITLE = "INTENT_EXTRA_TITLE";
    public static final String INTENT_EXTRA_URL_EXTERN = "INTENT_EXTRA_URL_EXTERN";

    public static final String INTENT_EXTRA_ANIMATION_BOTTOM = "INTENT_EXTRA_ANIMATION_BOTTOM";

    public static final String TAPP_ID_URL = "TAPP_ID_URL";

    public static final String TAPP_ADDITIONAL_PARAM = "TAPP_ADDITIONAL_PARAM";

    /**
     * Set in onCreate when the bottom animation extra is present, so that onPause plays the
     * matching closing transition.
     */
    private boolean finishAnimation;

    /**
     * Created in onCreate. onActivityResult hands every result to it before the class's own
     * handling, so it is null before onCreate runs.
     */
    private CallbackManager m_callbackManager;

    /**
     * Request code that onActivityResult recognises but handles with no action.
     */
    public static int REQUEST_CODE_RECOVER_PLAY_SERVICES = 3453;

    /**
     * Assigned by subclasses. showProgressBar and hideProgressBar do nothing while it is null.
     */
    protected ProgressBar m_waitCursor;

    /**
     * Read on worker threads when a picker result arrives. When it is null, uploads get null image
     * options and a null upload server.
     */
    private IActivityResult m_activityResult;

    /**
     * Stored by setChaynsCallResultData and serialised into the result by finish.
     */
    private CloseInternalURLCall.CloseInternalURLCallData m_chaynsCallResultData;
    /**
     * Starts true, so the first onResume after creation stamps the tapp selection time. onStop's
     * background task sets it true again once the app is no longer in the foreground.
     */
    private boolean resumeFromBackground = true;
    //endregion

    //region Activity Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // The action bar is null under themes without one, so the styling is skipped in that case.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ColorManager.getINSTANCE().getToolbar()));
        }

        // A new CallbackManager is created on each onCreate, replacing any earlier one held by
        // this instance.
        m_callbackManager = CallbackManager.Factory.create();

        // setStatusBarColor and ActivityManager.TaskDescription need API 21. The task description
        // shows the app name, the 286x286 icon and the toolbar colour in the recents screen.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ColorManager.getINSTANCE().getStatusBar());

            Bitmap ico = BitmapFactory.decodeResource(getResources(), R.drawable.icon_286x286);
            setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.location_name), ico, ColorManager.getINSTANCE().getToolbar()));
        }


        // overridePendingTransition here replaces the opening animation. The flag remembers that
        // the reverse pair must be used when leaving.
        if (getIntent() != null && getIntent().hasExtra(INTENT_EXTRA_ANIMATION_BOTTOM)) {
            overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
            finishAnimation = true;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // This runs on every pause, not only when the activity finishes, so any screen that covers
        // this one also gets the closing transition.
        if (finishAnimation) {
            overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared right away, so moving between activities inside the app does not
        // reset the selection timestamp. Only a return after onStop found no foreground process
        // does.
        if(resumeFromBackground) {
            resumeFromBackground = false;
            TabManager.getINSTANCE().setCurrentTappSelected(System.currentTimeMillis());
        }


        //Start LocationTrackingService if it is not running and there are LocationTrackingSettings available
        if (Preferences.exists(getApplicationContext(), "PREF_LOCATION_TRACKING_SETTINGS")) {
            // The settings are stored as JSON and parsed with Gson. Gson returns null for empty
            // input, which the null check below then skips.
            String locationTrackingSettingsJson = Preferences.getPreference(getApplicationContext(), "PREF_LOCATION_TRACKING_SETTINGS", "");
            Gson gson = new Gson();
            ChaynsGeoLocationFactory.LocationTrackingSettings locationTrackingSettings = gson.fromJson(locationTrackingSettingsJson, ChaynsGeoLocationFactory.LocationTrackingSettings.class);
            if (locationTrackingSettings != null) {
                // The service is started only when it is not already running. The interval,
                // distance, tracking type (as EXTRA_PROVIDER) and post URL are passed as extras.
                if (!LocationTrackingService.isRunning()) {
                    Bundle extras = new Bundle();
                    extras.putInt("EXTRA_INTERVAL", locationTrackingSettings.getInterval());
                    extras.putFloat("EXTRA_DISTANCE", locationTrackingSettings.getDistance());
                    extras.putInt("EXTRA_PROVIDER", locationTrackingSettings.getTrackingType());
                    extras.putString("EXTRA_POST_URL", locationTrackingSettings.getPostUrl());
                    Intent serviceIntent = new Intent(SlitteApp.getAppContext(), LocationTrackingService.class);
                    serviceIntent.putExtras(extras);
                    // startService can throw, for example under background start limits. The
                    // exception is only printed, and the next onResume tries again.
                    try {
                        SlitteApp.getAppContext().startService(serviceIntent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // The process check runs on a worker thread via TaskExecutor. super.onStop is called right
        // after scheduling it and does not wait for it.
        TaskExecutor.executeAsyncTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.v(TAG, "onStop");

                // The current tapp id is captured only so it can be logged in the finally block
                // below.
                int currentTappId = TabManager.getINSTANCE().getCurrentTappId();
                TabManager.getINSTANCE().getCurrentTappSelected();

                // If any running process with foreground importance has this package's name,
                // another activity of the app is still visible, and the task returns without
                // touching the flag. Example: opening a second app screen keeps the process
                // foreground, so the flag stays false; pressing Home leaves no foreground match,
                // so the flag becomes true.
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
                // getRunningAppProcesses can return null, and it can return an empty list, which
                // is also treated as "not in foreground".
                if (runningProcesses != null) {
                    if(runningProcesses.size() > 0) {
                        final String packageName = getPackageName();
                        for (ActivityManager.RunningAppProcessInfo app : runningProcesses) {
                            if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                if (app.processName.equals(packageName)) {
                                    return null;
                                }
                            }
                        }
                    }
                }

                try {
                    resumeFromBackground = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // A tapp id of 0 is not logged.
                    if (currentTappId != 0) {
                        Log.v(TAG, "onStop", new LogData().add("currentTappId", currentTappId));
                    }
                }

                return null;
            }
        });

        super.onStop();
    }

    //endregion

    //region activity result

    protected void setActivityResultInterface(IActivityResult activityResult) {
        // Called by subclasses. The value supplies image options and the upload server for later
        // picker results.
        m_activityResult = activityResult;
    }

    /**
     * Exposes the CallbackManager so other code can register on it; it receives results through
     * onActivityResult.
     */
    public CallbackManager getCallbackManager() {
        return m_callbackManager;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the CallbackManager first, whatever the request code, and then to
        // the branches below.
        m_callbackManager.onActivityResult(requestCode, resultCode, data);
        // the picked file; a picker may hand it (an input with multiple: several) only as ClipData
        final Uri picked = data == null ? null : data.getData() != null ? data.getData()
                : data.getClipData() != null ? data.getClipData().getItemAt(0).getUri() : null;

        // Request code 8247 resolves the chosen image to a local file path and passes it to
        // sendTakenPicture. A non-OK result posts an OnChoosePictureEvent with null.
        if (requestCode == 8247) {


            if (resultCode == RESULT_OK) {
                // Cursor queries and stream copies can block, so they run off the main thread.
                TaskExecutor.executeAsynchronous(new Runnable() {
                    @Override
                    public void run() {
                        String filename;
                        try {
                            // With no returned uri, the fixed cache.jpg path under CameraPicture
                            // is sent as is. Whether that file exists is not checked here.
                            if (picked == null) {
                                String strippedFileName = "cache.jpg";

                                filename = FileManager.getImagePath(SlitteApp.getAppContext(),
                                        FileManager.eImageTypes.CameraPicture, strippedFileName);
                            } else {
                                Uri imageUri = picked;

                                String strPath = "";
                                String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
                                // Asks for the file path (DATA) and the display name. Some
                                // providers return a null cursor, which leads to the stream-copy
                                // branch below.
                                Cursor cursor = getContentResolver().query(imageUri, projection, null, null, null);


                                if (imageUri.toString().startsWith("content://com.android.gallery3d.provider") || imageUri.toString().startsWith("content://com.google.android.gallery3d")) {
                                    imageUri = Uri.parse(imageUri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
                                }
                                if (cursor != null) {
                                    cursor.moveToFirst();
                                    int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                                    // For these two authority prefixes the DATA path is not used.
                                    // The content is copied into cache.png through getBitmap, and
                                    // the display name column only gates the copy; a missing
                                    // column gives a null filename.
                                    if (imageUri.toString().startsWith("content://com.google.android.gallery3d") || imageUri.toString().startsWith("content://com.google.android.apps.photos.content")) {
                                        int columnNameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);

                                        if (columnNameIndex != -1) {
                                            String extension = "png";
                                            String strippedFileName = "cache." + extension;
                                            filename = getBitmap(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.CameraPicture, strippedFileName), imageUri);

                                        } else {
                                            filename = null;
                                        }
                                    } else {
                                        // Otherwise the DATA column is taken as the file path. An
                                        // empty cursor or a missing column ends in the catch
                                        // below, which sends a null filename.
                                        strPath = cursor.getString(columnIndex);
                                        filename = strPath;
                                        cursor.close();
                                    }
                                } else if (imageUri != null && imageUri.toString().length() > 0) {
                                    String extension = "png";
                                    String strippedFileName = "cache." + extension;
                                    filename = getBitmap(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.CameraPicture, strippedFileName), imageUri);
                                } else {
                                    filename = null;
                                }
                            }
                        } catch (Exception ex) {
                            // A failure still reaches sendTakenPicture, with a null filename.
                            ex.printStackTrace();
                            filename = null;
                        }

                        UploadImageCall.Options options = null;
                        if (m_activityResult != null) {
                            options = m_activityResult.getImageOptions();
                        }


                        final UploadImageCall.Options finalOptions = options;
                        // Every path through the block above reaches this call, possibly with a
                        // null filename and null options.
                        new SlitteDataConnector().sendTakenPicture(filename, finalOptions);

                    }
                });



            } else {
                EventBus.getInstance().post(new OnChoosePictureEvent(null));
            }
        } else if (requestCode == REQUEST_CODE_RECOVER_PLAY_SERVICES) {
            // nothing to handle
        } else if (requestCode == 8248) {
            if (resultCode == RESULT_OK) {
                TaskExecutor.executeAsynchronous(() -> {
                    Uri uri = picked;

                    try {
                        String path = uri != null ? FileManager.getPath(SlitteApp.getAppContext(), uri) : null;

                        final String fileUploadServer;
                        if (m_activityResult != null) {
                            fileUploadServer = m_activityResult.getFileUploadServer();
                        } else {
                            fileUploadServer = null;
                        }

                        new SlitteDataConnector().sendFile(path, fileUploadServer);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        EventBus.getInstance().post(new OnFileUploadResultEvent());
                    }
                });
            } else {
                EventBus.getInstance().post(new OnFileUploadResultEvent());
            }

        } else if (requestCode == 8249) {
            // Request code 8249 mirrors 8247 but uploads with sendFile. galleryUri takes the
            // rewritten form while imageUri keeps the original for the getPath fallback.
            if (resultCode == RESULT_OK) {
                TaskExecutor.executeAsynchronous(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Uri imageUri = null;
                            String photoPath = null;
                            if (picked != null) {
                                imageUri = picked;

                                String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
                                Cursor cursor = getContentResolver().query(imageUri, projection, null, null, null);

                                // the original uri is kept as fallback for FileManager.getPath
                                Uri galleryUri = imageUri;
                                // Same authority rewrite as in the 8247 branch, applied only to
                                // galleryUri.
                                if (galleryUri.toString().startsWith("content://com.android.gallery3d.provider") || galleryUri.toString().startsWith("content://com.google.android.gallery3d")) {
                                    galleryUri = Uri.parse(galleryUri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
                                }
                                if (cursor != null) {
                                    cursor.moveToFirst();
                                    int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                                    if (galleryUri.toString().startsWith("content://com.google.android.gallery3d") || galleryUri.toString().startsWith("content://com.google.android.apps.photos.content")) {
                                        int columnNameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);

                                        // A missing display name column leaves photoPath null, so
                                        // the getPath fallback below uses the original uri.
                                        if (columnNameIndex != -1) {
                                            String extension = "png";
                                            String strippedFileName = "cache." + extension;
                                            photoPath = getBitmap(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.CameraPicture, strippedFileName), galleryUri);
                                        }
                                    } else {
                                        // The path is read and the cursor closed before the
                                        // permission request, because the callback may run later.
                                        final String strPath = cursor.getString(columnIndex);
                                        cursor.close();
                                        final Uri originalUri = imageUri;
                                        // The upload waits for storage permission. When granted,
                                        // it sends the DATA path if it is non-empty, or otherwise
                                        // the getPath result for the original uri. A denial posts
                                        // an empty OnFileUploadResultEvent.
                                        PermissionManager.checkPermission(BaseFragmentActivity.this, PermissionManager.PERMISSIONS.STORAGE, new IValueCallback<Boolean>() {
                                            @Override
                                            public void callback(Boolean granted) {
                                                if (granted) {
                                                    final String fileUploadServer;
                                                    if (m_activityResult != null) {
                                                        fileUploadServer = m_activityResult.getFileUploadServer();
                                                    } else {
                                                        fileUploadServer = null;
                                                    }

                                                    if (!TextUtils.isEmpty(strPath)) {
                                                        new SlitteDataConnector().sendFile(strPath, fileUploadServer);
                                                    } else if (originalUri != null) {
                                                        String path = FileManager.getPath(SlitteApp.getAppContext(), originalUri);
                                                        new SlitteDataConnector().sendFile(path, fileUploadServer);
                                                    } else {
                                                        EventBus.getInstance().post(new OnFileUploadResultEvent());
                                                    }
                                                } else {
                                                    EventBus.getInstance().post(new OnFileUploadResultEvent());
                                                }
                                            }
                                        });
                                        // Returning here keeps the shared upload step below from
                                        // sending the same file a second time.
                                        return;
                                    }
                                } else if (galleryUri != null && galleryUri.toString().length() > 0) {
                                    String extension = "png";
                                    String strippedFileName = "cache." + extension;
                                    photoPath = getBitmap(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.CameraPicture, strippedFileName), galleryUri);
                                }
                            } else {
                                // With no returned uri, the fixed cache.jpg CameraPicture path is
                                // uploaded.
                                String strippedFileName = "cache.jpg";

                                photoPath = FileManager.getImagePath(SlitteApp.getAppContext(),
                                        FileManager.eImageTypes.CameraPicture, strippedFileName);
                            }

                            // Fallback order: copied or cached photoPath, then getPath on the
                            // original uri, then a failure event. Example: a failed copy from the
                            // photos provider gives a null photoPath, so getPath(imageUri) is
                            // tried.
                            if (!TextUtils.isEmpty(photoPath)) {
                                final String fileUploadServer;

                                if (m_activityResult != null) {
                                    fileUploadServer = m_activityResult.getFileUploadServer();
                                } else {
                                    fileUploadServer = null;
                                }

                                new SlitteDataConnector().sendFile(photoPath, fileUploadServer);
                            } else if (imageUri != null) {
                                String path = FileManager.getPath(SlitteApp.getAppContext(), imageUri);
                                final String fileUploadServer;
                                if (m_activityResult != null) {
                                    fileUploadServer = m_activityResult.getFileUploadServer();
                                } else {
                                    fileUploadServer = null;
                                }

                                new SlitteDataConnector().sendFile(path, fileUploadServer);
                            } else {
                                EventBus.getInstance().post(new OnFileUploadResultEvent());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            EventBus.getInstance().post(new OnFileUploadResultEvent());
                        }
                    }
                });
            } else {
                EventBus.getInstance().post(new OnFileUploadResultEvent());
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (java.util.Arrays.asList(permissions).contains(Manifest.permission.ACCESS_FINE_LOCATION) && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            PermissionManager.setGeoNeverShowAgain(!this.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION));
        }

        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void finish() {
        // The result is always RESULT_OK, so callers cannot detect a cancel by result code. The
        // bundle holds BUNDLE_RESULT_OBJECT only when result data was set.
        Bundle bundle = new Bundle();

        if (m_chaynsCallResultData != null) {
            bundle.putString(BUNDLE_RESULT_OBJECT, new Gson().toJson(m_chaynsCallResultData));
        }

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);

        super.finish();
    }

    //endregion


    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is wrapped before super.attachBaseContext, so this activity's resources use
        // the custom language. An empty language keeps the system locale.
        String language = LocaleHelper.getCustomLanguage(newBase);
        if(!TextUtils.isEmpty(language)) {
            newBase = LocaleHelper.wrap(newBase, language);
        }
        super.attachBaseContext(newBase);
    }

    //region private methods
    private String getBitmap(String file, Uri imageUri) {
        File directory = new File(file);
        OutputStream output = null;

        InputStream input = null;
        try {

            // These two prefixes are read through the ContentResolver; any other uri is opened as
            // a java.net.URL.
            if (imageUri.toString().startsWith("content://com.google.android.gallery3d") || imageUri.toString().startsWith("content://com.google.android.apps.photos.content")) {
                input = getContentResolver().openInputStream(imageUri);
            } else {
                URL url = new URL(imageUri.toString());
                input = url.openStream();
            }

            output = new FileOutputStream(directory);

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int len = 0;
            // Copies in 1024-byte chunks until read returns -1 at end of stream, writing only the
            // bytes actually read.
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            return directory.getAbsolutePath();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    //endregion

    public void showProgressBar() {
        // Posting to the view's queue lets this be called from worker threads; the fade-in is
        // applied on the UI thread.
        if (m_waitCursor != null) {
            m_waitCursor.post(new Runnable() {
                public void run() {
                    Animation fadeIn = AnimationUtils.loadAnimation(SlitteApp.getAppContext(), android.R.anim.fade_in);
                    m_waitCursor.setVisibility(View.VISIBLE);
                    m_waitCursor.setAnimation(fadeIn);
                }
            });
        }
    }

    public void hideProgressBar() {
        if (m_waitCursor != null) {
            m_waitCursor.post(new Runnable() {

                public void run() {
                    // The fade-out only runs when the bar was visible, but the bar always ends up
                    // GONE.
                    if (m_waitCursor.getVisibility() == View.VISIBLE) {
                        Animation fadeOut = AnimationUtils.loadAnimation(SlitteApp.getAppContext(), android.R.anim.fade_out);
                        m_waitCursor.setAnimation(fadeOut);
                    }

                    m_waitCursor.setVisibility(View.GONE);

                }
            });
        }
    }

    public void setChaynsCallResultData(CloseInternalURLCall.CloseInternalURLCallData data) {
        // Held until finish serialises it into the result intent. Passing null clears it.
        m_chaynsCallResultData = data;
    }

    public FrameLayout getHTML5VideoContainer() {
        // Returns null when the current layout has no customViewContainer view.
        return findViewById(R.id.customViewContainer);
    }

    public IActivityResult getActivityResult() {
        return m_activityResult;
    }

    /**
     * Callbacks a subclass supplies for picker results. getImageOptions feeds request code 8247
     * and getFileUploadServer feeds 8248 and 8249; getSnackbarContainer is not called in this
     * class.
     */
    public interface IActivityResult {
        UploadImageCall.Options getImageOptions();

        View getSnackbarContainer();

        String getFileUploadServer();
    }
}
