/*
 * Shows a full-screen pager of downloaded images. onCreate reads the url list and the start index
 * from the intent and builds a black ViewPager in code. Its adapter creates a bare ImageView for
 * each page and calls load, which fetches the bitmap on a shared two-thread pool and sets it on
 * the main thread.
 */
package com.valvoza.shop.webcore.jssdk.image.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valvoza.shop.webcore.jssdk.image.ImageUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the urls of extra "images" full screen, one at a time from "current_item"; a swipe goes
 * to the next or the last one.
 */
public class MoreImageShowActivity extends Activity {
    /**
     * Static, so every instance of this screen shares the pool: at most two downloads run at once
     * and the rest wait in the queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<String> images = getIntent().getStringArrayListExtra("images");
        ViewPager pager = new ViewPager(this);
        // The pager is built in code, so it has no id from a layout; Android only saves and
        // restores the state of views that have one.
        pager.setId(View.generateViewId());
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Each page's key object is its ImageView, so identity decides whether the view
                // belongs to the page.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView image = new ImageView(MoreImageShowActivity.this);
                container.addView(image);
                // The view is already in the container and shows nothing until the download's
                // bitmap arrives.
                load(images.get(position), image);
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        // Opens on the page given by current_item, or on the first page when the extra is absent.
        pager.setCurrentItem(getIntent().getIntExtra("current_item", 0));
        setContentView(pager);
    }

    private void load(final String url, final ImageView image) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread so the download stays off the main thread; runOnUiThread
                // then hands the bitmap back, because views may only be touched on the main
                // thread.
                final Bitmap bitmap = ImageUtils.downloadImage(MoreImageShowActivity.this, url);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        image.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }
}
