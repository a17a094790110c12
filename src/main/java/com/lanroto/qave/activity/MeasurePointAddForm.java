/*
 * Activity screen for entering a new survey shot or editing a stored one: distance, azimuth,
 * inclination, description and optional left/right/up/down distances. onCreate reads the action
 * type, the edited point uid and a start uid from the intent. setFields fills the form, loading
 * the point and its LRUD row from the database when editing, and returns the uid the shot starts
 * from. setDenivelationFields uses that uid to show the computed heights of the start and end
 * points. On save the inclination is taken as typed or derived from a height difference and the
 * distance; a new shot goes back in a Bundle, while an edit is written to the database before the
 * activity finishes.
 */
package com.lanroto.qave.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnItemSelected;

import com.lanroto.qave.R;
import com.lanroto.qave.common.Codes;
import com.lanroto.qave.custom.CustomToast;
import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.MeasurePointLRUD;
import com.lanroto.qave.data.PointCalculate;
import com.lanroto.qave.data.PointsList;
import com.lanroto.qave.db.DataSource;

import java.util.Locale;
import java.util.Vector;

public class MeasurePointAddForm extends App {
	
	/**
	 * Opened and closed around each group of queries rather than held open for the screen's
	 * lifetime.
	 */
	private DataSource datasource;
	
	/**
	 * Compared against Codes.ACTION_MEASURE_POINT_NEW and ACTION_MEASURE_POINT_UPDATE; any other
	 * value writes nothing and finishes with an empty Bundle.
	 */
	private int _actionType;
	/**
	 * Uid of the point being edited, read from the intent with -1 as the default.
	 */
	private long _uid;
	/**
	 * Set from the stored point when editing; it negates an inclination derived from a height
	 * difference and turns the arrow.
	 */
	private boolean _isReversed = false;
	
	@BindView(R.id.pointName) LinearLayout pointNameView;
	@BindView(R.id.editText_measureLabel) EditText labelField;
	@BindView(R.id.editText_measureNum) EditText numberField;
	@BindView(R.id.textView_measureConnection) TextView connectField;
	@BindView(R.id.imageView_arrow) ImageView arrowView;
	@BindView(R.id.editText_distance) EditText distanceField;
	@BindView(R.id.editText_azimuth) EditText azimuthField;
	@BindView(R.id.editText_inclination) EditText inclinationField;
	@BindView(R.id.editText_description) EditText descriptionField;
	@BindView(R.id.editText_lrudL) EditText lField;
	@BindView(R.id.editText_lrudR) EditText rField;
	@BindView(R.id.editText_lrudU) EditText uField;
	@BindView(R.id.editText_lrudD) EditText dField;
	@BindView(R.id.denivelationCalc) LinearLayout denivelationCalcView;
	@BindView(R.id.checkbox_calcInclination) CheckBox calcInclination;
	@BindView(R.id.spinner_declinationCalcType) Spinner calcType;
	@BindView(R.id.editText_denivelationStart) EditText denivelationStartField;
	@BindView(R.id.editText_denivelationEnd) EditText denivelationEndField;
	
	/**
	 * Keeps the last chosen height calculation mode under DENIV_CALC_TYPE so the next opening of
	 * the form restores it.
	 */
	private SharedPreferences prefs;
	
	/**
	 * Heights of the start and end points taken from recalculated coordinates; calcEnd is NaN when
	 * the edited point has no index in the survey list.
	 */
	private double calcStart;
	private double calcEnd;
	
	/**
	 * The end height field can be edited only while the inclination is to be derived from it.
	 */
	@OnCheckedChanged(R.id.checkbox_calcInclination)
	public void toggleCalcInclinationEnabled(boolean checked) {
		denivelationEndField.setEnabled(checked);
	}
	
	/**
	 * Redraws the end height for the newly chosen mode and stores the choice for onCreate to
	 * restore.
	 */
	@OnItemSelected(R.id.spinner_declinationCalcType)
	public void setCalcType(int position) {
		setDenivelationEndField(calcEnd, calcStart);
		prefs.edit().putInt("DENIV_CALC_TYPE", position).apply();
	}
	
	@Override
	protected int getLayout() {
		return R.layout.measure_point_activity_add;
	}
	
