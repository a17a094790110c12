/*
 * Stores and loads the app's caves, surveys, measurement shots, LRUD values, drawings and symbols
 * in an SQLite database, converting between table rows and the data classes. Every method uses the
 * single writable handle that open() assigns, so open() must be called first and close() last.
 * Shots form a tree per survey through parent_id, with -1 marking the top. getMeasuresForSurvey
 * walks that tree depth first into one flat list. Deletes cascade by hand: a survey takes its
 * shots, draws and symbols with it, while a deleted cave only detaches its surveys. Drawing paths
 * are kept as Java-serialized blobs.
 */
package com.lanroto.qave.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lanroto.qave.data.Cave;
import com.lanroto.qave.data.Draw;
import com.lanroto.qave.data.MeasureData;
import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.MeasurePointLRUD;
import com.lanroto.qave.data.PathPoint;
import com.lanroto.qave.data.Survey;
import com.lanroto.qave.data.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the helper and, once open() has run, the database handle shared by every query; until then
 * the handle field is null.
 */
public class DataSource {
	
	// Database fields
	  private SQLiteDatabase database;
	  private MySQLiteHelper dbHelper;
	  /**
	   * cursorToCave reads columns by position 0 to 7, so this order must match its getters
	   * exactly.
	   */
	  private String[] allColumns = { "_id", "name", "area", "description", "longitude", "latitude", "altitude", "photo_path" };
	  /**
	   * cursorToSurvey looks columns up by name, so the order here does not matter.
	   */
	  private String[] surveyAllColumns = { "_id",  "cave_id", "date", "team", "description" };
	  private String[] measureDataAllColumns = { "_id", "survey_id", "parent_id", "string_id", "description", "distance", "azimuth", "inclination", "roll_angle", "is_reversed", "is_shot_to", "is_auto_shot", "has_xsection", "has_ysection", "draw_invert" };
	  /**
	   * cursorToMeasurePointLRUD reads positions 1 to 4 for left, right, up and down; position 0,
	   * measure_data_id, is not read by the mapper.
	   */
	  private String[] measureDataLrudAllColumns = { "measure_data_id", "left", "right", "up", "down" };

	  public DataSource(Context context) {
	    dbHelper = new MySQLiteHelper(context);
	  }

	  /**
	   * Must run before any other method, since it sets the handle they all use.
	   */
	  public void open() throws SQLException {
	    database = dbHelper.getWritableDatabase();
	  }

	  public void close() {
	    dbHelper.close();
	  }
	  
	  public void beginTransaction(){
		  database.beginTransaction();
	  }
	  
	  /**
	   * Commits only when isSuccessful is true; otherwise endTransaction rolls back everything
	   * since beginTransaction. Each beginTransaction call needs a matching call here.
	   */
	  public void endTransaction(boolean isSuccessful){
		  if(isSuccessful){
			  database.setTransactionSuccessful();
		  }
		  database.endTransaction();
	  }

	  /**
	   * Inserts the row and then reads it back by the generated id, so the returned Cave carries
	   * its new id and the values exactly as stored.
	   */
	  public Cave createCave(String name, String area, String description, double longitude, double latitude, double altitude, String photoPath) {
		  
		  Cave cave;
		  
		  ContentValues values = new ContentValues();
		  values.put("name", name);
		  values.put("area", area);
		  values.put("description", description);
		  values.put("longitude", longitude);
		  values.put("latitude", latitude);
		  // An unknown altitude, given as NaN, is stored as SQL NULL, and cursorToCave turns NULL
		  // back into NaN, so it survives the round trip. Longitude and latitude get no such
		  // handling.
		  values.put("altitude", Double.isNaN(altitude) ? null : altitude);
		  values.put("photo_path", photoPath);
		  
		  long insertId = database.insert("caves", null, values);
		  
		  Cursor cursor = database.query("caves", allColumns, "_id = " + insertId, null, null, null, null);
		  cursor.moveToFirst();
		  
		  cave = cursorToCave(cursor);
		  
		  cursor.close();
		  
		  return cave;
	  }
	  
