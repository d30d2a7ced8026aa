/*
 * Shows usage statistics for a chosen date range: the user's counts per category, totals of trees
 * and groups, and three ring charts of open controls, active measures and traffic safety. onCreate
 * starts loadData, which fills the single shared statisticItem on a background thread and then
 * detaches and reattaches the fragment so onCreateView rebuilds every view from the filled item.
 * The header card opens a range dialog whose OK button calls loadData again with refresh set. The
 * date_from and date_till fields hold the day-aligned range and are read by the dialogs and the
 * date text. Tapping a count card lists that card's per-key counts in a dialog.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.adapter.PhysiologyCountsAdapter;
import com.evnoren.arbokatapp.control.CContext;
import com.evnoren.arbokatapp.control.CUtil;
import com.evnoren.arbokatapp.control.ExceptionController;
import com.evnoren.arbokatapp.control.LocalDBHandler;
import com.evnoren.arbokatapp.control.Progress;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.control.igService;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.model.CProperties;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.item.StatisticDetailItem;
import com.evnoren.arbokatapp.model.item.StatisticItem;
import com.evnoren.arbokatapp.model.tables.CodeTables;
import com.evnoren.arbokatapp.view.MyProgressDialog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class StatisticFragmentNew extends Fragment {
    private FragmentListenersMA mCallback;
    private TextView date, trees_new_user, trees_cut_user, trees_controlled_user, measures_completed_user;
    /**
     * Milliseconds of the range last loaded, 0 until the first load; loadData writes them on its
     * worker thread and the dialogs read them on the UI thread.
     */
    private long date_from = 0, date_till = 0;
    /**
     * One instance for the fragment's lifetime; queryStatistics fills it in place and every
     * rebuild of the view reads from it.
     */
    private final StatisticItem statisticItem = new StatisticItem();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The context must be a MainActivity; any other context makes the cast fail and the
            // exception is rethrown with a message naming the context.
            mCallback = (MainActivity) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentListenersMA");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first load runs before any view exists, from the export date of the current
        // KONTROLLVORGANGITEM (or 0 without one) up to now, with refresh off.
        loadData(igService.KONTROLLVORGANGITEM != null ? igService.KONTROLLVORGANGITEM.getDate_export() : 0, Calendar.getInstance().getTimeInMillis(), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_statistic, container, false);
        try {
            final TextView header_txt = v.findViewById(R.id.header_txt);
            header_txt.setText(RP.string(R.string.menu_icon_statistics));

            final CardView header = v.findViewById(R.id.statistics_header_card);
            header.setOnClickListener(v1 -> showDateChooserDialog());
            date = v.findViewById(R.id.statistics_date);
            date.setText(statisticItem.getDateText());

            final CardView card_all_trees = v.findViewById(R.id.statistics_trees_new_card);
            // Flags 1 to 4 select the four per-user count maps in handleClick.
            card_all_trees.setOnClickListener(v1 -> handleClick(1));
            final CardView card_trees_to_control = v.findViewById(R.id.statistics_trees_cut_card);
            card_trees_to_control.setOnClickListener(v1 -> handleClick(2));
            final CardView card_trees_load = v.findViewById(R.id.statistics_trees_controlled_card);
            card_trees_load.setOnClickListener(v1 -> handleClick(3));
            final CardView card_all_visible = v.findViewById(R.id.statistics_mn_executed_card);
            card_all_visible.setOnClickListener(v1 -> handleClick(4));

            trees_new_user = v.findViewById(R.id.statistics_trees_new_user);
            // These values come from statisticItem as it stands when the view is built, which can
            // be before the background load has finished; the load then builds the view again.
            trees_new_user.setText(String.valueOf(statisticItem.getCount_trees_new_user()));
            trees_cut_user = v.findViewById(R.id.statistics_trees_cut_user);
            trees_cut_user.setText(String.valueOf(statisticItem.getCount_trees_cut_user()));
            trees_controlled_user = v.findViewById(R.id.statistics_trees_controlled_user);
            trees_controlled_user.setText(String.valueOf(statisticItem.getCount_trees_controlled_user()));
            measures_completed_user = v.findViewById(R.id.statistics_measures_completed_user);
            measures_completed_user.setText(String.valueOf(statisticItem.getCount_mn_executed_user()));

            final TextView trees_all = v.findViewById(R.id.statistics_all_trees_kv_total);
            trees_all.setText(String.valueOf(statisticItem.getCount_all_trees()));
            final TextView trees_all_single = v.findViewById(R.id.statistics_all_trees_kv_single);
            trees_all_single.setText(String.valueOf(statisticItem.getCount_trees()));
            final TextView trees_all_group = v.findViewById(R.id.statistics_all_trees_kv_group);
            trees_all_group.setText(String.valueOf(statisticItem.getCount_trees_area()));
            final TextView trees_all_group_title = v.findViewById(R.id.statistics_all_trees_kv_group_title);
            // The group count goes in parentheses after the title, for example "(3)" for three
            // areas.
            trees_all_group_title.setText(RP.string(R.string.trees_groups) + " (" + statisticItem.getCount_areas() + ")");

            final TextView header_controls_open = v.findViewById(R.id.statistics_open_controls_title);
            // Each of the three headers is picked by whether its open count is above zero.
            if (statisticItem.getCount_controls_open() > 0) {
                header_controls_open.setText(CContext.getContext().getString(R.string.kontrollen_opened));
            } else {
                header_controls_open.setText(CContext.getContext().getString(R.string.kontrollen_finished));
            }

            final TextView header_measures_open = v.findViewById(R.id.statistics_open_measures_title);
            if (statisticItem.getCount_measures_open() > 0) {
                header_measures_open.setText(CContext.getContext().getString(R.string.measures_active));
            } else {
                header_measures_open.setText(CContext.getContext().getString(R.string.measures_without));
            }

            final TextView header_measures_not_secure = v.findViewById(R.id.statistics_not_secure_title);
            if (statisticItem.getCount_no_verkehrssicherheit() > 0) {
                header_measures_not_secure.setText(CContext.getContext().getString(R.string.kvs_not));
            } else {
                header_measures_not_secure.setText(CContext.getContext().getString(R.string.kvs));
            }

            final PieChart controls_open = v.findViewById(R.id.statistics_open_controls_chart);
            setChart(controls_open);
            // Each chart gets the remaining trees and the open count; with 120 trees and 15 open
            // controls that is 105 and 15.
            setData(controls_open, statisticItem.getCount_all_trees() - statisticItem.getCount_controls_open(), statisticItem.getCount_controls_open(), "nKontrolle");
            final PieChart measures_open = v.findViewById(R.id.statistics_open_measures_chart);
            setChart(measures_open);
            setData(measures_open, statisticItem.getCount_all_trees() - statisticItem.getCount_measures_open(), statisticItem.getCount_measures_open(), "Maßnahmen");
            final PieChart measures_not_secure = v.findViewById(R.id.statistics_not_secure_chart);
            setChart(measures_not_secure);
            // The first slice subtracts getCount_no_verkehrssicherheit while the second slice and
            // the center text use getCount_not_verkehrssicher.
            setData(measures_not_secure, statisticItem.getCount_all_trees() - statisticItem.getCount_no_verkehrssicherheit(), statisticItem.getCount_not_verkehrssicher(), "KVS");
        } catch (final Exception e) {
            ExceptionController.logException(e);
        }
        return v;
    }

    /**
     * Shows the progress dialog on the calling thread, then on a new thread aligns the range to
     * whole days, queries the local database and triggers a rebuild; the dialog is hidden on
     * success and on failure.
     */
    private void loadData(final long from, final long till, final boolean refresh) {
        Progress.showDialog(MyProgressDialog.Style.circle, RP.string(R.string.one_moment), "Statistik wird geladen...");
        new Thread(() -> {
            try {
                final Calendar calendar_from = Calendar.getInstance();
                final Calendar calendar_till = Calendar.getInstance();
                // Without a KONTROLLVORGANGITEM the first load ignores the given start and the range
                // starts at midnight today; a start chosen in the dialog is always taken.
                if (igService.KONTROLLVORGANGITEM != null || refresh) {
                    calendar_from.setTimeInMillis(from);
                }
                calendar_till.setTimeInMillis(till);
                // The start is moved to midnight of its day, so a start at 14:30 counts from 00:00
                // that day.
                calendar_from.set(Calendar.HOUR_OF_DAY, 0);
                calendar_from.set(Calendar.MINUTE, 0);
                calendar_from.set(Calendar.SECOND, 0);
                calendar_from.set(Calendar.MILLISECOND, 0);
                // The field must be set here, before getDateText reads it; from the next line on
                // the local String shadows the field's name.
                date_from = calendar_from.getTimeInMillis();
                final String date_from = CUtil.getDateStringForMYSQL(calendar_from.getTime());

                // The end is moved to 23:59:59 of its day so the whole last day falls inside the
                // range.
                calendar_till.set(Calendar.HOUR_OF_DAY, 23);
                calendar_till.set(Calendar.MINUTE, 59);
                calendar_till.set(Calendar.SECOND, 59);
                calendar_till.set(Calendar.MILLISECOND, 99);
                date_till = calendar_till.getTimeInMillis();
                final String date_till = CUtil.getDateStringForMYSQL(calendar_till.getTime());
                // Both bounds go to the query as MySQL date strings together with the refresh
                // flag.
                LocalDBHandler.getInstance().queryStatistics(statisticItem, date_from, date_till, refresh);
                // getDateText reads the date_from and date_till fields set above, so it has to
                // come after both.
                statisticItem.setDateText(getDateText());
                // The item keeps the from and till values as passed in, not the day-aligned ones.
                statisticItem.setDate_from(from);
                statisticItem.setDate_till(till);
                Progress.hideDialog();
                // The view is built anew from the loaded statistics, if the fragment is still shown.
                CContext.getActivity().runOnUiThread(() -> {
                    if (isAdded()) {
                        // Detaching and then attaching with commitNow runs onCreateView again at
                        // once; allowing state loss lets this go through even after the activity's
                        // state has been saved.
                        getParentFragmentManager().beginTransaction().detach(this).commitNowAllowingStateLoss();
                        getParentFragmentManager().beginTransaction().attach(this).commitNowAllowingStateLoss();
                    }
                });
            } catch (final Exception e) {
                ExceptionController.logException(e);
                // On failure no rebuild happens, so the view keeps showing the earlier values.
                Progress.hideDialog();
            }
        }).start();
    }

    /**
     * Cases 1 to 3 return the singular title when the count is exactly 1 and the plural otherwise;
     * flag 4 falls to the default and gives null.
     */
    private String getTitle(final int flag) {
        switch (flag) {
            case 1:
                if (statisticItem.getCount_trees_new_user() == 1) {
                    return RP.string(R.string.trees_new_single);
                } else {
                    return RP.string(R.string.trees_new);
                }
            case 2:
                if (statisticItem.getCount_trees_cut_user() == 1) {
                    return RP.string(R.string.trees_cut_single);
                } else {
                    return RP.string(R.string.trees_cut);
                }
            case 3:
                if (statisticItem.getCount_trees_controlled_user() == 1) {
                    return RP.string(R.string.trees_controlled_single);
                } else {
                    return RP.string(R.string.trees_controlled);
                }
            case 0:
                return RP.string(R.string.trees_all);
            default:
                return null;
        }
    }

    private List<StatisticDetailItem> getPhysiologyCounts(final int flag) {
        return new ArrayList<>();
    }

    /**
     * Prefills both fields from the current range; each field opens a date picker that writes back
     * into its own text, and OK parses both texts back into milliseconds.
     */
    public void showDateChooserDialog() {
        final View view = getLayoutInflater().inflate(R.layout.choose_date_dialog, null);
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);

        final Calendar calendar_from = Calendar.getInstance();
        final Calendar calendar_till = Calendar.getInstance();
        calendar_from.setTimeInMillis(date_from);
        calendar_till.setTimeInMillis(date_till);

        final TextView from = view.findViewById(R.id.statistics_user_from);
        final TextView till = view.findViewById(R.id.statistics_user_till);
        from.setText(CProperties.FORMAT_DATE.format(calendar_from.getTime()));
        till.setText(CProperties.FORMAT_DATE.format(calendar_till.getTime()));
        from.setOnClickListener(v -> showDatePickerDialog(from));
        till.setOnClickListener(v -> showDatePickerDialog(till));
        final Button ok = view.findViewById(R.id.btn_okay);
        ok.setOnClickListener(v -> {
            try {
                // If either text fails to parse, the fields keep whatever was set before the
                // failure, and the load still runs with them.
                date_from = CProperties.FORMAT_DATE.parse(from.getText().toString()).getTime();
                date_till = CProperties.FORMAT_DATE.parse(till.getText().toString()).getTime();
            } catch (ParseException pe) {
                ExceptionController.logException(pe);
            }
            // refresh is true here, so loadData uses this start even when there is no
            // KONTROLLVORGANGITEM.
            loadData(date_from, date_till, true);
            dialog.dismiss();
        });
        dialog.show();
    }

    private void showDatePickerDialog(final TextView view) {
        final Calendar calendar = Calendar.getInstance();

        // Both pickers open on the start date, even the one for the end; a pick replaces only
        // year, month and day and keeps the time of date_from.
        calendar.setTimeInMillis(date_from);
        final DatePickerDialog.OnDateSetListener date = (picker, year, month, dayOfMonth) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            view.setText(CProperties.FORMAT_DATE.format(calendar.getTime()));
        };
        // The latest pickable day is today; the earliest is the export date, set only when a
        // KONTROLLVORGANGITEM exists.
        final Calendar max = Calendar.getInstance();
        max.set(Calendar.HOUR_OF_DAY, 23);
        max.set(Calendar.MINUTE, 59);
        max.set(Calendar.SECOND, 59);
        final DatePickerDialog dialog = new DatePickerDialog(getContext(), R.style.AppTheme, date, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (igService.KONTROLLVORGANGITEM != null) {
            dialog.getDatePicker().setMinDate(igService.KONTROLLVORGANGITEM.getDate_export());
        }
        dialog.getDatePicker().setMaxDate(max.getTimeInMillis());
        dialog.show();
    }

    /**
     * Passes the per-user map for the tapped card to the detail dialog; any other flag does
     * nothing.
     */
    private void handleClick(final int flag) {
        switch (flag) {
            case 1:
                showDetailDialog(flag, statisticItem.getCounts_trees_new_user()); break;
            case 2:
                showDetailDialog(flag, statisticItem.getCounts_trees_cut_user()); break;
            case 3:
                showDetailDialog(flag, statisticItem.getCounts_trees_controlled_user()); break;
            case 4:
                showDetailDialog(flag, statisticItem.getCounts_mn_executed_user()); break;
            default:
        }
    }

    private void showDetailDialog(final int flag, final Map<String, Integer> preDataItems) {
        try {
            // fill in missing physiology values with 0
            if (flag != 4) {
                final List<String> allCodeSinglePhysiologie = CodeTables.getInstance().getAllStringValues(FieldNames.physiologie);
                if (preDataItems.size() != allCodeSinglePhysiologie.size() + 1) {
                    for (String key : allCodeSinglePhysiologie) {
                        if (!preDataItems.containsKey(key)) {
                            preDataItems.put(key, 0);
                        }
                    }
                }
            }

            // Build dialog
            final View view = getLayoutInflater().inflate(R.layout.dialog_physiology_counts, null);
            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);

            final TextView title = view.findViewById(R.id.physiology_counts_title);
            title.setText(getTitle(flag));
            final ListView list = view.findViewById(R.id.list_view_physiology_counts);
            // List rows do not respond to taps.
            list.setOnItemClickListener(null);
            final List<StatisticDetailItem> items = new ArrayList<>();
            // Rows follow the map's iteration order, one row per key with its count as text.
            for (Map.Entry<String, Integer> entry : preDataItems.entrySet())
                items.add(new StatisticDetailItem(entry.getKey(), String.valueOf(entry.getValue())));
            final PhysiologyCountsAdapter adapter = new PhysiologyCountsAdapter(getContext(), items);
            list.setAdapter(adapter);
            dialog.show();
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /**
     * Configures a ring chart with a 70 percent hole, starting at the top (270 degrees), without
     * rotation, tap highlighting or legend, animated over 1400 ms.
     */
    private void setChart(final PieChart chart) {
        chart.getDescription().setEnabled(false);
        chart.setDrawHoleEnabled(true);
        chart.setHoleColor(Color.WHITE);
        chart.setHoleRadius(70f);
        chart.setTransparentCircleRadius(0f);
        chart.setDrawCenterText(true);
        chart.setRotationAngle(270);
        chart.setRotationEnabled(false);
        chart.setHighlightPerTapEnabled(false);
        chart.animateY(1400);
        chart.getLegend().setEnabled(false);
        chart.setEntryLabelColor(Color.WHITE);
        chart.setEntryLabelTextSize(12f);
    }

    /**
     * Builds two slices, the first in the primary color and the second in blue when the
     * "red_green" preference is on or red otherwise. When both counts are equal the first becomes
     * 0, so 10 trees with 10 open show only the second slice.
     */
    private void setData(final PieChart chart, int count1, final int count2, final String text) {
        if (count1 == count2) {
            count1 = 0;
        }
        final ArrayList<PieEntry> entries = new ArrayList<>();
        entries.add(new PieEntry(count1));
        entries.add(new PieEntry(count2));

        final PieDataSet dataSet = new PieDataSet(entries, text);
        dataSet.setDrawIcons(false);
        if (PreferenceManager.getDefaultSharedPreferences(CContext.getContext()).getBoolean("red_green", false)) {
            // setColors with a context resolves these resource ids into colors.
            dataSet.setColors(new int[]{R.color.colorPrimary, R.color.blue}, getContext());
        } else {
            dataSet.setColors(new int[]{R.color.colorPrimary, R.color.tree_red}, getContext());
        }
        final PieData data = new PieData(dataSet);
        data.setDrawValues(false);
        // The center text is built from the counts after the equal-count adjustment above.
        chart.setCenterText(generateCenterSpannableText(count1, count2));
        chart.setData(data);
        // Clears any earlier highlight before redrawing.
        chart.highlightValues(null);
        chart.invalidate();
    }

    /**
     * Shows the second count in the second slice's color when it is above zero and otherwise the
     * first count in the primary color, enlarged 1.5 times in both cases; (105, 15) shows "15" and
     * (120, 0) shows "120".
     */
    private SpannableString generateCenterSpannableText(final int count1, final int count2) {
        final SpannableString text;
        if (count2 > 0) {
            final String string = String.valueOf(count2);
            final int length = string.length();
            text = new SpannableString(string);
            text.setSpan(new RelativeSizeSpan(1.5f), 0, length, 0);
            if (PreferenceManager.getDefaultSharedPreferences(CContext.getContext()).getBoolean("red_green", false)) {
                text.setSpan(new ForegroundColorSpan(RP.color(R.color.blue)), 0, length, 0);
            } else {
                text.setSpan(new ForegroundColorSpan(RP.color(R.color.tree_red)), 0, length, 0);
            }
        } else {
            final String string = String.valueOf(count1);
            final int length = string.length();
            text = new SpannableString(string);
            text.setSpan(new RelativeSizeSpan(1.5f), 0, length, 0);
            text.setSpan(new ForegroundColorSpan(RP.color(R.color.colorPrimary)), 0, length, 0);
        }
        return text;
    }

    private String getDateText() {
        final Calendar calendar_from = Calendar.getInstance();
        calendar_from.setTimeInMillis(date_from);
        final Calendar calendar_till = Calendar.getInstance();
        calendar_till.setTimeInMillis(date_till);
        final StringBuilder date = new StringBuilder();
        // Whole days between the bounds plus one; a single day from 00:00 to 23:59:59 gives 0 + 1
        // = 1 ("1 Tag"), and Monday 00:00 to Wednesday 23:59:59 gives 2 + 1 = 3 ("3 Tage").
        final long days = ((calendar_till.getTimeInMillis() - calendar_from.getTimeInMillis()) / (1000 * 60 * 60 * 24)) + 1;
        if (days <= 1) {
            date.append("1 Tag");
        } else {
            date.append(days).append(" Tage");
        }
        // Two more lines follow, each with a weekday and date, first for the start and then for
        // the end.
        date.append("\n").append(CProperties.DAY_FORMAT.format(calendar_from.getTime())).append(", ").append(CProperties.FORMAT_DATE.format(calendar_from.getTime()));
        date.append("\n").append(CProperties.DAY_FORMAT.format(calendar_till.getTime())).append(", ").append(CProperties.FORMAT_DATE.format(calendar_till.getTime()));
        return date.toString();
    }

}
