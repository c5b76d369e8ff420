/*
 * Loads one article by its id from the server, renders it as HTML in a WebView and lets the user
 * reload it by swiping down. The article id and a category id arrive as arguments from
 * newInstance. onActivityCreated starts the first FetchData, and the refresh listener starts a new
 * one on each swipe. FetchData downloads JSON in the background, then on the UI thread copies the
 * article fields into members and builds a page styled for the light or dark theme saved in
 * BOOT_PREF, applying the saved text zoom. The host must be a NewsDisplayActivity implementing
 * OnFragmentInteractionListener; it is given the article id when the page becomes visible and can
 * change the text zoom through badaChotaKaro.
 */
package fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridanor.currentAffairs.NewsDisplayActivity;
import com.pridanor.currentAffairs.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.BadaChotaInterface;
import utilities.RestClient;
import utilities.Utils;

/**
 * Implementing BadaChotaInterface lets the host activity push text zoom changes to this fragment
 * through badaChotaKaro.
 */
public  class ArticleFragment extends Fragment implements BadaChotaInterface{

    private static final String EXTRA_PKEY = "EXTRA_PKEY";
    /**
     * Overwritten in onPostExecute from "nightMode" with default 0; only R.style.AppTheme_Base
     * gives the light page, so any other value, including 0 when nothing is stored, gives the dark
     * page.
     */
    private int mThemeId = 0;
    /**
     * Filled by onPostExecute from the article JSON and null until a fetch succeeds.
     */
    public String summary, heading, content, dateTime;
    private String slug;
    /**
     * Cleared and refilled on each successful parse, so a refresh does not add duplicate tags.
     */
    public List<String> tags = new ArrayList<String>();
    /**
     * Starts as the id from the arguments and is replaced by the server's "id" after a parse; it
     * goes through Integer.parseInt, so a null or non-numeric value throws NumberFormatException.
     */
    public String pk_value = null;
    private String catPK;
    private WebView contentText;
    private TextView emptyTV;
    private Integer pk;
    private ProgressBar progress;
    /**
     * Only the latest task is held; each refresh replaces it.
     */
    private FetchData task;
    private OnFragmentInteractionListener mListener;
    private Context context;
    private JSONObject article = null;

    private SwipeRefreshLayout mSwipeRefreshLayout = null;


