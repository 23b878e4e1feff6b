/*
 * Turns a jxl Sheet into layout data for drawing and searching it. The constructor scans rows in
 * order to collect normalized cell text, background colors and scaled heights, then attaches
 * merged ranges to their top rows, which can widen lastCol, and finally computes scaled column
 * widths from lastCol. filter rebuilds mDataset, the list of shown rows with their cumulative
 * vertical offsets, and sets SheetHeight. The lookup methods then binary-search that list, either
 * by offset or by row index. DEF_BG_COLOR is static, so each scan overwrites it for every
 * instance.
 */
package com.torratix.xlssearcher.store;

import android.graphics.Color;
import android.util.SparseIntArray;

import com.torratix.xlssearcher.AppContext;
import com.torratix.xlssearcher.sheet.CancellableWorker;
import com.torratix.xlssearcher.sheet.MergedRowCell;
import com.torratix.xlssearcher.sheet.XRow;
import com.torratix.xlssearcher.utils.StrUtils;

import java.util.ArrayList;
import java.util.List;

import jxl.Cell;
import jxl.CellType;
import jxl.CellView;
import jxl.Range;
import jxl.Sheet;
import jxl.format.CellFormat;
import jxl.format.RGB;

public class XAdapter {

    private static final int DEF_TEXT_SIZE = 13;
    private static final int FIXED_TEXT_SIZE = 8;
    private static final int FIXED_TEXT_PADDING = 7;

    private static final float H_SCALE_FACTOR = 14.7f;
    private static final float W_SCALE_FACTOR = 6.35f;
    private static final int OFFSET_FIXED_X_MIN = 20;
    private static final int OFFSET_FIXED_Y = 20;

    private static int CELL_PADDING_H = 6;
    private static int CELL_PADDING_V = 3;

    /**
     * Width of the row-number column, set by computeFixedWidth at the start of scan.
     */
    public int offsetFixedX;
    /**
     * getIndexByPoint subtracts this from the unzoomed touch y, and getSheetHeight adds it.
     */
    public int offsetFixedY = (int) (OFFSET_FIXED_Y * SStore.DP);
    public int fixedTextSize = (int) (FIXED_TEXT_SIZE * SStore.DP);
    public int fixedTextPadding = (int) (FIXED_TEXT_PADDING * SStore.DP);
    public int DefTextSize = (int) (DEF_TEXT_SIZE * SStore.DP);

    /**
     * Multiplies a column width in whole 256ths, as prepareWidthMap derives it.
     */
    private float WidthScaleFactor = W_SCALE_FACTOR * SStore.DP;
    public static int CellPaddingScaledH = (int) (CELL_PADDING_H * SStore.DP);
    public static int CellPaddingScaledV = (int) (CELL_PADDING_V * SStore.DP);

    public static final int DEF_TEXT_COLOR = 0xFF555555;
    /**
     * Replaced by scan with the most frequent cell background found.
     */
    public static int DEF_BG_COLOR = Color.WHITE;
    public static final int GRID_COLOR = 0xFF9EB6CE;

    private int FixedHeightMin = fixedTextSize + (fixedTextPadding * 2);

    public int SheetWidth = 0;
    public int SheetHeight = 0;
    /**
     * After scan, the number of columns up to the last non-empty cell; prepareMerged may widen it
     * to cover merged ranges.
     */
    public int lastCol = 0;
    public boolean mergedRowExists;

    /**
     * One entry per scanned row, hidden rows included; rows without content keep null
     * normalizedValues and are skipped everywhere.
     */
    public XRow[] rowInfoArray = new XRow[0];
    public int[] widthMap = new int[0];
    public ArrayList<MergedRowCell> mergedRowCells = new ArrayList<>();
    public SparseIntArray spanColArray = new SparseIntArray();
    public SparseIntArray spanRowArray = new SparseIntArray();


    public Sheet sheet;

    /**
     * Shown rows in display order, each with its sheet row index and top y offset; after a
     * multi-word filter it is a subList view.
     */
    public List<DataSetItem> mDataset = new ArrayList<>();

    /**
     * Maps the top row of a merged range that spans from column 0 to lastCol-1 to that range's
     * index in getMergedCells.
     */
    private SparseIntArray headerMap = new SparseIntArray();


    /**
     * If runner is cancelled between steps, the constructor returns early, so later steps leave
     * their fields at initial values (for example, widthMap stays empty).
     */
    public XAdapter(Sheet sheet, int rowCount, CancellableWorker runner) {
        this.sheet = sheet;

        scan(rowCount, runner);
        if (runner.isCancelled()) return;

        prepareMerged();
        if (runner.isCancelled()) return;

        prepareWidthMap();
    }

