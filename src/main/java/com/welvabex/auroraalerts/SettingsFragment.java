/*
 * Shows and edits a daily alert time window and a two-option toggle, all kept in
 * SharedPrefManager. onCreateView inflates the settings layout, then onViewCreated fills the two
 * time labels from the stored strings and makes each label open a time picker seeded from that
 * string. Picking a time updates the label and calls SaveTime, which stores the local "H:mm" text
 * and the bound as minutes past UTC midnight, then sends both bounds and the device token in one
 * request through myAsyncClass. The toggle stores "1" when the first button is checked and "0"
 * otherwise.
 */
package com.welvabex.auroraalerts;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SettingsFragment extends Fragment implements myAsyncTaskCompletedListener {

    /**
     * Time labels bound in onViewCreated; the picker listeners write to them, so they must not
     * fire before the view exists.
     */
    TextView startTime,endTime;

    private int mYear, mMonth, mDay, mHour, mMinute;
    public static SettingsFragment newInstance(String param1, String param2) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onMyAsynTaskCompleted(int id, String result) {
    }
    // Stores the chosen local time and the matching UTC minutes of day, then sends both bounds to the server
    public void SaveTime(int hour,int minutes,String type) {
        // Formats only the hour of day; once its zone is switched to UTC below, formatting yields
        // the UTC hour as text.
        final SimpleDateFormat df = new SimpleDateFormat("HH");
        String timeToSend="";
        int timeToCaluculate=0;
        String timeUTCToCaluculate="";
        try {
            // Pads a single-digit minute so 9 and 5 are kept as "9:05"; the hour is not padded.
            String mi=String.valueOf(minutes);
            if(mi.length()==1) mi="0"+mi;
            timeUTCToCaluculate=String.valueOf(hour)+":"+mi;
            Date date = df.parse(timeUTCToCaluculate);
            // Takes today's date in the device zone and overrides only hour and minute, so the
            // conversion uses today's offset.
            Calendar local = Calendar.getInstance();
            local.set(Calendar.HOUR_OF_DAY, hour);
            local.set(Calendar.MINUTE, minutes);
            date = local.getTime();
            TimeZone utc = TimeZone.getTimeZone("UTC");
            df.setTimeZone(utc);
            // A UTC calendar over the same instant supplies the UTC minute, which differs from the
            // local minute in zones offset by a non-whole hour.
            Calendar utcCal = Calendar.getInstance(utc);
            utcCal.setTime(date);
            timeToSend = df.format(date);
            if(type=="start")
            {
                // Example: 22:30 local at UTC+2 formats as hour "20", so 20*60 + 30 = 1230; the
                // text "22:30" is stored alongside it. Passing "" as the third argument lets
                // SharedPrefManager overwrite an earlier value.
                timeToCaluculate=Integer.parseInt(timeToSend)*60;
                timeToCaluculate=timeToCaluculate+utcCal.get(Calendar.MINUTE);
                SharedPrefManager.getInstance(getActivity()).saveTimeStart(timeToCaluculate,timeUTCToCaluculate,"");
            }
            else
            {
                timeToCaluculate=Integer.parseInt(timeToSend)*60;
                timeToCaluculate=timeToCaluculate+utcCal.get(Calendar.MINUTE);
                SharedPrefManager.getInstance(getActivity()).saveTimeEnd(timeToCaluculate,timeUTCToCaluculate,"");
            }
            // Both bounds are read back from storage so the request carries the whole window,
            // including the bound not just changed, or its default if never set.
            String timeStart=String.valueOf(SharedPrefManager.getInstance(getActivity()).getTimeStartInt());
            String timeEnd=String.valueOf(SharedPrefManager.getInstance(getActivity()).getTimeEndInt());
            String tocken=SharedPrefManager.getInstance(getActivity()).getDeviceToken();
            String parameters = "";
            parameters = String.format("https://alerts-service.example/android/settings.php?android=1&time=1");
            parameters += "&"+"startTime=" + timeStart;
            parameters += "&"+"endTime=" + timeEnd;
            parameters += "&"+"token=" + tocken;
            // The fragment is passed as the listener, with request id 1 and tag "time".
            new myAsyncClass(this, 1).execute(new String[]{parameters, "time"});
            Log.i("1","2");
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
    /**
     * Start-label listener: shows the pick as "H:mm" and saves it as the window start.
     */
    public TimePickerDialog.OnTimeSetListener timePickerListener =
            new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                    String mi=String.valueOf(selectedMinute);
                    if(mi.length()==1) mi="0"+mi;
                    startTime.setText(String.valueOf(selectedHour)+":"+mi);
                    SaveTime(selectedHour,selectedMinute,"start");
                }
            };
    /**
     * End-label listener: same steps as the start listener, saving the window end.
     */
    public TimePickerDialog.OnTimeSetListener timePickerListener2 =
            new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                    String mi=String.valueOf(selectedMinute);
                    if(mi.length()==1) mi="0"+mi;
                    endTime.setText(String.valueOf(selectedHour)+":"+mi);
                    SaveTime(selectedHour,selectedMinute,"end");
                }
            };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startTime = (TextView) view.findViewById(R.id.fromTimeStart);
        endTime = (TextView) view.findViewById(R.id.fromTimeEnd);

        startTime.setText(SharedPrefManager.getInstance(getActivity()).getTimeStart());
        endTime.setText(SharedPrefManager.getInstance(getActivity()).getTimeEnd());

        startTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The stored "H:mm" string is split at ':' to seed the dialog's hour and minute,
                // so it must hold the form SaveTime writes.
                String[] time=SharedPrefManager.getInstance(getActivity()).getTimeStart().split(":");
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                        timePickerListener, Integer.parseInt(time[0]),Integer.parseInt(time[1]), android.text.format.DateFormat.is24HourFormat(getActivity())
                );
                // Not cancelable, so back press or an outside tap won't dismiss it.
                timePickerDialog.setCancelable(false);
                timePickerDialog.setTitle("Select the time");
                timePickerDialog.show();
            }
        });
        endTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String[] time=SharedPrefManager.getInstance(getActivity()).getTimeEnd().split(":");
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                        timePickerListener2, Integer.parseInt(time[0]),Integer.parseInt(time[1]), android.text.format.DateFormat.is24HourFormat(getActivity())
                );
                timePickerDialog.setCancelable(false);
                timePickerDialog.setTitle("Select the time");
                timePickerDialog.show();
            }
        });

        SegmentedGroup segmented = (SegmentedGroup) view.findViewById(R.id.segmented);
        RadioButton firstButton = (RadioButton) view.findViewById(R.id.button1);
        RadioButton secondButton = (RadioButton) view.findViewById(R.id.button2);

        // Initial selection mirrors getTemp, whose default "1" selects the first button.
        if(SharedPrefManager.getInstance(getActivity()).getTemp().equals("1"))
        {
            firstButton.setChecked(true);
            secondButton.setChecked(false);
        }
        else
        {
            firstButton.setChecked(false);
            secondButton.setChecked(true);
        }
        segmented.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is not used; the first button's own state decides the value, so any
                // other selection saves "0".
                if(firstButton.isChecked()==true)
                {
                    SharedPrefManager.getInstance(getActivity()).saveTemp("1");
                }
                else SharedPrefManager.getInstance(getActivity()).saveTemp("0");
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.settings, container, false);
        return rootView;
    }
}
