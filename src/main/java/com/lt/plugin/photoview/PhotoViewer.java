/*
 * Full-screen photo viewer started with JSON options in an intent extra. Those options decide the
 * orientation, which buttons show, and the list of items. Every item becomes a zoomable page in a
 * ViewPager, and each page's caption and an "n/total" counter follow the selected page. A tap on
 * any photo slides the top controls, and the caption when it has text, in or out. Button clicks
 * are told apart by their view tag: close finishes the activity, save asks for storage permission
 * and then downloads each HTTP(S) image into DCIM in sequence, and share passes up to nine URLs to
 * the share-images plugin.
 */
package com.lt.plugin.photoview;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.github.chrisbanes.photoview.PhotoView;
import com.lt.plugin.FileUtils;
import com.lt.plugin.PhotoViewPlugin.PhotoItem;
import com.lt.plugin.PhotoViewPlugin.PhotoOptions;
import com.lt.plugin.PluginActivity;
import com.lt.plugin.PluginLoader;
import com.lt.plugin.ShareImagesPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片显示类
 */

public class PhotoViewer extends PluginActivity implements View.OnClickListener {

    /**
     * Shared by the tap toggle and onPageSelected, which leaves caption visibility alone while the
     * controls are hidden.
     */
    private boolean controlsHidden = false;
    /**
     * Parsed once in onCreate. Every other method assumes it is non-null, which holds because
     * onCreate finishes the activity when parsing fails.
     */
    private PhotoOptions photoOptions;
    /**
     * Collects failures across one save run and is reset after the final toast, so each run
     * reports on its own.
     */
    private boolean saveFailed = false;

    @Override
    public boolean handlePermission(int bit, boolean defValue) {
        // Answers permission queries from the options' getFlag, passing the default through.
        return this.photoOptions.getFlag(bit, defValue);
    }

