/*
 * Writes the measurement session held in LoadSavedFile's static buffers out in four forms: through
 * XlsExporter, as CSV text, as a bracketed text report, or as a formatted XLSX report with hourly
 * averages. Every export reads shared static state (LoadSavedFile's buffers and strings, AppUI's
 * unit, chamber and display flags) instead of parameters, so a session must be loaded before any
 * export runs. exportCSV writes corrected chamber values back into LoadSavedFile.fileBuffer, so
 * later readers of fileBuffer see them. exportXLSXReport takes its hourly table from
 * GetHourlyAverageList, which trims lines through GetTrimmedDataSession and groups them into
 * hours. The three exports that write files here log their failures with Logging.main and rethrow
 * them unchecked.
 */
package MainMenu;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.LinkedList;

import jxl.read.biff.BiffException;
import jxl.write.WriteException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * All members are static and the class keeps no state of its own; it reads, and in exportCSV also
 * writes, the static fields of LoadSavedFile.
 */
public class DataExporter
{
    /**
     * Hands all work to XlsExporter with the device type from AppUI; any exception from
     * construction or export reaches the caller without being logged here.
     */
    public static void exportXLS(File outputFile) throws BiffException, WriteException, InterruptedException, IOException
    {
        Logging.main("DataExporter.exportXLS(" + outputFile + ") called.");

        XlsExporter exporter = new XlsExporter(outputFile, AppUI.deviceType);

        exporter.export();
    }

    /**
     * Two passes over fileBuffer. The first replaces the chamber CPM fields at indices 10 and 11
     * of a data line with the value in its flag field when that flag contains "true". The second
     * writes every line, cutting the two trailing flag fields off data lines. Lines containing
     * "H,", "Z," or "D," count as non-data and pass through both passes unchanged, and a footer
     * with serial, calibration date and both CF values follows the lines.
     */
    public static void exportCSV(File outputFile){

        String outputFileName = outputFile.getAbsolutePath();
        // Three fixed decimals; for example 0.5 prints as 0.500.
        DecimalFormat cfFormat = new DecimalFormat("0.000");
        boolean wasLineModified = false;
        // Holds the field count of the last data line seen in the first pass; the second pass cuts
        // every data line to this count minus two, so all data lines are assumed to share one
        // length.
        int sampleLength = 0;
        // Opening the PrintWriter creates or truncates the file; after that it records write
        // errors internally rather than throwing, so only a failure to open reaches the catch
        // below. Try-with-resources flushes and closes it even if a loop throws.
        try (PrintWriter pw = new PrintWriter(outputFileName) ) {
            
            //check and correct chamber CPM value if chamber fan(s) were stopped.
            for( int i = 0; i < LoadSavedFile.fileBuffer.size(); i++ )
            {                
                // contains matches anywhere in the line, so any line that holds one of these
                // two-character pairs is treated as non-data.
                if(!LoadSavedFile.fileBuffer.get(i).contains("H,") &&
                   !LoadSavedFile.fileBuffer.get(i).contains("Z,") &&
                   !LoadSavedFile.fileBuffer.get(i).contains("D,"))
                {
                    // split keeps spaces around fields and drops trailing empty fields, so
                    // sampleLength counts up to the last non-empty field only.
                    String[] strLine_parsed = LoadSavedFile.fileBuffer.get(i).split(",");
                    sampleLength = strLine_parsed.length;
                                    
                    // for ch 1 cpm if chamber fan was stopped
                    if(strLine_parsed[sampleLength-2].contains("true"))
                    {
                        // substring(5) drops the first five characters of the flag field and every
                        // ")" is removed; a field "true(412)" gives "412". A flag field shorter
                        // than five characters throws StringIndexOutOfBoundsException, which this
                        // method's catch does not handle. The flag field stays in place, so the
                        // same correction, with the same result, runs again on every export.
                        strLine_parsed[10] = strLine_parsed[sampleLength-2].substring(5).replaceAll("\\)", "").trim();
                        wasLineModified = true;
                    }
                    
                    // for ch 2 cpm if chamber fan was stopped
                    if(strLine_parsed[sampleLength-1].contains("true"))
                    {
                        // Same correction for chamber 2, from the last field into index 11.
                        strLine_parsed[11] = strLine_parsed[sampleLength-1].substring(5).replaceAll("\\)", "").trim();
                        wasLineModified = true;
                    }
                    
                    if(wasLineModified)
                    {
                        // Rejoining with plain commas stores the change in the shared fileBuffer,
                        // so exportRRMText and GetHourlyAverageList see the corrected chamber
                        // values whenever they read fileBuffer.
                        LoadSavedFile.fileBuffer.set(i, (String.join(",",strLine_parsed)));
                    }
                    
                    // Reset per line, so a change on one line does not cause later unchanged lines
                    // to be rewritten.
                    wasLineModified = false;
                }
            }
            
            // Runs only after every correction from the first pass is in place, and writes lines
            // in buffer order.
            for( int i = 0; i < LoadSavedFile.fileBuffer.size(); i++ )
            {                  
                String[] strLine_parsed = LoadSavedFile.fileBuffer.get(i).split(",");
                String strLine = LoadSavedFile.fileBuffer.get(i);
                
                //write data to file
                if(LoadSavedFile.fileBuffer.get(i).contains("H,") ||
                   LoadSavedFile.fileBuffer.get(i).contains("Z,") ||
                   LoadSavedFile.fileBuffer.get(i).contains("D,"))
                {}
                else
                {
                    // Only a data line sets sampleLength, so the array is made here.
                    String[] strLine_corrected = new String[(sampleLength - 2)];
                    //correct data line
                    for(int j = 0; j < (sampleLength - 2); j++)
                    {
                        // With sampleLength 24, fields 0 to 21 are kept and the two flag fields at
                        // 22 and 23 are dropped. A data line with fewer than sampleLength - 2
                        // fields throws ArrayIndexOutOfBoundsException, which is not caught here.
                        strLine_corrected[j] = strLine_parsed[j];
                    }
                    // Only the written line is shortened; the loaded data keeps its flag fields
                    // for the next export.
                    strLine = String.join(",", strLine_corrected);
                }
                // AppUI.newline ends every line, header lines included.
                pw.write(strLine + AppUI.newline);
            }
            
            // One blank line separates the data from the footer; tabs line up the values after the
            // labels.
            pw.write(AppUI.newline + "Instrument Serial:\t" + LoadSavedFile.strInstrumentSerial + AppUI.newline);
            pw.write("Calibration Date =\t" + LoadSavedFile.strCalDate + AppUI.newline);
            pw.write("Chamber 1 CF:\t\t" + cfFormat.format(LoadSavedFile.LoadedReconCF1) + AppUI.newline);
            pw.write("Chamber 2 CF:\t\t" + cfFormat.format(LoadSavedFile.LoadedReconCF2) + AppUI.newline);                    
        } catch (FileNotFoundException fnfEx ){
            // Only a failure to open the file lands here; it is logged and rethrown unchecked, so
            // callers need no throws clause.
            Logging.main("ERROR: FileNotFoundException in DataExporter.exportCSV()!");
            throw new UncheckedIOException(fnfEx);
        }
    }

