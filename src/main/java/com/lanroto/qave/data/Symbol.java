/*
 * Maps angle-bracketed tag strings to vector drawable resource ids and draws one placed cave
 * symbol onto a Canvas, centred on a given point. Types with no drawable are drawn as bold centred
 * text. Types with a drawable are rendered into a square bitmap, black-tinted, and turned about
 * its centre when the type is in the rotatable list. The symbol's stored rotation is added to a
 * caller-supplied angle.
 */
package com.lanroto.qave.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.lanroto.qave.R;
import com.lanroto.qave.common.Units;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Symbol {
	/**
	 * Values are drawable resource ids. In draw, any type not present as a key falls back to text
	 * rendering.
	 */
	public static final Map<String, Integer> SYMBOLS = new HashMap<>();

	static {
		SYMBOLS.put("<airflow>", R.drawable.v_cavesymbol_airflow);
		SYMBOLS.put("<anastomosis>", R.drawable.v_cavesymbol_anastomosis);
		SYMBOLS.put("<bivouac>", R.drawable.v_cavesymbol_bivouac);
		SYMBOLS.put("<bones>", R.drawable.v_cavesymbol_bones);
		SYMBOLS.put("<cauliflower>", R.drawable.v_cavesymbol_cauliflower_calcite);
		SYMBOLS.put("<clay>", R.drawable.v_cavesymbol_clay);
		SYMBOLS.put("<crystals>", R.drawable.v_cavesymbol_crystals);
		SYMBOLS.put("<curtain>", R.drawable.v_cavesymbol_curtain);
		SYMBOLS.put("<disk>", R.drawable.v_cavesymbol_disk);
		SYMBOLS.put("<entrance>", R.drawable.v_cavesymbol_entrance);
		SYMBOLS.put("<flowstone>", R.drawable.v_cavesymbol_flowstone);
		SYMBOLS.put("<flutes>", R.drawable.v_cavesymbol_flutes);
		SYMBOLS.put("<gradient>", R.drawable.v_cavesymbol_gradient_arrow);
		SYMBOLS.put("<guano>", R.drawable.v_cavesymbol_guano);
		SYMBOLS.put("<helictites>", R.drawable.v_cavesymbol_helictites);
		SYMBOLS.put("<human>", R.drawable.v_cavesymbol_human_activity);
		SYMBOLS.put("<karren>", R.drawable.v_cavesymbol_karren);
		SYMBOLS.put("<moonmilk>", R.drawable.v_cavesymbol_moonmilk);
		SYMBOLS.put("<narrow>", R.drawable.v_cavesymbol_narrow_passage);
		SYMBOLS.put("<paleoflow>", R.drawable.v_cavesymbol_paleoflow);
		SYMBOLS.put("<rain>", R.drawable.v_cavesymbol_rain);
		SYMBOLS.put("<rats>", R.drawable.v_cavesymbol_rats);
		SYMBOLS.put("<sand>", R.drawable.v_cavesymbol_sand);
		SYMBOLS.put("<scallops>", R.drawable.v_cavesymbol_scallops);
		SYMBOLS.put("<sink>", R.drawable.v_cavesymbol_sink);
		SYMBOLS.put("<straws>", R.drawable.v_cavesymbol_soda_straws);
		SYMBOLS.put("<spring>", R.drawable.v_cavesymbol_spring);
		SYMBOLS.put("<stalactite>", R.drawable.v_cavesymbol_stalactite);
		SYMBOLS.put("<stalagmite>", R.drawable.v_cavesymbol_stalagmite);
		SYMBOLS.put("<stalagnate>", R.drawable.v_cavesymbol_stalagnate);
		SYMBOLS.put("<calcite>", R.drawable.v_cavesymbol_wall_calcite);
		SYMBOLS.put("<water>", R.drawable.v_cavesymbol_water_flow);
	}

	/**
	 * Must hold keys that are also in SYMBOLS, since draw only checks rotation on the icon branch.
	 * A text-only type listed here would never be rotated.
	 */
	private static final String IS_ROTATABLE[] = {"<airflow>",
			"<bones>", "<cauliflower>", "<disk>",
			"<entrance>", "<gradient>", "<moonmilk>",
			"<narrow>", "<paleoflow>", "<scallops>",
			"<sink>", "<spring>", "<water>"};

	private String type;
	private PathPoint position;
	private long uid;
	/**
	 * Degrees, as passed to Canvas.rotate. Starts at 0 from the constructor.
	 */
	private int rotate;

	public Symbol (String type) {
		this.type = type;
		rotate = 0;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public PathPoint getPosition() {
		return position;
	}

	/**
	 * Position stays null until this is called. draw positions the symbol by its start argument,
	 * not by this field.
	 */
	public void setPosition(float x, float y) {
		this.position = new PathPoint(x, y);
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public int getRotate() {
		return rotate;
	}

	public void setRotate(int rotate) {
		this.rotate = rotate;
	}

	private boolean isRotatable() {
		return isRotatable(type);
	}

	/**
	 * Static so a tag can be checked without a Symbol instance. It does a linear scan, and any
	 * string not listed, including null, gives false.
	 */
	public static boolean isRotatable(String symbol) {
		return Arrays.asList(IS_ROTATABLE).contains(symbol);
	}

	/**
	 * start is the centre point, size goes through Units.toPx for both text and icon, and dPhi is
	 * added to the stored rotate.
	 */
	public void draw(Canvas canvas,
					 PathPoint start,
					 Resources resources,
					 int size,
					 int dPhi) {
		if (!SYMBOLS.containsKey(type)) {
			// Types without an icon are drawn as plain text
			Paint tPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			tPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
			// Integer division: size 40 gives 40/4+2 = 12 before conversion.
			tPaint.setTextSize(Units.toPx(size / 4 + 2));
			tPaint.setTextAlign(Paint.Align.CENTER);
			// CENTER alignment centres the text horizontally on start.x. The +5 moves the baseline
			// down from start.y.
			canvas.drawText(type, start.x, start.y + 5, tPaint);
		} else {
			Bitmap bitmap =
					Bitmap.createBitmap(Units.toPx(size), Units.toPx(size),
							Bitmap.Config.ARGB_8888);
			Canvas bitmapCanvas = new Canvas(bitmap);

			VectorDrawableCompat icon = VectorDrawableCompat.create(resources,
					SYMBOLS.get(type), null);
			icon.setTint(Color.BLACK);
			// Leaves a 6-pixel margin on each side, so the icon spans the bitmap width minus 12.
			icon.setBounds(6,
					6,
					bitmap.getWidth() - 6,
					bitmap.getHeight() - 6);
			icon.draw(bitmapCanvas);

			// The rotated copy uses a bitmap of the same size, turned about its centre, so the
			// centring offsets stay valid. Content turned past the square's edges is cut off. For
			// example, rotate 30 with dPhi 15 draws at 45 degrees.
			if (isRotatable()) {
				Bitmap rotatedBitmap =
						Bitmap.createBitmap(Units.toPx(size), Units.toPx(size),
								Bitmap.Config.ARGB_8888);
				Canvas rotatedCanvas = new Canvas(rotatedBitmap);

				rotatedCanvas.rotate(rotate + dPhi,
						rotatedBitmap.getWidth() / 2, rotatedBitmap.getHeight() / 2);
				rotatedCanvas.drawBitmap(bitmap, 0, 0, null);
				canvas.drawBitmap(rotatedBitmap,
						start.x - rotatedBitmap.getWidth() / 2,
						start.y - rotatedBitmap.getHeight() / 2, null);
			} else {
				// Subtracting half the bitmap's size puts its centre on start.
				canvas.drawBitmap(bitmap, start.x - bitmap.getWidth() / 2,
						start.y - bitmap.getHeight() / 2, null);
			}

		}
	}
}
