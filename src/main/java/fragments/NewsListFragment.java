package fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pridanor.currentAffairs.R;

import java.net.ConnectException;
import java.util.ArrayList;

import objects.NewsList;
import objects.NewsListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.DividerItemDecoration;
import utilities.RestClient;
import utilities.Utils;

/**
 * Fragment that lists articles from one URL and loads further pages as the user scrolls to the
 * end. For a category (catPK set) it can also refetch by month and year. The host activity must
 * implement OnNewsListFragmentInteractionListener.
 */
public class NewsListFragment extends Fragment {
    // the fragment initialization parameters, set by newInstance()
    private static final String ARG_URL = "URL";
    /**
     * When catPK is absent, onActivityCreated hides the month/year bar and sets spinnerViewGone.
     */
    private static final String ARG_CATPK = "catPK";

    private String mURL;

    private OnNewsListFragmentInteractionListener mListener;
    private JSONArray list = null;
    private ArrayList<NewsList> newsList = null;
    private NewsListAdapter newsListAdapter = null;
    private RecyclerView listView = null;

    /**
     * Page index appended to every request URL. A month/year fetch resets it to 0, and it goes up
     * by one each time the end of the list is reached.
     */
    private Integer pageNumber = 0;
    private String catPK = null;
    public FetchData task;
    public FetchDataEndless taskEndless = null;
    public LinearLayoutManager layoutManager;
    public View v = null;
    public boolean spinnerViewGone = false;
    /**
     * Set to 1 by the first month/year fetch, so that later pages keep using the date-wise URL
     * instead of mURL.
     */
    public int dateWise = 0;
    public Button fetchData;
    public Spinner monthSpinner, yearSpinner;
    public String month, year;
    public int mThemeId = 0;
    public Context context;