    /**
     * Builds a text report. Every fileBuffer line containing "=DB" is written in brackets, data
     * lines without their two trailing flag fields. Customer and test site blocks follow, then a
     * summary of start, end, duration, total movements, average humidity, pressure and
     * temperature, the CF values and the report strings from LoadSavedFile. All values come from
     * one pass over the buffer; any exception is logged with its stack trace and rethrown as
     * IllegalStateException.
     */
    public static void exportRRMText(File outputFile)
    {
        LinkedList<String> modifiedDataBuffer = new LinkedList<String>();
        String outputFileName  = outputFile.getAbsolutePath();
        java.text.DecimalFormat cfFormat = new java.text.DecimalFormat("0.000");
        java.text.DecimalFormat formatTenth = new java.text.DecimalFormat("0.0");
        java.text.DecimalFormat formatHundredth = new java.text.DecimalFormat("0.00");
        // CRLF line ends are fixed here, independent of the AppUI.newline that exportCSV uses.
        String newline = "\r\n";

        // h with a gives a 12-hour clock with an AM/PM marker; in an English locale 14:05:09
        // renders as 2:05:09 PM.
        java.time.format.DateTimeFormatter dateForm = java.time.format.DateTimeFormatter.ofPattern("M/d/uuuu h:mm:ss a");
        // Both default to the moment of export, so if the buffer has no S or no E line that end of
        // the test stays at the export time.
        java.time.LocalDateTime startOfTest = java.time.LocalDateTime.now();
        java.time.LocalDateTime endOfTest = java.time.LocalDateTime.now();

        boolean beginAveraging = false;
        // Sums run from the S line up to a Z line and are divided by averageCount after the loop.
        int averageCount = 0;
        int totalMovements = 0;
        float averageTemp = 0.0f;
        float averagePres = 0.0f;
        float averageHum = 0.0f;
        float hours, minutes, seconds;
        String strTotalTestDuration;
        String[] lineParsed;
        String strStartDateTime;
        String strEndDateTime;
        String strDurSeconds;
        String strDurMinutes;
        String strDurDays;
        String strDurHours;
        // Points at lineParsed unless the line is cut, so header lines and unflagged lines are
        // written with all fields, untrimmed.
        String [] newStringArray = null;
        
        try{
            
            for (int i = 0; i < LoadSavedFile.fileBuffer.size(); i++) {
                // No trimming here; the tag checks below use contains, so spaces around field 2 do
                // not affect them.
                lineParsed = LoadSavedFile.fileBuffer.get(i).split(",");
                newStringArray = lineParsed;                
                
                // The joined line is searched, so "=DB" may sit in any field. Lines without it are
                // left out of both the report and the averages.
                if(String.join(",", lineParsed).contains("=DB")){
                    //don't modify header lines starting with H or Z
                    if(lineParsed[2].contains("H") || lineParsed[2].contains("Z"))
                    {
                        //do nothing
                    }
                    else
                    {
                        //ignore chamber 1 and 2 CPM columns if chamber fan was stopped
                        if((lineParsed[lineParsed.length - 1].contains("true")) || (lineParsed[lineParsed.length - 1].contains("false")))
                        {
                            // Cut only when the last field contains "true" or "false"; the copy
                            // drops the last two fields and trims the rest, so 24 fields become
                            // 22.
                            newStringArray = new String[(lineParsed.length - 2)];
                            for(int j = 0; j < newStringArray.length; j++)
                            {
                                newStringArray[j] = lineParsed[j].trim();
                            }
                        }                            
                    }                                    

                    // Field 2 is tested with contains for each tag in turn, so one tag field can
                    // enter several branches. Fields 3 to 8 give year, month, day, hour, minute
                    // and second, with "20" put before the year; the ISO parser needs two digits
                    // in each part, so an unpadded 7 for a month throws and ends the export.
                    if( lineParsed[2].contains("S") ) {
                        startOfTest = java.time.LocalDateTime.parse("20" + lineParsed[3].trim() + "-" + lineParsed[4].trim() + "-" +
                                                                    lineParsed[5].trim() + 'T' + lineParsed[6].trim() + ":" +
                                                                    lineParsed[7].trim() + ":" + lineParsed[8].trim() );
                        // The S line itself is summed below, because beginAveraging is already
                        // true when the sums are reached.
                        beginAveraging = true;
                    }
                    if( lineParsed[2].contains("E") ) {
                        endOfTest = java.time.LocalDateTime.parse("20" + lineParsed[3].trim() + "-" + lineParsed[4].trim() + "-" +
                                                                  lineParsed[5].trim() + 'T' + lineParsed[6].trim() + ":" +
                                                                  lineParsed[7].trim() + ":" + lineParsed[8].trim() );
                    }
                    // Checked after S, so a Z line stops accumulation and is not summed itself.
                    if( lineParsed[2].contains("Z") ) {
                            beginAveraging = false;
                    }
                    //only accumulate tilts & sensor values from the start line until a Z line
                    if( beginAveraging ) {
                        // Fields 9, 15, 18 and 21 are summed as movements, humidity, pressure and
                        // temperature; a non-numeric value in any of them throws
                        // NumberFormatException into the catch below.
                        averageCount++;
                        totalMovements = totalMovements + Integer.parseInt(lineParsed[9].trim());
                        averageHum = averageHum + Float.parseFloat(lineParsed[15].trim());
                        averagePres = averagePres + Float.parseFloat(lineParsed[18].trim());
                        averageTemp = averageTemp + Float.parseFloat(lineParsed[21].trim());
                    }
                    // Lines are kept in buffer order.
                    modifiedDataBuffer.add(String.join(",", newStringArray));
                }
            }
            
                // Float division: with no S line averageCount stays 0, so the averages become NaN
                // instead of throwing.
                averageHum = averageHum/averageCount;
                averageTemp = averageTemp/averageCount;
                averagePres = averagePres/averageCount;
                
                strStartDateTime = dateForm.format(startOfTest);
                strEndDateTime = dateForm.format(endOfTest);

                // Each ChronoUnit count is truncated toward zero and taken separately, so the
                // remainders below can be formed from them.
                hours = (float)ChronoUnit.HOURS.between(startOfTest, endOfTest);
                minutes = (float)ChronoUnit.MINUTES.between(startOfTest, endOfTest);
                seconds = (float)ChronoUnit.SECONDS.between(startOfTest, endOfTest);

                // For 26 h 5 min 7 s: hours 26, minutes 1565, seconds 93907, which gives 1 day, 2
                // hours, 5 minutes, 7 seconds.
                strDurSeconds = Integer.toString((int)(seconds % 60));
                strDurMinutes = Integer.toString((int)(minutes % 60));
                strDurDays = Integer.toString((int)(hours / 24));
                strDurHours = Integer.toString((int)(hours % 24));

                strTotalTestDuration = strDurDays + " days, " + strDurHours + " hours, " + strDurMinutes + " minutes, " + strDurSeconds + " seconds" ;
                // The file is opened only after all parsing has succeeded, so a parse failure
                // leaves any existing file at this path untouched.
                PrintWriter pw = new PrintWriter(outputFileName) ;
                for(int i = 0; i < modifiedDataBuffer.size(); i++)
                {
                    // Each kept line is wrapped in square brackets.
                    pw.write("[" + modifiedDataBuffer.get(i) + "]" + newline);
                }
                // Four blank lines separate the data block from the information blocks.
                pw.write(newline);
                pw.write(newline);
                pw.write(newline);
                pw.write(newline);
                pw.write("Customer Information:" + newline);
                // trim() is called on these strings directly, so each must be non-null; a null
                // throws into the catch.
                pw.write(LoadSavedFile.strCustomerInfo.trim());
                pw.write(newline);
                pw.write(newline);
                pw.write("Test Site Information:" + newline);
                pw.write(LoadSavedFile.strTestSiteInfo.trim());
                pw.write(newline);
                pw.write(newline);
                pw.write("SUMMARY: " + newline);
                pw.write("Instrument Serial: " +  LoadSavedFile.strInstrumentSerial.trim() + newline);
                pw.write("Start Date/Time: " + strStartDateTime + newline);
                pw.write("End Date/Time: " + strEndDateTime + newline);
                pw.write("Total Test Duration: " + strTotalTestDuration + newline);
                pw.write("Total Movements: " + Integer.toString(totalMovements) + newline);
                // One decimal for humidity and pressure, two for temperature; 1013.27 prints as
                // 1013.3.
                pw.write("Avg. Humidity = " + formatTenth.format(averageHum) + "%" + newline);
                pw.write("Avg. Pressure = " + formatTenth.format(averagePres) + "mBar" + newline);
                pw.write("Avg. Temperature = " + formatHundredth.format(averageTemp) + "C" + newline);
                pw.write("Chamber 1 CF: " + cfFormat.format(LoadSavedFile.LoadedReconCF1) + newline);
                pw.write("Chamber 2 CF: " + cfFormat.format(LoadSavedFile.LoadedReconCF2) + newline);
                pw.write("Calibration Date = " + LoadSavedFile.strCalDate + newline);
                pw.write("Protocol: " + LoadSavedFile.strReportProtocol.trim() + newline);
                pw.write("Tampering: " + LoadSavedFile.strReportTampering.trim() + newline);
                pw.write("Weather: " + LoadSavedFile.strReportWeather.trim() + newline);
                pw.write("Mitigation: " + LoadSavedFile.strReportMitigation.trim() + newline);
                pw.write("Comment: " + LoadSavedFile.strReportComment.trim() + newline);
                pw.write("Location: " + LoadSavedFile.strLocation.trim() + newline);
                pw.write(newline);
                pw.write(newline);
                pw.write("Analyzed By: " + LoadSavedFile.strAnalyzedBy.trim() + newline);
                pw.write("Deployed By: " + LoadSavedFile.strDeployedBy.trim() + newline);
                // The last line gets no trailing newline.
                pw.write("Retrieved By: " + LoadSavedFile.strRetrievedBy.trim());
                // close() flushes the buffered text to disk.
                pw.close();
            } catch( Exception anyEx ) {
                Logging.main("ERROR: Exception in DataExporter.exportRRMText()!");
                
                // The stack trace is captured into a string for the log; the rethrow wraps the
                // original exception as its cause.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                anyEx.printStackTrace(pw);
                Logging.main(sw.toString()); // stack trace as a string
                throw new IllegalStateException("The text report could not be written", anyEx);
            }
    }

