/*
 * Shows a full-screen banner, chosen from the crazy-banner list in the landing JSON, on top of the
 * activity's decor view. The constructor parses the list, picks one banner and builds the image,
 * timer and close-button views. show() loads the image file through xUtils, and when it arrives it
 * attaches the view, records the banner as viewed and starts a countdown that reveals the close
 * button. A tap always dismisses the view and opens the banner's link through BannerManager. A
 * vertical fling dismisses it once the countdown has ended, and the close button, shown at that
 * point, does too. hide() slides the view out, detaches it, then notifies the
 * BannerClosedListener.
 */
package com.solnevan.android.activity.banner;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnevan.android.R;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.common.Recruit;
import com.solnevan.android.data.UserData;
import com.solnevan.android.managers.AdManager;
import com.solnevan.android.policy.BannerIdPolicy;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.UnitConverter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifIOException;
import pl.droidsonroids.gif.GifImageView;

public class BannerLargeView extends FrameLayout
{
    private GifImageView gifImageView;
    private MainActivity mainActivity;
    /**
     * Link of the chosen banner; when it is empty, a tap only dismisses the view.
     */
    private String imageLink = null;
    /**
     * Image URL of the chosen banner, set by initData. It stays null when the landing data is
     * missing or unparsable, which makes canShow false and show stop before loading.
     */
    private String imagePath = null;
    private String bannerId = null;
    private static final String ID = "Id";
    /**
     * Seconds left before the view may be dismissed; startTiming lowers it once per second until
     * it reaches 0.
     */
    private int time = 3;
    /**
     * Set true only when the countdown reaches 0; until then flings are ignored and the close
     * button stays invisible.
     */
    private boolean cancelable = false;
    private TextView timeText, loadingText;
    private RelativeLayout closeButtonLayout;
    private View closeButton;
    private BannerClosedListener bannerClosedListener;
    // Listener when banner closed
    public interface BannerClosedListener{
        public void bannerClosed();

    };
    public enum Direction{
        UP, DOWN;
    };
    /**
     * Receives every touch through the listener from setGesture and turns it into a tap (open the
     * banner) or a vertical fling (dismiss it).
     */
    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            onBannerClicked();
            return true;
        }

        @Override
        public void onShowPress(MotionEvent event) {

        }

        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling counts only above 200 px/s vertically and 100 px of travel. For example, a
            // touch that starts at y=600 and ends at y=450 has a difference of 150, so the view
            // slides UP; from 450 to 600 it slides DOWN.
            if (Math.abs(velocityY) > MIN_VELOCITY) {
                if (e1.getY() - e2.getY() > MIN_DISTANCE) {
                    if (cancelable()) hide(Direction.UP);
                    return true;
                } else if (e1.getY() - e2.getY() < -MIN_DISTANCE) {
                    if (cancelable()) hide(Direction.DOWN);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
        }
    });
    private static final int MIN_VELOCITY = 200;
    private static final int MIN_DISTANCE = 100;
    /**
     * Static reference to the most recently constructed banner view, assigned in the constructor.
     */
    public static BannerLargeView instance;

    /**
     * The banner is chosen and the views are built here, once per instance; show() only loads the
     * image and attaches the view.
     */
    public BannerLargeView(MainActivity activity)
    {
        super(activity);
        mainActivity = activity;
        instance = this;
        initViews();
    }

    /**
     * Map of the chosen banner, passed to BannerManager on a tap; it holds only the ImageUrl, Link
     * and Id keys.
     */
    private Map<String, Object> currentBanner;

    /**
     * Reads CrazyBanners.CrazyBanners from the landing JSON into maps, then asks AdManager to pick
     * one. On any failure or an empty list it returns early, so imagePath, imageLink, bannerId and
     * currentBanner keep their null defaults.
     */
    private void initData() {

        List<Map<String, Object>> bannerListFromLanding = new ArrayList<>() ;
        JSONObject crazyBannerJsonFromLanding;
        JSONArray crazyBannersJsonFromLanding;
        try {
            crazyBannerJsonFromLanding = UserData.getLandingJson().getJSONObject("CrazyBanners");
            if(crazyBannerJsonFromLanding==null){
                return;
            }
            crazyBannersJsonFromLanding = crazyBannerJsonFromLanding.getJSONArray("CrazyBanners");
            if(crazyBannersJsonFromLanding==null){
                return;
            }

            // Each entry must have ImageUrl, Link and Id. If one is missing, getString throws, and
            // the catch below drops the whole list.
            for (int i = 0; i <crazyBannersJsonFromLanding.length() ; i++) {
                JSONObject jsonObject = crazyBannersJsonFromLanding.getJSONObject(i);
                Map<String, Object> map = new HashMap<>();
                String imageUrl = jsonObject.getString("ImageUrl");
                String link = jsonObject.getString("Link");
                String id = jsonObject.getString(ID);
                map.put("ImageUrl", imageUrl);
                map.put("Link", link);
                map.put(ID, id);
                bannerListFromLanding.add(map);
            }
        } catch (Exception e) {
            return;
        }
        if(bannerListFromLanding.isEmpty()){
            return;
        }
        // AdManager picks the banner from the list under the crazy-banner policy; its three fields
        // are copied out as strings for later use.
        Map<String, Object> bannerJSON = AdManager.getInstance().randomViewedBanner(bannerListFromLanding, BannerIdPolicy.CRAZY_BANNER);
        imagePath = bannerJSON.get("ImageUrl").toString();
        imageLink = bannerJSON.get("Link").toString();
        bannerId = bannerJSON.get(ID).toString();
        currentBanner = bannerJSON;
    }

    private void initViews() {
        // The gesture detector's onDown returns false, so the touch listener does not consume
        // ACTION_DOWN. Being clickable lets the view's own onTouchEvent take the gesture, so the
        // later move and up events still reach the detector for taps and flings.
        setClickable(true);
        initData();
        createCloseButton();
        setUpImageView(imagePath);
        // closeButtonLayout is added after the image layout so the close button and timer draw above
        // the image.
        addView(closeButtonLayout, new LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(getResources().getColor(android.R.color.black));
        // Only this touch listener (tap and fling) handles input. Its removal in hide stops any
        // repeat.
        setGesture();
    }
    private void setGesture() {
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Counts down by re-posting itself every second. Starting from time=3, it shows 3, 2 and 1 one
     * second apart, and about three seconds after the first call it hides the number, reveals the
     * close button and allows flings.
     */
    private void startTiming() {
        if (time == 0) {
            timeText.setVisibility(View.INVISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            setCancelable(true);
        } else {
            timeText.setText(time + "");
            time--;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startTiming();
                }
            }, 1000);
        }
    }

    /**
     * Builds the overlay that holds the close button (50dp) and the countdown text (32dp), both
     * pinned to the top right just below the status bar.
     */
    private void createCloseButton() {
        ImageView button = new ImageView(getContext());
        button.setScaleType(ImageView.ScaleType.FIT_XY);
        closeButton = button;
        closeButton.setVisibility(INVISIBLE);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        Drawable closeIcon = getContext().getResources().getDrawable(R.drawable.com_facebook_close);
        button.setImageDrawable(closeIcon);
        int buttonSize = UnitConverter.dip2px(getContext(), 50f);
        // Uses 25dp as the status bar height unless the platform's status_bar_height dimension is
        // found; that pixel size then pushes both views below the status bar.
        int statusBarHeight = UnitConverter.dip2px(getContext(), 25f);
        int resourceId = getResources().getIdentifier ( "status_bar_height", "dimen", "android" );
        if ( resourceId > 0 )
        {
            statusBarHeight = getResources().getDimensionPixelSize ( resourceId );
        }

        closeButtonLayout = new RelativeLayout(getContext());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (buttonSize, buttonSize);
        layoutParams.setMargins(0, statusBarHeight, 0, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButtonLayout.addView(closeButton, layoutParams);

        int tempMargin = UnitConverter.dip2px(getContext(), 5f);
        closeButton.setPadding(tempMargin, tempMargin, tempMargin, tempMargin);

        timeText = new TextView(getContext());
        timeText.setTextColor(getResources().getColor(android.R.color.white));
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        timeText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        timeText.setGravity(Gravity.CENTER);
        tempMargin = UnitConverter.dip2px(getContext(), 32f);
        RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(tempMargin, tempMargin);
        timeParams.setMargins(0, statusBarHeight, 0, 0);
        timeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // Center the timer over the close button
        int margin = buttonSize / 2 - tempMargin / 2;
        // With density 1 the margin is 50/2 − 32/2 = 9 px. For a 25 px status bar the timer gets
        // top margin 34 and right margin 9, so its 32 px box sits in the middle of the 50 px
        // button.
        timeParams.setMargins(0, timeParams.topMargin + margin, margin, 0);

        timeText.setBackgroundResource(R.drawable.rounded_conner_crazy_banner_timer);
        closeButtonLayout.addView(timeText, timeParams);
    }

    /**
     * Adds a full-size, centred container holding the GifImageView; the picture is set later by
     * show's load callback.
     */
    private void setUpImageView(String url)
    {
        LinearLayout imageLayout = new LinearLayout(getContext());
        imageLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gifImageView = new GifImageView(getContext());
        imageLayout.addView(gifImageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageLayout.setGravity(Gravity.CENTER);
        addView(imageLayout);
    }

    private void onBannerClicked()
    {
        // hide drops the touch listener, so further taps or flings during the slide-out cannot fire
        // again. A tap dismisses even during the countdown.
        hide();

        if(TextUtils.isEmpty(imageLink))
            return;
        BannerManager.handleBanner(currentBanner, mainActivity, BannerIdPolicy.CRAZY_BANNER);
    }

    public void hide() { hide(Direction.DOWN); }
    /**
     * Slides the view off-screen in the given direction and removes it when the slide ends. The
     * no-argument form slides down.
     */
    public void hide(Direction direction)
    {
        // Does nothing when the view is not attached, so hiding a banner that was never shown has
        // no effect.
        if (!isShow()) return;
        // Taps, flings and the close button do nothing more once the slide-out starts.
        setOnTouchListener(null);
        closeButton.setOnClickListener(null);

        // The target translation is one full view height. With a height of 1920 px it moves to
        // 1920 (DOWN) or −1920 (UP) over 250 ms.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "translationY", getHeight()*(direction == Direction.DOWN?1:-1));
        objectAnimator.setDuration(250);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is detached only after the animation ends, so isShow stays true while
                // it slides.
                ViewGroup parent= (ViewGroup) getParent();
                if (parent!=null) parent.removeView(BannerLargeView.this);
                if (bannerClosedListener!=null) bannerClosedListener.bannerClosed();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        objectAnimator.start();
    }

    /**
     * True only when a banner image was parsed and an activity is present; show has the same
     * precondition.
     */
    public boolean canShow()
    {
        return !TextUtils.isEmpty(imagePath) && mainActivity!=null;
    }

    public void show()
    {
        if (isShow()) return;
        // The screen view is reported before the image path is checked, so it is sent even when
        // nothing is then displayed.
        GoogleAnalyticsUtil.SendScreenView(mainActivity.getString (R.string.BannerLargeActivity), mainActivity);
        if(TextUtils.isEmpty(imagePath) || mainActivity==null) return;

        // Loads the image file through xUtils; a cached copy and a fresh download both go through
        // setImage, and errors or cancellations show nothing.
        x.image().loadFile(imagePath, null, new Callback.CacheCallback<File>() {
                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                    }

                    @Override
                    public void onFinished() {
                    }

                    @Override
                    public void onSuccess(File result) {
                        setImage(result);
                    }

                    @Override
                    public boolean onCache(File result) {
                        setImage(result);
                        return true;
                    }

                    // Decodes the file as an animated GIF, falling back to a bitmap, then attaches
                    // this view full-screen over the decor view. It also sets the Recruit shown
                    // flag, starts the countdown and records the banner as viewed, so none of
                    // these happen until an image file arrives.
                    private void setImage(File result){
                        if(result==null)
                            return;
                        GifDrawable gifDrawable = null;
                        try {
                            gifDrawable = new GifDrawable(result);
                            gifImageView.setImageDrawable(gifDrawable);
                        } catch (GifIOException e) {
                            // Not a GIF, fall back to a plain bitmap
                            Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
                            gifImageView.setImageBitmap(myBitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                        ViewGroup content = (ViewGroup) mainActivity.getWindow().getDecorView();
                        content.addView(BannerLargeView.this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
                        Recruit.getInstance().setBannerLargeIsShowed(true);
                        startTiming();
                        AdManager.getInstance().setBannerViewed(bannerId,BannerIdPolicy.CRAZY_BANNER);
                    }

                });
    }

    /**
     * Being shown means having a parent, which happens in setImage and ends when the hide
     * animation finishes.
     */
    public boolean isShow()
    {
        return getParent()!=null;
    }

    public boolean cancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }
    public BannerClosedListener getBannerClosedListener() {
        return bannerClosedListener;
    }

    public void setBannerClosedListener(BannerClosedListener bannerClosedListener) {
        this.bannerClosedListener = bannerClosedListener;
    }
}
