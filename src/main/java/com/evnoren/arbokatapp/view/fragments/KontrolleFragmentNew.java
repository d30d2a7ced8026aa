/*
 * Builds a check screen that fills one KVSItem for the selected tree, which onCreate creates with
 * the editor's name, the current date and time and a starting rating. The widget listeners then
 * update that item in place: the comment watcher sets its comment, the radio group its rating and
 * the number picker its next-check label and date. Before that, setNumberPicker stores a default
 * label and date derived from the tree's interval. The save click hands the whole item to
 * CSelectedBaum.setKontrolleInDBNew and then asks the host to show the speichern view, and save
 * stays disabled while the item has no rating.
 */
package com.evnoren.arbokatapp.view.fragments;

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
import com.evnoren.arbokatapp.model.CProperties;
import com.evnoren.arbokatapp.model.CurrentUser;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.item.KVSItem;
import com.evnoren.arbokatapp.model.tables.CodeTables;
import com.evnoren.arbokatapp.model.tables.ControlFelder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

public class KontrolleFragmentNew extends Fragment {
	/**
	 * Set in onAttach; the host must be a MainActivity.
	 */
	private FragmentListenersMA mCallback;

	private Button button_Speichern;

	/**
	 * Single record shared by all listeners; it is created in onCreate, so it exists before
	 * onCreateView wires the widgets.
	 */
	private KVSItem kvsItem;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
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

