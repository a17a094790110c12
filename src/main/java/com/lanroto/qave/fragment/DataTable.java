/*
 * Lists the survey's measure points in a RecyclerView whose MeasureDataTable adapter reads the
 * host activity's points list directly, so refreshes only notify the adapter and copy no data. The
 * host activity must implement both SurveyI and PointsListOperations.OperationsI. onAttach stores
 * it in both roles, and onActivityCreated needs it as the layout manager's context before it
 * builds the adapter. Context-menu actions hand the data change to the operations object and then
 * redraw one row or the whole list. The SurveyTab callbacks run the same refreshes when the tab is
 * shown or the host's list changes.
 */
package com.lanroto.qave.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lanroto.qave.R;
import com.lanroto.qave.activity.App;
import com.lanroto.qave.activity.MeasurePointAddForm;
import com.lanroto.qave.adapter.MeasureDataTable;
import com.lanroto.qave.common.Codes;
import com.lanroto.qave.custom.CustomToast;
import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.PointsListOperations;
import com.lanroto.qave.db.DataSource;
import com.lanroto.qave.intrface.SurveyI;
import com.lanroto.qave.intrface.SurveyTab;

import java.util.ConcurrentModificationException;

public class DataTable extends Fragment implements SurveyTab
{
	private DataSource datasource;
	private PointsListOperations.OperationsI operations;
	/**
	 * Row position and point of the item the menu acts on; onContextItemSelected and
	 * refreshPointDataAndNext read them, so they must be set before a menu action runs.
	 */
	public int selectedPosition;
	public MeasurePoint selectedMeasurePoint;
	private SurveyI mListener;
	
