/*
 * Turns one sheet row into XCell models with laid-out text, then draws them on a canvas. The
 * constructor reads row info and merged ranges from XAdapter, uses the adapter's span arrays as
 * scratch space, and builds a BoringLayout or StaticLayout for each non-empty cell. bindModel
 * walks the columns left to right from the fixed offsets: it draws visible plain cells and adds
 * merged ones to the adapter's mergedRowCells list. The paints and cellPos are static and shared
 * by all holders, so drawing changes shared state.
 */
package com.torratix.xlssearcher.sheet;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.torratix.xlssearcher.store.SStore;
import com.torratix.xlssearcher.store.XAdapter;
import com.torratix.xlssearcher.utils.PaintUtils;
import com.torratix.xlssearcher.utils.StrUtils;

import jxl.Cell;
import jxl.CellType;
import jxl.Range;
import jxl.format.Alignment;
import jxl.format.CellFormat;
import jxl.format.Font;
import jxl.format.RGB;
import jxl.format.VerticalAlignment;

class XRowHolder {

  static Paint bgPaint = PaintUtils
    .setupFill(XAdapter.DEF_BG_COLOR, 1F);
  static TextPaint textPaint = new TextPaint(
    PaintUtils.setupFill(XAdapter.DEF_TEXT_COLOR, 0.5F)
  );
  /**
   * Scratch rectangle shared by all holders: bindModel sets it for each cell before drawCell reads
   * it, and it is also passed to MergedRowCell.
   */
  static Rect cellPos = new Rect();
  private XCell[] rowContainer;
  private int height;
  private int rowNum;

  /**
   * Builds the cell layouts of a sheet row
   *
   * @param adapter {@link XAdapter}
   * @param rowNum true row number
   */
  XRowHolder(XAdapter adapter, int rowNum) {
    this.rowNum = rowNum;
    Cell[] cells = adapter.sheet.getRow(rowNum);
    // rowNum is the true sheet row, so both the sheet and rowInfoArray are indexed by it directly.
    XRow info = adapter.rowInfoArray[rowNum];
    height = info.height;
    int mergedCount = info.getMergedCount();
    boolean hasMerged = mergedCount > 0;

    if (hasMerged) {
      // The span arrays are cleared for each row and keyed by a merge's left column, holding how
      // many extra columns and rows it covers: a range A1:C2 stores column 0 → 2 and row 0 → 1.
      adapter.spanColArray.clear();
      adapter.spanRowArray.clear();

      for (int i = 0; i < mergedCount; i++) {
        Range range = adapter.sheet
          .getMergedCells()[info.merged.get(i)];
        Cell top = range.getTopLeft();
        Cell bottom = range.getBottomRight();
        int left = top.getColumn();
        int colRangeLen = bottom.getColumn() - left;
        if (colRangeLen > 0) {
          adapter.spanColArray.put(left, colRangeLen);
        }
        int rowRangeLen = bottom.getRow() - top.getRow();
        if (rowRangeLen > 0) {
          adapter.spanRowArray.put(left, rowRangeLen);
        }
      }
    }

    // One model per column up to lastCol; columns past the row's cell array keep a default, empty
    // model.
    rowContainer = new XCell[adapter.lastCol];
    for (int i = 0; i < adapter.lastCol; i++) {
      XCell model = new XCell();
      rowContainer[i] = model;
      if (i >= cells.length) continue;
      Cell cell = cells[i];
      CellType type = cell.getType();
      if (type.equals(CellType.EMPTY)) {
        // A blank cell shows only its fill, which the adapter records for cells with content alone.
        CellFormat fill = cell.getCellFormat();
        if (fill != null) {
          RGB rgb = fill.getBackgroundColour().getDefaultRGB();
          model.bgColor = Color.rgb(rgb.getRed(), rgb.getGreen(), rgb.getBlue());
        }
        continue;
      }
      // Width starts at the column width; a merge over columns 2..4 adds widthMap[3] and
      // widthMap[4], sets rangeCol to 3 and moves i to 4, so the covered cells get no layout.
      int width = adapter.widthMap[i];
      model.bgColor = info.bgColors[i];
      if (hasMerged) {
        int rowRangeLen = adapter.spanRowArray.get(i, -1);
        if (rowRangeLen > 0) {
          for (int j = 0; j < rowRangeLen; j++) {
            // rangeRow adds up the heights of the rows below that the merge covers, which extends
            // the cell's drawn bottom.
            model.rangeRow += adapter.rowInfoArray[rowNum + j + 1].height;
          }
        }
        int colRangeLen = adapter.spanColArray.get(i, -1);
        if (colRangeLen > 0) {
          for (int j = 0; j < colRangeLen; j++) {
            width += adapter.widthMap[j + i + 1];
          }
          model.rangeCol = colRangeLen + 1;
          i += colRangeLen;
        }
      }
      model.width = width;
      CellFormat style = cell.getCellFormat();
      boolean wrap = false;
      model.fontSize = adapter.DefTextSize;
      Layout.Alignment layoutAlign = Layout.Alignment.ALIGN_NORMAL;
      if (style != null) {
        wrap = style.getWrap();
        Font font = style.getFont();
        // Point size is scaled by SStore.DP, and a bold weight above 400 selects the default bold
        // face.
        model.fontSize = (int) (font.getPointSize() * SStore.DP);
        if (font.getBoldWeight() > 400) {
          model.typeface = Typeface.DEFAULT_BOLD;
        }
        Alignment halign = style.getAlignment();
        if (halign == Alignment.CENTRE) {
          layoutAlign = Layout.Alignment.ALIGN_CENTER;
        } else if (halign == Alignment.RIGHT) {
          layoutAlign = Layout.Alignment.ALIGN_OPPOSITE;
        }
        VerticalAlignment valign = style.getVerticalAlignment();
        if (valign == VerticalAlignment.CENTRE) {
          model.vAlign = 1;
        } else if (valign == VerticalAlignment.BOTTOM) {
          model.vAlign = 2;
        }
      }
      // The paint is set to the cell's font first because isBoring and both layouts measure with
      // it.
      textPaint.setTextSize(model.fontSize);
      textPaint.setTypeface(model.typeface);
      String cellVal = StrUtils.rtrim(cell.getContents());
      BoringLayout.Metrics metrics = null;
      // Text width is the cell width minus horizontal padding on both sides.
      int maxTextWidth = width - XAdapter.CellPaddingScaledH * 2;
      boolean clipped = false;
      // Unwrapped single-line text uses BoringLayout with its measured metrics, and is clipped
      // when wider than the text width; other text uses StaticLayout.
      if (!wrap && (metrics = BoringLayout.isBoring(cellVal, textPaint)) != null) {
        model.layout = new BoringLayout(
          cellVal, textPaint,
          maxTextWidth, layoutAlign,
          1.15F, 0F, metrics, false
        );
        clipped = metrics.width > maxTextWidth;
      } else {
        model.layout = new StaticLayout(
          cellVal, 0, cellVal.length(), textPaint,
          maxTextWidth, layoutAlign,
          1.15F, 0f, false, null, 0
        );
      }
      model.height = model.layout.getHeight();
      // Text taller than the row and the merged rows below it, or wider than the cell, is marked
      // clipped, and drawCell then clips it to the cell.
      model.clipped = model.height > height + model.rangeRow || clipped;
    }
  }