    /**
     * Builds a one-sheet XLSX report: header lines, optional customer, site and location blocks,
     * calibration date, start and end, the overall radon average in large red type, optional
     * deployment fields, then one row per hour. The overall average is the mean of the hourly
     * radon values, optionally without the first four hours. Any exception after the file is
     * opened is logged, the file is deleted and an IllegalStateException is thrown; exceptions
     * before that point reach the caller directly.
     */
    public static void exportXLSXReport(File outputFile){
        
        // LL is the stand-alone month and parses like MM. The calibration string must be
        // month/day/four-digit year; start and end strings must be month-day-year followed by
        // 24-hour time.
        SimpleDateFormat calDateInputFormat = new SimpleDateFormat("LL/dd/yyyy");
        SimpleDateFormat startEndDateInputFormat = new SimpleDateFormat("LL-dd-yyyy HH:mm");
        LinkedList<Row> listHourlyRows = new LinkedList<Row>();
            
        // Fetched once and used for both the overall average and the hourly table, so both follow
        // the same unit and chamber settings.
        LinkedList<Object[]> listSessionAverages = GetHourlyAverageList();
        int startAverage;

            // Hours before index startAverage are left out of the average but still appear in the
            // hourly table.
            if(AppUI.excludeFirst4Hours)
            {
                startAverage = 4;
            }
            else {startAverage = 0;}

            int intNumHoursCounted = 0;

        double dblFinalRadonAvg1 = 0.0;
        double dblFinalRadonAvg2 = 0.0;

            for(int i = 0; i < listSessionAverages.size(); i++)
            {
                if(i >= startAverage)
                {
                    if(!AppUI.boolUseTwoChambers)
                    {
                        // Index 2 holds the radon value (the two-chamber mean in one-chamber mode,
                        // chamber 1 otherwise); the cast needs a Double there, which
                        // GetHourlyAverageList stores.
                        dblFinalRadonAvg1 = dblFinalRadonAvg1 + (double)listSessionAverages.get(i)[2];
                    }

                    else
                    {
                        dblFinalRadonAvg1 = dblFinalRadonAvg1 + (double)listSessionAverages.get(i)[2];
                        // With two chambers index 3 holds chamber 2; in one-chamber mode index 3
                        // is the tilt value and is never read here.
                        dblFinalRadonAvg2 = dblFinalRadonAvg2 + (double)listSessionAverages.get(i)[3];
                    }

                    intNumHoursCounted++;
                }
            }

            if(!AppUI.boolUseTwoChambers)
            {
                // With 6 hourly values and the exclusion on, indices 4 and 5 are summed and
                // divided by 2. If no hour is counted, 0.0 / 0 yields NaN.
                dblFinalRadonAvg1 = dblFinalRadonAvg1 / intNumHoursCounted;
            }

            else
            {
                dblFinalRadonAvg1 = dblFinalRadonAvg1 / intNumHoursCounted;
                dblFinalRadonAvg2 = dblFinalRadonAvg2 / intNumHoursCounted;
            }
            
            String strRadonUnit;
            // AppUI.unitType picks the label, as it does the values. (char)0xB3 is superscript
            // three, giving "Bq/m³".
            if(AppUI.unitType.equals("US")) {strRadonUnit = "pCi/L";}
            else{strRadonUnit = "Bq/m" + (char)0xB3;}
            
            // The stream truncates any existing file at once. Resources close in reverse order
            // before the catch runs, so the file is already closed when the catch deletes it.
            try (FileOutputStream output = new FileOutputStream(outputFile.getAbsolutePath());
                 //Blank workbook
                 XSSFWorkbook workbook = new XSSFWorkbook()){
                
                //Create a blank sheet
                XSSFSheet sheet1 = workbook.createSheet("Radon Report");

                // "0" shows whole numbers and "0.0" one decimal; 12.46 displays as 12 and 12.5
                // respectively.
                String strFormat0 = "0";
                String strFormat1 = "0.0";
                DataFormat fmt = workbook.createDataFormat();
                // In the hourly table csOne goes on Double cells and csZero on String and Long
                // cells; csZero also replaces csOne on the SI radon columns further down.
                CellStyle csOne = workbook.createCellStyle();
                CellStyle csZero = workbook.createCellStyle();

                csOne.setDataFormat(fmt.getFormat(strFormat1));
                csZero.setDataFormat(fmt.getFormat(strFormat0));

                // Creating Large plain font
                XSSFFont plainFontBig = workbook.createFont();

                plainFontBig.setFontHeightInPoints((short)14);
                plainFontBig.setFontName("Sans");
                plainFontBig.setBold(false);

                // Creating style to associate with Large font
                CellStyle stylePlainBig = workbook.createCellStyle();

                stylePlainBig.setFont(plainFontBig);

                // Creating Medium plain font
                XSSFFont plainFontMed = workbook.createFont();

                plainFontMed.setFontHeightInPoints((short)12);
                plainFontMed.setFontName("Sans");
                plainFontMed.setBold(false);

                // Creating style to associate with Medium font
                CellStyle stylePlainMed = workbook.createCellStyle();

                stylePlainMed.setFont(plainFontMed);

                // Creating Bold small font
                XSSFFont boldFontSmall = workbook.createFont();

                boldFontSmall.setFontHeightInPoints((short)10);
                boldFontSmall.setFontName("Sans");
                boldFontSmall.setBold(true);

                // Creating style to associate with Bold small font
                CellStyle styleBoldSmall = workbook.createCellStyle();

                styleBoldSmall.setFont(boldFontSmall);

                // Creating Large bold red font
                XSSFFont redFontBig = workbook.createFont();

                redFontBig.setFontHeightInPoints((short)14);
                redFontBig.setFontName("Sans");
                redFontBig.setBold(true);
                // IndexedColors supplies a palette index, so the red is set by index rather than
                // by RGB value.
                redFontBig.setColor(IndexedColors.RED.getIndex());

                // Creating style to associate with Large red font
                CellStyle styleRedRadon = workbook.createCellStyle();

                styleRedRadon.setFont(redFontBig);

                // Create wrapped text style for long strings
                CellStyle styleWrapped = workbook.createCellStyle();

                // Wrapped text shows more than one line only in a taller row, hence the 3× heights
                // set on the rows that use this style.
                styleWrapped.setWrapText(true);

                // rowPos is the next row to create and colPos the current column; every block
                // advances rowPos itself, and += 2 leaves one blank row between blocks.
                int rowPos = 0;
                int colPos = 0;
                // Set when the hourly labels are written: colRadon1 always ends up 2, and
                // colRadon2 becomes 3 with two chambers and stays 0 otherwise, which later turns
                // off the second SI pass.
                int colRadon1 = 0;
                int colRadon2 = 0;

                //Get current date time
                Date dateNow = new Date();

                //Header part
                sheet1.createRow(rowPos).createCell(colPos).setCellValue(AppUI.dateFormat.format(dateNow));
                // createRow returned the new row; getRow fetches it again to style its only cell.
                sheet1.getRow(rowPos).getCell(colPos).setCellStyle(stylePlainBig);

                rowPos++;
                sheet1.createRow(rowPos).createCell(colPos).setCellValue("RDT " + MainMenuUI.appUI.version);
                sheet1.getRow(rowPos).getCell(colPos).setCellStyle(stylePlainMed);

                rowPos++;
                sheet1.createRow(rowPos).createCell(colPos).setCellValue("Instrument SN: " + LoadSavedFile.strInstrumentSerial);
                sheet1.getRow(rowPos).getCell(colPos).setCellStyle(stylePlainMed);

                rowPos += 2;

                // If showing deployment/customer info
                if(AppUI.showDepInfXLSXReport)
                {
                    // In this block the text comes from the UI's text fields, not from
                    // LoadSavedFile.
                    sheet1.createRow(rowPos).createCell(colPos).setCellValue("CUSTOMER INFORMATION");
                    sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                    rowPos++;
                    sheet1.createRow(rowPos).createCell(colPos).setCellValue(MainMenuUI.appUI.txtCustomerInfo.getText());
                    sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleWrapped);
                    // Three default row heights give the wrapped text room for about three lines.
                    sheet1.getRow(rowPos).setHeightInPoints(3 * sheet1.getDefaultRowHeightInPoints());

                    rowPos += 2;
                    sheet1.createRow(rowPos).createCell(colPos).setCellValue("TEST SITE INFORMATION");
                    sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                    rowPos++;
                    sheet1.createRow(rowPos).createCell(colPos).setCellValue(MainMenuUI.appUI.txtTestSiteInfo.getText());
                    sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleWrapped);
                    sheet1.getRow(rowPos).setHeightInPoints(3 * sheet1.getDefaultRowHeightInPoints());

                    rowPos += 2;
                    sheet1.createRow(rowPos).createCell(colPos).setCellValue("TEST LOCATION");
                    sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                    rowPos++;
                    sheet1.createRow(rowPos).createCell(colPos).setCellValue(MainMenuUI.appUI.txtLocation.getText());

                    rowPos += 2;
                }