	  public void updateCave(Cave cave){
		  long id = cave.getId();
		  
		  ContentValues values = new ContentValues();
		  values.put("name", cave.getName());
		  values.put("area", cave.getArea());
		  values.put("description", cave.getDescription());
		  values.put("longitude", cave.getLongitude());
		  values.put("latitude", cave.getLatitude());
		  values.put("altitude", Double.isNaN(cave.getAltitude()) ? null : cave.getAltitude());
		  values.put("photo_path", cave.getPhoto());
		  
		  database.update("caves", values, "_id = " + id, null);
	  }
	  
	  public void deleteCave(Cave cave){
		  long id = cave.getId();
		  
		  // The cave's surveys are kept rather than deleted; their cave_id is set to -1 before the
		  // cave row goes.
		  detachSurveysFromCave(id);
		  database.delete("caves", "_id = " + id, null);
	  }

	  public Cursor getAllCavesCursor(){
	    // The cursor is returned already on its first row and stays open; the caller must close
	    // it. Rows come sorted by name.
	    Cursor cursor = database.query("caves", allColumns, null, null, null, null, "name ASC");
	    cursor.moveToFirst();

	    return cursor;
	  }

	  public List<Cave> getAllCaves(){
		List<Cave> caves = new ArrayList<Cave>();
	    Cursor cursor = getAllCavesCursor();

	    // Relies on getAllCavesCursor having already moved to the first row; an empty table yields
	    // an empty list.
	    while(!cursor.isAfterLast()){
	      Cave cave = cursorToCave(cursor);
	      caves.add(cave);
	      cursor.moveToNext();
	    }

	    cursor.close();
	    
	    return caves;
	  }

	  private Cave cursorToCave(Cursor cursor) {
	    Cave cave = new Cave();
	    cave.setId(cursor.getLong(0));
	    cave.setName(cursor.getString(1));
	    cave.setArea(cursor.getString(2));
	    cave.setDescription(cursor.getString(3));
	    cave.setLongitude(cursor.getDouble(4));
	    cave.setLatitude(cursor.getDouble(5));
	    // A NULL altitude becomes NaN, matching how createCave and updateCave store NaN.
	    if(!cursor.isNull(6)){
	    	cave.setAltitude(cursor.getDouble(6));
	    } else{
	    	cave.setAltitude(Double.NaN);
	    }
	    cave.setPhotoPath(cursor.getString(7));

	    return cave;
	  }
	  
	  /**
	   * Expects a row with this id to exist, since the result of moveToFirst is not checked. The
	   * finally block closes the cursor even when mapping throws.
	   */
	  public Cave getCave(long id){
		  Cursor cursor = database.query("caves", allColumns, "_id=" + id, null, null, null, null);
		  try {
			  cursor.moveToFirst();
			  
			  return cursorToCave(cursor);
		  } finally {
			  cursor.close();
		  }
	  }

	  public List<Survey> getAllSurveysForCave(long caveId){
		    List<Survey> surveys = new ArrayList<Survey>(); 
		    
		    String selection = "cave_id" + " = " + caveId;
		    
		    // Sorted by the stored date text, descending.
		    Cursor cursor = database.query("survey", surveyAllColumns, selection, null, null, null, "date DESC");
		    cursor.moveToFirst();
		    
		    while(!cursor.isAfterLast()){
		      Survey tmp = cursorToSurvey(cursor);
		      surveys.add(tmp);
		      cursor.moveToNext();
		    }
		    
		    cursor.close();
		    
		    return surveys;
		  }

		  private Survey cursorToSurvey(Cursor cursor) {
		    Survey tmp = new Survey();
		    // Columns are found by name, so the projection order has no effect here.
		    tmp.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		    tmp.setCaveId(cursor.getLong(cursor.getColumnIndex("cave_id")));
		    tmp.setDateFromString(cursor.getString(cursor.getColumnIndex("date")));
		    tmp.setTeam(cursor.getString(cursor.getColumnIndex("team")));
		    tmp.setDescription(cursor.getString(cursor.getColumnIndex("description")));
		    
		    return tmp;
		  }
		  