    /**
     * 保存照片到相册
     */
    private void saveNextPhoto(final int position, final MaterialDialog dialog) {
        // Saves items one after another: each download's callback calls this method with the next
        // index. Only one download is in flight at a time, and this end branch runs once, after
        // the last item.
        if (position >= photoOptions.items.size()) {
            if (dialog != null) {
                dialog.dismiss();
            }
            FileUtils.showToast(this, saveFailed ? R.string.plugin_photoview_save_failed : R.string.plugin_photoview_saved);
            saveFailed = false;
        } else {
            String url = photoOptions.items.get(position).url;
            int next = position + 1;
            // Non-HTTP(S) items are skipped at once, with no download and no progress update. If
            // no item qualifies, no dialog is ever created and the saved toast still shows.
            if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
                // ignore this url
                saveNextPhoto(next, dialog);
            } else {
                // The dialog is created at the first downloadable item and passed along the chain,
                // so all later items share it.
                final MaterialDialog currDialog;
                if (dialog == null) {
                    currDialog = new MaterialDialog.Builder(this)
                            .title(R.string.plugin_photoview_save)
                            .content(R.string.plugin_photoview_saving)
                            .progress(false, 0, true)
                            .cancelable(false)
                            .show();
                } else {
                    currDialog = dialog;
                }
                // Progress counts item positions, skipped ones included. With three items where
                // the second is a local path, progress goes to 1 after the first download and to 3
                // after the third.
                currDialog.setMaxProgress(photoOptions.items.size());
                // Files go into the public DCIM directory, which is created when absent, under a
                // name built from the current millisecond time.
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String fileName = "photo" + System.currentTimeMillis() + ".jpg";
                String path = new File(dir, fileName).getPath();
                Ion.with(this)
                        .load(url)
                        .write(new File(path))
                        .setCallback(new FutureCallback<File>() {
                            @Override
                            public void onCompleted(Exception e, File file) {
                                if (e == null && file != null) {
                                    try {
                                        // The media scanner broadcast makes the saved file visible
                                        // to gallery apps. A failure here is ignored because the
                                        // file is already written.
                                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                        intent.setData(Uri.fromFile(file));
                                        PhotoViewer.this.sendBroadcast(intent);
                                    } catch (Exception ignore) {
                                        // ignore
                                    }
                                } else {
                                    // A failed download marks the run as failed but does not stop
                                    // it, and the chain still moves on to the next item.
                                    saveFailed = true;
                                }
                                currDialog.setProgress(next);
                                saveNextPhoto(next, currDialog);
                            }
                        });
            }
        }
    }

    /**
     * 初始化界面
     */
    private void setupViews() {
        final View close = this.findViewById(R.id.btn_close);
        final View toolbar = this.findViewById(R.id.toolbar);
        final TextView count = findViewById(R.id.txt_count);
        final TextView text = findViewById(R.id.txt_text);
        final ViewPager pager = findViewById(R.id.viewpager);
        // The options can hide the download and share buttons; the close button is always shown.
        if (!this.photoOptions.showDownload) {
            this.findViewById(R.id.btn_down).setVisibility(View.GONE);
        }
        if (!this.photoOptions.showShare) {
            this.findViewById(R.id.btn_share).setVisibility(View.GONE);
        }
        // 点击事件
        View.OnClickListener itemClkWithHide = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One tap toggles the close button, the toolbar and the caption together, and a
                // single slide animation object serves both top views.
                controlsHidden = !controlsHidden;
                int visibility = controlsHidden ? View.GONE : View.VISIBLE;
                // top
                Animation topAni = AnimationUtils.loadAnimation(PhotoViewer.this, controlsHidden ? R.anim.slide_top_out : R.anim.slide_top_in);
                close.startAnimation(topAni);
                close.setVisibility(visibility);
                toolbar.startAnimation(topAni);
                toolbar.setVisibility(visibility);
                // bottom
                if (!TextUtils.isEmpty(text.getText())) {
                    Animation botmAni = AnimationUtils.loadAnimation(PhotoViewer.this, controlsHidden ? R.anim.slide_bottom_out : R.anim.slide_bottom_in);
                    text.startAnimation(botmAni);
                    text.setVisibility(visibility);
                }
            }
        };
        // Items
        final List<View> views = new ArrayList<>(this.photoOptions.items.size());
        LayoutInflater inflater = LayoutInflater.from(this);
        for (PhotoItem item : this.photoOptions.items) {
            PhotoView view = (PhotoView) inflater.inflate(R.layout.photo_item, null, false);
            view.setOnClickListener(itemClkWithHide);
            Ion.with(this).load(item.url).intoImageView(view);
            views.add(view);
        }
        // Pager fragment
        ViewPager.OnPageChangeListener changeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the caption and counter in step with the page; the second of five pages
                // shows "2/5". The caption text is set even while hidden, so the next toggle sees
                // the current text.
                PhotoItem tItem = photoOptions.items.get(position);
                if (!controlsHidden) {
                    text.setVisibility(TextUtils.isEmpty(tItem.caption) ? View.GONE : View.VISIBLE);
                }
                text.setText(tItem.caption);
                count.setText((position + 1) + "/" + views.size());
            }
        };
        pager.addOnPageChangeListener(changeListener);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are keyed by the view itself, matching what instantiateItem returns.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = views.get(position);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the prebuilt view from the container but keeps it in views, so it can be
                // added back when the page returns.
                container.removeView(views.get(position));
            }
        });
        // The listener is not fired for the initial page, so the first caption and counter are
        // filled here. This reads items.get(0), so at least one item is needed.
        changeListener.onPageSelected(0);
    }

    private void requestStoragePermissionAndSave() {
        // Saving starts at index 0 with no dialog only when the callback reports the permissions
        // granted. The string resource and both storage permissions go along with the request.
        ensurePermissions(new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    saveNextPhoto(0, null);
                }
            }
        }, R.string.plugin_photoview_perm_no_rw, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private void shareImages() {
        ShareImagesPlugin plugin = PluginLoader.shareImagesPlugin();
        if (plugin == null) {
            FileUtils.showNotPackaged(this);
        } else {
            // Only the first nine URLs are shared; with twelve items, items 0 to 8 go to the
            // plugin.
            ArrayList<String> images = new ArrayList<>(9);
            int cnt = Math.min(9, photoOptions.items.size());
            for (int i = 0; i < cnt; i++) {
                images.add(this.photoOptions.items.get(i).url);
            }
            plugin.share(this, photoOptions.shareTitle, images);
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View view) {
        // The clicked view's tag text is parsed as an integer: 1 closes, 2 saves and 3 shares,
        // while other numbers do nothing.
        switch (Integer.valueOf(view.getTag().toString())) {
            case 1:
                finish();
                break;
            case 2:
                // 保存
                requestStoragePermissionAndSave();
                break;
            case 3:
                // 分享
                shareImages();
                break;
        }
    }

    /**
     * 初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_photo_viewer);
        String json = getIntent().getStringExtra("com.lt.plugin.K_OPTION");
        // Options arrive as JSON in the "com.lt.plugin.K_OPTION" extra. When parsing yields null,
        // the activity finishes without building any views.
        this.photoOptions = FileUtils.fromJson(json, PhotoOptions.class);
        if (this.photoOptions == null) {
            this.finish();
        } else {
            // Orientation 1 forces landscape and 2 forces portrait; any other value keeps the
            // default.
            if (this.photoOptions.orientation == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (this.photoOptions.orientation == 2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            setupViews();
        }
    }
}
