/*
 * Runs the launch screen as a fullscreen dialog: it loads the app config, shows a splash image
 * with a skippable countdown, then either dismisses itself or hands over to GuideFragment. Every
 * step posts to one Handler, so all UI changes run on the main thread in order. Message 2 reveals
 * the splash at least 700 ms after the start, message 1 ends the splash once countdown reaches
 * zero, and message 3 hands the config to the ready callback. Message 3 is scheduled apart from
 * the splash and can run before or after it ends.
 */
package com.lt.app.screens;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.X5WebView;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.lt.app.App;
import com.lt.app.DialogHelper;
import com.lt.app.config.AppConfig;
import com.lt.app.views.LTTickdown;
import com.lt.plugin.PluginActivity;
import com.lt.plugin.PluginLoader;
import com.lt.plugin.X5Plugin;
import com.sishenys.R;

public class SplashFragment extends DialogFragment {
    /**
     * This holds the seconds left before message 1 may close the splash, and 0 or less lets it
     * proceed. It is overwritten from the config's sd value or from the splash delay.
     */
    int countdown;
    Handler handler;
    Future imageTask = null;
    /**
     * This is true when the config has a guide whose version differs from the one stored in
     * preferences.
     */
    boolean hasGuide = false;
    /**
     * This is called at most once and then cleared by message 3.
     */
    App.ConfigCallback readyCallback = null;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_splash, container, false);
        final View waiting = root.findViewById(R.id.waiting);
        final ImageView top = root.findViewById(R.id.top);
        final ImageView bottom = root.findViewById(R.id.bottom);
        final LTTickdown tickdown = root.findViewById(R.id.tickdown);

        countdown = 3;
        if (App.getInstance().hasBaiscKey()) {
            //默认直接展示bottom图片，不显示top图片
            ViewGroup.LayoutParams lp = bottom.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            bottom.setLayoutParams(lp);
            bottom.setScaleType(ImageView.ScaleType.FIT_XY);
            countdown = 3;
        }

        // 1: close or show the guide, 2: show the splash image and countdown, 3: pass the config to the ready callback
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // A message 1 sent while the countdown is still running does nothing, so
                        // only a finished or skipped countdown ends the splash.
                        if (countdown <= 0) {
                            if (hasGuide) {
                                // The guide is added inside the splash's container, and its start
                                // button dismisses the splash.
                                GuideFragment guideFragment = GuideFragment.newInstance(true);
                                guideFragment.setStartListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        SplashFragment.this.dismiss();
                                    }
                                });
                                SplashFragment.this.getChildFragmentManager().beginTransaction().add(R.id.container, guideFragment).commit();
                            } else {
                                SplashFragment.this.dismiss();
                            }
                        }
                        break;
                    case 2:
                        waiting.setVisibility(View.GONE);
                        // The animation fades from 10% to full opacity over 800 ms and is shared
                        // by the top image and the countdown view.
                        AlphaAnimation anim = new AlphaAnimation(0.1f, 1);
                        anim.setDuration(800);
                        anim.setInterpolator(SplashFragment.this.getActivity(), android.R.anim.accelerate_interpolator);
                        if (!App.getInstance().hasBaiscKey()) {
                            // A null bitmap, as after a failed image load, falls back to the
                            // bundled splash_top drawable.
                            if (msg.obj != null && msg.obj instanceof Bitmap) {
                                top.setImageBitmap((Bitmap) msg.obj);
                            } else {
                                top.setImageResource(R.drawable.splash_top);
                            }
                            top.startAnimation(anim);
                            top.setVisibility(View.VISIBLE);
                        }
                        if (countdown > 0) {
                            tickdown.setText(SplashFragment.this.getString(R.string.skip));
                            // Countdown seconds are scaled by 1000, so 3 becomes 3000.
                            tickdown.setTime(countdown * 1000);
                            tickdown.startAnimation(anim);
                            tickdown.setVisibility(View.VISIBLE);
                            // Finishing and tapping skip both set the count to zero and send
                            // message 1, so either path closes the splash.
                            tickdown.setOnFinishAction(new LTTickdown.OnFinishListener() {
                                @Override
                                public void onFinish() {
                                    countdown = 0;
                                    handler.sendEmptyMessage(1);
                                }
                            });
                            tickdown.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    countdown = 0;
                                    handler.sendEmptyMessage(1);
                                }
                            });
                            tickdown.start();
                        } else {
                            // With no countdown left, the splash goes straight to the closing
                            // step.
                            handler.sendEmptyMessage(1);
                        }
                        break;
                    case 3:
                        if (readyCallback != null) {
                            readyCallback.onConfigLoaded(App.getConfig());
                            // The callback is cleared so that a second message 3 cannot call it
                            // again.
                            readyCallback = null;
                        }
                        break;
                }
            }
        };
        // This records when the config load started, and the splash uses it to hold the reveal for
        // at least 700 ms.
        final long startTime = System.currentTimeMillis();
        App.loadConfig(new App.ConfigCallback() {
            @Override
            public void onConfigLoaded(AppConfig config) {
                // Without a config, the app shows a network error and exits once that dialog is
                // dismissed.
                if (config == null) {
                    DialogHelper.showDialog(SplashFragment.this.getActivity(), null, SplashFragment.this.getString(R.string.network_error), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            System.exit(0);
                        }
                    });
                } else {
                    int jumpDelay = 200;
                    // When login is enabled, the plugins and the X5 environment are set up here,
                    // and the ready callback waits 1700 ms instead of 200.
                    if (App.getInstance().isLoginEnabled()) {
                        // wait longer when plugins are initialised
                        SplashFragment.this.initPlugin();
                        X5WebView.initX5Environment(SplashFragment.this.getActivity().getApplicationContext());
                        jumpDelay = 1700;
                    }
                    handler.sendEmptyMessageDelayed(3, jumpDelay);

                    //Guide
                    if (config.guide != null && config.guide.imgs != null && config.guide.imgs.size() > 1) {
                        // A stored value of -1 (the default when nothing has been stored) or any
                        // other mismatch with verCode shows the guide. More than one image is
                        // required, which matches GuideFragment's threshold of at least two.
                        hasGuide = App.getInstance().getPrefs().getInt("k_guide_ver", -1) != config.guide.verCode;
                    }
                    //Splash
                    countdown = config.sd;
                    // With no splash image to fetch, the reveal waits only for the 700 ms floor.
                    // For example, a config that arrived after 250 ms delays message 2 by 450 ms,
                    // and one that arrived after 900 ms sends it at once.
                    if (App.getInstance().hasBaiscKey() || config.splash == null || (TextUtils.isEmpty(config.splash.img) && TextUtils.isEmpty(config.splash.img_android))) {
                        long delta = 700 - (System.currentTimeMillis() - startTime);
                        if (delta > 0) {
                            handler.sendEmptyMessageDelayed(2, delta);
                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    } else {
                        // A positive splash delay replaces the countdown taken from sd.
                        if (config.splash.delay > 0) {
                            countdown = config.splash.delay;
                        }
                        // img_android takes precedence over img when both are set.
                        String url = !TextUtils.isEmpty(config.splash.img_android) ? config.splash.img_android : config.splash.img;
                        imageTask = Ion.with(SplashFragment.this.getActivity()).load(url).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                            @Override
                            public void onCompleted(Exception ex, Bitmap result) {
                                // Message 2 is sent whether or not the load succeeded, and result
                                // may be null, in which case the fallback image is used.
                                Message msg = handler.obtainMessage(2, result);
                                long delta = 700 - (System.currentTimeMillis() - startTime);
                                if (delta > 0) {
                                    handler.sendMessageDelayed(msg, delta);
                                } else {
                                    handler.sendMessage(msg);
                                }
                            }
                        });
                        final String linkUrl = config.splash.url;
                        if (!TextUtils.isEmpty(linkUrl)) {
                            // Tapping anywhere on the splash closes it and opens the configured
                            // link.
                            root.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    SplashFragment.this.dismiss();
                                    DialogHelper.openUrl(SplashFragment.this.getActivity(), linkUrl);
                                }
                            });
                        }
                    }
                }
            }
        });
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen, title-less light theme makes the splash cover the whole window.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    }

    public void setReadyCallback(App.ConfigCallback readyCallback) {
        this.readyCallback = readyCallback;
    }

    void initPlugin() {
        // When option 3 is set and the X5 plugin exists, the host activity must be a
        // PluginActivity for this cast to succeed.
        if (App.getConfig() != null && App.getConfig().hasOption(3)) {
            X5Plugin x5Plugin = PluginLoader.x5Plugin();
            if (x5Plugin != null) {
                x5Plugin.attachActivity((PluginActivity) getActivity());
            }
        }
    }

    @Override
    public void dismiss() {
        // Dismissing stops the image load and drops pending messages 1 and 2 so neither runs after
        // dismissal. Message 3 is left queued, so the ready callback can still run.
        if (imageTask != null && !imageTask.isDone()) {
            imageTask.cancel(true);
        }
        handler.removeMessages(1);
        handler.removeMessages(2);
        // Exceptions from the base dismiss are printed instead of being rethrown.
        try {
            super.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
