/*
 * Keeps measure points in a vector where each point follows the run of entries that share its
 * predecessor's string id. Lookups scan linearly by uid or by labelled id. add and move compute
 * the position in that order, and replacePoint swaps one object for another while rewiring the
 * parent and children links. Some methods hold the lock while iterating; others read or change the
 * vector directly.
 */
package com.lanroto.qave.data;

import java.util.Vector;

public class PointsList {
	public Vector<MeasurePoint> list;
	/**
	 * The field is static, so a single lock is shared by every PointsList instance.
	 */
	private static final Object LIST_LOCK = new Object();
	
	public PointsList(Vector<MeasurePoint> initialList){
		list = initialList;
	}

	public MeasurePoint getPoint(long uid) {
		synchronized (LIST_LOCK) {
			for (final MeasurePoint mPoint : list) {
				if (mPoint.getUid() == uid) {
					return mPoint;
				}
			}
		}

		return null;
	}
	
	/**
	 * Returns the first shot-to point with this labelled id; splays with the same id are skipped,
	 * and no match gives null.
	 */
	public MeasurePoint getPoint(String source) {
		synchronized (LIST_LOCK) {
			for (final MeasurePoint mPoint : list) {
				if (mPoint.getStringIdWithLabel().equals(source) && mPoint.isShotTo()) {
					return mPoint;
				}
			}
		}

		return null;
	}
	
	MeasurePoint getPoint(String source, MeasurePoint parent){
		MeasurePoint point = null;
		synchronized (LIST_LOCK) {
			for(MeasurePoint mPoint : parent.getChildren()){
				if (mPoint.getStringIdWithLabel().equals(source) && mPoint.isShotTo()) {
					point = mPoint;
					break;
				}
			}
		}
		return point;
	}

	public MeasurePoint getParent(long uid) {
		MeasurePoint mPoint = getPoint(uid);
		if (mPoint == null)
			return null;
		else
			return mPoint.getPrev();
	}

	/**
	 * The id must be present: a missing point gives null here, and currentPoint.getPrev() then
	 * throws NullPointerException.
	 */
	public void replacePoint(long id, MeasurePoint newPoint){
		MeasurePoint currentPoint = getPoint(id);
		int i = indexOf(id);
		
		synchronized (LIST_LOCK){
			// The old object leaves its parent's children, which the coordinate walk follows.
			if (currentPoint.getPrev() != null)
				currentPoint.getPrev().unsetChild(currentPoint);
			newPoint.setAsChildOf(currentPoint.getPrev());
			
			Vector<MeasurePoint> currentChildern = PointsListOperations
					.copyList(currentPoint.getChildren());
			for (MeasurePoint child : currentChildern)
				child.setAsChildOf(newPoint);
			
			list.set(i, newPoint);
		}
	}

	public int size() {
		return list.size();
	}
	
	public int indexOf(MeasurePoint mPoint){
		return list.indexOf(mPoint);
	}

	public MeasurePoint get(int i) {
		if (i < list.size())
			return list.get(i);
		else
			return null;
	}

	public int indexOf(long uid) {
		int index = -1;
		synchronized (LIST_LOCK) {
			for (MeasurePoint mPoint : list) {
				if (mPoint.getUid() == uid) {
					index = list.indexOf(mPoint);
					break;
				}
			}
		}
		return index;
	}

	boolean hasPoints() {
		return !list.isEmpty();
	}

	public MeasurePoint firstElement() {
		return list.firstElement();
	}

	public MeasurePoint lastElement() {
		// Scans backwards for the last shot-to point; if there is none, the index reaches -1 and
		// list.get throws.
		for (int i = list.size() - 1; ; --i) {
			MeasurePoint lastMeasure = list.get(i);
			if (lastMeasure.isShotTo())
				return lastMeasure;
		}
	}
	
	MeasurePoint next(MeasurePoint mPoint){
		if (list.lastElement() == mPoint){
			return null;
		} else {
			return list.get(indexOf(mPoint) + 1);
		}
	}

	public void add(MeasurePoint mPoint) {
		if (mPoint.getPrev() != null){
			add(mPoint, mPoint.getPrev().getUid());
		} else {
			list.add(mPoint);
		}
	}

	/**
	 * Inserts right after the run of entries sharing afterPoint's string id. Example: with [A, A,
	 * B] and the first A as afterPoint, i = 1 has the same id and i = 2 (B) differs, giving [A, A,
	 * new, B]. Running off the end appends instead.
	 */
	public void add(MeasurePoint insertPoint, long afterPointUid) {
		MeasurePoint afterPoint = getPoint(afterPointUid);
		String afterID = afterPoint.getStringId();
		int i = indexOf(afterPoint);
		while (true){
			i++;
			try {
				if (!afterID.equals(list.get(i).getStringId()))
					break;
			} catch (ArrayIndexOutOfBoundsException exception){
				i = -1;
				break;
			}
		} 
		
		if (i>-1){
			list.insertElementAt(insertPoint, i);
		} else {
			list.add(insertPoint);
		}
	}

	public void remove(MeasurePoint point) {
		list.remove(point);
	}
	
	/*
	 * moves measure point that ones placed after his prev point
	 */
	void move(MeasurePoint mPoint) {	
		list.remove(mPoint);
		// A splay goes right after its previous point; a shot-to point also skips the entries that
		// follow with the previous point's string id. Running off the end appends.
		int i = list.indexOf(mPoint.getPrev()) + 1;
		
		try{
			if (mPoint.isShotTo()){
				String afterID = mPoint.getPrev().getStringId();
				while (true){
					if (!afterID.equals(list.get(i).getStringId()))
						break;
					i++;
				} 
			}
			list.insertElementAt(mPoint, i);
		} catch (ArrayIndexOutOfBoundsException exception){
			list.add(mPoint);
		}
	}
}
