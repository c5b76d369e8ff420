/*
 * Shows the forum categories fetched from a server and reports visibility and clicks to the
 * hosting activity. In onActivityCreated, when online, a FetchForums task GETs the category list,
 * turns each entry into a ForumObject whose notification starts at "0", and binds an adapter. It
 * then starts two more tasks: one that fetches per-category notification counts using a stored
 * time stamp, and one that fetches a user notification count using a stored email. All tasks share
 * the fragment's fields (forumList, forumAdapter, pb, emptyTextView), and their onPostExecute runs
 * on the UI thread. A row click passes the forum's pk and name to the listener and hides the list;
 * onResume shows the list again.
 */
package fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridanor.currentAffairs.R;

import java.net.ConnectException;
import java.util.ArrayList;

import objects.ForumAdapter;
import objects.ForumObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.RestClient;
import utilities.Utils;

//The list of forum categories is displayed in this fragment.
//Item Click Listener is attached, to perform an action when one of the forums is clicked.
public class ForumCategoryListFragment extends Fragment {

    //Variables in Forum Category Fragment
    private OnForumCategoryFragmentInteractionListener mListener;
    /**
     * Hidden when offline or after a row click, and made visible again in onResume.
     */
    public ListView categoryListView;
    public ProgressBar pb;
    public TextView emptyTextView;
    /**
     * Parsed array from the per-category count request; null when that response fails to parse.
     */
    public JSONArray JSONNotification;
    /**
     * Raw category array from FetchForums; each element is read for "id" and "name".
     */
    public JSONArray list;
    /**
     * Parsed object from the user notification request, set only when parsing succeeds.
     */
    public JSONObject jObj;
    /**
     * Application context set in onActivityCreated; RestClient and ForumAdapter take it, so tasks
     * must start after it is assigned.
     */
    public Context context;
    public FetchForums fetchForums;
    public FetchCategoryNotificationData categoryNotificationTask;
    public ForumAdapter forumAdapter;
    /**
     * Created only on the online path; the adapter, the click listener and the count task all
     * index into this same list by position.
     */
    public ArrayList<ForumObject> forumList;
    //Variables end

    public static ForumCategoryListFragment newInstance() {
        ForumCategoryListFragment fragment = new ForumCategoryListFragment();
        return fragment;
    }

    public ForumCategoryListFragment() {
        // Required empty public constructor
    }

