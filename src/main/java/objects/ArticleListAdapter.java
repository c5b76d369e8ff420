/*
 * Feeds a RecyclerView with article rows. onCreateViewHolder inflates the layout id given to the
 * constructor and wraps it in an ArticleViewHolder, which sets the font, picks text colours from
 * the stored night-mode style and registers itself as the row's click handler. onBindViewHolder
 * then copies title, date and summary from the ArticleDatabase list into that holder. Taps go from
 * the holder to the listener last passed to SetOnItemClickListener, along with the row position.
 */
package objects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridanor.currentAffairs.R;

import java.util.ArrayList;

public class ArticleListAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private int resource;
    private ArrayList<ArticleDatabase> articleList;
    private Context context;
    /**
     * Written and read only while a holder is being built, so it holds the value read by the most
     * recent holder.
     */
    private int mThemeId = 0;



    public ArticleListAdapter(Context ctx, int resource, ArrayList<ArticleDatabase> articleList){
        this.resource = resource;
        this.context = ctx;
        this.articleList = articleList;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(resource, parent, false);

        return new ArticleViewHolder(view);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Skips binding when position equals the list size; for every position below getItemCount
        // this test passes.
        if(position != articleList.size()) {
            ArticleDatabase article = articleList.get(position);
            ArticleViewHolder articleViewHolder = (ArticleViewHolder) holder;
            articleViewHolder.title.setText(article.getTitle());
            articleViewHolder.date.setText(article.getDate());
            articleViewHolder.summary.setText(article.getSummary());
        }
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the list passed in, so adding or removing articles needs a
        // notify call on this adapter before the view shows the change.
        return articleList.size();
    }



    /**
     * Null until SetOnItemClickListener runs, and onClick ignores taps while it is null.
     */
    private OnItemClickListener mItemClickListener;
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public void SetOnItemClickListener(final OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    public class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView title;
        public TextView summary;
        public TextView date;


        public ArticleViewHolder(View v) {
            super(v);

            // The font asset is loaded again for each holder, that is, each time a row view is
            // inflated.
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/RobotoSlab-Regular.ttf");
            title = (TextView) v.findViewById(R.id.titleTextView);
            title.setTypeface(tf);
            summary = (TextView) v.findViewById(R.id.summaryTextView);
            summary.setTypeface(tf);
            date = (TextView) v.findViewById(R.id.dateTextView);
            date.setTypeface(tf);

            // The preference holds a style resource id. A missing key yields 0, which matches no
            // style id, so rows fall to the light colours below.
            mThemeId = context.getSharedPreferences("BOOT_PREF", context.MODE_PRIVATE).getInt("nightMode", 0);

            if (mThemeId == (R.style.AppTheme_Dark)) {
                title.setTextColor(Color.WHITE);
                date.setTextColor(Color.WHITE);
                summary.setTextColor(Color.WHITE);

            } else {
                title.setTextColor(Color.BLACK);
                // Colour strings are #AARRGGBB, so this is black at partial opacity, softer than
                // the title.
                date.setTextColor(Color.parseColor("#AA000000"));
                summary.setTextColor(Color.parseColor("#AA000000"));

            }



            v.setOnClickListener(this);
        }



        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(v, getPosition());
            }
        }
    }


}
