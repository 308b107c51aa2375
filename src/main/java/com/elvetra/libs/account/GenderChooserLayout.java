/*
 * Custom layout that makes two radio buttons behave as one exclusive male/female choice tracked in
 * selectedGender. Checking either button records its value and unchecks the other, and a listener
 * re-checks the selected button if it is unchecked, so a chosen value cannot be cleared by
 * tapping. getSelected and getSelectedString report 2 and the "other" text for any value besides 0
 * and 1.
 */
package com.elvetra.libs.account;

import com.elvetra.libs.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

import com.elvetra.libs.mywidget.RadioButton;

public class GenderChooserLayout extends LinearLayout {

	RadioButton maleButton;
	RadioButton femaleButton;
	/**
	 * -1 means nothing is chosen yet; getSelected reports it as 2.
	 */
	int selectedGender = -1;

	public GenderChooserLayout(Context context) {
		super(context);
		initViews();
	}

	public GenderChooserLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public GenderChooserLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// Inflates the two-button layout into this view itself, so the findViewById calls below
		// search only this chooser.
		inflater.inflate(R.layout.gender_chooser, this);

		maleButton = (RadioButton) findViewById(R.id.rdb_male);
		femaleButton = (RadioButton) findViewById(R.id.rdb_female);

		femaleButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// If female was the recorded choice, unchecking is undone, so the only way to
				// leave female is to check male.
				if (isChecked == false) {
					if (selectedGender == 1) {
						femaleButton.setChecked(true);
						femaleButton.refresh();
					}
				} else {

					// Records female and unchecks male; the male listener then sees an uncheck
					// while selectedGender is already 1, so it does not re-check male.
					selectedGender = 1;
					maleButton.setChecked(false);
					maleButton.refresh();

				}

			}
		});

		maleButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked == false) {
					if (selectedGender == 0) {
						maleButton.setChecked(true);
						maleButton.refresh();
					}
				} else {

					selectedGender = 0;
					femaleButton.setChecked(false);
					femaleButton.refresh();
				}

			}
		});

	}

	public int getSelected() {
		// For example, 1 gives 1, 0 gives 0, and -1 or 2 gives 2.
		return selectedGender == 1 ? 1 : (selectedGender == 0) ? 0 : 2;
	}

	public String getSelectedString() {
		return selectedGender == 1 ? getContext().getResources()
				.getString(R.string.gender_female) : selectedGender == 0 ? getContext()
				.getResources().getString(R.string.gender_male) : getContext().getResources().getString(
				R.string.gender_other);

	}

	/**
	 * setChecked fires the listeners above. The value is assigned first, so they do not check the
	 * old choice again, and a value such as 2 is kept with neither button checked.
	 */
	public void setSelected(int gender) {
		selectedGender = gender;
		femaleButton.setChecked(gender == 1);
		maleButton.setChecked(gender == 0);
	}
}
