/*
 * Holds a jxl Workbook along with an XAdapter, which is set separately after construction, and
 * lists the workbook's sheet names.
 */
package com.torratix.xlssearcher.store;

import java.util.ArrayList;
import java.util.Arrays;

import jxl.Workbook;

public class XWorkbook {

    private Workbook workbook;

    private XAdapter xAdapter;

    public XWorkbook(Workbook workbook) {
        this.workbook = workbook;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public boolean isWorkbookNotNull() {
        return workbook != null;
    }

    public XAdapter getXAdapter() {
        return xAdapter;
    }

    public void setXAdapter(XAdapter xAdapter) {
        this.xAdapter = xAdapter;
    }

    public ArrayList<String> getSheetNames(){
        // Copies the names into a mutable list; this needs a non-null workbook, which
        // isWorkbookNotNull can check first.
        return new ArrayList<>(Arrays.asList(workbook.getSheetNames()));
    }


}
