/*
 * Turns the comma-separated lines held in LoadSavedFile.fileBuffer into rows of an XLS workbook
 * copied from a template chosen by device type. export splits the lines, copies the template to
 * the output file, builds three centred number formats and then writes one sheet row per kept
 * record. The workbook is written and closed in a finally step. Each row gets the shared time and
 * count columns and, at fixed row steps, a block of SUM and concentration formulas. RECON and
 * RECONPLUS rows add environmental columns and optional yellow highlights, while RPM rows add
 * particle columns, an EF value and a WL formula. Static settings in AppUI and LoadSavedFile steer
 * the layout and formulas.
 */
package MainMenu;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import MainMenu.AppUI.RDevice;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.read.biff.BiffException;
import jxl.write.Formula;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.NumberFormat;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Handles the conversion from the in-memory dataset to an XLS workbook.
 */
public class XlsExporter {

	private final File outputFile;
	private final RDevice deviceType;
	private final WorkbookTemplate template;

	/**
	 * Null until initWorkbook copies the template; every cell write goes through sheet, its first
	 * sheet.
	 */
	private WritableWorkbook workbook;
	private WritableSheet sheet;
	/**
	 * One split line of fileBuffer per entry, in buffer order, including H and Z lines that
	 * writeRows later skips.
	 */
	private LinkedList<String[]> dataset;
	/**
	 * The three formats are null until configureFormats runs, so writeRows must come after it.
	 */
	private WritableCellFormat decimal0Format;
	private WritableCellFormat decimal10Format;
	private WritableCellFormat decimal100Format;

	/**
	 * Column letters from the template that the concentration formulas use as absolute references
	 * to row 2.
	 */
	private String columnCF1;
	private String columnCF2;

	public XlsExporter(File outputFile, RDevice deviceType) {
		this.outputFile = outputFile;
		this.deviceType = deviceType;
		this.template = WorkbookTemplate.fromDevice(deviceType);
		this.columnCF1 = template.getCf1Column();
		this.columnCF2 = template.getCf2Column();
	}

	/**
	 * Order matters: rows need the dataset, the sheet and the number formats before any cell is
	 * written, and the file is written and closed only at the end, even when a row fails.
	 */
	public void export() throws BiffException, IOException, WriteException {
		loadDataset();
		initWorkbook();
		try {
			configureFormats();
			writeRows();
		} finally {
			finalizeWorkbook();
		}
	}

	/**
	 * String.split drops trailing empty strings, so a line ending in commas yields a shorter array
	 * and can change dataLength and the last two limit tokens.
	 */
	private void loadDataset() {
		dataset = new LinkedList<>();
		for (int iter = 0; iter < LoadSavedFile.fileBuffer.size(); iter++) {
			dataset.add(LoadSavedFile.fileBuffer.get(iter).split(","));
		}
	}

	private void initWorkbook() throws BiffException, IOException {
		// The template is only read; createWorkbook copies it into outputFile, so it can be closed
		// as soon as the copy exists.
		Workbook templateBook = Workbook.getWorkbook(new File(template.getTemplatePath()));
		workbook = Workbook.createWorkbook(outputFile, templateBook);
		templateBook.close();

		sheet = workbook.getSheet(0);

		if (deviceType == RDevice.RPM) {
			// The header says "mWL" only when strUnitsRPM is exactly "mWL"; any other value, null
			// included, gives "WL". It goes in column 17 of the first row, over the WL formula
			// column.
			String wlHeader = "Working Level (" + ("mWL".equals(AppUI.strUnitsRPM) ? "mWL" : "WL") + ")";
			try {
				WritableCell wlCell = sheet.getWritableCell(17, 0);
				if (wlCell instanceof Label) {
					((Label) wlCell).setString(wlHeader);
				} else {
					sheet.addCell(new Label(17, 0, wlHeader, wlCell.getCellFormat()));
				}
			} catch (WriteException ex) {
				// A failed header write is only logged, and the export goes on with the template's
				// header.
				Logging.main("Unable to add WL header: " + ex.toString());
			}
		}
	}

	private void configureFormats() throws WriteException {
		decimal0Format = new WritableCellFormat(new NumberFormat("#0"));
		decimal0Format.setAlignment(Alignment.CENTRE);

		decimal10Format = new WritableCellFormat(new NumberFormat("#0.0"));
		decimal10Format.setAlignment(Alignment.CENTRE);

		decimal100Format = new WritableCellFormat(new NumberFormat("#0.00"));
		decimal100Format.setAlignment(Alignment.CENTRE);
	}

