package fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pridanor.currentAffairs.MessageActivity;
import com.pridanor.currentAffairs.R;
import com.pridanor.currentAffairs.RoomListActivity;

import java.util.ArrayList;
import java.util.List;

import objects.RoomObject;
import objects.RoomsAdapter;

import utilities.DatabaseHelper;

/**
 * Lists chat rooms of one type from the local database and opens MessageActivity for a tapped
 * room. On attach the subscribed-rooms fragment registers itself as the RoomListActivity listener.
 */
public class RoomListFragment extends Fragment implements RoomListActivity.RoomFragmentInterface {

    public RoomsAdapter roomsAdapter = null;
    public List<RoomObject> roomsList;
    public ListView roomsListView;
    public int type;
    public String typeText = "Not Assigned";
    public Context context;
    public DatabaseHelper mDbHelper;

    public RoomListFragment(){}

    /**
     * type codes: 0 subscribed, 1 city, 2 state, 3 subject, 4 other.
     */
    public static RoomListFragment newInstance(int type) {
        RoomListFragment f = new RoomListFragment();
        // Supply type input as an argument.
        Bundle bdl = new Bundle(1);
        bdl.putInt("type", type);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be present, so the fragment must be built through newInstance.
        type = getArguments().getInt("type");
        context = getActivity().getApplicationContext();
        mDbHelper = DatabaseHelper.getInstance(context);
        roomsList = new ArrayList<RoomObject>();
        // Any other type keeps the empty list and typeText "Not Assigned".
        switch (type){
            case 0: //subscribed
                roomsList = mDbHelper.getSubscribedRooms();
                // An empty typeText marks subscribed rooms, and the search methods test for it.
                typeText = "";
                break;
            case 1: //city
                roomsList = mDbHelper.getAllRooms("city");
                typeText = "city";
                break;
            case 2: //state
                roomsList = mDbHelper.getAllRooms("state");
                typeText = "state";
                break;
            case 3: //subject
                roomsList = mDbHelper.getAllRooms("subject");
                typeText = "subject";
                break;
            case 4: //other
                roomsList = mDbHelper.getAllRooms("other");
                typeText = "other";
                break;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.room_list_fragment, container, false);
        roomsListView = (ListView)rootView.findViewById(R.id.roomsListView);


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        roomsAdapter = new RoomsAdapter(context, R.layout.rooms_template, roomsList);
        roomsListView.setAdapter(roomsAdapter);

        // Unread counts are filled in after the adapter is set, one database query per room, then
        // the adapter is notified.
        for(int i = 0; i < roomsList.size(); i++) {
            RoomObject room = roomsList.get(i);
            roomsList.get(i).setUnreadCount(mDbHelper.getUnreadMessageCount(room.getPk()));
        }

        roomsAdapter.notifyDataSetChanged();

        roomsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                RoomObject selectedRoom = roomsList.get(position);
                Intent intent = new Intent(getActivity(), MessageActivity.class);
                intent.putExtra("id", selectedRoom.getPk());
                intent.putExtra("room_name", selectedRoom.get_name());
                intent.putExtra("routing_key", selectedRoom.get_routing_key());
                startActivity(intent);
                // The unread count is zeroed only in memory. The database is not touched here.
                roomsList.get(position).setUnreadCount(0);
                roomsAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        if (getArguments().getInt("type") == 0)
            ((RoomListActivity)getActivity()).listener = this;
    }

    public void searchRoom(String search, String typeText){
        Log.e("Search Query", search+" "+typeText);
        // An empty typeText searches only subscribed rooms.
        if(typeText.compareToIgnoreCase("") == 0){
            // Refilled in place, so the field keeps the same list object.
            roomsList.clear();
            roomsList.addAll(mDbHelper.searchSubscribedRooms(search));
        }
        else{
            roomsList.clear();
            roomsList.addAll(mDbHelper.searchRooms(typeText, search));
        }
        Log.e("FRAGMENT", "Returned "+roomsList.size());
        roomsAdapter.notifyDataSetChanged();
    }

    /**
     * Same as searchRoom, but tolerates a null roomsList and, for a typed search, a null
     * mDbHelper, in which case the list is left empty.
     */
    public void searchRoomMethod(String search, String typeText){
        Log.e("Search Query", search+" "+typeText);
        if(typeText.compareToIgnoreCase("") == 0){
            if(roomsList != null)
                roomsList.clear();
            else
                roomsList = new ArrayList<RoomObject>();
            roomsList.addAll(mDbHelper.searchSubscribedRooms(search));
        }
        else{
            if(roomsList != null)
                roomsList.clear();
            else
                roomsList = new ArrayList<RoomObject>();
            if(mDbHelper != null) {
                roomsList.addAll(mDbHelper.searchRooms(typeText, search));
            }
        }
        Log.e("FRAGMENT", "Returned "+roomsList.size());
        roomsAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateRow(int roomId){
        // One more unread message in the row of this room.
        for (RoomObject room : roomsList)
            if (room.getPk() == roomId) room.setUnreadCount(room.getUnreadCount() + 1);
        Log.e("UPDATE", "YES");
        roomsAdapter.notifyDataSetChanged();
    }
}
