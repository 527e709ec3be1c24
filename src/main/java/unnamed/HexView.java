/*
 * Builds the hex dump screen for one DeviceMode. initAttributes inflates the layout, wires the six
 * buttons to onClick, labels the header grid and picks a byte or word adapter over the mode's
 * buffer in ImageBuffers. Clicks on cells, on the address column and on the go-to button open
 * HexInputDialogs, whose values come back through onResult. Edits write straight into the shared
 * buffer, shift ImageBuffers.checksums by the difference between the old and new bytes, and tell
 * the hosting activity through HexHost. The error buttons step through the mode's bit set, and
 * pattern search runs off the UI thread in SearchTask, whose hits land in selectResult.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wizardprog.mobile.R;

import java.lang.ref.WeakReference;
import java.nio.ByteOrder;

import su.norlarel.wizardprog.WPAHexView;
import su.norlarel.wp.struct.ztc;

/**
 * Hex dump of the buffer for one DeviceMode. Mode ordinal 0 with ztc.b(31)
 * shows four 16-bit little-endian words per row; otherwise eight bytes per row. Dialog results
 * come back through onResult under request codes 1001 (go to), 2000 (byte edit) and 3000 (word
 * edit).
 */
public final class HexView extends BaseRelativeLayout
        implements View.OnClickListener, ValueCallback
{
    private static final String TAG = "mp";

    /**
     * Either a HexByteAdapter or a HexWordAdapter, chosen in initAttributes; the rest of the class
     * uses it only through TypefaceListAdapter methods.
     */
    private TypefaceListAdapter adapter;
    private ImageButton prevErrorButton;
    private ImageButton nextErrorButton;
    private ImageButton findNextButton;
    private ListView dumpList;
    /**
     * Bound for the go-to dialogs (request code 1001), built in initAttributes from the mode's
     * size.
     */
    private AddressRange addressRange;
    /**
     * Value bound for the word editor; it is assigned only in the word-layout branch, the only
     * layout whose rows contain word cells.
     */
    private AddressRange wordRange;
    private Context context;
    private DeviceMode mode;
    /**
     * True when the mode's bit set exists and is not empty; it enables the two error-navigation
     * buttons.
     */
    private boolean hasErrors;
    private boolean findNextEnabled;
    private int errorCount;
    private int dataLimit;
    /**
     * Cell being edited: a byte index for the byte editor, a word index for the word editor, or -1
     * when no edit is pending. onResult writes only while it is not -1, then sets it back.
     */
    private int editIndex;
    /**
     * Old byte values, read when an editor opens, which onResult subtracts from the checksum
     * before adding the new ones. lastByte can hold a negative value taken from a signed byte,
     * which is why it is masked with 0xFF when used.
     */
    private int lastByte = 0;
    private int lastHighByte = 0;

    /**
     * Starts with no edit pending, no errors and find-next off, then builds the whole view through
     * initAttributes.
     */
    public HexView(Context context, DeviceMode mode)
    {
        super(context);
        this.mode = mode;
        this.context = context;
        this.editIndex = -1;
        this.hasErrors = false;
        this.findNextEnabled = false;
        this.errorCount = 0;
        // With no AttributeSet, the view gets MATCH_PARENT layout params in both directions.
        this.initAttributes(context, null);
    }

    @Override
    protected void initAttributes(Context context, AttributeSet attrs)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater nothing can be built, and the else branch at the end throws
        // CodedException 9100.
        if (inflater != null)
        {
            inflater.inflate(R.layout.wl02_hexview_list, this, true);
            this.setPadding(10, 10, 10, 10);
            this.setLayoutParams(attrs != null ?
                                 new RelativeLayout.LayoutParams(context, attrs) :
                                 new RelativeLayout.LayoutParams(
                                         RelativeLayout.LayoutParams.MATCH_PARENT,
                                         RelativeLayout.LayoutParams.MATCH_PARENT));
            Typeface typeface = Typeface.createFromAsset(
                    context.getApplicationContext().getAssets(),
                    String.format("fonts/%s", "hex.ttf")
            );
            // errorCount stays 0 when the mode has no bit set, so setPosition below only runs on a
            // non-null set.
            if (ImageBuffers.bitSets[mode.ordinal()] != null)
            {
                this.errorCount = ImageBuffers.bitSets[mode.ordinal()].size();
            }
            if (this.errorCount != 0)
            {
                this.hasErrors = true;
                ImageBuffers.bitSets[mode.ordinal()].setPosition(0);
            }
            ((ImageButton) this.findViewById(R.id.v02_imb_hexview_start))
                    .setOnClickListener(this);
            this.prevErrorButton =
                    (ImageButton) this.findViewById(R.id.v02_imb_hexview_prev_error);
            this.prevErrorButton.setOnClickListener(this);
            this.prevErrorButton.setEnabled(this.hasErrors);
            this.nextErrorButton =
                    (ImageButton) this.findViewById(R.id.v02_imb_hexview_next_error);
            this.nextErrorButton.setOnClickListener(this);
            this.nextErrorButton.setEnabled(this.hasErrors);
            ((ImageButton) this.findViewById(R.id.v02_imb_hexview_end))
                    .setOnClickListener(this);
            ((Button) this.findViewById(R.id.v02_btn_hexview_goto)).setOnClickListener(this);
            this.findNextButton =
                    (ImageButton) this.findViewById(R.id.v02_imb_hexview_find_next);
            this.findNextButton.setOnClickListener(this);
            this.findNextButton.setEnabled(findNextEnabled);
            // Both layouts show 8 bytes per row (8 bytes, or 4 words of 2 bytes), so (dataLimit - 1) / 8
            // is the last row index for either.
            this.dataLimit = ImageBuffers.buffers[mode.ordinal()].limit();
            // Address header label, padded with spaces to the width of a nine-digit column
            StringBuilder stringBuilder =
                    new StringBuilder(String.format("%09d", 0).replaceAll("0", " "));
            // The label overwrites the start of the nine spaces: a four-character label keeps five
            // trailing spaces, and a label longer than nine characters replaces all of them.
            String addrStr = context.getString(R.string.label_address_dump);
            stringBuilder.replace(0, addrStr.length(), addrStr);
            addrStr = stringBuilder.toString();
            this.dumpList = (ListView) this.findViewById(R.id.v02_lst_hexview_dump);
            // Of these two header grids, the else branch below hides the one that does not match
            // the chosen row layout.
            GridLayout wordHat =
                    (GridLayout) this.findViewById(R.id.v02_hexview_word_hat_grl);
            GridLayout byteHat =
                    (GridLayout) this.findViewById(R.id.v02_hexview_byte_hat_grl);
            // bankSize - 1 becomes the go-to bound, one below the mode's size.
            int bankSize = mode.getSize();
            // This branch sets the go-to range and a byte adapter, and leaves both header grids as
            // inflated.
            if (ztc.b(30))
            {
                this.addressRange = new AddressRange(bankSize - 1, 30);
                this.adapter = new HexByteAdapter(context, mode, this);
            }
            else
            {
                int[] viewIds;
                // Word rows are used only for mode ordinal 0 while ztc.b(31) holds; every other
                // mode gets byte rows.
                if (mode.ordinal() == 0 && ztc.b(31))
                {
                    byteHat.setVisibility(GONE);
                    viewIds = wordViewIds;
                    // Word addresses count 16-bit words, so the go-to bound is halved. For
                    // example, a size of 8192 gives a highest word address of 4095.
                    bankSize = bankSize / 2;
                    this.adapter = new HexWordAdapter(context, this);
                    // Highest value the word editor accepts: 65535 by default, 4095 when the first
                    // config byte is -124 and 16383 when it is -125.
                    int limit = 65535;
                    if (ByteReader.getConfigBytes(1)[0] == -124)
                    {
                        limit = 4095;
                    }
                    else if (ByteReader.getConfigBytes(1)[0] == -125)
                    {
                        limit = 16383;
                    }
                    this.wordRange = new AddressRange(limit, 32);
                }
                else
                {
                    wordHat.setVisibility(GONE);
                    viewIds = byteViewIds;
                    this.adapter = new HexByteAdapter(context, mode, this);
                }
                stringBuilder.setLength(0);
                TextView[] hattedViews = new TextView[viewIds.length];
                for (int idx = 0; idx < viewIds.length; idx++)
                {
                    // The ternary picks the same array as viewIds, since the byte id array (18
                    // entries) is longer than the word one (10).
                    hattedViews[idx] = (TextView) this.findViewById(
                            viewIds.length > wordViewIds.length ?
                            byteViewIds[idx] : wordViewIds[idx]
                    );
                    hattedViews[idx].setTypeface(typeface);
                    // Each cell up to length - 2 gets a column label, including the address cell
                    // at length - 2. The last pass then writes both the address and the ASCII
                    // labels, replacing that number. With byte ids, cells 0 to 15 get toHex of 0
                    // to 15.
                    if (idx <= viewIds.length - 2)
                    {
                        if (viewIds.length > wordViewIds.length)
                        {
                            hattedViews[idx].setText(HexFormat.toHex((byte) (idx & 0xFF)));
                        }
                        else
                        {
                            // A word column header carries two labels, idx and idx + 8. Column 3,
                            // for example, reads toHex(3) + "/" + toHex(11).
                            stringBuilder.setLength(0);
                            stringBuilder.append(HexFormat.toHex((byte) ((idx) & 0xFF)));
                            stringBuilder.append('/');
                            stringBuilder.append(HexFormat.toHex((byte) ((idx + 8) & 0xFF)));
                            hattedViews[idx].setText(stringBuilder.toString());
                        }
                    }
                    else
                    {
                        hattedViews[viewIds.length - 2].setText(addrStr);
                        hattedViews[viewIds.length - 1]
                                .setText(context.getString(R.string.label_ascii));
                    }
                }
                this.addressRange = new AddressRange(bankSize - 1,
                                              ztc.b(31) ? 31 : 32);
            }
            this.dumpList.setAdapter(this.adapter);
        }
        else
        {
            throw new CodedException(9100);
        }
    }

    /**
     * The search index goes to -1 because find-next starts at getLastMatch() + 1, so the next
     * search begins at 0.
     */
    public void resetSearch()
    {
        // Find-next is offered only while the store reports it is ready.
        this.findNextEnabled = ImageBuffers.store.isReady();
        ImageBuffers.store.setLastMatch(-1);
        this.findNextButton.setEnabled(this.findNextEnabled);
        this.adapter.setShowSymbols(false);
        this.adapter.reset();
    }

    @Override
    public void onClick(View v)
    {
        // Only the two error buttons change this; the list moves below only for a non-negative
        // record index.
        int rec = -1;
        switch (v.getId())
        {
            // Byte cells carry their row as the tag, so row 5, column 3 gives byte index 43. Each
            // case sets editIndex before calling showByteEditor, which reads it.
            case R.id.hvbr_00:
                this.editIndex = (int) v.getTag() * 8 + 0;
                this.showByteEditor();
                break;
            case R.id.hvbr_01:
                this.editIndex = (int) v.getTag() * 8 + 1;
                this.showByteEditor();
                break;
            case R.id.hvbr_02:
                this.editIndex = (int) v.getTag() * 8 + 2;
                this.showByteEditor();
                break;
            case R.id.hvbr_03:
                this.editIndex = (int) v.getTag() * 8 + 3;
                this.showByteEditor();
                break;
            case R.id.hvbr_04:
                this.editIndex = (int) v.getTag() * 8 + 4;
                this.showByteEditor();
                break;
            case R.id.hvbr_05:
                this.editIndex = (int) v.getTag() * 8 + 5;
                this.showByteEditor();
                break;
            case R.id.hvbr_06:
                this.editIndex = (int) v.getTag() * 8 + 6;
                this.showByteEditor();
                break;
            case R.id.hvbr_07:
                this.editIndex = (int) v.getTag() * 8 + 7;
                this.showByteEditor();
                break;
            // Clicks on the ASCII strip are ignored in both layouts.
            case R.id.hvbr_ascii:
            {
                break;
            }
            // The address column, the word address column and the go-to button all open the same
            // dialog under request code 1001.
            case R.id.hvbr_addr:
            {
                HexInputDialog hexInputDialog =
                        new HexInputDialog(
                                1001,
                                (Activity) this.context,
                                HexFormat.getString(R.string.dlg_goto_hex_title),
                                this.addressRange);
                hexInputDialog.setListener(this);
                hexInputDialog.show();
                break;
            }
            // Word cells give a word index at four per row: row 5, column 3 is word 23, stored at
            // bytes 46 and 47.
            case R.id.hvwr_00:
                this.editIndex = (int) v.getTag() * 4 + 0;
                this.showWordEditor();
                break;
            case R.id.hvwr_01:
                this.editIndex = (int) v.getTag() * 4 + 1;
                this.showWordEditor();
                break;
            case R.id.hvwr_02:
                this.editIndex = (int) v.getTag() * 4 + 2;
                this.showWordEditor();
                break;
            case R.id.hvwr_03:
                this.editIndex = (int) v.getTag() * 4 + 3;
                this.showWordEditor();
                break;
            case R.id.hvwr_ascii:
            {
                break;
            }
            case R.id.hvwr_addr:
            {
                HexInputDialog hexInputDialog =
                        new HexInputDialog(
                                1001,
                                (Activity) this.context,
                                HexFormat.getString(R.string.dlg_goto_hex_title),
                                this.addressRange);
                hexInputDialog.setListener(this);
                hexInputDialog.show();
                break;
            }
            case R.id.v02_imb_hexview_start:
            {
                this.dumpList.setSelection(0);
                break;
            }
            case R.id.v02_imb_hexview_end:
            {
                this.dumpList.setSelection((this.dataLimit - 1) / 8);
                break;
            }
            case R.id.v02_btn_hexview_goto:
            {
                HexInputDialog hexInputDialog =
                        new HexInputDialog(
                                1001,
                                (Activity) this.context,
                                HexFormat.getString(R.string.dlg_goto_hex_title),
                                this.addressRange);
                hexInputDialog.setListener(this);
                hexInputDialog.show();
                break;
            }
            case R.id.v02_imb_hexview_find_next:
            {
                // Search resumes one index past the last match, so the earlier hit is not where it
                // starts.
                new SearchTask((WPAHexView) this.context, this)
                        .execute(ImageBuffers.store.getLastMatch() + 1);
                break;
            }
            case R.id.v02_imb_hexview_prev_error:
            {
                // Error navigation turns symbol highlighting off, and the bit set's previous() or
                // next() supplies the record to jump to.
                this.adapter.setShowSymbols(false);
                rec = ImageBuffers.bitSets[mode.ordinal()].previous();
                break;
            }
            case R.id.v02_imb_hexview_next_error:
            {
                this.adapter.setShowSymbols(false);
                rec = ImageBuffers.bitSets[mode.ordinal()].next();
                break;
            }
        }
        // The record goes to the adapter through setBaseCount, and the list scrolls to the row
        // that getCurrentPage then returns.
        if (rec >= 0)
        {
            this.adapter.setBaseCount(rec);
            this.dumpList.setSelection(this.adapter.getCurrentPage());
        }
    }

    private void showByteEditor()
    {
        // lastByte keeps the old value for the checksum update in onResult; the dialog gets it as
        // 0 to 255, with 255 as the upper bound.
        byte data = (byte) (this.lastByte =
                ImageBuffers.buffers[this.mode.ordinal()].get(this.editIndex));
        String title = HexFormat.getString(R.string.dlg_edit_hex_title,
                HexFormat.getString(R.string.label_byte),
                        HexFormat.toHex(this.editIndex, "", false));
        HexInputDialog hexInputDialog =
                new HexInputDialog(2000, (Activity) this.context, title, data & 0xFF,
                                   new AddressRange(255, 32));
        hexInputDialog.setListener(this);
        hexInputDialog.show();
    }

    private void showWordEditor()
    {
        // order() switches the shared buffer itself to little-endian, and the setting stays for
        // later reads and writes. Bytes 0x34 at editIndex * 2 and 0x12 after it give word 0x1234,
        // lastByte 0x34 and lastHighByte 0x12.
        short word = ImageBuffers.buffers[this.mode.ordinal()]
                .order(ByteOrder.LITTLE_ENDIAN)
                .getShort(this.editIndex * 2);
        this.lastByte = word & 0xFF;
        // Shifting a negative short sign-extends, and the mask keeps only the high byte.
        this.lastHighByte = word >> 8 & 0xFF;
        String title = HexFormat.getString(R.string.dlg_edit_hex_title,
                HexFormat.getString(R.string.label_word),
                        HexFormat.toHex(this.editIndex, "", false));
        HexInputDialog hexInputDialog =
                new HexInputDialog(3000, (Activity) this.context, title, word & 0xFFFF,
                                   this.wordRange);
        hexInputDialog.setListener(this);
        hexInputDialog.show();
    }

    /**
     * Shows a search hit: highlighting on, the adapter placed at the record, the list scrolled
     * there, and find-next enabled for the following search.
     */
    private void selectResult(int rec)
    {
        this.adapter.reset();
        this.adapter.setShowSymbols(true);
        this.adapter.setBaseCount(rec);
        this.dumpList.setSelection(this.adapter.getCurrentPage());
        this.findNextEnabled = true;
        this.findNextButton.setEnabled(true);
    }

    @Override
    public void onResult(int type, Object obj)
    {
        Integer i = (Integer) obj;
        // A result of -1 leaves everything unchanged, whatever the request code.
        if (i == -1)
        {
            return;
        }

        switch (type)
        {
            case 1001:
            {
                // Go-to: the entered address becomes the adapter offset, which getView uses to
                // select a single cell.
                this.adapter.setShowSymbols(false);
                this.adapter.setOffset(i);
                this.dumpList.setSelection(this.adapter.getCurrentPage());
                break;
            }
            case 2000:
            {
                // With no edit pending nothing is written, and setting editIndex back to -1 stops
                // a second result from writing again.
                if (this.editIndex != -1)
                {
                    ImageBuffers.buffers[this.mode.ordinal()].put(this.editIndex, (byte) (int) i);
                    this.editIndex = -1;
                    this.adapter.notifyDataSetChanged();
                    // The checksum moves by new minus old: replacing 0x10 with 0x25 adds 0x15.
                    // Both bytes are masked, so signed values count as 0 to 255.
                    ImageBuffers.checksums[this.mode.ordinal()] -= lastByte & 0xFF;
                    ImageBuffers.checksums[this.mode.ordinal()] += ((byte) (int) i) & 0xFF;
                    this.notifyParent();
                }
                break;
            }
            case 3000:
            {
                if (this.editIndex != -1)
                {
                    // The low byte goes to 2 * editIndex and the high byte to the next index.
                    ImageBuffers.buffers[this.mode.ordinal()]
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .putShort(2 * this.editIndex, (short) (int) i);
                    this.editIndex = -1;
                    this.adapter.notifyDataSetChanged();
                    // Both old bytes come off and both new ones go on, so entering 0x1234 adds
                    // 0x34 and 0x12.
                    ImageBuffers.checksums[this.mode.ordinal()] -=
                            lastByte & 0xFF;
                    ImageBuffers.checksums[this.mode.ordinal()] -=
                            lastHighByte & 0xFF;
                    ImageBuffers.checksums[this.mode.ordinal()] +=
                            ((byte) (int) i) & 0xFF;
                    ImageBuffers.checksums[this.mode.ordinal()] +=
                            (((int) i) >> 8) & 0xFF;
                    this.notifyParent();
                }
                break;
            }
        }
    }

    /**
     * Runs a pattern search on a background thread. It holds the activity and this view only
     * through weak references. The progress dialog it shows cannot be cancelled, and stays up
     * until onSearchDone dismisses it.
     */
    static class SearchTask extends AsyncTask
    {
        private WeakReference<WPAHexView> viewRef;
        private WeakReference<HexView> hexViewRef;
        private ProgressDialog progressDialog;

        SearchTask(WPAHexView view, HexView hexView)
        {
            this.viewRef = new WeakReference<>(view);
            this.hexViewRef = new WeakReference<>(hexView);
        }

        @Override
        protected void onPreExecute()
        {
            // Turns off highlighting from any earlier hit while the search runs.
            this.hexViewRef.get().adapter.setShowSymbols(false);
            // setIdle(false) here is paired with setIdle(true) at the end of onSearchDone.
            this.viewRef.get().setIdle(false);
            this.progressDialog =
                    new ProgressDialog(this.viewRef.get(), ProgressDialog.THEME_TRADITIONAL);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
            // With no pattern set, NoPatternException is caught and the message shows an empty
            // query.
            String query = "";
            try
            {
                query = HexFormat.toHexString(ImageBuffers.store.getPattern());
            }
            catch (PatternSearch.NoPatternException nope)
            {
            }
            // Inserting at index 1 places the query between the guillemets, so a query q reads
            // «q»....
            StringBuilder sb = new StringBuilder("\u00AB\u00BB...");
            sb.insert(1, query);
            this.progressDialog.setMessage(this.viewRef.get().getString(
                    R.string.a02_searching,
                    sb.toString()
            ));
            this.progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return this.searchInBackground(params);
        }

        protected Integer searchInBackground(Object... params)
        {
            // Runs off the UI thread, searching the buffer of this view's mode from the given
            // start index.
            return ImageBuffers.store
                    .indexOf(hexViewRef.get().mode.ordinal(), (int) params[0]);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The Integer returned by the background step arrives here on the UI thread.
            this.onSearchDone((Integer) result);
        }

        protected void onSearchDone(Integer result)
        {
            // The dialog is dismissed before the result is acted on.
            if (this.progressDialog != null && this.progressDialog.isShowing())
            {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
            // -1 means no match: a warning toast is shown and the adapter is reset.
            if (result == -1)
            {
                ToastHelper.showWarning(this.viewRef.get(), R.string.toast_nothing_found,
                                   Toast.LENGTH_SHORT);
                this.hexViewRef.get().adapter.reset();
            }
            else
            {
                this.hexViewRef.get().selectResult(result);
            }
            this.viewRef.get().setIdle(true);
        }
    }

    public void startSearch(RangeResult tag)
    {
        // A fresh search: the pattern is stored, the adapter reset, and the search started from
        // index 0.
        ImageBuffers.store.setPattern(tag.getData());
        this.adapter.reset();
        new SearchTask((WPAHexView) this.context, this).execute(0);
    }

    /**
     * The context must implement HexHost, or this cast throws ClassCastException.
     */
    private void notifyParent()
    {
        ((HexHost) this.context).onChecksumsChanged();
    }

    @Override
    public void refresh()
    {
        // Re-reads the mode's bit set so the error buttons match its current size.
        this.hasErrors = ImageBuffers.bitSets[mode.ordinal()] != null
                && ImageBuffers.bitSets[mode.ordinal()].size() != 0;
        this.prevErrorButton.setEnabled(this.hasErrors);
        this.nextErrorButton.setEnabled(this.hasErrors);
        // Find-next stays off until a new search finds a hit.
        this.findNextEnabled = false;
        this.findNextButton.setEnabled(false);
        this.adapter.setShowSymbols(false);
        this.adapter.reset();
        this.notifyParent();
    }

    /**
     * Word header cells: eight column labels, then the address and ASCII headers, which the header
     * loop expects to be the last two.
     */
    private static final int[] wordViewIds = new int[]{
            R.id.hvwl_0, R.id.hvwl_1, R.id.hvwl_2, R.id.hvwl_3, R.id.hvwl_4, R.id.hvwl_5,
            R.id.hvwl_6, R.id.hvwl_7, R.id.hvwl_addr, R.id.hvwl_ascii
    };
    /**
     * Byte header cells: sixteen column labels, then address and ASCII. This array must stay
     * longer than wordViewIds, since the header loop picks between the two by length.
     */
    private static final int[] byteViewIds = new int[]{
            R.id.hvbl_0, R.id.hvbl_1, R.id.hvbl_2, R.id.hvbl_3, R.id.hvbl_4, R.id.hvbl_5,
            R.id.hvbl_6, R.id.hvbl_7, R.id.hvbl_8, R.id.hvbl_9, R.id.hvbl_a, R.id.hvbl_b,
            R.id.hvbl_c, R.id.hvbl_d, R.id.hvbl_e, R.id.hvbl_f, R.id.hvbl_addr,
            R.id.hvbl_ascii
    };
}
