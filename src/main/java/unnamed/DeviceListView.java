package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import su.norlarel.wizardprog.WPA9n;
import su.norlarel.wp.database.DeviceDatabaseHelper;

/**
 * Основное окошко со списком поставщиков и устройств.
 */
public class DeviceListView extends RelativeLayout {
    /**
     * Тэг для протоколирования.
     */
    private static final String TAG = "im";

    /**
     * Информация по поставщику.
     */
    private LinearLayout vendorInfo;

    /**
     * Наименование поставщика.
     */
    private TextView vendorNameView;

    /**
     * Число вендоров в окошке.
     */
    private TextView vendorCountView;

    /**
     * Число устройств в окошке.
     */
    private TextView deviceCountView;

    /**
     * Гридик, в котором лежат вендоры.
     */
    private GridLayout vendorCountGrid;

    /**
     * <code>true</code>, если отображается список поставщиков.
     */
    private boolean hasSelection;

    /**
     * Активен ли фильтр поиска. Чтобы в шаблон подставлять текст фильтра,
     * а также для выхода в <code>onBackPressed()</code>.
     */
    private boolean filtering;

    /**
     * Содержимое фильтра.
     */
    private String filterText;

    /**
     * Фильтр поиска.
     */
    private TextView filterView;

    /**
     * ListView.
     */
    private ListView listView;

    /**
     * Описание текущей выборки.
     */
    private TextView selectionView;

    /**
     * Режим выборки устройств.
     */
    private int mode;

    /**
     * Курсор, выбранный последним, закрывается при выходе.
     */
    private Cursor currentCursor;

    /**
     * Подпись строки фильтра.
     */
    private String selectionLabel;

    /**
     * Подсказка, которой обрамляется текст фильтра.
     */
    private String selectionHint;

    /**
     * Адаптер отфильтрованного списка поставщиков.
     */
    private CursorListAdapter vendorAdapter;

    /**
     * Адаптер списка устройств выбранного поставщика.
     */
    private CursorListAdapter deviceAdapter;

    /**
     * Исходный адаптер списка.
     */
    private CursorListAdapter initialAdapter;

    /**
     * Контекст приложения.
     */
    private Context context;

    /**
     * Позиция списка в момент открытия устройства.
     */
    private int scrollPosition;

    /**
     * Флаг необходимости реального скролла.
     */
    private boolean pendingScroll;

    /**
     * Ссылка на базу данных.
     */
    private DeviceDatabaseHelper databaseHelper;

    /**
     * Курсор с отфильтрованной выборкой поставщиков.
     */
    private Cursor rootCursor;

    /**
     * Наблюдатель для исходного адаптера.
     */
    private AdapterObserver baseObserver;

    /**
     * Наблюдатель для адаптера отфильтрованных поставщиков.
     */
    private AdapterObserver vendorObserver;

    /**
     * Наблюдатель для адаптера устройств.
     */
    private AdapterObserver deviceObserver;

    /**
     * Создаёт новый список устройств.
     *
     * @param ctx контекст приложения.
     * @param deviceMode режим выборки.
     * @param initialDeviceAdapter исходный адаптер.
     */
    public DeviceListView(final Context ctx, final int deviceMode, final CursorListAdapter initialDeviceAdapter) {
        // The view starts on the initial adapter. The device adapter is created only when a vendor
        // is tapped.
        super(ctx);

        context = ctx;
        mode = deviceMode;
        initialAdapter = initialDeviceAdapter;
        deviceAdapter = null;

        /*
        ***************************************

        Инициализируем лейаут.

        ***************************************
        */

        initLayout(context, null);
    }

