package com.Renrivo.android.slitte;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.Renrivo.android.slitte.data.model.SliderImage;
import com.Renrivo.android.slitte.data.model.ViewPagerAdapter;
import com.Renrivo.android.slitte.widgets.FixedViewPager;

import java.util.ArrayList;

/**
 * The image viewer of the chayns call: swipes through the images (extra "images") from "startIndex"; the title
 * shows the position, a tap on an image shows or hides the action bar.
 */
public class ImageSliderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<SliderImage> images = getIntent().getParcelableArrayListExtra("images");
        if (images == null || images.isEmpty()) {
            finish();
            return;
        }
        FixedViewPager viewPager = new FixedViewPager(this);
        viewPager.setBackgroundColor(0xFF000000);
        viewPager.setAdapter(new ViewPagerAdapter(this, images));
        setContentView(viewPager);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTitle((position + 1) + " / " + images.size());
            }
        });
        int startIndex = Math.max(0, Math.min(getIntent().getIntExtra("startIndex", 0), images.size() - 1));
        viewPager.setCurrentItem(startIndex);
        setTitle((startIndex + 1) + " / " + images.size());
    }

    public void toggleToolbar() {
        if (getSupportActionBar() == null) {
            return;
        }
        if (getSupportActionBar().isShowing()) {
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
