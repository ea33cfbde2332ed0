/*
 * Searchable country picker for the provisioning flow. The list view shows mCountries through
 * CountryCodeAdapter, which is backed by that same list, so when publishResults clears and refills
 * the adapter it also rewrites mCountries. Each change in the search box runs the filter against
 * the activity's country list. Tapping a row stores that country on ProvisionActivity and pops the
 * back stack.
 */
package com.talsavo.talsavo.fragments.provision;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.provision.ProvisionActivity;
import com.talsavo.talsavo.fragments.BaseFragment;
import com.talsavo.talsavo.models.CountryCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryFragment extends BaseFragment {
	ProvisionActivity mActivity;
	private EditText mFilterView;
	private ListView mListView;
	ArrayList<CountryCode> mCountries;
	CountryCodeAdapter mDataAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		mActivity = (ProvisionActivity) getActivity();
		View view = inflater.inflate(R.layout.fragment_country, container,
				false);

		setActionBarTitle(R.string.select_country);

		mListView = (ListView)view.findViewById(R.id.country_list);
		// Unfocusable items in single choice mode let a tap on a row reach the item click
		// listener.
		mListView.setItemsCanFocus(false);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// The list must exist before the adapter is built, because the adapter wraps it by
		// reference.
		mCountries = new ArrayList<CountryCode>();
		setCountryList();
		mDataAdapter = new CountryCodeAdapter(mActivity.getBaseContext(), R.layout.list_country_code);
		mListView.setAdapter(mDataAdapter);

		mFilterView = (EditText) view.findViewById(R.id.country_search);
		mFilterView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A count of 0 means characters were removed, not typed. A filter already shrank
				// mCountries, so the shown list is refilled before the wider match arrives.
				if(count == 0) {
					// Reload the full list before filtering again.
					mCountries.clear();
					setCountryList();
				}
				// Filtering runs in the background, and publishResults later applies the matches
				// to the list.
				mDataAdapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// getItemAtPosition reads the adapter, so the tapped row maps to the filtered
				// entry and not to the full list.
				CountryCode cc = (CountryCode) parent.getItemAtPosition(position);
				mActivity.setCountryCode(cc);
				mActivity.getSupportFragmentManager().popBackStack();
			}
		});

		return view;
	}

	/**
	 * Appends without clearing, so callers empty mCountries first to avoid duplicates.
	 */
	void setCountryList() {
		for(CountryCode cc: mActivity.getCountryList()) {
			mCountries.add(cc);
		}
	}
	
	private class CountryCodeAdapter extends ArrayAdapter<CountryCode> implements Filterable {
		public CountryCodeAdapter(Context context, int textResourceId) {
			super(context, textResourceId, mCountries);
		}

		@Override
		public Filter getFilter() {
			return new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,FilterResults results) {
					// clear and add act on mCountries itself. When nothing matched, the list is
					// left empty and the view is told its data is invalid.
					clear();
					if (results.count > 0) {
						for(CountryCode name : (List<CountryCode>)results.values) {
							add(name);
						}
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					// Matching is case-insensitive on the display name. The calling code is
					// matched by plain substring, so typing "4" keeps a country whose callingCode
					// is "44". This runs on a worker thread, so it reads the activity's full list,
					// which nothing changes, and not the shown one.
					String cons = constraint.toString().toLowerCase(Locale.US);

					ArrayList<CountryCode> filtered = new ArrayList<CountryCode>();
					// An empty search yields a copy of the whole list, so deleting all the text
					// restores every country.
					if(null != cons && cons.length() > 0) {
						for(CountryCode cc : mActivity.getCountryList()) {
							if(cc.displayName.toLowerCase(Locale.US).contains(cons) || cc.callingCode.contains(cons)) {
								filtered.add(cc);
							}
						}
						results.values = filtered;
						results.count = filtered.size();
					} else {
						for(CountryCode cc : mActivity.getCountryList()) {
							filtered.add(cc);
						}
						results.values = filtered;
						results.count = filtered.size();
					}

					return results;
				}
			};
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused when the list hands back an old view; only new rows are inflated.
			if (convertView == null) {
				// This a new view we inflate the new layout
				LayoutInflater inflater = mActivity.getLayoutInflater();
				convertView = inflater.inflate(R.layout.list_country_code, null);
			}
            // Reading mCountries by position matches the adapter, because after filtering both are
            // the same list.
            CountryCode item = mCountries.get(position);
            TextView countryName = (TextView) convertView.findViewById(R.id.country_name);
            countryName.setText(item.displayName);
            TextView callingCode = (TextView) convertView.findViewById(R.id.calling_code);
            // The calling code is shown with a leading plus, so a callingCode of 44 reads +44.
            callingCode.setText("+" + item.callingCode);

            return convertView;
        }
    }
}
