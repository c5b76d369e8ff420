/*
 * Lists the saved articles of one category, named by the title argument, in a RecyclerView and
 * reports taps to the host activity. onActivityCreated sets up the vertical layout with dividers,
 * turns the title into a category id with getCategory and loads that category's articles. onResume
 * reloads from the database and replaces the adapter, so the list reflects the stored data each
 * time the fragment comes back to the foreground. Each load builds an array of primary keys in
 * list order. A tap sends the title, that array and the tapped position to the host.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridanor.currentAffairs.R;

import java.util.ArrayList;

import objects.ArticleDatabase;
import objects.ArticleListAdapter;

import utilities.DatabaseHelper;
import utilities.DividerItemDecoration;

public class SavedArticleListFragment extends Fragment {
    /**
     * Argument keys used by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "pk";
    private static final String ARG_PARAM2 = "title";

    private int pk;
    private String title;

    private OnSavedListFragmentInteractionListener mListener;
    private ArrayList<ArticleDatabase> articleList = null;
    private ArticleListAdapter articleListAdapter = null;
    private RecyclerView listView = null;
    public DatabaseHelper mDbHelper;
    public int cat;
    public ImageButton settings;
    public ProgressBar pb;
    public Context context;
    public TextView noArticles;
    public LinearLayoutManager layoutManager;
    /**
     * ids[i] is the primary key of the article shown at position i, rebuilt on every load so it
     * stays in step with the adapter.
     */
    public int[] ids;

    public static SavedArticleListFragment newInstance(int pk, String title) {
        SavedArticleListFragment fragment = new SavedArticleListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, pk);
        args.putString(ARG_PARAM2, title);
        fragment.setArguments(args);
        return fragment;
    }

    public SavedArticleListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pk = getArguments().getInt(ARG_PARAM1);
            title = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.saved_article_list_fragment, container, false);
        pb = (ProgressBar) view.findViewById(R.id.progress);
        noArticles = (TextView) view.findViewById(R.id.emptyTextView);
        // Hidden until a load finds no articles.
        noArticles.setVisibility(View.INVISIBLE);
        listView = (RecyclerView) view.findViewById(R.id.newsList);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the attached activity, which is available here.
        context = getActivity().getApplicationContext();
        mDbHelper = DatabaseHelper.getInstance(context);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);
        listView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        // Maps the title argument to a category id; the same cat is reused by onResume.
        cat = mDbHelper.getCategory(title);
        articleList = mDbHelper.getAllArticles(cat);
        // With no articles, no adapter is attached here; only the message shows and the spinner is
        // hidden.
        if(articleList.isEmpty()){
            noArticles.setVisibility(View.VISIBLE);
            noArticles.setText("Nothing to see here!");
            pb.setVisibility(View.INVISIBLE);
        }
        else{
            articleListAdapter = new ArticleListAdapter(context, R.layout.newsitem_row, articleList);
            listView.setAdapter(articleListAdapter);
            pb.setVisibility(View.INVISIBLE);
            // For example, three articles with keys 7, 3 and 9 give ids {7, 3, 9}; tapping
            // position 1 sends that array and 1, and the receiver finds key 3.
            ids = new int[articleList.size()];
            for(int i=0;i<articleList.size();i++){
                ids[i] = articleList.get(i).getPk();
            }
            articleListAdapter.SetOnItemClickListener(new ArticleListAdapter.OnItemClickListener(){
                public void onItemClick(View itemClicked, int position){
                    itemClicked.getFocusables(position);
                    // Marks the tapped row as selected before handing the click to the host.
                    itemClicked.setSelected(true);
                    mListener.onSavedListItemClick(title, ids, position);
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnSavedListFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnSavedListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the detached host.
        mListener = null;
    }

    public interface OnSavedListFragmentInteractionListener {

        public void onSavedListItemClick(String title, int[] ids, int position);
    }

    /**
     * onResume also runs right after onActivityCreated on first display, so it replaces the
     * adapter built there with a fresh one from a new query.
     */
    @Override
    public void onResume() {
        super.onResume();
        articleList = mDbHelper.getAllArticles(cat);
        // A new adapter is built on every resume instead of updating the old one, so the click
        // listener must be attached again below.
        articleListAdapter = new ArticleListAdapter(context, R.layout.newsitem_row, articleList);
        listView.setAdapter(articleListAdapter);
        pb.setVisibility(View.INVISIBLE);
        if(articleList.isEmpty()){
            noArticles.setVisibility(View.VISIBLE);
            noArticles.setText("Nothing to see here!");
            pb.setVisibility(View.INVISIBLE);
        }
        else{
            // Hides the message left visible by an earlier load that found no articles.
            noArticles.setVisibility(View.INVISIBLE);
            ids = new int[articleList.size()];
            for(int i=0;i<articleList.size();i++){
                ids[i] = articleList.get(i).getPk();
            }
            // The listener captures title and the ids field, so a tap uses the array built by the
            // latest load.
            articleListAdapter.SetOnItemClickListener(new ArticleListAdapter.OnItemClickListener(){
                public void onItemClick(View itemClicked, int position){
                    itemClicked.getFocusables(position);
                    itemClicked.setSelected(true);
                    mListener.onSavedListItemClick(title, ids, position);
                }
            });
        }
    }
}