                sheet1.createRow(rowPos).createCell(colPos).setCellValue("CALIBRATION DATE");
                sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                rowPos++;

                try{
                    // Parsed and reformatted into AppUI.dateFormat; any failure, a null strCalDate
                    // included, shows "Unknown". Both branches move down two rows, so later blocks
                    // keep their positions.
                    String strCalDate = AppUI.dateFormat.format(calDateInputFormat.parse(LoadSavedFile.strCalDate));
                    sheet1.createRow(rowPos).createCell(colPos).setCellValue(strCalDate);
                    rowPos += 2;
                } catch( Exception pe ) {
                    sheet1.createRow(rowPos).createCell(colPos).setCellValue("Unknown");
                    rowPos += 2;
                }                

                sheet1.createRow(rowPos).createCell(colPos).setCellValue("START");
                sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                rowPos++;
                // Unlike the calibration date, a start or end string that fails to parse is not
                // caught here; it stops the whole report, and the output file is removed.
                sheet1.createRow(rowPos).createCell(colPos).setCellValue(AppUI.dateTimeFormat.format(startEndDateInputFormat.parse(LoadSavedFile.strStartDate)));

                rowPos += 2;
                sheet1.createRow(rowPos).createCell(colPos).setCellValue("END");
                sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                rowPos++;
                sheet1.createRow(rowPos).createCell(colPos).setCellValue(AppUI.dateTimeFormat.format(startEndDateInputFormat.parse(LoadSavedFile.strEndDate)));

