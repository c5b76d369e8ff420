/*
 * Lists rooms by name with an unread-count badge, reusing rows through a ViewHolder stored as the
 * view tag. The constructor also keeps the given list in the public roomList field and obtains a
 * DatabaseHelper through getInstance.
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

import utilities.DatabaseHelper;

public class RoomsAdapter extends ArrayAdapter<RoomObject> {

    private LayoutInflater inflater;
    private int resource;
    private Context context;
    private DatabaseHelper mDbHelper;
    public List<RoomObject> roomList;
    public RoomsAdapter(Context context, int resource, List<RoomObject> objects) {
        super(context, resource, objects);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
        this.context  = context;
        mDbHelper = DatabaseHelper.getInstance(this.context);
        this.roomList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Only a freshly inflated row looks up its two TextViews and applies the font asset;
        // recycled rows take the holder from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            holder = new ViewHolder();
            Typeface tf = Typeface.createFromAsset(context.getAssets(),"font/RobotoSlab-Regular.ttf");
            holder.txtName = (TextView) convertView.findViewById(R.id.room_name);
            holder.txtName.setTypeface(tf);
            holder.notification=(TextView)convertView.findViewById(R.id.notification_text);
            holder.notification.setTypeface(tf);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        RoomObject room = getItem(position);

        holder.txtName.setText(room.get_name());

        int count = room.getUnreadCount();
        // show the unread count, or hide it when there is none
        if(count>0){
            holder.notification.setVisibility(View.VISIBLE);
            holder.notification.setText(Integer.toString(count));
        }else{
            // INVISIBLE rather than GONE keeps the badge's space in the layout. A zero or negative
            // count hides the badge, and a recycled row that showed a count is hidden again here.
            holder.notification.setVisibility(View.INVISIBLE);
        }


        return convertView;
    }

    static class ViewHolder {
        TextView txtName;
        TextView notification;

    }

}
