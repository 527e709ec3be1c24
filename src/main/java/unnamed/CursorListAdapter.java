package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.widget.CursorAdapter;

/**
 * Базовый адаптер списка, работающий с курсором базы данных.
 */
public abstract class CursorListAdapter extends CursorAdapter {
    /**
     * Ссылка на курсор.
     */
    private Cursor cursor;

    /**
     * Контекст.
     */
    protected Context context;

    /**
     * Имя пакета, получаемое из контекста.
     */
    String packageName;

    /**
     * Инфлейтор для установки необходимых макетов.
     */
    protected LayoutInflater inflater;

    /**
     * Обычный шрифт.
     */
    FontSpan regularTypeface;

    /**
     * Полужирный шрифт.
     */
    FontSpan boldTypeface;

    /**
     * Ссылка на ресурсы приложения.
     */
    protected Resources resources;

    /**
     * Признак, задаваемый через {@link #setOnline(boolean)}. По умолчанию сброшен.
     */
    boolean online;

    /**
     * Создаёт новый <code>CursorListAdapter</code>.
     *
     * @param ctx контекст приложения.
     * @param c курсор выборки по списку.
     */
    CursorListAdapter(final Context ctx, final Cursor c) {
        super(ctx, c, 0);
        // Kept separately so closeCursor() closes exactly the cursor passed here. After a cursor
        // change, this may not be the cursor the adapter shows.
        cursor = c;
        context = ctx;
        packageName = context.getPackageName();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both font files are loaded again for every adapter instance.
        regularTypeface = new FontSpan(context, "wp.ttf");
        boldTypeface = new FontSpan(context, "wpb.ttf");
        resources = ctx.getResources();
        // Rows start with the LED off until setOnline(true).
        online = false;
    }

    /**
     * Задаёт признак <code>online</code>.
     *
     * @param on новое значение признака.
     */
    public void setOnline(final boolean on) { online = on; }

    /**
     * Закрывает курсор, переданный адаптеру. Не нужно
     * использовать курсор после вызова.
     */
    public void closeCursor() {
        // Closes only the constructor's cursor. The adapter must not be bound to a list after this
        // call.
        cursor.close();
    }

    /**
     * Возвращает тип отображаемых в коллекции объектов.
     */
    public abstract int getViewType();

    /**
     * Возвращает число строк, содержащихся в коллекции.
     *
     * @return размер списка устройств или размер коллекции вендоров,
     * в зависимости от типа адаптера.
     */
    public abstract int getRowCount();
}