    private void scan(int rowCount, CancellableWorker runner) {
        // Depends only on rowCount, so it can run before any row is read.
        computeFixedWidth(rowCount);

        XRow RowInfo;
        Cell[] row;
        Cell cell;
        // Converts a row's getSize into drawn height; with DP 1, a size of 294 gives 294 / 14.7 =
        // 20.
        float sourceRatioFactor = SStore.DP / H_SCALE_FACTOR;
        int r, c, color, cellsNum;

        rowInfoArray = new XRow[rowCount];
        CellView cellView;

        CellFormat cf;
        RGB rgb;
        boolean shouldCalculate;
        SparseIntArray colorsMap = new SparseIntArray();
        for (r = 0; r < rowCount; r++) {

            if (runner.isCancelled()) return;

            cellView = sheet.getRowView(r);
            shouldCalculate = false;
            // Every row gets an XRow, even a hidden one, so later code can index rowInfoArray by
            // sheet row without gaps.
            rowInfoArray[r] = RowInfo = new XRow();

            if (cellView.isHidden()) continue;

            row = sheet.getRow(r);
            cellsNum = row.length;

            for (c = 0; c < cellsNum; c++) {
                cell = row[c];
                // Empty cells leave their slot in normalizedValues null.
                if (cell.getType().equals(CellType.EMPTY)) continue;

                if (lastCol < c) {
                    lastCol = c;
                }

                // Allocated on the first non-empty cell and sized to this row's cell count; rows
                // with only empty cells keep null arrays.
                if (RowInfo.normalizedValues == null) {
                    RowInfo.normalizedValues = new String[cellsNum];
                    RowInfo.bgColors = new int[cellsNum];
                }
                RowInfo.normalizedValues[c] = StrUtils.normalizeSource(cell.getContents());
                if((cf = cell.getCellFormat()) != null){
                    rgb = cf.getBackgroundColour().getDefaultRGB();
                    color = Color.rgb(rgb.getRed(), rgb.getGreen(), rgb.getBlue());
                    RowInfo.bgColors[c] = color;
                    colorsMap.put(color, colorsMap.get(color, 0) + 1);
                }
                shouldCalculate = true;
            }
            // Only rows with content get a height, so rows with none keep XRow's default.
            if (shouldCalculate)
                RowInfo.height = (int) (cellView.getSize() * sourceRatioFactor);
        }

        // Turns the last index into a count: a last non-empty column 4 gives lastCol 5.
        lastCol++;

        // the most frequent background colour becomes the default one
        if((c = colorsMap.size()) > 0){
            // Finds the highest count; indexOfValue then returns the first key holding it, so a
            // tie goes to the key that comes first in the array's ascending key order.
            for(r = 0, cellsNum = 0; r < c; r++){
                cellsNum = Math.max(cellsNum, colorsMap.get(colorsMap.keyAt(r)));
            }
            if((r = colorsMap.indexOfValue(cellsNum)) > -1){
                DEF_BG_COLOR = colorsMap.keyAt(r);
            }
        }
    }

    /**
     * The first pass must finish before the header pass, because the header test compares against
     * lastCol, which the first pass can enlarge.
     */
    private void prepareMerged() {
        Range[] mergedCells = sheet.getMergedCells();
        int rowIndex, colIndex;
        XRow RowInfo;
        Range range;
        Cell from, to;

        for (int i = 0; i < mergedCells.length; i++) {
            range = mergedCells[i];
            from = range.getTopLeft();
            to = range.getBottomRight();
            rowIndex = from.getRow();
            RowInfo = rowInfoArray[rowIndex];

            // Ranges whose top-left cell has no text are not attached to their row.
            if (RowInfo.normalizedValues == null) continue;

            colIndex = from.getColumn();
            if (RowInfo.normalizedValues[colIndex] == null) continue;

            if (RowInfo.merged == null) {
                RowInfo.merged = new ArrayList<>();
            }

            RowInfo.merged.add(i);

            // A range ending in column 7 makes lastCol at least 8.
            if ((colIndex = to.getColumn() + 1) > lastCol) {
                lastCol = colIndex;
            }
        }

        headerMap.clear();
        for(int i = 0; i < mergedCells.length; i++){
            range = mergedCells[i];
            from = range.getTopLeft();
            // With lastCol 8, only ranges running from column 0 to column 7 count as full-width
            // headers; this pass does not require the top-left cell to have text.
            if(from.getColumn() == 0 && range.getBottomRight().getColumn() == lastCol-1) {
                headerMap.put(from.getRow(), i);
            }
        }

    }

