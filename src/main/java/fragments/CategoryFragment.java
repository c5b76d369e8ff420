/*
 * Shows news categories in a RecyclerView in one of two modes picked by the integer argument. With
 * flag 0 it fetches categories over REST on a background task and writes them into the local
 * database. It then requests per-category notification values since the last stored time stamp and
 * writes them into the same list objects. With flag 1 it reads categories and article counts from
 * the database, sorts them by title, and rebuilds that view again on later resumes. Item clicks
 * and scroll gestures go to the hosting activity, which must implement the listener interface.
 */
package fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridanor.currentAffairs.R;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import objects.Category;
import objects.CategoryAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.DatabaseHelper;
import utilities.DividerItemDecoration;
import utilities.RestClient;
import utilities.Utils;

/**
 * A simple {@link Fragment} subclass. Activities that contain this fragment
 * must implement the
 * {@link CategoryFragment.OnFragmentInteractionListener} interface to handle
 * interaction events. Use the {@link CategoryFragment#newInstance} factory
 * method to create an instance of this fragment.
 */
public class CategoryFragment extends Fragment {
	/**
	 * Bundle key for the mode flag, written by newInstance and read back in onCreate.
	 */
	private static final String ARG_PARAM1 = "flag";

	/**
	 * Host activity, set in onAttach and cleared in onDetach; the click and scroll callbacks call
	 * it directly.
	 */
	private OnFragmentInteractionListener mListener;

	private CategoryAdapter categoryAdapter;
	/**
	 * The list the adapter shows, replaced whole by each task and by onResume; click handlers
	 * index into whatever this field holds when the click happens.
	 */
	private ArrayList<Category> categoryList = new ArrayList<Category>();
	/**
	 * Parsed responses of FetchData and FetchNotificationData respectively.
	 */
	private JSONArray list, JSONNotification;
	private ProgressBar pb;
	private TextView emptyTextView;

	private RecyclerView listView;
	private LinearLayoutManager layoutManager;

	/**
	 * Article counts from the database, applied by index to the categories from getAllCategories.
	 */
	private List<Integer> numberOfArticles = new ArrayList<Integer>();

	private DatabaseHelper mDbHelper;

	private Context context;

	/**
	 * Stamp saved after the previous successful count fetch, in dd/MM/yyyy/hh form;
	 * onActivityCreated supplies a default when none is stored.
	 */
	private String timeStamp;

	/** Today's stamp, stored once the counts since timeStamp have been read. */
	private String timeS;

	/**
	 * 0 selects online fetching and 1 the saved categories; it stays 0 when no arguments were set.
	 */
	private int flag = 0;

	public CategoryFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param flag
	 *            0 to fetch the categories online, 1 to show the saved ones.
	 * 
	 * @return A new instance of fragment CategoryFragment.
	 */
	public static CategoryFragment newInstance(int flag) {
		CategoryFragment fragment = new CategoryFragment();
		Bundle args = new Bundle();
		// Kept in the arguments Bundle so the value is still there when the framework recreates
		// the fragment through the empty constructor.
		args.putInt(ARG_PARAM1, flag);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			flag = getArguments().getInt(ARG_PARAM1);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_category, container,
				false);

		listView = (RecyclerView) view.findViewById(R.id.categoryList);

		pb = (ProgressBar) view.findViewById(R.id.progress);
		// Hidden until a task starts; FetchData and FetchSavedData show it in onPreExecute.
		pb.setVisibility(View.INVISIBLE);

		emptyTextView = (TextView) view.findViewById(R.id.emptyTextView);
		emptyTextView.setVisibility(View.INVISIBLE);
		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Kept in a field because the tasks and adapters use it after this method returns.
		context = getActivity().getApplicationContext();
		mDbHelper = DatabaseHelper.getInstance(context);

		layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		listView.setLayoutManager(layoutManager);
		listView.addItemDecoration(new DividerItemDecoration(getActivity(),
				LinearLayoutManager.VERTICAL));
		// Online mode reads the saved time stamp, then fetches. The previous stamp is kept in
		// timeStamp and later becomes part of the notification URL.
		if (flag == 0) {

			/*
			 * Time stamp functions
			 */
			timeStamp = getActivity().getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE)
					.getString("timeStamp", "01/01/2013/00");
			// Today's stamp uses the same dd/MM/yyyy/hh form with the hour fixed at 00, so that
			// all counts are asked per day.
			Calendar c = Calendar.getInstance();
			String h = "00";
			int m, d, y;
			d = c.get(Calendar.DAY_OF_MONTH);
			// Calendar months start at 0, so March (2) becomes 3 before padding.
			m = c.get(Calendar.MONTH) + 1;
			y = c.get(Calendar.YEAR);
			timeS = pad(d) + "/" + pad(m) + "/" + y + "/" + h;
			// When offline, no request is sent and the stored stamp stays.
			if (!(Utils.isOnline(context))) {
				emptyTextView.setText("Please turn on internet and try again");
				emptyTextView.setVisibility(View.VISIBLE);
				pb.setVisibility(View.INVISIBLE);
			} else {

				FetchData fetch = new FetchData(getResources().getString(
						R.string.category_URL));
				fetch.execute();
			}
		} else {
			FetchSavedData fetchSaved = new FetchSavedData();
			fetchSaved.execute();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds only once FetchSavedData has filled the list, so a resume before the task
		// finishes does nothing; later resumes reread the database.
		if (flag == 1 && categoryList.size() > 0) {
			ArrayList<Category> catList = mDbHelper.getAllCategories();
			numberOfArticles = mDbHelper.getNumberOfArticlesInCateogry();
			int i;
			// numberOfArticles must be no longer than catList, since get(i) is called on catList
			// for each count.
			for (i = 0; i < numberOfArticles.size(); i++) {
				catList.get(i).setNotification(
						Integer.toString(numberOfArticles.get(i)));
			}
			// Exchange sort on titles with case-sensitive compareTo, so uppercase letters order
			// before lowercase ones; for example "Zoo" ends up before "apple".
			for (i = 0; i < catList.size() - 1; i++) {
				for (int j = i + 1; j < catList.size(); j++) {
					String a = catList.get(i).getTitle();
					String b = catList.get(j).getTitle();
					int compare = a.compareTo(b);
					if (compare > 0) {
						Category c = catList.get(i);
						Category temp = catList.get(j);
						catList.set(i, temp);
						catList.set(j, c);
					}
				}

			}
			categoryList = catList;
			// A new mode 1 adapter replaces the old one, so the click listener has to be attached
			// to it again.
			categoryAdapter = new CategoryAdapter(categoryList,
					1, context);
			listView.setAdapter(categoryAdapter);
			categoryAdapter
					.SetOnItemClickListener(new CategoryAdapter.OnItemClickListener() {
						@Override
						public void onItemClick(View itemClicked, int position) {
							itemClicked.getFocusables(position);
							itemClicked.setSelected(true);
							Category category = categoryList.get(position);
							// Saved mode reports the pk as an int, whereas online mode passes it
							// as a string.
							mListener.onSavedFragmentInteraction(
									category.getPk(), category.getTitle());
						}
					});
		}
	}

	/** Private function for the timestamp */
	private static String pad(int c) {
		// Zero-pads to two digits: 7 gives "07" and 12 stays "12".
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// Fails at attach time when the host does not implement the listener, since the click
			// and scroll callbacks call it.
			mListener = (OnFragmentInteractionListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment keeps no reference to the activity after detaching.
		mListener = null;
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity and potentially other fragments contained in that activity.
	 */
	public interface OnFragmentInteractionListener {
		/**
		 * Online-mode click, with the category pk as a string and its title.
		 */
		public void onFragmentInteraction(String pk, String title);

		/**
		 * Saved-mode click, with the integer pk and the title.
		 */
		public void onSavedFragmentInteraction(int pk, String title);

		/**
		 * showView and hideView are called by the scroll listeners to show or hide the host's
		 * controls.
		 */
		public void showView();

		public void hideView();
	}

	/**
	 * Loads the category list with a GET on a background thread and parses it into Category
	 * objects whose notification starts at "0"; onPostExecute then binds, stores and chains the
	 * count request.
	 */
	private class FetchData extends
			AsyncTask<String, Integer, ArrayList<Category>> {
		String URL;

		/**
		 * Fetches the list of categories from the REST API.
		 * 
		 * @param URI
		 */
		public FetchData(String URI) {
			this.URL = URI;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<Category> doInBackground(String... params) {
			RestClient client = new RestClient(URL, context);
			publishProgress(0);
			try {
				// Errors are only logged, and the method goes on to read whatever response the
				// client holds.
				client.Execute(RestClient.RequestMethod.GET);
			} catch (ConnectException e) {

				e.printStackTrace();
			} catch (Exception e) {

				e.printStackTrace();
			}
			if (isCancelled()) {
				publishProgress(1);
				return null;
			}
			String jsonFile = client.getResponse();
			// A null result from this method makes onPostExecute show the network error text.
			if (!Utils.isJson(jsonFile)) {
				return null;
			}
			try {
				// Expects a top-level array of objects shaped like {pk, fields: {slug, title}}.
				list = new JSONArray(jsonFile);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (list == null) {
				return null;
			}
			ArrayList<Category> catList = new ArrayList<Category>();

			try {
				// A JSONException ends the loop but keeps the categories parsed so far, so a
				// malformed entry shortens the list instead of failing it.
				for (int i = 0; i < list.length(); i++) {
					JSONObject l = list.getJSONObject(i);
					Integer pk = l.getInt("pk");
					JSONObject field = l.getJSONObject("fields");
					String slug = field.getString("slug");
					String title = field.getString("title");
					String notification = "0";
					// Entries with pk 25 are left out of the list.
					if (pk == 25)
						continue;
					Category catObject = new Category(pk, slug, title,
							notification);
					catList.add(catObject);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (isCancelled()) {
				publishProgress(1);
				return null;
			}
			return catList;

		}

		/**
		 * Shows the fetched categories, stores them in the database, starts
		 * fetching the notification counts and sets up the click and scroll
		 * listeners.
		 */
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(ArrayList<Category> catList) {
			// A null result leaves categoryList null and takes the error branch below.
			if (categoryList != null)
				categoryList.clear();
			categoryList = catList;
			if (categoryList == null) {
				pb.setVisibility(View.INVISIBLE);
				emptyTextView.setText("Network Error, Could not Fetch the data");
				emptyTextView.setVisibility(View.VISIBLE);
			} else {
				pb.setVisibility(View.INVISIBLE);
				categoryAdapter = new CategoryAdapter(categoryList,
						0, context);
				listView.setAdapter(categoryAdapter);
				// Each fetched category is written to the database, and a stored row whose title
				// differs from the fetched one (ignoring case) is updated.
				for (int i = 0; i < categoryList.size(); i++) {
					int id = categoryList.get(i).getPk();
					Category c = categoryList.get(i);
					mDbHelper.createCategory(c);
					if (mDbHelper.categoryExists(c.getPk())) {
						int compare = mDbHelper.getCategory(id)
								.compareToIgnoreCase(
										categoryList.get(i).getTitle());
						if (compare != 0) {
							mDbHelper.updateCategory(id, categoryList.get(i));
						}
					} else {
						mDbHelper.createCategory(c);
					}
				}
				// Counts are requested from the category URL with the previous time stamp
				// appended, e.g. base + "05/03/yyyy/00" + "/". A fragment no longer added (the
				// screen rotated or closed) has no resources; its successor fetches again.
				if (!isCancelled() && isAdded()) {
					FetchNotificationData notificationTask = new FetchNotificationData(
							getResources().getString(R.string.category_URL)
									+ timeStamp + "/");
					notificationTask.execute();
				}

				categoryAdapter
						.SetOnItemClickListener(new CategoryAdapter.OnItemClickListener() {
							@Override
							public void onItemClick(View itemClicked,
									int position) {
								itemClicked.getFocusables(position);
								itemClicked.setSelected(true);
								Category category = categoryList.get(position);
								Integer pk = category.getPk();
								// Online mode passes the pk as a string.
								mListener.onFragmentInteraction(pk.toString(),
										category.getTitle());
							}
						});
				// Accumulates dy only while scrolling in the direction that would change the
				// controls' state, and toggles once the total passes 20 either way. For example,
				// downward steps of 8, 8 and 8 reach 24, and the next callback hides the view and
				// resets the total to 0.
				listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
					private static final int HIDE_THRESHOLD = 20;
					private int scrolledDistance = 0;
					private boolean controlsVisible = true;

					@Override
					public void onScrolled(RecyclerView recyclerView, int dx,
							int dy) {
						super.onScrolled(recyclerView, dx, dy);

						if (scrolledDistance > HIDE_THRESHOLD && controlsVisible) {
							mListener.hideView();
							controlsVisible = false;
							scrolledDistance = 0;
						} else if (scrolledDistance < -HIDE_THRESHOLD
								&& !controlsVisible) {
							mListener.showView();
							controlsVisible = true;
							scrolledDistance = 0;
						}

						// Precedence makes this (visible and scrolling down) or (hidden and
						// scrolling up); movement in the other direction is ignored, not
						// subtracted.
						if (controlsVisible && dy > 0 || !controlsVisible
								&& dy < 0) {
							scrolledDistance += dy;
						}
					}
				});
			}
		}
	}

	/**
	 * Reads the saved categories and their article counts from the database off the main thread,
	 * sorts them the same way onResume does, and binds them in mode 1.
	 */
	private class FetchSavedData extends AsyncTask<String, Void, ArrayList<Category>>{

		public FetchSavedData(){
			
		}

		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<Category> doInBackground(String... params) {
			ArrayList<Category> catList = mDbHelper.getAllCategories();
			numberOfArticles = mDbHelper.getNumberOfArticlesInCateogry();
			int i;
			for (i = 0; i < numberOfArticles.size(); i++) {
				catList.get(i).setNotification(
						Integer.toString(numberOfArticles.get(i)));
			}
			for (i = 0; i < catList.size() - 1; i++) {
				for (int j = i + 1; j < catList.size(); j++) {
					String a = catList.get(i).getTitle();
					String b = catList.get(j).getTitle();
					int compare = a.compareTo(b);
					if (compare > 0) {
						Category c = catList.get(i);
						Category temp = catList.get(j);
						catList.set(i, temp);
						catList.set(j, c);
					}
				}

			}
			return catList;
		}

		@Override
		protected void onPostExecute(ArrayList<Category> catList) {
			categoryList = catList;
			categoryAdapter = new CategoryAdapter(categoryList,
					1, context);
			listView.setAdapter(categoryAdapter);
			categoryAdapter
					.SetOnItemClickListener(new CategoryAdapter.OnItemClickListener() {
						@Override
						public void onItemClick(View itemClicked, int position) {
							itemClicked.getFocusables(position);
							itemClicked.setSelected(true);
							Category category = categoryList.get(position);
							mListener.onSavedFragmentInteraction(
									category.getPk(), category.getTitle());
						}
					});
			listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				private static final int HIDE_THRESHOLD = 20;
				private int scrolledDistance = 0;
				private boolean controlsVisible = true;

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx,
						int dy) {
					super.onScrolled(recyclerView, dx, dy);

					if (scrolledDistance > HIDE_THRESHOLD && controlsVisible) {
						mListener.hideView();
						controlsVisible = false;
						scrolledDistance = 0;
					} else if (scrolledDistance < -HIDE_THRESHOLD
							&& !controlsVisible) {
						mListener.showView();
						controlsVisible = true;
						scrolledDistance = 0;
					}

					if (controlsVisible && dy > 0 || !controlsVisible
							&& dy < 0) {
						scrolledDistance += dy;
					}
				}
			});
			// GONE rather than INVISIBLE, so the bar takes no layout space once the list is
			// loaded.
			pb.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Requests per-category notification values since timeStamp and returns the raw body; parsing
	 * runs in onPostExecute on the main thread because it writes into the categories the adapter
	 * is showing.
	 */
	private class FetchNotificationData extends
			AsyncTask<String, Integer, String> {

		String URL;

		/**
		 * Fetches the notification counts of the categories from the REST API.
		 * 
		 * @param URI
		 */
		public FetchNotificationData(String URI) {
			this.URL = URI;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			RestClient client = new RestClient(URL, context);
			publishProgress(0);
			try {
				client.Execute(RestClient.RequestMethod.GET);
			} catch (ConnectException e) {

				e.printStackTrace();
			} catch (Exception e) {

				e.printStackTrace();
			}
			if (isCancelled()) {
				publishProgress(1);
				return null;
			}
			String jsonFile = client.getResponse();

			// The result may be null or not JSON; onPostExecute checks this before parsing.
			return jsonFile;
		}

		/**
		 * Sets the fetched notification counts on the categories and refreshes
		 * the list. The entry at index 22 is skipped.
		 */
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String jsonFile) {
			// On a bad body every notification stays "0" and the stored stamp is kept, so the next
			// launch asks from the same point.
			if (!Utils.isJson(jsonFile)) {
				pb.setVisibility(View.INVISIBLE);
				Log.e("jsonFile",
						"Not JSON file, fetch news category notification");
				return;
			}
			try {
				JSONNotification = new JSONArray(jsonFile);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (JSONNotification == null) {
				pb.setVisibility(View.INVISIBLE);
				Log.e("jsonFile",
						"Null JSON file, fetch news category notification");
				return;
			}
			try {
				// count records how many response indices were skipped, so response entry i maps
				// to category i - count. With index 22 skipped, entry 23 fills category 22. Each
				// entry is an object keyed by the category pk as a string.
				int count = 0;
				for (int i = 0; i < JSONNotification.length(); i++) {
					if(i==22){
						count++;
						continue;
					}
					JSONObject l = JSONNotification.getJSONObject(i);
					// The response, less the skipped entry, must be no longer than categoryList.
					Category c = categoryList.get(i - count);
					if (l != null) {
						// A missing pk key throws JSONException, which ends the loop and skips the
						// stamp write below, so the next launch asks for the same range again.
						c.setNotification(l.getString(Integer.toString(c
								.getPk())));
					}
				}
				// Today's stamp is written once the counts are read, so the next launch asks
				// for counts since this one. commit() writes it synchronously.
				context.getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE).edit()
						.putString("timeStamp", timeS).commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (!isCancelled()) {
				// Redraws using the new notification values, which were set on the same objects
				// the adapter already holds.
				categoryAdapter.notifyDataSetChanged();
			}

		}
	}
}
