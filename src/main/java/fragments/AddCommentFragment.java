/*
 * Shows a comment form for one post, identified by the pk passed to newInstance, and sends the
 * comment to the server in the background. Once the host activity exists, the fragment sets a font
 * on the fields and makes their text white for the dark theme. It also fills in name and email
 * from the BOOT_PREF preferences when the user is registered. The submit button reads the three
 * fields, stops if any is empty, builds a JSON body carrying the post id and hands it to
 * PostComment for a POST. A non-null response is reported to the host activity, which must
 * implement OnAddCommentFragmentInteractionListener, through onCommentPosted.
 */
package fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pridanor.currentAffairs.R;

import org.json.JSONException;
import org.json.JSONObject;

import utilities.RestClient;

public class AddCommentFragment extends Fragment {
    /**
     * Bundle key that newInstance writes the post id under and onCreate reads it back from.
     */
    private static final String ARG_PK = "pk";

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached;
     * onPostExecute checks for that.
     */
    private OnAddCommentFragmentInteractionListener mListener;

    private EditText nameET, emailET, commentET;
    private FloatingActionButton submit;
    /**
     * name and email are first filled from preferences, then overwritten from the fields on every
     * submit; pk stays null if no arguments were given.
     */
    private String name, email, pk, commentText;

    private ProgressBar pb;
    /**
     * A new task is created on every submit; this field only keeps the latest one.
     */
    private PostComment postComment;
    /**
     * Read from preferences in onActivityCreated; with no stored "nightMode" it keeps its current
     * value, 0 on a fresh instance.
     */
    public int mThemeId;

    private Context context;

    public AddCommentFragment() {

    }

    /**
     * The post id goes into the arguments Bundle rather than a field, so the framework restores it
     * when it recreates the fragment.
     */
    public static AddCommentFragment newInstance(String pk) {
        AddCommentFragment fragment = new AddCommentFragment();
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.add_comment_fragment,container,false);
        // Set up user interface elements
        nameET = (EditText)view.findViewById(R.id.uname);
        emailET = (EditText)view.findViewById(R.id.uemail);
        commentET = (EditText)view.findViewById(R.id.ucomment);
        submit = (FloatingActionButton)view.findViewById(R.id.submitdialog);
        pb = (ProgressBar)view.findViewById(R.id.progress);
        // Hidden until a request starts; PostComment shows it in onPreExecute and hides it again
        // in onPostExecute.
        pb.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context is kept for the background task and the toasts shown after the
        // request.
        context = getActivity().getApplicationContext();
        // The stored value is compared with R.style.AppTheme_Dark below, so the preference holds a
        // style resource id.
        mThemeId = (context.getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE).getInt("nightMode", mThemeId));
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/RobotoSlab-Regular.ttf");
        nameET.setTypeface(tf);
        emailET.setTypeface(tf);
        commentET.setTypeface(tf);
        if(mThemeId == R.style.AppTheme_Dark){
            commentET.setTextColor(Color.WHITE);
            emailET.setTextColor(Color.WHITE);
            nameET.setTextColor(Color.WHITE);
        }
        // Only registered users get the fields prefilled; if name or email was never stored, the
        // field shows "Default".
        boolean registered = context.getSharedPreferences("BOOT_PREF",Context.MODE_PRIVATE).getBoolean("registered",false);
        if (registered){
            name = context.getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE).getString("name", "Default");
            email = context.getSharedPreferences("BOOT_PREF",Context.MODE_PRIVATE).getString("email","Default");
            emailET.setText(email);
            nameET.setText(name);
        }
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are read at click time, so any edits the user made to the prefilled
                // fields are what gets sent.
                name = nameET.getText().toString();
                email = emailET.getText().toString();
                commentText = commentET.getText().toString();
                // Each empty field gets its own toast, so with all three empty three toasts are
                // queued before the combined check stops the submit.
                if(name.length() == 0){
                    Toast.makeText(getActivity(),"Please enter a name",Toast.LENGTH_SHORT).show();
                }
                if(email.length() == 0){
                    Toast.makeText(getActivity(),"PLease enter email",Toast.LENGTH_SHORT).show();
                }
                if(commentText.length() == 0){
                    Toast.makeText(getActivity(),"Please enter comment",Toast.LENGTH_SHORT).show();
                }
                // Do not post while a required field is empty
                if(name.length() == 0 || email.length() == 0 || commentText.length() == 0){
                    return;
                }
                // A failing put is only logged, and the request is still sent with whatever keys
                // were added; with a null pk, JSONObject.put drops "post_id" from the body.
                JSONObject jsonObj = new JSONObject();
                try{

                    jsonObj.put("post_id",pk);
                    jsonObj.put("name", name);
                    jsonObj.put("email", email);
                    jsonObj.put("content", commentText);

                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // The endpoint comes from the post_comment_URL string resource.
                postComment = new PostComment(getResources().getString(R.string.post_comment_URL), jsonObj);
                postComment.execute();

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails at attach time when the host does not implement the listener, and the
            // error is rethrown with a message naming the interface.
            mListener = (OnAddCommentFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnAddCommentFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The host gets the id of the post this form was opened for, so it knows which post received a
     * comment.
     */
    public interface OnAddCommentFragmentInteractionListener {
        void onCommentPosted(String pk);
    }

    /**
     * The URL and body come through the constructor; the execute parameters are not used.
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread.
     */
    private class PostComment extends AsyncTask<String, Integer, String>
    {
        String URL;
        JSONObject jsonObject;
        public PostComment(String url, JSONObject json)
        {
            URL = url;
            jsonObject = json;
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params)
        {
            String responseString = null;
            Log.v("Article Fragment", "Fetching data");
            publishProgress(0);

            RestClient postdata = new RestClient(URL, jsonObject, context);
            try
            {
                // Exceptions from the request are printed and swallowed; the response is still
                // read afterwards, and onPostExecute treats only a null result as failure.
                postdata.Execute(RestClient.RequestMethod.POST);
            }

            catch (Exception e)
            {
                e.printStackTrace();
            }
            responseString = postdata.getResponse();
            Log.v("POST response", "This = " + responseString);
            // A cancelled task returns null whatever the server answered.
            if(isCancelled()){
                publishProgress(1);
                responseString = null;
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner is hidden for both outcomes, before the result is checked.
            pb.setVisibility(View.INVISIBLE);
            // A failed request keeps the form, so the user can send it again.
            if (result == null) {
                Toast.makeText(context,"There is some network problem. Please try again in some time", Toast.LENGTH_SHORT).show();
                return;
            }
            // Any non-null response, including an empty string, is reported as a posted comment.
            Toast.makeText(context,"Comment Posted", Toast.LENGTH_SHORT).show();
            // The user may have left the form (Back) while the comment was being sent.
            if (mListener != null)
                mListener.onCommentPosted(pk);

        }
    }
}
