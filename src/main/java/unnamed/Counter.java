package unnamed;

/**
 * Простой счетчик с возможностью увеличения и сброса
 * @see SysCounter
 */
public class Counter {
	// тег для лога
	private static final String TAG = "mg";
	
	// сам счетчик
	private int count = 0;
	
	/**
	 * Увеличение счетчика на единицу
	 */
	public void increment() {
		// There is no upper bound, so past Integer.MAX_VALUE the count wraps negative.
		count++;
	}
	
	/**
	 * Сброс счетчика
	 */
	public void reset() {
		count = 0;
	}
	
	/**
	 * @return значение счетчика
	 */
	public int getCount() {
		return count;
	}
}
