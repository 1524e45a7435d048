package com.Renrivo.android.slitte.data.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.Renrivo.android.slitte.ImageSliderActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;

/**
 * Each page's key object is the page view itself. isViewFromObject and destroyItem both depend on
 * instantiateItem returning the view it added.
 */
public class ViewPagerAdapter extends PagerAdapter {
    ArrayList<SliderImage> sliderImageArrayList;
    private Activity context;

    public ViewPagerAdapter(Activity context, ArrayList<SliderImage> sliderImageArrayList) {
        this.context = context;
        this.sliderImageArrayList = sliderImageArrayList;
    }

    @Override
    public int getCount() {
        return sliderImageArrayList.size();
    }

    /**
     * Create the page for the given position.  The adapter is responsible
     * for adding the view to the container given here, although it only
     * must ensure this is done by the time it returns from
     * {@link #finishUpdate(ViewGroup)}.
     *
     * @param container The containing View in which the page will be shown.
     * @param position  The page position to be instantiated.
     * @return Returns an Object representing the new page.  This does not
     * need to be a View, but can be some other container of the page.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        String imageUrl;
        // The data URL wins whenever it is non-empty; otherwise the plain URL is used.
        if (TextUtils.isEmpty(sliderImageArrayList.get(position).getDataUrl())) {
            imageUrl = sliderImageArrayList.get(position).getUrl();

        } else {
            imageUrl = sliderImageArrayList.get(position).getDataUrl();
        }
        String extension = imageUrl.substring(imageUrl.lastIndexOf(".") + 1);
        if (extension.equalsIgnoreCase("gif")) {
            // GIFs go into a plain ImageView so Glide can play the animation. The scale view below
            // only takes a static bitmap.
            ImageView imageViewHolder = new ImageView(context);

            Glide.with(context).load(imageUrl).into(imageViewHolder);
            container.addView(imageViewHolder);

            imageViewHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps toggle the toolbar only when the host is ImageSliderActivity; in any
                    // other activity they do nothing.
                    if (context instanceof ImageSliderActivity) {
                        ((ImageSliderActivity) context).toggleToolbar();
                    }
                }
            });
            return imageViewHolder;
        } else {
            final SubsamplingScaleImageView imageViewHolder = new SubsamplingScaleImageView(context);
            // The bitmap loads asynchronously, so the view is added empty and filled in when
            // onResourceReady fires.
            Glide.with(context)
                    .asBitmap()
                    .load(imageUrl)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            imageViewHolder.setImage(ImageSource.bitmap(bitmap));
                        }
                    });
            imageViewHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context instanceof ImageSliderActivity) {
                        ((ImageSliderActivity) context).toggleToolbar();
                    }
                }
            });
            imageViewHolder.resetScaleAndCenter();
            // Allows zooming up to 15 times.
            imageViewHolder.setMaxScale(15f);
            container.addView(imageViewHolder);
            return imageViewHolder;
        }
    }

    /**
     * Remove a page for the given position.  The adapter is responsible
     * for removing the view from its container, although it only must ensure
     * this is done by the time it returns from {@link #finishUpdate(ViewGroup)}.
     *
     * @param container The containing View from which the page will be removed.
     * @param position  The page position to be removed.
     * @param object    The same object that was returned by
     *                  {@link #instantiateItem(View, int)}.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Casting the container to ViewPager ties this adapter to ViewPager containers only.
        View view = (View) object;
        ((ViewPager) container).removeView(view);
    }


    /**
     * Determines whether a page View is associated with a specific key object
     * as returned by {@link #instantiateItem(ViewGroup, int)}. This method is
     * required for a PagerAdapter to function properly.
     *
     * @param view   Page View to check for association with <code>object</code>
     * @param object Object to check for association with <code>view</code>
     * @return true if <code>view</code> is associated with the key object <code>object</code>
     */
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Return a Parcelable representing the per-instance state of the adapter.
     * The Parcelable can later be passed to {@link #restoreState(Parcelable, ClassLoader)}
     * to restore the state.  If there is no state to be saved, null
     * may be returned.
     *
     * <p>Note to people writing adapters: you should only override this if
     * you store enough state to be able to recreate all of the item views
     * that are being managed by the adapter.</p>
     *
     * @return Returns a Parcelable holding the current adapter state, or
     * null if there is no state to be saved.
     * @see #restoreState
     */
    @Nullable
    @Override
    public Parcelable saveState() {
        // No adapter state is kept; pages are rebuilt from the image list.
        return null;
    }

    /**
     * Restore previously saved state of the adapter.  The given Parcelable
     * can be null if no prior state had previously been saved; the adapter
     * may need to handle this case.
     *
     * <p>Note to people writing adapters: if {@link #saveState()} can
     * ever return null, then you should override this to check for
     * your own expected Parcelable class.
     *
     * @param state  The Parcelable returned from a previous call to
     *               {@link #saveState}.
     * @param loader display class loader that may be needed to instantiate
     *               application-specific state.
     * @see #saveState
     */
    @Override
    public void restoreState(@Nullable Parcelable state, @Nullable ClassLoader loader) {

    }

}
