/*
 * Loads the sub-categories of one category from a REST endpoint into a list, lets the user create
 * a new one, and opens a post list for the one that is tapped. The fragment's arguments supply the
 * category key and title; onActivityCreated wires the two floating buttons and starts FetchForums,
 * which fills forumList, builds the adapter, reports the count to the host and then starts
 * FetchNotificationData to write per-forum counts into the same objects. Saving, from a button
 * here or from the host through onSaveClicked, sends a JSON body with PostForum, which appends and
 * re-sorts the created entry. forumList, forumAdapter, EMPTY_LIST and IDEASTATE are shared by
 * these tasks and the UI handlers, and they all run their result steps on the main thread.
 */
package fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridanor.currentAffairs.ForumActivity;
import com.pridanor.currentAffairs.PostListActivity;
import com.pridanor.currentAffairs.R;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;

import objects.ForumAdapter;
import objects.ForumObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.ForumFragmentInterface;
import utilities.MyComparator;
import utilities.RestClient;
import utilities.Utils;

/**
 * A fragment listing the sub-categories (forums) of a category.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnSubCategoryFragmentInteractionListener}
 * interface.
 */
public class SubCategoryListFragment extends Fragment implements ForumFragmentInterface {
    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
     * constant or pk and title come back null.
     */
    private static final String ARG_PK = "pk";
    private static final String ARG_TITLE = "title";
    /**
     * Category key kept as text: it is appended to the fetch and notification URLs and sent as the
     * "category" field of a new sub-category.
     */
    private String pk;
    private String title; // for the title
    public Context context;
    /**
     * Values of IDEASTATE, also passed to reArrangeView to pick the list layout.
     */
    public static final int OFF = 0;
    public static final int ON = 1;
    private SubCategoryListFragment.OnSubCategoryFragmentInteractionListener mListener;

    /*-------------------------------------------*/
    public int IDEASTATE = OFF; // to keep track of idea submission dialogbox
    /**
     * Stays null until FetchForums finishes a non-empty load or PostForum creates one, which is
     * why PostForum checks for null.
     */
    private ForumAdapter forumAdapter = null;
    private ListView forumListView = null;
    /**
     * Created in onActivityCreated and handed to the adapter as its backing list, so adding to it
     * and calling notifyDataSetChanged updates the screen.
     */
    public ArrayList<ForumObject> forumList;
    public JSONArray list;
    public JSONArray JSONNotification;
    public FetchForums fetchForums = null;
    public FetchNotificationData notificationTask = null;
    public PostForum postForum = null;
    public FloatingActionButton fabAddButton;
    public FloatingActionButton fabSaveButton;
    /**
     * Static, so one value is shared by every instance of this fragment; set while the name dialog
     * is open and cleared on save or after a successful create.
     */
    public static boolean VIEW_CHANGED_FLAG = false; // keep track if viewing is changed
    public LinearLayout forumDialog;
    public EditText forumNameBox;
    public String forumName;
    public TextView emptyTextView;
    public ProgressBar pb;
    public String timeStamp;
    /**
     * True only when the last fetch returned an empty array; it tells PostForum to build a new
     * adapter instead of notifying one.
     */
    public boolean EMPTY_LIST = false;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SubCategoryListFragment() {
    }

