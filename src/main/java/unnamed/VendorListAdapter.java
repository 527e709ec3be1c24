/*
 * Shows one row per vendor from a cursor with columns "yy", "zz", "cnt" and "wtf". These supply
 * the short name, full name, device count, and a code that picks a drawable named "smd" plus that
 * code. newView inflates the item layout and caches widgets and column indexes in a
 * VendorViewHolder tag, and bindView fills each row from them. The indicator image follows the
 * online flag set through setOnline. getRowCount walks the whole cursor summing "cnt", so it
 * reports devices across all vendors rather than the number of rows.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wizardprog.mobile.R;

/**
 * Адаптер списка поставщиков.
 */
public final class VendorListAdapter extends CursorListAdapter {
    /**
     * Включённый индикатор.
     */
    private Drawable ledOnDrawable;

    /**
     * Выключенный индикатор.
     */
    private Drawable ledOffDrawable;

    /**
     * Изображение-заглушка.
     */
    private Drawable noPicDrawable;

    /**
     * Создаёт новый <code>VendorListAdapter</code> для списка.
     *
     * @param ctx контекст приложения.
     * @param cursor курсор выборки по списку.
     */
    public VendorListAdapter(final Context ctx, final Cursor cursor) {
        // The base constructor supplies the inflater, fonts, resources and package name used by
        // bindView and getLedResId.
        super(ctx, cursor);

        /*
        ***************************************

        Некоторые вещи заранее готовим.

        ***************************************
        */
        ledOnDrawable = ContextCompat.getDrawable(ctx, R.drawable.smd_led_on);
        ledOffDrawable = ContextCompat.getDrawable(ctx, R.drawable.smd_led_off);
        // All three drawables are loaded once here and shared by every row that bindView fills,
        // instead of being loaded on each bind.
        noPicDrawable = ContextCompat.getDrawable(ctx, R.drawable.nopic);
    }

    @Override
    public void bindView(final View view, final Context ctx, final Cursor cursor) {
        final VendorViewHolder holder = (VendorViewHolder)view.getTag();

        holder.mfcNameView.setText(
            boldTypeface.toSpannable(
                cursor.getString(holder.nameColumn)
            )
        );

        holder.fullNameView.setText(
            regularTypeface.toSpannable(
                cursor.getString(holder.fullNameColumn)
            )
        );

        // The count is read as a string, so the number is shown exactly as the query returns it.
        holder.deviceCountView.setText(
            boldTypeface.toSpannable(
                cursor.getString(holder.countColumn)
            )
        );

        // The indicator depends only on the online flag, not on the row. For example, after
        // setOnline(true) every row shows the "on" image.
        holder.ledView.setImageDrawable(
            online
                ? ledOnDrawable
                : ledOffDrawable
        );

        // For example, code 5 makes getLedResId look up "@drawable/smd5".
        final int ledCode = cursor.getInt(holder.ledCodeColumn);
        final int res = getLedResId(ledCode);

        // A result of 0 means no drawable with that name exists, so the row falls back to the
        // placeholder loaded in the constructor.
        holder.logoView.setImageDrawable(
            res == 0
                ? noPicDrawable
                : ContextCompat.getDrawable(ctx, res)
        );
    }

    /**
     * Возвращает идентификатор изображения.
     */
    private int getLedResId(final int code) {
        // getIdentifier takes the full "@drawable/name" form with a null type and searches this
        // application's package.
        return resources.getIdentifier(
            "@drawable/smd" + String.valueOf(code), null, packageName
        );
    }

    @Override
    public View newView(final Context ctx, final Cursor cursor, final ViewGroup parent) {
        final View view = inflater.inflate(
            R.layout.wl00_main_list_item_vendor,
            parent,
            false
        );

        final VendorViewHolder holder = new VendorViewHolder();

        holder.mfcNameView = (TextView)view.findViewById(R.id.v00_txt_list_item_mfcname);
        holder.fullNameView = (TextView)view.findViewById(R.id.v00_txt_list_item_mfcname_full);
        holder.deviceCountView = (TextView)view.findViewById(R.id.v00_txt_list_item_devcounter);
        holder.ledView = (ImageView)view.findViewById(R.id.v00_img_list_item_smd_led);
        holder.logoView = (ImageView)view.findViewById(R.id.v00_img_list_item_mfclogo);

        // getColumnIndexOrThrow throws IllegalArgumentException if any of the four columns is
        // absent from the cursor.
        holder.nameColumn = cursor.getColumnIndexOrThrow("yy");
        holder.fullNameColumn = cursor.getColumnIndexOrThrow("zz");
        holder.countColumn = cursor.getColumnIndexOrThrow("cnt");
        holder.ledCodeColumn = cursor.getColumnIndexOrThrow("wtf");

        view.setTag(holder);

        return view;
    }

    @Override
    public int getRowCount() {
        int total = 0;
        final Cursor c = getCursor();
        // A missing "cnt" column gives -1, and the method then returns 0 without moving the
        // cursor.
        final int column = c.getColumnIndex("cnt");

        // moveToFirst is false for an empty cursor, giving 0. Otherwise every row is added; for
        // example, rows with counts 3, 5 and 2 give 10.
        if (column != -1 && c.moveToFirst())
            do {
                total += c.getInt(column);
            } while (c.moveToNext());

        return total;
    }

    @Override
    public int getViewType() {
        // Type 0 marks a vendor list. DeviceListView opens a vendor's devices on click and shows
        // manufacturer info on long press only for this type, and updates the vendor count from
        // it.
        return 0;
    }

    /**
     * Хранит ссылки на виджеты строки и номера столбцов,
     * чтобы не искать их при каждой привязке.
     */
    static class VendorViewHolder {
        /**
         * Аббревиатура производителя.
         */
        TextView mfcNameView;

        /**
         * Полное имя производителя.
         */
        TextView fullNameView;

        /**
         * Поле счётчик микроконтроллеров.
         */
        TextView deviceCountView;

        /**
         * Логотип производителя.
         */
        ImageView logoView;

        /**
         * Индикатор признака <code>online</code>.
         */
        ImageView ledView;

        /**
         * Номер столбца.
         */
        int nameColumn;

        /**
         * Номер столбца.
         */
        int fullNameColumn;

        /**
         * Количество микроконтроллеров от производителя.
         */
        int countColumn;

        /**
         * Номер столбца с кодом изображения.
         */
        int ledCodeColumn;
    }
}
