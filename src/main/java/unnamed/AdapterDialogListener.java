package unnamed;

import android.content.DialogInterface;
import android.widget.BaseAdapter;

/**
 * Обработчик выбора пункта в диалоге, передающий
 * идентификатор элемента адаптера.
 */
public abstract class AdapterDialogListener implements DialogInterface.OnClickListener {
    /**
     * Адаптер, используемый для хранения данных.
     */
    private BaseAdapter adapter;

    /**
     * which is the clicked position, and it is passed on as that adapter item's id.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        onItemSelected(adapter.getItemId(which));
    }

    /**
     * Устанавливает адаптер.
     *
     * @param adapter адаптер
     */
    public void setAdapter(final BaseAdapter adapter) {
        // Must be called before the dialog delivers a click, because onClick() reads the adapter
        // without a null check.
        this.adapter = adapter;
    }

    /**
     * Действия по выбору пункта.
     *
     * @param id идентификатор выбранного элемента.
     */
    protected abstract void onItemSelected(final long id);
}
