/*
 * Shows site search results in a RecyclerView and acts on two taps per row. Tapping the checkbox
 * image sends a favourite add (POST) or remove (DELETE), flips the item's favourite flag, and asks
 * the first tapp's web view to refresh its site list. Tapping the row hides the keyboard and
 * fetches the site's design colour and colour mode. It then opens the site through SlitteActivity
 * with those values, or without them when the fetch fails. A newer row tap cancels the colour
 * fetch still in flight.
 */
package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.SiteSearchCheckBox;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.navigation.NormalNavigationManager;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteSearchAdapter extends RecyclerView.Adapter<SiteSearchAdapter.ViewHolder> {

    private final static String TAG = SiteSearchAdapter.class.getName();

    private Context context;
    private List<SiteSearchCheckBox> allSearchResults;
    /**
     * Media type for the favourite POST body.
     */
    private static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client for every request this adapter sends, so the colour fetch and the favourite calls
     * share its connection pool.
     */
    private OkHttpClient mOkHttpClient = new OkHttpClient();
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the adapter;
     * openLocation uses it to hand work off from OkHttp's callback thread.
     */
    private Handler mHandler;
    /**
     * Latest colour fetch, kept so the next row tap can cancel it.
     */
    private Call mLocationCall;

    /**
     * Keeps the given list itself, not a copy, so clearSearchList empties that same object.
     */
    public SiteSearchAdapter(Context context, int textViewResourceId, List<SiteSearchCheckBox> allSearchResults)
    {
        this.allSearchResults = allSearchResults;
        this.context = context;
        mHandler = new Handler();
    }

    /**
     * Empties the current list object before swapping in newSearchList, so any other holder of the
     * old list sees it empty. The new list is used as-is, not copied.
     */
    public void updateSearchList (List<SiteSearchCheckBox> newSearchList){
        SparseArray<View> saSearchResultElements = new SparseArray<>();

        allSearchResults.clear();
        allSearchResults = newSearchList;
        Log.d(TAG, "array size: " + allSearchResults.size());
        notifyDataSetChanged();
    }

    public void clearSearchList(){
        allSearchResults.clear();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(context);
        View v = li.inflate(R.layout.item_checkbox_sitesearch, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // curItem is captured by both click listeners below, so they act on the item bound at this
        // moment.
        SiteSearchCheckBox curItem = allSearchResults.get(position);

        holder.tvTitle.setText(curItem.getTitle());
        holder.tvTitle.setTextColor(SlitteApp.getAppContext().getResources().getColor(R.color.text_color_dark));

        if (TextUtils.isEmpty(curItem.getSubtitle())) {
            holder.tvSubtitle.setVisibility(View.GONE);
        }
        else {
            holder.tvSubtitle.setText(curItem.getSubtitle());
            holder.tvSubtitle.setVisibility(View.VISIBLE);
        }

        //Set Checkbox
        holder.cbCheckBox.setImageDrawable(curItem.getDrawable());
        // The request uses the negated current flag, and then the flag is flipped to match. For
        // example, an item not yet marked favourite sends a POST with its ID and becomes
        // favourite. The icon updates at once, without waiting for the server.
        holder.cbCheckBox.setOnClickListener(view -> {
            addSiteToFavourite(!curItem.isFavourite(), curItem.getLocationID());
            curItem.setFavourite(!curItem.isFavourite());
            holder.cbCheckBox.setImageDrawable(curItem.getDrawable());
        });

        //Set SiteIcon
        if(curItem.getSiteIcon() != null){
            // Glide loads the icon into the row using disk and memory caching; with a null icon no
            // load is started.
            Glide.with(context)
                    .load(curItem.getSiteIcon())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false)
                    .into(holder.ivSiteIcon);
        }

        //Set Clicklistener
        holder.llSearchResult.setOnClickListener(view -> {
            // The soft keyboard is hidden before the site opens, using this view's window token.
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            getLocationColorInfo(view, curItem);
        });
    }

    /**
     * Fetches design, color and colormode for the location and ends in openLocation unless the
     * call was cancelled. A failed request opens the site with no colours; a response opens it
     * with whatever fields were parsed.
     */
    private void getLocationColorInfo(View view, SiteSearchCheckBox curItem){
        // Cancelling the previous fetch makes its callback see isCanceled and skip opening, so
        // rapid taps open only the last site.
        if (mLocationCall != null) {
            mLocationCall.cancel();
        }
        String requestURL = "https://sitesettings.example/v0.5/"+curItem.getLocationID() + "/locationsettings/raw?fields=design,color,colormode";
        Request request = buildGetRequest(requestURL);

        mLocationCall = mOkHttpClient.newCall(request);
        mLocationCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled call also reports here as a failure; returning keeps a superseded
                // tap from opening its site.
                if (call.isCanceled()) {
                    return;
                }
                SlitteActivity.getInstance().closeSlidingQRScanner();
                openLocation(view, curItem.getSiteID(), null, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String primaryColor = null;
                Integer primaryColorMode = null;
                try {
                    // A non-success code or missing body leaves both values null, but the site
                    // still opens in finally.
                    if (response.isSuccessful() && response.body() != null) {
                        String data = response.body().string();
                        JSONObject jsonResponse = new JSONObject(data);

                        if (jsonResponse.has("design")) {
                            JSONObject jsonColor = jsonResponse.getJSONObject("design");
                            if (jsonColor.has("color")) {
                                primaryColor = jsonColor.getString("color");
                            }
                            if (jsonColor.has("colorMode")) {
                                primaryColorMode = jsonColor.getInt("colorMode");
                            }
                        }
                    }
                } catch (JSONException e) {
                } finally {
                    // finally also runs after a parse error, so malformed JSON opens the site with
                    // whatever was read first, such as the colour but no mode.
                    if (!call.isCanceled()) {
                        openLocation(view, curItem.getSiteID(), primaryColor, primaryColorMode);
                    }
                }
            }
        });
    }

    /**
     * Builds the argument bundle for a site view with login on, push notifications off and both
     * animations off. It then prepares the activity and hands the bundle to createChaynsSiteView.
     */
    private void openLocation(View view, String locationID, String color, Integer colorMode){
        Log.d(TAG, "Open searched Location", new LogData()
                .add("siteId", locationID)
                .add("color", color)
                .add("colorMode", colorMode));
        Bundle args = new Bundle();
        args.putString("INTENT_EXTRA_TITLE", null);
        args.putBoolean("INTENT_NOPUSHNOTIFICATION", true);
        args.putBoolean("INTENT_LOGIN", true);
        args.putString("TAPP_ID_URL", null);
        args.putBoolean("BUNDLE_SHOW_ANIMATION_IN", false);
        args.putBoolean("BUNDLE_SHOW_ANIMATION_OUT", false);
        args.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true);
        args.putString("INTENT_SITEID", locationID);
        args.putString("INTENT_EXTRA_URL_EXTERN", "https://sites.example/" + locationID);
        // A '#' is prepended, so "1a2b3c" becomes "#1a2b3c"; an empty string is skipped.
        if (color != null && !TextUtils.isEmpty(color)) {
            args.putString("INTENT_MAIN_COLOR", "#" + color);
        }
        if (colorMode != null) {
            // Passed as text, so mode 1 becomes "1".
            args.putString("INTENT_COLOR_MODE", String.valueOf(colorMode));
        }
        SlitteActivity activity = SlitteActivity.getInstance();
        activity.selectFirstTapp();
        activity.setChaynsSiteViewCreated(true);
        activity.closeSlidingQRScanner();
        // Posting with zero delay queues site creation on the handler's thread behind its current
        // work, instead of running it directly on the callback thread.
        mHandler.postDelayed(() -> SlitteActivity.getInstance().createChaynsSiteView(args),0);

    }

    /**
     * true sends a POST whose body holds the ID as JSON; false sends a DELETE with the ID in the
     * path. Both report to mFavouriteRequestCallback.
     */
    private void addSiteToFavourite (boolean setFavourite, int locationID){
        Request request;

        if(setFavourite){
            String postRequestURL = "https://favourites.example/dataagg/v1.0/favourites/location";
            String json = "{\"id\":" + locationID + "}";
            RequestBody body = RequestBody.create(JSON, json);
            request = buildPostRequest(postRequestURL, body);
        }
        else{
            String deleteRequestURL = "https://favourites.example/dataagg/v1.0/favourites/location/" + locationID;
            request = buildDeleteRequest(deleteRequestURL);
        }

        mOkHttpClient.newCall(request).enqueue(mFavouriteRequestCallback);
    }

    /**
     * GET used for the colour fetch; unlike the POST and DELETE builders, it sends no bearer
     * token.
     */
    private Request buildGetRequest(String requestURL) {
        Request.Builder requestBuilder = new Request.Builder()
                .url(requestURL)
                .header("User-Agent", SlitteApp.getUserAgent())
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Connection", "Keep-Alive")
                .header("Keep-Alive", "timeout=10");

        return requestBuilder.build();
    }

    /**
     * The bearer token is read from LoginManager when the request is built.
     */
    private Request buildPostRequest(String requestURL, RequestBody body) {
        Request.Builder requestBuilder = new Request.Builder()
                .url(requestURL)
                .header("Authorization", "Bearer " + LoginManager.getInstance().getWebToken())
                .header("User-Agent", SlitteApp.getUserAgent())
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Connection", "Keep-Alive")
                .header("Keep-Alive", "timeout=10")
                .post(body);

        return requestBuilder.build();
    }

    private Request buildDeleteRequest(String requestURL) {
        Request.Builder requestBuilder = new Request.Builder()
                .url(requestURL)
                .header("Authorization", "Bearer " + LoginManager.getInstance().getWebToken())
                .header("User-Agent", SlitteApp.getUserAgent())
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Connection", "Keep-Alive")
                .header("Keep-Alive", "timeout=10")
                .delete();

        return requestBuilder.build();
    }

    /**
     * Shared result handler for favourite changes: on both failure and response, the first tapp's
     * site list is asked to update.
     */
    private Callback mFavouriteRequestCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d(TAG, e, "favourite request failed");
            sendUpdateSitesTappAction();
        }

        @Override
        public void onResponse(Call call, final Response response) {
            try {
                // Only a missing body triggers a rebind of the list; the status code is not
                // checked.
                if (response.body() == null) {
                    Log.d(TAG,"favourite response is null");
                    SiteSearchAdapter.this.notifyDataSetChanged();
                }
            } catch (Exception e) {
                Log.w(SiteSearchAdapter.TAG, e, "Unhandled error while processing favourite response");
            } finally {
                // Runs whether or not the body check throws.
                sendUpdateSitesTappAction();
            }
        }
    };

    /**
     * Sends a tapp action to update the items on the sites list
     */
    private void sendUpdateSitesTappAction() {
        // Exceptions are caught and dropped, so this never throws into the OkHttp callbacks that
        // call it.
        try {
            Uri tappActionUri = Uri.parse("https://placeholder.uri?tappAction=update_sites");
            Fragment fragment = NormalNavigationManager.getINSTANCE().getFragmentByTappId(SlitteActivity.firstTappId);
            // Only a NewURLFragment registered for the first tapp ID has a web view to receive the
            // update_sites action; anything else ends here.
            if (!(fragment instanceof NewURLFragment)) return;
            ChaynsWebView webView = ((NewURLFragment) fragment).getWebView();
            if (webView == null)
                return;
            webView.executeTappActionCallBack(tappActionUri);
        } catch (Exception e) {

        }
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }

    @Override
    public int getItemCount() {
        return allSearchResults.size();
    }

    @Override
    public long getItemId(int iPosition) {
        // Ids equal positions, so they identify a slot rather than a result and change meaning
        // when the list is replaced.
        return iPosition;
    }


    /**
     * Looks up the row's views once per inflated row, so onBindViewHolder only fills them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivSiteIcon, cbCheckBox;
        TextView tvTitle, tvSubtitle;
        LinearLayout llSearchResult;

        public ViewHolder(View v) {
            super(v);
            ivSiteIcon = (ImageView) v.findViewById(R.id.site_icon);
            tvTitle = (TextView) v.findViewById(R.id.tvtitle);
            tvSubtitle = (TextView) v.findViewById(R.id.tvsubtitle);
            cbCheckBox = (ImageView) v.findViewById(R.id.ivCheckbox);
            llSearchResult = (LinearLayout) v.findViewById(R.id.llSearchResult);
        }
    }
}
