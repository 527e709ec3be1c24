package su.norlarel.wizardprog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;

import com.wizardprog.mobile.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.Set;

import su.norlarel.wizardprog.usb.USBConnectionService;
import su.norlarel.wp.database.DeviceDatabaseHelper;

import unnamed.CheckLevels;
import unnamed.ChipTables;
import unnamed.ChipType;
import unnamed.LockscreenMode;
import unnamed.MemoryType;
import unnamed.ProgrammerManager;
import unnamed.ProgrammerInfo;
import unnamed.SessionFlags;
import unnamed.LicenseStatus;
import unnamed.DatabaseErrorException;
import unnamed.DialogBuilder;
import unnamed.Dialogs;
import unnamed.FavoritesList;
import unnamed.SelectionList;
import unnamed.FileScanner;
import unnamed.RecentFileScanner;
import unnamed.CodedException;
import unnamed.CrashReporter;
import unnamed.StorageManager;
import unnamed.LogManager;
import unnamed.ContextProvider;
import unnamed.ImageBuffers;
import unnamed.ByteReader;
import unnamed.ScreenSize;
import unnamed.AppPrefs;
import unnamed.HexFormat;
import unnamed.SysCounter;
import unnamed.ServiceNotification;
import unnamed.SoundEffects;

/**
 * Process-wide holder of shared objects, exposed through static getters; they stay null until
 * onCreate has run.
 */
public final class WPA9n extends Application {
	/*------------------------- Технические константы -------------------------*/

	private static final String TAG = "WPA9n";

	/*------------------------- Инициализируемые константы -------------------------*/

	private static final ProgrammerManager detector = ProgrammerManager.getInstance();
	private static final ProgrammerManager programmerDevice = ProgrammerManager.getInstance();

	/*------------------------- Инициализируемые переменные -------------------------*/

	public static ImageBuffers activeBuffers = null;
	private Context context;
	private DeviceDatabaseHelper dbHelper;
	private static WeakReference<Context> contextRef;
	private static WeakReference<DeviceDatabaseHelper> dbHelperRef;
	private static StorageManager storage;
	private static LogManager logger;
	private static FileScanner fileScanner;
	private static RecentFileScanner recentFileScanner;
	private static Set<ContextProvider> listeners;
	private static LicenseStatus usbMonitor;
	private static int stateCode;
	private static int phase;
	private static boolean warningShown;

	public static PendingIntent permissionIntent;
	private static Thread.UncaughtExceptionHandler crashHandler;

	/*------------------------- Приём события "Создание" -------------------------*/

	@SuppressLint({"NewApi"})
	@Override
	public void onCreate() {
		super.onCreate();

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				onActivityEvent(activity);
				// Every activity is locked to portrait as soon as it is created.
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			private void onActivityEvent(Activity activity) {
				LockscreenMode.apply(activity);
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				onActivityEvent(activity);
			}

			@Override
			public void onActivityPaused(Activity activity) {
				onActivityEvent(activity);
			}

			@Override
			public void onActivityResumed(Activity activity) {
				onActivityEvent(activity);
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				onActivityEvent(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
				onActivityEvent(activity);
			}

			@Override
			public void onActivityStopped(Activity activity) {
				onActivityEvent(activity);
			}
		});

		context = getApplicationContext();
		contextRef = new WeakReference<>(context);

		if (listeners == null) {
			// Insertion order matters, because dispatchEvent targets the last listener added.
			listeners = new LinkedHashSet<>();
		}

		// Создать обработчик контекстных меток
		HexFormat.init(context);
		ChipType.loadLabels(context);
		MemoryType.loadLabels(context);
		ChipTables.load(context);
		ServiceNotification.init(context);
		// Создать поставщик информации об экране
		ScreenSize.init(context);
		usbMonitor = new LicenseStatus(context);
		// Создать и инициализировать хранилище файлов
		storage = StorageManager.getInstance(context);
		// Создать логгер
		logger = LogManager.getInstance(context);
		logger.setLogDirectory(storage.getWorkDir());

