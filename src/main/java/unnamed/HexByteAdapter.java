/*
 * Feeds a ListView with one row per eight bytes of the ImageBuffers buffer for the adapter's mode;
 * each row has an address cell, eight hex byte cells and an eight-character ASCII strip. getView
 * fills each cell through byteText. That call also raises matchFlag or cursorFlag and writes the
 * cell's character into asciiChars. getView reads and clears the flags right after each call, and
 * builds the ASCII text only once all eight cells are done. Each byte cell carries its row number
 * as a tag and shares the click listener passed in, so the listener can tell which byte was
 * touched.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import java.util.Arrays;

public class HexByteAdapter extends TypefaceListAdapter
{
    private static final String TAG = "mq";

    /**
     * Cell ids in column order, so index idx here is the byte's offset within its row.
     */
    private static final int[] byteViewIds = new int[]{
            R.id.hvbr_00, R.id.hvbr_01, R.id.hvbr_02, R.id.hvbr_03, R.id.hvbr_04, R.id.hvbr_05,
            R.id.hvbr_06, R.id.hvbr_07
    };

    /**
     * Scratch buffer shared by all getView calls and rebuilt for every row, so its contents only
     * hold for the row being drawn.
     */
    private char[] asciiChars = new char[8];
    private View.OnClickListener clickListener;
    /**
     * Set by byteText and then read and cleared by getView for the same cell: matchFlag when the
     * byte's index has an entry in the mode's bit set, cursorFlag when the byte lies in the
     * symbol-highlight range.
     */
    private boolean matchFlag;
    private boolean cursorFlag;

    public HexByteAdapter(Context context, DeviceMode mode, View.OnClickListener ocl)
    {
        super(context, R.layout.wl02_hex_byte_list_row);
        this.mode = mode;
        // Rows are whole groups of eight, so a capacity of 8192 gives 1024 rows, and bytes past
        // the last multiple of eight get no row.
        this.count = ImageBuffers.buffers[this.mode.ordinal()].capacity() / 8;
        this.clickListener = ocl;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent)
    {
        View cv = row;
        this.matchFlag = false;
        this.cursorFlag = false;
        boolean highlight = false;
        int hPos = 0;
        // Only the cell at getOffset() is marked selected; offset 21, for example, selects row 2,
        // column 5.
        if (this.isLoaded() && (position == this.getOffset() / 8))
        {
            highlight = true;
            hPos = this.getOffset() % 8;
        }

        ByteRowHolder byteRowHolder;
        if (cv == null)
        {
            cv = this.inflater.inflate(R.layout.wl02_hex_byte_list_row, parent, false);
            byteRowHolder = new ByteRowHolder();
            byteRowHolder.addressView = (TextView) cv.findViewById(R.id.hvbr_addr);
            byteRowHolder.addressView.setTypeface(this.typeface);
            byteRowHolder.addressView.setOnClickListener(this.clickListener);
            for (int idx = 0; idx < 8; idx++)
            {
                byteRowHolder.byteViews[idx] = (TextView) cv.findViewById(byteViewIds[idx]);
                byteRowHolder.byteViews[idx].setTypeface(this.typeface);
                byteRowHolder.byteViews[idx].setSelected(false);
                byteRowHolder.byteViews[idx].setTextColor(Color.WHITE);
                byteRowHolder.byteViews[idx].setOnClickListener(this.clickListener);
            }
            byteRowHolder.asciiView = (TextView) cv.findViewById(R.id.hvbr_ascii);
            byteRowHolder.asciiView.setTypeface(this.typeface);
            byteRowHolder.asciiView.setOnClickListener(this.clickListener);
            cv.setTag(byteRowHolder);
        }
        else
        {
            byteRowHolder = (ByteRowHolder) cv.getTag();
            // Recycled rows keep the colors and selection of their last use, and the loop below
            // only ever sets them, so they are put back to white and unselected first.
            for (int idx = 0; idx < 8; idx++)
            {
                byteRowHolder.byteViews[idx].setSelected(false);
                byteRowHolder.byteViews[idx].setTextColor(Color.WHITE);
            }
        }
        Arrays.fill(this.asciiChars, ' ');
        byteRowHolder.addressView.setText(this.addressText(position));
        for (int idx = 0; idx < 8; idx++)
        {
            byteRowHolder.byteViews[idx].setText(this.byteText(position, idx));
            if (this.matchFlag)
            {
                byteRowHolder.byteViews[idx].setTextColor(this.accentColor);
                this.matchFlag = false;
            }
            // Checked after matchFlag, so when both flags are raised the highlight color wins over
            // the accent color.
            if (this.cursorFlag)
            {
                byteRowHolder.byteViews[idx].setTextColor(this.highlightColor);
                this.cursorFlag = false;
            }
            // HexView multiplies this row number by eight and adds the column to get the byte
            // index to edit.
            byteRowHolder.byteViews[idx].setTag(position);
            if (highlight && (hPos == idx))
            {
                byteRowHolder.byteViews[idx].setSelected(true);
                highlight = false;
            }
        }
        // Must follow the loop, since byteText fills asciiChars one column at a time.
        byteRowHolder.asciiView.setText(this.asciiText(position));
        return cv;
    }

    private String addressText(int position)
    {
        // Address of the row's first byte; row 3, for example, starts at byte 24.
        return HexFormat.toHex(position * 8, "", false) + ":";
    }

    private String byteText(int row, int col)
    {
        int recordIndex = row * 8 + col;
        byte data =
                ImageBuffers.buffers[this.mode.ordinal()].get(recordIndex);
        {
            if (ImageBuffers.bitSets[this.mode.ordinal()] != null &&
                    ImageBuffers.bitSets[this.mode.ordinal()].size() != 0)
            {
                if (ImageBuffers.bitSets[this.mode.ordinal()].getBit(recordIndex) != null)
                {
                    this.matchFlag = true;
                }
            }
            // While symbols are shown, cells from getOffset() up to, but not including,
            // getTotalCount() get the highlight color.
            if (this.isShowingSymbols() &&
                    recordIndex >= this.getOffset() &&
                    recordIndex < this.getTotalCount())
            {
                this.cursorFlag = true;
            }
        }
        // Signed compare: control bytes and every byte from 0x80 up (negative as a Java byte) show
        // as '.', while 0x41, for example, shows as 'A'.
        if (data < 0x20)
        {
            this.asciiChars[col] = '.';
        }
        else
        {
            this.asciiChars[col] = (char) (data & 0xFF);
        }
        return HexFormat.toHex(data);
    }

    private String asciiText(int position)
    {
        return new String(this.asciiChars);
    }

    @Override
    public int getPageSize()
    {
        // Eight cells per row, the same factor used for row counts and offsets above.
        return 8;
    }

    static class ByteRowHolder
    {
        TextView addressView;
        TextView[] byteViews = new TextView[8];
        TextView asciiView;

        private ByteRowHolder()
        {
        }
    }
}
