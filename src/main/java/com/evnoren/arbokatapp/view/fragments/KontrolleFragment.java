/*
 * Builds the screen that records a rating, a comment and a next-check date for the tree held by
 * CSelectedBaum. onCreate reads the configured default rating. onCreateView then builds the
 * widgets and seeds the next-check label and date from the tree's interval in months, and its
 * listeners keep kontrolleV, new_nKontrolleText and the save button in step. The save click
 * settles the final label and date, writes everything through CSelectedBaum.setKontrolleInDB and
 * asks the host to show the speichern view. Fields live on the fragment instance, so a second
 * onCreateView sees the values left by the first.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.control.CArbokatCalcTimeInterval;
import com.evnoren.arbokatapp.control.CContext;
import com.evnoren.arbokatapp.control.CSelectedBaum;
import com.evnoren.arbokatapp.control.CUtil;
import com.evnoren.arbokatapp.control.ExceptionController;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.control.UIEvents;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.model.CurrentUser;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.tables.CodeTables;
import com.evnoren.arbokatapp.model.tables.ControlFelder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class KontrolleFragment extends Fragment {
	/**
	 * Set in onAttach; the host must be a MainActivity.
	 */
	private FragmentListenersMA mCallback;

	private Button button_Speichern;

	private CSelectedBaum cSelectedBaum = null;
	/**
	 * Selected rating text; while empty, checkKontrolle keeps the save button disabled.
	 */
	private String kontrolleV = "";

	private TextView  title_kommentar;

	/**
	 * Label and date string for the next check, first computed in onCreateView from the tree's
	 * interval and possibly replaced on save.
	 */
	private String nKontrolleText;
	private String nKontrolleDatum;

	/**
	 * Picker labels in dates_Map key order; the picker value is an index into this array.
	 */
	private String[] dates_StringArray;
	/**
	 * Maps each picker label to its date string; as a TreeMap its keys, and so the picker entries,
	 * are sorted in String order.
	 */
	private TreeMap<String, String> dates_Map;

	/**
	 * Stays null until the picker is moved; once set, it wins on save and stops onCreateView from
	 * recomputing the default.
	 */
	private String new_nKontrolleText;

	/**
	 * Month span handed to getArrayOfDates: the tree's interval plus 36, so 12 becomes 48.
	 */
	private int monate = 0;

	/**
	 * Configured default rating, or null when none is configured; when set, it replaces any
	 * earlier kontrolleV each time the view is built.
	 */
	private String defaultValue_Kontrolle = null;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// A host that is not a MainActivity makes the cast fail, and the exception is rethrown
		// with a message naming the required interface.
		try {
			mCallback = (MainActivity) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FragmentListenersMA");
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cSelectedBaum = CSelectedBaum.getInstance();
		// Passing null as the second argument lets the null check below tell whether a default is
		// configured.
		final Object defaultKontrolle = ControlFelder.getInstance().getdefaultValue(FieldNames.bew_kontrolle,null);
		if (defaultKontrolle != null) {
			defaultValue_Kontrolle = defaultKontrolle.toString();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.fragment_kontrolle, null);
		TextView header_txt = v.findViewById(R.id.header_txt);
	    header_txt.setText(RP.string(R.string.title_kontrolle_verkehrssicherheit));
		try {
			// cal starts as now; date_bearbeiter shows it before it is moved forward by the
			// interval months further down, so the order of these two uses matters.
			final Calendar cal = Calendar.getInstance();
			@SuppressLint("SimpleDateFormat") final DateFormat dateFormat = new SimpleDateFormat(
					"dd.MM.yyyy", Locale.getDefault());
			dateFormat.setCalendar(cal);

			button_Speichern = v.findViewById(R.id.button_speichern_verkehrssicher);
			TextView title_bewertungaktuelle_kontrolle = v.findViewById(R.id.title_bewertung_kontrolle);
			TextView title_nkontrolle_text = v.findViewById(R.id.title_nkontrolle_text);
			title_kommentar = v.findViewById(R.id.title_kommentar);
		    final RadioGroup radioGroup_bewertungaktuelle_kontrolle = v.findViewById(R.id.radio_group_bewertung_kontrolle);
			final NumberPicker numberPicker_nkontrolle_text = v.findViewById(R.id.numberpicker_nkontrolle_text);
			final TextView kontrolle_kommentar = v.findViewById(R.id.kontrolle_kommentar);
			final TextView date_bearbeiter = v.findViewById(R.id.date_bearbeiter);

		title_bewertungaktuelle_kontrolle.setText(ControlFelder.getInstance().getAlias(FieldNames.bew_kontrolle));
		title_nkontrolle_text.setText(ControlFelder.getInstance().getAlias(FieldNames.nKT));

			button_Speichern.setOnClickListener(view -> {

				// A picker choice wins. Otherwise an empty label falls back to an interval
				// computed from today, with no months added. Otherwise the date is looked up by
				// the current label; a label that is not a key of dates_Map keeps the date
				// computed with it.
				if(new_nKontrolleText!=null) {
					nKontrolleDatum = dates_Map.get(new_nKontrolleText);
					nKontrolleText = new_nKontrolleText;
				}
				else if(TextUtils.isEmpty(nKontrolleText)){
					final Calendar cal1 = Calendar.getInstance();
					final CArbokatCalcTimeInterval interval = CArbokatCalcTimeInterval.getInstance();
					interval.set(cal1.getTime());
					nKontrolleText = interval.getKontrollIntervallText();
					nKontrolleDatum = CUtil.getDateString(interval.getKontrollIntervallDate());
				}
				else if (dates_Map.containsKey(nKontrolleText)) {
					nKontrolleDatum = dates_Map.get(nKontrolleText);
				}

				// The date of this check is always today, independent of the next-check date.
				final Calendar cal1 = Calendar.getInstance();
				cSelectedBaum.setKontrolleInDB(kontrolleV, kontrolle_kommentar
						.getText().toString().trim(), CUtil
						.getDateString(cal1.getTime()), nKontrolleDatum, nKontrolleText);

				mCallback.showCodeValues(FieldNames.speichern,"");


			});

		// Marks the comment title as required only while the field is configured as required and
		// still empty; afterTextChanged repeats this check on every edit.
		UIEvents.setRequiredView(title_kommentar, ControlFelder.getInstance().isRequiredField(FieldNames.kommentar_vs)&&kontrolle_kommentar
				.getText().toString().isEmpty());
		// Limits the comment to 255 characters.
		kontrolle_kommentar.setFilters(UIEvents.getInputFilter(255));
		// Enter closes the keyboard and is consumed, so no line break reaches the field.
		kontrolle_kommentar.setOnKeyListener((v12, keyCode, event) -> {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					UIEvents.closeKeyboard(kontrolle_kommentar);
					return true;
				}
				return false;
			});


			// Any editor action just closes the keyboard.
			kontrolle_kommentar.setOnEditorActionListener((v13, actionId, event) -> {
				UIEvents.closeKeyboard(kontrolle_kommentar);
				return true;
			});

		kontrolle_kommentar.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
										  int before, int count) {
				}


				@Override
				public void afterTextChanged(Editable s) {
					UIEvents.setRequiredView(title_kommentar, ControlFelder.getInstance().isRequiredField(FieldNames.kommentar_vs)&&kontrolle_kommentar
							.getText().toString().isEmpty());
			}
			});

			date_bearbeiter.setText(dateFormat.format(cal.getTime()) + ", "
					+ CurrentUser.getInstance().getBearbeiter());

			// With no configured default, a rating kept from an earlier build of the view stays;
			// only an empty one falls back to the first code value.
			if (defaultValue_Kontrolle == null)
			{
				if(kontrolleV.isEmpty()){
					kontrolleV = CodeTables.getInstance().getFirstKVS();

				}
			}
			else {
				kontrolleV = defaultValue_Kontrolle;
			}

			final List<String> kontrolleList = CodeTables.getInstance()
					.getAllStringValues(FieldNames.bew_kontrolle);


			if (kontrolleList != null) {
				final int anzahlA = kontrolleList.size();

				final RadioButton[] rbn_Kontrolle = new RadioButton[anzahlA];
				final RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
						RadioGroup.LayoutParams.MATCH_PARENT,
						RadioGroup.LayoutParams.WRAP_CONTENT);
				for (int i = 0; i < anzahlA; i++) {
					// Each button's id is its list index, so getCheckedRadioButtonId in the
					// listener below also works as an index into rbn_Kontrolle.
					rbn_Kontrolle[i] = new RadioButton(CContext.getContext());
					rbn_Kontrolle[i].setLayoutParams(params);
					rbn_Kontrolle[i].setText(kontrolleList.get(i));
					rbn_Kontrolle[i].setId(i);
					// The button is checked before the listener is attached, so the preselection
					// does not fire it.
					if (kontrolleList.get(i).equals(kontrolleV)) {
						rbn_Kontrolle[i].setChecked(true);
					}
					radioGroup_bewertungaktuelle_kontrolle.addView(rbn_Kontrolle[i]);
				}

				radioGroup_bewertungaktuelle_kontrolle.setOnCheckedChangeListener((group, checkedId) -> {
					final int index = group
							.getCheckedRadioButtonId();
					kontrolleV = rbn_Kontrolle[index].getText().toString();
					checkKontrolle();
				});
			}


			// Example: with an interval of 12 months, cal moves to today plus 12 months, the label
			// and date come from CArbokatCalcTimeInterval for that day, and monate becomes 48.
			// After a picker choice this block is skipped and monate keeps its earlier value.
			if(new_nKontrolleText == null) {
				monate = cSelectedBaum.getKontrollintervall_Monate();
				cal.add(Calendar.MONTH, monate);
				final CArbokatCalcTimeInterval interval = CArbokatCalcTimeInterval.getInstance();
				interval.set(cal.getTime());
				nKontrolleText = interval.getKontrollIntervallText();
				nKontrolleDatum = CUtil.getDateString(interval.getKontrollIntervallDate());

				monate = monate + 36;
			}
			numberPicker_nkontrolle_text.setMinValue(0);
			dates_Map = CArbokatCalcTimeInterval.getInstance().getArrayOfDates(monate);

			final List<String> dates_List = getKeys(dates_Map);
			dates_StringArray = dates_List.toArray(new String[0]);


			// setDisplayedValues shows the labels, while the picker value is the array index from
			// 0 to length minus 1.
			numberPicker_nkontrolle_text.setMaxValue(dates_StringArray.length - 1);
			numberPicker_nkontrolle_text.setDisplayedValues(dates_StringArray);
			// Preselects the computed default; a label that is not a key leaves the picker value
			// unchanged.
			if (dates_List.contains(nKontrolleText)) {
				numberPicker_nkontrolle_text.setValue(dates_List.indexOf(nKontrolleText));
			}

			// Blocks focus on the picker's child views, so labels cannot be typed over and no
			// keyboard opens.
			numberPicker_nkontrolle_text
					.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			numberPicker_nkontrolle_text.clearFocus();
			// Records only the label; the matching date is looked up in dates_Map on save.
			numberPicker_nkontrolle_text.setOnValueChangedListener((picker, oldVal, newVal) -> new_nKontrolleText = dates_StringArray[newVal]);
			// Stops the wheel from wrapping from the last label back to the first.
			numberPicker_nkontrolle_text.setWrapSelectorWheel(false);

			// Sets the first save-button state from the preselected rating.
			checkKontrolle();

		} catch (final Exception ex) {
			// Any failure during setup is only logged, and the partly built view is still
			// returned.
			ExceptionController.logException(ex);
		}

		return v;
	}

	/**
	 * Called after setup and on every rating change.
	 */
	private void checkKontrolle() {
		UIEvents.setButtonEnabled(button_Speichern,!TextUtils.isEmpty(kontrolleV));
	}

	/**
	 * Copies the keys in the map's iteration order, which for a TreeMap is sorted.
	 */
	private List<String> getKeys(final Map<String, String> map) {
		return new ArrayList<>(map.keySet());
	}
}
