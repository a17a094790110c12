/*
 * Applies edits to the point tree and keeps an undo log. Each public operation changes the
 * in-memory points, writes the change through DataSource between open and close, and pushes an
 * Operation onto a stack. undoOperation pops the top entry and reverses it, persisting again.
 * Operations that re-parent a point's children push that MOVE, or an EMPTY placeholder, beneath
 * their own entry, so one undo reverses both.
 */
package com.lanroto.qave.data;

import android.content.Context;

import com.lanroto.qave.db.DataSource;

import java.util.Stack;
import java.util.Vector;

public class PointsListOperations {
	private PointsList pointsList;
	private long surveyId;
	private Stack<Operation> log;
	private DataSource db;
	
	public PointsListOperations(Context context, PointsList list, long id){
		db = new DataSource(context);
		pointsList = list;
		surveyId = id;
		log = new Stack<>();
		clearLog();
	}
	
	private void clearLog(){
		log.clear();
	}
	
	public boolean isLogEmpty(){
		return log.isEmpty();
	}
	
	/**
	 * TOGGLE_CENTERLINE and REMOVE are pushed above a companion MOVE or EMPTY entry, and undoing
	 * them recurses to pop that companion too. An empty log undoes nothing.
	 */
	public boolean undoOperation(){
		if (log.isEmpty()) return false;
		Operation operation = log.pop();
		switch (operation.type){
		case MOVE:
			undoMove(operation);
			break;
		case TOGGLE_CENTERLINE:
			undoToggleCenterline(operation);
			undoOperation();
			break;
		case EMPTY:
			break;
		case SET_SPLAY:
			undoSetSplay(operation);
			break;
		case REMOVE:
			undoRemove(operation);
			undoOperation();
			break;
		case POINT_EDIT:
			undoEdit(operation);
			break;
		default:
			return false;
		}
		
		return true;
	}
	
	/**
	 * Drops the top entry without undoing it. On an empty log, Stack.pop throws
	 * EmptyStackException, and after a toggle or remove the companion entry below stays on the
	 * log.
	 */
	public void cancelLast(){
		log.pop();
	}
	
	/**
	 * The point is recorded only when a transaction is given, so undo passes null and logs
	 * nothing. Only points that are not shot-to are repositioned in the list. The caller must
	 * already have opened the database.
	 */
	private Operation move(MeasurePoint pointToMove, MeasurePoint pointNewParent,
			Operation transaction){
		if (transaction != null)
			transaction.editedPoints.add(pointToMove);
		pointToMove.setAsChildOf(pointNewParent);
		if (!pointToMove.isShotTo())
			pointsList.move(pointToMove);
		db.updateMeasurePoint(pointToMove);
		
		return transaction;
	}
	
	public boolean move(MeasurePoint pointToMove, long newParentId){
		MeasurePoint pointNewParent = pointsList.getPoint(newParentId);

		// can't move point beyond itself
		if (pointToMove.checkPointIsAfterMe(pointNewParent))
			return false;
		
		Operation operation = new Operation(OperationType.MOVE);
		// Undo moves the point back to this uid, so the point must have a parent at this time.
		operation.previousParent = pointToMove.getPrev().getUid();
		db.open();
		operation = move(pointToMove, pointNewParent, operation);
		db.close();
		log.push(operation);
		
		return true;
	}
	
	public void moveSplays(MeasurePoint pointToMove, long newParentId){
		Operation operation = new Operation(OperationType.MOVE);
		// Here previousParent is the point itself, so undo returns the splays to the point they
		// were taken from.
		operation.previousParent = pointToMove.getUid();
		Vector<MeasurePoint> splays = new Vector<>();
		// Only plain splays move; children that were used for averaging or lie on the centerline
		// stay. An empty selection still pushes a MOVE entry, whose undo does nothing.
		for (MeasurePoint mPoint : pointToMove.getChildren()){
			if (!mPoint.wasUsedToAverage() && !mPoint.isShotTo()){
				splays.add(mPoint);
			}
		}
		db.open();
		MeasurePoint newParent = pointsList.getPoint(newParentId);
		for (MeasurePoint mPoint : splays)
			operation = move(mPoint, newParent, operation);
		db.close();
		log.push(operation);
	}
	