		  /**
		   * Returns the survey id, not the id of the start point also created here.
		   */
		  public long createSurvey(Calendar date, String team, String description, long caveId) {
		    ContentValues values = new ContentValues();
		    values.put("date", Survey.formatDateToDb(date));
		    values.put("team", team);
		    values.put("description", description);
		    values.put("cave_id", caveId);

		    // The new survey id becomes survey_id of the start point, a shot-to row with id text
		    // "0", parent -1 and zero readings. Because getMeasuresForSurvey begins at parent -1,
		    // this point becomes the top of the survey's tree.
		    long insertId = database.insert("survey", null, values);
		    
		    //dodajemy punkt startowy dla nowego obliczania pikietażu
		    createMeasurePoint(insertId, -1, "0", "", 0f, 0f, 0f, 0f, false, true, false);

		    return insertId;
		  }
		  
		  /**
		   * cave_id is written too, so this can move a survey to another cave.
		   */
		  public void updateSurvey(Survey survey){
			  long id = survey.getId();
			  
			  String dateString = Survey.formatDateToDb(survey.getDate());

			  ContentValues values = new ContentValues();
			  values.put("date", dateString);
			  values.put("team", survey.getTeam());
			  values.put("description", survey.getDescription());
			  values.put("cave_id", survey.getCaveId());

			  database.update("survey", values, "_id = " + id, null);
		  }
		  
		  /**
		   * Shots, draws and symbols are removed before the survey row itself.
		   */
		  public void deleteSurvey(Survey survey){
			  long id = survey.getId();
			  
			  deleteAllMeasuresForSurvey(id);
			  database.delete("draws", "survey_id = " + id, null);
			  database.delete("symbols", "survey_id = " + id, null);
			  database.delete("survey", "_id = " + id, null);
		  }
		  
		  private void detachSurveysFromCave(long caveId){
			  ContentValues values = new ContentValues();
			  // -1 marks a survey that belongs to no cave.
			  values.put("cave_id", -1);
			  
			  String selection = "cave_id = " + caveId;
			  
			  database.update("survey", values, selection, null);
		  }
		  
		  public int countSurveyForCaves(long caveId){
			  int count;
			  
			  String selectQuery = "SELECT " + "count(*)" + 
					  			   " FROM " + "survey" + 
					  			   " WHERE " + "cave_id=" + caveId;
			  
			  // count(*) always returns exactly one row, so moveToFirst succeeds and a cave with
			  // no surveys gives 0.
			  Cursor cursor = database.rawQuery(selectQuery, null);
			 
			  cursor.moveToFirst();
			  
			  count = cursor.getInt(0);
			  
			  cursor.close();
			  
			  return count;
		  }
		  
		  /**
		   * Expects the survey to exist; the result of moveToFirst is not checked.
		   */
		  public Survey getSurvey(long uid) {
			    Survey survey; 
			    
			    String selection = "_id" + " = " + uid;
			    
			    Cursor cursor = database.query("survey", surveyAllColumns, selection, null, null, null, null);
			    cursor.moveToFirst();
			    
			    survey = cursorToSurvey(cursor);
			    
			    cursor.close();
			    
			    return survey;
		  }
		  
		  private Cursor getMeasureChildrenCursor(long parentMeasureId, long surveyId){
			    // Shot-to rows hanging off the given parent are the stations that continue the
			    // tree.
			    String selection = "parent_id = " + parentMeasureId + " AND " + "survey_id = " + surveyId + " AND " + "is_shot_to = 1";
			    return database.query("measure_data", measureDataAllColumns, selection, null, null, null, null);
		  }
		  
