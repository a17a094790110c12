/*
 * Shows all caves in a grid, plus a final entry with id -1 that stands for surveys not assigned to
 * any cave. The host activity must implement the listener interface, which is passed, together
 * with this fragment, to the adapter. getSurveysCountForCave opens and closes the DataSource on
 * each call.
 */
package com.lanroto.qave.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lanroto.qave.R;
import com.lanroto.qave.data.Cave;
import com.lanroto.qave.db.DataSource;

import java.util.List;

public class CavesList extends Fragment {

    @BindView(R.id.cavesList)
    RecyclerView rv;
    private OnCaveListFragmentInteractionListener mListener;
    private DataSource datasource;
    private Unbinder unbinder;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.caves_list_fragment, container, false);
        // Turns on ButterKnife's debug logging for bindings.
        ButterKnife.setDebug(true);
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        datasource.open();
        List<Cave> caves = datasource.getAllCaves();
        datasource.close();
        // The id -1 matches the value CaveDetails treats as unassigned. Added last, this entry
        // appears after all real caves.
        Cave cave = new Cave();
        cave.setId(-1L);
        cave.setName(getString(R.string.unassigned));
        cave.setArea(getString(R.string.measure_sessions));
        caves.add(cave);
        rv.setHasFixedSize(true);
        // Grid
        int columnsNumber = getResources().getInteger(R.integer.caves_list_columns);
        GridLayoutManager glm = new GridLayoutManager((Activity) mListener, columnsNumber);
        rv.setLayoutManager(glm);

        com.lanroto.qave.adapter.CavesList listAdapter =
                new com.lanroto.qave.adapter.CavesList(caves, this, mListener);
        rv.setAdapter(listAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mListener = (OnCaveListFragmentInteractionListener) activity;
                datasource = new DataSource(activity);
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Opens and closes the database for each count, so a caller looping over many caves reopens it
     * every time.
     */
    public int getSurveysCountForCave(long caveId) {
        datasource.open();
        int result = datasource.countSurveyForCaves(caveId);
        datasource.close();
        return result;
    }

    public interface OnCaveListFragmentInteractionListener {
        /**
         * Receives the chosen cave's id, which is -1 for the unassigned entry.
         */
        void onCaveSelected(long id);
    }
}