	private void undoMove(Operation operation){
		MeasurePoint beforeMovePoint = pointsList.getPoint(operation.previousParent);
		db.open();
		for (MeasurePoint mPoint : operation.editedPoints)
			move(mPoint, beforeMovePoint, null);
		db.close();
	}
	
	public void toggleCenterline(MeasurePoint point){
		Operation operation = new Operation(OperationType.TOGGLE_CENTERLINE);
		operation.editedPoints.add(point);
		
		// There are three cases. An averaged point becomes a plain splay and is logged as
		// SET_SPLAY instead. A shot-to point leaves the centerline. Any other point joins it.
		if (point.wasUsedToAverage()){ // it was auto average point
			operation.type = OperationType.SET_SPLAY;
			point.setAutoShot(false);
			db.open();
			db.updateMeasurePoint(point);
			db.close();
			log.push(operation);
			
		} else if (point.isShotTo()){ // remove from center line
			db.open();
			if (point.hasChildren()){
				// The children go to the previous point first and are logged as the companion MOVE
				// beneath the toggle entry; previousParent is this point, so undo hands them back.
				Operation splayOperation = new Operation(OperationType.MOVE);
				splayOperation.previousParent = point.getUid();
				Vector<MeasurePoint> childrenCopy = copyList(point.getChildren());
				for (MeasurePoint child : childrenCopy){
					splayOperation = move(child, point.getPrev(), splayOperation);
				}
				point.removeAllChildren();
				log.push(splayOperation);
			} else {
				log.push(new Operation(OperationType.EMPTY));
			}
			point.setIsShotTo(false);

			// As a splay, the point takes its previous point's id and is then repositioned beside
			// that point.
			point.setId(point.getPrev().getId());
			
			pointsList.move(point);
			db.updateMeasurePoint(point);
			db.close();
			log.push(operation);
			
		} else { // add to center line
			db.open();
			point.setShotTo(pointsList);
			if (pointsList.next(point) != null)
				pointsList.move(point);
			db.updateMeasurePoint(point);
			db.close();
			// EMPTY keeps the pairing, because undoing a toggle pops one more entry.
			log.push(new Operation(OperationType.EMPTY));
			log.push(operation);
		}
	}
	
	private void undoToggleCenterline(Operation operation){
		MeasurePoint point = operation.editedPoints.get(0);
		// Reverses the toggle according to the point's current state; the second pop in
		// undoOperation then restores any children that were moved aside.
		if (point.isShotTo()){
			point.setIsShotTo(false);
			point.setId(point.getPrev().getId());
		} else {
			point.setShotTo(pointsList);
		}
		pointsList.move(point);
		db.open();
		db.updateMeasurePoint(point);
		db.close();
	}
	
	private void undoSetSplay(Operation operation){
		MeasurePoint point = operation.editedPoints.get(0);
		point.setAutoShot(true);
		db.open();
		db.updateMeasurePoint(point);
		db.close();
	}
	
	/**
	 * Only logs. Undo puts the logged object back in place of the point with the same uid, so the
	 * object passed here is the state that undo restores.
	 */
	public void edit(MeasurePoint newPoint){
		Operation operation = new Operation(OperationType.POINT_EDIT);
		operation.editedPoints.add(newPoint);
		log.push(operation);
	}
	
	private void undoEdit(Operation operation){
		MeasurePoint newPoint = operation.editedPoints.get(0);
		pointsList.replacePoint(newPoint.getUid(), newPoint);
		db.open();
		db.updateMeasurePoint(newPoint);
		db.close();
	}
	
