/*
 * Shows the user's saved places in a list with an add-place footer row, loading them through
 * ApiRouter and reloading after a place is created or deleted. A tap hands the chosen place back
 * to the host activity and finishes it, and a tap on the footer opens NewCustomPlaceActivity. A
 * long press opens a Pick/Delete dialog. The pressed position is kept in mPendingActionableItem
 * between the long press, the dialog build and the dialog's onClick. API replies come back through
 * onSuccess and onFailure, which switch on the request code and toggle the lyt_loading overlay and
 * the host's progress dialog.
 */
package com.dalderel.letsapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.dalderel.letsapp.BaseAuthenticatedActivity;
import com.dalderel.letsapp.NewCustomPlaceActivity;
import com.dalderel.letsapp.R;
import com.dalderel.letsapp.api.ApiRouter;
import com.dalderel.letsapp.data.LoadingTaskUiParams;
import com.dalderel.letsapp.data.Place;
import com.dalderel.letsapp.data.gson.GsonHelper;
import com.dalderel.letsapp.net.ResponseListener;

import java.util.LinkedList;
import java.util.List;

public class CustomPlacesListFragment extends Fragment implements AdapterView.OnItemClickListener, ResponseListener, AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {
    /**
     * Index into mPlaces, set by a long press and read when building the dialog and in onClick; it
     * keeps its value until the next long press.
     */
    private int mPendingActionableItem;
    /**
     * Used with startActivityForResult; the next two codes tag API calls so the response callbacks
     * can tell them apart.
     */
    static final int REQ_NEW_CUSTOM_PLACE = 1;
    static final int REQ_LOAD_LOCATIONS = 161;
    static final int REQ_DELETE_LOCATION = 162;
    ListView mPlacesListView;
    BaseAdapter mPlacesListAdapter;
    View mRootView;
    LayoutInflater mInflater;
    /**
     * Replaced as a whole by onSuccess; the adapter reads this field on every call, so
     * notifyDataSetChanged picks up the new list. It starts empty, so the list shows only the
     * footer until the first reply.
     */
    List<Place> mPlaces;

    /**
     * Inflates the layout, sets up the list view with its footer
     * and starts loading the saved places.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance survives activity re-creation, but onCreateView still runs again, and each
        // run issues a fresh load.
        setRetainInstance(true);
        mInflater = inflater;
        mRootView = inflater.inflate(R.layout.frgmt_generic_list, container, false);
        mPlacesListView = (ListView) mRootView.findViewById(R.id.lst);
        // Added before setAdapter, which older ListView versions require. The footer sits after
        // all items at position mPlaces.size(), which the click handlers rely on.
        mPlacesListView.addFooterView(getFooterView());
        // The reply arrives in onSuccess or onFailure with REQ_LOAD_LOCATIONS, which hides the
        // overlay shown below.
        ApiRouter.getSavedLocations(REQ_LOAD_LOCATIONS, this, getActivity());
        mRootView.findViewById(R.id.lyt_loading).setVisibility(View.VISIBLE);
        mPlaces = new LinkedList<Place>();
        mPlacesListAdapter = new PlacesAdapter();
        mPlacesListView.setAdapter(mPlacesListAdapter);
        mPlacesListView.setOnItemClickListener(this);
        mPlacesListView.setOnItemLongClickListener(this);
        return mRootView;
    }

    View getFooterView() {
        // The list is passed as parent only for layout params; attachToRoot is false because
        // addFooterView does the attaching.
        View v = getActivity().getLayoutInflater().inflate(R.layout.list_item_add_place, mPlacesListView, false);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful new-place result triggers a reload; cancels and other codes are
        // ignored.
        if (requestCode == REQ_NEW_CUSTOM_PLACE && resultCode == Activity.RESULT_OK) {
            ApiRouter.getSavedLocations(REQ_LOAD_LOCATIONS, this, getActivity());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the place to the calling activity under the "place" extra with RESULT_OK and closes
     * it.
     */
    void onPlacePicked(Place placeData) {
        Intent data = new Intent();
        data.putExtra("place", placeData);
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    //region Place List View Adapter
    public class PlacesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mPlaces.size();
        }

