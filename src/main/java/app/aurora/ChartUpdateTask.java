/*
 * Delivers a finished fetch to the Kp forecast fragment and must run on the main thread because it
 * touches views. A result is dropped when the fragment is detached, its view was recreated, or a
 * newer request has started. Type 1000 carries a KpForecast that the fragment stores and renders
 * itself. Type 2000 carries a pair of Kp levels and labels that this task draws as a horizontal
 * bar chart. A null payload leads to a failure state, and timestamps are refreshed for every
 * result the task does not drop.
 */
package app.aurora;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;

public final class ChartUpdateTask implements Runnable {
   public final KpForecastFragment fragment;
   public final ChartResult chartResult;
   public final View rootView;
   /**
    * The request number this task belongs to. It is compared with the fragment's requestId so
    * results from superseded requests are ignored.
    */
   public final int index;
   public final Long requestTime;
   /**
    * 1000 means a forecast and 2000 means an outlook chart. Any payload that does not match its
    * type goes to the failure branch.
    */
   public final int resultType;
   public final KpForecast timeRange;

   public ChartUpdateTask(KpForecastFragment fragment, View rootView, int index, int type, KpForecast forecast, ChartResult chartResult, Long requestTime) {
      this.fragment = fragment;
      this.rootView = rootView;
      this.index = index;
      resultType = type;
      timeRange = forecast;
      this.chartResult = chartResult;
      this.requestTime = requestTime;
   }

