/*
 * Renders FCommentObject items as list rows using an inflate-once, tag-the-holder pattern. A new
 * view has its three text views found, given the font and cached in a ViewHolder, while a recycled
 * view reads that holder back. Each call then writes the author line, content and date for the
 * item at the given position.
 */
package objects;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pridanor.currentAffairs.R;

import java.util.List;

public class FCommentAdapter extends ArrayAdapter<FCommentObject> {

    private Context context;
    private int resource;
    private LayoutInflater inflater;

    public FCommentAdapter(Context ctx, int resourceId, List<FCommentObject> comments ) {
        super(ctx, resourceId, comments);
        context = ctx;
        resource = resourceId;
        inflater = LayoutInflater.from(ctx);
    }


    @Override
    public View getView (final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null){
            // Inflation and font loading happen only for new views, not on every call.
            view = inflater.inflate(resource, null);
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/RobotoSlab-Regular.ttf");
            holder = new ViewHolder ();
            holder.name = (TextView) view.findViewById(R.id.username);
            holder.name.setTypeface(tf);
            holder.summary = (TextView) view.findViewById(R.id.content);
            holder.summary.setTypeface(tf);
            holder.date = (TextView) view.findViewById(R.id.date_time);
            holder.date.setTypeface(tf);

            view.setTag(holder);
        }else {
            holder = (ViewHolder)view.getTag();
        }

        FCommentObject comments = getItem(position);
        // Example: a user name "reader" is shown as "reader says", and a null name becomes "null
        // says" through string concatenation.
        String username = comments.getUserName() +" says" ;
        holder.name.setText(username);
        holder.summary.setText(comments.getContent());
        holder.date.setText(comments.getDate());
        return view;
    }

    static class ViewHolder {
        TextView name;
        TextView summary;
        TextView date;

    }
}
