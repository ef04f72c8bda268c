/*
 * Shows the saved locations as a list of radio buttons. Tapping a row selects it: the index is
 * stored in SharedPrefManager, the location's coordinates and device token are sent to a settings
 * URL through myAsyncClass, the click is forwarded and the hosting placeFragment closes. The
 * delete icon removes the row from both the in-memory list and the stored locations array. List
 * positions serve directly as indexes into that stored array, so the two must stay in the same
 * order.
 */
package com.welvabex.auroraalerts;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link locationItem}
 */
public class MyplaceRecyclerViewAdapter extends RecyclerView.Adapter<MyplaceRecyclerViewAdapter.ViewHolder> implements myAsyncTaskCompletedListener {

    private final List<locationItem> mValues;
    private final placeFragment.OnListFragmentInteractionListener mListener;
    private Fragment fragment;
    /**
     * The value -1 means no row is checked, but each ViewHolder constructor overwrites it with the
     * stored selection, and all holders share it.
     */
    private int mSelectedItem = -1;

  public  MyplaceRecyclerViewAdapter(List<locationItem> items, placeFragment.OnListFragmentInteractionListener listener, Fragment fr) {
        mValues = items;
        mListener = listener;
        fragment = fr;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_place, parent, false);
        return new ViewHolder(view, this);
    }

    /**
     * Every new ViewHolder reassigns this field, so onClick compares only view IDs, which are
     * R.id.delbut in every row.
     */
    ImageView delBut;

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        locationItem Item = mValues.get(position);

        // The first location cannot be deleted
        View holderDelBut = holder.itemView.findViewById(R.id.delbut);
        if(position == 0) holderDelBut.setVisibility(View.GONE);
        else holderDelBut.setVisibility(View.VISIBLE);
        try {
            holder.setDateToView(Item, position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private MyplaceRecyclerViewAdapter mAdapter;
        private RadioButton mRadio;

        public ViewHolder(View view, MyplaceRecyclerViewAdapter myAdapter) {
            super(view);
            mAdapter = myAdapter;
            mRadio = (RadioButton) view.findViewById(R.id.radio);
            mSelectedItem = SharedPrefManager.getInstance(MainActivity.getInstance()).getSelectedLocation();

            delBut =  (ImageView) view.findViewById(R.id.delbut);

            view.setOnClickListener(this);
            mRadio.setOnClickListener(this);
            delBut.setOnClickListener(this);
        }

        public void setDateToView(locationItem mItem, int position) throws Exception {
            // Only the row whose position equals the shared mSelectedItem is checked.
            mRadio.setChecked(position == mSelectedItem);
            mRadio.setText(mItem.getLocationName());
        }

        @Override
        public void onClick(View v) {
            if(v.getId() == delBut.getId()) {
                removeAt(getPosition());
            }
            else {
                mSelectedItem = getAdapterPosition();
                // Rebinds every row so that the previously checked radio clears.
                notifyItemRangeChanged(0, mValues.size());
                SharedPrefManager.getInstance(MainActivity.getInstance()).setSelectedLocation(mSelectedItem);

                String deviceToken = SharedPrefManager.getInstance(MainActivity.getInstance()).getDeviceToken();

                String url = String.format("https://weather-notify.example/android/settings.php?android=1&latlng=1");
                String a[][] = SharedPrefManager.getInstance(MainActivity.getInstance()).getLocations();
                int s = mSelectedItem;
               
                // A coordinate is appended only when it holds a real value, so lat "60.1" with an
                // empty lon gives "...latlng=1&lat=60.1&token=...".
                if(!a[s][0].isEmpty() && a[s][0] != null && !a[s][0].equals("null"))
                    url += "&lat=" + a[s][0];
                if(!a[s][1].isEmpty() && a[s][1] != null && !a[s][1].equals("null"))
                    url += "&lon=" + a[s][1];

                url = url + "&token=" + deviceToken;

                // Request code 1 tags the call, and this adapter's onMyAsynTaskCompleted ignores
                // the result.
                new myAsyncClass(MyplaceRecyclerViewAdapter.this,1).execute(url, "latlng");

                mAdapter.onItemHolderClick(ViewHolder.this);
                ((placeFragment)fragment).CloseF();
            }
        }

        public void removeAt(int position) {

            mValues.remove(position);
            notifyItemRemoved(position);
            // Rebinds the rows after the removed one so that they pick up their new positions.
            notifyItemRangeChanged(position, mValues.size());

            String a[][] = SharedPrefManager.getInstance(MainActivity.getInstance()).getLocations();
            // Copies every stored entry except the removed index into an array one shorter,
            // keeping the order, so removing index 1 from [A,B,C] gives [A,C].
            String[][] array = new String[a.length - 1][3] ;
            int cur = 0;
            for(int i = 0; i < a.length; i++){
                if(i != position){
                    array[cur] = a[i];
                    cur++;
                }
            }
            int s = SharedPrefManager.getInstance(MainActivity.getInstance()).getSelectedLocation();

            // Shifts the selection so it follows the same location: with selection 3 and row 1
            // removed, it becomes 2. Removing the selected row resets the stored selection to 0,
            // the first location, which cannot be deleted.
            if(position < s){
                mSelectedItem = s - 1;
                SharedPrefManager.getInstance(MainActivity.getInstance()).setSelectedLocation(s - 1);
            }
            if(position == s)
                SharedPrefManager.getInstance(MainActivity.getInstance()).setSelectedLocation(0);

            Log.i("2","1");

            SharedPrefManager.getInstance(MainActivity.getInstance()).saveLocations(array);

        }
    }

    @Override
    public void onMyAsynTaskCompleted(int requestCode, String result) {

    }

    /**
     * Forwards the click to onItemClickListener in the AdapterView style with a null parent, and
     * does nothing while that listener is unset.
     */
    public void onItemHolderClick(ViewHolder holder) {

        if (onItemClickListener != null)
            onItemClickListener .onItemClick(null, holder.itemView,
                    holder.getAdapterPosition(), holder.getItemId());
    }

    private AdapterView.OnItemClickListener   onItemClickListener ;
}
