/*
 * Binds an array of files to grid cells, each showing the file loaded as an image and its name
 * without its extension. A click on a cell goes to the single OnItemClickListener held in
 * listener, which the owner has to set before the first tap. The owner may swap the files array
 * and must then call notifyDataSetChanged.
 */
package com.cyvolix.documentscanner.documentdisplay_activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvolix.documentscanner.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

/**
 * Grid adapter that shows a thumbnail and the name of each file.
 */
public class GalleryAdapter extends RecyclerView.Adapter
{
    public Context context;
    public File[] files;
    public OnItemClickListener listener;

    // constructor
    public GalleryAdapter(Context context, File[] files)
    {
        this.context = context;
        this.files = files;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
    {
        MyViewHolder myViewHolder = (MyViewHolder) holder;
        File file = files[position];
        // Both Glide caches are bypassed so that a page rewritten under the same path shows its
        // new content; thumbnail(0.5F) first shows a half-size version.
        Glide.with(context).load(file.getAbsolutePath()).thumbnail(0.5F).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(myViewHolder.thumbnail);
        String filename = files[position].getName();
        // The check indexOf > 0 leaves dot-leading names such as .nomedia whole. Only the last
        // extension is cut, so a.b.jpg shows as a.b.
        if (filename.indexOf(".") > 0)
        {
            filename = filename.substring(0, filename.lastIndexOf("."));
        }
        myViewHolder.title.setText(filename);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gallery_thumbnail, viewGroup, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public int getItemCount()
    {
        return files.length;
    }

    public interface OnItemClickListener
    {
        void onItemClick(View itemView, int position, String path);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public ImageView thumbnail;
        public TextView title;

        public MyViewHolder(View view)
        {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            title = view.findViewById(R.id.text);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The path argument is always empty. getAdapterPosition can return
            // RecyclerView.NO_POSITION (-1) while the cell is being removed or laid out.
            listener.onItemClick(view, getAdapterPosition(), "");
        }
    }
}
