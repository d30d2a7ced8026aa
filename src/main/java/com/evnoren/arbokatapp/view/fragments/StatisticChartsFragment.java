/*
 * Shows a statistics screen built from counts passed in the fragment arguments: totals for single
 * and grouped trees, per-user counters for new, cut and controlled trees and for closed measures,
 * and three ring charts for open controls, active measures and traffic safety. onCreate copies the
 * arguments into fields, and onCreateView renders them and wires the cards to the hosting
 * MainActivity for the date chooser, sharing and detail dialogs. The per-user maps use the key ""
 * for the total, one key per physiology value, and "count_area" / "count_trees_area" for groups.
 * updateUserCharts later replaces the date range and the per-user figures, but not the charts or
 * overall totals.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.control.CContext;
import com.evnoren.arbokatapp.control.ExceptionController;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.model.CProperties;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.item.StatisticDetailItem;
import com.evnoren.arbokatapp.model.tables.CodeTables;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticChartsFragment extends Fragment {

    private FragmentListenersMA mCallback;

    /**
     * Reporting range in epoch milliseconds. Both stay 0 when no arguments are given. With
     * arguments, the end is always set to "now", not read from the bundle.
     */
    private long date_from = 0L;
    private long date_till = 0L;

    private TextView date;
    private TextView trees_new_user;
    private TextView trees_cut_user;
    private TextView trees_controlled_user;
    private TextView measures_completed_user;

    /**
     * Overall counts taken from the arguments. Single trees are derived as all_trees -
     * count_areas, and count_trees_in_area adds the trees inside groups.
     */
    private int all_trees = 0;
    private int count_areas = 0;
    private int count_trees_in_area = 0;
    private int controls_opened = 0;
    private int measures_active = 0;
    private int not_verkehrssicher = 0;
    private int no_verkehrssicherheit = 0;

    /**
     * Start empty and are replaced by the maps from the arguments, and later by updateUserCharts.
     */
    private Map<String, Integer> trees_new = new HashMap<>();
    private Map<String, Integer> trees_cut = new HashMap<>();
    private Map<String, Integer> trees_controlled = new HashMap<>();
    private int measures_closed = 0;

    /**
     * The host must be MainActivity. Any other context fails fast with a ClassCastException that
     * names the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentListenersMA");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                date_from = bundle.getLong("date_from");
                // The end of the range is the current time when the fragment is created, whatever
                // range produced the counts.
                date_till = Calendar.getInstance().getTimeInMillis();

                all_trees = bundle.getInt("all_trees");
                count_areas = bundle.getInt("areas");
                count_trees_in_area = bundle.getInt("trees_area");
                controls_opened = bundle.getInt("controls_opened");
                measures_active = bundle.getInt("measures_active");
                not_verkehrssicher = bundle.getInt("not_verkehrssicher");
                no_verkehrssicherheit = bundle.getInt("no_verkehrssicherheit");

                // Raw casts of the serialized maps: their key and value types are assumed, not
                // checked here.
                trees_new = (Map) bundle.getSerializable("trees_new");
                trees_cut = (Map) bundle.getSerializable("trees_cut");
                trees_controlled = (Map) bundle.getSerializable("trees_controlled");
                measures_closed = bundle.getInt("measures_closed");
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_statistic, container, false);
        try {
            ((TextView) v.findViewById(R.id.header_txt)).setText(RP.string(R.string.menu_icon_statistics));

            // Tapping the header opens the host's date chooser, preset with the range currently
            // shown.
            v.findViewById(R.id.statistics_header_card).setOnClickListener(view -> mCallback.showDateChooserDialog(date_from, date_till));

            // Cards 1, 2 and 3 select the new, cut and controlled maps in getTitle and
            // getPhysiologyCounts.
            v.findViewById(R.id.statistics_trees_new_card).setOnClickListener(view -> handleClick(1));
            v.findViewById(R.id.statistics_trees_cut_card).setOnClickListener(view -> handleClick(2));
            v.findViewById(R.id.statistics_trees_controlled_card).setOnClickListener(view -> handleClick(3));

            // Example: all_trees 50, count_areas 3 and count_trees_in_area 20 give 47 single trees
            // and a total of 67. The same three figures are shown in the cards below.
            v.findViewById(R.id.share_button).setOnClickListener(view -> mCallback.shareIntent(date_from
                    , date_till, (all_trees - count_areas) + count_trees_in_area
                    , all_trees - count_areas, count_areas, count_trees_in_area, trees_new, trees_cut, trees_controlled, measures_closed));

            date = v.findViewById(R.id.statistics_date);
            // The header uses the current time, not date_till, as the end date.
            long current_date = Calendar.getInstance().getTimeInMillis();
            date.setText(getDateText(date_from, current_date));

            trees_new_user = v.findViewById(R.id.statistics_trees_new_user);
            // Each per-user counter is the map's "" entry. A missing entry is displayed as the
            // text "null" by String.valueOf.
            trees_new_user.setText(String.valueOf(trees_new.get("")));

            trees_cut_user = v.findViewById(R.id.statistics_trees_cut_user);
            trees_cut_user.setText(String.valueOf(trees_cut.get("")));

            trees_controlled_user = v.findViewById(R.id.statistics_trees_controlled_user);
            trees_controlled_user.setText(String.valueOf(trees_controlled.get("")));

            measures_completed_user = v.findViewById(R.id.statistics_measures_completed_user);
            measures_completed_user.setText(String.valueOf(measures_closed));

            TextView all_user_total = v.findViewById(R.id.statistics_all_trees_kv_total);
            all_user_total.setText(String.valueOf((all_trees - count_areas) + count_trees_in_area));
            TextView all_user_single = v.findViewById(R.id.statistics_all_trees_kv_single);
            all_user_single.setText(String.valueOf(all_trees - count_areas));
            TextView all_user_group = v.findViewById(R.id.statistics_all_trees_kv_group);
            all_user_group.setText(String.valueOf(count_trees_in_area));

            TextView all_user_group_title = v.findViewById(R.id.statistics_all_trees_kv_group_title);
            all_user_group_title.setText(RP.string(R.string.trees_groups) + " (" + count_areas + ")");

            TextView ctrl_user = v.findViewById(R.id.statistics_open_controls_title);
            // Each title shows one of two fixed texts, depending only on whether its count is
            // above zero.
            if (controls_opened > 0) {
                ctrl_user.setText(CContext.getContext().getString(R.string.kontrollen_opened));
            } else {
                ctrl_user.setText(CContext.getContext().getString(R.string.kontrollen_finished));
            }
            TextView meas_user = v.findViewById(R.id.statistics_open_measures_title);
            if (measures_active > 0) {
                meas_user.setText(CContext.getContext().getString(R.string.measures_active));
            } else {
                meas_user.setText(CContext.getContext().getString(R.string.measures_without));
            }
            TextView kvs_user = v.findViewById(R.id.statistics_not_secure_title);
            if (not_verkehrssicher > 0) {
                kvs_user.setText(CContext.getContext().getString(R.string.kvs_not));
            } else {
                kvs_user.setText(CContext.getContext().getString(R.string.kvs));
            }

            PieChart chart_controls = v.findViewById(R.id.statistics_open_controls_chart);
            setChart(chart_controls);
            // The first chart value is all_trees minus the count shown in the center. Example: 50
            // trees with 8 open controls gives 42 and 8.
            int open_controls = all_trees - controls_opened;
            setData(chart_controls, open_controls, controls_opened, "nKontrolle");

            PieChart chart_measures = v.findViewById(R.id.statistics_open_measures_chart);
            setChart(chart_measures);
            int open_measures = all_trees - measures_active;
            setData(chart_measures, open_measures, measures_active, "Maßnahmen");

            PieChart chart_kvs = v.findViewById(R.id.statistics_not_secure_chart);
            setChart(chart_kvs);
            // Trees without any traffic-safety value are removed from the first value as well.
            // Example: 50 trees, 5 not safe and 10 without a value gives 35 and 5.
            int kvs_count = all_trees - not_verkehrssicher;
            setData(chart_kvs, kvs_count - no_verkehrssicherheit, not_verkehrssicher, "KVS");

        } catch (Exception e) {
            ExceptionController.logException(e);
        }
        return v;
    }

    /**
     * Card 0 gives the title for all trees. Cards 1 to 3 use a singular text when the "" count is
     * exactly 1 and a plural text otherwise. Any other card number yields null.
     */
    private String getTitle(int card) {
        String title = null;
        switch (card) {
            case 0: {
                title = RP.string(R.string.trees_all);
                break;
            }
            case 1: {
                // Comparing the Integer with 1 unboxes it, so this needs the "" key to be present
                // in the map.
                if (trees_new.get("") == 1) {
                    title = RP.string(R.string.trees_new_single);
                } else {
                    title = RP.string(R.string.trees_new);
                }
                break;
            }
            case 2: {
                if (trees_cut.get("") == 1) {
                    title = RP.string(R.string.trees_cut_single);
                } else {
                    title = RP.string(R.string.trees_cut);
                }
                break;
            }
            case 3: {
                if (trees_controlled.get("") == 1) {
                    title = RP.string(R.string.trees_controlled_single);
                } else {
                    title = RP.string(R.string.trees_controlled);
                }
                break;
            }
        }
        return title;
    }

    /**
     * Builds the rows for a card's detail dialog: one row per physiology value from CodeTables, in
     * that table's order, then one row for groups. Card 0 gets an empty list.
     */
    private List<StatisticDetailItem> getPhysiologyCounts(int card) {
        List<StatisticDetailItem> physio = new ArrayList<>();
        String status = "";

        if (card != 0) {

            // alle Physiologien durchgehen
            List<String> physiologies = CodeTables.getInstance().getAllStringValues(FieldNames.physiologie);
            for (String physiology : physiologies) {
                switch (card) {
                    case 1: {
                        // The row value is the count for that physiology, or "null" if the map has
                        // no entry for it.
                        StatisticDetailItem pyh_item = new StatisticDetailItem(physiology, String.valueOf(trees_new.get(physiology)));
                        physio.add(pyh_item);
                        break;
                    }
                    case 2: {
                        StatisticDetailItem pyh_item = new StatisticDetailItem(physiology, String.valueOf(trees_cut.get(physiology)));
                        physio.add(pyh_item);
                        break;
                    }
                    case 3: {
                        StatisticDetailItem pyh_item = new StatisticDetailItem(physiology, String.valueOf(trees_controlled.get(physiology)));
                        physio.add(pyh_item);
                        break;
                    }
                }
            }
            // baumgruppen am ende anzeigen
            switch (card) {
                // The groups row shows the number of areas in its label and the number of trees in
                // those areas as its value.
                case 1: {
                    status = RP.string(R.string.trees_groups) + " (" + String.valueOf(trees_new.get("count_area")) + ")";
                    StatisticDetailItem pyh_item = new StatisticDetailItem(status, String.valueOf(trees_new.get("count_trees_area")));
                    physio.add(pyh_item);
                    break;
                }
                case 2: {
                    status = RP.string(R.string.trees_groups) + " (" + String.valueOf(trees_cut.get("count_area")) + ")";
                    StatisticDetailItem pyh_item = new StatisticDetailItem(status, String.valueOf(trees_cut.get("count_trees_area")));
                    physio.add(pyh_item);
                    break;
                }
                case 3: {
                    status = RP.string(R.string.trees_groups) + " (" + String.valueOf(trees_controlled.get("count_area")) + ")";
                    StatisticDetailItem pyh_item = new StatisticDetailItem(status, String.valueOf(trees_controlled.get("count_trees_area")));
                    physio.add(pyh_item);
                    break;
                }
            }
        }
        return physio;
    }

    /**
     * Collects the title and the detail rows for a card and passes both to the host's dialog.
     */
    private void handleClick(int card) {
        String description = getTitle(card);
        List<StatisticDetailItem> physio_counts = getPhysiologyCounts(card);
        mCallback.showPhysiologyCountsDialog(description, physio_counts);
    }

    /**
     * Shared look for all three ring charts: a white hole at 70% of the radius, no transparent
     * ring, and fixed rotation without tap highlighting. The description and legend are hidden,
     * and the chart animates along Y over 1400 ms.
     */
    private void setChart(PieChart chart) {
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
     * Fills a ring with two slices, in this order: the first value in the primary color, the
     * second in red or, in the red-green mode, blue. Slice values are hidden, and the center text
     * is built from the same two numbers.
     */
    private void setData(PieChart chart, int open, int closed, String description) {
        int red_green = 0; // default
        // When both values are equal, the first slice is set to zero, so the ring is drawn fully
        // in the second color. Example: 5 and 5 become 0 and 5.
        if (open == closed) {
            open = 0;
        }
        ArrayList<PieEntry> entries = new ArrayList<>();
        entries.add(new PieEntry(open));
        entries.add(new PieEntry(closed));

        PieDataSet dataSet = new PieDataSet(entries, description);

        dataSet.setDrawIcons(false);
        // The "red_green" preference switches the second color from red to blue. It defaults to
        // false, which gives red.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CContext.getContext());
        boolean is_red_green = prefs.getBoolean("red_green", false);
        if (is_red_green) {
            red_green = R.color.blue;
        } else {
            red_green = R.color.tree_red;
        }
        // These are color resource ids. This overload resolves them with the fragment's context.
        dataSet.setColors(new int[]{R.color.colorPrimary, red_green}, getContext());

        PieData data = new PieData(dataSet);
        data.setDrawValues(false);

        chart.setCenterText(generateCenterSpannableText(open, closed));

        chart.setData(data);
        // Clears any highlighted slice before the chart is redrawn.
        chart.highlightValues(null);
        chart.invalidate();
    }

    /**
     * The center shows the second value in a larger red (or blue) text whenever it is above zero.
     * Otherwise it shows the first value in the primary color. Example: 42 and 0 shows a
     * green-colored "42" in the primary color.
     */
    private SpannableString generateCenterSpannableText(int open, int closed) {

        if (closed > 0) {
            String s = String.valueOf(closed);
            SpannableString sp = new SpannableString(s);
            sp.setSpan(new RelativeSizeSpan(1.5f), 0, s.length(), 0);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CContext.getContext());
            boolean is_red_green = prefs.getBoolean("red_green", false);
            if (is_red_green) {
                sp.setSpan(new ForegroundColorSpan(RP.color(R.color.blue)), 0, s.length(), 0);
            } else {
                sp.setSpan(new ForegroundColorSpan(RP.color(R.color.tree_red)), 0, s.length(), 0);
            }
            return sp;
        } else {
            // Reached when the second value is zero or negative.
            String s = String.valueOf(open);
            SpannableString sp = new SpannableString(s);
            sp.setSpan(new RelativeSizeSpan(1.5f), 0, s.length(), 0);
            sp.setSpan(new ForegroundColorSpan(RP.color(R.color.colorPrimary)), 0, s.length(), 0);
            return sp;
        }
    }

    /**
     * Needs onCreateView to have run, because it writes to the text fields stored there. Only the
     * date header and the four per-user counters are refreshed; the totals and the ring charts
     * keep the values from the arguments.
     */
    public void updateUserCharts(long from, long till, HashMap<String, Integer> trees_new, HashMap<String, Integer> trees_cut
            , HashMap<String, Integer> trees_controlled, int measures_closed) {
        date_from = from;
        date_till = till;
        this.trees_new = trees_new;
        this.trees_cut = trees_cut;
        this.trees_controlled = trees_controlled;
        this.measures_closed = measures_closed;

        date.setText(getDateText(from, till));
        trees_new_user.setText(String.valueOf(trees_new.get("")));
        trees_cut_user.setText(String.valueOf(trees_cut.get("")));
        trees_controlled_user.setText(String.valueOf(trees_controlled.get("")));
        measures_completed_user.setText(String.valueOf(measures_closed));

    }

    private String getDateText(long from, long till) {
        Calendar cal_from = Calendar.getInstance();
        cal_from.setTimeInMillis(from);
        Calendar cal_till = Calendar.getInstance();
        cal_till.setTimeInMillis(till);

        // tage zaehlen
        long diff_days = (cal_till.getTimeInMillis() - cal_from.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS;
        // Whole days are counted with integer division, then one is added so the start day counts.
        // Example: from 10:00 on one day to 09:00 two days later is 47 hours, which gives 1, then
        // 2 days.
        diff_days += 1;
        StringBuilder user_date_header = new StringBuilder();
        // A zero or negative span, such as both times on the same day or an end before the start,
        // still shows the singular "1" day text.
        if (diff_days <= 1) {
            user_date_header.append("1 ").append(RP.string(R.string.tag));
        } else {
            user_date_header.append(diff_days).append(" ").append(RP.string(R.string.tage));
        }
        // Adds two more lines, for the start and the end, each formatted with
        // CProperties.DAY_FORMAT and CProperties.FORMAT_DATE and separated by a comma.
        user_date_header.append("\n").append(CProperties.DAY_FORMAT.format(cal_from.getTime())).append(", ").append(CProperties.FORMAT_DATE.format(cal_from.getTime())).append("\n").append(CProperties.DAY_FORMAT.format(cal_till.getTime())).append(", ").append(CProperties.FORMAT_DATE.format(cal_till.getTime()));
        return user_date_header.toString();
    }
}