		  private Cursor getMeasureSplaysCursor(long parentMeasureId, long surveyId){
			    // Rows with is_shot_to 0 are splays; the tree walk does not descend into them.
			    String selection = "parent_id = " + parentMeasureId + " AND " + "survey_id = " + surveyId + " AND " + "is_shot_to = 0";
			    return database.query("measure_data", measureDataAllColumns, selection, null, null, null, null);
		  }
		  
		  /**
		   * Builds a depth-first pre-order list. First the parent's splays are added, then each
		   * shot-to child followed at once by its own subtree. Example: start point 0 with splay s
		   * and child 1, which has child 2, gives [0, s, 1, 2]. Each recursive call opens its own
		   * cursors while the caller's cursor is still open.
		   */
		  private Vector<MeasurePoint> getMeasuresForSurvey(long parentMeasureId, long surveyId, MeasurePoint prev){
		    Vector<MeasurePoint> list = new Vector<MeasurePoint>();
		    		    
		    Cursor cursor = getMeasureSplaysCursor(parentMeasureId, surveyId);
		    cursor.moveToFirst();

		    while(!cursor.isAfterLast()){
		      MeasurePoint measure = cursorToMeasurePoint(cursor);
		      
		      // prev is null only at the top call, so rows with parent -1 get no parent link.
		      if(null != prev){
		    	  measure.setAsChildOf(prev);
		      }
		      
		      list.add(measure);
		      
		      cursor.moveToNext();
		    }
		    
		    cursor.close();
		    
		    cursor = getMeasureChildrenCursor(parentMeasureId, surveyId);
		    cursor.moveToFirst();
		    
		    while(!cursor.isAfterLast()){
		      MeasurePoint measure = cursorToMeasurePoint(cursor);
		      
		      if(null != prev){
		    	  measure.setAsChildOf(prev);
		      }
		      
		      list.add(measure);
		      // The child just read becomes prev for its subtree, so every point is linked to its
		      // parent object.
		      list.addAll(getMeasuresForSurvey(measure.getUid(), surveyId, measure));
		      cursor.moveToNext();
		    }
		    
		    cursor.close();

		    return list;
		  }

		  public Vector<MeasurePoint> getMeasuresForSurvey(long surveyId) {
			  // -1 is the parent_id of the survey's top rows, such as the start point made by
			  // createSurvey.
			  return getMeasuresForSurvey(-1, surveyId, null);
		  }
		  
		  private MeasurePoint cursorToMeasurePoint(Cursor cursor){
			  MeasureData measureData = new MeasureData(cursor.getDouble(cursor.getColumnIndex("distance")), 
											  		    cursor.getDouble(cursor.getColumnIndex("azimuth")), 
											  		    cursor.getDouble(cursor.getColumnIndex("inclination")), 
											  		    cursor.getDouble(cursor.getColumnIndex("roll_angle")));
			  
			  // Flags are stored as integers; only 1 counts as true and any other value as false.
			  int isReversed = cursor.getInt(cursor.getColumnIndex("is_reversed"));
			  int isShotTo = cursor.getInt(cursor.getColumnIndex("is_shot_to"));
			  int isAutoShot = cursor.getInt(cursor.getColumnIndex("is_auto_shot"));
			  int hasXSection = cursor.getInt(cursor.getColumnIndex("has_xsection"));
			  int hasYSection = cursor.getInt(cursor.getColumnIndex("has_ysection"));
			  int drawInvert = cursor.getInt(cursor.getColumnIndex("draw_invert"));
			  
			  long uid = cursor.getLong(cursor.getColumnIndex("_id"));
			  long surveyId = cursor.getLong(cursor.getColumnIndex("survey_id"));
			  MeasurePoint point = new MeasurePoint(measureData, uid, surveyId, 1 == isReversed);
			  
			  String stringId = cursor.getString(cursor.getColumnIndex("string_id"));
			  // Group 1 captures the letters before the first digits. Example: "A12" gives label
			  // "A", and "12" gives an empty label. A string with no digits, such as "-", fails
			  // the match and the label is left unset.
			  Pattern p = Pattern.compile("(^[A-Za-z]*)[0-9]+");
			  Matcher m = p.matcher(stringId);
			  if(m.find()){
				  point.setLabel(m.group(1));
			  }
			  point.setId(MeasurePoint.idFromString(stringId));
			  
			  point.setDescription(cursor.getString(cursor.getColumnIndex("description")));
			  point.setIsShotTo(1 == isShotTo);
			  point.setAutoShot(1 == isAutoShot);
			  point.setHasXSection(1 == hasXSection);
			  point.setHasYSection(1 == hasYSection);
			  point.setDrawInvert(1 == drawInvert);
			  
			  return point;
		  }
		  
