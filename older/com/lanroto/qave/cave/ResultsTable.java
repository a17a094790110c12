/*
 * Shows the survey's measurement points as a list and lets the user restructure them from a
 * long-press menu. The rows come from the point vector held by the hosting MainSurvey. The adapter
 * shows shot-to points, and shows surtaxes only while their parent is expanded. A menu action
 * changes the in-memory point tree (parent links, ids, list order), then writes each changed point
 * through a DataSource opened and closed around the work. It then calls notifyDataSetChanged so
 * the rows are rebuilt. Each handler casts the activity to MainSurvey and reads or changes its
 * currentPoint and its point list.
 */
package com.lanroto.qave.cave;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanroto.qave.R;
import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.MeasurePointLRUD;
import com.lanroto.qave.data.PointsList;
import com.lanroto.qave.db.DataSource;

import java.util.Vector;

/**
 * Must be hosted by a MainSurvey activity, because every handler casts getActivity() to it.
 */
public class ResultsTable extends ListFragment {
	
  /**
   * Written in onCreateContextMenu and read in onContextItemSelected, so the menu must be built
   * before an item is chosen.
   */
  private int selectedPosition;
  private Context context;
  private DataSource datasource;
  /**
   * Visible row index of the current point, recorded by the adapter while it draws rows and used
   * to scroll back to that row.
   */
  private int currentPosition;
  