                rowPos += 2;
                sheet1.createRow(rowPos).createCell(colPos).setCellValue("RADON AVG.");
                sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                rowPos++;

                // The row is created now to fix its position; its cells are filled below once the
                // chamber mode is known.
                Row rowRadonAvg = sheet1.createRow(rowPos);

                rowPos += 2;

                if(!AppUI.boolUseTwoChambers)
                {

                    if(AppUI.unitType.equals("US"))
                    {
                        // The format is set before the style is applied. Both chamber cells share
                        // styleRedRadon, so they show the same precision: one decimal in US units,
                        // whole numbers otherwise.
                        styleRedRadon.setDataFormat(fmt.getFormat(strFormat1));
                        rowRadonAvg.createCell(colPos).setCellValue(dblFinalRadonAvg1);
                        rowRadonAvg.getCell(colPos).setCellStyle(styleRedRadon);
                    }

                    else
                    {
                        styleRedRadon.setDataFormat(fmt.getFormat(strFormat0));
                        rowRadonAvg.createCell(colPos).setCellValue(dblFinalRadonAvg1);
                        rowRadonAvg.getCell(colPos).setCellStyle(styleRedRadon);
                    }

                }

                else
                {
                    if(AppUI.unitType.equals("US"))
                    {
                        styleRedRadon.setDataFormat(fmt.getFormat(strFormat1));
                        rowRadonAvg.createCell(colPos).setCellValue(dblFinalRadonAvg1);
                        rowRadonAvg.getCell(colPos).setCellStyle(styleRedRadon);

                        colPos++;
                        // The chamber 2 average goes in the next column of the same row.
                        rowRadonAvg.createCell(colPos).setCellValue(dblFinalRadonAvg2);
                        rowRadonAvg.getCell(colPos).setCellStyle(styleRedRadon);

                        // colPos returns to 0 so the following blocks start in the first column.
                        colPos = 0;
                    }

                    else
                    {
                        styleRedRadon.setDataFormat(fmt.getFormat(strFormat0));
                        rowRadonAvg.createCell(colPos).setCellValue(dblFinalRadonAvg1);
                        rowRadonAvg.getCell(colPos).setCellStyle(styleRedRadon);

                        colPos++;
                        rowRadonAvg.createCell(colPos).setCellValue(dblFinalRadonAvg2);
                        rowRadonAvg.getCell(colPos).setCellStyle(styleRedRadon);

                        colPos = 0;
                    }
                }

                if(AppUI.showDepInfXLSXReport)
                {
                    // When appUI is a MainMenuUI the values come from its text fields; otherwise
                    // the strings loaded by LoadSavedFile are used. Both branches write the same
                    // labels and layout: three personnel rows, a blank row, five report rows, a
                    // blank row.
                    if(MainMenuUI.appUI instanceof MainMenuUI){
                        sheet1.createRow(rowPos).createCell(colPos).setCellValue("Deployed by:");
                        sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                        colPos++;
                        // getRow reuses the row just created, so label and value share a line, the
                        // label in column 0 and the value in column 1.
                        sheet1.getRow(rowPos).createCell(colPos).setCellValue(MainMenuUI.appUI.txtMainDeployedBy.getText());

                        rowPos++;
                        colPos = 0;

                        sheet1.createRow(rowPos).createCell(colPos).setCellValue("Retrieved by:");
                        sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                        colPos++;
                        sheet1.getRow(rowPos).createCell(colPos).setCellValue(MainMenuUI.appUI.txtMainRetrievedBy.getText());

                        rowPos++;
                        colPos = 0;

                        sheet1.createRow(rowPos).createCell(colPos).setCellValue("Analyzed by:");
                        sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                        colPos++;
                        sheet1.getRow(rowPos).createCell(colPos).setCellValue(MainMenuUI.appUI.txtMainAnalyzedBy.getText());

                        rowPos += 2;
                        colPos = 0;

                        sheet1.createRow(rowPos).createCell(colPos).setCellValue("Protocol:");
                        sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                        colPos++;
                        sheet1.getRow(rowPos).createCell(colPos).setCellValue(MainMenuUI.appUI.txtMainProtocol.getText());

                        rowPos++;
                        colPos = 0;

                        sheet1.createRow(rowPos).createCell(colPos).setCellValue("Tampering:");
                        sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                        colPos++;
                        sheet1.getRow(rowPos).createCell(colPos).setCellValue(MainMenuUI.appUI.txtMainTampering.getText());

                        rowPos++;
                        colPos = 0;

                        sheet1.createRow(rowPos).createCell(colPos).setCellValue("Weather:");
                        sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                        colPos++;
                        sheet1.getRow(rowPos).createCell(colPos).setCellValue(MainMenuUI.appUI.txtMainWeather.getText());

                        rowPos++;
                        colPos = 0;

                        sheet1.createRow(rowPos).createCell(colPos).setCellValue("Mitigation:");
                        sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                        colPos++;
                        sheet1.getRow(rowPos).createCell(colPos).setCellValue(MainMenuUI.appUI.txtMainMitigation.getText());

                        rowPos++;
                        colPos = 0;

                        sheet1.createRow(rowPos).createCell(colPos).setCellValue("Comment:");
                        sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                        colPos++;
                        sheet1.getRow(rowPos).createCell(colPos).setCellValue(MainMenuUI.appUI.txtMainComment.getText());

                        rowPos += 2;
                        colPos = 0;
                    }
                    else{
                        // Same layout as the branch above, filled from LoadSavedFile's strings.
                        sheet1.createRow(rowPos).createCell(colPos).setCellValue("Deployed by:");
                        sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                        colPos++;
                        sheet1.getRow(rowPos).createCell(colPos).setCellValue(LoadSavedFile.strDeployedBy);

                        rowPos++;
                        colPos = 0;

                        sheet1.createRow(rowPos).createCell(colPos).setCellValue("Retrieved by:");
                        sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                        colPos++;
                        sheet1.getRow(rowPos).createCell(colPos).setCellValue(LoadSavedFile.strRetrievedBy);

                        rowPos++;
                        colPos = 0;

                        sheet1.createRow(rowPos).createCell(colPos).setCellValue("Analyzed by:");
                        sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                        colPos++;
                        sheet1.getRow(rowPos).createCell(colPos).setCellValue(LoadSavedFile.strAnalyzedBy);

                        rowPos += 2;
                        colPos = 0;

                        sheet1.createRow(rowPos).createCell(colPos).setCellValue("Protocol:");
                        sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                        colPos++;
                        sheet1.getRow(rowPos).createCell(colPos).setCellValue(LoadSavedFile.strReportProtocol);

                        rowPos++;
                        colPos = 0;

                        sheet1.createRow(rowPos).createCell(colPos).setCellValue("Tampering:");
                        sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                        colPos++;
                        sheet1.getRow(rowPos).createCell(colPos).setCellValue(LoadSavedFile.strReportTampering);

                        rowPos++;
                        colPos = 0;

                        sheet1.createRow(rowPos).createCell(colPos).setCellValue("Weather:");
                        sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                        colPos++;
                        sheet1.getRow(rowPos).createCell(colPos).setCellValue(LoadSavedFile.strReportWeather);

                        rowPos++;
                        colPos = 0;

                        sheet1.createRow(rowPos).createCell(colPos).setCellValue("Mitigation:");
                        sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                        colPos++;
                        sheet1.getRow(rowPos).createCell(colPos).setCellValue(LoadSavedFile.strReportMitigation);

                        rowPos++;
                        colPos = 0;

                        sheet1.createRow(rowPos).createCell(colPos).setCellValue("Comment:");
                        sheet1.getRow(rowPos).getCell(colPos).setCellStyle(styleBoldSmall);

                        colPos++;
                        sheet1.getRow(rowPos).createCell(colPos).setCellValue(LoadSavedFile.strReportComment);

                        rowPos += 2;
                        colPos = 0;
                    }

                }

