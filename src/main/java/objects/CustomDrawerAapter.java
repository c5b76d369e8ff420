package objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridanor.currentAffairs.R;

import java.io.File;

/**
 * Navigation drawer adapter. mIcons is indexed by the same positions as mNavTitles, so it must be
 * at least as long.
 */
public class CustomDrawerAapter extends RecyclerView.Adapter<CustomDrawerAapter.ViewHolder> {



    /**
     * Header rows use holder id 0 and item rows use id 1. onBindViewHolder branches on Holderid,
     * not on the view type.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private String mNavTitles[];
    private int mIcons[];
    private Context context;


    //Constructor for the Adapter class that sets all the variables to the desired data values
    public CustomDrawerAapter(Context ctx, String Titles[], int Icons[]){
        mNavTitles = Titles;
        mIcons=Icons;
        this.context = ctx;


    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // For any view type other than TYPE_ITEM or TYPE_HEADER, the method returns null.
        ViewHolder vh = null;


        //Checking the ViewType and preparing viewholder according to the view

        if (viewType == TYPE_ITEM) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_list_item, parent, false);

            vh = new ViewHolder(v,viewType,context);


        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);

            vh = new ViewHolder(v,viewType,context);


        }

        return vh;

    }



    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        /*
            Checking the holder and view ID
        */

        if(holder.Holderid==TYPE_ITEM) {
            // Row 4 shows the login text until the user has registered
            if(position == 4) {
                // Preferences are read on every bind, so a registration change shows the next time
                // row 4 is bound.
                boolean registered = context.getSharedPreferences("BOOT_PREF", context.MODE_PRIVATE).getBoolean("registered", false);
                if (!registered) {
                    holder.textView.setText(context.getResources().getString(R.string.login_text));
                    // Both branches use the same icon; only the title changes for unregistered
                    // users.
                    holder.imageView.setImageResource(mIcons[position]);// Setting the Icon to respective ImageView
                }
                else{
                    holder.textView.setText(mNavTitles[position]);// Setting the title for this position
                    holder.imageView.setImageResource(mIcons[position]);// Setting the Icon to respective ImageView
                }
            }
            else {
                holder.textView.setText(mNavTitles[position]);// Setting the title for this position
                holder.imageView.setImageResource(mIcons[position]);// Setting the Icon to respective ImageView
            }

        }
        else {

            // The header shows the stored name and email only after registration. Before that it
            // shows the login prompt and an empty email.
            boolean registered = context.getSharedPreferences("BOOT_PREF", context.MODE_PRIVATE).getBoolean("registered", false);
            if(registered) {
                String name = context.getSharedPreferences("BOOT_PREF", context.MODE_PRIVATE).getString("name","");
                String email = context.getSharedPreferences("BOOT_PREF", context.MODE_PRIVATE).getString("email","");

                holder.Name.setText(name);
                holder.email.setText(email);

                // The profile picture is read from a fixed path on external storage. Without that
                // file the launcher icon is used.
                String path = Environment.getExternalStorageDirectory()+"/ICP/profile.jpg";
                File imgFile = new File(path);
                if(imgFile.exists()){
                    // decodeFile returns null for a file it cannot decode, which leaves the
                    // ImageView empty.
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    holder.profile.setImageBitmap(myBitmap);
                }
                else{
                    holder.profile.setImageResource(R.drawable.launcher_icon_red72); // Default profile image for the header view
                }
            }
            else{
                holder.Name.setText(context.getResources().getString(R.string.login_click));
                holder.email.setText("");
                holder.profile.setImageResource(R.drawable.launcher_icon_red72); // Default profile image for the header view
            }

        }

    }




    // This method returns the number of items present in the list
    @Override
    public int getItemCount() {
        // There is one row per title. The icon array must cover every index below this count.
        return mNavTitles.length;
    }



    // Every row uses the item view type
    @Override
    public int getItemViewType(int position) {
        // Every position reports TYPE_ITEM, so each holder created goes through the item branch
        // and gets Holderid 1.
        return TYPE_ITEM;
    }



    /**
     * The listener is static, so one listener is shared by every instance of this adapter. Setting
     * it on one instance replaces it for all.
     */
    static OnItemClickListener mItemClickListener;





    // Creating a ViewHolder which extends the RecyclerView View Holder
    // ViewHolder are used to to store the inflated views in order to recycle them

    public static class ViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener{

        int Holderid;

        TextView textView;
        ImageView imageView;
        ImageView profile;
        TextView Name;
        TextView email;




        public ViewHolder(View itemView, int ViewType, Context ctx) {
            super(itemView);


            Typeface tf = Typeface.createFromAsset(ctx.getAssets(), "font/RobotoSlab-Regular.ttf");
            if (ViewType == TYPE_ITEM) {

                textView = (TextView) itemView.findViewById(R.id.drawerItemName); // Title TextView of the drawer row
                textView.setTypeface(tf);
                imageView = (ImageView) itemView.findViewById(R.id.drawerImage);// Icon ImageView of the drawer row
                Holderid = TYPE_ITEM;
                // setting holder id as 1 as the object being populated are of type item row
            } else {
                Name = (TextView) itemView.findViewById(R.id.name); // Creating Text View object from header.xml for name
                Name.setTypeface(tf);
                // The email view is looked up by the Google Play services id. The header layout
                // must declare that id, or this returns null and setTypeface throws.
                email = (TextView) itemView.findViewById(com.google.android.gms.R.id.email); // Creating Text View object from header.xml for email
                email.setTypeface(tf);
                profile = (ImageView) itemView.findViewById(R.id.circleView);// Creating Image view object from header.xml for profile pic
                Holderid = TYPE_HEADER;                                                // setting holder id = 0 as the object being populated are of type header view
            }

            itemView.setOnClickListener(this);


        }

        @Override
        public void onClick(View view) {
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(view, getPosition());
            }
        }
    }


    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public void SetOnItemClickListener(final OnItemClickListener itemClickListener) {
        // This assigns the shared static field through the instance.
        this.mItemClickListener = itemClickListener;


    }

}
