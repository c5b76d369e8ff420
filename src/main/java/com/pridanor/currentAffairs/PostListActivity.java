/*
 * onCreate reads "pk" and "title", sets the theme and toolbar, wires the list clicks and the add
 * button, then calls loadPosts. loadPosts builds the request URL and starts FetchPosts. That task
 * shows the progress bar, runs a GET off the UI thread, and back on the UI thread rebuilds
 * postList, which postAdapter displays. postList is shared by the adapter, the click handler and
 * the task. It is only changed in onPostExecute, on the UI thread.
 */
package com.pridanor.currentAffairs;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import objects.PostAdapter;
import objects.PostObject;
import utilities.RestClient;
import utilities.Utils;

/**
 * Lists the posts of the forum subcategory passed as "pk" (a decimal string), titled with
 * "title". A post opens PostCommentActivity; the add button opens AddPostActivity for this
 * subcategory, and the list is fetched again when it returns RESULT_OK.
 */
public class PostListActivity extends AppCompatActivity {

    /**
     * Request code for AddPostActivity. onActivityResult reloads only when it sees this code
     * together with RESULT_OK.
     */
    private static final int RC_ADD_POST = 1;

    public Toolbar toolbar;
    public ListView postListView;
    public TextView emptyTextView;
    public ProgressBar pb;
    public FloatingActionButton fabAddPost;
    public Context context;
    public String pKey, title;
    public List<PostObject> postList = new ArrayList<PostObject>();
    public PostAdapter postAdapter;
    public int mThemeId = 0;
    /**
     * Holds the most recently started fetch; each loadPosts call overwrites it.
     */
    private FetchPosts fetchPosts = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Theme
        mThemeId = getSharedPreferences("BOOT_PREF", MODE_PRIVATE).getInt("nightMode", mThemeId);
        // A nonzero stored id is used as is; 0 stores and applies the base theme.
        if (mThemeId != 0) {
            setTheme(mThemeId);
        } else {
            mThemeId = R.style.AppTheme_Base;
            getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putInt("nightMode", mThemeId).commit();
            setTheme(mThemeId);
        }
        setContentView(R.layout.post_list);
        context = this;

        // Precondition: the starting intent carries extras. pKey and title are read once here and
        // reused by every reload.
        Bundle b = getIntent().getExtras();
        pKey = b.getString("pk");
        title = b.getString("title");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        pb = (ProgressBar) findViewById(R.id.progress);
        emptyTextView = (TextView) findViewById(R.id.emptyText);
        emptyTextView.setVisibility(View.INVISIBLE);

        postListView = (ListView) findViewById(R.id.postList);
        postAdapter = new PostAdapter(context, R.layout.post_template, postList, 0);
        postListView.setAdapter(postAdapter);
        postListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                // PostCommentActivity reads the post's pk as a decimal string.
                Bundle bundle = new Bundle();
                // position indexes postList directly. This holds only while the adapter and the
                // list agree, which notifyDataSetChanged after each rebuild keeps true.
                bundle.putString("pk", Integer.toString(postList.get(position).getPk()));
                Intent i = new Intent(PostListActivity.this, PostCommentActivity.class);
                i.putExtras(bundle);
                startActivity(i);
            }
        });

        fabAddPost = (FloatingActionButton) findViewById(R.id.buttonFloatAdd);
        fabAddPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AddPostActivity reads the subcategory pk as a string under "pk".
                Intent i = new Intent(PostListActivity.this, AddPostActivity.class);
                i.putExtra("pk", pKey);
                startActivityForResult(i, RC_ADD_POST);
            }
        });

        loadPosts();
    }

    private void loadPosts() {
        // The subcategory is appended to the resource text: pk "7" gives the resource followed by
        // "7&format=json". The resource must therefore end where the subcategory value belongs.
        fetchPosts = new FetchPosts(getResources().getString(R.string.get_forum_posts_by_subcategory)
                + pKey + "&format=json");
        fetchPosts.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code keeps the current list and makes no network call.
        if (requestCode == RC_ADD_POST && resultCode == RESULT_OK) {
            loadPosts();
        }
    }

    /**
     * Fetches the subcategory's posts, a JSON array of {"id","title","content","datetime",
     * "author","author_name","vote","subcategory"}, and replaces the list with them.
     */
    private class FetchPosts extends AsyncTask<String, Integer, String> {

        String URL;

        public FetchPosts(String url) {
            this.URL = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            RestClient restClient = new RestClient(URL, context);

            try {
                restClient.Execute(RestClient.RequestMethod.GET);
            } catch (ConnectException e) { // connection refused
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // AsyncTask passes a cancelled task's result to onCancelled instead of onPostExecute,
            // so returning null here just skips reading the response.
            if (isCancelled()) {
                return null;
            }

            // Connection errors above are only logged, so a failed request still reaches this
            // line. onPostExecute then uses Utils.isJson to decide whether the text is usable.
            return restClient.getResponse();
        }

        @Override
        protected void onPostExecute(String response) {
            pb.setVisibility(View.INVISIBLE);

            // A response that fails the JSON check leaves the previous posts in place and only
            // shows the error text.
            if (Utils.isJson(response) == false) {
                emptyTextView.setText("Network Error! Could not Fetch the data");
                emptyTextView.setVisibility(View.VISIBLE);
                Log.v("jsonFile", "Not JSON file, fetch posts");
                return;
            }

            // Clearing happens only after the JSON check. A network error therefore never empties
            // a list that is already shown.
            postList.clear();
            try {
                // A JSON object instead of an array makes this throw. The list then stays empty
                // and "No posts yet" is shown.
                JSONArray posts = new JSONArray(response);
                for (int i = 0; i < posts.length(); i++) {
                    JSONObject post = posts.getJSONObject(i);
                    // Each post must have id, title, datetime, content, author_name, vote and
                    // author; "subcategory" is not read.
                    postList.add(new PostObject(post.getInt("id"), post.getString("title"),
                            post.getString("datetime"), post.getString("content"),
                            post.getString("author_name"), "", post.getInt("vote"),
                            post.getInt("author"), 0));
                }
            } catch (JSONException e) {
                // A missing key or a wrong type stops the loop at that post. Posts parsed before
                // it are kept and shown.
                e.printStackTrace();
            }
            postAdapter.notifyDataSetChanged();

            // An empty list here covers both an empty array and a parse failure on the very first
            // post.
            if (postList.isEmpty()) {
                emptyTextView.setText("No posts yet");
                emptyTextView.setVisibility(View.VISIBLE);
            } else {
                emptyTextView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
