/*
 * Renders chat messages in a list, reusing row views through a holder stored as the view tag. Each
 * row's bubble side, background and sent marker depend on whether the message's email matches the
 * email saved in the BOOT_PREF preferences. The timestamp is reparsed and reformatted on every
 * bind. Long-pressing a message body copies its text to the clipboard.
 */
package objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridanor.currentAffairs.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageAdapter extends ArrayAdapter<Message> {

    private LayoutInflater inflater;
    private int resource;
    private Context context;
    public MessageAdapter(Context context, int resource, List<Message> objects) {
        super(context, resource, objects);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
        this.context  = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A null convertView means no recycled row is available. The row is inflated, its children
        // are looked up once, the font asset is applied and the views are cached in a ViewHolder
        // tag. Recycled rows skip all of this.
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            Typeface tf = Typeface.createFromAsset(context.getAssets(),"font/RobotoSlab-Regular.ttf");

            holder = new ViewHolder();
            holder.bg = (LinearLayout)convertView.findViewById(R.id.lin_message);
            holder.username = (TextView) convertView.findViewById(R.id.username);
            holder.username.setTypeface(tf);
            holder.body = (TextView) convertView.findViewById(R.id.message_text);
            holder.body.setTypeface(tf);
            holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            holder.timestamp.setTypeface(tf);
            holder.sentUnsentImage = (ImageView)convertView.findViewById(R.id.msg_sent_unsent);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }



        Message message = getItem(position);

        // Only a sent value of exactly 1 shows the sent icon; any other value shows the not-sent
        // icon.
        if(message.getSent()==1){
            holder.sentUnsentImage.setImageResource(R.drawable.message_sent);

        }else{
            holder.sentUnsentImage.setImageResource(R.drawable.message_not_sent);
        }
        // When no email is stored, the fallback "Default" is used. In that case every message is
        // drawn as incoming unless its email equals that text, ignoring case.
        SharedPreferences prefs = context.getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE);
        String email = prefs.getString("email", "Default");

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.bg.getLayoutParams();

        // A case-insensitive match means the message is the user's own: it gets a right-hand
        // bubble with the sent marker shown. Otherwise it gets a left-hand bubble and the marker
        // is removed from the layout. Both branches set every property, so a recycled row never
        // keeps the other side's look.
        if(message.getemail().compareToIgnoreCase(email)==0){
            holder.bg.setBackgroundResource(R.drawable.chat_bkg_right);
            lp.gravity= Gravity.RIGHT;
            holder.bg.setLayoutParams(lp);
            holder.sentUnsentImage.setVisibility(View.VISIBLE);
        } else {
            holder.bg.setBackgroundResource(R.drawable.chat_bkg_left);
            lp.gravity= Gravity.LEFT;
            holder.bg.setLayoutParams(lp);
            holder.sentUnsentImage.setVisibility(View.GONE);
        }
        holder.username.setText(message.getusername());
        holder.body.setText(message.getbody());


        // Each bind replaces the previous listener, so a recycled row copies its current body.
        // Returning false leaves the long press unconsumed.
        holder.body.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(holder.body.getText());
                Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        // The stored timestamp must match dd-MM-yyyy HH:mm:ss. For example, a time part of
        // 14:30:00 is shown as the short weekday name followed by 14:30. If parsing fails, date
        // stays null, formatting it throws, that exception is caught and the timestamp text is
        // left empty.
        String dtStart = message.gettimestamp();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date date = null;
        try {
            try {
                date = format.parse(dtStart);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } catch (android.net.ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("EE, HH:mm");

        String formattedDate = "";
        try {
            formattedDate = dateFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.timestamp.setText(formattedDate);


        return convertView;
    }

    static class ViewHolder {
        TextView username;
        TextView body;
        TextView timestamp;
        LinearLayout bg;
        ImageView sentUnsentImage;

    }

}
