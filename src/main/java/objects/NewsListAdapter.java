/*
 * Feeds news entries to a RecyclerView, with an optional extra footer row that holds an
 * indeterminate progress bar. The footer flag drives both getItemCount and getItemViewType.
 * Together they decide whether onCreateViewHolder inflates a news row or the footer, and which
 * branch onBindViewHolder takes. Item holders pick their text colors from the saved theme when
 * they are created, and report clicks with their position to the registered listener.
 */
package objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridanor.currentAffairs.R;

import java.util.ArrayList;

public class NewsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<NewsList> newsArrayList;
    public Context context;
    /**
     * Overwritten by each NewsItemViewHolder constructor with the theme id read from preferences.
     */
    public int mThemeId = 0;
    OnItemClickListener mItemClickListener;
    private final int VIEW_TYPE_ITEM = 1;
    private final int VIEW_TYPE_PROGRESSBAR = 0;
    private boolean isFooterEnabled = false;

    public NewsListAdapter(ArrayList<NewsList> newsArrayList, Context ctx) {
        this.newsArrayList = newsArrayList;
        this.context = ctx;
    }

    @Override
    public int getItemCount() {
        // The footer adds one row past the data; with 10 entries and the footer on, the count is
        // 11.
        return (isFooterEnabled) ? newsArrayList.size()+1 : newsArrayList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any holder that is not a news row is treated as the footer. The cast in the else branch
        // relies on getItemViewType and onCreateViewHolder agreeing.
        if (holder instanceof NewsItemViewHolder) {
            NewsList newsItem = newsArrayList.get(position);
            NewsItemViewHolder newsItemViewHolder = (NewsItemViewHolder) holder;
            newsItemViewHolder.titleTV.setText(newsItem.getTitle());
            newsItemViewHolder.dateTV.setText(newsItem.getDate());
            newsItemViewHolder.summaryTV.setText(newsItem.getSummary());
        }else{
            NewsItemFooterViewHolder footerItem =(NewsItemFooterViewHolder)holder;
            footerItem.progress.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType==VIEW_TYPE_PROGRESSBAR){
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.footer, viewGroup, false);
            holder = new NewsItemFooterViewHolder(itemView);
        }else{
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.newsitem_row, viewGroup, false);
            holder = new NewsItemViewHolder(itemView);
        }

        return holder;
    }

    public class NewsItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleTV;
        public TextView summaryTV;
        public TextView dateTV;

        public NewsItemViewHolder(View v) {
            super(v);
            // The font asset and theme are read once per created holder, not on each bind. A
            // change to the stored theme therefore only affects holders created after it.
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/RobotoSlab-Regular.ttf");

            titleTV = (TextView) v.findViewById(R.id.titleTextView);
            titleTV.setTypeface(tf);
            dateTV = (TextView) v.findViewById(R.id.dateTextView);
            dateTV.setTypeface(tf);
            summaryTV = (TextView) v.findViewById(R.id.summaryTextView);
            summaryTV.setTypeface(tf);

            SharedPreferences prefs = context.getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE);
            mThemeId = prefs.getInt("nightMode",0);
            // The stored nightMode value is compared against a style resource id. On a match, all
            // three texts are opaque white. Otherwise the title is opaque black and the date and
            // summary are partly transparent black.
            if(mThemeId==R.style.AppTheme_Dark){
                titleTV.setTextColor(0xFFFFFFFF);
                dateTV.setTextColor(0xFFFFFFFF);
                summaryTV.setTextColor(0xFFFFFFFF);
            }else{
                titleTV.setTextColor(0xFF000000);
                dateTV.setTextColor(Color.parseColor("#AA000000"));
                summaryTV.setTextColor(Color.parseColor("#AA000000"));
            }
            v.setOnClickListener(this); // Bind the click listener
        }

        public void setTitle(String title) {
            this.titleTV.setText(title);
        }

        @Override
        public void onClick(View v) {
            // Trigger the callback for the click
            if (mItemClickListener != null) {
                // Clicks before a listener is set are ignored; the position passed is the holder's
                // position in the list.
                mItemClickListener.onItemClick(v, this.getPosition());
            }
        }
    }

    public class NewsItemFooterViewHolder extends RecyclerView.ViewHolder{
        protected ProgressBar progress;

        public NewsItemFooterViewHolder(View v) {
            super(v);
            progress=(ProgressBar) v.findViewById(R.id.progressFooter);
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    // Assign the listener implementing events interface that will receive the events
    public void SetOnItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    public void enableFooter(boolean isEnabled){
        // Only sets the flag and logs it; the new row count takes effect the next time
        // RecyclerView queries getItemCount and getItemViewType.
        this.isFooterEnabled = isEnabled;
        Log.e("FOOTER", ""+isEnabled);
    }

    @Override
    public int getItemViewType(int position) {

        // When the footer is on, any position at or past the data size is the footer; with 10
        // entries, position 10 gets VIEW_TYPE_PROGRESSBAR.
        return (isFooterEnabled && position >= newsArrayList.size()) ? VIEW_TYPE_PROGRESSBAR : VIEW_TYPE_ITEM;
    }

}
