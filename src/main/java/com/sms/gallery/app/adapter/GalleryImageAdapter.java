/*
 * Shows media items as a grid of tiles, each sized from the measured size of the RecyclerView
 * handed to setData, with a duration label on videos and a click callback that carries the item's
 * stored position. setData must run before any binding, because onBindViewHolder reads the context
 * and RecyclerView that it stores. Each bind sets the tile size and the video overlay, then starts
 * a Glide load from the file path and switches the crop type once the image arrives. The listener
 * is read at click time, so it can be set before or after the data.
 */
package com.sms.gallery.app.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.sms.gallery.app.R;
import com.sms.gallery.app.CustomCropImage.CustomCropImageView;
import com.sms.gallery.app.model.Folder;
import com.sms.gallery.app.utils.AppLog;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class GalleryImageAdapter extends RecyclerView.Adapter<GalleryImageAdapter.ImageViewHolder> {
    /**
     * setData replaces this with the caller's own list; it starts empty so getItemCount is zero
     * before then.
     */
    ArrayList<Folder.MediaItem> images = new ArrayList<>();
    Context context;
    OnItemClickListener listener;
    /**
     * Used only for its measured size; if it has not been measured yet, every tile is zero by
     * zero.
     */
    RecyclerView recyclerView;

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ImageViewHolder holder, final int position) {
        // Stays zero by zero when the orientation is neither landscape nor portrait.
        int viewWidth = 0, viewHeight = 0;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewWidth = recyclerView.getMeasuredWidth();
            viewHeight = recyclerView.getMeasuredHeight();

            // Landscape fits four columns and two rows on screen, e.g. 1920 by 1000 gives tiles of
            // 480 by 500.
            viewWidth=viewWidth/4;
            viewHeight=viewHeight/2;
        }
        else if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            viewWidth = recyclerView.getMeasuredWidth();
            viewHeight = recyclerView.getMeasuredHeight();

            // Portrait fits two columns and three rows, e.g. 1080 by 1800 gives tiles of 540 by
            // 600.
            viewWidth=viewWidth/2;
            viewHeight=viewHeight/3;
        }
        holder.image.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight));
        holder.albumDetailLayout.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight));


        // Reset on every bind so a recycled holder does not keep the previous image's crop while
        // the new load is pending.
        holder.image.setCropType(CustomCropImageView.CropType.NONE);
        if (images.get(position).getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            holder.videoView.setVisibility(View.VISIBLE);
            long duration = images.get(position).getDuration();
            // Hours appear only when nonzero, e.g. 3725000 ms gives 01:02:05 while 65000 ms gives
            // 01:05.
            String durationText = (TimeUnit.MILLISECONDS.toHours(duration) > 0) ? String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(duration),
                    TimeUnit.MILLISECONDS.toMinutes(duration) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(duration) % TimeUnit.MINUTES.toSeconds(1)) :
                    String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(duration) % TimeUnit.HOURS.toMinutes(1),
                            TimeUnit.MILLISECONDS.toSeconds(duration) % TimeUnit.MINUTES.toSeconds(1));
            holder.videoDuration.setText(durationText);
        } else {
            // Hidden explicitly because a recycled holder may still show the overlay from an
            // earlier video item.
            holder.videoView.setVisibility(View.GONE);
        }
        AppLog.logDebug("image_pathhhhh=>>",position+"___"+images.get(position).getPath());
        RequestBuilder<Drawable> imageRequest = Glide.with(context).load("file://" + images.get(position).getPath());
        imageRequest.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Returning false leaves Glide to handle the failure in its usual way.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // The top-anchored crop is applied only once the image is ready; returning false
                // still lets Glide put it into the view.
                holder.image.setCropType(CustomCropImageView.CropType.CENTER_TOP);
                return false;
            }
        });
        imageRequest.into(holder.image);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }


    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show here.
     * Notifying is left to the caller. folderName is used only in the log lines.
     */
    public void setData(Context context, ArrayList<Folder.MediaItem> datumList, String folderName, RecyclerView recyclerView) {
        this.context = context;
        this.images = datumList;
        this.recyclerView=recyclerView;
        // Logs every item's stored position under the folder name.
        for(int i=0;i<datumList.size();i++)
        {
            AppLog.logDebug("all_images___",folderName+"__"+datumList.get(i).getPosition());
        }
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        CustomCropImageView image;
        FrameLayout videoView;
        TextView videoDuration;
        RelativeLayout albumDetailLayout;

        public ImageViewHolder(final View itemView) {
            super(itemView);
            albumDetailLayout=itemView.findViewById(R.id.layoutAlbumDetail);
            image = itemView.findViewById(R.id.iv_image);
            videoView = itemView.findViewById(R.id.video_view);
            videoDuration = itemView.findViewById(R.id.video_duration);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Reports the item's stored position, which can differ from its index in
                        // this list.
                        listener.onItemClick(images.get(getAdapterPosition()).getPosition());
                    }
                }
            });
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