	public void remove(MeasurePoint point){
		// A point without a previous point, the root, cannot be removed.
		if (point.getPrev() == null)
			return;
		
		Operation operation = new Operation(OperationType.REMOVE);
		operation.editedPoints.add(point);
		operation.previousParent = point.getPrev().getUid();
		
		db.open();
		if (point.hasChildren()){
			Operation splayOperation = new Operation(OperationType.MOVE);
			splayOperation.previousParent = point.getUid();
			
			Vector<MeasurePoint> childrenCopy = copyList(point.getChildren());
			for (MeasurePoint child : childrenCopy){
				splayOperation = move(child, point.getPrev(), splayOperation);
			}
			log.push(splayOperation);
		} else {
			log.push(new Operation(OperationType.EMPTY));
		}
		
		point.getPrev().unsetChild(point);
		
		pointsList.remove(point);
		db.deleteMeasure(point);
		db.close();
		
		log.push(operation);
	}
	
	private void undoRemove(Operation operation){
		// The record comes back under its old uid, and the point returns to the list and to its
		// parent before the companion MOVE is undone, because undoMove looks up the point by that
		// uid.
		MeasurePoint removePoint = operation.editedPoints.get(0);
		MeasurePoint previousParent = pointsList.getPoint(operation.previousParent);

		db.open();
		db.createMeasurePoint(removePoint.getUid(), surveyId,
				previousParent.getUid(),
				removePoint.getStringIdWithLabel(),
				removePoint.getDescription(),
				removePoint.getDistance(),
				removePoint.getAzimuth(),
				removePoint.getInclination(),
				removePoint.getRollAngle(),
				removePoint.isReversed(),
				removePoint.isShotTo(),
				removePoint.wasUsedToAverage());
		
		pointsList.add(removePoint);
		removePoint.setAsChildOf(previousParent);
		pointsList.move(removePoint);
		
		db.updateMeasurePoint(removePoint);
		db.close();
}
	
	public void reverse(MeasurePoint mPoint){
		mPoint.toggleReversed();
		db.open();
		db.updateMeasurePoint(mPoint);
		db.close();
	}
	
	/**
	 * Requires a non-empty list. Runs depth-first from the root's children. Older entries would
	 * bring back names from before, so the log is cleared.
	 */
	public void refactorNames(){
		clearLog();
		db.open();
		for (MeasurePoint point : pointsList.firstElement().getChildren())
			refactorName(point);
		db.close();
	}
	
	private void refactorName(MeasurePoint point){
		// Only a point that shares its parent's label is renamed, taking the parent's id; the walk
		// still descends into every child.
		if (point.getLabel().equals(point.getPrev().getLabel())){
			point.setId(point.getPrev().getId());
			if (point.isShotTo()){
				point.setShotTo(pointsList);
			} else {
				point.setLabel(point.getPrev().getLabel());
			}
			db.updateMeasurePoint(point);
		}
		for (MeasurePoint child : point.getChildren())
			refactorName(child);
	}
	
	/**
	 * Shallow copy: a new vector holding the same point objects.
	 */
	static Vector<MeasurePoint> copyList(Vector<MeasurePoint> listToCopy){
		Vector<MeasurePoint> copy = new Vector<>();
		for (MeasurePoint mPoint : listToCopy)
			copy.add(mPoint);
		return copy;
	}
	
	private enum OperationType{
		EMPTY, MOVE, TOGGLE_CENTERLINE, SET_SPLAY, REMOVE, POINT_EDIT
	}
	
	private class Operation{
		OperationType type;
		Vector<MeasurePoint> editedPoints;
		/**
		 * The uid that undo looks up: the old parent for move, the point whose children were moved
		 * for splay moves, and the removed point's parent for remove.
		 */
		long previousParent;

		Operation(OperationType type) {
			editedPoints = new Vector<>();
			this.type = type;
		}
	}
	
	public interface OperationsI {
		boolean move(MeasurePoint pointToMove, long newParentId);
		void edit(MeasurePoint newPoint);
		void toggleCenterline(MeasurePoint point);
		void remove(MeasurePoint point);
		void reverse(MeasurePoint mPoint);
		void moveSplays(MeasurePoint point, long newParentId);
		void refactorNames();
	}
}
