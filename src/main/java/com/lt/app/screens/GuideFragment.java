/*
 * Shows an image pager of guide screens built from the loaded app config, with a tab indicator and
 * an optional start button on the last page. onCreateView asks App.loadConfig for the config. The
 * callback then either builds one page per image URL and stores the guide version in preferences,
 * or calls the start listener at once when fewer than two images exist. The start listener is read
 * inside that callback, so setStartListener has to be called before the config arrives, and
 * onDestroyView cancels a load that is still pending.
 */
package com.lt.app.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.lt.app.App;
import com.lt.app.config.AppConfig;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.sishenys.R;

import java.util.ArrayList;
import java.util.List;

public class GuideFragment extends Fragment {
    /**
     * This holds the handle of the config load so that onDestroyView can cancel it.
     */
    Future loadTask=null;
    View.OnClickListener startListener=null;
    /**
     * This is set only through newInstance; when it is true, the last page shows the start button.
     */
    boolean showStart=false;
    public static GuideFragment newInstance(boolean showStart) {
        GuideFragment guideFragment = new GuideFragment();
        guideFragment.showStart=showStart;
        return guideFragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View root=inflater.inflate(R.layout.fragment_guide,container,false);
        loadTask=App.loadConfig(new App.ConfigCallback() {
            @Override
            public void onConfigLoaded(final AppConfig config) {
                // When there is no config or fewer than two images, the guide is skipped entirely
                // and control goes straight to the start action.
                if(config!=null&&config.guide!=null&&config.guide.imgs!=null&&config.guide.imgs.size()>=2){
                    ////显示引导
                    final List<View> guideViews=new ArrayList<View>(config.guide.imgs.size());
                    LayoutInflater inflater= LayoutInflater.from(GuideFragment.this.getActivity());
                    View guideItem;
                    for(String item:config.guide.imgs){
                        guideItem=inflater.inflate(R.layout.guide_item,null,false);
                        // Each page image loads asynchronously from its URL into that page's
                        // ImageView.
                        Ion.with(GuideFragment.this.getActivity()).load(item).intoImageView(guideItem.findViewById(R.id.imageView));
                        guideViews.add(guideItem);
                    }
                    if(showStart) {
                        ImageView btnStart = guideViews.get(guideViews.size() - 1).findViewById(R.id.btnStart);
                        btnStart.setVisibility(View.VISIBLE);
                        if (startListener != null) {
                            btnStart.setOnClickListener(startListener);
                        }
                    }
                    ViewPager viewPager=root.findViewById(R.id.viewpager);
                    viewPager.setAdapter(new PagerAdapter() {
                        @Override
                        public int getCount() {
                            // This equals the size of guideViews, since one view was built per
                            // image.
                            return config.guide.imgs.size();
                        }
                        @Override
                        public Object instantiateItem(ViewGroup container, int position) {
                            // Pages are prebuilt, so the adapter only attaches and detaches them,
                            // and destroyItem keeps the view in the list for when the page comes
                            // back.
                            View view=guideViews.get(position);
                            container.addView(view);
                            return view;
                        }
                        @Override
                        public void destroyItem(ViewGroup container, int position, Object object) {
                            container.removeView(guideViews.get(position));
                        }
                        @Override
                        public boolean isViewFromObject(View view, Object object) {
                            // instantiateItem returns the view itself, so an identity check is the
                            // match.
                            return view==object;
                        }
                    });
                    SmartTabLayout viewPagerTab = root.findViewById(R.id.viewpagertab);
                    viewPagerTab.setViewPager(viewPager);
                    viewPagerTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
                        @Override
                        public void onPageSelected(int position) {
                            // The breathe animation on the start button restarts each time the
                            // last page is selected; clearAnimation runs first so a running cycle
                            // does not overlap the new one.
                            if(showStart&&position==guideViews.size()-1){
                                View btnStart = guideViews.get(position).findViewById(R.id.btnStart);
                                btnStart.clearAnimation();
                                btnStart.startAnimation(AnimationUtils.loadAnimation(GuideFragment.this.getActivity(),R.anim.breathe));
                            }
                        }
                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });
                    // The shown guide version is stored under k_guide_ver, and SplashFragment
                    // compares this value with the config's verCode to decide whether to show the
                    // guide again.
                    App.getInstance().getPrefs().edit().putInt("k_guide_ver", config.guide.verCode).apply();
                }else{
                    if(startListener!=null) {
                        // The view argument is passed as null, so the listener must not rely on
                        // it.
                        startListener.onClick(null);
                    }
                }
            }
        });
        return root;
    }
    public void setStartListener(View.OnClickListener listener) {
        this.startListener = listener;
    }

    @Override
    public void onDestroyView() {
        if(loadTask!=null&&!loadTask.isDone()){
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }
}
