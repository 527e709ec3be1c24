package unnamed;

import java.io.Serializable;

/**
 * Диапазон целых значений (адресов) для операций с памятью микросхем
 * с форматированием границ для отображения.
 */
public class AddressRange implements Serializable {
	// минимально и максимально возможные границы для диапазона адресов
	private final int min;
	private final int max;
	// текущие нижняя и верхняя границы диапазона
	private int start;
	private int end;
	// тип представления чисел
	private int kind;
	// является ли счетчик закольцованным + период счета
	private boolean cyclic;
	private int period;
	// начало с заданного шага
	private boolean stepped;
	private int step;
	
	/**
	 * Создание с заданными параметрами диапазона 
	 * 
	 * @param max максимальное число
	 * @param kind тип представления числа
	 */
	public AddressRange(int max, int kind) {
		// The lower limit is always 0, and the clamping in setStart and setEnd relies on it.
		this.min = 0;
		this.max = max;
		this.kind = kind;
		// параметры цикла не используются
		this.cyclic = false;
		this.period = 0;
		// начальное смещение не задано
		this.stepped = false;
		this.step = 0;
		// установка диапазона в начальное положение
		resetRange();
	}
	
	/**
	 * Создание диапазона с начальным смещением
	 * @see AddressRange#AddressRange(int, int)
	 */
	public AddressRange(int step, int max, int kind) {
		this(max, kind);
		// The delegated constructor reset the range while stepped was still false, so the start
		// offset is applied here.
		setStart(step);
		this.step = step;
		this.stepped = true;
	}
	
	 /**
	 * Создание диапазона для данных, организованных циклично.
	 *
	 * @param max максимальное число
	 * @param kind тип представления числа
	 * @param cyclic режим циклизации
	 * @param period период циклизации
	 * 
	 * @see AddressRange#AddressRange(int, int)
	 */
	public AddressRange(int max, int kind, boolean cyclic, int period) {
		this(max, kind);
		this.cyclic = cyclic;
		// Only isInRange and alignUp read the period. A period of 0 makes alignUp throw
		// ArithmeticException, and isInRange as well when cyclic is set.
		this.period = period;
	}
	
	/**
	 * Установка начальных значений границ отрезка
	 */
	public void resetRange() {
		this.start = stepped ? step : min;
		this.end = max;
	}
	
	/**
	 * @return количество элементов диапазона
	 */
	public int getCount() {
		// Both bounds are inclusive: start 0x10 and end 0x1F give 16. If start is past end, the
		// result is 0 or negative.
		return end - start + 1; 
	}
	
	/**
	 * @return числовое значение типа
	 */
	int getKind() {
		return kind;
	}
	
	/**
	 * @return минимально возможное значение
	 */
	public int getMin() {
		return min;
	}
	
	/**
	 * @return максимально возможное значение
	 */
	public int getMax() {
		return max;
	}

	/**
	 * @return режим циклического счета
	 */
	public boolean isCyclic() {
		return cyclic;
	}
	
	/**
	 * @return период цикла
	 */
	public int getPeriod() {
		return period;
	}
	
	/**
	 * Граница следующего периода после заданного значения
	 * 
	 * @param requestEnd исходное значение
	 * @return начало следующего периода
	 */
	public int alignUp(int requestEnd) {
		// Returns the next multiple of period above the period that holds the value. With period
		// 16, both 37 and 32 give 48.
		return period * (requestEnd / period) + period;
	}
	
	/**
	 * @return {истина}, если задано начальное смещение
	 */
	public boolean isStepped() {
		return stepped;
	}
	
	/**
	 * @return начальное смещение
	 */
	public int getStep() {
		return step;
	}
	
	/**
	 * @return верхняя граница для установленного диапазона
	 */
	public int getEnd() {
		return end;
	}
	
	/**
	 * @return основание системы счисления для типа представления
	 */
	public int getRadix() {
		// Kind 30 means decimal, and every other kind is shown in hex.
		if (kind != 30)
			return 16;
		else
			return 10;
	}
	
	/**
	 * Установка нижней границы с ограничением возможным диапазоном.
	 * 
	 * @param value новая нижняя граница
	 */
	public void setStart(int value) {
		// Clamped to [min, max] only, not to end, so start may exceed end. isInRange reports that
		// case.
		start = (value < min)
				? min
				: (value > max)
					? max
					: value;
	}
	
	/**
	 * @return текущая нижняя граница диапазона
	 */
	public int getStart() {
		return start;
	}
	
	/**
	 * Изменение верхней границы диапазона без
	 * изменения нижней границы.
	 * 
	 * @param newEnd новая верхняя граница
	 */
	public void setEnd(int newEnd) {
		// обрезание по максимуму
		if (newEnd > max)
			newEnd = max;
		else
		// по минимуму
		if (newEnd < min)
			newEnd = min;
		end = newEnd;
	}

	
	/**
	 * @return проверка правильности установки границ диапазона
	 */
	public boolean isInRange() {
		// In cyclic mode only the end is checked and the start is ignored. With period 16, an end
		// of 0x1F passes and 0x20 fails.
		return cyclic
		? (end + 1) % period == 0
		: (start <= end);
	}
	
	/**
	 * Форматирование границы диапазона. Для маркеров после
	 * {@link Marker#OPER_END} выводятся полные границы (min/max).
	 * 
	 * @param type маркер границы
	 * @return текст границы
	 */
	public String format(Marker type) {
		// рабочие границы диапазона
		int start = this.start;
		int end = this.end;
		// Markers after OPER_END, that is TRUE_START and TRUE_END, show the full limits.
		if (type.compareTo(Marker.OPER_END) > 0) {
			start = min;
			end = max;
		}
		return (kind == 30)
				? (type.ordinal() % 2 == 0 ? String.valueOf(start) : String.valueOf(end))
				: (type.ordinal() % 2 == 0
					? HexFormat.toHex(start, "", false)
					: HexFormat.toHex(end, "", false));
	}
	
	/**
	 * Маркеры границ: четные - начало, нечетные - конец.
	 */
	public enum Marker {
		/**
		 * Order matters: format picks start or end by ordinal parity and compares markers with
		 * OPER_END.
		 */
		OPER_START,
		OPER_END,
		TRUE_START,
		TRUE_END
	}
}
