/*
 * Models one station or shot in a survey tree. Each point wraps raw MeasureData, and its
 * calculated getters turn azimuth by 180 and negate inclination when the point is reversed. A
 * point links to one parent through previous and to its children; setAsChildOf updates both sides.
 * Names are a label plus a dotted numeric id. setShotTo picks the next free id by checking a
 * PointsList for clashes.
 */
package com.lanroto.qave.data;

import java.util.Locale;
import java.util.Vector;

public class MeasurePoint {
	/**
	 * The MeasureData passed in is stored, not copied, so the setters below write into the
	 * caller's object.
	 */
	private MeasureData data; // data in pure form keeps here, actual data in 'getCalculated*' methods
	private String label, description;
	private long prefix; // prefix for shot line
	private long uid;
	/**
	 * Rendered dotted, for example {3,1} becomes "3.1".
	 */
	private int[] id; // id's of a unique shot over a system
	private MeasurePoint previous;
	private boolean isShotTo; // use this to identify a MeasurePoint as shot
	private boolean isAutoShotTo; // use this to identify a MeasurePoint as shot created by auto connect
	private boolean isReversed;
	private boolean isExpanded; // whether the item is shown expanded
	/**
	 * Children that are not shots count as splays in hasSplays.
	 */
	private Vector<MeasurePoint> children; // list of points after, that mean they connected with this and they are subjects of shot
	// preview section checkboxes
	private boolean drawInvert = false;
	private boolean hasXSection = false;
	private boolean hasYSection = false;
	
	public MeasurePoint(MeasureData measureData) {measurePointConstructor(measureData, 0L, 0L, false);}

	public MeasurePoint(MeasureData measureData, long newUid, long newPrefix, boolean reversed) {measurePointConstructor(measureData, newUid, newPrefix, reversed);}
	
	public MeasurePoint(MeasureData measureData, boolean isReversed) {measurePointConstructor(measureData, 0L, 0L, isReversed);}
	
	private void measurePointConstructor(final MeasureData measureData, final long newUid, final long newPrefix, final boolean reversed) {
		children = new Vector<MeasurePoint>();
		data = measureData;
		previous = null;
		isReversed = reversed;
		isShotTo = false;
		isAutoShotTo = false;
		description = "";
		isExpanded = false;

		label = "";
		id = new int[] {0};
		prefix = newPrefix;
		uid = newUid;
	}

	public MeasureData getMeasureData() {
		// Returns a fresh object with reversal applied to azimuth and inclination; roll stays raw.
		return new MeasureData(getCalculatedDistance(), getCalculatedAzimuth(), getCalculatedInclination(), data.getRollAngle());
	}

	// distance data 
	public void setDistance(double value) {data.setDistance(value);}
	public double getDistance() {return data.getDistance();}
	public double getCalculatedDistance() {return data.getDistance();}

	// azimuth data
	public void setAzimuth(double azimuth) {data.setAzimuth(azimuth);}
	public double getAzimuth() {return data.getAzimuth();}
	public double getCalculatedAzimuth() {
		if (isReversed) {
			// A reversed reading of 270 reports 90.
			return (data.getAzimuth() + 180) % 360;
		} else {
			return data.getAzimuth();
		}
	}

	// inclination data
	public void setInclination(double incline) {data.setInclination(incline);}
	public double getInclination() {return data.getInclination();}
	public double getCalculatedInclination() {return (isReversed)?-data.getInclination():data.getInclination();}

	// roll angle
	public double getRollAngle() {return data.getRollAngle();}

	// actual methods
	public void setPrefix(long newPrefix) {prefix = newPrefix;}
	public String getLabel() {return label;}
	public void setLabel(String newLabel) {label = newLabel;}
	public long getPrefix() {return prefix;}
	public void setUid(long newUid) {uid = newUid;}
	public long getUid() {return uid;}
	/**
	 * Only shot points can flip; setIsShotTo(false) also clears the flag.
	 */
	public void toggleReversed() {if(isShotTo)isReversed = !isReversed;}
	public boolean isReversed() {return isReversed;}
	public void setDescription(String text) {description = text;}
	public String getDescription() {return description;}
	/**
	 * Unreversed, a shot runs from the parent's name to its own name; reversing swaps the two
	 * ends. With no parent, the parent side reads "-".
	 */
	public String getStart() {return getName(isReversed);}
	public String getEnd() {return (isShotTo())?getName(!isReversed):"";}

