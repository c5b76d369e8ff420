/*
 * Shows categories in a RecyclerView using the fixed category_row_layout. Each CategoryViewHolder
 * finds its title and notification views, applies the font and a title colour from the stored
 * night-mode style, and forwards taps to the listener set through SetOnItemClickListener.
 * onBindViewHolder writes the category title and decides the notification badge from the
 * constructor's status flag and the category's notification string.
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

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    /**
     * A value of -1 hides every notification badge; any other value lets each category's
     * notification string decide.
     */
    private int status;
    private ArrayList<Category> categoryArrayList;

    private int mThemeId = 0;
    private Context context;

    public CategoryAdapter(ArrayList<Category> categoryArrayList, int status, Context ctx) {
        this.categoryArrayList = categoryArrayList;
        this.status = status;
        this.context = ctx;
    }

    @Override
    public int getItemCount() {
        return categoryArrayList.size();
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder categoryViewHolder, int position) {
        Category c = categoryArrayList.get(position);
        categoryViewHolder.titleTV.setText(c.getTitle());

        String notification = c.getNotification();
        // Example: with status -1 the badge stays hidden even for a notification of "5". With
        // status 0, "5" is shown and "0" is hidden.
        if(status == -1){
            categoryViewHolder.notificationTV.setVisibility(View.INVISIBLE);
        }
        else{
            // When status is not -1 the notification must be non-null, since it is compared
            // directly. The visible branch sets both visibility and text because holders are
            // recycled between rows.
            if(notification.compareToIgnoreCase("0") == 0){
                categoryViewHolder.notificationTV.setVisibility(View.INVISIBLE);
            }
            else{
                categoryViewHolder.notificationTV.setVisibility(View.VISIBLE);
                categoryViewHolder.notificationTV.setText(c.getNotification());
            }
        }


    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.category_row_layout, viewGroup, false);

        return new CategoryViewHolder(itemView);
    }


    private OnItemClickListener mItemClickListener;

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }


    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView titleTV;
        protected TextView notificationTV;

        public CategoryViewHolder(View v) {
            super(v);
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/RobotoSlab-Regular.ttf");


            titleTV = (TextView) v.findViewById(R.id.categoryTextView);
            titleTV.setTypeface(tf);

            notificationTV = (TextView) v.findViewById(R.id.notification_text);
            notificationTV.setTypeface(tf);

            // Overwrites the adapter-wide mThemeId each time a holder is built.
            mThemeId = context.getSharedPreferences("BOOT_PREF", context.MODE_PRIVATE).getInt("nightMode", 0);

            // Only the base style gives black titles. Any other value, including the default 0
            // when the key is missing, gives white. The article list instead tests for the dark
            // style.
            if(mThemeId == R.style.AppTheme_Base){
                titleTV.setTextColor(Color.BLACK);
            }
            else {
                titleTV.setTextColor(Color.WHITE);
            }

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                // Reports the holder's adapter position, so the listener can index into the same
                // categoryArrayList.
                mItemClickListener.onItemClick(v, this.getPosition());
            }
        }
    }


}
