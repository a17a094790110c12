/*
 * Shows one cave's header and its surveys as a vertical list, taking the cave id from
 * Main.selectedCave when created. The host activity must implement the listener interface and is
 * also cast to App to launch the survey edit form. Each database access opens the DataSource,
 * reads or deletes, and closes it again. The context menu acts on currentSurvey, a public field
 * that must be set before a menu item is chosen.
 */
package com.lanroto.qave.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lanroto.qave.R;
import com.lanroto.qave.activity.App;
import com.lanroto.qave.activity.Main;
import com.lanroto.qave.activity.SurveyAddForm;
import com.lanroto.qave.adapter.SurveysList;
import com.lanroto.qave.common.Codes;
import com.lanroto.qave.data.Cave;
import com.lanroto.qave.data.Survey;
import com.lanroto.qave.db.DataSource;

import java.util.List;

public class CaveDetails extends Fragment {

	@BindView(R.id.caveData)
	RecyclerView rv;
	/**
	 * -1 stands for surveys not assigned to any cave.
	 */
	private long caveId;
	private List<Survey> surveys;
	private OnCaveDetailsFragmentInteractionListener mListener;
	private DataSource datasource;
	public Survey currentSurvey;
	private Unbinder unbinder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		caveId = Main.selectedCave;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.cave_details_fragment, container, false);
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
		rv.setHasFixedSize(true);
		// The listener is the host activity itself, so it serves as the Context here.
		LinearLayoutManager llm = new LinearLayoutManager((Activity) mListener);
		rv.setLayoutManager(llm);
		setCaveData();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				mListener = (OnCaveDetailsFragmentInteractionListener) activity;
				datasource = new DataSource(activity);
			} catch (ClassCastException e) {
				// Rethrown with a message naming the activity that lacks the interface.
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

	private void setCaveData() {
		datasource.open();
		// For id -1 no cave is loaded and the adapter gets null, but the surveys are still fetched
		// with -1.
		Cave cave = caveId != -1 ? datasource.getCave(caveId) : null;
		surveys = datasource.getAllSurveysForCave(caveId);
		datasource.close();
		// The adapter holds this same surveys list, which refreshSurveysList later refills.
		SurveysList listAdapter = new SurveysList(surveys, cave, this, mListener);
		rv.setAdapter(listAdapter);
	}

	public void refreshSurveysList() {
		datasource.open();
		// Refilled in place: the adapter keeps this same list.
		surveys.clear();
		surveys.addAll(datasource.getAllSurveysForCave(caveId));
		datasource.close();
		// Redraws every row, because the list may have changed in any position.
		rv.getAdapter().notifyDataSetChanged();
	}

	@Override
	public boolean onContextItemSelected(@NonNull MenuItem item) {
		Bundle b;
		switch (item.getItemId()) {
			case R.id.edit_survey_item:
				b = new Bundle();
				b.putInt("type", Codes.ACTION_SURVEY_UPDATE);
				// The survey id goes with the request code ACTION_SURVEY_UPDATE, which also serves
				// as the form's type.
				b.putLong("surveyId", currentSurvey.getId());
				((App) mListener).startAppActivity(SurveyAddForm.class,
						b, Codes.ACTION_SURVEY_UPDATE);
				return true;
			case R.id.delete_survey_item:
				// Asks for confirmation first, showing the survey's date in bold in the HTML
				// message.
				new AlertDialog.Builder(getActivity())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(Html.fromHtml(getResources().getString(
								R.string.confirm_delete_measurement_session) + " <strong>" +
								currentSurvey.getStringDate() + "</strong>?"))
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.delete, (dialog, which) -> {
							datasource.open();
							datasource.deleteSurvey(currentSurvey);
							datasource.close();
							// Builds a new list and adapter rather than refilling the old list as
							// refreshSurveysList does.
							setCaveData();
						})
						.show();
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Has no methods; onAttach only checks that the host implements it.
	 */
	public interface OnCaveDetailsFragmentInteractionListener {
	}
}