		// State and phase start at 0 each time the process starts.
		stateCode = 0;
		phase = 0;
		// Создать единую карту счетчиков
		SysCounter.init(context);
		// Создать единый список запросов
		SelectionList.init(context, 6);
		// Создать единый список избранного
		FavoritesList.init(context, 4);
		// Создать единую очередь сканирования
		fileScanner = FileScanner.getInstance(3);
		// Создать пул сканера
		recentFileScanner = RecentFileScanner.getInstance(6);

		// Создать словарь настроечных параметров приложения
		AppPrefs.init(context);

		// Создать DeviceDatabaseHelper
		dbHelper = new DeviceDatabaseHelper(this);
		// The strong dbHelper field keeps this weak reference valid while the application lives.
		dbHelperRef = new WeakReference<>(dbHelper);
		// A database failure at startup is rethrown as CodedException 8000, which leaves onCreate.
		try {
			dbHelperRef.get().ensureDatabase();
			dbHelperRef.get().openDatabase();
		} catch (DatabaseErrorException dbError) {
			throw new CodedException(8000, dbError);
		}
		// When the version check reports a reset, the saved request and favorites lists are
		// emptied after the database is open.
		if (dbHelperRef.get().checkAndResetVersion()) {
			// Очистить список запросов
			SelectionList.load().clear();
			// Следом - и список избранного
			FavoritesList.load().clear();
		}

		// Создать и проинициализировать обработчик обратной связи
		SoundEffects.init(context);

		// Получить механизм обработки событий
		// The intent names this package, and stays mutable so that the system can add the device
		// and the grant to it.
		permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION").setPackage(getPackageName()),
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
		// The action must match the one in permissionIntent so that permission replies reach
		// usbPermissionReceiver; from Android 13 other apps cannot send to it.
		IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(usbPermissionReceiver, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(usbPermissionReceiver, filter);
		}

