package com.welvabex.auroraalerts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link GraphsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GraphsFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    ImageView view1;
    ImageView view2;
    ImageView view3;
    ImageView view4;

    public GraphsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment GraphsFragment.
     */
    public static GraphsFragment newInstance(String param1, String param2) {
        GraphsFragment fragment = new GraphsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.graphs, container, false);
    }

    public void updateAll() {
        int s = SharedPrefManager.getInstance(getActivity()).getSelectedLocation();
        String[][] a = SharedPrefManager.getInstance(getActivity()).getLocations();
        Double lat = (a[s][0].isEmpty() || a[s][0] == null || a[s][0].equals("null")) ? 0 : Double.parseDouble(a[s][0]);

        // Northern forecast map for positive latitudes, southern otherwise
        if(lat > 0)
            new DownloadImageTask(view1).execute("https://services.swpc.noaa.gov/images/aurora-forecast-northern-hemisphere.jpg");
        else
            new DownloadImageTask(view1).execute("https://services.swpc.noaa.gov/images/aurora-forecast-southern-hemisphere.jpg");
        new DownloadImageTask(view2).execute("https://services.swpc.noaa.gov/images/ace-mag-swepam-2-hour.gif");
        new DownloadImageTask(view3).execute("https://services.swpc.noaa.gov/images/geospace-3-hour.png");
        new DownloadImageTask(view4).execute("https://www2.irf.se/maggraphs/rtplot_flux2_solarq_abs_24_black.png");

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view1 = (ImageView) view.findViewById(R.id.imageView1);
        view2 = (ImageView) view.findViewById(R.id.imageView2);
        view3 = (ImageView) view.findViewById(R.id.imageView3);
        view4 = (ImageView) view.findViewById(R.id.imageView4);

        updateAll();
        super.onViewCreated(view, savedInstanceState);
    }
}
