/*
 * Lists media folders, each row showing the folder name, its item count in brackets and a Glide
 * thumbnail of its first media item. setItems copies the folders into the adapter's own list and
 * stores the context the loads use, so it must run before binding. Notifying the adapter
 * afterwards is left to the caller.
 */
package com.sms.gallery.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import com.sms.gallery.app.R;
import com.sms.gallery.app.model.Folder;
import com.sms.gallery.app.utils.AppLog;

import java.io.File;
import java.util.ArrayList;

public class PhotosFolderAdapter extends RecyclerView.Adapter<PhotosFolderAdapter.FolderViewHolder> {
    ArrayList<Folder> items = new ArrayList<>();
    Context context;

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_photosfolder, viewGroup, false);
        return new FolderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FolderViewHolder folderViewHolder, int i) {
        String namedata = items.get(i).getFolderName();
        // the primary storage root is reported as "0"
        if(namedata.equals("0"))
        {
            namedata="sdcard";
        }
        folderViewHolder.folderName.setText(namedata);
        // For a folder with 12 items this reads (12).
        String size="("+items.get(i).getMediaItems().size()+")";
        folderViewHolder.folderSize.setText(size);
        // Each folder needs at least one media item, because the first one supplies the thumbnail
        // path.
        String filepath=items.get(i).getMediaItems().get(0).getPath();
        File filedata=new File(filepath);
        AppLog.logDebug("Adapter_PhotosFolder","File is exist- "+filedata.getAbsolutePath());
        Glide.with(context).load(items.get(i).getMediaItems().get(0).getPath()).into(folderViewHolder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so a holder is only reused for
        // the same position.
        return position;
    }

    public void setItems(Context context, ArrayList<Folder> items) {
        // Clearing and then copying means later changes to the caller's list do not show here.
        this.items.clear();
        this.items.addAll(items);
        this.context = context;
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {
        TextView folderName,folderSize;
        ImageView thumbnail;
        public FolderViewHolder(final View itemView) {
            super(itemView);
            folderName=(TextView)itemView.findViewById(R.id.tv_folder);
            folderSize=(TextView)itemView.findViewById(R.id.tv_folder_size);
            thumbnail=(ImageView)itemView.findViewById(R.id.iv_image);
        }
    }
}