		  public long createMeasurePoint(long surveyId, long originMeasureId, String stringId, String description, double distance, double azimuth, double inclination, double rollAngle, boolean isReversed, boolean isShotTo, boolean isAutoShot) {
			  // Passing -1 as uid lets the database assign the new row id.
			  return createMeasurePoint(-1, surveyId, originMeasureId, stringId, description, distance, azimuth, inclination, rollAngle, isReversed, isShotTo, isAutoShot);
		  }
		  
		  /**
		   * A uid other than -1 forces that _id. Returns the new row id, or -1 if the insert
		   * fails, as SQLiteDatabase.insert does.
		   */
		  public long createMeasurePoint(long uid, long surveyId, long originMeasureId, String stringId, String description, double distance, double azimuth, double inclination, double rollAngle, boolean isReversed, boolean isShotTo, boolean isAutoShot) {
		    ContentValues values = new ContentValues();
		    
		    if(-1 != uid){
		    	values.put("_id", uid);
		    }
		    values.put("survey_id", surveyId);
		    values.put("parent_id", originMeasureId);
		    values.put("string_id", stringId);
		    values.put("description", description);
		    values.put("distance", distance);
		    values.put("azimuth", azimuth);
		    values.put("inclination", inclination);
		    values.put("roll_angle", rollAngle);
		    values.put("is_reversed", isReversed);
		    values.put("is_shot_to", isShotTo);
		    values.put("is_auto_shot", isAutoShot);
		    // New points always start with the section and invert flags off; only
		    // updateMeasurePoint changes them.
		    values.put("has_xsection", false);
		    values.put("has_ysection", false);
		    values.put("draw_invert", false);

		    return database.insert("measure_data", null, values);
		  }
		  
		  /**
		   * Loads the point and, when its parent_id is not -1, loads that parent one level up and
		   * links it. The parent's own parent is not loaded.
		   */
		  public MeasurePoint getMeasurePoint(long id){
			  MeasurePoint point;
			  
			  Cursor cursor = database.query("measure_data", measureDataAllColumns, "_id=" + id, null, null, null, null);
			  try {
				  cursor.moveToFirst();

				  point = cursorToMeasurePoint(cursor);
				  
				  long prevId = cursor.getLong(cursor.getColumnIndex("parent_id"));
				  if(-1 != prevId){
					  // The first cursor is closed before the variable is reassigned, and finally
					  // then closes whichever cursor is current.
					  cursor.close();
					  cursor = database.query("measure_data", measureDataAllColumns, "_id=" + prevId, null, null, null, null);
					  cursor.moveToFirst();
					  point.setAsChildOf(cursorToMeasurePoint(cursor));
				  }
			  } finally {
				  cursor.close();
			  }
			  
			  return point;
		  }
		  
