/*
 * Lists ForumObject items in a ListView, caching each row's name and notification views in a
 * ViewHolder stored as the view tag so that recycled views skip the lookups. getView writes the
 * forum name and shows the notification text unless it equals "0", in which case the badge is
 * hidden.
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

public class ForumAdapter extends ArrayAdapter<ForumObject> {
    public Context context;
    private int resource;
    private LayoutInflater inflater;
    private int status;

    public ForumAdapter(Context context, int resourceId, List<ForumObject> forums, int state ){
        super(context, resourceId, forums);
        this.resource = resourceId;
        inflater = LayoutInflater.from(context);
        this.status = state;
        this.context = context;
    }

    static class ViewHolder{
        TextView txtName;
        TextView notification;
    }

    @Override
    public View getView (final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null){
            view = inflater.inflate(resource, null);
            holder = new ViewHolder ();
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/RobotoSlab-Regular.ttf");
            holder.txtName = (TextView) view.findViewById(R.id.category);
            holder.txtName.setTypeface(tf);
            holder.notification = (TextView) view.findViewById(R.id.notification_text);
            holder.notification.setTypeface(tf);

            view.setTag(holder);
        }else {
            holder = (ViewHolder)view.getTag();
        }

        ForumObject forum = getItem(position);
        holder.txtName.setText(forum.getName());
        String notificationText = forum.getnotification();
        // A forum built with the two-argument constructor has a null notification and needs
        // setNotification before it is shown here, since the string is compared directly. Example:
        // "3" shows a visible badge reading 3, while "0" hides it.
        if(notificationText.compareToIgnoreCase("0") == 0){
            holder.notification.setVisibility(View.INVISIBLE);
        }
        else{
            // Visibility is set in both branches because a recycled row may have been hidden for
            // an earlier item.
            holder.notification.setVisibility(View.VISIBLE);
            holder.notification.setText(notificationText);
        }

        return view;
    }
}