   @Override
   public final void run() {
      // Stays true on failure or when the forecast has no Kp value, and then a toast is shown at
      // the end.
      boolean showManualLabels = true;

      ExecutorService executorService = KpForecastFragment.fetchPool;

      final KpForecastFragment kpFragment = fragment;

      if (kpFragment.isAdded()) {
         View newView = kpFragment.getView();
         View rootView = this.rootView;

         // Same-instance check: if the fragment's view was recreated, the captured rootView
         // belongs to an old layout.
         if (newView == rootView) {
            KpForecastFragment synchronizedFragment = kpFragment;
            int index = this.index;

            if (index == synchronizedFragment.requestId) {
               KpForecast kpForecast;
               ChartResult result;

               if (resultType == 1000 && (kpForecast = timeRange) != null) {
                  kpFragment.forecastData = kpForecast;
                  kpFragment.renderCharts();
                  // The forecast is split into days in the local time zone starting from now, and
                  // the toast is suppressed only if some Kp value exists.
                  showManualLabels = !KpForecast.hasKpValue(kpForecast.splitIntoDays(System.currentTimeMillis(), TimeZone.getDefault()));
               }
               else if (resultType == 2000 && (result = chartResult) != null) {
                  kpFragment.outlookTime = requestTime;
                  int[] outlookData = (int[]) result.first;
                  kpFragment.kpLabels = (String[]) result.second;

                  HorizontalBarChart targetChart = kpFragment.lockedChart;

                  kpFragment.extraChart = targetChart;

                  ArrayList barEntries = new ArrayList();
                  // Holds one HSV triple per bar, so the outlook can hold at most 32 values.
                  float[][] initialVals = (float[][]) Array.newInstance(float.class, 32, 3);

                  int lastValue = outlookData[0];
                  int totalValues = outlookData.length;
                  totalValues--;
                  int idx = 0;
                  // totalValues counts down from length-1 while idx counts up, so the first
                  // outlook value gets the highest x, which sits at the top of a horizontal bar
                  // chart.
                  while (totalValues >= 0) {
                     int val = outlookData[idx];

                     // Levels of 4 and above are pushed further towards red on the hue scale
                     int scaled = val == 4 ? val + 1 : val;

                     if (val > 4) {
                        scaled = val + 3;
                     }

                     // Worked hues: 0 gives 120 (green), 3 gives 80, 4 becomes 5 and gives about
                     // 53, 5 becomes 8 and gives about 13, 6 becomes 9 and gives 0 (red).
                     float hue = (float) (120.0 - (scaled / 9.0) * 120.0);

                     initialVals[idx][0] = hue;
                     initialVals[idx][1] = 1.0f;
                     initialVals[idx][2] = 1.0f;

                     ArrayList vals = new ArrayList();

                     vals.add(new BarEntry(totalValues, outlookData[idx]));

                     // Each bar gets its own data set so it can have its own color.
                     BarDataSet set = new BarDataSet(vals, "");

                     int newValue = Color.HSVToColor(initialVals[idx]);

                     int red = Color.red(newValue);
                     int green = Color.green(newValue);
                     int blue = Color.blue(newValue);

                     int sRgba = Color.argb(230, red, green, blue);

                     set.setColor(sRgba);
                     set.setValueTextSize(12.0f * kpFragment.getResources().getConfiguration().fontScale);

                     barEntries.add(set);

                     totalValues--;
                     idx++;
                  }

                  BarData barData = new BarData(barEntries);
                  ThousandFormatter formatter = new ThousandFormatter();

                  barData.setValueFormatter(formatter);

                  // Bars sit one x unit apart, so 0.95 leaves a thin gap between them.
                  barData.setBarWidth(0.95f);

                  String[] labels = (String[]) kpFragment.kpLabels.clone();

                  // Reverses the clone through the list view to match the descending x values.
                  // Example: labels [A,B,C] become [C,B,A], so the first value at x=2 shows A.
                  // kpLabels itself is left unchanged.
                  Collections.reverse(Arrays.asList(labels));

                  AxisBase xAxis = kpFragment.extraChart.getXAxis();
                  xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));

                  kpFragment.extraChart.setData(barData);

                  var description = kpFragment.extraChart.getDescription();

                  description.setEnabled(false);

                  kpFragment.extraChart.setDrawGridBackground(false);

                  var legend = kpFragment.extraChart.getLegend();

                  legend.setEnabled(false);

                  Log.i("error3", "error3");

                  XAxis xAxis2 = kpFragment.extraChart.getXAxis();

                  xAxis2.setPosition(XAxis.XAxisPosition.BOTTOM);

                  xAxis2.setDrawAxisLine(false);
                  xAxis2.setDrawGridLines(false);

                  xAxis2.setTextSize(12.0f * kpFragment.getResources().getConfiguration().fontScale);

                  xAxis2.setGranularity(1.0f);

                  xAxis2.setGranularityEnabled(true);

                  xAxis2.setLabelCount(27);

                  xAxis2.setTextColor(Color.parseColor("#FFFFFF"));

                  AxisBase yAxis = kpFragment.extraChart.getAxisLeft();

                  yAxis.setDrawAxisLine(false);
                  yAxis.setDrawGridLines(false);
                  yAxis.setDrawLabels(false);

                  // Both axes are fixed to 0–9 so bar lengths keep the same scale between
                  // refreshes. Only the right axis draws gridlines, at each integer.
                  yAxis.setAxisMinimum(0.0f);
                  yAxis.setAxisMaximum(9.0f);

                  yAxis.setGranularity(1.0f);
                  yAxis.setGranularityEnabled(true);

                  YAxis yAxis2 = kpFragment.extraChart.getAxisRight();

                  yAxis2.setDrawAxisLine(false);

                  yAxis2.setDrawGridLines(true);

                  yAxis2.setDrawLabels(false);

                  yAxis2.setAxisMinimum(0.0f);
                  yAxis2.setAxisMaximum(9.0f);

                  yAxis2.setTextSize(12.0f * kpFragment.getResources().getConfiguration().fontScale);

                  yAxis2.setGranularity(1.0f);
                  yAxis2.setGranularityEnabled(true);

                  yAxis2.setLabelCount(9);

                  kpFragment.extraChart.setDrawValueAboveBar(false);
                  kpFragment.extraChart.setTouchEnabled(false);

                  // animateY starts a one-second grow animation, and invalidate requests the
                  // redraw.
                  kpFragment.extraChart.animateY(1000);
                  kpFragment.extraChart.invalidate();
                  showManualLabels = false;
               }
               else {
                  int i = resultType;

                  if (i == 2000) {
                     kpFragment.outlookTime = null;
                  }

                  // A failed forecast refresh keeps any forecast already shown. Only when nothing
                  // was shown does it reveal a view and put no-data text on all three charts.
                  if (i == 1000 && kpFragment.forecastData == null) {
                     rootView.findViewById(2131362171).setVisibility(0);

                     HorizontalBarChart[] placeholders = new HorizontalBarChart[3];

                     placeholders[0] = kpFragment.kpChart1;
                     placeholders[1] = kpFragment.kpChart2;
                     placeholders[2] = kpFragment.kpChart3;

                     HorizontalBarChart[] charts = placeholders;

                     for (int j = 0; j < 3; j++) {
                        HorizontalBarChart chart = charts[j];

                        chart.setNoDataText(kpFragment.getString(2131952366));
                        chart.invalidate();
                     }
                  }
               }
               // Runs for successes and failures alike, once the staleness checks have passed.
               kpFragment.updateTimestamps();

               if (showManualLabels) {
                  Toast.makeText(kpFragment.requireContext(), 2131951784, Toast.LENGTH_SHORT).show();
               }
            }
         }
      }
   }
}
