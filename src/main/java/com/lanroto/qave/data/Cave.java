package com.lanroto.qave.data;

/**
 * A cave as stored in the caves table. -1000 marks an unknown latitude or longitude and NaN an
 * unknown altitude; a new Cave starts with all three unknown. Id -1 is the card for surveys that
 * belong to no cave.
 */
public class Cave {
	private long id;
	private String name;
	private String area;
	private String description;
	private String photoPath;
	private Double latitude = -1000.0;
	private Double longitude = -1000.0;
	private Double altitude = Double.NaN;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Path of the app's copy of the photo, or null (or "") when the cave has none.
	 */
	public String getPhoto() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public Double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}
}