	/**
	 * Preferences are loaded before setSelection, and setFields runs before setDenivelationFields
	 * because its return value is the start uid used for the height lookup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		datasource = new DataSource(this);
		
		prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		int lastCalcType =
				prefs.getInt("DENIV_CALC_TYPE", 0);
		calcType.setSelection(lastCalcType);
		
		Bundle extras = getIntent().getExtras();
		
		// 861 — создание измерения, 862 — редактирование
		_actionType = extras.getInt("type", Codes.ACTION_MEASURE_POINT_NEW);
		_uid = extras.getLong("uid", -1);
		
		// Установка значений
		long activeUid = setFields(extras.getLong("activeUid", 0L));
		
		// Установка полей для вычисления перепада высот
		setDenivelationFields(activeUid);
		
		setActionBarBackEnabled();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.survey_edit, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Отмена
			case android.R.id.home:
				finish();
				return true;
			// Сохранение
			case R.id.action_save:
				savePointData();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Установка начальных значений полей
	 *
	 * @param activeUid стартовая точка измерения
	 * @return идентификатор стартовой точки измерения
	 */
	private long setFields(long activeUid) {
		// Для обычных измерений переключаемся на поле ввода расстояния
		if (Codes.ACTION_MEASURE_POINT_UPDATE != _actionType) {
			// For a new shot the number and label block is hidden, and the passed start uid is
			// returned unchanged.
			pointNameView.setVisibility(View.GONE);
			distanceField.requestFocus();
			
			return activeUid;
		}
		
		// Редактирование точки измерения
		datasource.open();
		
		MeasurePoint measurePoint = datasource.getMeasurePoint(_uid);
		MeasurePointLRUD measurePointLRUD = datasource.getLrudForMeasurePoint(_uid);
		
		datasource.close();
		
		// Only target points have an editable number and label; for the other kind both inputs are
		// hidden.
		if (measurePoint.isShotTo()) { // Точка наводки
			labelField.setText(measurePoint.getLabel());
			numberField.setText(measurePoint.getStringId());
		} else { // Точка съемки
			labelField.setVisibility(View.GONE);
			numberField.setVisibility(View.GONE);
		}
		
		
		_isReversed = measurePoint.isReversed();
		
		// Направляем стрелку в правильную сторону
		connectField.setText(_isReversed
				? measurePoint.getEnd() : measurePoint.getStart());
		
		// A 180 degree turn about the arrow's centre; setFillAfter keeps it turned after the
		// animation instead of snapping back.
		if (_isReversed) {
			// Перевернем стрелку
			Animation rotation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotation.setFillAfter(true);
			arrowView.startAnimation(rotation);
		}
		
		// Locale.ROOT formats with a dot as the decimal separator, which Double.parseDouble
		// accepts on save; for example, 12.3456 shows as 12.346.
		distanceField.setText(
				String.format(Locale.ROOT, "%.3f", measurePoint.getDistance())
						.replace(',', '.'));
		azimuthField.setText(
				String.format(Locale.ROOT, "%.2f", measurePoint.getAzimuth())
						.replace(',', '.'));
		inclinationField.setText(
				String.format(Locale.ROOT, "%.2f", measurePoint.getInclination())
						.replace(',', '.'));
		
		
		// NaN marks an unmeasured side and is shown as an empty field; savePointData turns an
		// empty field back into NaN.
		if (null != measurePointLRUD) {
			// Set lrud values
			lField.setText(Double.isNaN(measurePointLRUD.getL()) ? "" :
					String.valueOf(measurePointLRUD.getL()));
			rField.setText(Double.isNaN(measurePointLRUD.getR()) ? "" :
					String.valueOf(measurePointLRUD.getR()));
			uField.setText(Double.isNaN(measurePointLRUD.getU()) ? "" :
					String.valueOf(measurePointLRUD.getU()));
			dField.setText(Double.isNaN(measurePointLRUD.getD()) ? "" :
					String.valueOf(measurePointLRUD.getD()));
		}
		
		descriptionField.setText(measurePoint.getDescription());
		
		hideKeyboardOnCreate();
		
		// Set active uid
		if (null != measurePoint.getPrev()) {
			// The previous point is where this shot starts, so its uid becomes the start for the
			// height calculation.
			return measurePoint.getPrev().getUid();
		} else {
			// Отключаем поля с расстоянием, азимутом и уклоном (параметры стартовой точки)
			distanceField.setEnabled(false);
			azimuthField.setEnabled(false);
			inclinationField.setEnabled(false);
			
			denivelationCalcView.setVisibility(View.GONE);
			
			return -1;
		}
	}
	
