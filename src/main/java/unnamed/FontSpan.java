package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;
import android.util.TypedValue;

/**
 * Отрезок текста со своим шрифтом из ассетов, размером,
 * цветом и выравниванием.
 */
public class FontSpan extends MetricAffectingSpan {
	// кэш загруженных шрифтов
	private static LruCache<String, Typeface> fontCache = new LruCache<String, Typeface>(12);
	// контекст
	private Context context;
	// атрибуты шрифта
	private Typeface typeface;
	// размер [px]
	private float textSize;
	// цвет символов
	private int color;
	// выравнивание
	private Paint.Align align;
	
	/**
	 * Инициализация шрифта (загрузка из ассета и пересчет размера в пиксели экрана).
	 * 
	 * @param ctx контекст
	 * @param fontFile имя файла относительно <b>"assets/fonts"</b>
	 * @param fontSize размер шрифта в sp (0 - размер не меняется)
	 */
	public FontSpan(Context ctx, String fontFile, float fontSize) {
		// A size of 0 leaves the paint's own size. Any other size is converted from sp with the
		// display metrics, so the user font scale applies: 16 sp at scaled density 2 gives 32 px.
		context = ctx;
		// пробуем взять шрифт из кэша, если не получается - то из ассета
		typeface = fontCache.get(fontFile);
		// приведение к единицам экрана
		textSize = (
		fontSize != 0
			? TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP,
				fontSize,
				ctx.getResources().getDisplayMetrics()
				)
			: 0);
		// On a cache miss the font is read from assets/fonts through the application context. It
		// is cached under the bare file name. The cache holds 12 fonts, and an evicted one is read
		// again on the next construction. A blank name keeps the default typeface.
		if (typeface == null && !fontFile.isEmpty()) {
			// загружаем шрифт из ассета
			typeface = Typeface.createFromAsset(
				ctx.getApplicationContext().getAssets(),
				String.format("fonts/%s", fontFile)
			);
			// добавляем в кэш
			fontCache.put(fontFile, typeface);
		}
		// установка параметров по умолчанию
		color = 0;
		align = null;
	}
	
	/**
	 * @see #FontSpan(Context, String, float)
	 */
	public FontSpan(Context ctx, String fontFile) {
		this(ctx, fontFile, 0);
	}
	
	/**
	 * Установка цвета текста. Нулевой цвет не присваивается.
	 * 
	 * @param textColor цвет текста (ARGB)
	 * @return этот же объект
	 */
	public FontSpan setColor(int textColor) {
		// A value of 0 is ignored, so a fully transparent color cannot be set and any earlier
		// color stays.
		if (textColor != 0) {
			color = textColor;
		}
		return this;
	}
	
	/**
	 * Создание текста, весь диапазон которого размечен этим отрезком.
	 * 
	 * @param text исходный текст
	 * @return текст с установленными атрибутами стиля
	 */
	public SpannableString toSpannable(String text) {
		SpannableString result = new SpannableString(text);
		// This span instance itself is attached, so every string built here shares its font, size
		// and color. With EXCLUSIVE_EXCLUSIVE, text inserted at either edge is not styled.
		result.setSpan(this, 0, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return result;
	}
	
	@Override
	public void updateMeasureState(TextPaint state) {
		// установка шрифта для отрезка
		state.setTypeface(typeface);
		// коррекция размера
		if (textSize != 0)
			state.setTextSize(textSize);
		if (color != 0)
			state.setColor(color);
		// выравнивание
		if (align != null)
			state.setTextAlign(align);
		// Adds subpixel positioning and keeps all other paint flags.
		state.setFlags(state.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateDrawState(TextPaint drawState) {
		// Drawing uses exactly the measuring settings, so laid-out widths match what is drawn.
		updateMeasureState(drawState);
	}
}