        @Override
        public Object getItem(int position) {
            return mPlaces.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from Place.hashCode(), so they are only as distinct as that hash.
            return mPlaces.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the list offers one and inflates only when it is null.
            View v = convertView;
            if (null == v) {
                v = getActivity().getLayoutInflater().inflate(R.layout.list_item_place, parent, false);
            }

            TextView txtName = (TextView) v.findViewById(R.id.txt_place_name);
            txtName.setText(mPlaces.get(position).name);
            TextView txtAddr = (TextView) v.findViewById(R.id.txt_place_address);
            txtAddr.setText(mPlaces.get(position).address);
            return v;
        }
    }
    //endregion

    //region Click Handlers
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer follows every place, so with 3 places the footer is position 3 and 0–2 are
        // places.
        if (position == mPlaces.size()) {
            Intent i = new Intent(getActivity(), NewCustomPlaceActivity.class);
            startActivityForResult(i, REQ_NEW_CUSTOM_PLACE);
        } else {
            onPlacePicked(mPlaces.get(position));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Same footer test, since getCount equals mPlaces.size(). Returning false leaves the long
        // press unconsumed on the footer.
        if (position == mPlacesListAdapter.getCount()) {
            return false;
        } else {
            // Stored so that getOrCreateItemActionDialog and onClick both act on this place.
            mPendingActionableItem = position;
            AlertDialog dialog = getOrCreateItemActionDialog();
            dialog.show();
            return true;
        }
    }
    //endregion

    //region Web Service Response Handlers
    @Override
    public void onSuccess(int requestCode, String path, String response, LoadingTaskUiParams loadingInfo, boolean isCached) {
        switch (requestCode) {
            case REQ_LOAD_LOCATIONS:
                // The TypeToken carries the generic List<Place> type, which Gson cannot get from a
                // plain class literal.
                mPlaces = GsonHelper.getGson().fromJson(response, new TypeToken<List<Place>>() {}.getType());
                mPlacesListAdapter.notifyDataSetChanged();
                mRootView.findViewById(R.id.lyt_loading).setVisibility(View.GONE);
                break;
            case REQ_DELETE_LOCATION:
                if (getActivity() instanceof BaseAuthenticatedActivity) {
                    ((BaseAuthenticatedActivity) getActivity()).dismissProgressDialog();
                }
                // After a delete, the whole list is fetched again instead of removing the row
                // locally.
                ApiRouter.getSavedLocations(REQ_LOAD_LOCATIONS, this, getActivity());
                mRootView.findViewById(R.id.lyt_loading).setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onFailure(int requestCode, String path, String error, int httpStatusCode, LoadingTaskUiParams loadingInfo, boolean isCached) {
        switch (requestCode) {
            case REQ_DELETE_LOCATION:
                if (getActivity() instanceof BaseAuthenticatedActivity) {
                    ((BaseAuthenticatedActivity) getActivity()).dismissProgressDialog();
                }
                Toast.makeText(getActivity(), "Sorry, we couldn't delete the location at this time", Toast.LENGTH_SHORT).show();
                break;
        }
        // Runs for every request code, so a failed load also clears the overlay, but only a failed
        // delete shows a toast.
        mRootView.findViewById(R.id.lyt_loading).setVisibility(View.GONE);
    }

    @Override
    public void onStart(int requestCode, String path, LoadingTaskUiParams loadingInfo) {

    }

    @Override
    public void onFinish(int requestCode, String path, String error, int httpStatusCode, LoadingTaskUiParams loadingInfo, boolean isCached) {
    }
    //endregion

    AlertDialog getOrCreateItemActionDialog() {
        // The local starts as null, so each call builds a new dialog whose labels match the
        // current mPendingActionableItem.
        AlertDialog mItemActionDialog = null;
        if (null == mItemActionDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            Place place = mPlaces.get(mPendingActionableItem);
            CharSequence[] dialogActions = new CharSequence[]{"Pick " + place.name, "Delete " + place.name};
            // A checkedItem of -1 leaves nothing preselected. Choosing a row calls onClick with
            // its index: 0 for Pick, 1 for Delete.
            builder.setSingleChoiceItems(dialogActions, -1, this);
            // With a null listener, Cancel only dismisses; it never reaches onClick.
            builder.setNegativeButton(R.string.msg_cancel, null);
            mItemActionDialog = builder.create();
        }
        return mItemActionDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        switch (which) {
            case 0: //Pick
                onPlacePicked(mPlaces.get(mPendingActionableItem));
                break;
            case 1: //Delete
                if (getActivity() instanceof BaseAuthenticatedActivity) {
                    ((BaseAuthenticatedActivity) getActivity()).showProgressDialog("Deleting", "Please wait");
                }
                // The place id identifies the record. The reply lands in onSuccess or onFailure
                // under REQ_DELETE_LOCATION, and both dismiss the progress dialog shown above.
                ApiRouter.deleteSavedLocation(REQ_DELETE_LOCATION, mPlaces.get(mPendingActionableItem).id, this, getActivity());
                break;
        }
    }
}