	/**
	 * Set denivelation fields
	 *
	 * @param activeUid стартовая точка измерения
	 */
	private void setDenivelationFields(long activeUid) {
		// Set denivelation fields
		if (-1 != activeUid) {
			// Loads every measurement of the survey holding the start point so the coordinates can
			// be recomputed from the whole list.
			datasource.open();
			
			// Поиск идентификатора съемки
			long surveyUid =
					datasource.getSurveyIdForMeasurePoint(activeUid);
			
			Vector<MeasurePoint> measures = datasource.getMeasuresForSurvey(surveyUid);
			
			datasource.close();
			
			// Вычисление индекса исходной точки для рассчета
			PointsList list = new PointsList(measures);
			// Positions of the start point and the edited point in the loaded list; end is -1 when
			// the edited point is not in it.
			int start = list.indexOf(activeUid);
			int end = list.indexOf(_uid);
			
			PointCalculate calculation = new PointCalculate(measures);
			calculation.setCountSplays(false);
			// Each row of the result holds one point's coordinates; only column 2 is read, as that
			// point's height.
			double[][] cords =
					calculation.recalculateCords(1.0, 0, 0.0);
			
			// Получение аналитических данных
			calcStart = cords[start][2];
			
			// With no index for the edited point its end height stays NaN, and
			// setDenivelationEndField then leaves the end field untouched.
			if (-1 != end) {
				calcEnd = cords[end][2];
			} else {
				calcEnd = Double.NaN;
			}
			
			// Установка полей
			denivelationStartField.setText(
					String.format(Locale.ROOT, "%.3f", calcStart));
			setDenivelationEndField(calcEnd, calcStart);
		} else {
			// Without a start point there is no start height, so the field switches to plain text
			// to show a dash and the end height starts at zero.
			denivelationStartField.setInputType(InputType.TYPE_CLASS_TEXT);
			denivelationStartField.setText("-");
			denivelationEndField.setText(
					String.format(Locale.ROOT, "%.3f", 0f));
		}
		
		// Поле перепада высот для начальной точки нельзя менять
		denivelationStartField.setEnabled(false);
	}
	
	/**
	 * Исправление перепада высот конечной точки в соответствии с выбранным методом расчета
	 *
	 * @param end   перепад высот конечной точки в значении "от уровня моря"
	 * @param start перепад высот начальной точки в значении "от уровня моря"
	 */
	private void setDenivelationEndField(double end, double start) {
		// NaN means no end height was computed, so the field keeps whatever it already holds.
		if (Double.isNaN(end)) return;
		
		// Рассчитаем перепад высот с учетом способа расчета
		double denivelation = (1 == calcType.getSelectedItemPosition()) ? end - start : end;
		
		// Mode 1 shows the difference from the start and any other mode shows the absolute value;
		// start 10 and end 12.5 give 2.500 in mode 1 and 12.500 otherwise.
		denivelationEndField.setText(
				String.format(Locale.ROOT, "%.3f", denivelation));
	}
	
	/**
	 * Рассчет уклона в зависимости от расстояния и перепада высот
	 *
	 * @param distance расстояние до конечной точки
	 * @return значение уклона
	 */
	private double getCalculatedInclination(double distance) {
		// Returns NaN when the value needed by the active mode is blank, and savePointData reports
		// that as missing data.
		String rawInclination =
				inclinationField.getText().toString();
		String rawDenivelation =
				denivelationEndField.getText().toString();
		
		// Определим способ получения значения уклона (измерение или по перепаду высот)
		if (!calcInclination.isChecked()) {
			// A field holding only dots, commas or minus signs counts as empty; a typed value is
			// clamped to [-90, 90], so 95 becomes 90.
			return rawInclination.replaceAll("[.,\\-]", "").equals("") ? Double.NaN :
					// Учет погрешностей
					Math.max(-90, Math.min(90, Double.parseDouble(rawInclination)));
		}
		
		if (rawDenivelation.replaceAll("[.,\\-]", "").equals("")) return Double.NaN;
		
		// The result is asin(|difference| / distance) in degrees, signed by the direction of the
		// difference and negated for a reversed shot: a rise of 2.5 over distance 5 gives 30, or
		// -30 when reversed; a zero difference returns 0, and a difference larger than the
		// distance makes asin NaN, which also blocks saving.
		double denivelation =
				Double.parseDouble(rawDenivelation);
		
		// Корректируем перепад высот, если точка рассчитывается от стартовой
		if (0 == calcType.getSelectedItemPosition()) {
			// In mode 0 the end field holds an absolute height, so the start height is subtracted
			// to get the difference; mode 1 already holds the difference.
			denivelation -= Double.parseDouble(denivelationStartField.getText().toString());
		}
		
		// Возвращаем ноль, чтобы не обрабатывать лишние данные
		if (0 == denivelation) return 0;
		
		// Определяем направление нормы
		return _isReversed ?
				(denivelation > 0
						? -1
						: 1) * Math.toDegrees(Math.asin(Math.abs(denivelation) / distance)) :
				(denivelation < 0
						? -1
						: 1) * Math.toDegrees(Math.asin(Math.abs(denivelation) / distance));
	}
	
