/*
 * Builds ListView rows for CommentObject items through ArrayAdapter. getView inflates the given
 * layout only when no recycled view is passed in; on that path it finds the four text views,
 * applies the font and theme colours, and stores them in a ViewHolder as the view's tag. A
 * recycled view fetches its holder from the tag, and on both paths the item's title, content and
 * date are then written.
 */
package objects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pridanor.currentAffairs.R;

import java.util.List;

public class CommentAdapter extends ArrayAdapter<CommentObject>{
    /**
     * Reset to 0 in the constructor and refreshed from the "nightMode" preference on each new
     * inflation.
     */
    public int mThemeId;
    private Context context;
    private int resource;
    private LayoutInflater inflater;

    public CommentAdapter(Context ctx, int resourceId, List<CommentObject> comments ) {
        super(ctx, resourceId, comments);
        this.mThemeId = 0;
        this.context = ctx;
        resource = resourceId;
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public View getView (final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null){
            // Inflated with no parent, so the list does not supply layout parameters for the row's
            // root.
            view = inflater.inflate(resource, null);
            holder = new ViewHolder ();
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/RobotoSlab-Regular.ttf");
            holder.title = (TextView) view.findViewById(R.id.heading);
            holder.title.setTypeface(tf);
            holder.summary = (TextView) view.findViewById(R.id.content);
            holder.summary.setTypeface(tf);
            holder.date = (TextView) view.findViewById(R.id.date_time);
            holder.date.setTypeface(tf);
            holder.tag = (TextView) view.findViewById(R.id.tag);
            view.setTag(holder);

            // Colours are set only here, when a view is first inflated; a recycled view keeps the
            // colours chosen when it was created.
            this.mThemeId = context.getSharedPreferences("BOOT_PREF", context.MODE_PRIVATE).getInt("nightMode", 0);

            if (mThemeId == (R.style.AppTheme_Dark)) {
                holder.title.setTextColor(Color.WHITE);
                holder.summary.setTextColor(Color.WHITE);
                holder.tag.setTextColor(Color.WHITE);
                holder.date.setTextColor(Color.WHITE);
            }

            else{
                // #CC000000 is black with a high alpha and is used for the main text; the tag uses
                // the lighter #AA000000.
                holder.title.setTextColor(Color.parseColor("#CC000000"));
                holder.tag.setTextColor(Color.parseColor("#AA000000"));
                holder.summary.setTextColor(Color.parseColor("#CC000000"));
                holder.date.setTextColor(Color.parseColor("#CC000000"));

            }


        }else {
            holder = (ViewHolder)view.getTag();
        }
        CommentObject comments = getItem(position);
        holder.title.setText(comments.getTitle());
        holder.summary.setText(comments.getContent());
        holder.date.setText(comments.getDate());

        return view;
    }

    static class ViewHolder {
        TextView title;
        TextView summary;
        TextView date;
        TextView tag;
    }
}
