/*
 * Converts the first sheet-by-sheet contents of an .xls workbook, read through Apache POI's HSSF
 * classes, into one text block and writes it to middle_lua.tmp in the current directory. main
 * opens the file named by argv[0], copies each merged region's top-left value into that region's
 * other cells, then walks rows and cells, building three tables: sheet_names, sheet_sizes and
 * data_table. The block ends with READ_XLS_RESULT = 0. If the workbook cannot be opened or read,
 * only READ_XLS_RESULT = 1 is written. argv[1] optionally names the output charset, and GBK is the
 * default.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.UnsupportedFileFormatException;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;

public class ReadXls { 
    /**
     * Writes content to path using the charset named by type, replacing any existing file.
     * Failures, including an unknown charset name, are printed and swallowed, so the caller never
     * learns whether the file was written.
     */
    public static void write(String path, String content, String type)
    {
        try {
            FileOutputStream fos = new FileOutputStream(path);
            Writer out = new OutputStreamWriter(fos, type);
            out.write(content);
            out.close();
            fos.close();
        }catch(Exception e) {
            e.printStackTrace();
            System.out.println("文件导出失败!");
        }
    }

    public static void main(String argv[]) throws Exception{
        HSSFWorkbook wb = null;
        POIFSFileSystem fs = null;
        String readResult = "READ_XLS_RESULT = ";
        // These two codes are the only values appended after READ_XLS_RESULT = , so a reader of
        // the output file can tell success from a read failure.
        int EXEC_SUCCESS = 0;
        int EXEC_FILE_FAILED = 1;
        try{
            // get file
            FileInputStream fileInput = new FileInputStream(argv[0]);
            fs = new POIFSFileSystem(fileInput);
            wb = new HSSFWorkbook(fs);
            
            String xlsStrData = new String();
            String dataTable = new String();
            String sheetName = new String();
            String sheetSize = new String();
            int sheetRowNum;
            int sheetCellNum;

            sheetName = "sheet_names = {";
            sheetSize = "sheet_sizes = {";
            dataTable += "data_table = {";
            
            for(int i = 0; i < wb.getNumberOfSheets(); i++)
            {
                HSSFSheet sheet = wb.getSheetAt(i);

                // The sheet counts as empty when its first and last row indexes are equal, which
                // includes a sheet with a single row. Such a sheet gets { 0, 0 } as its size and
                // {} as its data.
                boolean isEmpty = (sheet.getFirstRowNum() == sheet.getLastRowNum());
                sheetName += "\"" + sheet.getSheetName() + "\"" + ",";
                String sheetData = new String();
                if(isEmpty == false)
                {
                    sheetData += "{";
                    // getLastRowNum is zero-based, so a last row index of 9 gives a row count of
                    // 10.
                    sheetRowNum = sheet.getLastRowNum() + 1;
                    // The column count comes only from the first physical row, and getLastCellNum
                    // is one past its last cell index.
                    sheetCellNum = sheet.getRow(sheet.getFirstRowNum()).getLastCellNum();
                    sheetSize += "{" + sheetRowNum + "," + sheetCellNum + "}, \n";
                    //合并单元格
					int sheetmergerCount = sheet.getNumMergedRegions();    
    				for(int sheetmergerIndex = 0; sheetmergerIndex < sheetmergerCount ; sheetmergerIndex++){    
        				CellRangeAddress ca = sheet.getMergedRegion(sheetmergerIndex);
        				// CellUtil.getRow and getCell create the row or cell when it is missing,
        				// so hc exists even for an unused top-left position.
        				Cell hc = CellUtil.getCell(CellUtil.getRow(ca.getFirstRow(), sheet), ca.getFirstColumn());

        				int firstrow    = ca.getFirstRow();
       		 			int lastrow     = ca.getLastRow();
        				int firstcolumn = ca.getFirstColumn();
        				int lastcolumn  = ca.getLastColumn();
        				for(int r = firstrow; r <= lastrow ; r++){
      				  		Row row = CellUtil.getRow(r, sheet);
     				   		for(int c = firstcolumn; c <= lastcolumn ; c++){
								// Every cell of the region except the top-left one receives the
								// top-left's toString text. Merged cells therefore repeat the
								// value in the output instead of appearing empty. This changes
								// only the in-memory workbook.
								if(r != firstrow || c != firstcolumn){
       				     			Cell merge_cell = CellUtil.getCell(row, c);
			  		      			merge_cell.setCellValue(hc.toString()); 
								}
	    					}
						}
    				}    	

                    int startCell = 0;
                    int endCell = 0;
                    // The column range is taken from the second row (index 1) when the sheet has
                    // rows past index 1. startCell is overwritten for every row below, so only
                    // endCell carries over between rows.
                    if(sheet.getLastRowNum() > 1 && sheet.getRow(1) != null) {
                        startCell = sheet.getRow(1).getFirstCellNum();
                        endCell = sheet.getRow(1).getLastCellNum();
                    }
    
                    for(int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++)
                    {
                        HSSFRow row = sheet.getRow(r);
                        String rowStrData = new String();
                        rowStrData += "[";
                        // Keys are one-based, so row index 0 is written as [1] = { .
                        rowStrData += (r + 1);
                        rowStrData += "]";
                        rowStrData += " = { ";
                        // A missing row still produces an empty entry, which keeps the row keys
                        // continuous.
                        if(row == null) {
                            sheetData += rowStrData + "}," + "\n";
                            continue;
                        }
                        startCell = row.getFirstCellNum(); 

                        // If the second row did not set endCell, the first non-null row sets it.
                        // It then applies to every later row, so cells past that column are not
                        // written.
                        if(endCell == 0) {
                            endCell = row.getLastCellNum();
                        }

                        // endCell is exclusive. For example, startCell 0 and endCell 3 emit keys
                        // [1] to [3].
                        for(int c = startCell; c < endCell; c++)
                        {
							// create cell_data row start
							HSSFCell cell = row.getCell(c);
                            String cellKey = new String();
                            cellKey += "[";
                            cellKey += (c + 1);
                            cellKey += "]";
                            cellKey += " = ";

                            String cellData = new String();
                            cellData += cellKey;

                            // A missing cell inside the range is written as an empty [[]] value,
                            // so every row of the range has a key for each column.
                            if(cell == null) {
                                cellData += "[[]],";
                            }
                            else{
                                int cell_type = cell.getCellType();
                                switch(cell_type) {
                                    case HSSFCell.CELL_TYPE_NUMERIC: 
                                        cellData += "[[" + cell.getNumericCellValue() + "]],";
                                        break;
                                    case HSSFCell.CELL_TYPE_STRING:
                                        cellData += "[[" + cell.getStringCellValue() + "]],";
                                        break;
                                    case HSSFCell.CELL_TYPE_FORMULA:
                                        {
                                            // Formula cells output their last cached result rather
                                            // than being re-evaluated. A boolean result becomes
                                            // TRUE or FALSE, and an error result becomes its error
                                            // text.
                                            int formula_result_type = cell.getCachedFormulaResultType();
                                            switch(formula_result_type) {
                                                case HSSFCell.CELL_TYPE_NUMERIC: 
                                                    cellData += "[["+cell.getNumericCellValue()+"]],";
                                                    break;
                                                case HSSFCell.CELL_TYPE_BOOLEAN:
                                                    cellData += "[["+(cell.getBooleanCellValue() ? "TRUE" : "FALSE")+"]],";
                                                    break;
                                                case HSSFCell.CELL_TYPE_ERROR:
                                                    cellData += "[["+ErrorEval.getText(cell.getErrorCellValue())+"]],";
                                                    break;
                                                default:
                                                    // The remaining cached result types are read as
                                                    // strings.
                                                    cellData += "[["+cell.getStringCellValue()+"]],";
                                                    break;
                                            }
                                        }
                                        break;
                                    default:
                                        // Boolean, blank and error cells fall back to the cell's
                                        // toString text.
                                        cellData += "[[" + cell.toString() + "]],";
                                        break;
                                }
                            }
							rowStrData += cellData;
                        }
						// create a row code == [x]-line-end
                        sheetData += rowStrData + "}," + "\n";
                    }
					// create a sheet-datatable == [sheetx]
                    sheetData += "},";
                    dataTable += sheetData;
                }
                // sheet is empty !!!
                else{
                    // Empty sheets still add an entry to each table, so position i in sheet_names,
                    // sheet_sizes and data_table always refers to the same sheet.
                    sheetSize += "{ 0, 0 }, \n";
                    sheetData += "{}, \n";
                    dataTable += "{}, \n";
                }
            }
            // all sheet over !!!
            sheetName += "} \n";
            sheetSize += "} \n";
            xlsStrData += sheetName;
            xlsStrData += sheetSize;
            xlsStrData += dataTable;
            xlsStrData += "} \n";
            readResult += EXEC_SUCCESS;
            xlsStrData += readResult;

            // Without a second argument the output is encoded as GBK.
            if(argv.length < 2) {
                write("middle_lua.tmp", xlsStrData, "GBK");
            }else {
                write("middle_lua.tmp", xlsStrData, argv[1]);
            }
            // Returning here keeps the success block from being followed by the failure status.
            return;
        }catch(IOException | UnsupportedFileFormatException | EncryptedDocumentException e){
            e.printStackTrace();
            // On failure the file holds only READ_XLS_RESULT = 1, with no tables.
            readResult += EXEC_FILE_FAILED;

            if(argv.length < 2) {
                write("middle_lua.tmp", readResult, "GBK");
            }else {
                write("middle_lua.tmp", readResult, argv[1]);
            }
        }
    }
}