		// The rating starts from getdefaultValue for bew_kontrolle, with CodeTables' first code
		// value passed as the second argument, and toString is called on the result.
		kvsItem = new KVSItem(CSelectedBaum.getInstance().getGuid_Baum(),CurrentUser.getInstance().getBearbeiter(),
				CUtil.getCurrentDateTime(),
				ControlFelder.getInstance().getdefaultValue(FieldNames.bew_kontrolle, CodeTables.getInstance().getFirstKVS()).toString());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.fragment_kontrolle, null);
		TextView header_txt = v.findViewById(R.id.header_txt);
	    header_txt.setText(RP.string(R.string.title_kontrolle_verkehrssicherheit));
		try {

			button_Speichern = v.findViewById(R.id.button_speichern_verkehrssicher);

			final TextView title_bewertungaktuelle_kontrolle = v.findViewById(R.id.title_bewertung_kontrolle);
			final TextView title_nkontrolle_text = v.findViewById(R.id.title_nkontrolle_text);
			final TextView title_kommentar = v.findViewById(R.id.title_kommentar);
			final RadioGroup radioGroup_bewertungaktuelle_kontrolle = v.findViewById(R.id.radio_group_bewertung_kontrolle);
			final NumberPicker numberPicker_nkontrolle_text = v.findViewById(R.id.numberpicker_nkontrolle_text);
			final TextView kontrolle_kommentar = v.findViewById(R.id.kontrolle_kommentar);
			final TextView date_bearbeiter = v.findViewById(R.id.date_bearbeiter);

		title_bewertungaktuelle_kontrolle.setText(ControlFelder.getInstance().getAlias(FieldNames.bew_kontrolle));
		title_nkontrolle_text.setText(ControlFelder.getInstance().getAlias(FieldNames.nKT));

			button_Speichern.setOnClickListener(view -> {
				// Saves whatever the item holds at this moment; values the user never touched keep
				// what onCreate or setNumberPicker put there.
				CSelectedBaum.getInstance().setKontrolleInDBNew(kvsItem);
				mCallback.showCodeValues(FieldNames.speichern,"");
			});

		// The required marker shows while the comment is configured as required and empty, and it
		// is checked again on each edit below.
		UIEvents.setRequiredView(title_kommentar, ControlFelder.getInstance().isRequiredField(FieldNames.kommentar_vs)&&kontrolle_kommentar
				.getText().toString().isEmpty());
		// Limits the comment to 255 characters.
		kontrolle_kommentar.setFilters(UIEvents.getInputFilter(255));
		// Enter closes the keyboard and is consumed, so no line break is typed.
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
					// Stores the untrimmed text after every edit, so the item follows the field.
					kvsItem.setKontrolle_Kommentar(kontrolle_kommentar.getText().toString());
					UIEvents.setRequiredView(title_kommentar, ControlFelder.getInstance().isRequiredField(FieldNames.kommentar_vs)&&kontrolle_kommentar
							.getText().toString().isEmpty());
			}
			});

			// Shows today's date in CProperties.FORMAT_DATE, followed by the editor's name.
			date_bearbeiter.setText(CProperties.FORMAT_DATE.format(Calendar.getInstance().getTime()) + ", "
					+ CurrentUser.getInstance().getBearbeiter());

			final List<String> kontrolleList = CodeTables.getInstance()
					.getAllStringValues(FieldNames.bew_kontrolle);


			if (kontrolleList != null) {
				final int anzahlA = kontrolleList.size();

				final RadioButton[] rbn_Kontrolle = new RadioButton[anzahlA];
				final RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
						RadioGroup.LayoutParams.MATCH_PARENT,
						RadioGroup.LayoutParams.WRAP_CONTENT);
				for (int i = 0; i < anzahlA; i++) {
					rbn_Kontrolle[i] = new RadioButton(CContext.getContext());
					rbn_Kontrolle[i].setLayoutParams(params);
					rbn_Kontrolle[i].setText(kontrolleList.get(i));
					// Ids equal list indices, so the checked id in the listener below indexes
					// rbn_Kontrolle directly.
					rbn_Kontrolle[i].setId(i);
					// The button is checked before the listener is attached, so the preselection
					// does not fire it.
					if (kontrolleList.get(i).equals(kvsItem.getKontrolle_Bewertung())) {
						rbn_Kontrolle[i].setChecked(true);
					}
					radioGroup_bewertungaktuelle_kontrolle.addView(rbn_Kontrolle[i]);
				}

				radioGroup_bewertungaktuelle_kontrolle.setOnCheckedChangeListener((group, checkedId) -> {
					final int index = group.getCheckedRadioButtonId();
					kvsItem.setKontrolle_Bewertung(rbn_Kontrolle[index].getText().toString());
					checkKontrolle();
				});
			}

			// Also writes the default next-check text and date into kvsItem, so a save without
			// touching the picker still carries them.
			setNumberPicker(numberPicker_nkontrolle_text);

			// Sets the first save-button state from the item's starting rating.
			checkKontrolle();

		} catch (final Exception ex) {
			// Setup failures are only logged, and the partly built view is still returned.
			ExceptionController.logException(ex);
		}

		return v;
	}

	/**
	 * Runs after setup and on each rating change.
	 */
	private void checkKontrolle() {
		UIEvents.setButtonEnabled(button_Speichern,!TextUtils.isEmpty(kvsItem.getKontrolle_Bewertung()));
	}

	private void setNumberPicker(final NumberPicker numberPicker) {
		// Example: with an interval of 24 months, the default is computed for today plus 24 months
		// and the picker gets its entries from getArrayOfDates(60).
		final int monatsIntervallBaum = CSelectedBaum.getInstance().getKontrollintervall_Monate();

		final Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, monatsIntervallBaum);
		// set is called on the shared instance before both getters below.
		CArbokatCalcTimeInterval.getInstance().set(cal.getTime());
		final String nkontrollText = CArbokatCalcTimeInterval.getInstance().getKontrollIntervallText();
		final String nKontrollDatum = CUtil.getDateString(CArbokatCalcTimeInterval.getInstance().getKontrollIntervallDate());

		kvsItem.setnKontrolle_Text(nkontrollText);
		kvsItem.setnKontrolle_Datum(nKontrollDatum);

		numberPicker.setMinValue(0);
		final TreeMap<String, String> dates_Map = CArbokatCalcTimeInterval.getInstance().getArrayOfDates(monatsIntervallBaum+36);

		// Labels in the TreeMap's sorted key order; a picker value indexes this list and
		// dates_StringArray alike.
		final List<String> dates_List = new ArrayList<>(dates_Map.keySet());

		final String[] dates_StringArray = dates_List.toArray(new String[0]);

		numberPicker.setMaxValue(dates_StringArray.length - 1);
		numberPicker.setDisplayedValues(dates_StringArray);
		// Preselects the default label when it is one of the keys; otherwise the picker value
		// stays as it is.
		if (dates_List.contains(nkontrollText)) {
			numberPicker.setValue(dates_List.indexOf(nkontrollText));
		}

		// Blocks focus on the picker's children, so entries cannot be typed and no keyboard opens.
		numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		numberPicker.clearFocus();
		// Each move updates the label and date together, taking the date from dates_Map for that
		// label.
		numberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
			final String selectedText = dates_StringArray[newVal];
			kvsItem.setnKontrolle_Text(selectedText);
			kvsItem.setnKontrolle_Datum(dates_Map.get(selectedText));
		});
		// Stops wrapping from the last entry back to the first.
		numberPicker.setWrapSelectorWheel(false);
	}
}
