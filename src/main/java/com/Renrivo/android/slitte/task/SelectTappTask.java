/*
 * Resolves which tapp an OnSelectTapEvent refers to and starts showing it. doInBackground looks
 * the tapp up through the activity's NLevelAdapter and records the new selection in TabManager and
 * in the history. It handles the login, exclusive-view and sub-tapp cases itself and returns only
 * results that still need normal navigation. onPostExecute then closes the drawer if asked and
 * schedules navigation on the activity's handler, deferring it while the activity is paused. The
 * activity is held weakly, and both phases return early once it is gone.
 */
package com.Renrivo.android.slitte.task;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.Renrivo.android.chayns.api.models.LayoutOptions;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.model.SubTapp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.lang.ref.WeakReference;

public class SelectTappTask extends AsyncTask<Void, Void, NLevelAdapter.TappChooseResult> {

    private OnSelectTapEvent mEvent;

    private final String TAG = SelectTappTask.class.getSimpleName();

    /**
     * Weak, so a pending task does not keep a finished activity alive; it is read once in each
     * phase.
     */
    private WeakReference<SlitteActivity> activityReference;

    public SelectTappTask(SlitteActivity activity, OnSelectTapEvent event) {

        activityReference = new WeakReference<>(activity);
        mEvent = event;

    }

    @Override
    protected NLevelAdapter.TappChooseResult doInBackground(Void... voids) {
        // Taken before any lookup so the finally block can log the total duration and the
        // tapp-change log can measure time since the last selection.
        long startTime = System.currentTimeMillis();
        try {
            final SlitteActivity activity = activityReference.get();

            TabManager tabManager = TabManager.getINSTANCE();

            if (mEvent == null || activity == null) {
                return null;
            }

            if (mEvent.getType() == null) {
                return null;
            }

            tabManager.checkSubTapps();

            NLevelAdapter.TappChooseResult chooseResult = getResultFromType(activity);

            // When the event matches nothing, the first tapp of the group whose id comes from the
            // general_group_tappid resource is used instead, unless the event asks for no default
            // selection.
            if (chooseResult == null) {
                if (!mEvent.isNoDefaultSelect()) {
                    /*
                     * mEvent.getType() was not valid, take first tapp
                     */
                    chooseResult = new NLevelAdapter.TappChooseResult(tabManager.findFirstTappInGroup(SlitteApp.getAppContext().getResources().getInteger(R.integer.general_group_tappid)));

                    if (chooseResult.getTapp() != null && chooseResult.getTapp().getSubTapp() != null) {
                        // save the new tapp
                        tabManager.setCurrentTappSelected(System.currentTimeMillis());
                        tabManager.setCurrentTappId(chooseResult.getTapp().getSubTapp().getTappID());
                        chooseResult.getTapp().getSubTapp().setSelected(true);
                    }
                }
            }


            if (chooseResult == null) {
                return null;
            }

            if (chooseResult.getTapp() == null) {
                return null;
            }

            final Tab parentTapp = chooseResult.getTapp();


            if (parentTapp == null) {
                return null;
            }

            // Non-empty params replace any URL parameters stored for the parent tapp's id; null or
            // empty params leave the stored ones untouched.
            if (!TextUtils.isEmpty(mEvent.getParams())) {
                SlitteApp.removeTappURLParam(parentTapp.getTappID());
                SlitteApp.addTappURLParam(parentTapp.getTappID(), mEvent.getParams());

            }

            // log user behaviour
            int mCurrentTappId = TabManager.getINSTANCE().getCurrentTappId();
            if (mCurrentTappId != 0) {
                // Time since the previous selection: a previous selection at 10000 ms and a start
                // at 12500 ms give 2500. Skipped while the stored id is 0.
                long passedTime = startTime - TabManager.getINSTANCE().getCurrentTappSelected();

                Log.v(TAG, "Tapp changed", new LogData().add("passedTime", passedTime).add("currentTappId", mCurrentTappId).add("nextTappID", parentTapp.getTappID()));
            }

            // save to history

            activity.addToHistory(mEvent);


            tabManager.setCurrentTappSelected(System.currentTimeMillis());
            // The stored current id is the sub-tapp's id when one exists, otherwise the tapp's own
            // id.
            if (parentTapp.getSubTapp() != null) {
                tabManager.setCurrentTappId(parentTapp.getSubTapp().getTappID());
                parentTapp.getSubTapp().setSelected(true);
            } else {
                tabManager.setCurrentTappId(parentTapp.getTappID());
            }


            // For id -500 with text, login is started and the result is still returned, so
            // onPostExecute can close the drawer before it stops for this id.
            if (parentTapp.getText() != null && parentTapp.getTappID() == -500) {
                // chayns-Login

                LoginManager.getInstance().login(SlitteActivity.getInstance(), false);
                return chooseResult;
            }

            // The exclusive-view and sub-tapp paths finish their own display here and fall through
            // to return null, so onPostExecute does nothing for them.
            if (parentTapp.getLayoutOptions().getViewMode() == LayoutOptions.ViewModes.EXCLUSIVE) {

                activity.m_navigationManager.startExclusiveView(SlitteActivity.getInstance(), parentTapp);

                SlitteActivity.runOnUI(() -> SlitteActivity.getInstance().m_DrawerLayout.closeDrawers());

            } else if (parentTapp instanceof SubTapp) {


                final SubTapp subTapp = (SubTapp) parentTapp;

                // select the parent tapp
                OnSelectTapEvent event = new OnSelectTapEvent((Integer) subTapp.getParentTappID().get(0), null, OnSelectTapEvent.TapEventType.TAPPID, false);

                EventBus.getInstance().post(event);

                final Intent intent = new Intent(SlitteApp.getAppContext(), WebActivity.class);
                intent.putExtra("INTENT_EXTRA_TAPP", subTapp);

                // On the UI thread the activity opens WebActivity with the sub-tapp as an extra,
                // then sets the current id and time to the sub-tapp again, after the parent event
                // has been posted.
                SlitteActivity.runOnUI(() -> {

                    activity.startActivity(intent);

                    tabManager.setCurrentTappSelected(System.currentTimeMillis());
                    tabManager.setCurrentTappId(subTapp.getTappID());

                });

            } else {

                return chooseResult;

            }
            return null;
        } finally {
            long endTime = System.currentTimeMillis();
            Log.v(TAG, "SelectTapp finished", new LogData().add("duration", endTime - startTime));
        }
    }

