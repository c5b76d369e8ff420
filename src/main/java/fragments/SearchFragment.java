package fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridanor.currentAffairs.NewsDisplayActivity;
import com.pridanor.currentAffairs.R;
import com.pridanor.currentAffairs.SavedArticleDisplayActivity;

import java.net.ConnectException;
import java.util.ArrayList;

import objects.NewsList;
import objects.NewsListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.DatabaseHelper;
import utilities.DividerItemDecoration;
import utilities.RestClient;
import utilities.Utils;

/**
 * A simple {@link Fragment} subclass for searching articles, either in the
 * local database or online.
 * Use the {@link SearchFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SearchFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the search mode and onCreate reads it back.
     */
    private static final String ARG_SAVED_FLAG = "searchFlag";

    /**
     * Search mode: 1 searches saved articles by title through mDbHelper, and any other value
     * searches online through the search_URL endpoint. It stays 0 when no arguments were set, so a
     * plain constructor call gives online search.
     */
    private int searchFlag;
    /**
     * Current query in Uri-encoded form. It is rebuilt on every keystroke, editor action or button
     * press, and the endless-scroll listener reuses it to build the next page's URL.
     */
    private String searchString;

    /**
     * Last JSON array parsed from a server response, shared by FetchData and FetchDataEndless and
     * reset to null before each parse.
     */
    private JSONArray list = null;
    private ArrayList<NewsList> newsList = null;
    private NewsListAdapter newsListAdapter = null;
    private RecyclerView listView = null;

    public EditText searchBox;
    public ImageButton search;
    public ImageButton settings;
    public TextView noArticles;
    public ProgressBar pb;
    /**
     * Primary keys of the local search results in display order. A click passes the whole array
     * plus the clicked position to SavedArticleDisplayActivity, so it must be rebuilt whenever
     * newsList is replaced.
     */
    public int[] ids;
    public Context context;
    public int mThemeId;
    public DatabaseHelper mDbHelper;
    public RelativeLayout relativeSearch;
    public View v = null;
    public FetchData task = null;

    public FetchDataEndless taskEndless = null;
    public LinearLayoutManager layoutManager;
    /**
     * Primary keys, as strings, of the window of up to ten online results around a clicked row;
     * cleared and refilled on each click.
     */
    public ArrayList<String> pkArray = new ArrayList<String>();
    /**
     * Bounds of that window: startIndex inclusive, endIndex exclusive, both indexes into newsList.
     */
    public int startIndex = 0, endIndex = 0;

    /**
     * Online result page. Every new search resets it to 0, and each time the list is scrolled near
     * its end it goes up by one before the next page is requested.
     */
    private Integer pageNumber = 0;

    private OnFragmentInteractionListener mListener;

    public SearchFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param searchFlag Parameter 1.
     * @return A new instance of fragment SearchFragment.
     */
    public static SearchFragment newInstance(int searchFlag) {
        // Passing the mode through fragment arguments rather than a field lets the framework
        // restore it when it recreates the fragment.
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SAVED_FLAG, searchFlag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the fragment was built without newInstance, and searchFlag
        // then keeps its default of 0.
        if (getArguments() != null) {
            searchFlag = getArguments().getInt(ARG_SAVED_FLAG);
            Log.e("SEARCH", "Flag is " + searchFlag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.search_fragment, container, false);

        relativeSearch = (RelativeLayout) view.findViewById(R.id.relativeSearch);
        pb = (ProgressBar) view.findViewById(R.id.progress);
        // The spinner and the empty-state text stay hidden until a search actually runs.
        pb.setVisibility(View.INVISIBLE);
        noArticles = (TextView) view.findViewById(R.id.emptyTextView);
        noArticles.setVisibility(View.INVISIBLE);
        listView = (RecyclerView) view.findViewById(R.id.newsList);
        search = (ImageButton) view.findViewById(R.id.search_button1);
        search.setBackgroundResource(R.drawable.white_button);
        searchBox = (EditText) view.findViewById(R.id.searchText);
        v = inflater.inflate(R.layout.footer_view, null);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // The application context is used for preferences, the database helper, toasts and
        // adapters. onCreateView has already run by this point, so all the view fields are set.
        context = getActivity().getApplicationContext();

        // The saved theme id falls back to the current mThemeId, which is 0 on first use. Only an
        // exact match with the dark theme switches to a black background and white text.
        SharedPreferences sp = context.getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE);
        mThemeId = sp.getInt("nightMode",mThemeId);
        if(mThemeId == R.style.AppTheme_Dark){
            relativeSearch.setBackgroundColor(Color.BLACK);
            searchBox.setTextColor(Color.WHITE);
        }

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);
        listView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        // One helper from getInstance serves every local title search made by the listeners below.
        mDbHelper = DatabaseHelper.getInstance(context);

        // Online mode with no connection shows a message and registers no listeners, so typing or
        // pressing search does nothing until the fragment is created again. Local mode never
        // checks the connection.
        if ((searchFlag == 0) && !Utils.isOnline(context)) {
            noArticles.setText("Please turn on internet and try again");
            noArticles.setVisibility(View.VISIBLE);
            pb.setVisibility(View.INVISIBLE);
        } else {
            // Created only on this branch. Both AsyncTasks and the local searches rely on newsList
            // being non-null, and they can only start from listeners registered here.
            newsList = new ArrayList<NewsList>();

            // Keyboard "search" action. Same flow as the search button, except that it reports
            // whether it handled the action.
            searchBox.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Other editor actions, such as Done or Next, are not handled here and fall
                    // through to default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        searchString = searchBox.getText().toString();
                        pageNumber = 0;
                        // An empty box only shows a toast and starts nothing. handled stays false,
                        // so the keyboard is not dismissed either.
                        if (searchString.length() == 0) {
                            Toast.makeText(context, "please enter some string to search", Toast.LENGTH_LONG).show();
                        } else {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                            }
                            // Encoding lets the text sit inside the URL path of the online
                            // request. The local branch decodes it again, so the database sees the
                            // raw text.
                            searchString = Uri.encode(searchString, "utf-8");

                            if (searchFlag == 1) {
                                newsList.clear();
                                // The field is replaced by the list the helper returns, so the
                                // clear above only empties the previous results object.
                                newsList = mDbHelper.searchArticlesTitle(Uri.decode(searchString));
                                if (newsList.size() == 0) {
                                    listView.setVisibility(View.INVISIBLE);
                                    noArticles.setVisibility(View.VISIBLE);
                                    noArticles.setText("Nothing to see here");
                                } else {
                                    // A later search that finds articles shows the list again.
                                    listView.setVisibility(View.VISIBLE);
                                    noArticles.setVisibility(View.INVISIBLE);
                                }

                                // Rebuilt from the new results so that a click opens the article
                                // at the same index that was tapped.
                                ids = new int[newsList.size()];

                                for (int i = 0; i < newsList.size(); i++) {
                                    ids[i] = newsList.get(i).getPk();
                                }
                                newsListAdapter = new NewsListAdapter(newsList, context);
                                listView.setAdapter(newsListAdapter);

                                // The listener reads the ids field when it fires, not when it is
                                // created, so it always uses the array from the latest search.
                                newsListAdapter.SetOnItemClickListener(new NewsListAdapter.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
                                        Bundle dataBundle = new Bundle();
                                        dataBundle.putString("title", "CSG");
                                        dataBundle.putIntArray("ID", ids);
                                        dataBundle.putInt("position", position);

                                        Intent myIntent = new Intent(getActivity(), SavedArticleDisplayActivity.class);
                                        myIntent.putExtras(dataBundle);
                                        startActivity(myIntent);
                                    }
                                });
                            } else {
                                pb.setVisibility(View.VISIBLE);
                                // The request URL is the search_URL resource followed by page,
                                // slash, encoded query, slash. For example, page 0 and query
                                // "india" give search_URL + "0/india/". This path does not cancel
                                // a task that is still running.
                                task = new FetchData(getResources().getString(R.string.search_URL) + pageNumber.toString() + "/" + searchString + "/");
                                task.execute();
                            }
                            handled = true;
                        }
                    }
                    // Returning true only after a search has been started stops the keyboard from
                    // also running its default action.
                    return handled;
                }
            });

            searchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs on every edit, so each keystroke re-encodes the whole box and starts
                    // over from page 0.
                    searchString = searchBox.getText().toString();
                    searchString = Uri.encode(searchString, "utf-8");
                    System.out.println(searchString);
                    pageNumber = 0;

                    if (searchFlag == 1) {
                        // The length is measured after encoding, so escaped characters count more
                        // than once. "ab c" becomes "ab%20c", which is 6 characters and passes the
                        // more-than-2 rule, while "ab" alone does not.
                        if (searchString.length() > 2) {
                            // Same local search as the editor action, repeated live for each
                            // qualifying keystroke.
                            newsList.clear();
                            newsList = mDbHelper.searchArticlesTitle(Uri.decode(searchString));
                            if (newsList.size() == 0) {
                                listView.setVisibility(View.INVISIBLE);
                                noArticles.setVisibility(View.VISIBLE);
                                noArticles.setText("Nothing to see here");
                            } else {
                                // A later search that finds articles shows the list again.
                                listView.setVisibility(View.VISIBLE);
                                noArticles.setVisibility(View.INVISIBLE);
                            }

                            ids = new int[newsList.size()];

                            for (int i = 0; i < newsList.size(); i++) {
                                ids[i] = newsList.get(i).getPk();
                            }
                            newsListAdapter = new NewsListAdapter(newsList, context);
                            listView.setAdapter(newsListAdapter);

                            newsListAdapter.SetOnItemClickListener(new NewsListAdapter.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    Bundle dataBundle = new Bundle();
                                    dataBundle.putString("title", "CSG");
                                    dataBundle.putIntArray("ID", ids);
                                    dataBundle.putInt("position", position);

                                    Intent myIntent = new Intent(getActivity(), SavedArticleDisplayActivity.class);
                                    myIntent.putExtras(dataBundle);
                                    startActivity(myIntent);
                                }
                            });
                        }
                    } else {
                        // Online search needs more than 4 encoded characters, which limits
                        // requests while the user is still typing a short word.
                        if (searchString.length() > 4) {
                            // Cancelling the previous request means that, of several fast
                            // keystrokes, only the newest one's results reach the list. AsyncTask
                            // skips onPostExecute for a cancelled task.
                            if (task != null) {
                                task.cancel(true);
                            }
                            pb.setVisibility(View.VISIBLE);
                            task = new FetchData(getResources().getString(R.string.search_URL) + pageNumber.toString() + "/" + searchString + "/");
                            task.execute();
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Button search: reads the box, checks for empty input, hides the keyboard and runs
            // the same local or online search as the editor action.
            search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchString = searchBox.getText().toString();
                    pageNumber = 0;
                    if (searchString.length() == 0) {
                        Toast.makeText(context, "please enter some string to search", Toast.LENGTH_LONG).show();
                    } else {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        }

                        // Encoding happens only after the empty check, so a blank box never
                        // reaches the encoder.
                        searchString = Uri.encode(searchString, "utf-8");
                        if (searchFlag == 1) {
                            newsList.clear();
                            newsList = mDbHelper.searchArticlesTitle(Uri.decode(searchString));
                            if (newsList.size() == 0) {
                                listView.setVisibility(View.INVISIBLE);
                                noArticles.setVisibility(View.VISIBLE);
                                noArticles.setText("Nothing to see here");
                            } else {
                                // A later search that finds articles shows the list again.
                                listView.setVisibility(View.VISIBLE);
                                noArticles.setVisibility(View.INVISIBLE);
                            }

                            ids = new int[newsList.size()];

                            for (int i = 0; i < newsList.size(); i++) {
                                ids[i] = newsList.get(i).getPk();
                            }
                            newsListAdapter = new NewsListAdapter(newsList, context);
                            listView.setAdapter(newsListAdapter);

                            newsListAdapter.SetOnItemClickListener(new NewsListAdapter.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    Bundle dataBundle = new Bundle();
                                    dataBundle.putString("title", "CSG");
                                    dataBundle.putIntArray("ID", ids);
                                    dataBundle.putInt("position", position);

                                    Intent myIntent = new Intent(getActivity(), SavedArticleDisplayActivity.class);
                                    myIntent.putExtras(dataBundle);
                                    startActivity(myIntent);
                                }
                            });
                        } else {
                            pb.setVisibility(View.VISIBLE);
                            task = new FetchData(getResources().getString(R.string.search_URL) + pageNumber.toString() + "/" + searchString + "/");
                            task.execute();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Callback for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Runs one online search page off the main thread. It replaces the whole result list, builds a
     * fresh adapter, and wires the click and endless-scroll handlers that later start
     * FetchDataEndless.
     */
    private class FetchData extends AsyncTask<String, Integer, String> {
        /**
         * Full request URL, fixed when the task is constructed; doInBackground ignores its params.
         */
        String URL;

        public FetchData(String url) {
            URL = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the spinner again even if the caller already did, so every path into this task
            // starts with the spinner visible.
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            // RestClient performs a GET on the stored URL. Any exception is only printed, and the
            // method then returns whatever response the client holds.
            RestClient client = new RestClient(URL, context);
            publishProgress(0);
            try {
                client.Execute(RestClient.RequestMethod.GET);
            } catch (ConnectException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A cancel that arrives while the request is in flight turns the result into null. The
            // newer search's task then owns the list.
            if (isCancelled()) {
                publishProgress(1);
                return null;
            } else
                return client.getResponse();

        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(final String response) {
            // Anything that Utils.isJson rejects, including a failed request, shows the network
            // message and stops here. It does not change the visibility of the empty-state text.
            if (!Utils.isJson(response)) {
                noArticles.setText("Network Error, Could not Fetch the data");
                pb.setVisibility(View.INVISIBLE);
            } else {
                list = null;
                try {
                    list = new JSONArray(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // The old results are dropped and the adapter told before parsing, so a failed or
                // empty reply never leaves stale rows on screen.
                newsList.clear();
                if (newsListAdapter != null)
                    newsListAdapter.notifyDataSetChanged();
                // Reached when the JSON text could not be parsed as an array, for example when it
                // is a single object. The empty-state view is then shown with whatever text it
                // last held.
                if (list == null) {
                    //failed Fetching Data
                    pb.setVisibility(View.INVISIBLE);
                    noArticles.setVisibility(View.VISIBLE);
                } else {
                    // A valid but empty array hides the list and shows the empty-state text
                    // instead.
                    if (list.length() == 0) {
                        listView.setVisibility(View.INVISIBLE);
                        noArticles.setVisibility(View.VISIBLE);
                        pb.setVisibility(View.INVISIBLE);
                        //empty list
                    } else {

                        try {

                            // Each element needs an integer "pk" and a "fields" object holding
                            // "title", "summary" and "datetime". A JSONException at any element
                            // ends the loop, and the items parsed before it are still shown.
                            for (int l = 0; l < list.length(); ++l) {

                                JSONObject obj = list.getJSONObject(l);
                                Integer pk = obj.getInt("pk");
                                JSONObject fields = obj.getJSONObject("fields");

                                String title = fields.getString("title");
                                String summary = fields.getString("summary");
                                String date = fields.getString("datetime");

                                // Keeps only the first ten characters of the datetime text; values
                                // of ten characters or fewer are kept whole.
                                if (date.length() > 10)
                                    date = date.substring(0, 10);

                                newsList.add(new NewsList(pk, title, summary, date));

                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        listView.setVisibility(View.VISIBLE);
                        noArticles.setVisibility(View.INVISIBLE);
                        pb.setVisibility(View.INVISIBLE);
                        // A new adapter is built for each successful search, which resets the
                        // scroll position to the top.
                        newsListAdapter = new NewsListAdapter(newsList, context);
                        listView.setAdapter(newsListAdapter);

                        newsListAdapter.SetOnItemClickListener(new NewsListAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(View itemClicked, int position) {
                                // Marks the tapped row as selected before opening the article.
                                itemClicked.getFocusables(position);
                                itemClicked.setSelected(true);
                                // pos is the clicked row's index inside pkArray, so
                                // NewsDisplayActivity can start at the tapped article while being
                                // able to move among its neighbours.
                                int pos = position;

                                // Pick a window of up to ten articles around the clicked one
                                if ((position - 5) < 0) {
                                    // Near the top, when position is below 5, the window is rows 0
                                    // to 9, or the whole list if shorter. For example, position 3
                                    // of 20 gives start 0, end 10 and pos 3.
                                    startIndex = 0;
                                    if (newsList.size() >= 10)
                                        endIndex = 10;
                                    else
                                        endIndex = newsList.size();
                                } else if ((position + 6) > newsList.size()) {
                                    // Near the bottom, when position + 6 is more than the size,
                                    // the window is the last ten rows. For example, position 17 of
                                    // 20 gives start 10, end 20 and pos 7. In a list under ten
                                    // rows the window is the whole list and pos stays equal to
                                    // position: position 5 of 8 gives start 0, end 8, pos 5.
                                    endIndex = newsList.size();
                                    if ((newsList.size() - 10) < 0) {
                                        startIndex = 0;
                                    } else {
                                        startIndex = newsList.size() - 10;
                                        pos = position - startIndex;
                                    }
                                } else {
                                    // Middle case: four rows before and five after the clicked
                                    // one. For example, position 8 of 20 gives start 4, end 14 and
                                    // pos 4, so pkArray[4] is the clicked article.
                                    endIndex = position + 6;
                                    if ((position - 5) < 0)
                                        startIndex = 0;
                                    else {
                                        startIndex = position - 4;
                                        pos = position - startIndex;
                                    }
                                }

                                pkArray.clear();
                                // The loop also stops at the list size, so the window can never
                                // read past the end of newsList.
                                for (int i = startIndex; i < endIndex && i < newsList.size(); ++i) {
                                    int j = newsList.get(i).getPk();
                                    pkArray.add(Integer.toString(j));
                                }

                                // The article's own key comes from the full list using the
                                // unshifted position, while pkArray and pos describe the window.
                                NewsList listItem = newsList.get(position);
                                Integer pk = listItem.getPk();

                                Bundle dataBundle = new Bundle();
                                dataBundle.putString("catPK", "2");
                                dataBundle.putString("pk", pk.toString());
                                dataBundle.putStringArrayList("pkArray", pkArray);
                                dataBundle.putInt("position", pos);
                                // All of these extras are read by NewsDisplayActivity. The fixed
                                // "catPK" and "flag" values are passed as they stand.
                                dataBundle.putInt("flag", 0);
                                Intent myIntent = new Intent(getActivity(), NewsDisplayActivity.class);
                                myIntent.putExtras(dataBundle);
                                startActivity(myIntent);
                            }


                        });

                        // Set, not added, so a later search does not leave this one fetching too.
                        listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                super.onScrollStateChanged(recyclerView, newState);
                                // This runs once each time scrolling comes to rest rather than for
                                // every scrolled pixel.
                                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    int visibleItemCount = layoutManager.getChildCount();
                                    int totalItemCount = layoutManager.getItemCount();
                                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                                    // Loads more when the last visible row is within two of the
                                    // end. For example, with 20 items, first visible 12 and 6
                                    // visible, 18 >= 18 triggers. Nothing stops a second trigger
                                    // while a page is still loading, so each idle stop at the
                                    // bottom requests the next page number.
                                    if (visibleItemCount + pastVisibleItems >= totalItemCount - 2) {
                                        Log.v("SCROLL", "Reached 18");
                                        // The page number is incremented before the URL is built,
                                        // so the first extra request asks for page 1 of the same
                                        // encoded query.
                                        pageNumber++;
                                        newsListAdapter.onCreateViewHolder(recyclerView, 1661);
                                        taskEndless = new FetchDataEndless(getResources().getString(R.string.search_URL) + pageNumber.toString() + "/" + searchString + "/");
                                        taskEndless.execute();
                                    }
                                }
                            }
                        });

                    }
                }
            }
        }
    }

    /**
     * Fetches one further page for the same query and appends its articles to the current newsList
     * instead of replacing it. It keeps the spinner and list visibility as they are.
     */
    private class FetchDataEndless extends AsyncTask<String, Void, String> {

        String URL;

        public FetchDataEndless(String url) {
            URL = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // Same request and error handling as FetchData, but it does not show the spinner and
            // nothing cancels it when a new search starts.
            RestClient client = new RestClient(URL, context);
            publishProgress();
            try {
                client.Execute(RestClient.RequestMethod.GET);
            } catch (ConnectException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isCancelled()) {
                return null;
            } else
                return client.getResponse();

        }

        @Override
        protected void onPostExecute(String response) {
            // A non-JSON reply only updates the message text; the articles already loaded stay in
            // the list.
            if (!Utils.isJson(response)) {
                noArticles.setText("Network Error, Could not Fetch the data");
                pb.setVisibility(View.INVISIBLE);
            } else {
                list = null;
                try {
                    list = new JSONArray(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // Unparseable JSON sets a network-problem message, but it does not make the
                // empty-state view visible.
                if (list == null) {
                    //failed Fetching Data
                    noArticles.setText("There is some network problem. Please try again in some time");
                    pb.setVisibility(View.INVISIBLE);
                } else {
                    // An empty page adds nothing. pageNumber has already advanced, so the next
                    // trigger asks for the page after it.
                    if (list.length() == 0) {
                        //empty list
                    } else {

                        try {

                            // Parses with the same field rules and the same date truncation as
                            // FetchData, appending each article after the rows already shown.
                            for (int l = 0; l < list.length(); ++l) {

                                JSONObject obj = list.getJSONObject(l);
                                Integer pk = obj.getInt("pk");
                                JSONObject fields = obj.getJSONObject("fields");

                                String title = fields.getString("title");
                                String summary = fields.getString("summary");
                                String date = fields.getString("datetime");

                                if (date.length() > 10)
                                    date = date.substring(0, 10);

                                newsList.add(new NewsList(pk, title, summary, date));

                            }


                        } catch (JSONException e) {
                            Log.e("jsonFile", "error while parsing json");
                        }

                        // Refreshes the adapter that FetchData built from newsList, so the
                        // appended rows appear below the existing ones.
                        newsListAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