	/**
	 * Сохраняет данные точки
	 * */
	private void savePointData() {
		// Distance and azimuth are required; a field of only dots or commas counts as empty and
		// aborts the save with a toast.
		String rawDistance =
				distanceField.getText().toString();
		String rawAzimuth =
				azimuthField.getText().toString();
		
		if (rawDistance.replaceAll("[.,]", "").equals("") ||
				rawAzimuth.replaceAll("[.,]", "").equals("")) {
			// Дистанция или азимут не заданы
			CustomToast.msg(this, R.string.alert_fill_data);
			return;
		}
		
		String rawLabel =
				numberField.getText().toString();
		double distance =
				Double.parseDouble(rawDistance);
		// Java's remainder wraps 370 to 10, while a negative entry keeps its sign.
		double azimuth =
				(Double.parseDouble(rawAzimuth)) % 360;
		double inclination =
				getCalculatedInclination(distance);
		
		if (Double.isNaN(inclination)) {
			// Метод рассчета уклона указан, но данные не введены
			CustomToast.msg(this, R.string.alert_fill_data);
			return;
		}
		
		String description =
				descriptionField.getText().toString();
		String rawL =
				lField.getText().toString();
		String rawR =
				rField.getText().toString();
		String rawU =
				uField.getText().toString();
		String rawD =
				dField.getText().toString();
		// An empty LRUD field becomes NaN, meaning that side was not measured.
		double l =
				rawL.replaceAll("[.,]", "").equals("") ?
						Double.NaN : Double.parseDouble(rawL);
		double r =
				rawR.replaceAll("[.,]", "").equals("") ?
						Double.NaN : Double.parseDouble(rawR);
		double u =
				rawU.replaceAll("[.,]", "").equals("") ?
						Double.NaN : Double.parseDouble(rawU);
		double d =
				rawD.replaceAll("[.,]", "").equals("") ?
						Double.NaN : Double.parseDouble(rawD);
		
		Bundle bundle = new Bundle();
		
		// A new shot is not written here; its values go back to the caller in the Bundle under
		// these keys.
		if (Codes.ACTION_MEASURE_POINT_NEW == _actionType) {
			// Создание нового измерения
			bundle.putDouble("d", distance);
			bundle.putDouble("a", azimuth);
			bundle.putDouble("i", inclination);
			bundle.putString("description", description);
			bundle.putDouble("lrud_l", l);
			bundle.putDouble("lrud_r", r);
			bundle.putDouble("lrud_u", u);
			bundle.putDouble("lrud_d", d);
		} else if (Codes.ACTION_MEASURE_POINT_UPDATE == _actionType) {
			// Редактирование существующего измерения
			bundle.putLong("uid", _uid);
			
			// Обновление значений измерения
			datasource.open();
			
			// The stored point is reloaded and changed in place, so any fields this form does not
			// set keep their stored values.
			MeasurePoint measurePoint =
					datasource.getMeasurePoint(_uid);
			
			// A target point must keep a number, and only dots are stripped for this check; the
			// database is closed before the early return.
			if (measurePoint.isShotTo() &&
					rawLabel.replaceAll("\\.", "").equals("")) {
				// Не указан номер точки
				CustomToast.msg(this, R.string.alert_fill_data);
				datasource.close();
				return;
			}
			
			measurePoint.setDistance(distance);
			measurePoint.setAzimuth(azimuth);
			measurePoint.setInclination(inclination);
			measurePoint.setDescription(description);
			
			// Задаем текстовый номер точки, если передан
			if (measurePoint.isShotTo()) {
				// Задаем номер точки
				measurePoint.setId(MeasurePoint
						.idFromString(rawLabel));
				
				// Задаем дополнительное название точки
				measurePoint.setLabel(labelField.getText().toString());
			}
			
			datasource.updateMeasurePoint(measurePoint);
			
			// Update lrud data
			if (Double.isNaN(l) && Double.isNaN(r)
					&& Double.isNaN(u) && Double.isNaN(d)) {
				// With all four sides blank the LRUD row is deleted; otherwise
				// createMeasurePointLRUD receives the values, with NaN for any blank side.
				datasource.deleteMeasurePointLRUD(_uid);
			} else {
				datasource.createMeasurePointLRUD(_uid, l, r, u, d);
			}
			
			datasource.close();
		}
		
		hideKeyboard();
		
		// For an edit the Bundle carries only the uid, because the changes are already stored.
		finishAppActivity(bundle, _actionType);
	}
}