	@BindView(R.id.pointsList) RecyclerView rv;
	private Unbinder unbinder;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.survey_data_table_fragment, container, false);
		unbinder = ButterKnife.bind(this, view);
		
		return view;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		unbinder.unbind();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The host activity serves as the layout manager's context, so this relies on onAttach
		// having set mListener first.
		LinearLayoutManager llm = new WrapContentLinearLayoutManager((Activity) mListener);
		rv.setLayoutManager(llm);
		
		refreshPointsArray();
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		if(!(context instanceof Activity)){return;}
		
		Activity activity = (Activity) context;
		
		try {
			mListener = (SurveyI) activity;
			datasource = new DataSource(activity);
			// A host that implements SurveyI but not OperationsI also fails here and is reported
			// through the rethrown ClassCastException.
			operations = (PointsListOperations.OperationsI) mListener;
			
			// The host is told about the attach only after the listener, data source and
			// operations references are all set.
			mListener.afterFragmentAttached();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		mListener = null;
	}
	
	private void refreshPointsArray()
	{
		// A new adapter is built over the host's live list, and the view then scrolls so the
		// active point is visible.
		MeasureDataTable mdt = new MeasureDataTable(mListener.getPointsList().list,
			this,
			mListener
		);
		rv.setAdapter(mdt);
		
		scrollListToActivePoint();
	}
	
	private void refreshPointsList()
	{
		refreshPointsList(false);
	}
	
	public void refreshPointsList(boolean scroll)
	{
		// Redraws every row but keeps the scroll position unless scroll is true.
		rv.getAdapter().notifyDataSetChanged();
		
		if(scroll){
			scrollListToActivePoint();
		}
	}
	
	private void scrollListToActivePoint()
	{
		int activePosition = ((MeasureDataTable) rv.getAdapter()).getActivePointPosition();
		rv.scrollToPosition(activePosition);
	}
	
	private void refreshPointOnPosition(int position)
	{
		rv.getAdapter().notifyItemChanged(position);
	}
	
	private void refreshChildrenData(MeasurePoint parent)
	{
		// Only children that are shots (isShotTo) get their rows refreshed, and each row position
		// is looked up by uid through the adapter.
		for(MeasurePoint point : parent.getChildren()){
			if(point.isShotTo()){
				MeasureDataTable adapter = (MeasureDataTable) rv.getAdapter();
				int position = adapter.getPointPosition(point.getUid());
				refreshPointOnPosition(position);
			}
		}
	}
	
	public void refreshPointDataAndNext(long uid)
	{
		// The point is re-read from the database on the calling thread, and the in-memory list is
		// then updated through a Runnable posted to a Handler.
		datasource.open();
		final MeasurePoint point = datasource.getMeasurePoint(uid);
		datasource.close();
		
		Runnable r = new Runnable()
		{
			void tryReplace()
			{
				try{
					// If the list is changed elsewhere during the swap,
					// ConcurrentModificationException is caught and the same Runnable is posted
					// again to retry one second later; the child refresh below runs on every
					// attempt.
					mListener.getPointsList().replacePoint(uid, point);
					// The refreshed row is selectedPosition rather than a position looked up from
					// uid, so the reloaded point is expected to be the selected row.
					refreshPointOnPosition(selectedPosition);
				} catch(ConcurrentModificationException e){
					new Handler().postDelayed(this, 1000);
				}
				
				refreshChildrenData(point);
			}
			
			@Override
			public void run()
			{
				tryReplace();
			}
		};
		
		new Handler().post(r);
	}
	
	public void refreshNewItem()
	{
		MeasureDataTable adapter = (MeasureDataTable) rv.getAdapter();
		// The adapter refreshes from the active point onward.
		adapter.refreshFromPoint(mListener.getActivePointUid());
		
		//if last element
		if(mListener.getPointsList().lastElement().getUid() == mListener.getActivePointUid()){
			// Only when the active point is the list's last element does the view scroll to it,
			// and the scroll is posted to run 100 ms later rather than at once.
			int position = adapter.getActivePointPosition();
			new Handler().postDelayed(() -> rv.scrollToPosition(position), 100);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		MeasurePoint point = selectedMeasurePoint;
		
		switch(item.getItemId()){
			case R.id.set_active_point:
				mListener.setActivePointUid(point.getUid());
				refreshPointsList();
				
				return true;
			case R.id.edit_shot:
				// The form receives the update action code and the point's uid, and the same code
				// is the request code of the activity started below.
				Bundle args = new Bundle();
				args.putInt("type", Codes.ACTION_MEASURE_POINT_UPDATE);
				args.putLong("uid", point.getUid());
				
				operations.edit(point);
				((App) mListener).startAppActivity(MeasurePointAddForm.class, args, Codes.ACTION_MEASURE_POINT_UPDATE);
				
				return true;
			case R.id.remove_shot:
				//if the active point is removed, make the previous one active
				if(mListener.getActivePointUid() == point.getUid() && point.getPrev() != null){
					// When the removed point has no previous point, the active uid is left
					// unchanged.
					mListener.setActivePointUid(point.getPrev().getUid());
				}
				
				operations.remove(point);
				refreshPointsList();
				
				return true;
			case R.id.toggle_centerline:
				// A shot that is currently active passes the active role to its previous point
				// before its centerline flag is toggled.
				if(point.isShotTo() && (mListener.getActivePointUid() == point.getUid())){
					mListener.setActivePointUid((point.getPrev().getUid()));
				}
				
				operations.toggleCenterline(point);
				refreshPointsList();
				
				return true;
			case R.id.reverse_shot:
				operations.reverse(point);
				// Reversing a shot redraws only the selected row.
				refreshPointOnPosition(selectedPosition);
				
				return true;
			case R.id.move_shot_to_active:
				// move returns false on failure; the list is then not redrawn and an error toast
				// is shown.
				if(operations.move(point, mListener.getActivePointUid())){
					refreshPointsList();
				} else {
					CustomToast.msg(getActivity(), R.string.point_move_error);
				}
				
				return true;
			case R.id.move_splays_to_active:
				operations.moveSplays(point, mListener.getActivePointUid());
				refreshPointsList();
				
				return true;
			default:
		}
		
		// Unhandled items, including the empty default case, go to the base implementation.
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onTabSelected()
	{
		refreshPointsList();
	}
	
	@Override
	public void onListReplace()
	{
		refreshPointsList();
	}
	
	@Override
	public void onListRefresh()
	{
		refreshNewItem();
	}
	
	private class WrapContentLinearLayoutManager extends LinearLayoutManager
	{
		private WrapContentLinearLayoutManager(Context context)
		{
			super(context);
		}
		
		@Override
		public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
		{
			// An IndexOutOfBoundsException during layout is swallowed, so a layout pass over a
			// list that is out of step with the adapter is dropped instead of crashing.
			try {
				super.onLayoutChildren(recycler, state);
			} catch (IndexOutOfBoundsException ignored) {}
		}
	}
	
}