		Intent initIntent = new Intent(context, USBConnectionService.class);
		initIntent.setAction("su.norlarel.wizardprog.USB_INITIAL_RUN");
		// From Android 8 (API 26) a service started from here must be a foreground service, which
		// must then call startForeground promptly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(initIntent);
		} else {
			startService(initIntent);
		}
	}

	/*------------------------- Приём события "Разрушение" -------------------------*/

	@Override
	public void onTerminate() {

		// Android calls onTerminate only in emulated process environments, never on a production
		// device.
		unregisterReceiver(usbPermissionReceiver);

		usbMonitor.stop();

		// Завершить работу обработчика обратной связи
		SoundEffects.release();

		// Закрыть соединение с БД
		dbHelperRef.get().close();
		// After this, getDbHelper returns null.
		dbHelperRef.clear();

		if (logger != null) logger.stop();

		super.onTerminate();

	}

	/*------------------------- Публичные методы -------------------------*/

	public static DeviceDatabaseHelper getDbHelper() {
		return dbHelperRef.get();
	}

	public static Context getContext() {
		return contextRef.get();
	}

	public static LogManager getLogger() {
		return logger;
	}

	public static StorageManager getStorage() {
		return storage;
	}

	public static FileScanner getFileScanner() {
		return fileScanner;
	}

	public static RecentFileScanner getRecentFileScanner() {
		return recentFileScanner;
	}

	/* -----------------------------------------------------------------------------
 	 	Метод:			getStateCode() -> int
 	 	Описание:		возвращает код текущего состояния
	 	Параметры:		-
	 	Возвращает:		текущий код состояния
	----------------------------------------------------------------------------*/

	public static int getStateCode() {
		return stateCode;
	}

	/* -----------------------------------------------------------------------------
 	 	Метод:			setStateCode(int) -> void
 	 	Описание:		устанавливает код текущего состояния
	 	Параметры:		c - код устанавливаемого состояния
	 	Возвращает:		-
	----------------------------------------------------------------------------*/

	public static void setStateCode(int c) {
		stateCode = c;
	}

	/* -----------------------------------------------------------------------------
 	 	Метод:			getPhase() -> int
 	 	Описание:		возвращает код текущей фазы
	 	Параметры:		-
	 	Возвращает:		текущий код фазы
	----------------------------------------------------------------------------*/

	public static int getPhase() {
		return phase;
	}

	/* -----------------------------------------------------------------------------
 	 	Метод:			setPhase(int) -> void
 	 	Описание:		устанавливает код текущей фазы
	 	Параметры:		ph - код устанавливаемой фазы
	 	Возвращает:		-
	----------------------------------------------------------------------------*/

	public static void setPhase(int ph) {
		phase = ph;
	}

	public static LicenseStatus getUsbMonitor() {
		return usbMonitor;
	}

	/**
	 * ByteReader is initialised with caller before its bank count selects the activity class; the
	 * caller is recorded in the request list before the start.
	 */
	public static void launchActivity(Context context, int caller) {
		Intent intent = new Intent();
		ByteReader.init(caller, context);
		intent.setClass(context.getApplicationContext(), CheckLevels.SelectionMode.fromCode(ByteReader.getBankCount()).getActivityClass());
		// В список запросов добавить запрос
		SelectionList.load().addItem(caller);
		context.startActivity(intent);
	}

	public static void setActiveBuffers(ImageBuffers buffers) {
		activeBuffers = buffers;
	}
	// ----------------------------------------- остальное ---------------------------------------------

	public final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {

		// Switches to demo mode: closes the programmer, shows the demo status and the error, then
		// reports code to the current listener.
		private void reportError(final String message, final int code, final Object eobj) {
			SessionFlags.setDemoMode(true);
			programmerDevice.close();
			ServiceNotification.SERVICE_STATUS_HOLDER.update(ServiceNotification.DEMO_MODE.withText("").build());
			ServiceNotification.SERVICE_ERROR.withText(message).show();
			dispatchEvent(code, eobj);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.android.example.USB_PERMISSION".equals(action)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// If permission is granted but the device extra is null, only event 90 is
					// sent.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						dispatchEvent(90, true);
						if (device != null) {
							if (detector.isProgrammerAttached()) {
								// Сменить индикацию на "Устройство подключено"
								dispatchEvent(100, true);
								// Програматор корректный - запустить сеанс
								if (!programmerDevice.isState(ProgrammerManager.State.OPENED)) {
									try {
										programmerDevice.open();
										dispatchEvent(40, true);
										// Посмотреть статус прошивки
										// ----------------------------------------------------------------------
										String status = getString(R.string.ntf_status_operational);
										boolean res = true;
										// Older firmware sends event 50 with -1 and newer sends it
										// with 1. Both leave the session suspended and not
										// operational. An unknown result throws, and the catch
										// below reports it as code 70.
										switch (programmerDevice.checkFirmware()) {
											// Прошивка контроллера старее ожидаемой
											case WP_OLDER:
												res = false;
												dispatchEvent(50, -1);
												break;
											// Прошивка контроллера новее ожидаемой
											case WP_NEWER:
												res = false;
												dispatchEvent(50, 1);
												break;
											case WP_OK:
												break;
											default:
												// Error: Unknown firmware version report
												throw new IllegalArgumentException(getString(R.string.ntf_usb_prog_specs_error));
										}
										if (!res) {
											status = getString(R.string.ntf_status_suspended);
										}
										dispatchEvent(60, programmerDevice.getProgrammerInfo().toString());
										ServiceNotification.SERVICE_STATUS_HOLDER.update(ServiceNotification.CONNECTED.withText(status).build());
										SessionFlags.setOperational(res);
									} catch (IllegalArgumentException iae) {
										// An exception with a message shows that message and sends
										// code 70. Without a message it shows the session error
										// and sends 40 with false.
										reportError(iae.getMessage() != null ? iae.getMessage() : getString(R.string.ntf_usb_session_error),
												iae.getMessage() != null ? 70 : 40, false);
									}
								}
							} else {
								// A device that is not recognised as a programmer sends event 20
								// with false, which brings up the wrong-device dialog.
								reportError(getString(R.string.ntf_usb_not_prog_error), 20, false);
							}
						}
					} else {
						reportError(getString(R.string.ntf_usb_permission_denied), 90, false);
					}
				}
			}
		}
	};

	/* -----------------------------------------------------------------------------
 	 	Метод:			dispatchEvent(int, Object) -> void
 	 	Описание:		передаёт последнему подключенному обработчику событий информацию
 	 					 о том, что произошло некое событие, и о его параметрах
	 	Параметры:		eCode - код события
	 					eObj - параметры события (NULL если параметров нет)
	 	Возвращает:		-
	 	С чем работает: listeners
	----------------------------------------------------------------------------*/

	public static void dispatchEvent(int eCode, Object eObj) {
		// Only the most recently added listener's context gets the event, since LinkedHashSet
		// iterates in insertion order. With no listeners the event is dropped, including its
		// logging.
		if (!listeners.isEmpty()) {
			showUsbDialog(listeners.toArray(new ContextProvider[listeners.size()])[listeners.size() - 1].getContext(), eCode, eObj);
		}
	}

	/* -----------------------------------------------------------------------------
 	 	Метод:			addListener(ContextProvider) -> void
 	 	Описание:		в коллекцию слушателей событий добавляет еще один объект-слушатель
	 	Параметры:		eHandler - объект-слушатель
	 	Возвращает:		-
	 	С чем работает: listeners
	----------------------------------------------------------------------------*/

	public static void addListener(ContextProvider eHandler) {
		// Adding a listener already present changes nothing and does not move it to the end.
		listeners.add(eHandler);
	}

	/* -----------------------------------------------------------------------------
 	 	Метод:			removeListener(ContextProvider) -> void
 	 	Описание:		из коллекции слушателей событий удаляет указанный объект-слушатель
	 	Параметры:		eHandler - объект-слушатель
	 	Возвращает:		-
	 	С чем работает: listeners
	----------------------------------------------------------------------------*/

	public static void removeListener(ContextProvider eHandler) {
		if (!listeners.isEmpty())
			listeners.remove(eHandler);
	}

	/* -----------------------------------------------------------------------------
 	 	Метод:			showUsbDialog(Context, int, Object) -> boolean
 	 	Описание:		вывод диалоговых окон, оповещающих об изменении состояния
 	 					 режима работы и об ошибках USB; также - журналирование событий
	 	Параметры:		context - контекст для вывода диалога
	 					eCode - код события
	 					eObj - параметры события (NULL если параметров нет)
	 	Возвращает:		true - если выведен диалог, false - нет
	 	С чем работает: logger, programmerDevice
	----------------------------------------------------------------------------*/

	public static boolean showUsbDialog(Context context, int eCode, Object eObj) {

		// Defaults apply unless a case overrides them; expand alone decides whether a dialog is
		// shown.
		int resId = R.string.dlg_usb_common_error;
		boolean expand = false;
		int adviceCode = 0;

		int formatPatternId = R.string.dlg_usb_message_tpl;
		int titleId = R.string.dlg_demo_title;

		// Закрыть ранее показанное предупреждение
		if (warningShown) {
			DialogBuilder.dismissKeyed("WarningDemo");
			warningShown = false;
		}

		switch (eCode) {
			case 10:        // Ошибка USB-менеджера
				if (logger.isEnabled())
					logger.logDemo(R.string.log_usb_error);
				resId = R.string.dlg_usb_manager_error;
				expand = true;
				break;
			case 20:        // Программатор обнаружен либо не обнаружен
				// Codes 20, 40, 90 and 100 expect eObj to be a Boolean; 60 expects a String, and
				// 50 expects an Integer.
				if (!((Boolean) eObj)) {
					if (logger.isEnabled())
						logger.logDemo(HexFormat.joinLabels(R.string.log_label_programmer, R.string.log_usb_error_prog_absent));
					resId = R.string.dlg_usb_device_wrong;
					expand = true;
				} else {
					if (logger.isEnabled())
						logger.logUsb(HexFormat.joinLabels(R.string.log_label_programmer, R.string.log_usb_prog_detected));
				}
				break;
			case 30:        // Сеанс работы с програматором закрыт
				if (logger.isEnabled())
					logger.logUsb(HexFormat.joinLabels(R.string.log_label_programmer, R.string.log_prog_closed));
				break;
			case 40:        // Открытие сеанса работы с програматором
				if (!(Boolean) eObj) {
					if (logger.isEnabled())
						logger.logDemo(HexFormat.joinLabels(R.string.log_label_programmer, R.string.log_prog_error_open));
					resId = R.string.dlg_usb_session_error;
					expand = true;
				} else {
					if (logger.isEnabled())
						logger.logUsb(HexFormat.joinLabels(R.string.log_label_programmer, R.string.log_prog_opened));
				}
				break;
			case 60:        // Сняты характеристики программатора
				String specs = (String) eObj;
				if (logger.isEnabled())
					logger.logFormatted(HexFormat.joinLabels(R.string.log_label_programmer, R.string.logf_prog_specs), specs);
				break;
			case 70:        // Возникла ошибка во время работы с программатором
				if (logger.isEnabled())
					logger.logDemo(HexFormat.joinLabels(R.string.log_label_programmer, R.string.log_prog_error_specs));
				// Code 70 keeps the common error text as its message.
				expand = true;
				break;
			case 80:        // Перезапуск сервиса
				if (logger.isEnabled())
					logger.logUsb(R.string.log_usb_service_started);
				break;
			case 90:        // Получен ответ на запрос прав доступа к программатору
				boolean result = (Boolean) eObj;
				if (!result) {
					if (logger.isEnabled())
						logger.logDemo(R.string.log_usb_error_permission_denied);
					resId = R.string.dlg_usb_permission_denied;
					expand = true;
				} else {
					if (logger.isEnabled())
						logger.logUsb(R.string.log_usb_permission_granted);
				}
				break;
			case 100:        // Программатор подключен либо отключен
				boolean isConnected = (Boolean) eObj;
				if (isConnected) {
					if (logger.isEnabled())
						logger.logUsb(HexFormat.joinLabels(R.string.log_label_programmer, R.string.log_prog_connected));
				} else {
					if (logger.isEnabled())
						logger.logUsb(HexFormat.joinLabels(R.string.log_label_programmer, R.string.log_prog_disconnected));
					// No dialog appears here; the flag makes the next event dismiss the
					// "WarningDemo" dialog.
					warningShown = true;
				}
				break;
			case 50:        // Предупреждение о старой/новой прошивке переферийного контроллера
				formatPatternId = R.string.dlg_w_new_ver_message_tpl;
				// With -1 the old-firmware template is used, and any other value picks the
				// new-firmware one.
				adviceCode = (int) eObj;
				if (logger.isEnabled())
					logger.logDemo(HexFormat.joinLabels(R.string.log_label_programmer, R.string.log_prog_error_fw_mismatch));
				titleId = R.string.dlg_w_bad_ver_title;
				if (adviceCode == -1) {
					formatPatternId = R.string.dlg_w_old_ver_message_tpl;
				}
				resId = R.string.dlg_w_bad_ver;
				expand = true;
				break;
			// Unlisted codes, such as 80's neighbours, only log whether USB is active and show no
			// dialog.
			default:
				if (logger.isEnabled()) {
					logger.logUsb(SessionFlags.isEnabled() ? context.getString(R.string.log_usb_active) : context.getString(R.string.log_usb_inactive));
				}
		}

		if (expand) {
			Dialogs.showDemo(context,
					context.getString(titleId),
					// Форматирование используемой строки шаблона
					context.getString(
							// идентификатор строки шаблона
							formatPatternId,
							// сообщение отрабатываемого события
							adviceCode == 0 ? context.getString(resId) :
									context.getString(
											// идентификатор сообщения для включения в строку шаблона
											resId,
											programmerDevice.getProgrammerInfo().getFirmwareString(),
											ProgrammerInfo.VERSION_RANGE
									)
					)
			);
		}

		return expand;
	}

	public static void installCrashHandler() {
		// Needs onCreate to have run, since it reads contextRef and storage. crashHandler is
		// rebuilt on every call, but the default handler is replaced only when it is not already a
		// CrashReporter.
		crashHandler = new CrashReporter(contextRef.get(), getStorage().getDataDir().getAbsolutePath(), null);
		// Наш обработчик ещё не установлен?
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter)) {
			// Устанавливаем свой перехватчик неперехваченных исключений
			// как обработчик по умолчанию
			Thread.setDefaultUncaughtExceptionHandler(crashHandler);
		}
	}

	/**
	 * Does nothing until installCrashHandler has run.
	 */
	public static void handleCrash(Throwable e) {
		if (crashHandler != null) {
			((CrashReporter) crashHandler).logException(e);
		}
	}
}