    private void prepareWidthMap() {
        widthMap = new int[lastCol];
        SheetWidth = 0;
        for (int index = 0, space; index < lastCol; index++) {
            // Integer division by 256 drops the fraction first: with DP 1 and padding 6, a size of
            // 2560 gives 10 * 6.35 + 12 = 75.
            space = (int) ((sheet.getColumnView(index).getSize() / 256) * WidthScaleFactor + (CellPaddingScaledH * 2));
            widthMap[index] = space;
            SheetWidth += space;
        }
    }

    /**
     * An empty query lists every row with content. Otherwise the query is split on spaces; the
     * first word scans all rows, and each later word rescans only the rows kept by the previous
     * word.
     */
    public void filter(String query) {

        mDataset.clear();

        int offset = 0;

        // Offsets accumulate row heights, so heights 20 and 30 give offsets 0 and 20 and a
        // SheetHeight of 50.
        if (query.length() == 0) {
            for (int rowIndex = 0; rowIndex < rowInfoArray.length; rowIndex++) {
                XRow RowInfo = rowInfoArray[rowIndex];

                if (RowInfo.normalizedValues == null)
                    continue;

                mDataset.add(new DataSetItem(rowIndex, offset));

                offset += RowInfo.height;
            }
        } else {


            int colIndex;
            XRow RowInfo;
            String[] queryWords = query.split(" ");

            // every further word narrows down the rows matched by the previous ones
            for (int qwi = 0; qwi < queryWords.length; qwi++) {

                String queryWord = queryWords[qwi];
                int queryWordLength = queryWord.length();
                char q0 = queryWord.charAt(0);
                int charIndex;
                char current;
                String content;

                // New matches for this word are appended after this position, and the subList at
                // the end keeps only them.
                int mDataSetLastOffset = mDataset.size();
                // The latest full-width header row seen since the last match; it is emitted once,
                // just before the next matching row.
                int lastRowHeaderIndex = -1;

                boolean firstIteration = qwi == 0;
                int Iterations = firstIteration ? rowInfoArray.length : mDataSetLastOffset;

                offset = 0;

                for(int ri = 0; ri < Iterations; ri++){
                    // Later words read row indices from the previous result, which may include
                    // header rows and merged follow-on rows added earlier.
                    int rowIndex = firstIteration ? ri : mDataset.get(ri).index;

                    RowInfo = rowInfoArray[rowIndex];

                    if (RowInfo.normalizedValues == null) continue;

                    // Built with the current offset; this offset is moved down if a header row is
                    // placed before it.
                    DataSetItem rowItem = new DataSetItem(rowIndex, offset);
                    if(AppContext.showHeaders && headerMap.get(rowIndex, -1) != -1) {
                        lastRowHeaderIndex = rowIndex;
                    }

                    for (colIndex = 0; colIndex < lastCol; colIndex++) {

                        // Checks the sheet cell, not normalizedValues, to skip empty cells whose
                        // slot is null.
                        if(sheet.getCell(colIndex, rowIndex).getType().equals(CellType.EMPTY)) continue;
                        content = RowInfo.normalizedValues[colIndex];

                        // Tries each start from the last one where the word fits, down to 0. A
                        // start is tested with an exact match of the first character, then
                        // regionMatches compares the whole word ignoring case. If the word is
                        // longer than the text, no start is tried.
                        for (charIndex = content.length() - queryWordLength; charIndex >= 0; charIndex--) {
                            current = content.charAt(charIndex);

                            if (current == q0 && content.regionMatches(true, charIndex, queryWord, 0, queryWordLength)) {

                                if(lastRowHeaderIndex != -1){
                                    if(lastRowHeaderIndex != rowIndex) {
                                        XRow lastRowHeader = rowInfoArray[lastRowHeaderIndex];
                                        mDataset.add(new DataSetItem(lastRowHeaderIndex, offset));
                                        offset += lastRowHeader.height;
                                        rowItem.offset = offset;
                                    }
                                    lastRowHeaderIndex = -1;
                                }
                                mDataset.add(rowItem);
                                offset += RowInfo.height;

                                // When the matched row starts merged ranges, the rows covered by
                                // the tallest one follow it; a range over rows 4 to 6 appends rows
                                // 5 and 6, and ri skips ahead by 2.
                                boolean hasSpan = RowInfo.getMergedCount() > 0;
                                int maxRows = 0;
                                if(hasSpan){
                                    int mergedCount = RowInfo.getMergedCount();
                                    for (int mi = 0; mi < mergedCount; mi++){
                                        Range merged = sheet.getMergedCells()[RowInfo.merged.get(mi)];
                                        int span = merged.getBottomRight().getRow() - merged.getTopLeft().getRow();
                                        if(span > maxRows){
                                            maxRows = span;
                                        }
                                    }

                                    if(maxRows > 0){
                                        for(int i = 0; i < maxRows; i++){
                                            XRow mRow = rowInfoArray[rowIndex + i + 1];

                                            DataSetItem mRowItem = new DataSetItem(rowIndex + i + 1, offset);
                                            mDataset.add(mRowItem);
                                            offset += mRow.height;
                                        }
                                        ri += maxRows;
                                    }
                                }

                                // Ends both the character and column loops, so each row is added
                                // at most once per word.
                                colIndex = lastCol;
                                break;
                            }

                        }

                    }
                }

                if(!firstIteration){
                    // Drops the previous word's entries and keeps the rows that matched this word
                    // as well.
                    mDataset = mDataset.subList(mDataSetLastOffset, mDataset.size());
                }
            }
        }

        // Total height of the last pass's rows, which is used for hit testing and sheet size.
        SheetHeight = offset;
    }