		  public void updateMeasurePoint(MeasurePoint point) {
			  long id = point.getUid();
			  
			  ContentValues values = new ContentValues();

			  // With no prev object the stored parent_id is left unchanged, not cleared.
			  if(point.getPrev() != null){
				  values.put("parent_id", point.getPrev().getUid());
			  }
			  // The label is joined back onto the id text, mirroring the split done in
			  // cursorToMeasurePoint.
			  values.put("string_id", point.getStringIdWithLabel());
			  values.put("description", point.getDescription());
			  values.put("distance", point.getDistance());
			  values.put("azimuth", point.getAzimuth());
			  values.put("inclination", point.getInclination());
			  values.put("roll_angle", point.getRollAngle());
			  values.put("is_reversed", point.isReversed()?1:0);
			  values.put("is_shot_to", point.isShotTo()?1:0);
			  // The is_auto_shot column takes its value from wasUsedToAverage.
			  values.put("is_auto_shot", point.wasUsedToAverage()?1:0);
			  values.put("has_xsection", point.hasXSection()?1:0);
			  values.put("has_ysection", point.hasYSection()?1:0);
			  values.put("draw_invert", point.isDrawInvert()?1:0);

			  database.update("measure_data", values, "_id = " + id, null);
		  }
		  
		  public void updateMeasurePointParent(long id, long parentId) {
			  
			  ContentValues values = new ContentValues();
			  values.put("parent_id", parentId);

			  database.update("measure_data", values, "_id = " + id, null);
		  }
		  
		  public void updateMeasurePointDescription(long id, String description) {
			  
			  ContentValues values = new ContentValues();
			  values.put("description", description);

			  database.update("measure_data", values, "_id = " + id, null);
		  }
		  
		  /**
		   * Zwraca UID punktu pomiarowego, którego identyfikator to stringId. Jeśli nic nie znaleziono zwracane jest -1
		   * @param stringId
		   * @return Identyfikator pierwszego znalezionego punktu
		   */
		  public long getParentUid(String stringId, long surveyId){
			  // An empty id or "-" means no parent and returns -1 without a query.
			  if(stringId.equals("") || stringId.equals("-")){
				  return -1;
			  }
			  
			  long uid = -1;
			  String[] columns = {"_id"};
			  // The id text is passed as a bound argument. Only shot-to rows of this survey match,
			  // and with several matches the first row returned is used.
			  String selection = "string_id=?";
			  selection += " AND is_shot_to=1";
			  selection += " AND survey_id=" + surveyId;
			  
			  Cursor cursor = database.query("measure_data", columns, selection, new String[] {stringId}, null, null, null);
			  cursor.moveToFirst();
		      
			  try {
				  // On an empty cursor this read throws, the exception is swallowed, and uid stays
				  // -1.
				  uid = cursor.getLong(cursor.getColumnIndex("_id"));
			  } catch(Exception ex){
			  }
			  
			  cursor.close();
			  
			  return uid;
		  }
		  
		  /**
		   * Zwraca sumę długości pomiarów wystrzałów w danym wywiadzie
		   * @param surveyId id wywiadu
		   * @return suma
		   */
		  public double getMeasureDistanceSum(long surveyId){
			  // Splays are excluded; only is_shot_to = 1 distances are summed.
			  double sum = 0f;
			  
		      Cursor cursor = database.rawQuery(
		    		  "SELECT SUM(distance) FROM measure_data WHERE survey_id = ? AND is_shot_to = 1",
		    		  new String[] {surveyId + ""});
		      cursor.moveToFirst();

		      // SUM always yields one row, holding NULL when no shot matches, so this check only
		      // guards an empty cursor.
		      if(!cursor.isAfterLast()){
		    	sum = cursor.getDouble(0);
		      }

		      cursor.close();
			  
			  return sum;
		  }
		  
		  /**
		   * Zwraca identyfikator wywiadu dla którego wykorzystano wystrzał o podanym identyfikatorze
		   * @param uid identyfikator wystrzału
		   * @return identyfikator wywiadu
		   */
		  public long getSurveyIdForMeasurePoint(long uid){
			  long surveyId = -1;
			  String[] columns = {"survey_id"};
			  // The uid is compared as a quoted literal.
			  String selection = "_id=";
			  selection += "'" + uid + "'";
			  
			  Cursor cursor = database.query("measure_data", columns, selection, null, null, null, null);
			  cursor.moveToFirst();
		      
			  try {
				  // When no row matches, this read throws, the exception is swallowed, and -1 is
				  // returned.
				  surveyId = cursor.getLong(cursor.getColumnIndex("survey_id"));
			  } catch(Exception ex){
			  }
			  
			  cursor.close();
			  
			  return surveyId;
		  }
		  