    /**
     * Finds the tapp matching the event type.
     */
    private NLevelAdapter.TappChooseResult getResultFromType(SlitteActivity activity) {
        // UNKNOWN tries the id, the internal name, the shown name and then the position restricted
        // to normal tapps, stopping at the first match; any type not listed yields null.
        switch (mEvent.getType()) {
            case POSITION:
                return activity.nListViewAdapter.getTappByPosition(mEvent.getPosition(), mEvent.isOnlyNormalTapp());
            case TEXT:
                return activity.nListViewAdapter.getTappByShowName(mEvent.getText());
            case NAME:
                return activity.nListViewAdapter.getTappByName(mEvent.getName());
            case TAPPID:
                return activity.nListViewAdapter.getTappByTappId(mEvent.getTappID());
            case FIRSTTAPP:
                if (activity.nListViewAdapter == null) {
                    return null;
                }
                return activity.nListViewAdapter.getFirstTapp(mEvent.getTappID());
            case UNKNOWN:
                NLevelAdapter.TappChooseResult mResult = activity.nListViewAdapter.getTappByTappId(mEvent.getTappID());

                if (mResult == null) {
                    mResult = activity.nListViewAdapter.getTappByName(mEvent.getName());
                }

                if (mResult == null) {
                    mResult = activity.nListViewAdapter.getTappByShowName(mEvent.getText());
                }
                if (mResult == null) {
                    mResult = activity.nListViewAdapter.getTappByPosition(mEvent.getPosition(), true);
                }
                return mResult;
        }
        return null;
    }

    @Override
    protected void onPostExecute(NLevelAdapter.TappChooseResult result) {
        // Runs on the UI thread; null means doInBackground either found nothing or has already
        // handled the display.
        if (result == null) {
            return;
        }

        SlitteActivity activity = activityReference.get();
        if (activity == null) {
            return;
        }

        // close the drawer
        int mCurrentTappId = result.getTapp().getTappID();

        // The drawer is closed before the -500 check, so a login selection still closes the menu
        // when requested.
        if (mEvent != null) {
            if (mEvent.isMenuForceClose()) {
                SlitteActivity.runOnUI(() -> activity.m_DrawerLayout.closeDrawers());
            }
        }

        if (mCurrentTappId == -500) {
            return;
        }

        // Navigation is posted to the activity's handler with a 1 ms delay. The Handler created
        // inside binds to that thread's looper and runs its checks 250 ms later, whether or not
        // the pause check below returns.
        activity.m_handler.postDelayed(() -> {
            new Handler().postDelayed(() -> {
                if (activity.vChaynsSite != null && activity.rlChaynsContent != null) {
                    // Skipped for the first tapp and once the site view exists; otherwise the site
                    // view is hidden.
                    if (mCurrentTappId != SlitteActivity.firstTappId && !activity.chaynsSiteViewCreated) {
                        activity.showHideChaynsSiteView(false);
                    }
                }

                try {
                    // A tappAction query parameter equal to scan_qr, ignoring case, on the tapp
                    // URL opens the QR scanner; parse failures are only printed.
                    Uri uri = Uri.parse(result.getTapp().getUrl());
                    String tappAction = uri.getQueryParameter("tappAction");
                    if (tappAction != null && tappAction.equalsIgnoreCase("scan_qr")) {
                        activity.showSlidingQRScanner();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }, 250);


            // While the activity is paused, the event is parked on it instead of navigating.
            if (activity.m_activityPaused) {

                activity.m_outStandingTappSelectEvent = mEvent;

                return;
            }

            activity.m_navigationManager.selectTapp(result.getTapp(), mEvent.getParams(), mEvent.isUiChoosen());

            TabManager.getINSTANCE().selectTapp(result.getTapp());

            // Params containing tappAction=scan_qr, matched case-sensitively, open the scanner
            // after a further 1000 ms, independent of the URL check above.
            if (mEvent.getParams() != null && mEvent.getParams().contains("tappAction=scan_qr")) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.showSlidingQRScanner();
                    }
                }, 1000);
            }
        }, 1);


    }
}
