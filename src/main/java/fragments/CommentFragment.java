/*
 * Shows the comments of one article, identified by the pk argument. onActivityCreated starts a
 * background GET on the article's comment endpoint. onPostExecute parses the returned object,
 * shortens each comment's date and binds the comments to a ListView; a bad response, an empty list
 * or a parse error gets a message instead. The floating button hands the pk to the hosting
 * activity, which must implement the listener interface.
 */
package fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pridanor.currentAffairs.R;

import java.util.ArrayList;
import java.util.List;

import objects.CommentAdapter;
import objects.CommentObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.RestClient;
import utilities.Utils;

/**
 * A fragment showing the comments of an article
 * 
 */
public class CommentFragment extends Fragment {
	/**
	 * Last parsed response, reset to null before each parse so that a failed parse can be
	 * detected.
	 */
	private JSONObject article = null;
	private FetchData task;
	private static final String ARG_PK = "pk";
	/**
	 * Starts as the argument and is replaced by the id from the parsed response.
	 */
	private String pk;

	private List<CommentObject> commentList = new ArrayList<CommentObject>();
	private boolean EMPTY_LIST = false;
	private Context context;

	private FloatingActionButton commentButton;
	private OnCommentFragmentInteractionListener mListener;

	private ListView commentListView;
	private CommentAdapter commentAdapter;
	private ProgressBar pb;
	private TextView noitems;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public CommentFragment() {
	}

	public static CommentFragment newInstance(String pk) {
		CommentFragment fragment = new CommentFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PK, pk);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			pk = getArguments().getString(ARG_PK);
		}
		// The application context is kept for the background task, adapter and Toast, which use it
		// after this method returns.
		context = getActivity().getApplicationContext();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.comment_fragment, container,
				false);

		commentListView = (ListView) view.findViewById(R.id.newsList);

		pb = (ProgressBar) view.findViewById(R.id.progress);
		pb.setVisibility(View.VISIBLE);

		noitems = (TextView) view.findViewById(R.id.emptyTextView);
		noitems.setVisibility(View.INVISIBLE);

		commentButton = (FloatingActionButton) view.findViewById(R.id.commentkaButton);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The URL is the comment base plus pk and a JSON format query, for example base +
		// "42/?format=json".
		task = new FetchData(getResources().getString(R.string.content_comment_URL)
				+ pk + "/?format=json");
		task.execute();
		commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the pk field at click time, so after a successful parse it sends the id
				// from the response rather than the original argument.
				mListener.onCommentButtonClicked(pk);
			}
		});
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// Fails at attach time when the host does not implement the listener the button calls.
			mListener = (OnCommentFragmentInteractionListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnCommentFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity and potentially other fragments contained in that activity.
	 */
	public interface OnCommentFragmentInteractionListener {
		public void onCommentButtonClicked(String pk);
	}

	/** Control the data fetching part and other background functionality */

	private class FetchData extends AsyncTask<String, Integer, String> {
		String URL;

		public FetchData(String url) {
			this.URL = url;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			Log.v("Article Fragment", "Fetching data");
			RestClient client = new RestClient(URL, context);
			publishProgress(0);
			try {
				// Errors are only logged; the response is still read and checked in onPostExecute.
				client.Execute(RestClient.RequestMethod.GET);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (isCancelled()) {
				publishProgress(1);
				return null;
			}
			return client.getResponse();
		}

		/**
		 * What to do after fetching data -- Remove loading animation and
		 * populate the comment list
		 * 
		 */
		@Override
		protected void onPostExecute(String jsonFile) {
			// A null or non-JSON body shows a toast, hides the spinner and leaves the empty-state
			// text hidden.
			if (!Utils.isJson(jsonFile)) {
				Toast.makeText(context,
						"You are on slow internet connection \n\n \t\t Retrying... ",
						Toast.LENGTH_LONG).show();
				pb.setVisibility(View.INVISIBLE);
				return;
			}

			article = null;
			try {
				article = new JSONObject(jsonFile);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			if (article == null) {
				noitems.setVisibility(View.VISIBLE);
				noitems.setText("There is some network problem. Please try again in some time");
				pb.setVisibility(View.INVISIBLE);
				return;
			}

			JSONArray comments = null;
			try {
				// Expects {id, comments: [{name, datetime, content}]}; a missing key falls into
				// the catch below, which shows the network message.
				pk = Integer.toString(article.getInt("id"));
				comments = article.getJSONArray("comments");
				// An empty array shows the invitation text instead of an adapter.
				if (comments.length() == 0) {
					noitems.setVisibility(View.VISIBLE);
					noitems.setText("Be the first one to comment");
					pb.setVisibility(View.INVISIBLE);
					EMPTY_LIST = true;
					return;
				}
				noitems.setVisibility(View.INVISIBLE);
				commentList.clear();
				for (int i = 0; i < comments.length(); i++) {
					JSONObject j = comments.getJSONObject(i);
					String name = j.getString("name");
					String date = j.getString("datetime");
					// Strings longer than 10 characters are cut to at most 16 and the 'T' becomes
					// two spaces, e.g. "YYYY-MM-DDThh:mm:ss" becomes "YYYY-MM-DD  hh:mm".
					if (date.length() > 10) {
						date = date.substring(0, Math.min(16, date.length())).replace("T", "  ");
					}
					String usercomment = j.getString("content");
					// commentList is cleared above, so a second load does not repeat comments.
					commentList.add(new CommentObject(name, date, usercomment));
				}
				// A new adapter is built on every successful load, over the same commentList
				// object.
				commentAdapter = new CommentAdapter(context,
						R.layout.comment_template, commentList);
				commentListView.setAdapter(commentAdapter);
				pb.setVisibility(View.INVISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
				noitems.setVisibility(View.VISIBLE);
				noitems.setText("There is some network problem. Please try again in some time");
				pb.setVisibility(View.INVISIBLE);
			}

		}
	}
}
