/*
 * Lists the media of one entry of DashboardActivity.folders in a RecyclerView grid, one page at a
 * time, with arrow buttons, a count label and ad hooks from BaseAdActivity. allImages holds the
 * full list and pageImages the slice handed to GalleryImageAdapter. currentPage, totalPages and
 * totalImages link the two and are recomputed in onCreate, onConfigurationChanged, the local
 * broadcast receiver and onResume. Each of these sets the counts first and then calls
 * loadCurrentPage, which reads them to cut the slice. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.sms.gallery.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sms.gallery.app.adapter.GalleryImageAdapter;
import com.sms.gallery.app.model.Folder;
import com.sms.gallery.app.utils.AppLog;
import com.sms.gallery.app.utils.AppUtils;

import java.util.ArrayList;

/**
 * Shows one folder's images a page at a time. The page size is 6 in portrait and 8 in
 * landscape, while the grid has 2 or 4 columns. Every place that recomputes paging repeats this
 * rule, and all of them must stay in step.
 */
public class AlbumDetailsActivity extends BaseAdActivity {
    String TAG = "AlbumDetailsActivity";
    String folderName;
    private RecyclerView recyclerView;
    ImageView prevButton, nextButton;
    GridLayoutManager gridLayoutManager;
    GalleryImageAdapter photoAdapter;
    TextView photoCountText, pageCountText, noFavoritesText, albumTitle;
    FrameLayout bottomLayout;
    /**
     * currentPage is 1-based; once computed, totalPages is at least 1, because a list no longer
     * than a page still counts as one page. folderPosition indexes DashboardActivity.folders.
     */
    int totalImages = 0, currentPage = 1, totalPages = 0, folderPosition;
    /**
     * One buffer reused for every page load: it is cleared, refilled and handed to the adapter
     * each time.
     */
    ArrayList<Folder.MediaItem> pageImages = new ArrayList<>();
    /**
     * Becomes true after the first banner refresh, which switches later refreshes from a 2000 ms
     * delay to 500 ms.
     */
    boolean adShown = false;
    /**
     * Holds the chosen folder's items, or the favorites list when onResume sees the "Favorites"
     * title.
     */
    ArrayList<Folder.MediaItem> allImages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_detail);
        albumTitle = findViewById(R.id.album_title);
        recyclerView = findViewById(R.id.rvalbumPhotos);
        nextButton = findViewById(R.id.ivitemNext);
        prevButton = findViewById(R.id.ivitemPrev);
        pageCountText = findViewById(R.id.tvPageCount);
        photoCountText = findViewById(R.id.tvPhotoCount);
        noFavoritesText = findViewById(R.id.tvNoFavFound);
        bottomLayout = findViewById(R.id.bottomLayout);
        folderName = getIntent().getStringExtra("folder_name");
        // The loop does not break, so with duplicate trimmed names the last match wins; with no
        // match folderPosition keeps its default of 0.
        for (int i = 0; i < DashboardActivity.folders.size(); i++) {
            if (folderName.trim().equals(DashboardActivity.folders.get(i).getFolderName().trim())) {
                folderPosition = i;
            }
        }
        // Copied into a local list so the receiver and onResume can rebuild it without touching
        // the shared folder entry.
        allImages.addAll(DashboardActivity.folders.get(folderPosition).getMediaItems());
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("update_data_receiver"));
        if (AppUtils.isNetworkAvailable(asFragmentActivity())) {
            setupBannerAd(R.id.adLayout);
        }
        String folderTitle = DashboardActivity.folders.get(folderPosition).getFolderName();
        // Only the label changes; folderName still holds "0" for later lookups and for the details
        // screen.
        if (folderTitle.equals("0")) {
            folderTitle = "sdcard";
        }
        albumTitle.setText(folderTitle);
        photoAdapter = new GalleryImageAdapter();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridLayoutManager = new GridLayoutManager(this, 4);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            gridLayoutManager = new GridLayoutManager(this, 2);
        }
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        photoAdapter.setHasStableIds(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(photoAdapter);

        totalImages = allImages.size();
        int pageSize = 0;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            pageSize = 6;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pageSize = 8;
        }

        photoCountText.setText("(" + totalImages + ")");
        // Any count up to pageSize, including 0, is one page.
        if (totalImages > pageSize) {
            // Ceiling division: 13 images in portrait give 13/6 = 2 with remainder 1, so 3 pages;
            // 12 images give exactly 2.
            totalPages = (totalImages % pageSize == 0) ? (totalImages / pageSize) : (totalImages / pageSize) + 1;
        } else {
            totalPages = 1;
        }

        pageCountText.setText(currentPage + "/" + totalPages);
        loadCurrentPage();

        nextButton.setOnClickListener(view -> {
            // Both ad calls run on every tap, even on the last page where the page does not
            // change.
            preloadAds();
            rotateAd();
            if (currentPage < totalPages) {
                currentPage++;
                loadCurrentPage();
            }
            pageCountText.setText(currentPage + "/" + totalPages);
        });

        prevButton.setOnClickListener(view -> {
            preloadAds();
            rotateAd();
            if (currentPage > 1) {
                currentPage--;
                // Goes through loadPageItems instead of loadCurrentPage; that method has no
                // short-last-page case, which this path cannot reach.
                loadPageItems();
            }
            pageCountText.setText(currentPage + "/" + totalPages);
        });

        photoAdapter.setOnItemClickListener(position -> {
            preloadAds();
            rotateAd();
            Intent intent = new Intent(AlbumDetailsActivity.this, PhotoDetailsActivity.class);
            intent.putExtra("folder_name", folderName);
            // The position is the one the adapter reports for the tapped cell; the details screen
            // also gets the folder name to find the list again.
            intent.putExtra("image_position", position);
            if (AppUtils.isNetworkAvailable(asFragmentActivity())) {
                // When online, startActivity is handed to processDirectAd as a callback, so the
                // screen opens only when that ad flow invokes it; offline it opens at once.
                processDirectAd(asFragmentActivity(), () -> startActivity(intent));
            } else {
                startActivity(intent);
            }
        });
    }

    /**
     * Cuts the slice for currentPage: page 1 takes [0, pageSize), the last page runs from
     * (currentPage-1)*pageSize to totalImages because it may be short, and other pages take a full
     * window. Any exception is caught and printed, and the adapter is then not updated.
     */
    public void loadCurrentPage() {
        try {
            AppLog.logDebug("total_images===>", totalImages + "");
            int pageSize = 0;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                pageSize = 6;
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                pageSize = 8;
            }

            pageImages.clear();
            // With no images the slice stays empty, but the empty list is still handed to the
            // adapter and refreshed.
            if (totalImages > 0) {
                if (totalImages > pageSize) {
                    // On page 1 the end index pageSize is in range because totalImages >
                    // pageSize in this branch.
                    if (currentPage == 1) {
                        AppLog.logDebug("current_page==>", currentPage + "__" + currentPage * pageSize);
                        pageImages.addAll(allImages.subList(0, currentPage * pageSize));
                    } else {
                        if (currentPage == totalPages) {
                            AppLog.logDebug("current_page==>", currentPage + "__" + (currentPage - 1) * pageSize + "_____" + totalImages);
                            // Example: 13 images in portrait on page 3 give subList(12, 13), one
                            // item.
                            pageImages.addAll(allImages.subList((currentPage - 1) * pageSize, totalImages));
                        } else {
                            AppLog.logDebug("current_page==>", currentPage + "__" + (currentPage - 1) * pageSize + "_____" + currentPage * pageSize);
                            // Example: page 2 of 3 in portrait gives subList(6, 12).
                            pageImages.addAll(allImages.subList((currentPage - 1) * pageSize, currentPage * pageSize));
                        }
                    }
                } else {
                    AppLog.logDebug("current_page==>", currentPage + "__0__" + totalImages);
                    // Everything fits on one page, so the slice is the whole list.
                    pageImages.addAll(allImages.subList(0, totalImages));
                }
            }
            photoAdapter.setData(this, pageImages, folderName, recyclerView);
            photoAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the previous arrow calls this, after decrementing, so currentPage is below totalPages
     * and currentPage*pageSize stays in range; with 20 portrait images, going back to page 3 gives
     * subList(12, 18).
     */
    public void loadPageItems() {
        pageImages.clear();
        int pageSize = 0;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            pageSize = 6;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pageSize = 8;
        }
        // With pageSize or fewer images nothing is added, but the prev arrow only gets here when
        // there are at least two pages.
        if (totalImages > pageSize) {
            if (currentPage == 1) {
                pageImages.addAll(allImages.subList(0, currentPage * pageSize));
            } else if (currentPage > 1) {
                pageImages.addAll(allImages.subList((currentPage - 1) * pageSize, currentPage * pageSize));
            }
        }
        photoAdapter.setData(this, pageImages, folderName, recyclerView);
        photoAdapter.notifyDataSetChanged();
    }

    /**
     * Runs when the activity handles the orientation change itself instead of being recreated, so
     * fields and adapter survive and the grid and paging are adjusted in place.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // adLayout may not have been looked up yet, so it is fetched on first use.
        if (adLayout == null) adLayout = findViewById(R.id.adLayout);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridLayoutManager.setSpanCount(4);
            // Landscape always hides the banner layout; portrait shows it again only when ads
            // should load, both flags are off and the network is up.
            adLayout.setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            gridLayoutManager.setSpanCount(2);
            if (AppUtils.shouldLoadAd(asFragmentActivity())) {
                if (!AppUtils.isFirstAdEnabled(asFragmentActivity()) && !AppUtils.isAdViewDisabled(asFragmentActivity())) {
                    if (AppUtils.isNetworkAvailable(asFragmentActivity())) {
                        adLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // Kept hidden while span count and page data change, and shown again in the delayed task.
        recyclerView.setVisibility(View.INVISIBLE);
        // Page boundaries move with page size: 20 images are 4 pages in portrait but 3 in
        // landscape, so page 4 would not exist after rotating.
        currentPage = 1;
        totalImages = allImages.size();
        int pageSize = 0;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            pageSize = 6;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pageSize = 8;
        }
        photoCountText.setText("(" + totalImages + ")");
        if (totalImages > pageSize) {
            totalPages = (totalImages % pageSize == 0) ? (totalImages / pageSize) : (totalImages / pageSize) + 1;
        } else {
            totalPages = 1;
        }

        currentPage = 1;
        pageCountText.setText(currentPage + "/" + totalPages);
        // The page count may change with the page size, so the arrows follow it as in onResume.
        nextButton.setVisibility(totalPages == 1 ? View.INVISIBLE : View.VISIBLE);
        prevButton.setVisibility(nextButton.getVisibility());

        // The reload runs 50 ms later on a Handler; for any orientation other than landscape or
        // portrait the recycler is never shown again.
        new Handler().postDelayed(() -> {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                    newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                loadCurrentPage();
                recyclerView.setVisibility(View.VISIBLE);
            }
        }, 50);
    }

    /**
     * Checks the banner extra first, so when both extras are "true" only the ad refresh runs and
     * the media list is not rebuilt.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String update = intent.getStringExtra("media_changes");
            String updateAds = intent.getStringExtra("banner_ads");
            AppLog.logDebug(TAG, "onreceived_update==>");

            if (updateAds != null && updateAds.equals("true")) {
                if (!adShown) {
                    // The first banner refresh waits 2000 ms and then sets adShown; later ones
                    // wait 500 ms.
                    new Handler().postDelayed(() -> {
                        photoAdapter.notifyDataSetChanged();
                        adShown = true;
                    }, 2000);
                } else {
                    new Handler().postDelayed(() -> photoAdapter.notifyDataSetChanged(), 500);
                }
            } else if (update != null && update.equals("true")) {
                // Cleared before the lookup, so if the folder is gone allImages stays empty while
                // the activity finishes.
                allImages.clear();
                boolean folderExist = false;
                for (int i = 0; i < DashboardActivity.folders.size(); i++) {
                    if (DashboardActivity.folders.get(i).getFolderName().trim().equals(folderName.trim())) {
                        folderExist = true;
                        folderPosition = i;
                    }
                }
                if (!folderExist) {
                    finish();
                } else {
                    allImages.addAll(DashboardActivity.folders.get(folderPosition).getMediaItems());
                    totalImages = allImages.size();
                    int pageSize = 0;
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        pageSize = 6;
                    } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        pageSize = 8;
                    }
                    photoCountText.setText("(" + totalImages + ")");
                    if (totalImages > pageSize) {
                        totalPages = (totalImages % pageSize == 0) ? (totalImages / pageSize) : (totalImages / pageSize) + 1;
                    } else {
                        totalPages = 1;
                    }

                    AppLog.logDebug(TAG, "onreceived_update==>" + totalPages + "___" + totalImages);
                    // Clamp example: on page 3 of 13 portrait images, removing one leaves 12
                    // images and 2 pages, so currentPage becomes 2 and loadCurrentPage takes the
                    // last-page branch with subList(6, 12).
                    if (currentPage <= totalPages) {
                        pageCountText.setText(currentPage + "/" + totalPages);
                    } else {
                        currentPage = totalPages;
                        pageCountText.setText(currentPage + "/" + totalPages);
                    }
                    loadCurrentPage();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the receiver stops getting broadcasts once
        // the activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks the shared folder list again each time the screen comes back to the foreground.
        boolean folderExist = false;
        for (int i = 0; i < DashboardActivity.folders.size(); i++) {
            if (DashboardActivity.folders.get(i).getFolderName().trim().equals(folderName.trim())) {
                folderExist = true;
            }
        }
        if (!folderExist) {
            // finish() only schedules closing; the rest of onResume still runs.
            finish();
        }

        if (photoAdapter != null) {
            // The favorites album is recognised by its shown title and reloaded from
            // AppUtils.getFavorites, not from the folder list.
            if (albumTitle.getText().toString().trim().equals("Favorites")) {
                ArrayList<Folder.MediaItem> initialFav = AppUtils.getFavorites(this);
                allImages.clear();
                allImages.addAll(initialFav);

                totalImages = allImages.size();
                int pageSize = 0;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    pageSize = 6;
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    pageSize = 8;
                }
                photoCountText.setText("(" + totalImages + ")");
                if (totalImages > pageSize) {
                    totalPages = (totalImages % pageSize == 0) ? (totalImages / pageSize) : (totalImages / pageSize) + 1;
                } else {
                    totalPages = 1;
                }

                // Favorites may have shrunk elsewhere, so the page is clamped as in updateReceiver.
                if (currentPage > totalPages) currentPage = totalPages;
                pageCountText.setText(currentPage + "/" + totalPages);
                loadCurrentPage();
                // Empty favorites still give totalPages 1 and an empty slice, so the label is
                // overwritten with "0/0" and the empty message is shown.
                if (totalImages == 0) {
                    pageCountText.setText("0/0");
                    noFavoritesText.setVisibility(View.VISIBLE);
                } else {
                    noFavoritesText.setVisibility(View.GONE);
                }
            }
        }
        // Runs for every album, not only favorites: with a single page both arrows are hidden but
        // keep their layout space.
        if (totalPages == 1) {
            nextButton.setVisibility(View.INVISIBLE);
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.VISIBLE);
        }
    }
}