	private String getName(boolean isPrvPoint) {
		String name = (isPrvPoint)?label + getStringId():(previous != null)?previous.getLabel() + previous.getStringId():"-";
		return name.trim();
	}

	// id related
	public void setId(int[] newId) {id = newId.clone();}
	public int[] getId() {return id;}
	public String getStringId() {return idToString(id);}

	// other service methods
	public void toggleExpanded(boolean expand) {isExpanded = expand;}
	public boolean isExpanded() {return isExpanded;}
	public MeasurePoint getPrev() {return previous;}
	public Vector<MeasurePoint> getChildren() {return children;}
	public void removeAllChildren() {children.clear();}

	public boolean isShotTo() {return isShotTo;}
	
	public boolean wasUsedToAverage() {return isAutoShotTo;}

	// this is used only for measure point visualization, to display points with draw being inverted
	public void setDrawInvert(boolean newInvert) {drawInvert = newInvert;}
	public boolean isDrawInvert() {return drawInvert;}
	public boolean hasChildren() {return children.size() > 0;}
	public boolean hasSplays() {
		if (children.size()==0) {
			return false;
		}
		for(MeasurePoint i : children) {
			if (!i.isShotTo()) {return true;}
		}
		return false;
	}
	public void setIsShotTo(boolean isShot) {isShotTo = isShot; if (!isShot) {isReversed = false;}}
	public void setAutoShot(boolean isShot) {isAutoShotTo = isShot;}

	// preview section checkboxes "Ax" & "Ay"
	public boolean hasXSection() {return hasXSection;}
	public void setHasXSection(boolean hasXSect) {hasXSection = hasXSect;}
	public boolean hasYSection() {return hasYSection;}
	public void setHasYSection(boolean hasYSect) {hasYSection = hasYSect;}

	/**
	 * Null is ignored. The catch covers a point that has no parent yet. Points that are not shots
	 * take the parent's label and id, so splays share the station name.
	 */
	public void setAsChildOf(MeasurePoint point) {
		if (point == null) {return;}
		try{previous.unsetChild(this);}
		catch (NullPointerException npe) {} // no previous parent
		previous = null;
		if (!isShotTo()) {
			setId(point.getId());
			setLabel(point.getLabel());
		}
		previous = point;
		point.children.add(this);
	}

	public void unsetChild(MeasurePoint curPoint) {children.remove(curPoint);}

	// checks recursively whether checkedPoint is among the descendants of this point
	public boolean checkPointIsAfterMe(MeasurePoint checkedPoint) {
		for(MeasurePoint currentPoint : children) {
			if (currentPoint == checkedPoint) {return true;}
			else if (currentPoint.checkPointIsAfterMe(checkedPoint)) {return true;}
		}
		return false;
	}
	
	public void setShotTo(PointsList points) {
		// Tries the own id with its last part raised by one, for example 3 becomes 4.
		int[] id = this.id.clone();
		id[id.length - 1]++;
		while (true) {
			MeasurePoint point = points.getPoint(label + idToString(id), previous);
			// The loop stops when no point of that name exists, or when only this point has it.
			if (point == null || point == this) {break;}
			// On a clash, a part set to 1 is appended and the part before it is lowered. So {4}
			// becomes {3,1}, and a further clash gives {3,0,1}.
			int[] temp_id = new int[id.length + 1];
			for (int i = 0; i < temp_id.length; i++) {
				temp_id[i] = i == id.length ? 1 : id[i];
			}
			id = temp_id;
			id[id.length - 2]--;
		}
		setId(id);
		setIsShotTo(true);
	}

	public static String idToString(int[] id) {
		StringBuilder builder = new StringBuilder();
		// Locale.ROOT keeps ASCII digits in every locale. An empty array throws here.
		builder.append(String.format(Locale.ROOT,"%d", id[0]));
		for (int i = 1; i < id.length; i++) {
			builder.append(String.format(Locale.ROOT,".%d", id[i]));
		}
		return builder.toString();
	}

	public static int[] idFromString(String str) {
		String[] strArray = str.split("\\.");
		int[] intArray = new int[strArray.length];
		for (int i = 0; i < strArray.length; i++) {
			// Letters and colons are stripped from each part, so "A3.1" gives {3,1}. A part left
			// empty or holding other characters throws NumberFormatException.
			intArray[i] = Integer.parseInt(strArray[i].replaceAll("[A-Za-z:]", ""));
		}
		return intArray;
	}

	public String getStringIdWithLabel() {
		return label + idToString(id);
	}
}
