/*
 * Shows one forum post followed by its comments, and lets the user add a comment and vote on the
 * post or on any comment. onCreate reads the post key and starts FetchPost. On success, FetchPost
 * puts the post into the adapter's mComments list as row 0 and starts FetchComment and
 * FetchPostVotesData. FetchComment appends the first page of comments, starts FetchVotesData and
 * installs a scroll listener that loads later pages through FetchCommentEndless. PostComment and
 * VoteUpDown send the user's comment or vote and then patch the matching row of mComments. All the
 * tasks share the activity's fields (pb, noItems, list, nextURL, pos), rely on the post staying at
 * index 0 with comments after it, and take the user id from the "BOOT_PREF" preferences,
 * defaulting to 0.
 */
package com.pridanor.currentAffairs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import objects.FCommentObject;
import objects.PostObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.RestClient;
import utilities.Utils;

public class PostCommentActivity extends AppCompatActivity {
	public static MenuItem addMenu;
	public TextView noItems;
	public String name, email;
	/**
	 * pKey is the post key from the "pk" extra and goes into the post URL, the comments URL and
	 * each new comment's payload. nextURL holds the paging link of the last comment page read,
	 * which the scroll listener requests next.
	 */
	public String pKey, nextURL, previousURL, contentString;
	public ListView commentListView;
	public ProgressBar pb;
	public ProgressDialog pd;
	public PostObject post;
	public Dialog dialog;
	public Context context;
	public EditText contentBox;
	public FloatingActionButton submit, fabAddComment;
	public FetchPost fetchPost;
	public FetchComment fetchComments;
	public FetchCommentEndless fetchCommentEndless;
	public PostComment postComment;
	/**
	 * Row index of the last vote button tapped, found from the button's parent view in each vote
	 * click listener and then passed to getItem.
	 */
	public int pos;
	/**
	 * Scratch object: FetchPost fills it with the post row, and each comment page replaces it with
	 * a fresh object for every comment before adding it to mComments.
	 */
	public FCommentObject commentObject;
	/**
	 * Gets a copy of every fetched comment, but the adapter shown draws its rows from mComments,
	 * not from this list.
	 */
	public List<FCommentObject> commentList = new ArrayList<FCommentObject>();
	public PostAndCommentAdapter postAndCommentAdapter;
	/**
	 * Counts the extra comment pages requested. The scroll listener treats each page as 20 rows,
	 * so the next page is requested once the last visible row reaches pageNumber*20+18.
	 */
	public int pageNumber = 0;
	public LinearLayout linearCommentBox;
	/**
	 * Last page of JSON parsed by FetchPost, FetchComment or FetchCommentEndless; each of them
	 * overwrites it.
	 */
	private JSONObject list = null;
	/**
	 * Set to true when a comment or vote fetch returns an empty "results" array, or when the first
	 * comment page cannot be parsed.
	 */
	public boolean EMPTY_LIST = false;
	public Toolbar toolbar;
	/**
	 * 1 while the comment editor is showing and 0 otherwise; onBackPressed reads it to choose
	 * between closing the editor and finishing.
	 */
	public int addCommentFlag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_comment);

		((CivilServiceGuide) getApplication())
				.getTracker(CivilServiceGuide.TrackerName.APP_TRACKER);

		// Kept in a field so the async tasks and the adapter can reach the activity for toasts,
		// preferences, system services and RestClient.
		context = this;

		/* Setting Toolbar and Back Key */
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		setTitle("CSG");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The toolbar's up arrow goes through onBackPressed, so it also closes the editor before
		// it leaves the screen.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The launching intent must carry extras with a "pk" string; with no extras at all,
		// getExtras returns null and this line throws.
		Bundle b = getIntent().getExtras();
		pKey = b.getString("pk");
		postAndCommentAdapter = new PostAndCommentAdapter(context);
		post = new PostObject();
		commentObject = new FCommentObject();

		commentListView = (ListView) findViewById(R.id.postComment);
		linearCommentBox = (LinearLayout) findViewById(R.id.linear_comment_dialog);
		// Start state: the editor, the submit button and the empty message are hidden, and the
		// progress bar is shown until the first fetch finishes.
		linearCommentBox.setVisibility(View.INVISIBLE);
		pb = (ProgressBar) findViewById(R.id.progress);
		pb.setVisibility(View.VISIBLE); // Show loading
		noItems = (TextView) findViewById(R.id.NoComment);
		noItems.setVisibility(View.INVISIBLE);
		submit = (FloatingActionButton) findViewById(R.id.submitdialog);
		submit.setVisibility(View.INVISIBLE);
		fabAddComment = (FloatingActionButton) findViewById(R.id.buttonFloatAdd);

		// Switches into add-comment mode by hiding the list and the button, showing the editor and
		// setting addCommentFlag; invalidateOptionsMenu rebuilds the menu for the new mode.
		fabAddComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				commentListView.setVisibility(View.INVISIBLE);
				linearCommentBox.setVisibility(View.VISIBLE);
				fabAddComment.setVisibility(View.INVISIBLE);
				setTitle("Add A Comment");
				addCommentFlag = 1;
				invalidateOptionsMenu();
				// Cleared on every entry, so text from an earlier draft is not sent again.
				contentBox = (EditText) findViewById(R.id.ucomment);
				contentBox.setText("");
				submit.setVisibility(View.VISIBLE);

				// A fresh submit listener is installed on every tap of the add button and replaces
				// the previous one, so there is only one per button.
				submit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Trimming makes a comment of only spaces or line breaks count as empty,
						// which triggers the prompt instead of a request.
						contentString = contentBox.getText().toString();
						contentString = contentString.trim();
						if (contentString.length() == 0)
							Toast.makeText(context,
									"Please Enter the comment",
									Toast.LENGTH_LONG).show();
						else {
							// Submitting the comment:
							InputMethodManager imm = (InputMethodManager) context
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							if (imm != null) {
								imm.hideSoftInputFromWindow(v.getWindowToken(),
										0);
							}

							SharedPreferences prefs = getSharedPreferences(
									"BOOT_PREF", MODE_PRIVATE);
							// A user who has no stored id is sent as author 0.
							int userId = prefs.getInt("userId", 0); // get User
																	// info:

							JSONObject jsonObj = new JSONObject();

							// add values to the json object
							try {
								// The post key goes in as the string taken from the intent, and a
								// new comment starts with vote 0.
								jsonObj.put("content", contentString);
								jsonObj.put("post", pKey);
								jsonObj.put("author", userId);
								jsonObj.put("vote", 0);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The POST target is the post_forum_comment resource. PostComment
							// switches the UI back to the list itself once the answer arrives.
							postComment = new PostComment(
									getResources().getString(
											R.string.post_forum_comment),
									jsonObj);
							postComment.execute();
						}
					}
				});

			}
		});
		// The post detail URL is get_forum_posts + pKey + "/?format=json"; for pKey "42" the path
		// ends in "42/?format=json".
		fetchPost = new FetchPost(getResources().getString(
				R.string.get_forum_posts)
				+ pKey + "/?format=json");
		fetchPost.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_post_comment, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		switch (id) {
		case R.id.action_settings: {
			Intent settingsIntent = new Intent(PostCommentActivity.this,
					SettingsActivity.class);
			startActivity(settingsIntent);
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The start and stop reports are paired, so each visible period of this screen is reported
		// to analytics.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onBackPressed() {
        setTitle("CSG");
		// In editor mode, back only restores the list view and the add button; in list mode it
		// closes the screen.
		if (addCommentFlag == 1) {
			commentListView.setVisibility(View.VISIBLE);
			linearCommentBox.setVisibility(View.INVISIBLE);
			submit.setVisibility(View.INVISIBLE);
			fabAddComment.setVisibility(View.VISIBLE);
			addCommentFlag = 0;
			invalidateOptionsMenu();
		} else {
			finish();
		}
	}

	/**
	 * Sends a new comment as a JSON POST and inserts the server's copy of it at index 1, directly
	 * below the post.
	 */
	private class PostComment extends AsyncTask<String, Integer, String> {

		String URL;
		JSONObject jsonObject;

		public PostComment(String postUrl, JSONObject jsonObj) {
			super();
			URL = postUrl;
			jsonObject = jsonObj;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Leaves editor mode by setting the flag and title before the request finishes, so a
			// back press during the upload finishes the activity; the views themselves are
			// switched back in onPostExecute.
			pb.setVisibility(View.VISIBLE);// Showing the progress bar
            setTitle("CSG");
            addCommentFlag = 0;
            invalidateOptionsMenu();
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Progress code 0 does nothing in onProgressUpdate; only code 1, sent on cancellation,
			// hides the progress bar.
			publishProgress(0);

			RestClient postdata = new RestClient(URL, jsonObject, context);
			// A failure in executePost is only printed, and whatever getResponse returns
			// afterwards is passed on to onPostExecute.
			try {
				// execute the post request:
				postdata.executePost();
			} catch (Exception e1) {

				e1.printStackTrace();
			}
			String response = postdata.getResponse();

			Log.v("POST response", "This = " + response);

			// Cancellation is checked only after the request has run, so a cancelled task still
			// sends the comment.
			if (isCancelled()) {// check if task has been cancelled:
				publishProgress(1);
				return null;
			} // end if

			return response;
		}

		@Override
		protected void onProgressUpdate(Integer... errorCode) {
			switch (errorCode[0]) {
			case 1: // the task was cancelled:
				if (pb != null) // hide the progress bar:
					pb.setVisibility(View.INVISIBLE);

				break;

			case 0:
				break;
			}// end switch
		}

		@Override
		protected void onPostExecute(String response) {
			int id = 0;
			int vote = 0;

			// Convert the response to a comment and insert it below the post
			JSONObject j;
			// If the response is not JSON, ja stays empty, so getJSONObject(0) below throws a
			// JSONException and the catch shows the network message.
			JSONArray ja = new JSONArray();
			try {
				if (Utils.isJson(response))
					ja = new JSONArray(response);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			try {

				// The answer must be an array whose element 0 carries "pk" and a "fields" object
				// with datetime, content, author, vote and post.
				j = ja.getJSONObject(0);
				JSONObject jo = j.getJSONObject("fields");

				id = j.getInt("pk");
				String datetime = jo.getString("datetime");
				// A value longer than 10 characters is cut to its first 16 characters, and the T
				// becomes two spaces, so "yyyy-MM-ddTHH:mm:ss" turns into "yyyy-MM-dd  HH:mm".
				// This assumes any such value has at least 16 characters.
				if (datetime.length() > 10) {

					datetime = datetime.substring(0, 16);
					datetime = datetime.replace("T", "  ");
				}
				String content = jo.getString("content");
				String name = "";
				int author = jo.getInt("author");
				vote = jo.getInt("vote");
				int post = jo.getInt("post");
				// Element 1 of the answer supplies the author's display name through its
				// "fields.name".
				jo = ja.getJSONObject(1).getJSONObject("fields");
				name = jo.getString("name");
				// Index 1 places the newest comment first under the post. This needs the post row
				// at index 0 already, because add(1, ...) throws on an empty list.
				postAndCommentAdapter.mComments.add(
						1,
						new FCommentObject(id, datetime, content, name, "",
								author, vote, post, 0));
				noItems.setVisibility(View.INVISIBLE);
				Toast.makeText(context, "Comment Posted", Toast.LENGTH_SHORT)
						.show();

			} catch (JSONException e) {
				// A failed request or an answer that is no comment adds nothing and says so.
				e.printStackTrace();
				Toast.makeText(context, "There is some network problem. Please try again in some time",
						Toast.LENGTH_LONG).show();
			}
			// Runs after both success and failure, returning the screen to list mode and hiding
			// the progress bar.
			postAndCommentAdapter.notifyDataSetChanged();
			commentListView.setVisibility(View.VISIBLE);
			linearCommentBox.setVisibility(View.INVISIBLE);
			submit.setVisibility(View.INVISIBLE);
			fabAddComment.setVisibility(View.VISIBLE);
			pb.setVisibility(View.INVISIBLE);
		}// end onPostExecute

	}// end PostComment

	/**
	 * Loads the post detail as a JSON object, then chains the first comment page and the user's
	 * post votes.
	 */
	private class FetchPost extends AsyncTask<String, Integer, String> {

		String URL;

		public FetchPost(String getUrl) {
			super();
			URL = getUrl;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {

			RestClient client = new RestClient(URL, context);

			publishProgress(0);
			// A ConnectException is dropped without printing, and other exceptions are printed. In
			// every case the client's response is still read, unless the task was cancelled.
			try {
				// execute the get request of client:
				client.Execute(RestClient.RequestMethod.GET);
			} catch (ConnectException e) {
				// do nothing
			} catch (Exception e) {
				e.printStackTrace();
			}

			String response;
			// A cancelled task returns null, which fails the isJson check in onPostExecute.
			if (isCancelled()) {// check if task has been cancelled:
				publishProgress(1);
				response = null;
			} // end if
			else {
				response = client.getResponse();
			} // end else
			return response;
		}

		@Override
		protected void onProgressUpdate(Integer... errorCode) {
			switch (errorCode[0]) {

			case 0:

				break;

			case 1:

				if (pb != null)
					pb.setVisibility(View.INVISIBLE);
				break;
			}
		}

		@Override
		protected void onPostExecute(String response) {
			// A non-JSON answer only shows a toast and hides the progress bar; no adapter is
			// attached and no comments are requested.
			if (Utils.isJson(response) != true) {
				Toast.makeText(context,
						"You are on slow internet connection \n\n \t\t "
								+ "Retrying... ", Toast.LENGTH_LONG).show();
				pb.setVisibility(View.INVISIBLE);

			} else {
				// Reset before parsing, so a parse failure leaves null instead of an earlier
				// page's object.
				list = null;
				try {
					list = new JSONObject(response);
				} catch (JSONException e1) {

					e1.printStackTrace();
				}

				if (list == null) {
					noItems.setText("There is some network problem. Please try again in some time");
					noItems.setVisibility(View.VISIBLE);
					pb.setVisibility(View.INVISIBLE);
				} else {

					try {
						post.setPk(list.getInt("id"));
						post.setTitle(list.getString("title"));
						post.setContent(list.getString("content"));
						post.setDatetime(list.getString("datetime"));

						// The post is stored in the same FCommentObject shape as comments so that
						// it can be row 0. Its title goes into userName and its author_name into
						// email, and getView reads them there for the heading and the "Author:"
						// line.
						commentObject = new FCommentObject();
						commentObject.setPk(list.getInt("id"));
						commentObject.setUserName(list.getString("title"));
						commentObject.setContent(list.getString("content"));
						commentObject.setEmail(list.getString("author_name"));
						commentObject.setDate(list.getString("datetime"));
						commentObject.setAuthor(list.getInt("author"));
						commentObject.setVote(list.getInt("vote"));
						commentObject.setSubCategory(list
								.getInt("subcategory"));

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// On first load mComments is empty, so the post lands at index 0; every later
					// index lookup depends on this. If a key is missing, the partly filled object
					// is still added.
					postAndCommentAdapter.mComments.add(commentObject);
					// The adapter is attached only here, once the post row exists.
					commentListView.setAdapter(postAndCommentAdapter);
					// The comments URL is get_forum_comment_by_post + pKey + "&format=json". It is
					// started together with the post-vote fetch, and the two may finish in either
					// order.
					fetchComments = new FetchComment(getResources().getString(
							R.string.get_forum_comment_by_post)
							+ pKey + "&format=json");
					fetchComments.execute();

					// fetch the votes on the post by the current user:
					SharedPreferences prefs = getSharedPreferences("BOOT_PREF",
							MODE_PRIVATE);
					int userId = prefs.getInt("userId", 0);
					// Requests the current user's votes on posts, get_post_vote + userId;
					// onPostExecute of that task matches them against row 0.
					FetchPostVotesData fetchPostVotesData = new FetchPostVotesData(
							getResources().getString(R.string.get_post_vote)
									+ Integer.toString(userId));
					fetchPostVotesData.execute();

				}

			}
		}

	}

	/**
	 * Loads the first page of comments and installs the scroll listener that fetches the pages
	 * after it.
	 */
	private class FetchComment extends AsyncTask<String, Integer, String> {
		String URL;

		public FetchComment(String getUrl) {
			super();
			URL = getUrl;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {

			RestClient client = new RestClient(URL, context);

			publishProgress(0);
			try {
				client.Execute(RestClient.RequestMethod.GET);
			} catch (ConnectException e) {

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (isCancelled()) {
				publishProgress(1);
				return null;
			} else
				return client.getResponse();
		}

		@Override
		protected void onProgressUpdate(Integer... errorCode) {
			switch (errorCode[0]) {
			case 1: // the task was cancelled:
				if (pb != null) // hide the progress bar:
					pb.setVisibility(View.INVISIBLE);

				break;

			case 0:
				break;
			}// end switch
		}

		@Override
		protected void onPostExecute(String response) {

			if (Utils.isJson(response) != true) {
				Toast.makeText(context,
						"You are on slow internet connection \n\n \t\t "
								+ "Retrying... ", Toast.LENGTH_LONG).show();
				pb.setVisibility(View.INVISIBLE);

			} else {
				list = null;
				try {
					list = new JSONObject(response);
				} catch (JSONException e1) {

					e1.printStackTrace();
				}

				// A parse failure shows the network message and stops: no votes are fetched and no
				// scroll listener is set.
				if (list == null) {
					noItems.setText("There is some network problem. Please try again in some time");
					pb.setVisibility(View.INVISIBLE);
					noItems.setVisibility(View.VISIBLE);
					EMPTY_LIST = true;
				} else {

					JSONObject j;

					try {
						// A page needs a "results" array plus "next" and "previous" links; a
						// missing key throws and ends the parsing early.
						JSONArray jArray = list.getJSONArray("results");
						// With no comments, noItems is shown with whatever text it currently
						// holds, and neither the vote fetch nor the scroll listener is set up.
						if (jArray.length() == 0) {
							noItems.setVisibility(View.VISIBLE);
							pb.setVisibility(View.INVISIBLE);
							EMPTY_LIST = true;

							return;
						}
						// Stored for the scroll listener, which requests this link as the next
						// page.
						nextURL = list.getString("next");
						previousURL = list.getString("previous");

						// Each entry needs id, content, datetime, author_name, author, vote and
						// post. Dates are cut the same way as in PostComment, and rows are
						// appended after the post in server order.
						for (int i = 0; i < jArray.length(); i++) {

							j = jArray.getJSONObject(i);

							Integer pk = j.getInt("id");
							String content = j.getString("content");
							String datetime = j.getString("datetime");
							if (datetime.length() > 10) {
								datetime = datetime.substring(0, 16);
								datetime = datetime.replace("T", "  ");
							}
							String name = j.getString("author_name");
							int author = j.getInt("author");
							int vote = j.getInt("vote");
							int post = j.getInt("post");

							commentList.add(new FCommentObject(pk, datetime,
									content, name, "", author, vote, post, 0));
							commentObject = new FCommentObject();
							commentObject.setPk(pk);
							commentObject.setContent(content);
							commentObject.setDate(datetime);
							commentObject.setEmail("");
							commentObject.setUserName(name);
							commentObject.setAuthor(author);
							commentObject.setVote(vote);
							commentObject.setPost(post);

							postAndCommentAdapter.mComments.add(commentObject);

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Runs even after a mid-page JSONException, so the comments added before the
					// bad entry are still shown.
					postAndCommentAdapter.notifyDataSetChanged();
					// Fetching the votes by the current user in the comment:
					SharedPreferences prefs = getSharedPreferences("BOOT_PREF",
							MODE_PRIVATE);
					int userId = prefs.getInt("userId", 0);
					// Started only after the comments are in mComments, because FetchVotesData
					// matches the user's votes against rows 1 and up.
					FetchVotesData fetchVotesData = new FetchVotesData(
							getResources().getString(R.string.get_comment_vote)
									+ Integer.toString(userId));
					fetchVotesData.execute();

					pb.setVisibility(View.INVISIBLE);
					// Installed once per successful first page. With pageNumber 0, an idle scroll
					// whose last visible row is 18 or more requests nextURL.
					commentListView
							.setOnScrollListener(new AbsListView.OnScrollListener() {
								@Override
								public void onScrollStateChanged(
										AbsListView view, int scrollState) {

									// load the next page when scrolling stops near the end of the loaded pages
									if (scrollState == SCROLL_STATE_IDLE) {
										// The last page's "next" is JSON null, read as "null": no more pages.
										if (view.getLastVisiblePosition() >= (pageNumber
												* 20 + 20 - 2) && !"null".equals(nextURL)) {

											// Incremented before the request, so the next
											// threshold moves up 20 rows (38 after the first extra
											// page) whether or not that page loads.
											pageNumber++;
											fetchCommentEndless = new FetchCommentEndless(
													nextURL);
											fetchCommentEndless.execute();

										}

									}
								}

								@Override
								public void onScroll(AbsListView view,
										int firstVisibleItem,
										int visibleItemCount, int totalItemCount) {
								}
							});

				}

			}
		}

	}

	static class PostViewHolder {
		TextView txtName;
		TextView txtdatetime;
		TextView author;
		TextView txtContent;

	}

	static class CommentViewHolder {

		TextView date, name, summary;
	}

	/**
	 * Draws mComments as rows: position 0 is the post, with an HTML body and vote buttons, and
	 * every other position is a comment row. Each call inflates a new view and ignores
	 * convertView.
	 */
	public class PostAndCommentAdapter extends BaseAdapter {

		public PostObject mPost = new PostObject();
		public List<FCommentObject> mComments = new ArrayList<FCommentObject>();

		private LayoutInflater mInflater;
		private Context context;

		public PostAndCommentAdapter(Context ctx) {
			context = ctx;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {

			return mComments.size();
		}

		@Override
		public Object getItem(int position) {
			return mComments.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Offsets ids by one, so the post row gets -1 and the first comment gets 0.
			return position - 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			Typeface tf = null;

			switch (position) {
			case 0:
				// The Roboto typeface is created only for row 0; comment rows reach their
				// setTypeface calls with tf still null.
				tf = Typeface.createFromAsset(context.getAssets(),"font/Roboto-Regular.ttf");
				FCommentObject post = (FCommentObject) getItem(position);
				v = mInflater.inflate(R.layout.post_comment_template, null);
				TextView txtName = (TextView) v.findViewById(R.id.heading);
				txtName.setText(post.getUserName());
				txtName.setTypeface(tf);

				TextView author = (TextView) v.findViewById(R.id.username);
				// The post's author name was stored in the email field by FetchPost.
				author.setText("Author: " + post.getEmail());
				author.setTypeface(tf);

				TextView txtdatetime = (TextView) v.findViewById(R.id.list_date);
				txtdatetime.setTypeface(tf);
				String datetime = post.getDate();
				// FetchPost stores the raw datetime, so the post date is cut here. A value that is
				// already 16 characters long passes through unchanged.
				if (datetime.length() > 10) {
					datetime = datetime.substring(0, 16);
					datetime = datetime.replace("T", "  ");
				}
				txtdatetime.setText(datetime);

				WebView contentText = (WebView) v.findViewById(R.id.content);

				// Wraps the post content, inserted as HTML as it stands, in a page whose font-face
				// points at the app's bundled Roboto asset.
				String head =
				 "<head><style>@font-face {font-family: 'roboto';src: url('file:///android_asset/font/Roboto-Regular.ttf');}body {font-family: 'roboto';}</style></head>";
				String content = post.getContent();
				String htmlData = "<html>" +
				 head +
				 "<body style=\"font-family: roboto\">"
				 + content + "</body></html>";
				
				final ImageButton like = (ImageButton) v
						.findViewById(R.id.like_button);
				final ImageButton dislike = (ImageButton) v
						.findViewById(R.id.dislike_button);

				contentText.loadDataWithBaseURL(null, htmlData, "text/html",
						"UTF-8", null);
				TextView vote = (TextView) v.findViewById(R.id.vote_number);
				vote.setText(Integer.toString(post.getVote()));
				vote.setTypeface(tf);

				like.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Finds the row of the tapped button through its parent view and keeps it
						// in pos; for this button it resolves to the post row.
						pos = commentListView.getPositionForView((View) v
								.getParent());
						FCommentObject post = (FCommentObject) getItem(pos);
						post.getVote();

						JSONObject jsonObj = new JSONObject();
						SharedPreferences prefs = context
								.getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE);
						int userId = prefs.getInt("userId", 0);

						// A post vote sends id, title, content, subcategory, author, vote +1 and
						// the voter's user id. Having no "post" key marks it as a post vote in
						// VoteUpDown.
						try {
							jsonObj.put("id", post.getPk());
							jsonObj.put("title", post.getUserName());
							jsonObj.put("content", post.getContent());
							jsonObj.put("subcategory", post.getSubCategory());
							jsonObj.put("author", post.getAuthor());
							jsonObj.put("vote", 1);
							jsonObj.put("voter", userId);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log.v("JSON GOING OUT", jsonObj.toString());
						// Sent as PUT to post_forum_posts + pk + "/"; for pk 7 the URL ends in
						// "7/".
						VoteUpDown voteUpDown = new VoteUpDown(
								getResources().getString(
										R.string.post_forum_posts)
										+ Integer.toString(post.getPk()) + "/",
								jsonObj);
						Log.v("forum notification read",
								getResources().getString(
										R.string.post_forum_posts)
										+ Integer.toString(post.getPk())
										+ "/"
										+ jsonObj.toString());
						voteUpDown.execute();

					}
				});

				// Vote Down Button:
				dislike.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						
						pos = commentListView.getPositionForView((View) v
								.getParent());
						FCommentObject post = (FCommentObject) getItem(pos);
						post.getVote();
						JSONObject jsonObj = new JSONObject();
						SharedPreferences prefs = context
								.getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE);
						int userId = prefs.getInt("userId", 0);
						try {
							jsonObj.put("id", post.getPk());
							jsonObj.put("title", post.getUserName());
							jsonObj.put("content", post.getContent());
							jsonObj.put("subcategory", post.getSubCategory());
							jsonObj.put("author", post.getAuthor());
							// The down vote sends the same fields with vote -1.
							jsonObj.put("vote", -1);
							jsonObj.put("voter", userId);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log.v("JSON GOING OUT", jsonObj.toString());
						VoteUpDown voteUpDown = new VoteUpDown(
								getResources().getString(
										R.string.post_forum_posts)
										+ Integer.toString(post.getPk()) + "/",
								jsonObj);
						Log.v("forum notification read",
								getResources().getString(
										R.string.post_forum_posts)
										+ Integer.toString(post.getPk())
										+ "/"
										+ jsonObj.toString());
						voteUpDown.execute();

					}
				});
				// Set by FetchPostVotesData or VoteUpDown. A negative value disables the down
				// button, a positive one disables the up button, and 0 leaves both as inflated.
				int upDownVote = post.getUpOrDownVote();
				if (upDownVote < 0) {
					dislike.setClickable(false);
					like.setClickable(true);
				}

				if (upDownVote > 0) {
					like.setClickable(false);
					dislike.setClickable(true);
				}

				break;

			default:
				// Comment row: shows the name with " says", the content as plain text, the date
				// and the vote count.
				FCommentObject comments = (FCommentObject) getItem(position);
				v = mInflater.inflate(R.layout.f_comment_template, null);

				TextView name = (TextView) v.findViewById(R.id.username);
				name.setTypeface(tf);

				TextView summary = (TextView) v.findViewById(R.id.content);
				summary.setTypeface(tf);
				TextView date = (TextView) v.findViewById(R.id.date_time);
				date.setTypeface(tf);
				name.setText(comments.getUserName() + " says");
				summary.setText(comments.getContent());
				date.setText(comments.getDate());

				TextView commentVote = (TextView) v
						.findViewById(R.id.vote_number);
				commentVote.setText(Integer.toString(comments.getVote()));

				ImageButton commentLike = (ImageButton) v
						.findViewById(R.id.like_button);
				commentLike.setBackgroundResource(R.drawable.white_button);

				commentLike.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						pos = commentListView.getPositionForView((View) v
								.getParent());
						FCommentObject comment = (FCommentObject) getItem(pos);
						comment.getVote();

						JSONObject jsonObj = new JSONObject();
						SharedPreferences prefs = context
								.getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE);
						int userId = prefs.getInt("userId", 0);

						try {
							// A comment vote carries its "post" field, which makes VoteUpDown skip
							// the post row when it looks for the matching id.
							jsonObj.put("id", comment.getPk());
							jsonObj.put("content", comment.getContent());
							jsonObj.put("post", comment.getPost());
							jsonObj.put("author", comment.getAuthor());
							jsonObj.put("vote", 1);
							jsonObj.put("voter", userId);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log.v("JSON GOING OUT", jsonObj.toString());
						// Sent as PUT to post_forum_comment + the comment's pk + "/".
						VoteUpDown voteUpDown = new VoteUpDown(
								getResources().getString(
										R.string.post_forum_comment)
										+ Integer.toString(comment.getPk())
										+ "/", jsonObj);
						Log.v("forum notification read",
								getResources().getString(
										R.string.post_forum_comment)
										+ Integer.toString(comment.getPk())
										+ "/"
										+ jsonObj.toString());
						voteUpDown.execute();

					}
				});

				ImageButton commentDislike = (ImageButton) v
						.findViewById(R.id.dislike_button);
				commentDislike.setBackgroundResource(R.drawable.white_button);
				// Vote Down Button:
				commentDislike.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						pos = commentListView.getPositionForView((View) v
								.getParent());
						FCommentObject comment = (FCommentObject) getItem(pos);
						comment.getVote();

						JSONObject jsonObj = new JSONObject();
						SharedPreferences prefs = context
								.getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE);
						int userId = prefs.getInt("userId", 0);

						try {
							jsonObj.put("id", comment.getPk());
							jsonObj.put("content", comment.getContent());
							jsonObj.put("post", comment.getPost());
							jsonObj.put("author", comment.getAuthor());
							// The down vote sends the same comment fields with vote -1.
							jsonObj.put("vote", -1);
							jsonObj.put("voter", userId);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log.v("JSON GOING OUT", jsonObj.toString());
						VoteUpDown voteUpDown = new VoteUpDown(
								getResources().getString(
										R.string.post_forum_comment)
										+ Integer.toString(comment.getPk())
										+ "/", jsonObj);

						Log.v("forum notification read",
								getResources().getString(
										R.string.post_forum_comment)
										+ Integer.toString(comment.getPk())
										+ "/"
										+ jsonObj.toString());
						voteUpDown.execute();

					}
				});

				// Same rule as for the post: the button matching the user's recorded direction is
				// made unclickable.
				upDownVote = comments.getUpOrDownVote();
				if (upDownVote < 0) {
					commentDislike.setClickable(false);
					commentLike.setClickable(true);
				}

				if (upDownVote > 0) {
					commentLike.setClickable(false);
					commentDislike.setClickable(true);
				}

				break;
			}
			return v;
		}
	}

	/**
	 * Loads the page at nextURL and appends its comments to mComments, after the rows already
	 * shown.
	 */
	private class FetchCommentEndless extends AsyncTask<String, Void, String> {
		String URL;

		public FetchCommentEndless(String getUrl) {
			super();
			URL = getUrl;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {

			RestClient client = new RestClient(URL, context);
			// Progress updates are empty for this task, so this call has no effect.
			publishProgress();
			try {
				client.Execute(RestClient.RequestMethod.GET);
			} catch (ConnectException e) {

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (isCancelled())
				return null;
			else
				return client.getResponse();
		}

		@Override
		protected void onProgressUpdate(Void... errorCode) {

		}

		@Override
		protected void onPostExecute(String response) {
			// A failed page leaves earlier rows in place and shows the network message in noItems.
			if (Utils.isJson(response) != true) {
				noItems.setText("Network Error, Could not Fetch the data");
				noItems.setVisibility(View.VISIBLE);
				pb.setVisibility(View.INVISIBLE);
			} else {

				try {
					// Parses into the shared list field, replacing the previous page's object.
					list = new JSONObject(response);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				JSONObject j;
				try {

					JSONArray jArray = list.getJSONArray("results");
					// An empty page stops without changing nextURL.
					if (jArray.length() == 0) {

						noItems.setVisibility(View.VISIBLE);
						pb.setVisibility(View.INVISIBLE);
						EMPTY_LIST = true;

						return;
					}
					// Advancing nextURL makes the next idle scroll request the following page. On
					// the last page the link reads as "null", which stops further requests.
					nextURL = list.getString("next");
					previousURL = list.getString("previous");

					for (int i = 0; i < jArray.length(); i++) {

						j = jArray.getJSONObject(i);

						Integer pk = j.getInt("id");
						String content = j.getString("content");
						String datetime = j.getString("datetime");
						if (datetime.length() > 10) {
							datetime = datetime.substring(0, 16);
							datetime = datetime.replace("T", "  ");
						}
						String name = j.getString("author_name");
						int author = j.getInt("author");
						int vote = j.getInt("vote");
						int post = j.getInt("post");

						commentList.add(new FCommentObject(pk, datetime,
								content, name, "", author, vote, post, 0));
						commentObject = new FCommentObject();
						commentObject.setPk(pk);
						commentObject.setContent(content);
						commentObject.setDate(datetime);
						commentObject.setEmail("");
						commentObject.setUserName(name);
						commentObject.setAuthor(author);
						commentObject.setVote(vote);
						commentObject.setPost(post);

						postAndCommentAdapter.mComments.add(commentObject);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				postAndCommentAdapter.notifyDataSetChanged();

			}
		}

	}

	/**
	 * Sends one vote as a JSON PUT, then updates the matching row's total and the user's vote
	 * direction from the reply.
	 */
	private class VoteUpDown extends AsyncTask<String, Integer, String> {

		String URL;
		JSONObject jsonObject;

		public VoteUpDown(String postUrl, JSONObject jsonObj) {
			super();
			URL = postUrl;
			jsonObject = jsonObj;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress bar stays visible until onPostExecute or a cancellation hides it.
			pb.setVisibility(View.VISIBLE);// Showing the progress bar
		}

		@Override
		protected String doInBackground(String... arg0) {
			publishProgress(0);

			// executePut failures are only printed; the response read afterwards decides what
			// onPostExecute can update.
			RestClient postdata = new RestClient(URL, jsonObject, context);
			try {
				// execute the put request:
				postdata.executePut();
			} catch (Exception e1) {

				e1.printStackTrace();
			}
			String response = postdata.getResponse();

			Log.v("POST response", "This = " + response);

			if (isCancelled()) {// check if task has been cancelled:
				publishProgress(1);
				return null;
			} // end if

			return response;
		}

		@Override
		protected void onProgressUpdate(Integer... errorCode) {
			switch (errorCode[0]) {
			case 1: // the task was cancelled:
				if (pb != null) // hide the progress bar:
					pb.setVisibility(View.INVISIBLE);

				break;

			case 0:
				break;
			}// end switch
		}

		@Override
		protected void onPostExecute(String response) {
			pb.setVisibility(View.INVISIBLE);

			// jo starts empty, so a missing or non-JSON reply makes getInt throw, leaving vote and
			// id at 0 for the search below.
			JSONObject jo = new JSONObject();
			try {
				if (Utils.isJson(response))
					jo = new JSONObject(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Integer vote = 0;
			int id = 0;
			// The reply must carry the new vote total in "vote" and the voted item's key in "id".
			try {
				vote = jo.getInt("vote");
				id = jo.getInt("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The post is row 0 and the comments follow; only a comment's vote carries "post".
			for (int i = jsonObject.has("post") ? 1 : 0; i < postAndCommentAdapter.mComments.size(); i++) {
				// Only the first row with a matching key is updated. Its total comes from the
				// server, and its direction comes from the +1 or -1 that was sent, which getView
				// uses to lock that button.
				if (postAndCommentAdapter.mComments.get(i).getPk() == id) {
					postAndCommentAdapter.mComments.get(i).setVote(vote);
					// Reads the sent vote from the request payload, not from the reply.
					try {
						postAndCommentAdapter.mComments.get(i)
								.setUpOrDownVote(jsonObject.getInt("vote"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
			}
			postAndCommentAdapter.notifyDataSetChanged();
		}// end onPostExecute

	}// end VoteUpDown

	/**
	 * Fetches the current user's votes on comments and records each one's direction on the
	 * matching comment row.
	 */
	private class FetchVotesData extends AsyncTask<String, Integer, String> {

		String URL;

		public FetchVotesData(String getUrl) {
			super();
			URL = getUrl;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			// execute the client object:
			RestClient client = new RestClient(URL, context);

			publishProgress(0);
			try {
				// Unlike FetchPost, a ConnectException is printed here; the response is read
				// either way.
				client.Execute(RestClient.RequestMethod.GET);
			} catch (ConnectException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			String response;
			if (isCancelled()) {// check if task has been cancelled:
				publishProgress(1);
				response = null;
			} // end if
			else {
				response = client.getResponse();
			} // end else

			return response;
		}

		@Override
		protected void onProgressUpdate(Integer... errorCode) {
			switch (errorCode[0]) {
			case 1: // the task was cancelled:
				if (pb != null) // hide the progress bar:
					pb.setVisibility(View.INVISIBLE);

				break;

			case 0:
				break;
			}// end switch
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String response) {

			// A non-JSON answer writes the network error into noItems and leaves the rows
			// unchanged.
			if (Utils.isJson(response) != true) {

				noItems.setText("Network Error, Could not Fetch the data");
				noItems.setVisibility(View.VISIBLE);
				pb.setVisibility(View.INVISIBLE);
				Log.v("jsonFile",
						"Not JSON file, fetch news category notification");

			} else {

				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(response);
				} catch (JSONException e1) {

					e1.printStackTrace();
				}

				if (jsonObject == null) {

					noItems.setText("There is some network problem. Please try again in some time");
					noItems.setVisibility(View.VISIBLE);
					pb.setVisibility(View.INVISIBLE);

					Log.v("jsonFile",
							"Null JSON file, fetch news category notification");

				} else {

					try {
						JSONObject j;

						// Each result needs "id", "comment" and "vote"; "comment" is matched
						// against the comment rows' keys.
						JSONArray jArray = jsonObject.getJSONArray("results");
						// With no votes, nothing changes and the adapter is not refreshed.
						if (jArray.length() == 0) {
							pb.setVisibility(View.INVISIBLE);
							EMPTY_LIST = true;

							return;
						}

						for (int i = 0; i < jArray.length(); i++) {

							j = jArray.getJSONObject(i);

							Integer pk = j.getInt("id");
							int comment = j.getInt("comment");

							// The scan starts at 1 to skip the post row. Every vote is checked
							// against every comment, and all rows with an equal key are marked.
							for (int j1 = 1; j1 < postAndCommentAdapter.mComments
									.size(); j1++) {
								if (postAndCommentAdapter.mComments.get(j1)
										.getPk() == comment) {
									postAndCommentAdapter.mComments.get(j1)
											.setUpOrDownVote(j.getInt("vote"));
									Log.v("VOTES",
											postAndCommentAdapter.mComments
													.get(j1).getContent());
								}
							}
						}
					} catch (JSONException e) {
						// A parse error keeps the marks already made, and the refresh below still
						// runs.
						Log.e("jsonFile", "3:error while parsing json");
					}
					// A cancelled task skips the refresh.
					if (!isCancelled()) {
						postAndCommentAdapter.notifyDataSetChanged();
					}

				}
			}
		}

	}

	/**
	 * Fetches the current user's post votes and records the direction on the post row when one of
	 * them is for this post.
	 */
	private class FetchPostVotesData extends AsyncTask<String, Integer, String> {

		String URL;

		public FetchPostVotesData(String getUrl) {
			super();
			URL = getUrl;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			// execute the client object:
			RestClient client = new RestClient(URL, context);

			publishProgress(0);
			try {
				client.Execute(RestClient.RequestMethod.GET);
			} catch (ConnectException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			String response;
			if (isCancelled()) {// check if task has been cancelled:
				publishProgress(1);
				response = null;
			} // end if
			else {
				response = client.getResponse();
			} // end else

			return response;
		}

		@Override
		protected void onProgressUpdate(Integer... errorCode) {
			switch (errorCode[0]) {
			case 1: // the task was cancelled:
				if (pb != null) // hide the progress bar:
					pb.setVisibility(View.INVISIBLE);

				break;

			case 0:
				break;
			}// end switch
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String response) {

			if (Utils.isJson(response) != true) {

				noItems.setText("Network Error, Could not Fetch the data");
				noItems.setVisibility(View.VISIBLE);
				pb.setVisibility(View.INVISIBLE);
				Log.v("jsonFile",
						"Not JSON file, fetch news category notification");

			} else {

				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(response);
				} catch (JSONException e1) {

					e1.printStackTrace();
				}

				if (jsonObject == null) {

					noItems.setText("There is some network problem. Please try again in some time");
					noItems.setVisibility(View.VISIBLE);
					pb.setVisibility(View.INVISIBLE);

					Log.v("jsonFile",
							"Null JSON file, fetch news category notification");

				} else {

					try {
						JSONObject j;

						JSONArray jArray = jsonObject.getJSONArray("results");
						// An empty result leaves row 0 as it is and skips the refresh.
						if (jArray.length() == 0) {
							pb.setVisibility(View.INVISIBLE);
							EMPTY_LIST = true;

							return;
						}

						for (int i = 0; i < jArray.length(); i++) {

							j = jArray.getJSONObject(i);

							Integer pk = j.getInt("id");
							int post = j.getInt("post");
							// Only votes whose "post" equals row 0's key apply; for example, with
							// votes on posts 5 and 9 while post 9 is shown, only the second one is
							// used. This needs row 0 to exist, which FetchPost ensures by adding
							// it before starting this task.
							if (postAndCommentAdapter.mComments.get(0).getPk() == post) {
								postAndCommentAdapter.mComments.get(0)
										.setUpOrDownVote(j.getInt("vote"));

								Log.v("VOTES",
										postAndCommentAdapter.mComments.get(0)
												.getContent());

							}
						}
					} catch (JSONException e) {
						Log.e("jsonFile", "3:error while parsing json");
					}
					if (!isCancelled()) {
						postAndCommentAdapter.notifyDataSetChanged();
					}

				}
			}
		}

	}
}
