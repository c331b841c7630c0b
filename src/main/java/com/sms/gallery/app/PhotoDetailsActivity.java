/*
 * Shows the images and videos of one folder full screen in a swipeable pager, with a bottom bar
 * for slideshow, share, delete, favourite, fit mode and previous/next. The media list is copied at
 * start from DashboardActivity.folders, or from the stored favourites when the folder is named
 * Favorites, and it is reloaded when a local broadcast on update_data_receiver carries
 * media_changes set to true. Pager pages run one ahead of list indexes, so the handlers that need
 * the current item turn the page index into an item index with the same modulo formula. A
 * slideshow is a Timer whose SlideshowTask posts a SlideshowTick onto the UI thread, and taps,
 * drags, zooms, dialogs and onDestroy stop it through the shared slideshowTimer, slideshowStopped
 * and slideButtonClicked fields. toggleBottomBar animates the bar in or out after finding the
 * current page view by the tag that getView sets.
 */
package com.sms.gallery.app;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.sms.gallery.app.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;
import com.sms.gallery.app.imagezoom.utils.ImageViewTouchViewPager;
import com.sms.gallery.app.imagezoom.widget.pager.adapter.RecyclingPagerAdapter;
import com.sms.gallery.app.model.Folder;
import com.sms.gallery.app.utils.AppLog;
import com.sms.gallery.app.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

/**
 * Extends BaseAdActivity, whose processDirectAd runs before a video is opened while a network
 * connection is available.
 */
public class PhotoDetailsActivity extends BaseAdActivity {
    /**
     * The page index here runs one ahead of the imageList index. The modulo mapping in
     * onPageSelected converts between the two.
     */
    ImageViewTouchViewPager viewPager;
    private ImagePagerAdapter imagePagerAdapter;
    /**
     * Non-null only while a slideshow runs. startSlideshow sets it and every stop path cancels it
     * and sets it back to null, so a null check tells whether there is anything to stop.
     */
    Timer slideshowTimer;
    /**
     * Kept in fields so that a second open replaces the first: each show method dismisses a dialog
     * that is still showing before it builds a new one.
     */
    Dialog deleteDialog, detailsDialog;
    /**
     * The visibility of bottomLayout is the state that toggleBottomBar, onBackPressed and the
     * single-tap handler read to decide whether the bar is shown.
     */
    FrameLayout bottomLayout, bottomBackground;
    ImageView slideButton, shareButton, deleteButton, favButton, fullscreenButton, prevButton, nextButton;
    String folderName;
    /**
     * Index into DashboardActivity.folders of the last folder whose trimmed name equals
     * folderName. It stays 0 when no folder matches.
     */
    int folderIndex;
    /**
     * Working copy of the media being shown. The adapter, the dialogs, the handlers and
     * SlideshowTick all index into it, and the delete confirm and the media-change receiver modify
     * it.
     */
    ArrayList<Folder.MediaItem> imageList = new ArrayList<>();
    /**
     * Shared debounce time from SystemClock.elapsedRealtime. Next and previous ignore clicks
     * within 500 ms of it, and favourite, fullscreen, slideshow and single tap ignore clicks
     * within 1000 ms. A click on one control therefore briefly blocks the others.
     */
    private long lastClickTime = 0;
    /**
     * Milliseconds between slides, and the wall-clock time of the last automatic advance.
     * SlideshowTick advances only when the current time reaches lastSlideTime plus the interval.
     */
    long slideshowInterval = 4000, lastSlideTime = Calendar.getInstance().getTimeInMillis();
    /**
     * isClicked is set by next and previous and cleared only by startSlideshow; while it is true,
     * a drag does not stop the slideshow. slideButtonClicked blocks a second start and the details
     * dialog while a slideshow runs.
     */
    boolean isClicked = false, slideshowStopped = false, slideButtonClicked = false;

    /**
     * A visible bar goes straight to the default back handling, and a hidden bar is slid in first.
     * super.onBackPressed is also called at the end on every path, so a back press leaves the
     * screen even when the bar was hidden.
     */
    @Override
    public void onBackPressed() {
        try {
            if (bottomLayout.getVisibility() == View.VISIBLE) {
                AppLog.logDebug("PhotoDetailsActivity", "bottom_layout_visible_back_press");
                super.onBackPressed();
            } else {
                toggleBottomBar(R.anim.slide_up, R.anim.slide_down, true);
            }
        } catch (Exception e) {
            AppLog.sendErrorReport(this, "PhotoDetailsActivity", e);
        }
        super.onBackPressed();
    }