  /**
   * Draws the row at vertical offset top, starting one pixel inside the fixed offsets. Cells
   * outside the range from XSheetView.areaX to endAreaX are not drawn but still move x forward.
   */
  public void bindModel(
    Canvas canvas, XAdapter adapter, int top
  ) {
    cellPos.left = adapter.offsetFixedX + 1;
    cellPos.top = adapter.offsetFixedY + top + 1;
    cellPos.bottom = cellPos.top + height;
    for (int i = 0; i < adapter.lastCol; i++) {
      XCell model = rowContainer[i];
      int width = model.width;
      // Empty and default models have width 0, so the plain column width is used instead.
      if (width == 0) {
        width = adapter.widthMap[i];
      }
      cellPos.right = cellPos.left + width;
      if (cellPos.right > XSheetView.areaX &&
        cellPos.left < XSheetView.endAreaX
      ) {
        int correctBottom = cellPos.bottom + model.rangeRow;
        // Cells spanning rows or columns are not drawn here but added to the adapter's
        // mergedRowCells, and mergedRowExists is set.
        if (model.rangeRow != 0 || model.rangeCol != 1) {
          adapter.mergedRowCells.add(
            new MergedRowCell(model, cellPos, rowNum, i, correctBottom)
          );
          adapter.mergedRowExists = true;
        } else {
          drawCell(canvas, model, i, correctBottom, false);
        }
      }
      // Skips the columns a horizontal merge covers: rangeCol 3 moves i forward by two more.
      i += model.rangeCol - 1;
      cellPos.left = cellPos.right;
    }
  }

  /**
   * Paints the fill, then the text, inside cellPos. The fill is painted for merged cells and for
   * any non-default colour. Vertical offset uses the space left in the row plus merged rows: with
   * row 40, rangeRow 0 and text height 20, bottom gives 20 minus padding and centre gives 10;
   * clipped text keeps the top padding.
   */
  public void drawCell(
    Canvas canvas, XCell model, int col, int correctBottom, boolean isMerged
  ) {
    if (isMerged || model.bgColor != XAdapter.DEF_BG_COLOR) {
      bgPaint.setColor(model.bgColor);
      canvas.drawRect(
        cellPos.left, cellPos.top,
        cellPos.right, correctBottom, bgPaint
      );
    }

    Layout layout = model.layout;
    if (layout != null) {
      textPaint.setTextSize(model.fontSize);
      textPaint.setTypeface(model.typeface);
      // In filter mode the first column's text uses a separate colour, and the paint is reset to
      // the default colour after drawing.
      if (SStore.filterMode && col == 0) {
        textPaint.setColor(-11043660);
      }
      int translateY = XAdapter.CellPaddingScaledV;
      if (model.vAlign != 0) {
        int remains = height + model.rangeRow - model.height;
        if (!model.clipped) {
          translateY = model.vAlign == 2 ?
            remains - XAdapter.CellPaddingScaledV :
            remains / 2;
        }
      }
      float x = cellPos.left + XAdapter.CellPaddingScaledH;
      float y = cellPos.top + translateY;
      // Clipped text is drawn inside a clip set one pixel in from the cell edges, between save and
      // restore; unclipped text just translates back afterwards.
      if (model.clipped) {
        canvas.save();
        canvas.clipRect(
          cellPos.left + 1, cellPos.top + 1,
          cellPos.right - 1, correctBottom - 1
        );
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
      } else {
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.translate(-x, -y);
      }
      textPaint.setColor(XAdapter.DEF_TEXT_COLOR);
    }
  }
}