		  public void deleteAllMeasuresForSurvey(long surveyId){
			  String table = "measure_data";
			  String whereClause = "survey_id = " + surveyId;
			  
			  // Removes every shot of the survey, including the start point made by createSurvey.
			  database.delete(table, whereClause, null);
		  }
		  
		  public void deleteMeasure(MeasurePoint point){
			  long uid = point.getUid();
			  String table = "measure_data";
			  String whereClause = "_id = " + uid;
			  
			  // Only this row is deleted; rows whose parent_id points to it are left as they are.
			  database.delete(table, whereClause, null);
		  }
		  
		  public MeasurePointLRUD getLrudForMeasurePoint(long measureDataId){
				String selection = "measure_data_id = " + measureDataId;
			    Cursor cursor = database.query("measure_data_lrud", measureDataLrudAllColumns, selection, null, null, null, null);
			    try {
			    	// No LRUD row for this measure returns null rather than an object of NaNs.
			    	if(0 == cursor.getCount()){
			    		return null;
			    	}

			    	cursor.moveToFirst();

			    	return cursorToMeasurePointLRUD(cursor);
			    } finally {
			    	cursor.close();
			    }
		  }
		  
		  private MeasurePointLRUD cursorToMeasurePointLRUD(Cursor cursor) {
			    MeasurePointLRUD tmp = new MeasurePointLRUD();

			    // A NULL column becomes NaN, the reverse of createMeasurePointLRUD storing NaN as
			    // NULL.
			    tmp.setL(cursor.isNull(1)?Double.NaN:cursor.getDouble(1));
			    tmp.setR(cursor.isNull(2)?Double.NaN:cursor.getDouble(2));
			    tmp.setU(cursor.isNull(3)?Double.NaN:cursor.getDouble(3));
			    tmp.setD(cursor.isNull(4)?Double.NaN:cursor.getDouble(4));
			    
			    return tmp;
			  }
		  
		  /**
		   * Acts as an upsert: the old row for the measure is deleted first, so repeated calls
		   * leave one row from this method. NaN values are stored as NULL.
		   */
		  public void createMeasurePointLRUD(long measureDataId, double l, double r, double u, double d) {
		    ContentValues values = new ContentValues();
		    values.put("measure_data_id", measureDataId);
		    values.put("left", Double.isNaN(l) ? null : l);
		    values.put("right", Double.isNaN(r) ? null : r);
		    values.put("up", Double.isNaN(u) ? null : u);
		    values.put("down", Double.isNaN(d) ? null : d);
		    
		    this.deleteMeasurePointLRUD(measureDataId);

		    database.insert("measure_data_lrud", null, values);
		  }
		  
		  public void deleteMeasurePointLRUD(long id){
			  String table = "measure_data_lrud";
			  String whereClause = "measure_data_id = " + id;
			  
			  database.delete(table, whereClause, null);
		  }
		  
