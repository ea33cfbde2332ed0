/*
 * Shows a sorted, searchable list of specialties and reports the tapped one to the host activity.
 * The list comes from the fragment arguments, is sorted in place and is wrapped by an
 * ArrayAdapter. Typing in the search field filters that adapter, and taps read the item from the
 * adapter, so they follow the filtered rows.
 */
package com.talsavo.talsavo.fragments.provision;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.fragments.BaseFragment;
import com.talsavo.talsavo.models.Specialty;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Specialty list screen
 */

public class SpecialtyFragment extends BaseFragment {

    /**
     * The host activity acting as listener; set in onAttach and called on each item tap.
     */
    OnSpecialtySelectedListener mCallback;

    SpecialtyAdapter mDataAdapter;
    private ListView mListView;
    private EditText mFilterView;

    /**
     * Backs the adapter; filled and sorted by updateDataFromBundle.
     */
    ArrayList<Specialty> mSpecialties;


    public interface OnSpecialtySelectedListener {
        void specialtySelected(Specialty spt);
    }

    public SpecialtyFragment() { }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnSpecialtySelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSpecialtySelectedListener");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_specialty, container, false);

        setActionBarTitle(R.string.select_specialty);

        // Must run before the adapter is created, because SpecialtyAdapter's constructor reads
        // mSpecialties.
        updateDataFromBundle(getArguments());

        mListView = (ListView) rootView.findViewById(R.id.specialty_list);
        mListView.setItemsCanFocus(false);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        mDataAdapter = new SpecialtyAdapter(getActivity(), android.R.layout.simple_list_item_1);
        mListView.setAdapter(mDataAdapter);

        mFilterView = (EditText) rootView.findViewById(R.id.specialty_search);
        mFilterView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {}
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Each text change refilters with ArrayAdapter's built-in filter, which matches on
                // each item's string form; empty text shows the whole list.
                mDataAdapter.getFilter().filter(mFilterView.getText().toString());
            }
            public void afterTextChanged(Editable s) {}
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position counts the filtered rows, so the item is read from the parent and
                // not from mSpecialties.
                Specialty spt = (Specialty) parent.getItemAtPosition(position);
                mCallback.specialtySelected(spt);
            }
        });
        return rootView;
    }

    /**
     * Stores the list under the key that updateDataFromBundle reads.
     */
    public static Bundle createBundle(int current, ArrayList<Specialty> specialties){
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("specialties", specialties);
        return bundle;
    }

    private void updateDataFromBundle(Bundle bundle){
        mSpecialties = bundle.getParcelableArrayList("specialties");
        // Sorts the argument list in place with Specialty.specialtyComparator; a missing list
        // makes this call throw.
        Collections.sort(mSpecialties, Specialty.specialtyComparator);
    }

    private class SpecialtyAdapter extends ArrayAdapter<Specialty> {

        public SpecialtyAdapter(Context context, int textViewResourceId) {
            // Wraps mSpecialties itself, so the adapter shows the sorted order.
            super(context, textViewResourceId, mSpecialties);
        }
    }
}