    /**
     * Устанавливает разметку для списка.
     *
     * @param ctx контекст приложения.
     * @param attrs атрибуты.
     */
    private void initLayout(final Context ctx, final AttributeSet attrs) {
        final LayoutInflater layoutInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflation cannot continue without the layout service, so it fails with code 9100.
        if (null == layoutInflater)
            throw new CodedException(9100);

        layoutInflater.inflate(
            R.layout.wl00_main_list,
            this,
            true
        );

        // The constructor always passes null attributes, so the view fills its parent in both
        // directions.
        this.setLayoutParams(
            attrs != null
                ? new RelativeLayout.LayoutParams(ctx, attrs)
                : new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        );

        /*
        ***************************************

        Настраиваем первую информационную строку и ListView.

        ***************************************
        */

        vendorInfo = (LinearLayout)findViewById(R.id.v00_info_vendor);
        vendorNameView = (TextView)findViewById(R.id.v00_txt_vendor_name);

        selectionView = (TextView)findViewById(R.id.v00_txt_selection);
        vendorCountView = (TextView)findViewById(R.id.v00_txt_vendors_cnt);
        deviceCountView = (TextView)findViewById(R.id.v00_txt_devices_cnt);
        vendorCountGrid = (GridLayout)findViewById(R.id.v00_grl_vendors_cnt);

        /*
        ***************************************

        Теперь настроим строку фильтра.

        ***************************************
        */

        selectionView = (TextView)findViewById(R.id.v00_txt_selection);
        filterView = (TextView)findViewById(R.id.v00_txt_filtered);
        selectionHint = ctx.getString(R.string.a00_list_selection_hint);
        // The label always ends with ">", which matches the marker shown when no filter is active.
        selectionLabel = ctx.getString(R.string.a00_list_selection_label) + ">";

        listView = (ListView)findViewById(R.id.v00_lst_database_view);
        listView.setAdapter(initialAdapter);

        /*
        ***************************************

        Для полного списка запоминаем общее число строк
        и устройств, если они ещё не заданы.

        ***************************************
        */

        if (CheckLevels.SelectionMode.fromCode(mode).equals(CheckLevels.SelectionMode.ALL)) {
            // Zero means the total is unset. Only the first full-selection list records the
            // totals, and later lists leave them alone.
            if (WPA9n.getStateCode() == 0)
                WPA9n.setStateCode(initialAdapter.getCount());

            if (WPA9n.getPhase() == 0)
                WPA9n.setPhase(initialAdapter.getRowCount());
        }

        databaseHelper = WPA9n.getDbHelper();

        /*
        ***************************************

        Теперь зацепимся на клики.

        ***************************************
        */

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final CursorListAdapter arrayAdapter = (CursorListAdapter)parent.getAdapter();

                // The clicked item is read as a cursor on the tapped row. The reference is
                // replaced below when a vendor is opened.
                currentCursor = (Cursor)arrayAdapter.getItem(position);

                final int columnOfRowId = currentCursor.getColumnIndex("_id");

                /*
                ***************************************

                Для поставщика открываем список его устройств,
                для устройства — его описание.

                ***************************************
                */

                if (arrayAdapter.getViewType() == 0) {
                    final int columnOfVendorName = currentCursor.getColumnIndex("yy");
                    final int columnTgvalue = currentCursor.getInt(columnOfRowId);
                    final String columnVname = currentCursor.getString(columnOfVendorName);

                    final String filter;

                    if (filtering) {
                        currentCursor = databaseHelper.searchDevices(filterText, columnTgvalue, mode);
                        // The filter text is shown with the hint on both sides, the same way
                        // applyFilter() shows it.
                        filter = selectionHint + filterText + selectionHint;
                    } else {
                        currentCursor = databaseHelper.queryDevicesByGroup(columnTgvalue, mode);
                        filter = getFullSelectionPattern();
                    }

                    // In filter mode Back keeps the last vendor's device adapter; its cursor is
                    // closed here before a new one takes its place.
                    if (deviceAdapter != null)
                        deviceAdapter.closeCursor();
                    deviceAdapter = new DeviceListAdapter(context, currentCursor);
                    deviceObserver = new AdapterObserver(deviceAdapter);
                    deviceAdapter.registerDataSetObserver(deviceObserver);
                    // The position is saved before the adapter is swapped, so going back can
                    // restore where the vendor list was.
                    scrollPosition = listView.getFirstVisiblePosition();
                    pendingScroll = true;
                    listView.setAdapter(deviceAdapter);
                    deviceAdapter.notifyDataSetChanged();

                    // False marks that devices, not vendors, are on screen. onBackPressed() and
                    // the header depend on this.
                    hasSelection = false;

                    updateHeader(hasSelection, filtering, columnVname, filter);
                } else {
                    WPA9n.launchActivity(context, currentCursor.getInt(columnOfRowId));
                }
            }
        });

        /*
        ***************************************

        Долгое нажатие на поставщике показывает
        информацию о нём.

        ***************************************
        */

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                view.setHapticFeedbackEnabled(true);
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                final CursorListAdapter arrayAdapter = (CursorListAdapter)parent.getAdapter();
                final Cursor cursor = (Cursor)arrayAdapter.getItem(position);

                if (arrayAdapter.getViewType() == 0) {
                    final String vendorName = cursor.getString(cursor.getColumnIndex("yy"));
                    final String fullName = cursor.getString(cursor.getColumnIndex("zz"));
                    // The "wtf" value is the same image code VendorListAdapter uses for the logo.
                    final int led = cursor.getInt(cursor.getColumnIndex("wtf"));

                    Dialogs.showManufacturerInfo(context, vendorName, fullName, led);
                    return true;
                }

                // False for device rows, so a long press there is not consumed.
                return false;
            }
        });

        final TextView emptyView = (TextView)findViewById(R.id.v00_txt_empty_selection);
        listView.setEmptyView(emptyView);

        /*
        ***************************************

        Мы установили базовый адаптер. Чистим фильтр,
        выставляем хинты на строки выбора.

        ***************************************
        */

        filterText = "";
        // Initial state: no filter, vendor list on screen, and the header showing the full
        // selection.
        filterView.setText(">");
        hasSelection = true;
        filtering = false;
        updateHeader(true, false, "", getFullSelectionPattern());

        baseObserver = new AdapterObserver(initialAdapter);
        initialAdapter.registerDataSetObserver(baseObserver);

        scrollPosition = 0;
        pendingScroll = false;
        // Triggers the observer once so that the counters are filled before any data change.
        initialAdapter.notifyDataSetChanged();
    }

    /**
     * Возвращает список в исходное состояние.
     */
    public void reset() {
        // The adapter is restored before restoreScroll(), so the saved position applies to the
        // initial list.
        listView.setAdapter(initialAdapter);
        initialAdapter.notifyDataSetChanged();
        restoreScroll();

        hasSelection = true;
        filtering = false;
        updateHeader(true, false, "", getFullSelectionPattern());

        if (rootCursor != null)
            rootCursor.close();

        /*
        ***************************************

        Отвязываем адаптеры, если они уже были.

        ***************************************
        */

        if (vendorAdapter != null) {
            // The observer is dropped and the field cleared, so the next applyFilter() builds a
            // fresh vendor adapter.
            vendorAdapter.unregisterDataSetObserver(vendorObserver);
            vendorAdapter = null;
        }

        if (deviceAdapter != null) {
            deviceAdapter.unregisterDataSetObserver(deviceObserver);
            deviceAdapter.closeCursor();
            deviceAdapter = null;
        }

        filterText = "";
    }

    /**
     * Применяет фильтр поиска после сворачивания списка устройств.
     */
    public void reapplyFilter() {
        applyFilter(filterText);
        restoreScroll();
    }

    /**
     * Настраиваем список для работы с поиском.
     */
    public void applyFilter(final String filter) {
        filterText = filter;

        // Each call runs a new vendor query for the current filter and mode.
        rootCursor = databaseHelper.queryVendorSummary(filter, mode);

        if (vendorAdapter != null)
            vendorAdapter.changeCursor(rootCursor);
        else {
            vendorAdapter = new VendorListAdapter(context, rootCursor);
            vendorObserver = new AdapterObserver(vendorAdapter);
            vendorAdapter.registerDataSetObserver(vendorObserver);
        }

        // Entering filter mode sets the flag and lights the LED on every vendor row.
        vendorAdapter.setOnline(filtering = true);
        listView.setAdapter(vendorAdapter);
        vendorAdapter.notifyDataSetChanged();

        hasSelection = true;

        updateHeader(hasSelection, filtering, "", selectionHint + filterText + selectionHint);
    }

    /**
     * Обрабатывает нажатие кнопки <code>Back</code>.
     *
     * @return <code>true</code>, если список уже был в исходном
     * состоянии без фильтра.
     * @see #reset()
     */
    public boolean onBackPressed() {
        // reset records whether a device list was on screen before this press.
        boolean lastShot = false;
        final boolean reset = !hasSelection;

        /*
        ***************************************

        При активном фильтре из списка устройств возвращаемся
        к отфильтрованным поставщикам, из списка поставщиков —
        к исходному списку.

        ***************************************
        */

        if (filtering) {
            // In filter mode, leaving the vendor list clears the filter, and leaving a device list
            // returns to the filtered vendors.
            if (hasSelection)
                reset();
            else
                reapplyFilter();
            lastShot = true;
        } else
            reset();

        // In filter mode this always returns false. Otherwise it returns true only if the vendor
        // list was already on screen. For example, pressing Back from a device list gives false,
        // and pressing it again gives true.
        return !(lastShot || reset || !hasSelection);
    }

    /**
     * Обновляет заголовок списка.
     *
     * @param isVendorsList список вендоров или конкретных микроконтроллеров.
     * @param inFilterMode флаг активности фильтра.
     * @param vendorName имя поставщика.
     * @param be описание выборки.
     */
    private void updateHeader(final boolean isVendorsList, final boolean inFilterMode, final String vendorName, final String be) {
        // The vendor row appears only over a device list, and the vendor counter grid only over a
        // vendor list.
        vendorInfo.setVisibility(isVendorsList ? GONE : VISIBLE);
        vendorCountGrid.setVisibility(isVendorsList ? VISIBLE : GONE);
        vendorNameView.setText(vendorName);
        // The label appears only while filtering; otherwise only ">" is shown.
        filterView.setText(inFilterMode ? selectionLabel : ">");
        selectionView.setText(be);
    }

    /**
     * Возвращает шаблон описания полной выборки.
     *
     * @return шаблон описания выборки.
     * @see CheckLevels.SelectionMode#getLabel()
     */
    private String getFullSelectionPattern() {
        // The string resource takes the mode label first and the hint second.
        return context.getString(
            R.string.a00_list_selection_all,
            CheckLevels.SelectionMode.fromCode(mode).getLabel(),
            selectionHint
        );
    }

    /**
     * Возвращает <code>ListView</code>, находящийся на форме.
     *
     * @return список.
     */
    public View getListView() {
        return listView;
    }

    /**
     * Восстанавливает положение скроллбара на текущий момент.
     */
    private void restoreScroll() {
        if (pendingScroll) {
            // A saved position of 0 stays 0, and any other position moves one row further. For
            // example, a saved 5 selects row 6.
            listView.setSelection(
                scrollPosition == 0
                    ? 0
                    : scrollPosition + 1
            );

            // The scroll is restored only once per opened vendor.
            pendingScroll = false;
            scrollPosition = 0;
        }
    }

    /**
     * Закрывает все открытые курсоры.
     */
    public void close() {
        if (currentCursor != null)
            currentCursor.close();

        if (deviceAdapter != null)
            deviceAdapter.closeCursor();

        if (vendorAdapter != null)
            vendorAdapter.closeCursor();
    }

    /**
     * Реализация <code>DataSetObserver</code>.
     */
    class AdapterObserver extends DataSetObserver {
        /**
         * Адаптер.
         */
        private CursorListAdapter adapter;

        /**
         * Создаёт новый <code>AdapterObserver</code>.
         *
         * @param adapter адаптер, по которому надо смотреть.
         */
        AdapterObserver(final CursorListAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Runs on every data change of the watched adapter and refreshes the header counters from
         * it.
         */
        @Override
        public void onChanged() {
            super.onChanged();

            /*
            ***************************************

            Число вендоров обновляем только для списка вендоров.

            ***************************************
            */

            if (adapter.getViewType() == 0)
                vendorCountView.setText(String.valueOf(adapter.getCount()));

            // For vendors this is the sum of the "cnt" column; for devices it is the number of
            // rows.
            deviceCountView.setText(String.valueOf(adapter.getRowCount()));
        }
    }
}