    /**
     * A row click hides the list before the listener acts, so returning to this fragment needs the
     * list shown again here.
     */
    @Override
    public void onResume() {
        super.onResume();
        categoryListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    /**
     * Caches the list, progress bar and empty-state text, which every task and lifecycle method
     * below uses. They must therefore exist before onActivityCreated starts any task.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_category_list_fragment, container, false);
        categoryListView = (ListView) view.findViewById(R.id.categoryList);
        //Make the progressBar invisible on creation and make it to appear only when some data is being fetched.
        pb = (ProgressBar)view.findViewById(R.id.progress);
        pb.setVisibility(View.INVISIBLE);
        emptyTextView = (TextView)view.findViewById(R.id.emptyTextView);
        return view;
    }

    /**
     * Runs after onCreateView, so the cached views are ready. If offline, only the message is
     * shown, no task starts and forumList stays null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        context = getActivity().getApplicationContext();
        if(!Utils.isOnline(getActivity().getApplication())) {
            //Empty Layout is being set when the internet disconnects.
            emptyTextView.setText("Please turn on internet and try again");
            categoryListView.setVisibility(View.INVISIBLE);
            pb.setVisibility(View.INVISIBLE);
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            // A fresh list is made on each creation before FetchForums appends to it, so a
            // repeated call does not add the categories twice.
            forumList = new ArrayList<>();
            fetchForums = new FetchForums(getResources().getString(R.string.get_fcategory));
            fetchForums.execute();
        }
        //NO INTERNET RELATED TASKS TO BE ADDED AFTER THIS
    }

    /**
     * Requires the host to implement the listener interface. A host that does not fails
     * immediately with a message naming it, rather than later at a click.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnForumCategoryFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnForumCategoryFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after detach.
        mListener = null;
    }

    /**
     * mListener is assigned in onAttach and cleared in onDetach, so this callback relies on
     * arriving while the fragment is attached.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        //Notify the listener when the fragment is visible
        if (isVisibleToUser) {
            mListener.showingFCFragment();
        }
    }

    //Fetches the notification count of each forum category and updates the list
    private class FetchCategoryNotificationData extends AsyncTask<String,Integer,String> {

        /**
         * Full count URL, including the time stamp segment appended by FetchForums.
         */
        String URL;

        public FetchCategoryNotificationData(String url){
            this.URL = url;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        /**
         * The varargs are ignored; the URL comes from the constructor. Exceptions from Execute are
         * printed and swallowed, so the result is whatever getResponse holds afterwards. A
         * cancelled task returns null.
         */
        @Override
        protected String doInBackground(String... params) {

            RestClient restClient = new RestClient(URL, context);
            publishProgress(0);

            try {
                restClient.Execute(RestClient.RequestMethod.GET);

            } catch (ConnectException e) { // connection refused
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isCancelled()) {
                publishProgress(1);
                return null;
            }

            return restClient.getResponse();
        }

        /**
         * On a failed or non-JSON response, the forums keep the "0" counts set by FetchForums and
         * only the error message changes.
         */
        @Override
        @SuppressLint("NewApi")
        protected void onPostExecute(String response) {

            if(Utils.isJson(response) == false){
                emptyTextView.setText("Network Error! Could not Fetch the data");
                emptyTextView.setVisibility(View.VISIBLE);
                pb.setVisibility(View.INVISIBLE);
                //Log the error
                Log.v("jsonFile", "Not JSON file, fetch category notification");
            } else {

                // Reset first, so a failed parse below is caught by the null check instead of
                // reusing an earlier array.
                JSONNotification = null;
                try {
                    JSONNotification = new JSONArray(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                if (JSONNotification == null) {
                    emptyTextView.setText("There is some network problem. Please try again in some time");
                    emptyTextView.setVisibility(View.VISIBLE);
                    //Log the error
                    Log.v("jsonFile", "no data revieved, fetch category notification");
                    pb.setVisibility(View.INVISIBLE);
                } else {
                    JSONObject j;
                    // A non-object entry or a missing pk key throws and ends the loop at that
                    // entry. For example, with three forums where the second entry lacks its key,
                    // only the first forum gets a new count and the others keep "0".
                    try {
                        // Entries are matched to forums by position. Entry i updates the forum at
                        // list position i, reading the key equal to that forum's pk, so forum pk 7
                        // at position 0 takes entry 0's value under "7". Entries beyond the forums
                        // shown are left out.
                        for (int i = 0; i < JSONNotification.length() && i < forumList.size(); i++) {
                            j = JSONNotification.getJSONObject(i);
                            ForumObject tform = forumList.get(i);

                            if (j != null)
                                tform.setNotification(j.getString(Integer.toString(tform.getPk())));
                        }
                    } catch (JSONException e) {
                        //Log the error
                        Log.e("jsonFile", "3:error while parsing json");
                    }

                    // The adapter shares forumList, so setNotification on its elements is shown
                    // only after this refresh.
                    if (!isCancelled()) {
                        forumAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Fetches the user's forum notification summary, with the email appended to the URL. It uses
     * the same GET and cancel handling as the other tasks and then reads the integer "count" field
     * of the returned object.
     */
    private class FetchForumNotification extends AsyncTask<String,Integer,String> {
        String URL;

        public FetchForumNotification(String url){
            this.URL = url;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        /**
         * Same request pattern as the other tasks: failures are printed, and a cancelled task
         * returns null.
         */
        @Override
        protected String doInBackground(String... params) {
            RestClient restClient = new RestClient(URL, context);
            publishProgress(0);

            try {
                restClient.Execute(RestClient.RequestMethod.GET);

            } catch (ConnectException e) { // connection refused
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isCancelled()) {
                publishProgress(1);
                return null;
            }

            return restClient.getResponse();
        }

        @Override
        @SuppressLint("NewApi")
        protected void onPostExecute(String result) {


            // Unlike the other tasks, this one never touches the list or adapter, so it changes
            // only the empty-state views.
            if (Utils.isJson(result) == false) {
                emptyTextView.setText("Network Error! Could not Fetch the data");
                emptyTextView.setVisibility(View.VISIBLE);
                pb.setVisibility(View.INVISIBLE);
                //Log the error
                Log.v("jsonFile", "Not JSON file, fetch forum notification");
            } else {

                try {
                    jObj = new JSONObject(result);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }


                if (jObj == null) {
                    emptyTextView.setText("There is some network problem. Please try again in some time");
                    emptyTextView.setVisibility(View.VISIBLE);
                    pb.setVisibility(View.INVISIBLE);
                    //Log the error
                    Log.v("jsonFile", "Null JSON file, fetch forum notification");
                } else {
                    // Stays null when "count" is missing or not an integer; the parse error is
                    // logged.
                    Integer count = null;

                    try {
                        count = jObj.getInt("count");
                    } catch (JSONException e) {
                        //Log the error
                        Log.e("jsonFile", "3:error while parsing json");
                    }

                    if (isCancelled()) {

                    }
                }
            }
        }

    }


    /**
     * Loads the category list that the other two tasks depend on, and starts both of them when it
     * finishes.
     */
    private class FetchForums extends AsyncTask<String,Integer,String> {

        String URL;

        public FetchForums(String url){
            this.URL = url;
        }

        /**
         * Runs on the UI thread before the request, so the bar is visible for the whole fetch.
         */
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            //Show the progressBar if any data is being fetched.
            pb.setVisibility(View.VISIBLE);
        }

        /**
         * The varargs are ignored and the URL comes from the constructor. A swallowed exception
         * leaves getResponse to decide what onPostExecute sees.
         */
        @Override
        protected String doInBackground(String... params) {
            RestClient restClient = new RestClient(URL, context);
            publishProgress(0);
            try {
                restClient.Execute(RestClient.RequestMethod.GET);
            } catch (ConnectException e) { // connection refused
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isCancelled()) {
                publishProgress(1);
                return null;
            }
            return restClient.getResponse();
        }

        @Override
        @SuppressLint("NewApi")
        protected void onPostExecute(String response) {

            // A non-JSON response leaves the list unbound and no follow-up task starts.
            if(Utils.isJson(response) == false){
                emptyTextView.setText("Network Error! Could not Fetch the data");
                emptyTextView.setVisibility(View.VISIBLE);
                pb.setVisibility(View.INVISIBLE);
                //Log the error
                Log.v("jsonFile", "Not JSON file, fetch forum");
            } else {
                try {
                    list = new JSONArray(response);
                } catch (JSONException e1) {
                    // JSON that is no list (an error object) is told as a network problem.
                    e1.printStackTrace();
                    emptyTextView.setText("There is some network problem. Please try again in some time");
                    emptyTextView.setVisibility(View.VISIBLE);
                    pb.setVisibility(View.INVISIBLE);
                    return;
                }
                JSONObject j;

                try {
                    // Each element needs an integer "id" and a string "name". The first malformed
                    // element throws and stops the loop, so earlier forums are kept and later ones
                    // are dropped. For example, if element 2 of 3 lacks "name", only one forum is
                    // shown.
                    for (int i = 0; i < list.length(); i++) {
                        j = list.getJSONObject(i);
                        Integer pk = j.getInt("id");
                        String name = j.getString("name");
                        ForumObject tForum = new ForumObject(pk, name);
                        // Each row starts at "0" so it shows a count before the count task
                        // returns, and forums the count response does not match keep this value.
                        tForum.setNotification("0");
                        forumList.add(tForum);
                    }
                } catch (JSONException e) {
                    //Log the error
                    Log.e("jsonFile", "1:error while parsing json");
                }

                // This block runs only when the task was not cancelled and the fragment is still
                // added (it needs the activity). The adapter is created and set before the count
                // task starts, because that task's onPostExecute calls
                // forumAdapter.notifyDataSetChanged() and reads forumList by position.
                if (!isCancelled() && isAdded()) {

                    // Hidden only here on success. The follow-up tasks never show the bar again,
                    // though their error paths also hide it.
                    pb.setVisibility(View.INVISIBLE);

                    forumAdapter = new ForumAdapter(context, R.layout.forum_template,
                            forumList, 0);
                    categoryListView.setAdapter(forumAdapter);

                    // When no time stamp is stored, the default string is used. The stamp plus a
                    // trailing slash is appended to the count URL resource.
                    SharedPreferences sharedPrefs = getActivity().getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE);
                    String timeStamp = sharedPrefs.getString("timeStamp", "01/01/2013/00");
                    categoryNotificationTask = new FetchCategoryNotificationData(getResources().getString(R.string.get_fcategory_count) + (timeStamp + "/"));
                    categoryNotificationTask.execute();

                    // The position indexes forumList directly, which matches the rows because the
                    // adapter was built from that same list.
                    categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                            itemClicked.getFocusables(position);
                            itemClicked.setSelected(true);
                            ForumObject theForum = forumList.get(position);
                            Integer pk = theForum.getPk();
                            // The pk goes out as its decimal string, which is the forumId the
                            // interface receives.
                            mListener.onForumCategoryClicked(pk.toString(), theForum.getName());
                            // Hidden after the listener is called; onResume makes it visible
                            // again.
                            categoryListView.setVisibility(View.INVISIBLE);
                        }
                    });


                    // The stored email, or "Default" when none is stored, is appended to the URL
                    // as is.
                    String uemail = sharedPrefs.getString("email", "Default");
                    FetchForumNotification notification = new FetchForumNotification(getResources().getString(R.string.get_forum_notification_of_user) + uemail);
                    notification.execute();
                } } }
    }

    //The interaction interface has two functions,
    //showingFCFragment is called when the fragment becomes visible
    //onForumCategoryClicked passes the forumId and Forum Name of the clicked forum
    public interface OnForumCategoryFragmentInteractionListener{
        void showingFCFragment();
        /**
         * forumId is the clicked forum's pk as a string, and Name is its display name taken from
         * the "name" field.
         */
        void onForumCategoryClicked(String forumId, String Name);
    }

}