    /**
     * Binds the views, loads imageList for the folder named in the intent, opens the pager at the
     * requested item and wires up every control. The intent must carry folder_name, because it is
     * trimmed without a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_details);
        viewPager = (ImageViewTouchViewPager) findViewById(R.id.viewpager);
        bottomLayout = (FrameLayout) findViewById(R.id.bottomLayout);
        bottomBackground = (FrameLayout) findViewById(R.id.bottom_bkg);
        slideButton = (ImageView) findViewById(R.id.ivitemSlide);
        shareButton = (ImageView) findViewById(R.id.ivitemShare);
        deleteButton = (ImageView) findViewById(R.id.ivitemDelete);
        favButton = (ImageView) findViewById(R.id.ivitemFav);
        fullscreenButton = (ImageView) findViewById(R.id.ivitemfullscreen);
        nextButton = (ImageView) findViewById(R.id.ivitemNext);
        prevButton = (ImageView) findViewById(R.id.ivitemPrev);

        // Registered here and unregistered in onDestroy, so media changes are picked up only while
        // this screen exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mediaChangeReceiver, new IntentFilter("update_data_receiver"));
        Intent i = getIntent();
        folderName = i.getStringExtra("folder_name");
        // Defaults to 0 and is used as an index into imageList. A value outside the list throws at
        // the favourite check below.
        int position = i.getIntExtra("image_position", 0);
        for (int fIndex = 0; fIndex < DashboardActivity.folders.size(); fIndex++) {
            if (folderName.trim().equals(DashboardActivity.folders.get(fIndex).getFolderName().trim()))
                folderIndex = fIndex;
        }
        // Favorites is read from the stored favourites rather than from a dashboard folder, so
        // folderIndex is not used for it.
        if (folderName.trim().equals("Favorites")) {
            ArrayList<Folder.MediaItem> tempImages = AppUtils.getFavorites(this);
            imageList.clear();
            imageList.addAll(tempImages);
        } else {
            // If no folder name matched, folderIndex is still 0 and the items of the first
            // dashboard folder are used.
            imageList.addAll(DashboardActivity.folders.get(folderIndex).getMediaItems());
        }

        imagePagerAdapter = new ImagePagerAdapter(this);

        viewPager.setAdapter(imagePagerAdapter);

        // Sets the heart icon for the starting item before any page-change event fires.
        if (imageList.get(position).isFavorite())
            favButton.setImageResource(R.drawable.favourite);
        else
            favButton.setImageResource(R.drawable.un_favourite);

        // The page index is the item index plus one. For example, image_position 2 opens page 3,
        // which the modulo mapping turns back into item 2.
        viewPager.setCurrentItem(position + 1);

        // With a single item there is nothing to step through, so the slideshow, next and previous
        // buttons are hidden.
        if (imageList.size() == 1) {
            slideButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            prevButton.setVisibility(View.INVISIBLE);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                int pos;
                // Maps page p to item (p mod n) - 1, and a remainder of 0 wraps to the last item,
                // n - 1. With n = 4, pages 1 to 4 give items 0 to 3, page 5 gives item 0 again,
                // and page 0 gives item 3.
                if ((viewPager.getCurrentItem() % imageList.size()) != 0) {
                    pos = ((viewPager.getCurrentItem() % imageList.size()) - 1);
                } else {
                    pos = ((viewPager.getCurrentItem() % imageList.size()) + (imageList.size() - 1));
                }

                // Keeps the heart icon in step with the newly selected item.
                if (imageList.get(pos).isFavorite())
                    favButton.setImageResource(R.drawable.favourite);
                else
                    favButton.setImageResource(R.drawable.un_favourite);

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                AppLog.logDebug("**position", position + " " + positionOffset + " " + positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A user drag cancels a running slideshow and slides the bar back in. A drag with
                // no timer running only clears slideshowStopped. The early return skips all of
                // this while isClicked is set.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    if (isClicked) {
                        return;
                    }
                    isClicked = false;
                    AppLog.logDebug("onPageScrollStateChanged...", "isclicked_false");
                    AppLog.logDebug("stop_slideshow..", "SCROLL_STATE_DRAGGING");
                    if (slideshowTimer != null) {
                        slideshowTimer.cancel();
                        slideButtonClicked = false;
                        slideshowTimer = null;
                        slideshowStopped = true;
                        toggleBottomBar(R.anim.slide_up, R.anim.slide_down, true);
                    } else {
                        slideshowStopped = false;
                    }

                }
                AppLog.logDebug("PhotoDetailsActivity", "__isClicked..." + isClicked);
                AppLog.logDebug("PhotoDetailsActivity", "__stop_slideshow..." + slideshowStopped);
            }
        });

        // Images right swipe
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks within 500 ms of the last recorded click are ignored. The previous button
                // shares the same timestamp.
                if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                AppUtils.incrementProgressAdCounter(PhotoDetailsActivity.this);
                // Marks the move as button-driven, so onPageScrollStateChanged does not treat
                // later drags as stopping the slideshow until startSlideshow clears the flag.
                isClicked = true;
                // Moves one page forward with animation. The item shown follows from the
                // page-to-item mapping.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);

            }
        });

        // Images left swipe
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                AppUtils.incrementProgressAdCounter(PhotoDetailsActivity.this);
                isClicked = true;
                AppLog.logDebug("**previtem", viewPager.getCurrentItem() + " " + (imageList.size() - 1));
                // Steps back one page. Going from page 1 (item 0) to page 0 maps to the last item.
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                AppLog.logDebug("**previtem", viewPager.getCurrentItem() + " " + (imageList.size() - 1));

            }
        });

        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos2;
                // Uses the same page-to-item mapping as onPageSelected, and the path of that item
                // is handed to AppUtils.shareImage.
                if ((viewPager.getCurrentItem() % imageList.size()) != 0) {
                    pos2 = ((viewPager.getCurrentItem() % imageList.size()) - 1);
                } else {
                    pos2 = ((viewPager.getCurrentItem() % imageList.size()) + (imageList.size() - 1));
                }
                // Stops any slideshow and hides the system bars again before sharing.
                stopSlideshowForUi();
                hideBottomBarForUi();
                AppUtils.shareImage(PhotoDetailsActivity.this, imageList.get(pos2).getPath());
            }
        });

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos1;
                // The index is captured here and passed to the dialog, which removes that entry
                // when the user confirms.
                if ((viewPager.getCurrentItem() % imageList.size()) != 0) {
                    pos1 = ((viewPager.getCurrentItem() % imageList.size()) - 1);
                } else {
                    pos1 = ((viewPager.getCurrentItem() % imageList.size()) + (imageList.size() - 1));
                }
                stopSlideshowForUi();
                hideBottomBarForUi();
                showDeleteDialog(pos1);
            }
        });

        favButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounced at 1000 ms against the shared lastClickTime, which is updated only
                // after the checks below have passed.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                int pos;
                if ((viewPager.getCurrentItem() % imageList.size()) != 0) {
                    pos = ((viewPager.getCurrentItem() % imageList.size()) - 1);
                } else {
                    pos = ((viewPager.getCurrentItem() % imageList.size()) + (imageList.size() - 1));
                }

                stopSlideshowForUi();
                hideBottomBarForUi();
                // Replaces the field with the clicked view, which is the button this listener is
                // attached to.
                favButton = (ImageView) v;

                lastClickTime = SystemClock.elapsedRealtime();

                // The current icon decides the action: comparing drawable constant states tells
                // whether the favourite image is showing, so the toggle follows what the user sees
                // rather than the item's own flag.
                if (favButton.getDrawable().getConstantState() ==
                        getResources().getDrawable(R.drawable.favourite).getConstantState()) {
                    favButton.setImageResource(R.drawable.un_favourite);
                    imageList.get(pos).setFavorite(false);
                    // Stored favourites may come back null and are then treated as empty. The loop
                    // removes entries whose trimmed path equals this item's path, and the list is
                    // then saved.
                    ArrayList<Folder.MediaItem> _favMediaItemList = AppUtils.getFavorites(PhotoDetailsActivity.this);
                    if (_favMediaItemList == null)
                        _favMediaItemList = new ArrayList<>();
                    for (int i = 0; i < _favMediaItemList.size(); i++) {
                        if (_favMediaItemList.get(i).getPath().trim().equals(imageList.get(pos).getPath().trim())) {
                            _favMediaItemList.remove(i);
                        }
                    }
                    AppUtils.saveFavorites(PhotoDetailsActivity.this, _favMediaItemList);
                } else {
                    favButton.setImageResource(R.drawable.favourite);
                    imageList.get(pos).setFavorite(true);
                    ArrayList<Folder.MediaItem> _favMediaItemList = AppUtils.getFavorites(PhotoDetailsActivity.this);
                    if (_favMediaItemList == null)
                        _favMediaItemList = new ArrayList<>();

                    // Builds a new MediaItem by copying the fields instead of storing the list's
                    // own object. Its position is the list size before the add, so it is placed at
                    // the end: with 3 stored favourites it gets position 3.
                    Folder.MediaItem mi = new Folder.MediaItem();
                    mi.setDateAdded(imageList.get(pos).getDateAdded());
                    mi.setFavorite(true);
                    mi.setHeight(imageList.get(pos).getHeight());
                    mi.setWidth(imageList.get(pos).getWidth());
                    mi.setPath(imageList.get(pos).getPath());
                    mi.setFilePath(imageList.get(pos).getFilePath());
                    mi.setMediaType(imageList.get(pos).getMediaType());
                    mi.setDisplayName(imageList.get(pos).getDisplayName());
                    mi.setSize(imageList.get(pos).getSize());
                    mi.setDuration(imageList.get(pos).getDuration());
                    mi.setPosition(_favMediaItemList.size());

                    _favMediaItemList.add(mi);
                    AppUtils.saveFavorites(PhotoDetailsActivity.this, _favMediaItemList);
                }
                AppLog.logDebug("set_fav_images=>>>>>", imageList.toString());
            }
        });

        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounced at 1000 ms like the other bar buttons.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                stopSlideshowForUi();
                hideBottomBarForUi();
                int full_screen = 0;
                // A missing or empty preference counts as off. The icon is first set to match the
                // stored value, and the value is then flipped below.
                String full_screen_val = AppUtils.getStringPref(PhotoDetailsActivity.this, "fullscreen", "");
                AppLog.logDebug("PhotoDetailsActivity", "full_screen_val.." + full_screen_val);
                if (full_screen_val.equalsIgnoreCase("1")) {
                    full_screen = 1;
                    fullscreenButton.setImageResource(R.drawable.full_screen);
                } else {
                    full_screen = 0;
                    fullscreenButton.setImageResource(R.drawable.full_screen_disable);
                }
                lastClickTime = SystemClock.elapsedRealtime();
                // Flipping the preference and calling notifyDataSetChanged rebuilds the pages,
                // because getItemPosition returns POSITION_NONE. Each thumbnail load then runs
                // updateDisplayType again under the new setting.
                if (full_screen == 0) {
                    full_screen = 1;
                    AppLog.logDebug("**In disable", "image");
                    AppUtils.saveStringPref(PhotoDetailsActivity.this, "fullscreen", "1");
                    imagePagerAdapter.notifyDataSetChanged();
                    ((ImageView) v).setImageResource(R.drawable.full_screen);
                } else if (full_screen == 1) {
                    full_screen = 0;
                    AppLog.logDebug("**In enable", "image");
                    AppUtils.saveStringPref(PhotoDetailsActivity.this, "fullscreen", "0");
                    imagePagerAdapter.notifyDataSetChanged();
                    ((ImageView) v).setImageResource(R.drawable.full_screen_disable);
                }


            }
        });

        slideButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                // stopSlideshowForUi runs before the check below and resets slideButtonClicked. A
                // press during a running slideshow therefore restarts it rather than being
                // ignored.
                stopSlideshowForUi();
                hideBottomBarForUi();
                lastClickTime = SystemClock.elapsedRealtime();
                int pos;
                if ((viewPager.getCurrentItem() % imageList.size()) != 0) {
                    pos = ((viewPager.getCurrentItem() % imageList.size()) - 1);
                } else {
                    pos = ((viewPager.getCurrentItem() % imageList.size()) + (imageList.size() - 1));
                }
                // No slideshow is started from the last item, because SlideshowTick stops as soon
                // as the pager wraps to item 0; a toast is shown instead. With 5 items, index 4
                // shows the message.
                if (pos != (imageList.size() - 1)) {
                    AppLog.logDebug("PhotoDetailsActivity", "ivitemSlide_click...false");
                    toggleBottomBar(R.anim.slide_up, R.anim.slide_down, false);
                    AppLog.logDebug("isSlideButtonClicked...", String.valueOf(slideButtonClicked));
                    if (!slideButtonClicked) {
                        slideButtonClicked = true;
                        // Mode 0 gives the first slide half of slideshowInterval.
                        startSlideshow(0);
                    }
                } else {
                    AppUtils.showCustomToast(PhotoDetailsActivity.this, getString(R.string.last_screen_msg));
                }
            }
        });
    }

    /**
     * Only an extra media_changes equal to "true" triggers a reload. The list is cleared first, so
     * when no folder of this name is found it stays empty and the viewer closes.
     */
    private BroadcastReceiver mediaChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String mediaChanges = intent.getStringExtra("media_changes");
            AppLog.logDebug("PhotoDetailsActivity", "onreceived_update==>");
            if (mediaChanges != null && mediaChanges.equals("true")) {
                imageList.clear();
                boolean isFound = false;
                // Uses the same name match as onCreate, but also records whether any folder
                // matched. Favorites is reloaded only if a dashboard folder carries that name,
                // because isFound comes from this loop.
                for (int fIndex = 0; fIndex < DashboardActivity.folders.size(); fIndex++) {
                    if (folderName.trim().equals(DashboardActivity.folders.get(fIndex).getFolderName().trim())) {
                        folderIndex = fIndex;
                        isFound = true;
                    }
                }
                if (isFound) {
                    ArrayList<Folder.MediaItem> tempImages;
                    if (folderName.trim().equals("Favorites")) {
                        tempImages = AppUtils.getFavorites(PhotoDetailsActivity.this);
                        imageList.clear();
                        imageList.addAll(tempImages);
                    } else {
                        imageList.addAll(DashboardActivity.folders.get(folderIndex).getMediaItems());
                    }
                    try {
                        // Both size branches call notifyDataSetChanged, which rebuilds every page
                        // because getItemPosition returns POSITION_NONE.
                        if (imagePagerAdapter != null) {
                            AppLog.logDebug("PhotoDetailsActivity", "after_delete==>" + imageList.size());
                            if (imageList.size() == 1) {
                                imagePagerAdapter.notifyDataSetChanged();
                                AppLog.logDebug("PhotoDetailsActivity", "after_delete==> size 1");
                            } else {
                                AppLog.logDebug("PhotoDetailsActivity", "after_delete==> size more");
                                imagePagerAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The folder is gone, so the viewer closes, as the album screen does.
                    imagePagerAdapter.notifyDataSetChanged();
                    finish();
                }
            }
        }
    };

    /**
     * Builds one page per imageList entry. Each page holds a thumbnail view loaded from
     * getFilePath, a main zoomable view loaded from getPath, and a play overlay for videos. The
     * adapter's view fields are overwritten on every getView, so each callback looks up its own
     * views again through itemView.
     */
    public class ImagePagerAdapter extends RecyclingPagerAdapter {
        Context context;
        LayoutInflater inflater;
        ImageViewTouch mainImage, thumbImage;
        FrameLayout videoLayout;
        ImageView playButton;

        public ImagePagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero pages.
            return (imageList == null) ? 0 : imageList.size();
        }

        @Override
        public View getView(final int position, View view, ViewGroup container) {
            // Inflates a fresh page on each call.
            final View itemView = inflater.inflate(R.layout.item_image_details, container, false);
            // toggleBottomBar finds the current page through this tag with findViewWithTag.
            itemView.setTag("view" + position);
            mainImage = (ImageViewTouch) itemView.findViewById(R.id.iv_image);
            thumbImage = (ImageViewTouch) itemView.findViewById(R.id.iv_thumb_image);
            videoLayout = (FrameLayout) itemView.findViewById(R.id.video_layout);
            playButton = (ImageView) itemView.findViewById(R.id.iv_play);
            AppLog.logDebug("image_pathhhhh=>>>", position + "___" + imageList.get(position).getPath());

            // Only videos show the play overlay. Tapping it opens the file through the
            // FileProvider authority made of the package name plus .provider, and grants the
            // viewer read permission.
            if (imageList.get(position).getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                videoLayout.setVisibility(View.VISIBLE);
                playButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            stopSlideshowForUi();
                            hideBottomBarForUi();
                            File videoFile = new File(imageList.get(position).getPath());

                            Uri videoURI = FileProvider.getUriForFile(
                                    context,
                                    context.getPackageName() + ".provider",
                                    videoFile);
                            Intent mIntent = new Intent(Intent.ACTION_VIEW, videoURI);
                            mIntent.setDataAndType(videoURI, "video/*");
                            mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            // With a network connection, the viewer opens once processDirectAd
                            // reports completion. Offline, it opens at once.
                            if (AppUtils.isNetworkAvailable(PhotoDetailsActivity.this)) {

                                processDirectAd(PhotoDetailsActivity.this, new BaseAdActivity.AdCallback() {
                                    @Override
                                    public void onComplete() {
                                        startActivity(mIntent);
                                    }
                                });

                            } else
                                startActivity(mIntent);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                videoLayout.setVisibility(View.GONE);
            }
            RequestBuilder<Bitmap> requestBuilder = Glide.with(context)
                    .asBitmap();
            requestBuilder.load("file://" + imageList.get(position).getFilePath());
            requestBuilder.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                    // Height is passed before width, which matches updateDisplayType's parameters.
                    // Returning false lets Glide still set the bitmap on the view.
                    updateDisplayType(resource.getHeight(), resource.getWidth(), (ImageViewTouch) itemView.findViewById(R.id.iv_thumb_image));
                    return false;
                }
            });

            requestBuilder.into(thumbImage);

            RequestBuilder<Bitmap> requestBuilder1 = Glide.with(context)
                    .asBitmap();
            // Main image load. Once it is ready, the thumbnail on the same page is hidden so that
            // only the full image remains visible.
            requestBuilder1.load("file://" + imageList.get(position).getPath());
            requestBuilder1.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    // Looked up again through itemView because the adapter's thumbImage field may
                    // by now belong to a later page.
                    thumbImage = (ImageViewTouch) itemView.findViewById(R.id.iv_thumb_image);
                    thumbImage.setVisibility(View.GONE);

                    return false;
                }
            });

            requestBuilder1.into(mainImage);
            mainImage.setSingleTapListener(new ImageViewTouch.OnSingleTapListener() {
                @Override
                public void onSingleTap() {
                    // Debounced at 1000 ms. The tap stops a running slideshow and then flips the
                    // bar: a hidden bar slides in and a visible one slides out.
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    AppLog.logDebug("stop_slideshow..", "imageViewTouch SingleTapListener");
                    if (slideshowTimer != null) {
                        slideshowTimer.cancel();
                        slideshowTimer = null;
                        slideshowStopped = true;
                        AppLog.logDebug("PhotoDetailsActivity", "SingleTapListener...stop_slideshow_true");
                        slideButtonClicked = false;

                    }
                    if (bottomLayout.getVisibility() == View.GONE) {
                        // Toggle the bottom layout
                        AppLog.logDebug("PhotoDetailsActivity", "SingleTapListener...true");
                        toggleBottomBar(R.anim.slide_from_up, R.anim.slide_from_down, true);
                    } else if (bottomLayout.getVisibility() == View.VISIBLE) {
                        // Toggle the bottom layout
                        AppLog.logDebug("PhotoDetailsActivity", "SingleTapListener...false");
                        toggleBottomBar(R.anim.slide_up, R.anim.slide_down, false);
                    }

                }
            });
            // Double tap and pinch zoom hide the thumbnail so that only the zoomable full image
            // shows. They also end a running slideshow and bring the bar back.
            mainImage.setDoubleTapListener(new ImageViewTouch.OnDoubleTapListener() {
                @Override
                public void onDoubleTap() {
                    AppLog.logDebug("stop_slideshow..", "imageViewTouch DoubleTapListener");
                    thumbImage = (ImageViewTouch) itemView.findViewById(R.id.iv_thumb_image);
                    thumbImage.setVisibility(View.GONE);
                    if (slideshowTimer != null) {
                        slideshowTimer.cancel();
                        slideshowTimer = null;
                        slideshowStopped = true;
                        slideButtonClicked = false;
                        toggleBottomBar(R.anim.slide_up, R.anim.slide_down, true);
                    }
                }
            });
            mainImage.setPinchZoomListener(new ImageViewTouch.OnPinchZoomListener() {
                @Override
                public void onPinchZoom() {
                    AppLog.logDebug("stop_slideshow..", "imageViewTouch PinchZoomListener");
                    thumbImage = (ImageViewTouch) itemView.findViewById(R.id.iv_thumb_image);
                    thumbImage.setVisibility(View.GONE);
                    if (slideshowTimer != null) {
                        slideshowTimer.cancel();
                        slideshowTimer = null;
                        slideshowStopped = true;
                        slideButtonClicked = false;
                        toggleBottomBar(R.anim.slide_up, R.anim.slide_down, true);
                    }
                }
            });

            mainImage.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The details dialog opens only while no slideshow is flagged as running.
                    // Returning false leaves the long press unconsumed.
                    if (slideButtonClicked == false) {
                        thumbImage = (ImageViewTouch) itemView.findViewById(R.id.iv_thumb_image);
                        thumbImage.setVisibility(View.GONE);
                        showDetailsDialog(position);
                    }
                    return false;
                }
            });
            return itemView;
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged.
            // The delete, reload and fit-mode changes rely on this.
            return POSITION_NONE;
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. The timer is cancelled so that it schedules no
        // further ticks.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mediaChangeReceiver);
        stopSlideshowForUi();
        super.onDestroy();
    }

    /**
     * Ends a running slideshow the way the tap and drag handlers do.
     */
    public void stopSlideshowForUi() {
        // Does nothing when no slideshow runs, so the buttons can call it without checking first.
        if (slideshowTimer != null) {
            slideshowTimer.cancel();
            slideshowTimer = null;
            slideshowStopped = true;
            slideButtonClicked = false;
        }
    }

    /**
     * Keeps the viewer full screen by hiding the system status and navigation bars. The app's own
     * bottom bar is left to toggleBottomBar.
     */
    public void hideBottomBarForUi() {
        // With IMMERSIVE_STICKY, a swipe from the screen edge shows the system bars briefly, after
        // which they hide again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Starts a Timer whose SlideshowTask first fires after 1 s and then every second, and each
     * tick decides on the UI thread whether to advance. Mode 0 gives the first slide half the
     * interval (2000 ms with the default 4000), and mode 1 gives the full interval. slideshowTimer
     * is overwritten here, so callers stop any running timer first.
     */
    public void startSlideshow(int mode) {
        slideshowStopped = false;
        isClicked = false;
        AppLog.logDebug("autoSlide...", "isclicked_false");
        // Keeps the screen awake while slides change without touches.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A one-element array, so the task and each tick share one mutable slide count.
        int[] tickCounter = new int[1];
        slideshowTimer = new Timer();
        SlideshowTask task = new SlideshowTask(this, mode, tickCounter);
        slideshowTimer.schedule(task, 1000, 1000);
    }

    /**
     * Chooses how the thumbnail view fits its bitmap. With the fullscreen preference off, the
     * result is FIT_IF_BIGGER. With it on, the screen's width/height ratio minus the image's ratio
     * is compared against a limit of 0.4 in landscape or 0.2 in portrait. Within the limit, a
     * negative difference fits height and any other fits width; outside the limit, FIT_IF_BIGGER
     * is used.
     */
    public void updateDisplayType(int imageHeight, int imageWidth, final ImageViewTouch displayImage) {

        double imageHeightValue = imageHeight;
        double imageWidthValue = imageWidth;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        double width = size.x;
        double height = size.y;

        AppLog.logDebug("PhotoDetailsActivity", "ratio_height_screen.." + height);
        AppLog.logDebug("PhotoDetailsActivity", "ratio_width_screen.." + width);

        AppLog.logDebug("PhotoDetailsActivity", "ratio_height_img.." + imageHeightValue + "__");
        AppLog.logDebug("PhotoDetailsActivity", "ratio_width_img.." + imageWidthValue + "__");
        // Difference between the screen's and the image's width-to-height ratios
        double dif = width / height - imageWidthValue / imageHeightValue;

        ImageViewTouchBase.DisplayType _displayType = ImageViewTouchBase.DisplayType.FIT_IF_BIGGER;
        String full_screen_val = AppUtils.getStringPref(PhotoDetailsActivity.this, "fullscreen", "");
        if (full_screen_val.equalsIgnoreCase("1")) {
            double limit;
            if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
                // In case of landscape mode
                limit = 0.4;
            } else {
                // In case of portrait mode
                limit = 0.2;
            }
            if (Math.abs(dif) <= limit) {
                //the image difference is in the threshold we choose.
                if (dif < 0) {
                    AppLog.logDebug("PhotoDetailsActivity", "setDisplayType==>FIT_HEIGHT..");
                    _displayType = ImageViewTouchBase.DisplayType.FIT_HEIGHT;
                } else {
                    AppLog.logDebug("PhotoDetailsActivity", "setDisplayType==>FIT_WIDTH..");
                    _displayType = ImageViewTouchBase.DisplayType.FIT_WIDTH;
                }
            } else {
                AppLog.logDebug("PhotoDetailsActivity", "setDisplayType==>FIT_IF_BIGGER..");
                _displayType = ImageViewTouchBase.DisplayType.FIT_IF_BIGGER;
            }
            AppLog.logDebug("PhotoDetailsActivity", "ratio_diff.." + dif + "___" + limit + "___" + _displayType);
        } else {
            _displayType = ImageViewTouchBase.DisplayType.FIT_IF_BIGGER;
        }

        displayImage.setDisplayType(_displayType);
        AppLog.logDebug("PhotoDetailsActivity", "displayImageSize==>___" + _displayType);
    }

    /**
     * Asks for confirmation before deleting the item at position. Confirming removes the path from
     * the stored favourites; then, only if the file exists, it drops the item, rebuilds the pages,
     * deletes the file and refreshes the gallery. Any exception while building the dialog is
     * swallowed, and then no dialog appears.
     */
    public void showDeleteDialog(final int position) {
        try {
            if (deleteDialog != null && deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
            deleteDialog = new Dialog(this, R.style.Theme_Dialog);
            deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            deleteDialog.setCancelable(false);
            deleteDialog.setContentView(R.layout.dialog_layout);
            deleteDialog.getWindow().getAttributes().windowAnimations = R.style.DialogSlideAnimation;
            deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView tvDialogTitle = (TextView) deleteDialog.findViewById(R.id.tvTitle);
            TextView tvDialogMsg = (TextView) deleteDialog.findViewById(R.id.tvmsg);
            TextView tvDialogBtn1 = (TextView) deleteDialog.findViewById(R.id.tvBtn1);
            TextView tvDialogBtn2 = (TextView) deleteDialog.findViewById(R.id.tvBtn2);

            tvDialogTitle.setText("Delete");
            tvDialogMsg.setText("Are you sure you want to delete this image? ");
            // Display the newly styled dialog
            deleteDialog.show();

            tvDialogBtn2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog.dismiss();
                    stopSlideshowForUi();
                    hideBottomBarForUi();
                    String path = imageList.get(position).getPath();
                    // Favourites are cleaned even when the file turns out not to exist.
                    ArrayList<Folder.MediaItem> _favMediaItemList = AppUtils.getFavorites(PhotoDetailsActivity.this);
                    if (_favMediaItemList == null)
                        _favMediaItemList = new ArrayList<>();
                    for (int i = 0; i < _favMediaItemList.size(); i++) {
                        if (_favMediaItemList.get(i).getPath().trim().equals(path.trim())) {
                            _favMediaItemList.remove(i);
                        }
                    }
                    AppUtils.saveFavorites(PhotoDetailsActivity.this, _favMediaItemList);
                    File imageFile = new File(path);
                    if (imageFile.exists()) {
                        // The entry leaves imageList before the file delete, and the result of the
                        // delete is only written to the log.
                        imageList.remove(position);
                        imagePagerAdapter.notifyDataSetChanged();
                        AppLog.logDebug("PhotoDetailsActivity", "delete_file==>" + imageFile.delete());
                        AppUtils.refreshGallery(PhotoDetailsActivity.this, imageFile);
                        // With one item left, the slideshow and navigation buttons are hidden, as
                        // in onCreate.
                        if (imageList.size() == 1) {
                            slideButton.setVisibility(View.INVISIBLE);
                            nextButton.setVisibility(View.INVISIBLE);
                            prevButton.setVisibility(View.INVISIBLE);
                        }
                        if (imageList.size() == 0) {
                            // Last item gone: remove the now empty folder as well
                            String pathx = path.substring(0, path.lastIndexOf("/"));
                            AppLog.logDebug("PhotoDetailsActivity", "delete_folder_path==>" + pathx);
                            File folderr = new File(pathx);
                            AppLog.logDebug("PhotoDetailsActivity", "delete_folder==>" + folderr.delete());
                            AppUtils.refreshGallery(PhotoDetailsActivity.this, folderr);

                            AppLog.logDebug("PhotoDetailsActivity", "after_delete==> size 0");
                            // Nothing is left to show, so the dashboard is opened and the viewer closes.
                            Intent intent = new Intent(PhotoDetailsActivity.this, DashboardActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            });

            // The first button only closes the dialog.
            tvDialogBtn1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close dialog
                    deleteDialog.dismiss();
                    stopSlideshowForUi();
                    hideBottomBarForUi();
                }

            });

            // setCancelable(false) stops back presses and outside touches from cancelling the
            // dialog, so this listener dismisses it on back itself. Returning true swallows every
            // other key.
            deleteDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        deleteDialog.dismiss();
                    }
                    return true;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Fills the details dialog for one item: date and time come from getDateAdded through
     * AppUtils.formatTimeMillis, size comes from formatBytes, and the name and path are shown as
     * stored. Exceptions while building are swallowed, like in showDeleteDialog.
     */
    public void showDetailsDialog(int position) {
        try {
            if (detailsDialog != null && detailsDialog.isShowing()) {
                detailsDialog.dismiss();
            }
            detailsDialog = new Dialog(this, R.style.Theme_Dialog);
            detailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            detailsDialog.setCancelable(false);
            detailsDialog.setContentView(R.layout.dialog_image_details);
            detailsDialog.getWindow().getAttributes().windowAnimations = R.style.DialogSlideAnimation;
            detailsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView tvImageDate = (TextView) detailsDialog.findViewById(R.id.image_date);
            TextView tvImageTime = (TextView) detailsDialog.findViewById(R.id.image_time);
            TextView tvImageName = (TextView) detailsDialog.findViewById(R.id.image_name);
            TextView tvImageSize = (TextView) detailsDialog.findViewById(R.id.image_size);
            TextView tvImageResoultion = (TextView) detailsDialog.findViewById(R.id.image_resoultion);
            TextView tvImagePath = (TextView) detailsDialog.findViewById(R.id.image_path);
            TextView tvOk = (TextView) detailsDialog.findViewById(R.id.tvOk);

            tvImageDate.setText(AppUtils.formatTimeMillis(imageList.get(position).getDateAdded(), "dd MMM yyyy"));
            tvImageTime.setText(AppUtils.formatTimeMillis(imageList.get(position).getDateAdded(), "EEE hh:mm aa"));
            tvImageName.setText(imageList.get(position).getDisplayName());
            tvImageSize.setText(AppUtils.formatBytes(imageList.get(position).getSize()));
            String res;
            // A video shows its duration instead of the resolution
            if (imageList.get(position).getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                long timeInMilliseconds = imageList.get(position).getDuration();

                // Formats hours:minutes:seconds, with minutes and seconds taken modulo 60. For
                // example, 3,725,000 ms gives 01:02:05. Hours are not capped.
                res = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(timeInMilliseconds),
                        TimeUnit.MILLISECONDS.toMinutes(timeInMilliseconds) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(timeInMilliseconds) % TimeUnit.MINUTES.toSeconds(1));

            } else {
                // Images show their stored size, for example 4000x3000px.
                res = imageList.get(position).getWidth() + "x" + imageList.get(position).getHeight() + "px";
            }
            tvImageResoultion.setText(res);
            tvImagePath.setText(imageList.get(position).getPath());
            // Display the newly styled dialog
            detailsDialog.show();

            tvOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopSlideshowForUi();
                    hideBottomBarForUi();
                    detailsDialog.dismiss();

                }

            });

            // Same key handling as the delete dialog: back dismisses it, and every key is
            // consumed.
            detailsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        detailsDialog.dismiss();
                    }
                    return true;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Slides the bottom bar in (visible true) or out and fades its background with it. The
     * animation passed as slide_down drives the bar. Nothing happens when the current page view
     * cannot be found, or when the bar is already in the requested state.
     */
    public void toggleBottomBar(int slide_up, int slide_down, boolean visible) {
        // imageList must not be empty, because this modulo divides by its size.
        AppLog.logDebug("PhotoDetailsActivity slideUpDownAnimation..", (viewPager.getCurrentItem() % imageList.size()) - 1 + "");
        Animation slideUpAnimation = AnimationUtils.loadAnimation(this, slide_up);
        Animation bottomAnimation = AnimationUtils.loadAnimation(this, slide_down);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        int pos;
        if ((viewPager.getCurrentItem() % imageList.size()) != 0) {
            pos = ((viewPager.getCurrentItem() % imageList.size()) - 1);
        } else {
            pos = ((viewPager.getCurrentItem() % imageList.size()) + (imageList.size() - 1));
        }
        // Neighbour indexes wrap around: with 4 items, item 0 has previous 3 and item 3 has next
        // 0.
        int next_pos = pos + 1;
        int prev_pos = pos - 1;
        if (prev_pos == -1) {
            prev_pos = imageList.size() - 1;
        }
        if (next_pos == imageList.size()) {
            next_pos = 0;
        }
        AppLog.logDebug("PhotoDetailsActivity position_current..", pos + "");
        AppLog.logDebug("PhotoDetailsActivity position_next..", next_pos + "");
        AppLog.logDebug("PhotoDetailsActivity position_prev..", prev_pos + "");
        // Looks up the page that getView built for this item. If the pager has not built it, the
        // bar is left as it is.
        View mainImage = viewPager.findViewWithTag("view" + pos);
        if (mainImage != null) {
            bottomBackground.clearAnimation();
            bottomLayout.clearAnimation();
            // A request that matches the current state only logs, so repeated calls do not replay
            // the animation.
            if ((visible == false && bottomLayout.getVisibility() == View.GONE))
                AppLog.logDebug("PhotoDetailsActivity position_current..", "else_if__");
            else if (visible == true && bottomLayout.getVisibility() == View.VISIBLE)
                AppLog.logDebug("PhotoDetailsActivity position_current..", "if__");
            else {
                // The animation starts before the visibility change, so the view animates into its
                // new state.
                bottomLayout.startAnimation(bottomAnimation);
                if (visible)
                    bottomBackground.startAnimation(fadeInAnimation);
                else
                    bottomBackground.startAnimation(fadeOutAnimation);

                AppLog.logDebug("slideUpDownAnimation_start..", "visibility.." + String.valueOf(bottomLayout.getVisibility()));
                if (visible) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    bottomBackground.setVisibility(View.VISIBLE);
                } else {
                    bottomLayout.setVisibility(View.GONE);
                    bottomBackground.setVisibility(View.GONE);
                }
                // onAnimationEnd makes sure the background ends in the requested visibility once
                // the slide finishes.
                bottomAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        AppLog.logDebug("slideUpDownAnimation_view..", "visibility.." + String.valueOf(bottomLayout.getVisibility()));
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (visible) {
                            if (bottomBackground.getVisibility() != View.VISIBLE)
                                bottomBackground.setVisibility(View.VISIBLE);
                        } else {
                            if (bottomBackground.getVisibility() != View.GONE)
                                bottomBackground.setVisibility(View.GONE);
                        }
                        AppLog.logDebug("slideUpDownAnimation_view_onAnimationEnd..", "visibility.." + String.valueOf(bottomLayout.getVisibility()));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

        }
    }
}
