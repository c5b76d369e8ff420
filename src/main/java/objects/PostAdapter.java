/*
 * Renders posts in a list, caching a ViewHolder as the row tag. Each row shows the title, author,
 * a shortened date-time, up to 100 characters of HTML content and the vote count. Rows are
 * inflated and given the font only when no recycled view is supplied.
 */
package objects;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pridanor.currentAffairs.R;

import java.util.List;

public class PostAdapter extends ArrayAdapter<PostObject> {

    private LayoutInflater inflater;
    private int resource;
    private int status;
    private Context context;

    public PostAdapter(Context context, int resource, List<PostObject> objects, int status) {
        super(context, resource, objects);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
        this.status=status;
        this.context  = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new row gets its children looked up and the font applied once; a recycled row reuses
        // the tagged holder.
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            holder = new ViewHolder();
            Typeface tf = Typeface.createFromAsset(context.getAssets(),"font/RobotoSlab-Regular.ttf");
            holder.txtName = (TextView) convertView.findViewById(R.id.heading);
            holder.author = (TextView) convertView.findViewById(R.id.username);
            holder.txtdatetime = (TextView) convertView.findViewById(R.id.list_date);
            holder.txtContent = (TextView) convertView.findViewById(R.id.content);
            holder.vote = (TextView)convertView.findViewById(R.id.vote_number);
            holder.like = (ImageButton)convertView.findViewById(R.id.like_button);
            holder.dislike = (ImageButton)convertView.findViewById(R.id.dislike_button);

            holder.txtName.setTypeface(tf);
            holder.author.setTypeface(tf);
            holder.txtdatetime.setTypeface(tf);
            holder.txtContent.setTypeface(tf);
            holder.vote.setTypeface(tf);

            holder.like = (ImageButton)convertView.findViewById(R.id.like_button);
            holder.dislike = (ImageButton)convertView.findViewById(R.id.dislike_button);
            convertView.setTag(holder);

        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }


        PostObject post = getItem(position);

        holder.txtName.setText(post.getTitle());
        holder.author.setText("author: "+ post.getUserName());
        String datetime = post.getDatetime();
        // A value longer than 10 characters is cut to its first 16, and the T separator becomes
        // two spaces, so yyyy-MM-ddTHH:mm:ss shows as yyyy-MM-dd  HH:mm. Values of 10 characters
        // or fewer are shown unchanged.
        if(datetime.length()>10){
            datetime = datetime.substring(0, 16).replace("T", "  ");
        }
        holder.txtdatetime.setText(datetime);
        String content = post.getContent();
        // Content is cut to 100 characters before HTML parsing, and the limit counts tag
        // characters as well as visible text.
        if(content.length()>100){
            content = content.substring(0, 100);
        }
        holder.txtContent.setText(Html.fromHtml(content));
        // The integer vote total is converted to text, because passing an int directly to setText
        // would be taken as a resource id.
        holder.vote.setText(Integer.toString(post.getVote()));



        return convertView;
    }

    static class ViewHolder {
        TextView txtName;
        TextView author;
        TextView txtdatetime;
        TextView txtContent;
        TextView vote;
        ImageButton like;
        ImageButton dislike;

    }

}