    /**
     * Stores the article id under EXTRA_PKEY and the category id under "catPK" in the arguments
     * Bundle.
     */
    public static ArticleFragment newInstance(String pkey, String catPK) {
        ArticleFragment f = new ArticleFragment();
        Bundle bdl = new Bundle(1);
        bdl.putString(EXTRA_PKEY, pkey);
        bdl.putString("catPK", catPK);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pk_value = getArguments().getString(EXTRA_PKEY);
            catPK = getArguments().getString("catPK");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.article_fragment,container,false);
        contentText = (WebView) view.findViewById(R.id.content);
        // The WebView and the empty-state text stay hidden until a fetch finishes; FetchData
        // switches between them and the progress bar.
        contentText.setVisibility(View.INVISIBLE);
        progress = (ProgressBar)view.findViewById(R.id.progress);
        emptyTV = (TextView)view.findViewById(R.id.emptyTextView);
        emptyTV.setVisibility(View.INVISIBLE);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);




        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity().getApplicationContext();
        // onAttach runs before this method, so mListener is already set when the visible page is
        // reported here.
        if(getUserVisibleHint())
            mListener.HaiKiNahiDatabaseMein(Integer.parseInt(pk_value));
        // The request URL is built by appending the article id; the first fetch starts as soon as
        // the activity exists.
        task = new FetchData("http://news-api.example/api/posts/"+pk_value+"/?format=json");
        task.execute();
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new FetchData is made on each swipe because an AsyncTask instance can only be
                // executed once.
                task = new FetchData("http://news-api.example/api/posts/"+pk_value+"/?format=json");
                task.execute();
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The pager hints its first page before the page is attached; onActivityCreated reports it then.
        if(isVisibleToUser && mListener != null){
            mListener.HaiKiNahiDatabaseMein(Integer.parseInt(pk_value));
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must pass two casts: the listener interface and NewsDisplayActivity. A
            // failure of either is rethrown with the listener message.
            mListener = (OnFragmentInteractionListener) context;
            ((NewsDisplayActivity) context).badaChotaListener = this;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void badaChotaKaro(int value) {
        // value is a text zoom percentage; on API levels above ICE_CREAM_SANDWICH it is applied
        // and saved as "textSize", so 150 zooms the text to 150% and later loads reuse it. Older
        // versions ignore value and use LARGEST. It needs contentText and context, so it only
        // works after onCreateView and onActivityCreated.
        WebSettings webSettings = contentText.getSettings();
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            context.getSharedPreferences("BOOT_PREF",Context.MODE_PRIVATE).edit().putInt("textSize",value).commit();
            webSettings.setTextZoom(value);
        }else {
            webSettings.setTextSize(WebSettings.TextSize.LARGEST);
        }
    }

    public interface OnFragmentInteractionListener {
        void HaiKiNahiDatabaseMein(int pk);
        void showView();
        void hideView();
    }

    private class FetchData extends AsyncTask<String, Integer, String>
    {

        /**
         * The full URL is given by the caller; the execute parameters are ignored.
         */
        String URL;
        public FetchData(String url){URL = url;}

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The swipe spinner is stopped because the centred progress bar shows the load from
            // here on.
            if(mSwipeRefreshLayout.isRefreshing()){
                mSwipeRefreshLayout.setRefreshing(false);
            }
            progress.setVisibility(View.VISIBLE);
            contentText.setVisibility(View.GONE);
            emptyTV.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... params)
        {

            RestClient client = new RestClient(URL,context);
            publishProgress(0);

            try
            {
                client.Execute(RestClient.RequestMethod.GET);
            }

            catch (Exception e)
            {
                e.printStackTrace();
            }
            String response;
            // A cancelled task returns null, which is shown as a network problem.
            if(isCancelled()){
                publishProgress(1);
                response = null;
            }else {
                response = client.getResponse();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response)
        {
            // compareToIgnoreCase("") is 0 only for the empty string, so both null and empty
            // responses fall to the network-problem branch at the end.
            if(response!= null && response.compareToIgnoreCase("")!=0)
            {
                // A non-empty body that Utils.isJson rejects is shown as "Could not fetch data!"
                // without trying to parse it.
                if(!Utils.isJson(response)){
                    emptyTV.setText("Could not fetch data!");
                    emptyTV.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                }else {
                    // Reset first, so a failed parse leaves null and not the previous article.
                    article = null;
                    try {
                        article = new JSONObject(response);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    if (article == null) {
                        emptyTV.setText("Oops!! There is some network problem. Please try again in some time");
                        emptyTV.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.INVISIBLE);
                    } else {
                        content = null;
                        // Any missing key throws JSONException and skips the rest of this block;
                        // the lines after the catch still show the WebView with whatever it last
                        // loaded.
                        try {
                            pk = article.getInt("id");
                            // The id is taken from the server's response, so later refreshes and
                            // visibility reports use that value.
                            pk_value = Integer.toString(pk);
                            heading = article.getString("title");
                            content = article.getString("content");
                            summary = article.getString("summary");
                            dateTime = article.getString("datetime");
                            slug = article.getString("slug");
                            // Removes this inline font declaration so that the roboto font set in
                            // the page head is used for the body text.
                            content = content.replace("font-family:arial,helvetica,sans-serif;", "");
                            // Each entry of "topic" is an object, and only its "title" is
                            // collected.
                            JSONArray tagArray = article.getJSONArray("topic");
                            tags.clear();
                            for (int i = 0; i < tagArray.length(); i++) {
                                JSONObject jobj = tagArray.getJSONObject(i);
                                String tag = jobj.getString("title");
                                tags.add(tag);
                            }

                            progress.setVisibility(View.INVISIBLE);
                            contentText.setVisibility(View.VISIBLE);



                            String dtStart = dateTime;
                            // The 'T' and 'Z' are matched as literal text, so the time is parsed
                            // in the device's default time zone without any UTC conversion.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                            Date date = null;
                            try {
                                date = format.parse(dtStart);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Produces the full weekday name, short month, two-digit day and
                            // four-digit year, in the device's default locale.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMM dd, yyyy");
                            // A datetime in another form is shown as the server sent it.
                            String formattedDate = date == null ? dateTime : dateFormat.format(date);

                            String htmlData;

                            // Unlike the comment form, the default here is 0, which gives the dark
                            // page when no theme was saved.
                            mThemeId = (context.getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE).getInt("nightMode", 0));
                            if (mThemeId == R.style.AppTheme_Base) {
                                String head = "<head><style>@font-face {" +
                                        "font-family: 'roboto';" +
                                        "src: url('file:///android_asset/font/RobotoSlab-Regular.ttf');" +
                                        "}body {" +
                                        "font-family:'roboto';" +
                                        "}</style></head>";
                                htmlData = "<html>" + head + "<body style=\"font-family:roboto;margin:0.5em 0.5em 0.5em 0.5em;\">" + "<h4 align=\"center\">" + heading + "</h4> <hr style=\"width:100px; align:center;\">" + "<p style=\"font-size:12px;color:#333333;text-align:center;\">"
                                        + formattedDate + "</p><div style=\"line-height:1.5;\">" + content + "</div></body></html>";
                                contentText.setBackgroundColor(Color.parseColor("#FFFFFF"));

                            } else {
                                // Only the exact inline rule "color:#000000;" is turned white;
                                // other dark colours in the content stay as sent.
                                content = content.replace("color:#000000;", "color:#FFFFFF;");
                                content = "<div style=\"color:#FFFFFF;\">" + content;
                                String head = "<head><style>@font-face {" +
                                        "font-family: 'roboto';" +
                                        "src: url('file:///android_asset/font/RobotoSlab-Regular.ttf');" +
                                        "}body {" +
                                        "font-family:'roboto';" +
                                        "}</style></head>";
                                htmlData = "<html>" + head + "<body style=\"font-family: roboto;margin:0.5em 0.5em 0.5em 0.5em;\">" + "<h4 style=\"color:#FFFFFF; align:center;\">"+ heading + "</h4> <hr style=\"width:100px; align:center;\">" + "<p style=\"font-size:12px;color:#FFFFFF;text-align:center;\">"
                                        + formattedDate + "</p><div style=\"line-height:1.5;\">" + content + "</div></body></html>";
                                contentText.setBackgroundColor(Color.parseColor("#000000"));
                            }

                            WebSettings webSettings = contentText.getSettings();
                            contentText.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
                            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                                // 120 is used until the user picks a size; badaChotaKaro writes
                                // this same key.
                                int textSize = context.getSharedPreferences("BOOT_PREF",Context.MODE_PRIVATE).getInt("textSize",120);
                                webSettings.setTextZoom(textSize);
                            }else {
                                webSettings.setTextSize(WebSettings.TextSize.LARGEST);
                            }
                            contentText.getSettings().setSupportZoom(true);
                            contentText.getSettings().setBuiltInZoomControls(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after both a complete parse and a JSONException, so the loading
                        // state always ends here.
                        progress.setVisibility(View.GONE);
                        contentText.setVisibility(View.VISIBLE);
                        emptyTV.setVisibility(View.GONE);
                    }
                }
            }
            else
            {
                // Reached for a null or empty response, including a cancelled or failed request.
                emptyTV.setText("Oops!! There is some network problem. Please try again in some time");
                emptyTV.setVisibility(View.VISIBLE);
                progress.setVisibility(View.INVISIBLE);
            }
        }

    }
}