                // Label order must match the element order of each Object[] from
                // GetHourlyAverageList: hour, date/time, one or two radon values, tilts,
                // temperature, humidity, pressure.
                Row rowHourlyLabels = sheet1.createRow(rowPos);

                rowHourlyLabels.createCell(colPos).setCellValue("Hour");
                colPos++;

                rowHourlyLabels.createCell(colPos).setCellValue("Date/Time");
                colPos++;

                if(!AppUI.boolUseTwoChambers)
                {
                    rowHourlyLabels.createCell(colPos).setCellValue("Radon (" + strRadonUnit + ")");
                    colRadon1 = colPos;
                    colPos++;
                }

                else
                {
                    rowHourlyLabels.createCell(colPos).setCellValue("Radon (" + strRadonUnit + ")");
                    colRadon1 = colPos;
                    colPos++;

                    rowHourlyLabels.createCell(colPos).setCellValue("Radon (" + strRadonUnit + ")");
                    colRadon2 = colPos;
                    colPos++;
                }

                rowHourlyLabels.createCell(colPos).setCellValue("Tilts");
                colPos++;

                // These unit labels follow the conversions in GetHourlyAverageList, which turns US
                // values into F and inHg and leaves all others in C and mBar.
                if(AppUI.unitType.equals("US"))
                {
                    rowHourlyLabels.createCell(colPos).setCellValue("Temp. (F)");
                    colPos++;

                    rowHourlyLabels.createCell(colPos).setCellValue("Humidity");
                    colPos++;

                    rowHourlyLabels.createCell(colPos).setCellValue("Pressure (inHG)");
                    colPos = 0;
                }

                else
                {
                    rowHourlyLabels.createCell(colPos).setCellValue("Temp. (C)");
                    colPos++;

                    rowHourlyLabels.createCell(colPos).setCellValue("Humidity");
                    colPos++;

                    rowHourlyLabels.createCell(colPos).setCellValue("Pressure (mBar)");
                    colPos = 0;
                }

                // Iterates only existing cells, which here are all the label cells.
                for(Cell tempCell : rowHourlyLabels)
                {
                    tempCell.setCellStyle(styleBoldSmall);
                }

                rowPos++;

                for(int i = 0; i < listSessionAverages.size(); i++)
                {
                    // Each hourly row is appended to listHourlyRows so getLast() addresses the row
                    // being filled.
                    listHourlyRows.addLast(sheet1.createRow(rowPos));
                    rowPos++;

                    // Cells are placed by element position; a value of a type other than String,
                    // Long or Double gets no cell, but colPos still advances so later columns stay
                    // aligned.
                    for(int j = 0; j < listSessionAverages.get(i).length; j++)
                    {
                        // Set the correct cell type based on the appropriate data type.

                        if(listSessionAverages.get(i)[j] instanceof String)
                        {
                            listHourlyRows.getLast().createCell(colPos).setCellValue((String)listSessionAverages.get(i)[j]);
                            listHourlyRows.getLast().getCell(colPos).setCellStyle(csZero);
                        }

                        else if(listSessionAverages.get(i)[j] instanceof Long)
                        {
                            listHourlyRows.getLast().createCell(colPos).setCellValue((Long)listSessionAverages.get(i)[j]);
                            listHourlyRows.getLast().getCell(colPos).setCellStyle(csZero);
                        }

                        else if(listSessionAverages.get(i)[j] instanceof Double)
                        {
                            listHourlyRows.getLast().createCell(colPos).setCellValue((Double)listSessionAverages.get(i)[j]);
                            listHourlyRows.getLast().getCell(colPos).setCellStyle(csOne);
                        }

                        colPos++;

                        // colPos wraps to 0 after the last element, so each row starts in column
                        // 0.
                        if(colPos > (listSessionAverages.get(i).length - 1))
                        {
                            colPos = 0;
                        }
                    }
                }

                // In SI units the radon columns are restyled to whole numbers, replacing csOne.
                if(AppUI.unitType.equals("SI"))
                {
                    int colCount;

                    if(colRadon1 != 0)
                    {
                        // colCount counts existing cells, not column indexes, so it matches the
                        // radon column only when a row's cells start at column 0 without gaps, as
                        // hourly rows do. Text cells are skipped, and the radon average row has no
                        // cell at column 2, so only hourly radon cells change; 148.36 Bq/m³ then
                        // shows as 148.
                        for(Row tempRow : sheet1)
                        {
                            colCount = 0;
                            for(Cell tempCell : tempRow)
                            {
                                if((tempCell.getCellType() != CellType.STRING))
                                {
                                    if(colCount == colRadon1)
                                    {
                                        tempCell.setCellStyle(csZero);
                                        break;
                                    }
                                }

                                colCount++;
                            }
                        }
                    }

                    if(colRadon2 != 0)
                    {
                        for(Row tempRow : sheet1)
                        {
                            colCount = 0;
                            for(Cell tempCell : tempRow)
                            {
                                if((tempCell.getCellType() != CellType.STRING))
                                {
                                    if(colCount == colRadon2)
                                    {
                                        tempCell.setCellStyle(csZero);
                                        break;
                                    }
                                }

                                colCount++;
                            }
                        }
                    }
                }