	private void writeRows() throws WriteException {
		int countRow = 0;
		// CF values from the loaded file, written as plain numbers only on sheet row index 1.
		double cf1 = LoadSavedFile.LoadedReconCF1;
		double cf2 = LoadSavedFile.LoadedReconCF2;

		for (String[] recordData : dataset) {
			// H and Z lines take no sheet row and do not move countRow; every line needs at least
			// three fields for this check.
			if (recordData[2].equals("H") || recordData[2].equals("Z")) {
				continue;
			}

			// getRows counts existing rows, so rowsTotal is the index of the first empty row and
			// the row this record fills.
			int rowsTotal = sheet.getRows();
			sheet.insertRow(rowsTotal + 1);

			// An S record restarts the formula step. In normal mode an S at row index 10 sets
			// countRow to 16, so rows 11 to 15 get no formulas and row 16 gets the block.
			if (recordData[2].equals("S")) {
				if (LoadSavedFile.longTermMode) {
					countRow = rowsTotal + 2;
				} else {
					countRow = rowsTotal + 6;
				}
			}

			Record record = new Record(recordData);
			writeRow(record, rowsTotal, countRow, cf1, cf2);

			// Advances the step after a formula row: row 16 moves countRow to 22 in normal mode,
			// or to 18 in long-term mode.
			if (rowsTotal == countRow) {
				countRow = LoadSavedFile.longTermMode ? rowsTotal + 2 : rowsTotal + 6;
			}
		}

		// Names columns J and M (chamber 1 and 2 counts) from row index 1 to the last written row.
		workbook.addNameArea("Ch1Counts", sheet, 9, 1, 9, sheet.getRows() - 1);
		workbook.addNameArea("Ch2Counts", sheet, 12, 1, 12, sheet.getRows() - 1);
	}

