/*
 * Shows professions as a two-level expandable list and reports the tapped one to the host
 * activity. The professions and the current profession id come from the fragment arguments. Each
 * id encodes its own place: the hundreds pick the group, the remainder picks the child, and a
 * remainder of zero marks the group header. The list is built from those ids, a child tap is
 * turned back into an id to look up the profession, and the group that holds the current
 * profession is expanded when the screen opens.
 */
package com.talsavo.talsavo.fragments.provision;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.fragments.BaseFragment;
import com.talsavo.talsavo.models.Profession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Profession list screen
 */

public class ProfessionFragment extends BaseFragment {

    /**
     * The host activity acting as listener; set in onAttach and called on each child tap.
     */
    OnProfessionSelectedListener mCallback;

    SimpleExpandableListAdapter mDataAdapter;
    private ExpandableListView mListView;

    /**
     * Id of the profession already chosen; any value below 100 expands no group.
     */
    int mCurrentProfession = 0;
    ArrayList<Profession> mProfessionList;

    public interface OnProfessionSelectedListener {
        void professionSelected(Profession profession);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnProfessionSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnProfessionSelectedListener");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profession, container, false);

        setActionBarTitle(R.string.select_profession);

        updateDataFromBundle(getArguments());

        mListView = (ExpandableListView) rootView.findViewById(R.id.profession_list);
        mListView.setItemsCanFocus(false);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        List<Map<String, String>> groupData = new ArrayList<>();
        List<List<Map<String, String>>> childData = new ArrayList<>();

        // Entries are inserted by index, so each group header must come before its children, and
        // both groups and children must arrive in ascending id order; a gap makes ArrayList.add
        // throw IndexOutOfBoundsException. For example, id 203 gives group index 1 and child index
        // 2, placed into the child list that header 200 created.
        for(Profession prof: mProfessionList) {
            int idxGroup = prof.id / 100 - 1;
            int idxChild = prof.id % 100 - 1;
            if ((prof.id % 100) == 0) {
                Map<String, String> map = new HashMap<>();
                map.put(NAME, prof.name);
                groupData.add(idxGroup, map);
                childData.add(idxGroup, new ArrayList<Map<String, String>>());
            } else {
                List<Map<String, String>> childList = childData.get(idxGroup);
                Map<String, String> map = new HashMap<>();
                map.put(NAME, prof.name);
                childList.add(idxChild, map);
            }
        }
        // Both levels show only the NAME value, in the text1 view of their row layouts.
        mDataAdapter = new SimpleExpandableListAdapter(
                getActivity(),
                groupData,
                R.layout.list_simple_expandable_item_1,
                new String[] { NAME },
                new int[] { android.R.id.text1 },
                childData,
                R.layout.list_simple_expandable_item_2,
                new String[] { NAME },
                new int[] { android.R.id.text1 }
        );
        mListView.setAdapter(mDataAdapter);

        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Null when no profession has the derived id.
                Profession profession = findProfessionByGroupChild(groupPosition, childPosition);
                mCallback.professionSelected(profession);
                // Returning false reports the click as not consumed.
                return false;
            }
        });

        if (mCurrentProfession >= 100) {
            // Group index is taken from the current id; for example, 305 expands group 2.
            mListView.expandGroup(mCurrentProfession / 100 - 1);
        }

        return rootView;
    }

    private static final String NAME = "NAME";

    /**
     * Packs the arguments under the keys that updateDataFromBundle reads back.
     */
    public static Bundle createBundle(int current, ArrayList<Profession> professions){
        Bundle bundle = new Bundle();
        bundle.putInt("current", current);
        bundle.putParcelableArrayList("professions", professions);
        return bundle;
    }

    private void updateDataFromBundle(Bundle bundle){
        // Expects the arguments built by createBundle; without them the bundle is null and this
        // call throws.
        mCurrentProfession = bundle.getInt("current");
        mProfessionList = bundle.getParcelableArrayList("professions");
    }

    Profession findProfessionByGroupChild(int g, int c) {
        // Reverses the indexing in onCreateView: group 1 and child 2 give id 203. Returns null
        // when no profession has that id.
        int id = (g + 1) * 100 + c + 1;
        for(Profession profession : mProfessionList) {
            if (profession.id == id) {
                return profession;
            }
        }
        return null;
    }
}
