/*
 * Base click handler for drawer lists: each item click records the list's adapter, lets the
 * subclass act on the chosen position and id, then closes the drawer.
 */
package unnamed;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;

/**
 * Common base for drawer item listeners
 *
 */
public abstract class DrawerItemListener implements AdapterView.OnItemClickListener {
    private SectionedAdapter adapter;
    private DrawerLayout drawer;

    public DrawerItemListener(DrawerLayout drawer) {
        this.drawer = drawer;
        this.adapter = null;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Cached before onSelect so subclasses can read it through getAdapter; it is null until
        // the first click, and the cast throws if the list's adapter is not a SectionedAdapter.
        this.adapter = (SectionedAdapter)parent.getAdapter();
        onSelect(position, id);
        drawer.closeDrawers();
    }

    protected SectionedAdapter getAdapter() {
        return adapter;
    }

    protected abstract void onSelect(int position, long id);
}
