/*
 * Holds one survey shot as four doubles in a fixed array: slot 0 is distance, 1 azimuth, 2
 * inclination and 3 roll. Static helpers average several shots, then test whether every shot lies
 * within averageError of that average.
 */
package com.lanroto.qave.data;

public class MeasureData {
	/**
	 * getData returns this array itself, so writes through it change the object.
	 */
	private double[] table;
	public static double averageError = 0.008;

	public MeasureData() {table = new double[4];}

	public MeasureData(double distance, double azimuth, double inclination, double roll) {
		table = new double[4];
		table[0] = distance;
		table[1] = azimuth;
		table[2] = inclination;
		table[3] = roll;
	}

	public void setData(double distance, double azimuth, double inclination, double roll) {
		table[0] = distance;
		table[1] = azimuth;
		table[2] = inclination;
		table[3] = roll;
	}

	public double[] getData() {return table;}
	public void setDistance(double value) {table[0] = value;}
	public double getDistance() {return table[0];}
	public void setAzimuth(double value) {table[1] = value;}
	public double getAzimuth() {return table[1];}
	public void setInclination(double value) {table[2] = value;}
	public double getInclination() {return table[2];}
	public void setRollAngle(double value) {table[3] = value;}
	public double getRollAngle() {return table[3];}

	/**
	 * Azimuths are split at 180 so that values around north average correctly. When both groups
	 * exist and their means differ by 180 or more, the upper group is shifted down by 360 first.
	 * For example, 350 and 10 give (10 + 350 − 720 + 360·2)/2 mod 360 = 0. Roll is always 0. An
	 * empty array yields NaN values.
	 */
	public static MeasureData averageShot(MeasureData[] shots) {
		double sumAz1=0;double count1=0;double sumAz2=0;double count2=0;double sumIncl=0;double sumLen=0;
		for (MeasureData i:shots) {
			sumLen += i.getDistance();
			sumIncl += i.getInclination();
			double az = i.getAzimuth();
			if (az < 180) {sumAz1 += az; count1++;}
			else {sumAz2 += az; count2++;}
		}
		double avIncl = sumIncl / shots.length;
		double avLen = sumLen / shots.length;
		double avAz1 = (count1>0)?(sumAz1 / count1):0;
		double avAz2 = (count2>0)?(sumAz2 / count2):0;
		double avAz;
		if (!(count1>0 && count2>0)) {
			avAz = (count1>0)?avAz1:avAz2;
		} else {
			if (avAz2 - avAz1 >= 180) {
				avAz = ((sumAz1 + sumAz2 - (count2 * 360)) / shots.length + 360) % 360;
			} else {
				avAz = (sumAz1 + sumAz2) / shots.length;
			}
		}
		return new MeasureData(avLen, avAz, avIncl, 0);
	}

	private boolean isSame(MeasureData data) {
		// Distance is compared relatively; the angles are compared in degrees within
		// averageError·360, which is 2.88° by default. An azimuth gap over 180 is measured the
		// short way round.
		boolean lenSame = Math.abs(table[0] - data.getDistance()) / Math.max(table[0], data.getDistance()) < averageError;
		boolean inclSame = Math.abs(table[2] - data.getInclination()) < averageError * 360;
		boolean azSame = true;
		if (Math.abs(table[1] - data.getAzimuth()) > 180) {
			azSame = 360 - Math.abs(table[1] - data.getAzimuth()) < averageError*360;
		} else {
			azSame = Math.abs(table[1] - data.getAzimuth()) < averageError*360;
		}
		return lenSame && azSame && inclSame;
	}
	
	public static boolean checkSame(MeasureData[] shots) {
		MeasureData average = averageShot(shots);
		for (MeasureData i:shots) {
			if (!average.isSame(i)) { return false;}
		}
		return true;
	}
}