    //elements at top
    public ProgressBar pb;
    public TextView noArticles;
    public ImageButton settings;
    public RelativeLayout relativeSpin;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param url URL.
     * @param catPK Category Primary Key
     * @return A new instance of fragment NewsListFragment.
     */
    public static NewsListFragment newInstance(String url, String catPK) {
        // Values go into the arguments Bundle so they survive the fragment being recreated through
        // the empty public constructor.
        NewsListFragment fragment = new NewsListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_CATPK, catPK);
        fragment.setArguments(args);
        return fragment;
    }

    public void showView() {
    }

    public void hideView() {
    }

    public NewsListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mURL and catPK both stay null.
        if (getArguments() != null) {
            mURL = getArguments().getString(ARG_URL);
            catPK = getArguments().getString(ARG_CATPK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Setting the preferences(light and dark theme)
        context = getActivity().getApplicationContext();
        // nightMode holds a style resource id that is compared against R.style ids below. When it
        // is unset it reads 0, which matches neither background branch; the spinners take the
        // light layouts then.
        SharedPreferences appPreferences = context.getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE);
        mThemeId = appPreferences.getInt("nightMode", 0);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.news_list_fragment, container, false);
        v = inflater.inflate(R.layout.footer_view, null);
        pb = (ProgressBar) rootView.findViewById(R.id.progress);
        pb.setVisibility(View.INVISIBLE);
        noArticles = (TextView) rootView.findViewById(R.id.emptyTextView);
        noArticles.setVisibility(View.INVISIBLE);
        listView = (RecyclerView) rootView.findViewById(R.id.newsList);
        relativeSpin = (RelativeLayout) rootView.findViewById(R.id.relativespin);
        if (mThemeId == R.style.AppTheme_Base)
            relativeSpin.setBackgroundColor(Color.WHITE);
        else if (mThemeId == R.style.AppTheme_Dark)
            relativeSpin.setBackgroundColor(Color.BLACK);
        fetchData = (Button) rootView.findViewById(R.id.date_button);
        monthSpinner = (Spinner) rootView.findViewById(R.id.month_spinner);
        yearSpinner = (Spinner) rootView.findViewById(R.id.year_spinner);


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        //Set the layout manager to handle the listView
        layoutManager = new LinearLayoutManager(getActivity());
        // layoutManager is kept in a field because the scroll listener reads it to detect the end
        // of the list.
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);
        listView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        // Initialising so never causes a null exception
        newsList = new ArrayList<NewsList>();

        // If the current fragment is not called for a subscribed category then hide the spinner
        if (catPK == null){
            relativeSpin.setVisibility(View.GONE);
            spinnerViewGone = true;
        }

        // Offline: only the message is shown. No request is made and no click listener is set on
        // the date button.
        if (!Utils.isOnline(context)) {
            noArticles.setText("Please turn on internet and try again");
            noArticles.setVisibility(View.VISIBLE);
            pb.setVisibility(View.INVISIBLE);
        } else {

            if (mThemeId != R.style.AppTheme_Dark) {
                ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(context, R.array.month, R.layout.my_spinner);
                monthAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
                monthSpinner.setAdapter(monthAdapter);
                ArrayAdapter<CharSequence> yearAdapter = ArrayAdapter.createFromResource(context, R.array.year, R.layout.my_spinner);
                yearAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
                yearSpinner.setAdapter(yearAdapter);
            } else if(mThemeId == R.style.AppTheme_Dark){
                ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(context, R.array.month, R.layout.my_spinner_dark);
                monthAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_dark);
                monthSpinner.setAdapter(monthAdapter);
                ArrayAdapter<CharSequence> yearAdapter = ArrayAdapter.createFromResource(context, R.array.year, R.layout.my_spinner_dark);
                yearAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_dark);
                yearSpinner.setAdapter(yearAdapter);

            }

            fetchData.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Spinner texts go straight into the URL path: date_wise_URL + catPK +
                    // "/month/" + month + "/year/" + year + "/page/0/".
                    month = monthSpinner.getSelectedItem().toString();
                    year = yearSpinner.getSelectedItem().toString();

                    listView.setVisibility(View.INVISIBLE);
                    noArticles.setVisibility(View.INVISIBLE);
                    pb.setVisibility(View.VISIBLE);

                    // Now do a network call to fetch the data for Pk category with month and year
                    pageNumber = 0;
                    task = new FetchData(getResources().getString(R.string.date_wise_URL) + catPK + "/month/" + month + "/year/" + year + "/page/" + pageNumber.toString() + "/");
                    Log.e("URL",getResources().getString(R.string.date_wise_URL) + catPK + "/month/" + month + "/year/" + year + "/page/" + pageNumber.toString() + "/");
                    // Set before the request so the scroll listener builds date-wise URLs for the
                    // following pages.
                    dateWise = 1;
                    task.execute();
                }
            });

            // First load, requesting mURL + "/page/0/".
            task = new FetchData(mURL + "/page/" + pageNumber.toString() + "/");
            Log.e("URL", mURL+"/page/"+pageNumber.toString()+"/");
            // Calling the AsyncTask to fetch data from the server
            task.execute();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here, with a message naming the
        // context.
        try {
            mListener = (OnNewsListFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity once detached.
        mListener = null;
    }

    /**
     * Refilled on every item click with up to 10 pks around the clicked item. The same list object
     * is handed to the listener each time.
     */
    public ArrayList<String> pkArray = new ArrayList<String>();
    /**
     * Loads one page and replaces the whole list. On success it installs a new adapter plus click
     * and scroll listeners. A null result means a cancelled, failed or non-JSON response; an empty
     * list means no articles.
     */
    private class FetchData extends AsyncTask<String, Integer, ArrayList<NewsList>> {

        String URL;
        public FetchData (String setURL){
            URL = setURL;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
        }

        protected ArrayList<NewsList> doInBackground(String... params) {
            //Creating a client object passing URL
            RestClient client = new RestClient(URL, context);
            publishProgress(0);
            try {
                //Executing the client object, this call blocks until the data is fetched from server
                client.Execute(RestClient.RequestMethod.GET);
            } catch (ConnectException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            //If the task is cancelled before the data is fetched or parsed then return null leading to error display on UI
            ArrayList<NewsList> nList = null;

            if (isCancelled()) {
                publishProgress(1);
                return nList;
            }

            String res = client.getResponse();

            // A non-JSON response returns null, which onPostExecute shows as a network error.
            if (!Utils.isJson(res)) {
                return null;
            }

            // A response that is not an array leaves list null, not the previous page.
            list = null;
            try {

                //Parsing the String Response to JSONArray format (list)
                list = new JSONArray(res);

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            if (list == null)
                return nList;
            else
                nList = new ArrayList<NewsList>();

            // An empty array gives an empty but non-null list, shown as "Nothing to see here".
            if (list.length() != 0) {
                try {
                    //For each JSONObject generating corresponding object and adding it to the Adapter used for listView
                    for (int i = 0; i < list.length(); i++) {

                        //Accessing the json object at index i
                        JSONObject l = list.getJSONObject(i);
                        //Storing the values of corresponding fields in local variables and adding the object to an array
                        Integer pk = l.getInt("pk");
                        // Each element is expected as {"pk": int, "fields": {"title", "summary",
                        // "datetime"}}. A malformed element ends the loop, and the items parsed
                        // before it are kept.
                        l = l.getJSONObject("fields");
                        String heading = l.getString("title");
                        String summary = l.getString("summary");
                        String date = l.getString("datetime");

                        // Keeps the first 10 characters, e.g. a 19-character timestamp is cut to
                        // its leading 10. Shorter strings stay as they are.
                        if(date.length() > 10)
                            date = date.substring(0, 10);
                        nList.add(new NewsList(pk, heading, summary, date));
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
            //objects added to newsList array
            return nList;
        }

        @SuppressLint("NewApi")
        protected void onPostExecute(ArrayList<NewsList> nList) {
            // Cleared and replaced on the UI thread. The adapter and click handler read this list,
            // and FetchDataEndless appends to it.
            if (newsList != null)
                newsList.clear();
            newsList = nList;
            if (newsList == null) {
                noArticles.setVisibility(View.VISIBLE);
                noArticles.setText("Network Error, Could not Fetch the data");
                pb.setVisibility(View.INVISIBLE);

            } else {
                if (newsList.size() == 0) {
                    noArticles.setVisibility(View.VISIBLE);
                    noArticles.setText("Nothing to see here");
                    pb.setVisibility(View.INVISIBLE);

                } else {
                    pb.setVisibility(View.INVISIBLE);
                    // Set a new adapter with parsed list objects
                    newsListAdapter = new NewsListAdapter(newsList, context);
                    listView.setAdapter(newsListAdapter);
                    listView.setVisibility(View.VISIBLE);
                    noArticles.setVisibility(View.INVISIBLE);


                    // An item click corresponds to loading another fragment to show news details
                    newsListAdapter.SetOnItemClickListener(new NewsListAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View itemClicked, int position) {

                            //call a method that calls the main activity to open the corresponding article
                            itemClicked.getFocusables(position);
                            itemClicked.setSelected(true);
                            int posn = position;
                            // Builds a window of up to 10 pks around the click, with posn as the
                            // clicked item's index inside it. With 30 items: click 2 gives 0..10
                            // and posn 2; click 27 gives 20..30 and posn 7; click 15 gives 11..21
                            // and posn 4.
                            if (position-5 < 0){
                                startIndex = 0;
                                if(newsList.size() >= 10)
                                    endIndex = 10;
                                else
                                    endIndex = newsList.size();
                            }
                            else if (position+6 > newsList.size()){
                                endIndex = newsList.size();
                                if(newsList.size()-10 < 0){
                                    startIndex = 0;
                                }
                                else
                                    startIndex = newsList.size()-10;
                                posn = position-startIndex;
                            }
                            else{
                                endIndex = position+6;
                                if (position-5 < 0)
                                    startIndex = 0;
                                else
                                    startIndex = position-4;
                                posn = position-startIndex;
                            }

                            pkArray.clear();
                            // The size check keeps the loop inside the list even when endIndex
                            // exceeds it.
                            for(int index = startIndex; index < endIndex && index < newsList.size(); index++) {
                                int pk = newsList.get(index).getPk();
                                pkArray.add(Integer.toString(pk));
                            }

                            NewsList list = newsList.get(position);
                            Integer pk = list.getPk();

                            // The last argument is passed as theme, always 0 here.
                            mListener.onListItemClick(catPK,pk.toString(), pkArray, posn, 0);
                        }
                    });

                    listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                        // Pixels of scroll in one direction needed before the host's controls are
                        // toggled.
                        private static final int HIDE_THRESHOLD = 20;
                        private int scrolledDistance = 0;
                        private boolean controlsVisible = true;

                        @Override
                        public void onScrolled(RecyclerView rv, int dx, int dy) {
                            super.onScrolled(rv, dx, dy);


                            // Toggling happens on the callback after the distance passes 20, and
                            // each toggle resets the count.
                            if (scrolledDistance > HIDE_THRESHOLD && controlsVisible) {
                                mListener.hideView();
                                controlsVisible = false;
                                scrolledDistance = 0;
                                if(!spinnerViewGone)
                                hideView();
                            } else if (scrolledDistance < -HIDE_THRESHOLD && !controlsVisible) {
                                mListener.showView();
                                controlsVisible = true;
                                scrolledDistance = 0;
                                if(!spinnerViewGone)
                                showView();
                            }

                            // Only movement that would cause the next toggle is counted. While
                            // visible, dy of 8, 8, 8 reaches 24 and hides the controls on the next
                            // callback.
                            if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0)) {
                                scrolledDistance += dy;
                            }
                        }

                        @Override
                        public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);

                            // The end of the list is checked only when scrolling stops, so one
                            // scroll asks for at most one page.
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                                int visibleItemCount = layoutManager.getChildCount();
                                int totalItemCount = layoutManager.getItemCount();
                                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                                // Fires within 2 items of the end. With 20 items, first visible 12
                                // and 6 visible: 18 >= 18, so the next page loads.
                                if (visibleItemCount + pastVisibleItems >= totalItemCount - 2) {
                                    Log.v("SCROLL", "Reached 18");
                                    // Incremented before the URL is built, so the first endless
                                    // request is for page 1.
                                    pageNumber++;


                                    newsListAdapter.onCreateViewHolder(recyclerView, 1661);
                                    if(dateWise == 1){
                                        // Uses the month and year from the last press of the date
                                        // button.
                                        String url = getResources().getString(R.string.date_wise_URL) + catPK + "/month/" + month + "/year/" + year + "/page/" + pageNumber.toString() + "/";
                                        Log.e("endless",url);
                                        taskEndless = new FetchDataEndless(url);
                                        // The footer shows while the request runs. Every outcome
                                        // of FetchDataEndless hides it again.
                                        newsListAdapter.enableFooter(true);
                                        newsListAdapter.notifyDataSetChanged();
                                    }
                                    else {
                                        taskEndless = new FetchDataEndless(mURL + "/page/" + pageNumber.toString() + "/");
                                        Log.e("endless",mURL + "/page/" + pageNumber.toString() + "/");
                                        newsListAdapter.enableFooter(true);
                                        newsListAdapter.notifyDataSetChanged();
                                    }

                                    taskEndless.execute();

                                }
                            }
                        }
                    });
                }

            }
        }
    }

    public int startIndex = 0, endIndex=0;

    /**
     * Scales by densityDpi / 160, e.g. 10 dp at 480 dpi gives 30 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Fetches the next page and appends it to newsList. The existing adapter is notified rather
     * than replaced. A null or non-JSON response only hides the footer and the progress bar.
     */
    private class FetchDataEndless extends AsyncTask<String, Void, String> {

        String URL;
        public FetchDataEndless (String setURL) { URL = setURL; }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... params) {
            //Creating a client object passing URL
            RestClient client ;
            client = new RestClient(URL, context);

            publishProgress();
            try {
                //Executing the client object
                client.Execute(RestClient.RequestMethod.GET);

            } catch (ConnectException e) {


            } catch (Exception e) {
                e.printStackTrace();
            }
            // A cancelled task returns null, which onPostExecute handles like a non-JSON response.
            if (isCancelled())
                return null;
            return client.getResponse();
        }

        protected void onPostExecute(String res) {

            if (!Utils.isJson(res)) {
                pb.setVisibility(View.INVISIBLE);
                newsListAdapter.enableFooter(false);
            } else {
                list = null;
                try {
                    //Parsing the String Response to JSONArray format (list)
                    list = new JSONArray(res);

                } catch (JSONException e1) {

                    e1.printStackTrace();
                }
                if (list == null) {
                    pb.setVisibility(View.INVISIBLE);
                    newsListAdapter.enableFooter(false);

                } else {
                    // An empty page leaves the list unchanged and hides the footer.
                    if (list.length() == 0)
                        newsListAdapter.enableFooter(false);
                    else {
                        try {
                            //For each JSONObject adding the corresponding article to the list

                            for (int i = 0; i < list.length(); i++) {

                                //Accessing the json object at index i
                                JSONObject l = list.getJSONObject(i);
                                //Storing the values of corresponding fields in local variables and adding the object to an array
                                Integer pk = l.getInt("pk");
                                // Same element shape as in FetchData.
                                l = l.getJSONObject("fields");
                                String heading = l.getString("title");
                                String summary = l.getString("summary");
                                String date = l.getString("datetime");

                                if (date.length() > 10)
                                    date = date.substring(0, 10);

                                newsList.add(new NewsList(pk, heading, summary, date));
                            }
                        } catch (JSONException e) {
                            // On a parse error, items added before the bad element stay and are
                            // still shown below.
                            Log.e("jsonFile", "error while parsing json");

                        }

                        newsListAdapter.notifyDataSetChanged();
                        newsListAdapter.enableFooter(false);
                    }
                }
            }
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnNewsListFragmentInteractionListener {
        /**
         * posn is the clicked item's index within pkArray.
         */
        void onListItemClick(String catPK, String pk, ArrayList<String> pkArray, int posn, int theme);
        void hideView();
        void showView();

    }

}
