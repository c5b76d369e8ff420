package com.pridanor.currentAffairs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

import utilities.RestClient;

/**
 * Screen for writing a forum post under the subcategory passed in as "pk". It posts the post as
 * JSON and, once the server has answered, closes with RESULT_OK.
 */
public class AddPostActivity extends AppCompatActivity {

	private EditText postTitleBox, contentBox;
	private FloatingActionButton savePost;
	private Context context;
	private String postTitle, contentString;
	private String pKey = null;
	private ProgressBar pb;
	private Toolbar toolbar;
	private PostPost postPost = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_post);

		context = this;

		((CivilServiceGuide) getApplication())
				.getTracker(CivilServiceGuide.TrackerName.APP_TRACKER);

		// The launching intent must carry a "pk" extra. It becomes the "subcategory" field of the
		// outgoing post.
		pKey = getIntent().getExtras().getString("pk");
		Log.v("PK", pKey);
		toolbar = (Toolbar) findViewById(R.id.tool_bar);

		setSupportActionBar(toolbar);
		setTitle("Create A Post");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		pb = (ProgressBar) findViewById(R.id.progress);
		pb.setVisibility(View.INVISIBLE);

		postTitleBox = (EditText) findViewById(R.id.PostTitle);
		contentBox = (EditText) findViewById(R.id.postContent);

		savePost = (FloatingActionButton) findViewById(R.id.buttonFloatSave);
		savePost.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// One upload at a time: a second tap while it runs would post the same post twice.
				if (postPost != null && postPost.getStatus() != AsyncTask.Status.FINISHED)
					return;
				// The title is trimmed first, so a title of only spaces counts as empty.
				postTitle = postTitleBox.getText().toString();
				postTitle = postTitle.trim();

				if (postTitle.length() == 0)
					Toast.makeText(context, "Please Enter a Title",
							Toast.LENGTH_LONG).show();

				else {
					// The editor text is turned into HTML so its formatting travels with the post.
					// The emptiness check runs on that HTML string, not on the raw text.
					contentString = Html.toHtml(contentBox.getText());
					contentString = contentString.trim();
					if (contentString.length() == 0)
						Toast.makeText(context, "Please Enter some content",
								Toast.LENGTH_LONG).show();
					else {
						
						
						// Hide the keyboard before the upload starts.
						InputMethodManager imm = (InputMethodManager) 
								getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
							imm.hideSoftInputFromWindow(getCurrentFocus()
									.getWindowToken(), 0);
						}
						

						SharedPreferences myPrefs = getSharedPreferences(
								"BOOT_PREF", MODE_PRIVATE);
						// Falls back to 0 when no user id has been stored.
						int userId = myPrefs.getInt("userId", 0);

						JSONObject jsonObj = new JSONObject();
						try {
							jsonObj.put("title", postTitle);
							jsonObj.put("content", contentString);
							jsonObj.put("subcategory", pKey);
							jsonObj.put("author", userId);
							// A new post always starts with a vote count of 0.
							jsonObj.put("vote", 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log.v("JSON GOING OUT", jsonObj.toString());

						// The endpoint comes from the post_forum_posts string resource.
						postPost = new PostPost(getResources().getString(
								R.string.post_forum_posts), jsonObj);
						postPost.execute();

					}
				}

			}

		});

	}

	@Override
	public void onStart() {
		super.onStart();
		// Get an Analytics tracker to report app starts & uncaught exceptions
		// etc.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop the analytics tracking
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_add_post, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		switch (id) {
		case R.id.action_settings:
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends the post off the UI thread and shows the progress bar while it runs.
	 */
	private class PostPost extends AsyncTask<String, Integer, String> {

		String URL;
		JSONObject jsonObject;

		public PostPost(String postUrl, JSONObject json) {
			this.URL = postUrl;
			this.jsonObject = json;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... arg0) {

			Log.v("Article Fragment", "Fetching data");
			this.publishProgress(0);
			String httpResponse = null;

			RestClient postdata = new RestClient(URL, jsonObject, context);

			try {
				postdata.executePost();

			} catch (Exception e) {
				e.printStackTrace();
			}

			httpResponse = postdata.getResponse();

			Log.v("POST response", "This = " + httpResponse);

			// A cancelled task hands null to the caller.
			if (isCancelled()) {
				httpResponse = null;
			}
			return httpResponse;
		}

		@Override
		protected void onPostExecute(String res) {

			// A failed request (null) keeps the screen open with the post as typed and says so;
			// an answer closes it with RESULT_OK.
			pb.setVisibility(View.INVISIBLE);
			if (res == null) {
				Toast.makeText(context, "There is some network problem. Please try again in some time",
						Toast.LENGTH_LONG).show();
				return;
			}
			setResult(RESULT_OK);
			finish();
		}

	}

}
