package com.Renrivo.android.slitte.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.Renrivo.android.slitte.ImageSliderActivity;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.SliderImage;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * The image grid of a photo album; a tap opens the images in the image slider at the tapped one.
 */
public class AlbumImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private final Activity m_activity;
    private final Album m_album;

    public AlbumImageAdapter(Activity activity, Album album) {
        m_activity = activity;
        m_album = album;
    }

    @Override
    public int getCount() {
        return m_album.getImages() != null ? m_album.getImages().size() : 0;
    }

    @Override
    public String getItem(int position) {
        return m_album.getImages().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(m_activity);
            int size = parent.getWidth() > 0 ? parent.getWidth() / 3 : AbsListView.LayoutParams.WRAP_CONTENT;
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        Glide.with(m_activity).load(getItem(position)).into(imageView);
        return imageView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayList<SliderImage> images = new ArrayList<>();
        for (String url : m_album.getImages()) {
            images.add(new SliderImage(url, null, null, null));
        }
        Intent intent = new Intent(m_activity, ImageSliderActivity.class);
        intent.putParcelableArrayListExtra("images", images);
        intent.putExtra("startIndex", position);
        m_activity.startActivity(intent);
    }
}
