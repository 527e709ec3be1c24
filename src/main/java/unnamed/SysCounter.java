package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import com.wizardprog.mobile.R;

import su.norlarel.wizardprog.WPA9n;

public class SysCounter {
	// тег для лога
	private static final String TAG = "md";
	
	// текстовые шаблоны
	private static String disabledLabel = null;
	private static String enabledLabel = null;
	private static String statusFormat = null;
	private static String resetLabel = null;
	
	// единственный экземпляр
	private static SysCounter instance = null;
	// счетчики циклов
	private int primaryCount;
	private int secondaryCount;
	private int totalCount;
	// флаг включения/отключения отсчета
	private boolean counterEnabled;
	
	/**
	 * private constructor to create object only via instance method
	 */
	private SysCounter(Context ctx) {
		// загрузка строковых констант
		disabledLabel = ctx.getString(R.string.label_disabled);
		enabledLabel = ctx.getString(R.string.label_enabled);
		statusFormat = ctx.getString(R.string.log_sys_counter_status);
		resetLabel = ctx.getString(R.string.label_reset);
	}
	
	// инициализация счетчика состоянием из настроек
	public static void init(Context context) {
		// This must run before every other method, since they all dereference instance and would
		// throw NullPointerException first. A repeated call keeps the counts and the first
		// context's labels. It only rereads "dev_counter", which defaults to off.
		if (instance == null)
			instance = new SysCounter(context);
		instance.counterEnabled = PreferenceManager.getDefaultSharedPreferences(context)
			.getBoolean("dev_counter", false);
	}
	
	/**
	 * Установка статуса отсчета и уведомление в системном логе.
	 * 
	 * @param active состояние отсчета - вкл/выкл
	 */
	public static void setEnabled(boolean active) {
		instance.counterEnabled = active;
		// Logs on every call, even when the state does not change.
		WPA9n.getLogger().logSystem(
			String.format(
				statusFormat,
				instance.counterEnabled
					? enabledLabel
					: disabledLabel
			));
	}
	
	/**
	 * Сброс показаний счетчиков с системным сообщением в логе
	 */
	public static void resetCounters() {
		// Resets the counts even while counting is off.
		instance.primaryCount = 0;
		instance.secondaryCount = 0;
		instance.totalCount = 0;
		
		WPA9n.getLogger().logSystem(
			String.format(
				statusFormat,
				resetLabel
				));
	}
	
	/**
	 * @return текущее значение основного счетчика
	 */
	public static int getPrimaryCount() {
		return instance.primaryCount;
	}
	
	/**
	 * Увеличение основного счетчика (только при включенном отсчете)
	 */
	public static void incrementPrimary() {
		// Increments are dropped while disabled. totalCount equals primary plus secondary since
		// the last reset. Every count wraps to a negative value after Integer.MAX_VALUE.
		if (instance.counterEnabled) {
			instance.primaryCount++;
			instance.totalCount++;
		}
	}
	
	/**
	 * @return текущее значение дополнительного счетчика
	 */
	public static int getSecondaryCount() {
		return instance.secondaryCount;
	}
	
	/**
	 * Увеличение дополнительного счетчика (только при включенном отсчете)
	 */
	public static void incrementSecondary() {
		if (instance.counterEnabled) {
			instance.secondaryCount++;
			instance.totalCount++;
		}
	}
	
	/**
	 * @return суммарное значение по обоим счетчикам
	 */
	public static int getTotalCount() {
		return instance.totalCount;
	}
}
