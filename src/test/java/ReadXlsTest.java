/*
 * Tests ReadXls.main end to end. Each test builds or writes a workbook with Apache POI in a JUnit
 * temporary folder, runs main with its path and an optional encoding, then reads back the
 * middle_lua.tmp file that main leaves in the working directory and compares the text. The
 * expected text pins down the format: sheet names, a {rows, columns} size per sheet, a 1-based
 * data_table per sheet, and a final READ_XLS_RESULT of 0 on success or 1 on failure. The output
 * path is fixed and shared by every test, so runs are kept apart by the cleanup after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadXlsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Removes the shared output after each test, so a later test that reads it can never pass on
     * text left behind by an earlier one.
     */
    @After
    public void deleteOutput() throws Exception {
        Files.deleteIfExists(Paths.get("middle_lua.tmp"));
    }

    /**
     * Writes the workbook to book.xls under the temporary folder; newFile fails if that name
     * already exists, so this can be called only once per test.
     */
    private String save(HSSFWorkbook wb) throws Exception {
        File file = tmp.newFile("book.xls");
        FileOutputStream out = new FileOutputStream(file);
        wb.write(out);
        out.close();
        return file.getPath();
    }

    /**
     * Decodes the whole output file with the given charset; if main wrote no file, readAllBytes
     * throws and the test fails.
     */
    private String output(String encoding) throws Exception {
        return new String(Files.readAllBytes(Paths.get("middle_lua.tmp")), encoding);
    }

    @Test
    public void convertsEverySheetInTheGivenEncoding() throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("Sheet1");
        HSSFRow header = sheet.createRow(0);
        header.createCell(0).setCellValue("id");
        header.createCell(1).setCellValue("name");
        header.createCell(2).setCellValue("note");
        HSSFRow values = sheet.createRow(1);
        values.createCell(0).setCellValue(1);
        values.createCell(1).setCellValue("apple");
        values.createCell(2);
        HSSFRow formulas = sheet.createRow(2);
        HSSFCell number = formulas.createCell(0);
        number.setCellFormula("A2*2");
        // Cached result of the formula; the expected third row shows 2.0 and apple!, which match
        // these cached values.
        number.setCellValue(2);
        HSSFCell text = formulas.createCell(1);
        text.setCellFormula("B2&\"!\"");
        text.setCellValue("apple!");
        HSSFRow merged = sheet.createRow(3);
        merged.createCell(0).setCellValue("merged");
        merged.createCell(1);
        merged.createCell(2);
        // Region covers row 4, columns A to C; the expected text repeats the top-left value in
        // every cell of the region.
        sheet.addMergedRegion(new CellRangeAddress(3, 3, 0, 2));
        // A sheet with no rows is expected to give size { 0, 0 } and an empty table {}.
        wb.createSheet("Empty");

        ReadXls.main(new String[] {save(wb), "UTF-8"});

        assertEquals("sheet_names = {\"Sheet1\",\"Empty\",} \n"
                + "sheet_sizes = {{4,3}, \n{ 0, 0 }, \n} \n"
                + "data_table = {{[1] = { [1] = [[id]],[2] = [[name]],[3] = [[note]],},\n"
                + "[2] = { [1] = [[1.0]],[2] = [[apple]],[3] = [[]],},\n"
                + "[3] = { [1] = [[2.0]],[2] = [[apple!]],[3] = [[]],},\n"
                + "[4] = { [1] = [[merged]],[2] = [[merged]],[3] = [[merged]],},\n"
                + "},{}, \n} \n"
                + "READ_XLS_RESULT = 0", output("UTF-8"));
    }

    @Test
    public void convertsMissingRowsAndCellsAndBooleanAndErrorValues() throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("Gaps");
        // The first row is index 2, so the table starts at [3] and entries [1] and [2] are absent;
        // size 7 is the last index 6 plus one, and 4 is the width of this row.
        HSSFRow values = sheet.createRow(2);
        values.createCell(0).setCellValue(true);
        values.createCell(1).setCellErrorValue(FormulaError.NA.getCode());
        HSSFCell bool = values.createCell(2);
        bool.setCellFormula("1=2");
        bool.setCellValue(false);
        HSSFCell error = values.createCell(3);
        error.setCellFormula("1/0");
        error.setCellErrorValue(FormulaError.DIV0.getCode());
        sheet.createRow(4).createCell(0).setCellValue("m");
        // Spans rows 5 and 6 even though row index 5 is never created; the expected text still
        // fills [6] with m in columns 1 and 2.
        sheet.addMergedRegion(new CellRangeAddress(4, 5, 0, 1));
        sheet.createRow(6).createCell(3).setCellValue("end");
        // Top-left cell A7 is absent, so the merged cells come out empty while D7 keeps end.
        sheet.addMergedRegion(new CellRangeAddress(6, 6, 0, 1));

        ReadXls.main(new String[] {save(wb), "UTF-8"});

        assertEquals("sheet_names = {\"Gaps\",} \n"
                + "sheet_sizes = {{7,4}, \n} \n"
                + "data_table = {{[3] = { [1] = [[TRUE]],[2] = [[#N/A]],[3] = [[FALSE]],[4] = [[#DIV/0!]],},\n"
                + "[4] = { },\n"
                + "[5] = { [1] = [[m]],[2] = [[m]],[3] = [[]],[4] = [[]],},\n"
                + "[6] = { [1] = [[m]],[2] = [[m]],[3] = [[]],[4] = [[]],},\n"
                + "[7] = { [1] = [[]],[2] = [[]],[3] = [[]],[4] = [[end]],},\n"
                + "},} \n"
                + "READ_XLS_RESULT = 0", output("UTF-8"));
    }

    @Test
    public void writesGbkWithoutEncoding() throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        wb.createSheet("数据");

        // With no encoding argument, the output must decode as GBK.
        ReadXls.main(new String[] {save(wb)});

        assertTrue(output("GBK").startsWith("sheet_names = {\"数据\",}"));
    }

    @Test
    public void reportsAFileThatCannotBeRead() throws Exception {
        File xlsx = tmp.newFile("book.xlsx");
        // The zip signature padded with zeros to 512 bytes makes the file look like an xlsx
        // package rather than a BIFF workbook.
        Files.write(xlsx.toPath(), Arrays.copyOf(new byte[] {'P', 'K', 3, 4}, 512));
        String locked;
        // POI holds this password per thread and uses it to encrypt the book that save writes;
        // clearing it in finally keeps every later save unencrypted.
        Biff8EncryptionKey.setCurrentUserPassword("secret");
        try {
            locked = save(new HSSFWorkbook());
        } finally {
            Biff8EncryptionKey.setCurrentUserPassword(null);
        }

        for (String book : new String[] {new File(tmp.getRoot(), "missing.xls").getPath(), xlsx.getPath(), locked}) {
            ReadXls.main(new String[] {book});
            // The path is the assertion message, so a failure names which of the three books was
            // not reported as a failure.
            assertEquals(book, "READ_XLS_RESULT = 1", output("GBK"));
        }
    }

    @Test
    public void printsFailureForUnknownEncoding() throws Exception {
        String book = save(new HSSFWorkbook());
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Captures stdout as UTF-8 so the Chinese failure message can be matched; the original
        // stream is restored in finally even if main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            ReadXls.main(new String[] {book, "NO-SUCH-ENCODING"});
        } finally {
            System.setOut(stdout);
        }

        assertTrue(new String(printed.toByteArray(), "UTF-8").contains("文件导出失败!"));
    }
}