    private void computeFixedWidth(int rowCount) {
        // Allows half the text size per digit of rowCount plus padding, with a minimum of 20 dp;
        // for 1500 rows at DP 1, this gives 8 * 4 / 2 + 14 = 30.
        offsetFixedX = Math.max((int) (OFFSET_FIXED_X_MIN * SStore.DP), Math.round((FIXED_TEXT_SIZE * String.valueOf(rowCount).length() * SStore.DP) / 2f) + (fixedTextPadding * 2));
    }

    public int getSheetWidth() {
        return SheetWidth + offsetFixedX + 2;
    }

    public int getSheetHeight() {
        return SheetHeight + offsetFixedY + 2;
    }

    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Returns -1 when the listed row has no content.
     */
    public int getRowItem(int i) {
        int rowIndex = mDataset.get(i).index;
        return rowInfoArray[rowIndex].normalizedValues != null ? rowIndex : -1;
    }

    public DataSetItem getItem(int i) {
        return i >= mDataset.size() ? null : mDataset.get(i);
    }


    /**
     * Finds the dataset position under a touch point.
     *
     * @param y       should be relative to view position
     * @param yOffset vertical scroll offset
     * @return dataset position, or -1 when the point is outside the rows
     */
    public int getIndexByPoint(float y, int yOffset) {
        // Undoes zoom, then removes the fixed top strip before adding the scroll offset.
        y = (y / SStore.Zoom) - offsetFixedY;
        int offset = (int) (yOffset + y);

        if (y < 0 || offset > SheetHeight) {
            return -1;
        }

        return searchIndexByOffset(offset);
    }

    public int searchIndexByOffset(int offset) {
        int index = searchOffset(offset + 1);
        // With offsets 0, 40, 80 a point at 50, or at 40, gives insertion point 2, and stepping
        // back yields item 1.
        return index > 0 ? index - 1 : index;
    }

    /**
     * Binary search over item offsets, which must be ascending; returns an exact match or else the
     * insertion point, the first item whose offset is larger.
     */
    private int searchOffset(int offset) {
        int low = 0;
        int high = mDataset.size() - 1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            int midVal = mDataset.get(mid).offset - offset;

            if (midVal < 0)
                low = mid + 1;
            else if (midVal > 0)
                high = mid - 1;
            else
                return mid;
        }
        return low;
    }

    /**
     * For a row index not listed, the insertion point selects the first listed row with a larger
     * index.
     */
    public int getPositionByIndex(int index) {
        index = computePositionByIndex(index);
        return mDataset.get(index).offset;
    }

    /**
     * Same search as searchOffset, but over row indices, so items must be ascending by index.
     */
    private int computePositionByIndex(int index) {
        int low = 0;
        int high = mDataset.size() - 1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            int midVal = mDataset.get(mid).index - index;

            if (midVal < 0)
                low = mid + 1;
            else if (midVal > 0)
                high = mid - 1;
            else
                return mid;
        }
        return low;
    }

    /**
     * position is a sheet row index; each non-empty cell's raw text is returned with line breaks
     * turned into spaces, so "a\r\nb" becomes "a b".
     */
    public ArrayList<String> getItemContentList(int position) {
        final ArrayList<String> list = new ArrayList<>();
        Cell[] row = sheet.getRow(position);
        Cell cell;
        String val;
        int cellsNum = row.length;

        for(int i = 0; i < cellsNum; i++){
            cell = row[i];
            if(cell.getType().equals(CellType.EMPTY)) continue;
            val = cell.getContents().replaceAll("\\r\\n|\\r|\\n", " ");
            list.add(val);
        }

        return list;
    }

    public int getRowCount() {
        // Counts every scanned row, including hidden and empty ones.
        return rowInfoArray.length;
    }

}