	/**
	 * The SUM formulas use A1 rows, which are the zero-based index plus one. For index 16 in
	 * normal mode, SUM(J12:J17) covers indices 11 to 16, six rows; in long-term mode SUM(J16:J17)
	 * covers two rows.
	 */
	private void writeRow(Record record, int rowsTotal, int countRow, double cf1, double cf2) throws WriteException {
		Number reconRecordNumber = new Number(0, rowsTotal, record.recordNumber);
		sheet.addCell(reconRecordNumber);

		Label flag = new Label(1, rowsTotal, record.flag);
		sheet.addCell(flag);

		Number year = new Number(2, rowsTotal, record.year);
		sheet.addCell(year);

		Number month = new Number(3, rowsTotal, record.month);
		sheet.addCell(month);

		Number day = new Number(4, rowsTotal, record.day);
		sheet.addCell(day);

		Number hour = new Number(5, rowsTotal, record.hour);
		sheet.addCell(hour);

		Number minute = new Number(6, rowsTotal, record.minute);
		sheet.addCell(minute);

		Number second = new Number(7, rowsTotal, record.second);
		sheet.addCell(second);

		Number movements = new Number(8, rowsTotal, record.movements);
		sheet.addCell(movements);

		Number ch1Count = new Number(9, rowsTotal, record.chamber1Count);
		sheet.addCell(ch1Count);

		Number ch2Count = new Number(12, rowsTotal, record.chamber2Count);
		sheet.addCell(ch2Count);

		if (rowsTotal == countRow) {
			Formula ch1PerHour = LoadSavedFile.longTermMode
					? new Formula(10, rowsTotal, "SUM(J" + (rowsTotal) + ":J" + (rowsTotal + 1) + ")")
					: new Formula(10, rowsTotal, "SUM(J" + (rowsTotal - 4) + ":J" + (rowsTotal + 1) + ")");
			sheet.addCell(ch1PerHour);

			Formula ch2PerHour = LoadSavedFile.longTermMode
					? new Formula(13, rowsTotal, "SUM(M" + (rowsTotal) + ":M" + (rowsTotal + 1) + ")")
					: new Formula(13, rowsTotal, "SUM(M" + (rowsTotal - 4) + ":M" + (rowsTotal + 1) + ")");
			sheet.addCell(ch2PerHour);

			Formula ch1Conc;
			Formula ch2Conc;
			// Each chamber divides by its own CF cell in row 2; other units than US also multiply
			// by 37, shown with no decimals.
			if (AppUI.unitType.equals("US")) {
				// K and N are the same row's SUM cells just added, so the concentration in L and O
				// divides that row's summed counts.
				ch1Conc = new Formula(11, rowsTotal, "K" + (rowsTotal + 1) + "/$" + columnCF1 + "$2", decimal10Format);
				ch2Conc = new Formula(14, rowsTotal, "N" + (rowsTotal + 1) + "/$" + columnCF2 + "$2", decimal10Format);
			} else {
				ch1Conc = new Formula(11, rowsTotal, "K" + (rowsTotal + 1) + "/$" + columnCF1 + "$2*37", decimal0Format);
				ch2Conc = new Formula(14, rowsTotal, "N" + (rowsTotal + 1) + "/$" + columnCF2 + "$2*37", decimal0Format);
			}
			sheet.addCell(ch1Conc);
			sheet.addCell(ch2Conc);

			if (deviceType == RDevice.RPM) {
				// P averages the two chamber concentrations of this row and, for RPM only, feeds
				// the WL formula.
				Formula avgConc = new Formula(15, rowsTotal, "AVERAGE(L" + (rowsTotal + 1) + ",O" + (rowsTotal + 1) + ")", decimal10Format);
				sheet.addCell(avgConc);

				String wlFormula;
				if (AppUI.unitType.equals("US")) {
					// Q is the EF cell writeRpmColumns fills. With Q = 50 and P = 4 in US units
					// the result is 2 WL; mWL multiplies it to 2000.
					wlFormula = "(Q" + (rowsTotal + 1) + "/100) * P" + (rowsTotal + 1);
				} else {
					wlFormula = "(Q" + (rowsTotal + 1) + "/100) * P" + (rowsTotal + 1) + "/37";
				}
				if ("mWL".equals(AppUI.strUnitsRPM)) {
					wlFormula = "(" + wlFormula + ") * 1000";
				}
				Formula wl = new Formula(17, rowsTotal, wlFormula);
				sheet.addCell(wl);
			}
		}

		// Device types other than RECON, RECONPLUS and RPM get only the shared columns and
		// formulas.
		switch (deviceType) {
		case RECON:
		case RECONPLUS:
			writeReconColumns(record, rowsTotal, cf1, cf2);
			break;
		case RPM:
			writeRpmColumns(record, rowsTotal, cf1, cf2);
			break;
		default:
			break;
		}

		if (deviceType == RDevice.RECON || deviceType == RDevice.RECONPLUS) {
			// Only lines with at least 28 fields carry the two limit tokens Record reads from the
			// end; on shorter lines those positions hold other fields.
			if (AppUI.boolShowXLSHighlights && record.dataLength >= 28) {
				if (record.chamber1Limited) {
					WritableCell ch1Cell = sheet.getWritableCell(9, rowsTotal);
					// A new format built from the cell's own format takes the yellow background,
					// leaving the original format object unchanged.
					WritableCellFormat fmt = new WritableCellFormat(ch1Cell.getCellFormat());
					fmt.setBackground(Colour.YELLOW);
					fmt.setAlignment(Alignment.CENTRE);
					ch1Cell.setCellFormat(fmt);
				}
				if (record.chamber2Limited) {
					WritableCell ch2Cell = sheet.getWritableCell(12, rowsTotal);
					WritableCellFormat fmt = new WritableCellFormat(ch2Cell.getCellFormat());
					fmt.setBackground(Colour.YELLOW);
					fmt.setAlignment(Alignment.CENTRE);
					ch2Cell.setCellFormat(fmt);
				}
			}
		}
	}

