/*
 * Binds rows of a device cursor to list items. newView inflates the item layout once and finds its
 * widgets and the indexes of columns "dd", "ee", "vv", "bb" and "jj". It keeps them in a
 * DeviceViewHolder set as the view's tag, and bindView reuses that holder for each row it fills.
 * For each row, bindView feeds the code, vendor and size columns into the selectionInfo field and
 * derives the package text and images from it. It resolves the maker name through the columns
 * resolver, which reads the same cursor and holder handed over by withArgs. Both selectionInfo and
 * the resolver hold per-row state, so each bind overwrites what the previous one set.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wizardprog.mobile.R;

/**
 * Адаптер списка микросхем.
 */
public final class DeviceListAdapter extends CursorListAdapter {
    /**
     * Сведения о корпусе устройства.
     */
    private CheckLevels.SelectionInfo selectionInfo;

    /**
     * Создаёт новый <code>DeviceListAdapter</code> для списка.
     *
     * @param ctx контекст приложения.
     * @param cursor курсор выборки по списку.
     */
    DeviceListAdapter(final Context ctx, final Cursor cursor) {
        // The base constructor prepares the inflater, the two font spans, the resources and the
        // package name that bindView uses.
        super(ctx, cursor);
    }

    @Override
    public void bindView(final View view, final Context ctx, final Cursor cursor) {
        // The holder was attached by newView, so bindView relies on every view it receives having
        // been created there.
        final DeviceViewHolder holder = (DeviceViewHolder)view.getTag();

        holder.nameView.setText(
            boldTypeface.toSpannable(
                cursor.getString(
                    holder.nameColumn
                )
            )
        );

        // This call must come first, because the kind, name, description and image name read below
        // all come from this configure call.
        selectionInfo.configure(
            cursor.getString(holder.codeColumn),
            cursor.getInt(holder.vendorColumn),
            cursor.getInt(holder.sizeColumn)
        );

        /*
        ***************************************

        Теперь сформируем информацию о корпусе.

        ***************************************
        */

        holder.packInfoView.setText(
            regularTypeface.toSpannable(
                selectionInfo.kind == 0
                    ? selectionInfo.name
                    : selectionInfo.getDescription()
            )
        );

        // getIdentifier returns 0 when no drawable with that name exists. That case falls back to
        // R.drawable.nopic below rather than passing 0 to getDrawable.
        final int res = resources.getIdentifier(
            "@drawable/" + selectionInfo.getImageName(), null, packageName
        );

        holder.packageImageView.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                res == 0 ? R.drawable.nopic : res
            )
        );

        // The same kind test decides both this icon and the text above. Kind 0 shows the plain
        // name with the connector icon, and any other kind shows the description with the package
        // icon.
        holder.packIconView.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                selectionInfo.kind == 0 ? R.drawable.ic_chip_conn : R.drawable.ic_chip_pack
            )
        );

        // withArgs puts the cursor and holder into the resolver before resolveName runs. The
        // overrides below read args[0] as a Cursor and args[1] as a DeviceViewHolder, so this
        // order is required.
        holder.mfcNameView.setText(
            regularTypeface.toSpannable(
                columns
                .withArgs(
                    cursor,
                    holder
                )
                .resolveName()
            )
        );
    }

    @Override
    public View newView(final Context ctx, final Cursor cursor, final ViewGroup parent) {
        // attachToRoot is false because the ListView adds the returned view itself.
        final View view = inflater.inflate(
            R.layout.wl00_main_list_item_device,
            parent,
            false
        );

        final DeviceViewHolder holder = new DeviceViewHolder();

        holder.nameView = (TextView)view.findViewById(R.id.v00_txt_dev_list_item_name);
        holder.packInfoView = (TextView)view.findViewById(R.id.v00_txt_dev_list_item_packinfo);
        holder.mfcNameView = (TextView)view.findViewById(R.id.v00_txt_dev_list_item_mfcname);
        holder.packageImageView = (ImageView)view.findViewById(R.id.v00_img_dev_list_item_package);
        holder.packIconView = (ImageView)view.findViewById(R.id.v00_img_pack_ic);

        // Indexes are looked up once per new view. getColumnIndexOrThrow throws
        // IllegalArgumentException if a column is missing, so the cursor must contain all five.
        holder.nameColumn = cursor.getColumnIndexOrThrow("dd");
        holder.codeColumn = cursor.getColumnIndexOrThrow("ee");
        holder.vendorColumn = cursor.getColumnIndexOrThrow("vv");
        holder.sizeColumn = cursor.getColumnIndexOrThrow("bb");
        holder.flagColumn = cursor.getColumnIndexOrThrow("jj");

        view.setTag(holder);

        return view;
    }

    /**
     * Данный объект хранит информацию об описании
     * виджета устройства в списке.
     */
    static class DeviceViewHolder {
        /**
         * Название устройства.
         */
        TextView nameView;

        /**
         * Описание упаковки.
         */
        TextView packInfoView;

        /**
         * Аббревиатура производителя.
         */
        TextView mfcNameView;

        /**
         * Картинка с упаковкой.
         */
        ImageView packageImageView;

        /**
         * Изображение упаковки или разъёма.
         */
        ImageView packIconView;

        /**
         * Номер столбца, в котором хранится наименование устройства.
         */
        int nameColumn;

        /**
         * Номер столбца с кодом корпуса.
         */
        int codeColumn;

        /**
         * Номер столбца с кодом вендора.
         */
        int vendorColumn;


        /**
         * Номер столбца с размером.
         */
        int sizeColumn;

        /**
         * Флаг.
         */
        int flagColumn;
    }

    /**
     * Берёт значения для имени производителя из курсора и держателя строки.
     */
    private DeviceNameResolver columns = new DeviceNameResolver() {
        // The family is read from the "bb" column, the same value bindView passes to configure as
        // the size.
        @Override public int getFamily() {
            return ((Cursor)args[0]).getInt(((DeviceViewHolder)args[1]).sizeColumn);
        }

        // getConfigWord reads the "jj" column.
        @Override public int getConfigWord() {
            return ((Cursor)args[0]).getInt(((DeviceViewHolder)args[1]).flagColumn);
        }

        // The prefix is the device name from column "dd", the same text shown in nameView.
        @Override public String getPrefix() {
            return ((Cursor)args[0]).getString(((DeviceViewHolder)args[1]).nameColumn);
        }
    };

    @Override
    public int getRowCount() {
        // Each cursor row is one device, so the row count equals the number of rows.
        // VendorListAdapter instead sums a count column.
        return getCount();
    }

    @Override
    public int getViewType() {
        // Type 1 marks a device list. DeviceListView treats type 0 as vendors and launches a
        // device screen for any other type.
        return 1;
    }
}