  @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The context and datasource must be set before refreshPointsArray, which builds the
		// adapter with this context.
		context = getActivity();
		datasource = new DataSource(context);
    this.refreshPointsArray();
		return super.onCreateView(inflater, container, savedInstanceState);
	}
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Registering the ListView lets a long press on any row open the menu built in
      // onCreateContextMenu.
      getListView().setCacheColorHint(Color.WHITE);
      registerForContextMenu(getListView());
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
      	getActivity().getMenuInflater().inflate(R.menu.measure_context_menu, menu);
      	
        // selectedPosition is the list row position, not a database id. Row 0 cannot be reversed,
        // removed, moved or set as shot-to.
        selectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        MeasurePoint p = getMpFromListPosition(selectedPosition);
        boolean st = p.isShotTo();
        
      	// Reversing and setting the current point apply only to shot-to rows. Moving a shot to the
      	// active point is hidden on the current point itself, since it would become its own child.
      	menu.findItem(R.id.reverse_shot).setVisible(st && selectedPosition > 0);
        menu.findItem(R.id.set_current_point).setVisible(st);
        menu.findItem(R.id.remove_shot).setVisible(selectedPosition > 0);
        menu.findItem(R.id.move_shot_to_active).setVisible(selectedPosition > 0 && 
        		((MainSurvey) getActivity()).currentPoint != p.getUid());
        menu.findItem(R.id.move_surtaxes_to_active).setVisible(st);
      	// One item serves two actions: a plain surtax that was not averaged is offered "set shot
      	// to". Other rows, including shot-to rows, get the surtax title, and setAsShotToNext picks
      	// the matching branch.
      	menu.findItem(R.id.set_shot_to).setTitle(!st && !p.wasUsedToAverage() ? R.string.set_shot_to : R.string.set_surtax)
      		.setVisible(selectedPosition > 0);
      	// Points used for averaging cannot be edited.
      	menu.findItem(R.id.edit_shot).setVisible(!p.wasUsedToAverage());
      	super.onCreateContextMenu(menu, v, menuInfo);
  }
  
  /**
   * Goes through the adapter's getItem, so the position is a visible row index that skips
   * collapsed surtaxes, not an index into the full vector.
   */
  private MeasurePoint getMpFromListPosition(int position) {
  	return (MeasurePoint) getListAdapter().getItem(position);
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
  	// The point is looked up again from the row stored when the menu opened.
  	final MeasurePoint p = getMpFromListPosition(selectedPosition);
  	
    switch (item.getItemId()) {
      case R.id.set_current_point: 
    	  ((MainSurvey) getActivity()).currentPoint = p.getUid();
    	  refreshPointsList();
    	  return true;
      case R.id.reverse_shot:
    	  // Reversal is changed in memory first, then saved with the rest of the point's fields.
    	  p.toggleReversed();
    	  datasource.open();
    	  datasource.updateMeasurePoint(p);
    	  datasource.close();
    	  refreshPointsList();
    	  return true;
      case R.id.set_shot_to:
    	  setAsShotToNext(p);
    	  refreshPointsList();
    	  return true;
      case R.id.move_shot_to_active:
    	  if(moveShotToActive(p)) {
    		  refreshPointsList();
    	  } else {
    		  Toast.makeText(getActivity(), R.string.point_move_error, Toast.LENGTH_LONG).show();
    	  }
    	  return true;
      case R.id.move_surtaxes_to_active:
    	  datasource.open();
    	  MainSurvey context = (MainSurvey) getActivity();
    	  // Only surtaxes that are neither shot-to nor averaged are collected, into a separate
    	  // vector, before any is reparented. Moving them to the current point therefore does not
    	  // walk p's child list while setAsChildOf changes the tree.
    	  Vector<MeasurePoint> children = new Vector<MeasurePoint>();
    	  for(MeasurePoint c:p.getChildren()) {
    		  if(!c.wasUsedToAverage() && !c.isShotTo()) {
    			  children.add(c);
    		  }
    	  }
    	  for(MeasurePoint child:children) {
    		  child.setAsChildOf(context.points.getPoint(context.currentPoint));
    		  context.points.move(child);
    		  datasource.updateMeasurePoint(child);
    	  }
    	  datasource.close();
    	  refreshPointsList();
    	  return true;
      case R.id.edit_shot:
    	  Intent intent = new Intent(getActivity(), MeasurePointAddForm.class);
    	  Bundle b = new Bundle();
    	  // Code 602 tags both the form's mode and the request, and onActivityResult acts only on
    	  // a result of 602.
    	  b.putInt("type", 602);
    	  b.putLong("uid", p.getUid());
    	  b.putDouble("d", p.getDistance());
    	  b.putDouble("a", p.getAzimuth());
    	  b.putDouble("i", p.getInclination());
    	  b.putString("description", p.getDescription());
    	  b.putString("start", p.getStart());
    	  b.putString("end", p.getEnd());
    	  b.putBoolean("isRev", p.isReversed());
    	  
    	  datasource.open();
    	  MeasurePointLRUD lrud = datasource.getLrudForMeasurePoint(p.getUid());
    	  datasource.close();
    	  
    	  // LRUD values are passed only when a record exists, and has_lrud tells the form so.
    	  if(lrud != null) {
    		  b.putBoolean("has_lrud", true);
    		  b.putDouble("lrud_l", lrud.getL());
    		  b.putDouble("lrud_r", lrud.getR());
    		  b.putDouble("lrud_u", lrud.getU());
    		  b.putDouble("lrud_d", lrud.getD());
    	  }
    	  
    	  intent.putExtras(b);
    	  startActivityForResult(intent, 602);
    	  return true;
      case R.id.remove_shot:
    	  // Deletion waits for confirmation. The dialog cannot be dismissed by back, so only the
    	  // two buttons close it.
    	  new AlertDialog.Builder(getActivity())
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(R.string.confirm_delete_measurement)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			removePoint(p, false);
          refreshPointsList();
    		}
    	})
    	.setCancelable(false)
      .show();
    	  return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 602:
			// Cancelling the form or returning any other code leaves the point untouched.
			if(resultCode == 602) {
				Bundle b = data.getExtras();
				MeasurePoint p = ((MainSurvey) getActivity()).points.getPoint(b.getLong("uid"));
				p.setDistance(b.getDouble("d"));
        p.setAzimuth(b.getDouble("a"));
        p.setInclination(b.getDouble("i"));
        p.setDescription(b.getString("description"));
        
        datasource.open();
        // An LRUD record is created if at least one of the four walls is a number. When all four
        // are NaN, any stored record is deleted.
        if (!Double.isNaN(b.getDouble("lrud_l")) ||
        		!Double.isNaN(b.getDouble("lrud_r")) ||
        		!Double.isNaN(b.getDouble("lrud_u")) ||
        		!Double.isNaN(b.getDouble("lrud_d"))) {
        	datasource.createMeasurePointLRUD(p.getUid(), b.getDouble("lrud_l"),
        			b.getDouble("lrud_r"), b.getDouble("lrud_u"), b.getDouble("lrud_d"));
        } else {
        	datasource.deleteMeasurePointLRUD(p.getUid());
        }
        datasource.updateMeasurePoint(p);
        datasource.close();
				refreshPointsList();
			}
			break;
		}
	}
  
  /**
   * Rows are rebuilt from the shared point vector, so changes to MainSurvey.points show only after
   * this call.
   */
  private void refreshPointsList() {
  	((ArrayAdapter<?>)this.getListAdapter()).notifyDataSetChanged();
  }
  
  /**
   * The flag is not read. The list always scrolls to the row last drawn as current.
   */
  public void refreshPointsList(boolean scrollToActive) {
  	refreshPointsList();
  	scrollListToLastItem(currentPosition);
  }
  
  public void scrollListToLastItem(final int position) {
    final ListView list = this.getListView();
    // Posting delays the selection until the list has handled pending layout, so it also works
    // right after notifyDataSetChanged.
    list.post(new Runnable() {
		  @Override
		  public void run() {
		  	list.setSelection(position);
		  }
    });
  }
  
  /**
   * The adapter wraps MainSurvey's list vector itself, so later edits to that vector appear on the
   * next refresh without a new adapter.
   */
  public void refreshPointsArray() {
		ArrayAdapter<MeasurePoint> adapter = new CustomArrayAdapter(context, 0, 
				((MainSurvey) getActivity()).points.list);
		setListAdapter(adapter);
  }
  
  /**
   * Three cases. An averaged point only loses its auto-shot flag. A shot-to point is demoted to a
   * surtax through removePoint with keepShot. A plain surtax becomes a shot-to point and the
   * following point is hung under it.
   */
  private void setAsShotToNext(MeasurePoint p) {
  	datasource.open();
  	
  	PointsList pl = ((MainSurvey) getActivity()).points;
  	if(p.wasUsedToAverage()) {
  		p.setAutoShot(false);
  		datasource.updateMeasurePoint(p);
  		datasource.close();
  	} else if(p.isShotTo()) {
  		removePoint(p, true);
  		pl.move(p);
  		datasource.close();
  	} else {
    	// pl.next gives the point after p. It may be null when p is last, and then only p is
    	// promoted.
    	MeasurePoint next = pl.next(p);

      if(next != null) {
  	  	next.setAsChildOf(p);
  	  	datasource.updateMeasurePoint(next);
      }
  	  
  	  // If the next point was already a shot-to point, p takes its id and p is inserted before it.
  	  // Next and its whole subtree then shift by one in the last id component.
  	  if(next != null && next.isShotTo()) {
  	  	p.setIsShotTo(true);
  	  	p.setId(next.getId());
  	  	refactorAfterInset(next, next.getId().length - 1);
  	  } else {
  	  	// Otherwise p gets an id from setShotTo, p and next are moved in the list, and next is
  	  	// given p's id.
  	  	p.setShotTo(pl);
  	  	if(next != null) {
      	  pl.move(p);
      	  pl.move(next);
    			next.setId(p.getId());
    			datasource.updateMeasurePoint(next);
  	  	}
  	  }
  	  datasource.updateMeasurePoint(p);
  	  datasource.close();
  	}
  }

  /**
   * Adds one to component pos of the id of p and every point below it, saving each one. For
   * example, id {2, 4} with pos 1 becomes {2, 5}, and a child {2, 4, 1} becomes {2, 5, 1}.
   */
  private void refactorAfterInset(MeasurePoint p, int pos) {
  	int[] pointId = p.getId();
  	pointId[pos]++;
  	p.setId(pointId);
  	datasource.updateMeasurePoint(p);
  	for(MeasurePoint child:p.getChildren()) {
  	  refactorAfterInset(child, pos);
  	}
  }

  /**
   * With keepShot false the point is deleted. With keepShot true it stays in the list as a surtax
   * of its previous point. In both cases its children first move to that previous point.
   */
  private void removePoint(MeasurePoint p, boolean keepShot) {
  	datasource.open();
  	// A point with no previous point is left as it is. The menu already hides removal for row 0.
  	if(p.getPrev() != null) {
      Vector<MeasurePoint> pointChildren = new Vector<MeasurePoint>();
    	for(MeasurePoint next:p.getChildren()) {
    	  pointChildren.add(next);
    	}
    	
    	for(MeasurePoint next:pointChildren) {
    		next.setAsChildOf(p.getPrev());
        datasource.updateMeasurePoint(next);
    	}
    	
    	// If the current point goes away, its previous point becomes current, so currentPoint
    	// never names a point that has gone.
    	if(((MainSurvey) getActivity()).currentPoint == p.getUid()) {
    		((MainSurvey) getActivity()).currentPoint = p.getPrev().getUid();
    	}
    	
    	if(keepShot) {
      	p.removeAllChildren();
      	p.setIsShotTo(false);
      	p.setId(p.getPrev().getId());
      	datasource.updateMeasurePoint(p);
    	} else {
      	// Unlinking from the parent, removing from the list and deleting the row all happen, so
      	// neither the tree nor the database keeps it.
      	p.getPrev().unsetChild(p);
      	((MainSurvey) getActivity()).points.remove(p);
  	    datasource.deleteMeasure(p);
    	}
  	  
  	  // The children have already moved to the prev, so the copy taken above is walked.
  	  if((p.isShotTo() || keepShot) && !pointChildren.isEmpty()) {
    		for(MeasurePoint next:pointChildren) {
    			if(next.isShotTo()) {
  	        refactorAfterRemove(next);
    			}
    		}
  	  }
  	  datasource.close();
  	}
  }
  
  /**
   * p takes its parent's id, and a shot-to point then gets a fresh id from setShotTo. The same is
   * done, saving each point, for all its descendants, so ids follow from the new tree shape.
   */
  private void refactorAfterRemove(MeasurePoint p) {
  	p.setId(p.getPrev().getId());
  	if(p.isShotTo()) {
  		p.setShotTo(((MainSurvey) getActivity()).points);
  	}
  	
  	datasource.updateMeasurePoint(p);
  	for(MeasurePoint next:p.getChildren()) {
  		refactorAfterRemove(next);
  	}
  }

  /**
   * Renumbers the whole survey by running refactorAfterRemove from each child of the first point,
   * inside one open/close of the datasource.
   */
  public void refactorAll() {
  	datasource.open();
  	for(MeasurePoint next:((MainSurvey) getActivity()).points.firstElement().getChildren()) {
  		refactorAfterRemove(next);
  	}
  	refreshPointsList();
  	datasource.close();
  }
  
  /**
   * Returns false and changes nothing when checkPointIsAfterMe finds the current point after p.
   * The caller then shows an error toast.
   */
  private boolean moveShotToActive(MeasurePoint p) {
  	boolean ret = true;
  	MeasurePoint current = ((MainSurvey) getActivity())
  			.points.getPoint(((MainSurvey) getActivity()).currentPoint);
  	if(p.checkPointIsAfterMe(current)) {
  		ret = false;
  	} else {
	  	// A surtax is also moved in the list vector so it sits with its new parent. A shot-to
	  	// point is only reparented.
	  	p.setAsChildOf(current);
	  	if(!p.isShotTo()) {
		  	((MainSurvey) getActivity()).points.move(p);
	  	}
	  	datasource.open();
	  	datasource.updateMeasurePoint(p);
	  	datasource.close();
  	}
  	return ret;
  }
  
  /**
   * Holds the same vector as MainSurvey.points.list. getCount, getItem and getView all skip
   * surtaxes whose parent is collapsed.
   */
  public class CustomArrayAdapter extends ArrayAdapter<MeasurePoint> {
  	private LayoutInflater layoutInflater;
  	private Vector<MeasurePoint> objects;
  	
  	public CustomArrayAdapter(Context context, int textViewResourceId, Vector<MeasurePoint> objects) {
  		super(context, textViewResourceId, objects);
  		this.objects = objects;
  		layoutInflater = LayoutInflater.from(context);
    }

  	@Override
  	public View getView(int position, View convertView, ViewGroup parent) {
  		// position is a visible row and is mapped to the full vector. The layout is picked per
  		// point, so convertView is not reused.
  		final MeasurePoint o = objects.get(getRealPosition(position));
  		View v = layoutInflater.inflate(o.isShotTo() ? 
				  	R.layout.measure_data_row : R.layout.measure_data_surtax_row, null);
  		
  		if (o != null) {
  			TextView textView;
  			boolean isCurrent = false, isSelected = false;
  			// Drawing the current point's row records its visible position for
  			// refreshPointsList(boolean).
  			if(((MainSurvey) getActivity()).currentPoint == o.getUid()) {
  				currentPosition = position;
  				isCurrent = true;
  			}
  			if(MainSurvey.selectedPoint == o.getUid()) {
  				isSelected = true;
  			}
  		  
  			if(o.isShotTo()) {
  				textView = (TextView) v.findViewById(R.id.point_id);
          textView.setText(o.getStringId());

          textView = (TextView) v.findViewById(R.id.point_name);
          textView.setText(o.getStart());

          textView = (TextView) v.findViewById(R.id.data_to);
          textView.setText(o.getEnd());
          
          // The end label is bolded when it equals the point's own id, otherwise the start label.
          if(o.getEnd().equals(o.getStringId())) {
          	textView = (TextView) v.findViewById(R.id.data_to);
          } else {
          	textView = (TextView) v.findViewById(R.id.point_name);
          }
          textView.setTypeface(null, Typeface.BOLD);
          textView.setTextColor(Color.BLACK);
          
         if(isSelected) {
          	v.findViewById(R.id.point_sq).setBackgroundResource(R.drawable.b_violet);
          	if(isCurrent) {
            	v.findViewById(R.id.point_sq_in).setBackgroundResource(R.drawable.green);
          	}
          } else if(isCurrent) {
        	  v.findViewById(R.id.point_sq).setBackgroundResource(R.drawable.green);
          }
  			  // The expand/collapse button is shown only on points with surtaxes. Tapping it flips
  			  // the flag and redraws, which changes getCount.
  			  if(o.hasSurtaxes()) {
  			  	((ImageView) v.findViewById(R.id.expandCollapseIcon)).setImageResource(o.isExpanded() ? 
  			  		R.mipmap.ic_action_navigation_collapse : R.mipmap.ic_action_navigation_expand);
  			  	v.findViewById(R.id.expandCollapse).setTag(o);
  				  v.findViewById(R.id.expandCollapse).setOnClickListener(new View.OnClickListener() {
	  				  
					  @Override
					  public void onClick(View v) {
							o.toggleExpanded(!o.isExpanded());
							notifyDataSetChanged();
					  }
					});
  			  } else {
  			  	v.findViewById(R.id.expandCollapse).setVisibility(View.GONE);
  			  }
  			} else {
          if(MainSurvey.selectedPoint == o.getUid()) {
            v.findViewById(R.id.point_sq).setBackgroundResource(R.drawable.b_violet);
          }
  			}
  			
  			// Tapping the square marks the point as selected, except on averaged points, which get
  			// a gray square.
  			if(!o.wasUsedToAverage()) {
  				v.findViewById(R.id.point_sq).setOnClickListener(new View.OnClickListener() {
  					@Override
  					public void onClick(View v) {
  						MainSurvey.selectedPoint = o.getUid();
              notifyDataSetChanged();
  					}
  				});
  			} else {
  				v.findViewById(R.id.point_sq).setBackgroundResource(R.drawable.bg_gray);
  			}

  			textView = (TextView)v.findViewById(R.id.data_dist);
  			textView.setText(String.format("%.3f", o.getDistance()));
  			
  			textView = (TextView)v.findViewById(R.id.data_azim);
  			textView.setText(String.format("%.3f", o.getAzimuth()));
  			
  			textView = (TextView)v.findViewById(R.id.data_incl);
  			textView.setText(String.format("%.3f", o.getInclination()));
  			
  			// Averaged readings are grayed out to set them apart from the shots they fed.
  			if(o.wasUsedToAverage()) {
  			  int gray = getResources().getColor(R.color.text_gray);
  			  ((TextView)v.findViewById(R.id.data_dist)).setTextColor(gray);
  			  ((TextView)v.findViewById(R.id.data_azim)).setTextColor(gray);
  			  ((TextView)v.findViewById(R.id.data_incl)).setTextColor(gray);
  			}
  			
  			textView = (TextView) v.findViewById(R.id.descr);
  			textView.setText(o.getDescription());
  		}
  		return v;
  	}
  	
  	/**
  	 * A point is visible if it is shot-to or its parent is expanded. For example, shot A,
  	 * collapsed surtax B, shot C gives a count of 2.
  	 */
  	@Override
  	public int getCount() {
  		int count = 0;
  		for(int j = 0; j < objects.size(); j++) {
  			if(objects.get(j).isShotTo() || objects.get(j).getPrev().isExpanded()) {
  				count++;
        }
  		}
  		return count;
  	}

  	// Maps a visible row position to its index in the full list, skipping collapsed surtaxes
  	private int getRealPosition(int position) {
  		// Every hidden entry at or before the row pushes the real index one further. A hidden
  		// entry met while stepping forward does not count toward that total. For example, with [A,
  		// hidden B, C], row 1 has one hidden entry, diff ends at 1, and the index is 2 (C).
  		int hElements = getHiddenCountUpTo(position);
  		int diff = 0;
  		for(int j = 0; j < hElements; j++) {
  			diff++;
  		  if(!objects.get(position + diff).isShotTo() && 
    			  !objects.get(position + diff).getPrev().isExpanded()) {
    		  j--;
    		}
  		}
  		return position + diff;
  	}
  	
  	/**
  	 * Counts entries from index 0 to location, inclusive, that are surtaxes under a collapsed
  	 * parent.
  	 */
  	private int getHiddenCountUpTo(int location) {
  		int count = 0;
  		for(int j = 0; j <= location; j++) {
  		  if(!objects.get(j).isShotTo() && !objects.get(j).getPrev().isExpanded()) {
  			  count++;
  			}
  		}
  		return count;
  	}
  	
  	/**
  	 * Walks until position+1 visible points are seen, then returns the last one read. For example,
  	 * with [A, hidden B, C], row 1 stops at j=3 and returns C.
  	 */
  	@Override
  	public MeasurePoint getItem(int position) {
  		int countVisible = 0;
  		int j = 0;
  		while(countVisible <= position) {
  			if(objects.get(j).isShotTo() || objects.get(j).getPrev().isExpanded()) {
  			  countVisible++;
  			}
  			j++;
  		}
  		return objects.get(j-1);
  	}
	}
}