		  public long createDraw(ArrayList<PathPoint> path, int angle_layer, long surveyId, int type, int color){
			  byte[] pathByte = null;
			  ByteArrayOutputStream baos = new ByteArrayOutputStream();
			  try {
				// writeObject needs PathPoint and the list to be Serializable, or it throws an
				// IOException that is printed here.
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(path);
				oos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Read only after oos.close(), which flushes the object stream's buffer into baos;
			// reading earlier could miss bytes.
			pathByte = baos.toByteArray();
			  
		    ContentValues values = new ContentValues();
		    values.put("path", pathByte);
		    // angle_layer is the key getDrawsForSurvey and getSymbolsForSurvey filter on.
		    values.put("angle_layer", angle_layer);
		    values.put("survey_id", surveyId);
		    values.put("type", type);
		    values.put("color", color);

		    return database.insert("draws", null, values);
		  }
		  
		  public ArrayList<Draw> getDrawsForSurvey(long surveyId, int angle){
			ArrayList<Draw> draws = new ArrayList<Draw>();
			
			String[] columns = {"_id", "path", "type", "color"};
			// Only draws on the given layer of this survey are returned.
			String selection = "survey_id=" + surveyId + " AND angle_layer=" + angle;
			
		    Cursor cursor = database.query("draws", columns, selection, null, null, null, null);
		    cursor.moveToFirst();

		    while(!cursor.isAfterLast()){
		      draws.add(cursorToDraw(cursor));
		      cursor.moveToNext();
		    }

		    cursor.close();
			  
			  return draws;
		  }
		  
		  @SuppressWarnings("unchecked")
		  private Draw cursorToDraw(Cursor cursor){
			  ArrayList<PathPoint> path = new ArrayList<PathPoint>();
			  
			  long id = cursor.getLong(cursor.getColumnIndex("_id"));
			  int type = cursor.getInt(cursor.getColumnIndex("type"));
			  int color = cursor.getInt(cursor.getColumnIndex("color"));
			  
			  byte[] pathBytes = cursor.getBlob(cursor.getColumnIndex("path"));
			  ByteArrayInputStream bais = new ByteArrayInputStream(pathBytes); 
			  try {
				ObjectInputStream ois = new ObjectInputStream(bais);
				path = (ArrayList<PathPoint>)ois.readObject();
				ois.close();
			} catch (ClassNotFoundException | IOException e) {
				e.printStackTrace();
			}
			  
			  return new Draw(path, id, type, color);
		  }
		  
		  public void deleteDraw(long id){
			  String table = "draws";
			  String whereClause = "_id = " + id;
			  
			  database.delete(table, whereClause, null);
		  }
		  
		  public long createSymbol(String name, int angle_layer, long surveyId, PathPoint position, int rotate){
		    ContentValues values = new ContentValues();
		    values.put("name", name);
		    values.put("angle_layer", angle_layer);
		    values.put("survey_id", surveyId);
		    // The position is split into plain x and y columns; cursorToSymbol reads them back as
		    // floats.
		    values.put("x", position.x);
		    values.put("y", position.y);
		    values.put("rotate", rotate);

		    return database.insert("symbols", null, values);
		  }
		  
		  public ArrayList<Symbol> getSymbolsForSurvey(long surveyId, int angle){
			ArrayList<Symbol> symbols = new ArrayList<Symbol>();
			
			String[] columns = {"_id", "name", "x", "y", "rotate"};
			// Filters by survey and layer, as getDrawsForSurvey does.
			String selection = "survey_id=" + surveyId + " AND angle_layer=" + angle;
			
		    Cursor cursor = database.query("symbols", columns, selection, null, null, null, null);
		    cursor.moveToFirst();

		    while(!cursor.isAfterLast()){
		      symbols.add(cursorToSymbol(cursor));
		      cursor.moveToNext();
		    }

		    cursor.close();
			  
			  return symbols;
		  }
		  
		  private Symbol cursorToSymbol(Cursor cursor){
			  long id = cursor.getLong(cursor.getColumnIndex("_id"));
			  String name = cursor.getString(cursor.getColumnIndex("name"));
			  float x = cursor.getFloat(cursor.getColumnIndex("x"));
			  float y = cursor.getFloat(cursor.getColumnIndex("y"));
			  int rotate = cursor.getInt(cursor.getColumnIndex("rotate"));

			  Symbol symbol = new Symbol(name);
			  symbol.setUid(id);
			  symbol.setPosition(x, y);
			  symbol.setRotate(rotate);
			  
			  return symbol;
		  }
		  
		  public void deleteSymbol(Symbol sym){
			  // Deletes by the uid set from _id in cursorToSymbol, so the symbol must come from
			  // the database to match a row.
			  long id = sym.getUid();
			  
			  String table = "symbols";
			  String whereClause = "_id = " + id;
			  
			  database.delete(table, whereClause, null);
		  }

}
