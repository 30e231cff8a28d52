/*
 * Shows a list of NotificationServer items in a RecyclerView. Each row has a title, the first line
 * of the content and an image loaded through Glide. The list given to the constructor is kept by
 * reference and read on every bind, so its size must match what the RecyclerView was last told.
 * Rows alternate between two background colours by position parity.
 */
package ir.cyrenex.khatm.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ir.cyrenex.khatm.R;
import ir.cyrenex.khatm.database.moudle.NotificationServer;
import ir.cyrenex.khatm.prefs.CircleTransform;
import ir.cyrenex.khatm.prefs.setTypeface;

import java.util.List;

public class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.MyViewHolder> {

    Context context;
    List<NotificationServer> notificationServer;
    Typeface typeface;


    public NotificationListAdapter(Context context, List<NotificationServer> notificationServer) {
        this.context = context;
        this.notificationServer = notificationServer;
        typeface = new setTypeface(context).getTypefaceIRANSANSRegular();

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.tvTitle.setText(notificationServer.get(position).getTitle());

        String content = notificationServer.get(position).getContent();
        // Only text before the first newline is kept: "Hello\nWorld" shows "Hello". An index of -1
        // (no newline) or 0 (a leading newline) fails the test, so the whole content is shown.
        int possub = content.indexOf("\n");
        if (possub > 0) {
            content = content.substring(0, possub);
        }
        holder.tvContent.setText(content);

        // The icon shows while loading and on failure. All cached forms go to disk,
        // CircleTransform is applied, and a copy at 0.1 of full size loads first as a thumbnail.
        Glide.with(context)
                .load(notificationServer.get(position).getImageUrl())
                .placeholder(R.drawable.icon)
                .error(R.drawable.icon)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(new CircleTransform(context))
                .thumbnail(0.1f)
                .into(holder.imageView);


        if ((position & 1) == 0) {
            holder.background.setBackgroundColor(Color.parseColor("#cefffa"));
        } else {
            holder.background.setBackgroundColor(Color.parseColor("#acf4ed"));
        }


    }

    @Override
    public int getItemCount() {
        return notificationServer.size();
    }


    /**
     * Typefaces are set once at creation because they are the same for every row; title, content,
     * image and colour change on each bind.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        TextView tvContent;
        ImageView imageView;
        View background;

        public MyViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.title);
            tvContent = (TextView) itemView.findViewById(R.id.textView8);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            background = itemView;
            tvTitle.setTypeface(typeface);
            tvContent.setTypeface(typeface);
        }
    }
}
