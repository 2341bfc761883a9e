/*
 * Shows the media store's images three to a row and lets the user toggle a selection that starts
 * from config.pathList; the confirm button returns the selection with RESULT_OK. Its settings come
 * from the static config that ImageSelector.open stores just before starting this screen. With
 * showCamera, position 0 is a camera cell whose path is null; a photo taken there is added and
 * confirmed at once. The adapter reads images, selected and config directly, so each tap that
 * changes the selection is followed by notifyDataSetChanged and updateConfirm.
 */
package com.valvoza.shop.webcore.jssdk.image.imageselector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.valvoza.shop.webcore.jssdk.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks up to maxCount of the device's images (the media store, newest first), with a camera
 * entry first when showCamera was set; the confirm button answers the chosen paths.
 */
public class ImageSelectorActivity extends Activity {
    private static final int CAMERA_REQUEST = 1;

    private ImageSelectorConfig config;
    private final List<String> images = new ArrayList<>();
    private ArrayList<String> selected;
    private BaseAdapter adapter;
    private Button confirm;
    private File photo;
    private int cellSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = ImageSelector.config;
        // A copy, so toggling cells doesn't change the caller's pathList.
        selected = new ArrayList<>(config.pathList);
        getWindow().setStatusBarColor(config.statusBarColor);
        // Only file paths, newest first by date added; a null cursor leaves the grid with just the
        // camera cell, if any.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                images.add(cursor.getString(0));
            }
            cursor.close();
        }

        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setBackgroundColor(config.titleBgColor);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setText("选择图片");
        title.setTextColor(config.titleColor);
        title.setTextSize(18);
        title.setPadding(dp(16), dp(12), dp(16), dp(12));
        // Weight 1 lets the title take the spare width and pushes the confirm button to the right.
        titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        confirm = new Button(this);
        confirm.setBackgroundColor(config.btnBgColor);
        confirm.setTextColor(config.titleColor);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(ImageSelector.SELECT_RESULT, selected));
                finish();
            }
        });
        titleBar.addView(confirm);

        // Square cells a third of the screen width wide, matching the three columns.
        cellSize = getResources().getDisplayMetrics().widthPixels / 3;
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        adapter = new GridAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onCellClick((String) adapter.getItem(position));
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(titleBar);
        // Zero height with weight 1 makes the grid fill the space under the title bar.
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // Sets the count label before any tap.
        updateConfirm();
    }

    /**
     * path is null for the camera entry.
     */
    private void onCellClick(String path) {
        // The order matters: a tap on a chosen image always unselects, even at the limit, and only
        // then is the limit checked, for new images and the camera alike. With maxCount 3 and 3
        // chosen, tapping a chosen one drops to 2, tapping another shows the toast.
        if (path != null && selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() >= config.maxCount) {
            ToastUtils.show("最多选择" + config.maxCount + "张", this);
            return;
        } else if (path == null) {
            openCamera();
            return;
        } else {
            selected.add(path);
        }
        adapter.notifyDataSetChanged();
        updateConfirm();
    }

    private void updateConfirm() {
        confirm.setText("完成(" + selected.size() + "/" + config.maxCount + ")");
    }

    private void openCamera() {
        // The folder is config.filePath under external storage; the file name comes from the
        // current time in milliseconds.
        photo = new File(Environment.getExternalStorageDirectory() + config.filePath, "IMG_" + System.currentTimeMillis() + ".jpg");
        photo.getParentFile().mkdirs();
        // The authority has to match a FileProvider the app declares; otherwise getUriForFile
        // throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".shopsdk.fileprovider", photo);
        // The write grant lets the camera app store its picture at the given URI.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), CAMERA_REQUEST);
    }

    /**
     * A photo taken is picked and answered at once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves the selection as it was.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            // No limit check here: onCellClick has already refused the camera once the limit was
            // reached.
            selected.add(photo.getAbsolutePath());
            // Runs the confirm listener, which answers the selection and finishes this screen.
            confirm.performClick();
        }
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private class GridAdapter extends BaseAdapter {
        /**
         * With the camera shown every image shifts one place: position 0 is the camera and
         * position n shows images[n-1].
         */
        private final int offset = config.showCamera ? 1 : 0;

        @Override
        public int getCount() {
            return images.size() + offset;
        }

        @Override
        public Object getItem(int position) {
            return position < offset ? null : images.get(position - offset);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String path = (String) getItem(position);
            if (path == null) {
                // The camera cell is built fresh every time instead of reusing convertView.
                TextView camera = new TextView(ImageSelectorActivity.this);
                camera.setText("拍照");
                camera.setGravity(Gravity.CENTER);
                camera.setTextColor(Color.WHITE);
                camera.setBackgroundColor(Color.DKGRAY);
                camera.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
                return camera;
            }
            // Only an ImageView convertView is reused, so a recycled camera cell is never turned
            // into an image.
            ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(ImageSelectorActivity.this);
            image.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // a chosen image sits in a frame of the title bar's colour
            boolean chosen = selected.contains(path);
            int frame = chosen ? dp(4) : 0;
            image.setPadding(frame, frame, frame, frame);
            image.setBackgroundColor(chosen ? config.titleBgColor : Color.TRANSPARENT);
            // The loader gets cellSize as the size to display at.
            config.loader.displayImage(path, image, cellSize);
            return image;
        }
    }
}
