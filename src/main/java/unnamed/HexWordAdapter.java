/*
 * Feeds the list with one row per four little-endian 16-bit words of the DeviceMode.BASE buffer;
 * each row has an address cell, four word cells and an eight-character ASCII strip. wordText reads
 * each word's two bytes and writes their characters into asciiChars. It also raises matchFlag or
 * cursorFlag, which getView uses to color the cell and then clears. If the last row holds fewer
 * than four words, the empty places show as blank cells that cannot be clicked. Word cells carry
 * their row as a tag and share the given click listener, so HexView can turn a click into a word
 * index.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import java.util.Arrays;

public class HexWordAdapter extends TypefaceListAdapter
{
    private static final String TAG = "mr";
    private static final int[] wordViewIds = new int[]{
            R.id.hvwr_00, R.id.hvwr_01, R.id.hvwr_02, R.id.hvwr_03
    };

    /**
     * Two characters per word, high byte first, rebuilt for each row.
     */
    private char[] asciiChars = new char[8];
    /**
     * Number of words in the last row when the word count is not a multiple of four, otherwise 0.
     */
    private int tailCount;
    private View.OnClickListener clickListener;
    private boolean matchFlag;
    private boolean cursorFlag;

    public HexWordAdapter(Context context, View.OnClickListener ocl)
    {
        super(context, R.layout.wl02_hex_word_list_row);
        this.mode = DeviceMode.BASE;
        // For example, a capacity of 8196 bytes is 4098 words, which gives tailCount 2 and count
        // 1025, with the last row half filled.
        int totalRecords = ImageBuffers.buffers[mode.ordinal()].capacity() / 2;
        this.tailCount = totalRecords % 4;
        int shift = 0;
        if (this.tailCount > 0)
        {
            shift++;
        }
        this.count = totalRecords / 4 + shift;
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
        // Offset counts words here, so offset 21 selects row 5, column 1.
        if (this.isLoaded() && (position == this.getOffset() / 4))
        {
            highlight = true;
            hPos = this.getOffset() % 4;
        }
        WordRowHolder wordRowHolder;
        if (cv == null)
        {
            cv = this.inflater.inflate(R.layout.wl02_hex_word_list_row, parent, false);
            wordRowHolder = new WordRowHolder();
            wordRowHolder.addressView = (TextView) cv.findViewById(R.id.hvwr_addr);
            wordRowHolder.addressView.setTypeface(this.typeface);
            wordRowHolder.addressView.setOnClickListener(this.clickListener);
            for (int idx = 0; idx < 4; idx++)
            {
                wordRowHolder.wordViews[idx] = (TextView) cv.findViewById(wordViewIds[idx]);
                wordRowHolder.wordViews[idx].setTypeface(this.typeface);
                wordRowHolder.wordViews[idx].setSelected(false);
                wordRowHolder.wordViews[idx].setTextColor(Color.WHITE);
                wordRowHolder.wordViews[idx].setOnClickListener(this.clickListener);
            }
            wordRowHolder.asciiView = (TextView) cv.findViewById(R.id.hvwr_ascii);
            wordRowHolder.asciiView.setTypeface(this.typeface);
            wordRowHolder.asciiView.setOnClickListener(this.clickListener);
            cv.setTag(wordRowHolder);
        }
        else
        {
            // Recycled rows are reset to white and unselected, since the loop below only sets
            // colors and selection.
            wordRowHolder = (WordRowHolder) cv.getTag();
            for (int idx = 0; idx < 4; idx++)
            {
                wordRowHolder.wordViews[idx].setSelected(false);
                wordRowHolder.wordViews[idx].setTextColor(Color.WHITE);
            }
        }
        Arrays.fill(this.asciiChars, ' ');
        wordRowHolder.addressView.setText(this.addressText(position));
        for (int idx = 0; idx < 4; idx++)
        {
            String word = this.wordText(position, idx);
            if (this.matchFlag)
            {
                wordRowHolder.wordViews[idx].setTextColor(this.accentColor);
                this.matchFlag = false;
            }
            if (this.cursorFlag)
            {
                // Applied after the accent color, so the highlight wins when both flags are up.
                wordRowHolder.wordViews[idx].setTextColor(this.highlightColor);
                this.cursorFlag = false;
            }
            // Blank cells past the end of the data are not clickable; recycled rows get it back
            wordRowHolder.wordViews[idx].setClickable(!word.endsWith(" "));
            wordRowHolder.wordViews[idx].setText(word);
            wordRowHolder.wordViews[idx].setTag(position);
            if (highlight && (hPos == idx))
            {
                wordRowHolder.wordViews[idx].setSelected(true);
                highlight = false;
            }
        }
        wordRowHolder.asciiView.setText(this.asciiText());
        return cv;
    }

    private String addressText(int position)
    {
        // Word address of the row's first word; row 3, for example, starts at word 12.
        return HexFormat.toHex(position * 4, "", false) + ":";
    }

    private String wordText(int row, int col)
    {
        // In a partly filled last row, columns at or past tailCount return five spaces without
        // reading any bytes, so their ASCII characters stay blank.
        if ((row == this.count - 1) && (this.tailCount != 0))
        {
            if (col >= this.tailCount)
            {
                return "     ";
            }
        }
        // Byte offset of the word, twice its word index: row 2, column 1 is word 9, at bytes 18
        // and 19.
        int recordIndex = (row * 4 + col) * 2;
        byte dLow = ImageBuffers.buffers[this.mode.ordinal()].get(recordIndex);
        byte dHigh = ImageBuffers.buffers[this.mode.ordinal()].get(recordIndex + 1);
        {
            if (ImageBuffers.bitSets[this.mode.ordinal()] != null &&
                    ImageBuffers.bitSets[this.mode.ordinal()].size() != 0)
            {
                // A flag on either byte marks the whole word.
                if (ImageBuffers.bitSets[this.mode.ordinal()].getBit(recordIndex) != null ||
                        ImageBuffers.bitSets[this.mode.ordinal()].getBit(recordIndex + 1) != null)
                {
                    this.matchFlag = true;
                }
            }
            // getOffset() counts words, so it is doubled before comparing it with the byte offset,
            // while getTotalCount() is compared with the byte offset as it is.
            if (this.isShowingSymbols() &&
                    recordIndex >= this.getOffset() * 2 &&
                    recordIndex < this.getTotalCount())
            {
                this.cursorFlag = true;
            }
        }
        // Signed compares, so bytes from 0x80 up show as '.' along with control bytes. The high
        // byte takes the first of the word's two ASCII places, matching the order of the hex text.
        if (dLow < 0x20)
        {
            this.asciiChars[2 * col + 1] = '.';
        }
        else
        {
            this.asciiChars[2 * col + 1] = (char) (dLow & 0xFF);
        }
        if (dHigh < 0x20)
        {
            this.asciiChars[2 * col + 0] = '.';
        }
        else
        {
            this.asciiChars[2 * col + 0] = (char) (dHigh & 0xFF);
        }
        // A space, then the high byte, then the low byte: bytes 0x41 and 0x42 at offsets 0 and 1
        // read as word 0x4241, with ASCII "BA".
        return " " + HexFormat.toHex(dHigh) + HexFormat.toHex(dLow);
    }

    private String asciiText()
    {
        return new String(this.asciiChars);
    }

    @Override
    public int getPageSize()
    {
        // Four word cells per row, the factor used for row counts and offsets above.
        return 4;
    }

    static class WordRowHolder
    {
        TextView addressView;
        TextView[] wordViews = new TextView[4];
        TextView asciiView;

        private WordRowHolder()
        {
        }
    }
}