                // Columns 0 to 7 cover the widest hourly layout, eight values with two chambers.
                sheet1.autoSizeColumn(0);
                sheet1.autoSizeColumn(1);
                sheet1.autoSizeColumn(2);
                sheet1.autoSizeColumn(3);
                sheet1.autoSizeColumn(4);
                sheet1.autoSizeColumn(5);
                sheet1.autoSizeColumn(6);
                sheet1.autoSizeColumn(7);

                for(Row tempRow : sheet1)
                {
                    for(Cell tempCell : tempRow)
                    {
                        // getCellStyle returns a style object that other cells share, so setting
                        // the alignment changes that shared style for every cell using it, and the
                        // whole sheet ends up centered.
                        CellStyle centerCS = tempCell.getCellStyle();
                        centerCS.setAlignment(HorizontalAlignment.CENTER);

                        tempCell.setCellStyle(centerCS);
                    }
                }

                // Nothing reaches disk until this write. An earlier exception removes the empty
                // output file and reaches the caller.
                workbook.write(output);
            } catch( Exception anyEx ) {
                Logging.main("ERROR: Exception in DataExporter.ExportReportXLSX()!");
                
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                anyEx.printStackTrace(pw);
                Logging.main(sw.toString()); // stack trace as a string
                // The stream is already closed at this point; the return value is ignored, so a
                // file that cannot be deleted stays in place.
                outputFile.delete();
                throw new IllegalStateException("The XLSX report could not be written", anyEx);
            }
            

    }

    /**
     * Splits each line on commas and trims every field, returning one String[] per line in the
     * same order without modifying the input. String.split drops trailing empty fields, so "a,b,,"
     * yields two fields, and an empty line yields one empty field.
     */
    public static LinkedList<String[]> GetTrimmedDataSession(LinkedList<String> input)
{
    LinkedList<String[]> outputSamples = new LinkedList<String[]>();
    
    for( int it = 0; it < input.size(); it ++ )
    {
        String[] stringsTrimmed = (input.get(it).split(","));
        for( int it1 = 0; it1 < stringsTrimmed.length; it1++ )
        {
            stringsTrimmed[it1] = stringsTrimmed[it1].trim();
        }
        outputSamples.add(stringsTrimmed);
    }
    return outputSamples;
}
    
    /**
     * Groups "=DB" data lines that follow an S line into hours and returns one Object[] per hour:
     * the hour number as a String, the formatted time, radon as Double (one per chamber with two
     * chambers, their mean otherwise), the TiltSensitivity.main result for the hour's movements,
     * then mean temperature, humidity and pressure as Double. An hour closes once
     * hourSampleCounter lines are summed and at least 60 minutes have passed since the previous
     * hour's end, or since the S line for the first hour. Units and chamber mode are read from
     * AppUI while the list is built.
     */
    static LinkedList<Object[]> GetHourlyAverageList() // get hourly data for excel report
{
    //linked list objects contain one array of [0]Hour, [1]datetime, [2]radon (one column per chamber when two chambers are used), then tilts, temp, hum, press
    int hourSampleCounter = 6;
    // Lines per hour: 6 normally, 2 in long-term mode; every average below divides by this count.
    if(LoadSavedFile.longTermMode) { hourSampleCounter = 2; }
    LinkedList<String[]> listWorking;
    
    // When dataRangePresent is set, rangeBuffer is read instead of fileBuffer.
    if(LoadSavedFile.dataRangePresent){
        listWorking = GetTrimmedDataSession(LoadSavedFile.rangeBuffer);
    }
    else{
        listWorking = GetTrimmedDataSession(LoadSavedFile.fileBuffer);
    }
    LinkedList<Object[]> listResult = new LinkedList<>();
    
    // beginAveraging and all sums persist across lines; the sums reset only when an hour is
    // emitted.
    Boolean beginAveraging = false;
    int averageCount = 0;
    double chamber1Counts = 0;
    double chamber2Counts = 0;
    int totalMovements = 0;
    float averageTemp = 0.0f;
    float averagePres = 0.0f;
    float averageHum = 0.0f;
    // hourlyDateTimeLast marks the end of the last emitted hour, or the S line's time; both dates
    // start as the time of the call.
    Date hourlyDateTime = new Date();
    Date hourlyDateTimeLast = new Date();
    // The pattern's fields abut, so each part must be exactly two digits: year, month, day, hour,
    // minute. A two-digit year is placed within about 80 years before and 20 years after the
    // current date, as SimpleDateFormat does.
    SimpleDateFormat formatDataTime = new SimpleDateFormat("yyLLddHHmm");
    long hourCount = 0;
    long diffMinutes;

    
    for( int i = 0; i < listWorking.size(); i++ )
    {
                // Lines without "=DB" anywhere in their joined text are ignored entirely.
                if(String.join(",",listWorking.get(i)).contains("=DB"))//only parse data lines with =DB in them.
                {
                   // A time parse failure is logged and averaging starts anyway, measuring the
                   // first hour from the earlier hourlyDateTimeLast.
                   if( listWorking.get(i)[2].contains("S") )
                   {
                       try
                       {
                           hourlyDateTimeLast = formatDataTime.parse(listWorking.get(i)[3].trim() +
                                                                     listWorking.get(i)[4].trim() +
                                                                     listWorking.get(i)[5].trim() +
                                                                     listWorking.get(i)[6].trim() +
                                                                     listWorking.get(i)[7].trim());
                       } catch( Exception anyEx ) {
                           Logging.main("ERROR: Exception in DataExporter.GetHourlyAverageList()!");

                           StringWriter sw = new StringWriter();
                           PrintWriter pw = new PrintWriter(sw);
                           anyEx.printStackTrace(pw);
                           Logging.main(sw.toString()); // stack trace as a string
                       }
                       beginAveraging = true;
                   }
                   // A Z line ends accumulation; a partial hour left at a Z line or at the end of
                   // the data never produces a row.
                   if( listWorking.get(i)[2].contains("Z") ) {beginAveraging = false;}
                   //only sum tilts, humid, press, chamber 1, chamber 2, and temp from the start line until a Z line
                   if( beginAveraging )
                   {
                       // The S line adds no readings; it only moves the count off zero.
                       if(listWorking.get(i)[2].contains("S"))
                       { averageCount++; }
                       else
                       {
                           // A non-integer chamber or movement field throws NumberFormatException
                           // out of this method, since the try below covers only the time parse.
                           chamber1Counts = chamber1Counts + Integer.parseInt(listWorking.get(i)[10].trim());
                           chamber2Counts = chamber2Counts + Integer.parseInt(listWorking.get(i)[11].trim());
                           totalMovements = totalMovements + Integer.parseInt(listWorking.get(i)[9].trim());
                           averageHum = averageHum + Float.parseFloat(listWorking.get(i)[15].trim());
                           
                           //convert mBar to inHg and C to F for unit type = US
                           if(AppUI.unitType.equals("US"))
                           {
                                // Conversion happens before summing: 1000 mBar adds 29.53, and 20
                                // C adds 68.
                                averagePres = (float)(averagePres + Float.parseFloat(listWorking.get(i)[18].trim()) * 0.02953);
                                averageTemp = averageTemp + (Float.parseFloat(listWorking.get(i)[21].trim()) * 9.0f / 5.0f + 32.0f);
                           }
                           else
                           {
                                averagePres = averagePres + Float.parseFloat(listWorking.get(i)[18].trim());
                                averageTemp = averageTemp + Float.parseFloat(listWorking.get(i)[21].trim());
                           }

                           // Check the count before incrementing. After each reset the count goes
                           // 0→1, so averageCount is the number of lines summed into this hour:
                           // hourSampleCounter, or more for an hour held open below.
                           if( averageCount >= hourSampleCounter ) {
                                try
                                {
                                    // The hour is stamped with the time of the line that completes
                                    // it.
                                    hourlyDateTime = formatDataTime.parse(listWorking.get(i)[3].trim() +
                                                                          listWorking.get(i)[4].trim() +
                                                                          listWorking.get(i)[5].trim() +
                                                                          listWorking.get(i)[6].trim() +
                                                                          listWorking.get(i)[7].trim());

                                   // Milliseconds become whole minutes by truncation, so 59 min 59
                                   // s counts as 59 and keeps the hour open.
                                   diffMinutes = ((hourlyDateTime.getTime() - hourlyDateTimeLast.getTime()) / (60*1000));
                                   // Fewer than 60 minutes since the last emitted hour: the hour is
                                   // held open, its line counted, and the next line retries.
                                   if(diffMinutes < 60){ averageCount++; continue;}

                                   // A new Date copy marks this hour's end as the base for the
                                   // next comparison.
                                   hourlyDateTimeLast = new Date(hourlyDateTime.getTime());

                                } catch( Exception anyEx ) {
                                   Logging.main("ERROR: Exception in DataExporter.GetHourlyAverageList()!");

                                   StringWriter sw = new StringWriter();
                                   PrintWriter pw = new PrintWriter(sw);
                                   anyEx.printStackTrace(pw);
                                   Logging.main(sw.toString()); // stack trace as a string
                                }

                               // A line whose time fails to parse still closes the hour, stamped
                               // with the previous hourlyDateTime. The number advances before the
                               // unit check, so an unknown unit type uses up hour numbers without
                               // adding rows.
                               hourCount++;
                               // An hour held open is scaled back to hourSampleCounter lines, the
                               // count the rows below divide by.
                               double hourShare = (double)hourSampleCounter / averageCount;
                               // With 7 lines summed the share is 6/7: temperatures summing to 147
                               // scale to 126, and 126 / 6 = 21, the mean of the 7. totalMovements
                               // is not scaled, so tilts use the full sum.
                               chamber1Counts *= hourShare;
                               chamber2Counts *= hourShare;
                               averageTemp *= hourShare;
                               averageHum *= hourShare;
                               averagePres *= hourShare;

                               // Formatted with AppUI.dateTimeFormat, the same formatter the
                               // report uses for START and END.
                               String strDateTime = AppUI.dateTimeFormat.format(hourlyDateTime);

                                if(AppUI.unitType.equals("US"))
                                {
                                   if(AppUI.boolUseTwoChambers)
                                   {
                                        // Each radon value is that chamber's scaled count sum
                                        // divided by its CF; counts of 60 with CF 3.0 give 20.0.
                                        listResult.add(new Object[] {Long.toString(hourCount),
                                                                     strDateTime,
                                                                     chamber1Counts / LoadSavedFile.LoadedReconCF1,
                                                                     chamber2Counts / LoadSavedFile.LoadedReconCF2,
                                                                     TiltSensitivity.main(totalMovements),
                                                                     (double)averageTemp / (double)hourSampleCounter,
                                                                     (double)averageHum / (double)hourSampleCounter,
                                                                     (double)averagePres / (double)hourSampleCounter} );
                                   }

                                   else
                                   {
                                       // The one-chamber array holds the mean of both chamber
                                       // results, so it has one element fewer than the two-chamber
                                       // array.
                                       listResult.add(new Object[] {Long.toString(hourCount),
                                                                    strDateTime,
                                                                    ((chamber1Counts / LoadSavedFile.LoadedReconCF1) +
                                                                     (chamber2Counts / LoadSavedFile.LoadedReconCF2)) / 2.0,
                                                                    TiltSensitivity.main(totalMovements),
                                                                    (double)averageTemp / (double)hourSampleCounter,
                                                                    (double)averageHum / (double)hourSampleCounter,
                                                                    (double)averagePres / (double)hourSampleCounter} );

                                   }
                                }

                                else if(AppUI.unitType.equals("SI"))
                                {
                                   if(AppUI.boolUseTwoChambers)
                                   {
                                       // SI radon values are the US values times 37.0; 20.0
                                       // becomes 740.0.
                                       listResult.add(new Object[] {Long.toString(hourCount),
                                                                    strDateTime,
                                                                    ((chamber1Counts / LoadSavedFile.LoadedReconCF1) * 37.0),
                                                                    ((chamber2Counts / LoadSavedFile.LoadedReconCF2) * 37.0),
                                                                    TiltSensitivity.main(totalMovements),
                                                                    (double)averageTemp / (double)hourSampleCounter,
                                                                    (double)averageHum / (double)hourSampleCounter,
                                                                    (double)averagePres / (double)hourSampleCounter} );

                                   }

                                   else
                                   {
                                       listResult.add(new Object[] {Long.toString(hourCount),
                                                                    strDateTime,
                                                                    (((chamber1Counts / LoadSavedFile.LoadedReconCF1) * 37.0) +
                                                                     ((chamber2Counts / LoadSavedFile.LoadedReconCF2) * 37.0)) / 2.0,
                                                                    TiltSensitivity.main(totalMovements),
                                                                    (double)averageTemp / (double)hourSampleCounter,
                                                                    (double)averageHum / (double)hourSampleCounter,
                                                                    (double)averagePres / (double)hourSampleCounter} );

                                   }
                                }

                                else
                                {
                                    Logging.main("DataExporter.GetHourlyAverageList(): Something went very wrong! Unit type not defined or invalid!");
                                }

                               // reset
                               averageCount = 0;
                               chamber1Counts = 0;
                               chamber2Counts = 0;
                               totalMovements = 0;
                               averageTemp = 0;
                               averageHum = 0;
                               averagePres = 0;
                           }
                           // Counts the line just summed; a held-open hour skips this through the
                           // continue above, which counts its line there.
                           averageCount++;
                       }
                   }
                }
       }
    // An empty list results when no hour completes; exportXLSXReport then shows a NaN overall
    // average and an empty hourly table.
    return listResult;
}
    
}