	/**
	 * Writes Record fields to columns 15 to 28 with one, two or no decimals.
	 */
	private void writeReconColumns(Record record, int rowsTotal, double cf1, double cf2) throws WriteException {
		Number mainVoltage = new Number(15, rowsTotal, record.mainInputVoltage, decimal100Format);
		sheet.addCell(mainVoltage);

		Number battVoltage = new Number(16, rowsTotal, record.batteryVoltage, decimal100Format);
		sheet.addCell(battVoltage);

		Number humMin = new Number(17, rowsTotal, record.humidityMin, decimal10Format);
		sheet.addCell(humMin);

		Number humAvg = new Number(18, rowsTotal, record.humidityAvg, decimal10Format);
		sheet.addCell(humAvg);

		Number humMax = new Number(19, rowsTotal, record.humidityMax, decimal10Format);
		sheet.addCell(humMax);

		Number presMin = new Number(20, rowsTotal, record.pressureMin, decimal10Format);
		sheet.addCell(presMin);

		Number presAvg = new Number(21, rowsTotal, record.pressureAvg, decimal10Format);
		sheet.addCell(presAvg);

		Number presMax = new Number(22, rowsTotal, record.pressureMax, decimal10Format);
		sheet.addCell(presMax);

		Number tempMin = new Number(23, rowsTotal, record.temperatureMin, decimal100Format);
		sheet.addCell(tempMin);

		Number tempAvg = new Number(24, rowsTotal, record.temperatureAvg, decimal100Format);
		sheet.addCell(tempAvg);

		Number tempMax = new Number(25, rowsTotal, record.temperatureMax, decimal100Format);
		sheet.addCell(tempMax);

		Number currentAvg = new Number(26, rowsTotal, record.currentAvg, decimal0Format);
		sheet.addCell(currentAvg);

		Number hv = new Number(27, rowsTotal, record.hvSupply, decimal0Format);
		sheet.addCell(hv);

		Number recordsInSample = new Number(28, rowsTotal, record.recordsInSample, decimal0Format);
		sheet.addCell(recordsInSample);

		// Row index 1 is sheet row 2, the row the concentration formulas reference through
		// columnCF1 and columnCF2.
		if (rowsTotal == 1) {
			Number cf1Cell = new Number(30, rowsTotal, cf1);
			sheet.addCell(cf1Cell);

			Number cf2Cell = new Number(31, rowsTotal, cf2);
			sheet.addCell(cf2Cell);
		}
	}

	/**
	 * Reads raw fields by index rather than Record's named fields, since RPM uses the same
	 * positions for different values. Any non-numeric field throws NumberFormatException out of
	 * export.
	 */
	private void writeRpmColumns(Record record, int rowsTotal, double cf1, double cf2) throws WriteException {
		long rpm2_5Mass = Long.parseLong(record.data[23]);
		long numSamples = record.data.length > 25 ? Long.parseLong(record.data[25].replaceAll("[\n\r]", "")) : 0L;

		// EF is written only for interval rows with positive mass and sample count; otherwise
		// column 16 stays empty.
		if (record.isInterval() && rpm2_5Mass > 0L && numSamples > 0L) {
			// With mass 50 and 5 samples, massPerSample is 100; the log is about 4.605, so EF is
			// (38.87 + 3.465) / 100, about 0.423.
			double massPerSample = ((double) rpm2_5Mass / numSamples) * 10.0;
			if (massPerSample > 0) {
				double efValue = (8.44 * Math.log(massPerSample) + 3.465) / 100.0;
				Number ef = new Number(16, rowsTotal, efValue);
				sheet.addCell(ef);
			}
		}

		Number mainVoltage = new Number(18, rowsTotal, Double.parseDouble(record.data[12]), decimal100Format);
		sheet.addCell(mainVoltage);

		Number battVoltage = new Number(19, rowsTotal, Double.parseDouble(record.data[13]), decimal100Format);
		sheet.addCell(battVoltage);

		Number humAvg = new Number(20, rowsTotal, Double.parseDouble(record.data[14]), decimal10Format);
		sheet.addCell(humAvg);

		Number presAvg = new Number(21, rowsTotal, Double.parseDouble(record.data[15]), decimal10Format);
		sheet.addCell(presAvg);

		Number tempAvg = new Number(22, rowsTotal, Double.parseDouble(record.data[16]), decimal10Format);
		sheet.addCell(tempAvg);

		Number currentAvg = new Number(23, rowsTotal, Long.parseLong(record.data[17]), decimal0Format);
		sheet.addCell(currentAvg);

		Number hv = new Number(24, rowsTotal, Long.parseLong(record.data[18]), decimal0Format);
		sheet.addCell(hv);

		Number recordsInSample = new Number(25, rowsTotal, Long.parseLong(record.data[19]), decimal0Format);
		sheet.addCell(recordsInSample);

		Number counts0_5 = new Number(26, rowsTotal, Long.parseLong(record.data[20]), decimal0Format);
		sheet.addCell(counts0_5);

		Number counts1_0 = new Number(27, rowsTotal, Long.parseLong(record.data[21]), decimal0Format);
		sheet.addCell(counts1_0);

		Number counts10_0 = new Number(28, rowsTotal, Long.parseLong(record.data[22]), decimal0Format);
		sheet.addCell(counts10_0);

		Number mass2_5 = new Number(29, rowsTotal, rpm2_5Mass, decimal0Format);
		sheet.addCell(mass2_5);

		Number mass10_0 = new Number(30, rowsTotal, Long.parseLong(record.data[24]), decimal0Format);
		sheet.addCell(mass10_0);

		// Line breaks are stripped because field 25 can be the last field and carry the line
		// ending.
		Number numberSamples = new Number(31, rowsTotal, Long.parseLong(record.data[25].replaceAll("[\n\r]", "")), decimal0Format);
		sheet.addCell(numberSamples);

		if (rowsTotal == 1) {
			Number cf1Cell = new Number(33, rowsTotal, cf1);
			sheet.addCell(cf1Cell);

			Number cf2Cell = new Number(34, rowsTotal, cf2);
			sheet.addCell(cf2Cell);
		}
	}

