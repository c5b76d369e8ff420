/*
 * Shows one saved article, read from the database by primary key, as a styled HTML page in a
 * WebView. newInstance puts the key in the arguments. onCreate reads the key and gets the
 * DatabaseHelper instance, and onCreateView finds the WebView and progress bar. onActivityCreated
 * then reads the title, content and date, builds a light or dark page from the "nightMode"
 * preference, and applies the stored text zoom. onAttach registers the fragment as the host
 * activity's badaChotaListener, so badaChotaKaro can later change the zoom and save it.
 */
package fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.pridanor.currentAffairs.R;
import com.pridanor.currentAffairs.SavedArticleDisplayActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import utilities.BadaChotaInterface;
import utilities.DatabaseHelper;

public class SavedArticleFragment extends Fragment implements BadaChotaInterface{

    public static final String EXTRA_PKEY = "EXTRA_PKEY";

    private OnSavedFragmentInteractionListener mListener;
    public DatabaseHelper mDbHelper;
    public int pk_value;
    public String content;
    public String heading;
    public String dateTime;
    public String summary;
    public Integer pk;
    public WebView contentText = null;
    public ProgressBar pb = null;
    public Context context = null;
    public int mThemeId = 0;

    public SavedArticleFragment() {
        // Required empty public constructor
    }

    /**
     * The key travels in the arguments Bundle, which the framework restores when it recreates the
     * fragment, so onCreate can read it back.
     */
    public static SavedArticleFragment newInstance(int pKey) {
        SavedArticleFragment f = new SavedArticleFragment();
        Bundle bdl = new Bundle(1);
        bdl.putInt(EXTRA_PKEY, pKey);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pk_value = getArguments().getInt(EXTRA_PKEY);
            // Uses the application context, so the helper and preferences obtained from it do not
            // keep a reference to the activity.
            context = getActivity().getApplicationContext();
        }
        mDbHelper = DatabaseHelper.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.saved_article_fragment, container, false);
        contentText = (WebView) view.findViewById(R.id.content);
        pb = (ProgressBar) view.findViewById(R.id.progress);
        return view;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads the row for pk_value by column name; getColumnIndexOrThrow throws
        // IllegalArgumentException if "title", "content" or "date" is missing.
        Cursor c = mDbHelper.getEntry(pk_value);
        heading = c.getString(c.getColumnIndexOrThrow("title"));
        content = c.getString(c.getColumnIndexOrThrow("content"));
        // Removes the inline font-family declaration so the Roboto Slab face declared in the page
        // head applies to the body text.
        content = content.replace("font-family:arial,helvetica,sans-serif;", "");
        dateTime = c.getString(c.getColumnIndexOrThrow("date"));
        c.close();
        // Keeps only the first ten characters, the yyyy-MM-dd part of a stored timestamp, so it
        // matches the pattern parsed below; shorter strings pass through unchanged.
        if(dateTime.length()>10){
            dateTime=dateTime.substring(0,10);
        }
        String dtStart = dateTime;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = format.parse(dtStart);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Renders the parsed day as the full weekday name, abbreviated month, two-digit day and
        // year for the line under the heading.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMM dd, yyyy");
        String formattedDate = dateFormat.format(date);

        SharedPreferences sharedPref = context.getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE);
        // The preference holds a style resource id; the default 0 never equals AppTheme_Base, so
        // with no saved value the dark branch below is taken.
        mThemeId = sharedPref.getInt("nightMode",0);
        String htmlData;
        if(mThemeId==R.style.AppTheme_Base){
            // Light theme turns inline white text black so it stays readable on the white
            // background set below.
            content = content.replace("color:#FFFFFF;", "color:#000000;");
            String head="<head><style>@font-face {font-family: 'roboto';src: url('file:///android_asset/font/RobotoSlab-Regular.ttf');}body {font-family:'roboto';}</style></head>";
            htmlData="<html>"+head+"<body style=\"font-family:roboto;margin:0.5em 0.5em 0.5em 0.5em;\"><h4 align=\"center\">"+heading+"</h4> <hr style=\"width:100px; align:center;\"><p style=\"font-size:12px;color:#333333;text-align:center;\">"+formattedDate+"</p><div style=\"line-height:1.5;\">"+content+"</div></body></html>";
            contentText.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        else {
            // Dark theme does the reverse and wraps the content in a white-text div, so text with
            // no inline color is also white on black.
            content= content.replace("color:#000000;", "color:#FFFFFF;");
            content="<div style=\"color:#FFFFFF;\">"+content;
            String head="<head><style>@font-face {font-family: 'roboto';src: url('file:///android_asset/font/RobotoSlab-Regular.ttf');}body {font-family:'roboto';}</style></head>";
            htmlData = "<html>"+head+"<body style=\"font-family: roboto;margin:0.5em 0.5em 0.5em 0.5em;\"><h4 style=\"color:#FFFFFF;text-align:center;\">" + heading + "</h4> <hr style=\"width:100px; align:center;\"><p style=\"font-size:12px;color:#FFFFFF;text-align:center;\">" + formattedDate + "</p><div style=\"line-height:1.5;\">" + content + "</div></body></html>";
            contentText.setBackgroundColor(Color.parseColor("#000000"));
        }

        contentText.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
        WebSettings webSettings = contentText.getSettings();

        // Above API 14, "textSize" is a text zoom percentage, defaulting to 120; older versions
        // get the fixed LARGEST size instead.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            sharedPref = context.getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE);
            int textSize = sharedPref.getInt("textSize", 120);
            webSettings.setTextZoom(textSize);
        }
        else{
            webSettings.setTextSize(WebSettings.TextSize.LARGEST);
        }

        // Pinch zoom and the built-in controls scale the whole page, separately from the text zoom
        // set above.
        contentText.getSettings().setSupportZoom(true);
        contentText.getSettings().setBuiltInZoomControls(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Both casts sit in the try, so a host that is not a listener, or not a
            // SavedArticleDisplayActivity, fails with the rethrown message.
            mListener = (OnSavedFragmentInteractionListener) context;
            ((SavedArticleDisplayActivity)context).badaChotaListener = this;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +" must implement OnSavedFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnSavedFragmentInteractionListener {
        public void showView();
        public void hideView();
    }

    /**
     * Saves value as the text zoom percentage with commit(), so the next onActivityCreated reads
     * it back, and applies it at once; contentText must already be set by onCreateView.
     */
    @Override
    public void badaChotaKaro(int value) {
        WebSettings webSettings = contentText.getSettings();
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            SharedPreferences.Editor editor = context.getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE).edit();
            editor.putInt("textSize",value).commit();
            webSettings.setTextZoom(value);
        }
        else{
            webSettings.setTextSize(WebSettings.TextSize.LARGEST);
        }


    }
}
