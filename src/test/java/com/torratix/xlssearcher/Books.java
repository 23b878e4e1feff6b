package com.torratix.xlssearcher;

import java.io.File;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.write.Blank;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Workbooks that the tests write with jxl. Sheet "Staff": a merged, bold, yellow header row over
 * all three columns above each team, then one row a person (the first extra one with a rose blank
 * cell); sheet "Stock": three rows, "Pens" merged down over the last two.
 */
public class Books {
    public static final String[][] TEAMS = {
        {"Sales team", "Anna Berg;Berlin;100", "Boris Lind;Oslo;200", "Clara Ruiz;Madrid;300"},
        {"Support team", "Dmitri Olsen;Berlin;400", "Eva Marsh;Dublin;500"},
    };

    /** Writes the workbook with extraRows more people at the end, for a sheet that scrolls. */
    public static File write(File file, int extraRows) throws Exception {
        file.getParentFile().mkdirs();
        WritableWorkbook book = Workbook.createWorkbook(file);
        WritableSheet staff = book.createSheet("Staff", 0);
        WritableCellFormat header = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 12, WritableFont.BOLD));
        header.setAlignment(Alignment.CENTRE);
        header.setBackground(Colour.YELLOW);
        WritableCellFormat fill = new WritableCellFormat();
        fill.setBackground(Colour.ROSE);
        int row = 0;
        for (String[] team : TEAMS) {
            staff.addCell(new Label(0, row, team[0], header));
            staff.mergeCells(0, row, 2, row);
            row++;
            for (int i = 1; i < team.length; i++, row++) {
                String[] person = team[i].split(";");
                for (int col = 0; col < person.length; col++) staff.addCell(new Label(col, row, person[col]));
            }
        }
        for (int i = 0; i < extraRows; i++, row++) {
            staff.addCell(new Label(0, row, "Person " + i));
            staff.addCell(new Label(1, row, "Town " + i));
            if (i == 0) staff.addCell(new Blank(2, row, fill));
        }
        WritableSheet stock = book.createSheet("Stock", 1);
        String[][] items = {{"Paper", "white"}, {"Pens", "blue"}, {"", "red"}};
        for (int r = 0; r < items.length; r++)
            for (int col = 0; col < 2; col++) stock.addCell(new Label(col, r, items[r][col]));
        stock.mergeCells(0, 1, 0, 2);
        book.write();
        book.close();
        return file;
    }
}