	/**
	 * write puts the whole workbook into outputFile and must come before close. On a failed row it
	 * saves the rows written so far.
	 */
	private void finalizeWorkbook() throws IOException, WriteException {
		if (workbook != null) {
			workbook.write();
			workbook.close();
		}
	}

	/**
	 * Value object that captures all of the parsed fields from a log entry so the
	 * exporter only deals with typed data when writing cells.
	 */
	static class Record {
		final String[] data;
		final long recordNumber;
		final String flag;
		final int year;
		final int month;
		final int day;
		final int hour;
		final int minute;
		final int second;
		final long movements;
		final long chamber1Count;
		final long chamber2Count;
		final double mainInputVoltage;
		final double batteryVoltage;
		final double humidityMin;
		final double humidityAvg;
		final double humidityMax;
		final double pressureMin;
		final double pressureAvg;
		final double pressureMax;
		final double temperatureMin;
		final double temperatureAvg;
		final double temperatureMax;
		final long currentAvg;
		final long hvSupply;
		final long recordsInSample;
		final int dataLength;
		final boolean chamber1Limited;
		final boolean chamber2Limited;

		/**
		 * Needs at least 26 fields, and indices 1 and 3 to 25 must parse as numbers; index 0 is
		 * never read. A parse failure ends the export, and the finally step still writes the
		 * earlier rows.
		 */
		Record(String[] data) {
			this.data = data;
			this.recordNumber = Long.parseLong(data[1]);
			this.flag = data[2];
			this.year = Integer.parseInt(data[3]);
			this.month = Integer.parseInt(data[4]);
			this.day = Integer.parseInt(data[5]);
			this.hour = Integer.parseInt(data[6]);
			this.minute = Integer.parseInt(data[7]);
			this.second = Integer.parseInt(data[8]);
			this.movements = Long.parseLong(data[9]);
			this.chamber1Count = Long.parseLong(data[10]);
			this.chamber2Count = Long.parseLong(data[11]);
			this.mainInputVoltage = Double.parseDouble(data[12]);
			this.batteryVoltage = Double.parseDouble(data[13]);
			this.humidityMin = Double.parseDouble(data[14]);
			this.humidityAvg = Double.parseDouble(data[15]);
			this.humidityMax = Double.parseDouble(data[16]);
			this.pressureMin = Double.parseDouble(data[17]);
			this.pressureAvg = Double.parseDouble(data[18]);
			this.pressureMax = Double.parseDouble(data[19]);
			this.temperatureMin = Double.parseDouble(data[20]);
			this.temperatureAvg = Double.parseDouble(data[21]);
			this.temperatureMax = Double.parseDouble(data[22]);
			this.currentAvg = Long.parseLong(data[23]);
			this.hvSupply = Long.parseLong(data[24]);
			this.recordsInSample = Long.parseLong(data[25].replaceAll("[\n\r]", ""));
			this.dataLength = data.length;
			// Limit flags come from the last two fields: a line ending "false,true" sets only
			// chamber2Limited.
			String chamber1Token = dataLength > 1 ? data[dataLength - 2] : "";
			String chamber2Token = dataLength > 0 ? data[dataLength - 1] : "";
			this.chamber1Limited = chamber1Token.contains("true");
			this.chamber2Limited = chamber2Token.contains("true");
		}

		/**
		 * Only the flag "I" counts as an interval record; writeRpmColumns uses it to decide
		 * whether to compute EF.
		 */
		boolean isInterval() {
			return "I".equals(flag);
		}
	}
}