    /**
     * Stores both values as string arguments, so they survive the fragment being recreated by the
     * framework; for example newInstance("7", "Sports") later gives pk "7" and title "Sports".
     */
    public static SubCategoryListFragment newInstance(String pk, String title) {
        SubCategoryListFragment fragment = new SubCategoryListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PK, pk);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments pk and title remain null.
        if (getArguments() != null) {
            pk = getArguments().getString(ARG_PK);
            title = getArguments().getString(ARG_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The dialog starts GONE so it takes no space, and the save button stays hidden until the
        // add button is pressed.
        View view = inflater.inflate(R.layout.sub_category_list_fragment, container, false);
        forumListView = (ListView)view.findViewById(R.id.categoryList);
        pb = (ProgressBar)view.findViewById(R.id.progress);

        pb.setVisibility(View.INVISIBLE);

        emptyTextView = (TextView)view.findViewById(R.id.emptyTextView);
        emptyTextView.setVisibility(View.INVISIBLE);
        forumDialog = (LinearLayout)view.findViewById(R.id.linear_forum_dialog);
        forumNameBox = (EditText)view.findViewById(R.id.forumname);
        forumDialog.setVisibility(View.GONE);

        fabAddButton = (FloatingActionButton) view.findViewById(R.id.buttonFloatAdd);
        fabSaveButton = (FloatingActionButton) view.findViewById(R.id.buttonFloatSave);
        fabSaveButton.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context outlives the activity and is used for toasts and for the GET
        // requests.
        context = getActivity().getApplicationContext();
        // The list must exist before the fetch below starts, because FetchForums appends to it.
        forumList = new ArrayList<>();

        // Opens the dialog (IDEASTATE goes OFF to ON), clears any earlier name and swaps the add
        // button for the save button.
        fabAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleIdeaGeneration();
                forumNameBox.setText("");
                VIEW_CHANGED_FLAG = true;
                fabSaveButton.setVisibility(View.VISIBLE);
                fabAddButton.setVisibility(View.GONE);
            }
        });

        // Same steps as onSaveClicked, plus swapping the save button back for the add button.
        fabSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forumName = forumNameBox.getText().toString();
                forumName = forumName.trim();

                // The name is trimmed first, so input of only spaces counts as empty: a toast
                // appears and the dialog stays open.
                if (forumName.length() == 0)
                    Toast.makeText(context, "Please Enter a Name", Toast.LENGTH_LONG).show();

                else {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    // Falls back to 0 when no "userId" is stored in the "BOOT_PREF" preferences.
                    int userId = 0; //default user
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("name", forumName);
                        jsonObj.put("category", pk);
                        userId = getActivity().getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE).getInt("userId", 0);
                        jsonObj.put("author", userId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The request runs in the background; the new entry appears only when
                    // PostForum gets back an object with id and name.
                    postForum = new PostForum(getResources().getString(R.string.post_forum_subcategory), jsonObj);
                    postForum.execute();
                    VIEW_CHANGED_FLAG = false;

                    // Closes the dialog at once, before the server answers, because IDEASTATE is
                    // ON after the add click.
                    toggleIdeaGeneration();
                    fabSaveButton.setVisibility(View.GONE);
                    fabAddButton.setVisibility(View.VISIBLE);

                }
            }
        });

        // The category key is appended straight to the resource string, with no separator added
        // here.
        fetchForums = new FetchForums(getResources().getString(R.string.get_forum_subcategory_by_category)
                + pk);
        fetchForums.execute();

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Both casts are inside the try, so a host that is not a ForumActivity also ends in
            // the ClassCastException below with this message.
            mListener = (SubCategoryListFragment.OnSubCategoryFragmentInteractionListener) context;

            // registering the fab actions listener
            ((ForumActivity) getActivity()).forumListener = this;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnSubCategoryFragmentInteractionListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference is why FetchForums calls the listener only while isAdded() is
        // true.
        mListener = null;

    }

    @Override
    public void onAddClicked() {
        // Unlike the add button's listener, this leaves the floating buttons as they are.
        toggleIdeaGeneration();
        forumNameBox.setText("");
        VIEW_CHANGED_FLAG = true;


    }

    @Override
    public void onSaveClicked() {
        // Mirrors the save button's listener without the button swap; a blank name gives the same
        // toast and keeps the dialog open.
        forumName = forumNameBox.getText().toString();
        forumName = forumName.trim();

        if (forumName.length() == 0)
            Toast.makeText(context, "Please Enter a Name", Toast.LENGTH_LONG).show();

        else {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            int userId = 0; //default user
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("name", forumName);
                jsonObj.put("category", pk);
                userId = getActivity().getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE).getInt("userId", 0);
                jsonObj.put("author", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            postForum = new PostForum(getResources().getString(R.string.post_forum_subcategory), jsonObj);
            postForum.execute();
            VIEW_CHANGED_FLAG = false;
            toggleIdeaGeneration();

        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnSubCategoryFragmentInteractionListener {
        /**
         * Receives the title followed by the loaded count in parentheses, for example "Sports (3)"
         * after three sub-categories load.
         */
        void onPostNumberChanged(String name);
    }

    /**
     * Toggle the Idea Generation Dialog
     */
    public void toggleIdeaGeneration() {
        // Each call flips the dialog and then repositions the list to match the new state.
        if (IDEASTATE == ON) {
            // INVISIBLE rather than GONE: the dialog keeps its space, but reArrangeView moves the
            // list to the parent top over it.
            forumDialog.setVisibility(View.INVISIBLE);

            IDEASTATE = OFF;
        } else {
            forumDialog.setVisibility(View.VISIBLE);
            IDEASTATE = ON;
        }
        reArrangeView(IDEASTATE);

    }

    /**
     * Places the list below the dialog when it is shown, otherwise at the top.
     *
     * @param state the current dialog state (ON or OFF)
     */
    public void reArrangeView(int state) {
        // Fresh LayoutParams replace whatever the layout file set for the list: full width,
        // wrapped height, plus the one positioning rule for the state.
        RelativeLayout.LayoutParams layoutParams;
        if (state == ON) // Idea Generation is in "ON" state
        {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // relative to idea Dialog
            layoutParams.addRule(RelativeLayout.BELOW, forumDialog.getId());
            forumListView.setLayoutParams(layoutParams);

            // The slide-in animation runs only when the dialog is being shown; hiding is not
            // animated.
            Animation anim = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.slide_in_left);
            anim.setStartOffset(0);
            forumDialog.startAnimation(anim);

        } else {

            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // alignParentTop
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

            forumListView.setLayoutParams(layoutParams);
        }



    }



    /**
     * Sends one JSON body to a URL given at construction; the execute() arguments are not used.
     */
    private class PostForum extends AsyncTask<String, Integer, String> {

        String URL, response;
        JSONObject jsonObject;

        public PostForum(String url, JSONObject json) {
            this.URL = url;
            this.jsonObject = json;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hidden again in onPostExecute, including on the failure path.
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            Log.v("Article Fragment", "Fetching data");
            this.publishProgress(0);
            RestClient postdata = new RestClient(URL, this.jsonObject, getActivity());
            try {
                // Any failure is only logged; the response read next is whatever RestClient holds
                // afterwards.
                postdata.executePost();
            } catch (Exception e) {
                e.printStackTrace();
            }
            response = postdata.getResponse();

            Log.v("POST response", "This = " + response);
            // A cancelled task returns null, which the JSON check in onPostExecute rejects.
            if (this.isCancelled()) {
                this.publishProgress(1);
                response = null;
            }
            return response;
        }


        @Override
        protected void onPostExecute(String response) {

            // Nothing to show once the fragment has left its activity.
            if (!isAdded()) return;
            pb.setVisibility(View.INVISIBLE);
            // Starts empty, so when Utils.isJson rejects the response the getInt("id") call below
            // throws and the failure toast is shown.
            JSONObject jo = new JSONObject();
            try {
                if (Utils.isJson(response)) jo = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                int id = jo.getInt("id");
                String name = jo.getString("name");
                // A new sub-category starts with the notification count "0", like entries from the
                // initial load.
                forumList.add(new ForumObject(id, name, "0"));
                // Re-sorting keeps the new entry in MyComparator order instead of at the end.
                Collections.sort(forumList, new MyComparator());

            } catch (JSONException e) {
                // A failed request or an answer without id and name adds nothing and says so.
                e.printStackTrace();
                Toast.makeText(getActivity(), "There is some network problem. Please try again in some time", Toast.LENGTH_SHORT).show();
                return;
            }
            // When the initial fetch was empty, failed or has not finished, forumAdapter is not
            // set, so the adapter has to be created here rather than notified.
            if (EMPTY_LIST || forumAdapter == null) {
                forumAdapter = new ForumAdapter(getActivity().getBaseContext(),
                        R.layout.forum_template, forumList, 0);
                forumListView.setAdapter(forumAdapter);
                emptyTextView.setVisibility(View.INVISIBLE);
                EMPTY_LIST = false;
            } else {
                forumAdapter.notifyDataSetChanged();
            }
            // Hides the dialog and clears the flag; IDEASTATE was already set OFF by the save
            // handler.
            forumDialog.setVisibility(View.INVISIBLE);
            forumListView.setVisibility(View.VISIBLE);
            VIEW_CHANGED_FLAG = false;
            Toast.makeText(getActivity(), "Sub-Category created", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * class used to fetch the forums notification in background on to an Asynchronous thread
     */
    private class FetchNotificationData extends AsyncTask<String, Integer, String> {

        /**
         * Requests per-forum notification counts and copies them into the ForumObjects already in
         * forumList.
         */
        String URL;
        String response;

        public FetchNotificationData(String url) {
            this.URL = url;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Uses the application context, so the request does not depend on the activity.
            RestClient client = new RestClient(URL, context);
            this.publishProgress(0);
            try {
                client.Execute(RestClient.RequestMethod.GET);
            } catch (ConnectException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // When cancelled, the response is discarded and progress 1 hides the progress bar.
            if (this.isCancelled()) {
                this.publishProgress(1);
                response = null;
            } else {
                response = client.getResponse();
            }
            return response;
        }

        @Override
        protected void onProgressUpdate(Integer... errorCode) {
            // Code 0 is sent at the start of each request and changes nothing; code 1 only hides
            // the progress bar.
            switch (errorCode[0]) {
                case 0:
                    break;
                case 1: {
                    if (pb != null) pb.setVisibility(View.INVISIBLE);
                    break;
                }
            }
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(String response) {

            // A response that is not JSON leaves the counts unchanged and shows an error in the
            // empty-view text.
            if (!Utils.isJson(response)) {
                emptyTextView.setText("Network Error! Could not Fetch the data");
                emptyTextView.setVisibility(View.VISIBLE);
                pb.setVisibility(View.INVISIBLE);

            } else {
                JSONNotification = null;
                try {
                    JSONNotification = new JSONArray(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // Reached when the response is JSON but not an array.
                if (JSONNotification == null) {
                    emptyTextView.setText("There is some network problem. Please try again in some time");
                    emptyTextView.setVisibility(View.VISIBLE);
                    pb.setVisibility(View.INVISIBLE);
                } else {
                    try {
                        // for each forum object, check for corresponding key in notification json object
                        for (int i = 0; i < JSONNotification.length(); i++) {
                            JSONObject l = JSONNotification.getJSONObject(i);
                            if (l!=null) {
                                for (int j=0; j < forumList.size(); j++){
                                    ForumObject f = forumList.get(j);
                                    if (l.has(Integer.toString(f.getPk()))) {
                                        f.setNotification(l.getString(Integer.toString(f.getPk())));
                                    }
                                }
                            }

                        }
                    } catch (JSONException e) {
                        // Counts applied before the parse error stay, and the adapter is still
                        // notified below.
                        Log.e("jsonFile", "3:error while parsing json");
                    }
                    if (!this.isCancelled()) {
                        // forumAdapter is set by FetchForums before this task is started, so it is
                        // not null here.
                        forumAdapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }

    /**
     * class used to fetch the forums in background on to an Asynchronous thread
     */
    private class FetchForums extends AsyncTask<String, Integer, String> {

        String URL;
        String response;

        public FetchForums(String url) {
            this.URL = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hidden on every exit of onPostExecute, and through onProgressUpdate when cancelled.
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            RestClient client = new RestClient(URL, context);
            this.publishProgress(0);
            try {
                client.Execute(RestClient.RequestMethod.GET);
            } catch (ConnectException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A cancelled task returns null, which onPostExecute reports as a network error.
            if (this.isCancelled()) {
                this.publishProgress(1);
                response = null;
            } else {
                response = client.getResponse();
            }
            return response;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(String response) {

            // Set before any return, so a sub-category that PostForum adds opens its posts
            // too, also after an empty or failed load.
            forumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemClicked,
                                        int position, long id) {

                    itemClicked.getFocusables(position);
                    itemClicked.setSelected(true);
                    // position indexes forumList directly, because the adapter shows this same
                    // list in the order it was sorted.
                    ForumObject forum = forumList.get(position);
                    Bundle bundle = new Bundle();
                    // The extras carry the chosen forum's key as text and its name.
                    bundle.putString("pk", Integer.toString(forum.getPk()));
                    bundle.putString("title", forum.getName());
                    Intent i = new Intent(getActivity(), PostListActivity.class);
                    i.putExtras(bundle);
                    startActivity(i);
                }
            });

            if (!Utils.isJson(response)) {
                emptyTextView.setText("Network Error! Could not Fetch the data");
                emptyTextView.setVisibility(View.VISIBLE);
                pb.setVisibility(View.INVISIBLE);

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
                try {
                    // Marks the list empty so a later PostForum builds the adapter, and returns
                    // before the listener call and the notification fetch.
                    if (list.length() == 0) {
                        emptyTextView.setText("Nothing to see here");
                        emptyTextView.setVisibility(View.VISIBLE);
                        pb.setVisibility(View.INVISIBLE);
                        EMPTY_LIST = true;
                        return;
                    }
                    for (int i = 0; i < list.length(); i++) {
                        // Every element needs an int "id" and a string "name"; the local pk
                        // shadows the field only inside this loop.
                        JSONObject j = list.getJSONObject(i);
                        Integer pk = j.getInt("id");
                        String name = j.getString("name");

                        ForumObject f = new ForumObject(pk, name);
                        f.setNotification("0");
                        forumList.add(f);

                    }
                } catch (JSONException e) {
                    // A bad element stops the loop, but the entries added before it are still
                    // shown.
                    Log.e("jsonFile", "1:error while parsing json");
                }
                // Adapter setup, the listener call and the notification fetch all run only for a
                // task that was not cancelled, while the fragment is still added.
                if (!this.isCancelled() && isAdded()) {
                    pb.setVisibility(View.INVISIBLE);
                    // The count is taken after parsing, so with three entries under the title
                    // "Sports" the host receives "Sports (3)"; sorting afterwards does not change
                    // it.
                    mListener.onPostNumberChanged(title + " (" + forumList.size() + ")");
                    // Sorting happens before the adapter is built, so click positions and
                    // PostForum's later inserts follow the same order.
                    Collections.sort(forumList, new MyComparator());
                    forumAdapter = new ForumAdapter(getActivity()
                            .getBaseContext(), R.layout.forum_template, forumList, 0);
                    forumListView.setAdapter(forumAdapter);

                    // fetch the notifications
                    timeStamp = getActivity().getSharedPreferences("BOOT_PREF",
                            Context.MODE_PRIVATE).getString("timeStamp",
                            "01/01/2013/00"); //01/01/2013/00 default value
                    // URL is the resource string, then the category key, a slash, the time stamp
                    // and a final slash; here pk is the field again, not the loop's local.
                    notificationTask = new FetchNotificationData(
                            getResources().getString(R.string.get_forum_subcategory_count)
                                    + pk + "/" + timeStamp + "/");
                    notificationTask.execute();
                }
            }

        }
    }


}
