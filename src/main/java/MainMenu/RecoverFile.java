/*
 * Rebuilds a device data file, held as a list of text lines, into the standard record layout, or
 * splits an all-data file into one file per session. main resets the static state, copies the
 * input into classData and scans it with SetFixesNeeded; serial dump lines are first converted to
 * comma-separated =DB records and then the scan is repeated. An all-data file is chosen by line
 * count and, after the user confirms, goes to CreateFilesFromAllData, which groups record
 * positions into sessions by device type and writes each session under InitDirs.dataDir. Other
 * files pass in order through record repair, summary extraction, CountLimiter, date parsing, a
 * final check, the TestDetails form and an appended summary block. Every step reads and edits the
 * same static fields and the same classData list, so each step depends on that order.
 */
package MainMenu;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class RecoverFile
{
		/**
		 * Summary values shown in the details form and appended to the rebuilt file; main resets
		 * each one to "Unknown", and FixSummaryData and PerformFinalCheck overwrite the ones they
		 * can find or default.
		 */
		public static String strFirmwareVersion="Unknown", strSerialNumber="Unknown", strCF1="Unknown", strCF2="Unknown", strCalibrationDate="Unknown", strCustomerInfo="Unknown", strTestSiteInfo="Unknown";
		/**
		 * Found flags mean a summary label appeared in the text, Present flags mean a record of
		 * type H, S, E or Z was seen, and Fixed flags mean a value or record is now in place.
		 * SetFixesNeeded sets a Present flag and its Fixed flag together, so PerformFinalCheck
		 * reports a failure only when both stay false. Between resets in main these flags are only
		 * ever set true, so a second SetFixesNeeded call adds to what the first call set.
		 */
		private static boolean serialNumberFound=false, cf1Found=false, cf2Found=false, calDateFound=false, custInfoFound=false, testSiteInfoFound=false, headerPresent=false, trailerPresent=false, startPresent=false, endPresent=false, headerFixed=false, startFixed=false, endFixed=false, trailerFixed=false, firmwareFixed=false, cf1Fixed=false, cf2Fixed=false, calDateFixed=false, custInfoFixed=false, testSiteInfoFixed=false;
		/**
		 * tempStartDate and tempEndDate hold the last S and E times in
		 * AppUI.dateFormatStartEndTime form; they stay null when no such record parses, and
		 * AppendSummary then writes the text null.
		 */
		private static String dateText, tempStartDate, tempEndDate;
		private static Date startDate, endDate;
		/**
		 * isAllDataFile comes from the line count in SetFixesNeeded and importSerialDumpFmt from
		 * the dump pattern; bracketed turns true once any line holds "[", and after that
		 * ProcessCountLimiter adds no brackets of its own.
		 */
		private static boolean isAllDataFile = false, importSerialDumpFmt = false, bracketed = false;
		private static boolean isTMData = false;
		/**
		 * Device type for the current run; SetFixesNeeded also copies it into AppUI.deviceType.
		 */
		private static AppUI.RDevice recoveredDeviceType = AppUI.RDevice.NONE;
		/**
		 * Working copy that every step edits in place; on success main returns this same list
		 * object.
		 */
		private static LinkedList<String> classData;
        /**
         * Formats calibration factors to three decimals after FixSummaryData divides them by 1000,
         * so a raw 6123 becomes "6.123".
         */
        private static DecimalFormat cfDf = new DecimalFormat("0.000");
		
		public static LinkedList<String> main(LinkedList<String> theData)
		{
			//Main method. Recovers a data file from a .txt, .csv, or serial dump file into a standardized format and returns it
			//or, if recovering all data from a single file, writes the individual files and returns a linked list containing a single placeholder line
			strFirmwareVersion="Unknown"; strSerialNumber="Unknown"; strCF1="Unknown"; strCF2="Unknown"; strCalibrationDate="Unknown"; strCustomerInfo="Unknown"; strTestSiteInfo="Unknown";
			serialNumberFound=false; cf1Found=false; cf2Found=false; calDateFound=false; custInfoFound=false; testSiteInfoFound=false; headerPresent=false; trailerPresent=false; startPresent=false; endPresent=false; headerFixed=false; startFixed=false; endFixed=false; trailerFixed=false; firmwareFixed=false; cf1Fixed=false; cf2Fixed=false; calDateFixed=false; custInfoFixed=false; testSiteInfoFixed=false;
			isAllDataFile = false; importSerialDumpFmt = false; bracketed = false;
			tempStartDate = null; tempEndDate = null;
			isTMData = false;
			recoveredDeviceType = AppUI.RDevice.NONE;

			// Working on a copy means edits never change the caller's theData list. Clearing the
			// old list first also empties the list returned by the previous successful call,
			// because main returns classData itself, so a caller must finish with that result
			// before calling again.
			if(classData != null)
			{
				classData.clear();
				classData = new LinkedList<String>(theData);
			}

			else classData = new LinkedList<String>(theData);

			LinkedList<String> dummyFile = new LinkedList<String>();
			dummyFile.addLast("THIS IS AN EMPTY FILE"); //placeholder returned when individual files were written instead
                        
			// Numbers the converted D records from 0 in file order and replaces field 1 of each
			// one.
			int intDCounter = 0;

			try
			{
				// GetUserInput waits for this flag to turn false again, and the check after the
				// try block treats a flag that is still true as a failed recovery.
				AppUI.recoveringDataFile = true;

				Logging.main("RecoverFile: Attempting recovery of txt/csv file: " + LoadSavedFile.inputFile.getName());

				// First scan: device type, blank-line removal, dump detection, the all-data size
				// test, and the found and present flags.
				SetFixesNeeded();

				if(importSerialDumpFmt)
				{
					Logging.main("Recon internal serial format detected. Converting data...");

					for(int i = 0; i < classData.size(); i++)
					{
						// A text line without the dash separators, such as a title, stays as it is.
						if(!classData.get(i).contains(" - ")) continue;
						// Example: the dump line "12 - S - 24 - 1" becomes "12,S,24,1" and then
						// "=DB,12,S,24,1", so the record type lands in field 2, as it does in
						// standard files.
						classData.set(i, classData.get(i).replaceAll(" - ", ",")); //convert serial data dump format to csv
						classData.set(i, classData.get(i).trim());
						classData.set(i, "=DB," + classData.get(i));
	
						// If a converted line has fewer than three fields, the field 2 test below
						// throws; main's catch logs it, the recovery flag stays set and main
						// returns an empty list.
						String[] strSerialLine_parsed = classData.get(i).split(",");
						// S/W/E/I records are cut or padded with "0" to exactly 26 fields.
						String[] strSerialLine_corrected = new String[26]; //create a clean record to parse into
	
						//detect internal data format from records
						if(strSerialLine_parsed[2].equals("S") || strSerialLine_parsed[2].equals("W") || strSerialLine_parsed[2].equals("E") || strSerialLine_parsed[2].equals("I"))
						{
							for(int j = 0; j < 26; j++)
							{
								// Example: a 20-field record gets "0" in fields 20 to 25, and a
								// 30-field record keeps only its first 26 fields.
								strSerialLine_corrected[j] = j < strSerialLine_parsed.length ? strSerialLine_parsed[j] : "0";
							}
	
							classData.set(i, String.join(",", strSerialLine_corrected));
						}
						
						// D records skip the padding above and keep their own field count.
						if(strSerialLine_parsed[2].equals("D"))
						{
							// Example: "...,Switch,X,..." becomes "...,Switch - X,...", so the
							// switch state stays in the same field as its label and the fields
							// after it do not shift.
							if(classData.get(i).contains("Switch,")) classData.set(i, classData.get(i).replaceAll("Switch,", "Switch - ")); //normalize switch status
	
							strSerialLine_parsed = classData.get(i).split(","); //re-split now that 'Switch' no longer adds a field
							strSerialLine_corrected = strSerialLine_parsed;
	
							// Example: the first D record gets 0 in field 1 and the third gets 2,
							// whatever number the dump gave them.
							strSerialLine_corrected[1] = Integer.toString(intDCounter);
							intDCounter++;
							classData.set(i, String.join(",", strSerialLine_corrected));
						}
					}

					Logging.main("Recon internal serial format successfully converted.");
					// The records are looked for again, now that they read =DB,n,type,...
					SetFixesNeeded();
				}

				// Either answer returns the placeholder line instead of a repaired buffer; only
				// Yes writes session files, and none of the repair steps below run for an all-data
				// file.
				if(isAllDataFile)
				{
					int proceed = JOptionPane.showConfirmDialog(null, "This is an all-data file.\nContinuing will create individual files\nfor each session recovered. Proceed?", "All-Data Recovery", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

					if(proceed == JOptionPane.YES_OPTION)
					{
						// Runs on the calling thread; its done or error message is shown later
						// through SwingUtilities.invokeLater.
						CreateFilesFromAllData(classData);

						return dummyFile; //just return a blank file
					}

					else return dummyFile; //just return a blank file
				}

				FixMissingRecords();

				FixSummaryData();

				ProcessCountLimiter();

				SetStartAndEndDates();

				PerformFinalCheck();

				GetUserInput();

				AppendSummary();
			}

			catch(Exception anyEx) 
			{
				Logging.main("ERROR: Exception in RecoverFile.main()!");

				StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                anyEx.printStackTrace(pw);
                Logging.main(sw.toString());
			}

			// The flag is false only if it was cleared while GetUserInput waited; a step that
			// throws into the catch above leaves it true, and the partly repaired list is then
			// dropped.
			if(!AppUI.recoveringDataFile)
			{
				Logging.main("RecoverFile: returning repaired buffer.");

				return classData;
			}

			else
			{
				Logging.main("RecoverFile: Something went very wrong. Cannot recover file.");

				return new LinkedList<String>(); //just forget the whole thing
			}
		}
		
		/**
		 * Called a second time for a serial dump, over the converted =DB lines. It returns early,
		 * before the label and record flags are scanned, when the line count marks an all-data
		 * file; dump detection comes before that test, so main still converts a large dump before
		 * splitting it.
		 */
		private static void SetFixesNeeded()
		{
			// The device type is read from the lines as given, before blank lines are removed or
			// dump lines are converted.
			recoveredDeviceType = detectDeviceType(classData);
			AppUI.deviceType = recoveredDeviceType;

			//prepare to scan the whole file
			for(int i = 0; i < classData.size(); i++)
			{
				String currentLine = classData.get(i); //get the next line

				// Example: with blank lines at indexes 3 and 4, removing index 3 moves the second
				// blank line to index 3, and the decrement makes the loop test index 3 again
				// instead of moving on to index 4.
				if(currentLine.isBlank())
				{
					// The logged size is the count before this removal.
					Logging.main("RecoverFile: removing blank line. Size is now: " + Integer.toString(classData.size()));
					classData.remove(i);
					i--; //decrement i because we just removed a line, so an index advance is not appropriate
				}
			}

			// Matches optional leading spaces, digits, spaces, a dash and more spaces, as in "12 -
			// S - 24"; a line such as "=DB,12,S" does not match. A single matching line is enough
			// to treat the whole file as a dump.
			Pattern serialDumpPattern = Pattern.compile("^\\s*\\d+\\s+-\\s+.*");
			for(String line : classData)
			{
				if(line.isBlank()) continue;
				if(serialDumpPattern.matcher(line).matches())
				{
					importSerialDumpFmt = true;
					break;
				}
			}

			// A dump with no device marker in its text is taken as RECON, which also puts it under
			// the RECON all-data size test below.
			if (importSerialDumpFmt && recoveredDeviceType == AppUI.RDevice.NONE)
			{
				Logging.main("RecoverFile: Serial dump pattern detected; defaulting to Recon device type.");
				recoveredDeviceType = AppUI.RDevice.RECON;
				AppUI.deviceType = recoveredDeviceType;
			}

			// Only RECON, RECONPLUS, RPM and MTM2 files can be marked all-data here; TM, MTM and
			// NONE never are.
			switch(recoveredDeviceType)
			{
				case RECON          :
				case RECONPLUS      :
				case RPM            :{
					// These size tests count every line, including summary text, not only data
					// records.
					if (classData.size() > 6040)
					{
						isAllDataFile = true;
						return;
					}
				} break;
				case MTM2			:{
					if (classData.size() > 4090)
					{
						isAllDataFile = true;
						return;
					}
				} break;
				default :break;
			}

			try
			{
				for(int i = 0; i < classData.size(); i++)
				{
					String currentLine = classData.get(i); //get the next line

					//set fixes needed. The following will suppress fixes if pieces are found
					if(currentLine.contains("Instrument Serial:"))
					{
						Logging.main("RecoverFile: Found instrument serial number in file.");
						serialNumberFound = true;
					}

					if(currentLine.contains("Customer Information:"))
					{
						Logging.main("RecoverFile: Found customer info in file.");
						custInfoFound = true;
					}

					if(currentLine.contains("Test Site Information:"))
					{
						Logging.main("RecoverFile: Found test site info in file.");
						testSiteInfoFound = true;
					}

					if(currentLine.contains("Calibration Date ="))
					{
						Logging.main("RecoverFile: Found calibration date in file.");
						calDateFound = true;
					}

					if(currentLine.contains("Chamber 1 CF:"))
					{
						Logging.main("RecoverFile: Found calibration factor 1 in file.");
						cf1Found = true;
					}

					if(currentLine.contains("Chamber 2 CF:"))
					{
						Logging.main("RecoverFile: Found calibration factor 2 in file.");
						cf2Found = true;
					}

					// check for cruft in file
					if(currentLine.contains("[")) bracketed = true;

					// Only lines holding "=DB" are checked for record types; =DN lines never set
					// these flags, so FixMissingRecords builds H and Z records for tamper-monitor
					// files.
					if(currentLine.contains("=DB"))
					{
						String[] currentLine_parsed = currentLine.split(",");
						if (currentLine_parsed.length > 2)
						{
							// Field 2 is tested with contains, not equality, so a type field
							// holding several of these letters sets every matching flag.
							if(currentLine_parsed[2].contains("H")) //check for H
							{
								Logging.main("RecoverFile: Header (H) is present.");
								headerPresent = true;
								headerFixed = true;
							}

							if(currentLine_parsed[2].contains("S")) //check for S
							{
								Logging.main("RecoverFile: Start (S) is present.");
								startPresent = true;
								startFixed = true;
							}

							if(currentLine_parsed[2].contains("E")) //check for E
							{
								Logging.main("RecoverFile: End (E) is present.");
								endPresent = true;
								endFixed = true;
							}

							if(currentLine_parsed[2].contains("Z")) //check for Z
							{
								Logging.main("RecoverFile: Trailer (Z) is present.");
								trailerPresent = true;
								trailerFixed = true;
							}
						}
					}
				}

				if(recoveredDeviceType == AppUI.RDevice.NONE)
					Logging.main("RecoverFile: Unable to determine device type from recovered data.");
				else
					Logging.main("RecoverFile: Detected device type during recovery as " + recoveredDeviceType.displayName() + ".");
			}

			catch(Exception anyEx) 
			{
				Logging.main("ERROR: Exception in RecoverFile.SetFixesNeeded()!");
				StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                anyEx.printStackTrace(pw);
                Logging.main(sw.toString());
			}
		}

		/**
		 * Scans from the top and returns at the first line that names a device, so a later line
		 * naming a different device is ignored. "CRM+" is tested before "CRM" because every line
		 * holding "CRM+" also contains "CRM". If no device is named, a "=DN" line anywhere selects
		 * a tamper-monitor type from the firmware version; with neither, the result is NONE.
		 */
		private static AppUI.RDevice detectDeviceType(LinkedList<String> data)
		{
			boolean hasTamperHeader = false;
			String firmwareVersion = null;

			for (String line : data)
			{
				if (line.contains("CRM+")) return AppUI.RDevice.RECONPLUS;
				if (line.contains("CRM")) return AppUI.RDevice.RECON;
				if (line.contains("RPM")) return AppUI.RDevice.RPM;

				if (line.contains("=DN"))
					hasTamperHeader = true;

				// Only the first line whose lowercase text contains "firmware" is used.
				if (firmwareVersion == null && line.toLowerCase().contains("firmware"))
					firmwareVersion = extractFirmwareVersion(line);
			}

			if (hasTamperHeader)
			{
				AppUI.RDevice tamperDevice = determineTamperDeviceType(firmwareVersion);
				if (tamperDevice != null)
					return tamperDevice;

				Logging.main("RecoverFile: TM data being recovered but unable to determine from what type. Falling back to MTM2.");
				return AppUI.RDevice.MTM2;
			}

			return AppUI.RDevice.NONE;
		}

		/**
		 * Chooses the tamper-monitor type from the first character of the trimmed version: "2.1"
		 * gives TM, "3.0" gives MTM and "4.05" gives MTM2. Null, blank or any other first
		 * character gives null, and detectDeviceType then falls back to MTM2.
		 */
		static AppUI.RDevice determineTamperDeviceType(String firmwareVersion)
		{
			if (firmwareVersion == null || firmwareVersion.trim().isEmpty())
				return null;

			String trimmedVersion = firmwareVersion.trim();
			if (trimmedVersion.startsWith("2"))
				return AppUI.RDevice.TM;
			if (trimmedVersion.startsWith("3"))
				return AppUI.RDevice.MTM;
			if (trimmedVersion.startsWith("4"))
				return AppUI.RDevice.MTM2;
			return null;
		}

		/**
		 * Returns the trimmed text after the last ':' or '=': "Firmware Version: 4.05" gives
		 * "4.05", and "Firmware: a=b" gives "b". A line with neither separator gives null.
		 */
		private static String extractFirmwareVersion(String line)
		{
			if (line == null) { return null; }
			String[] pieces = line.split("[:=]");
			if (pieces.length < 2) { return null; }
			return pieces[pieces.length - 1].trim();
		}

		private static String buildHeaderRecord(AppUI.RDevice deviceType, String[] referenceTokens)
		{
			return buildBoundaryRecord(deviceType, referenceTokens, "H");
		}

		private static String buildTrailerRecord(AppUI.RDevice deviceType, String[] referenceTokens)
		{
			return buildBoundaryRecord(deviceType, referenceTokens, "Z");
		}

		/**
		 * Copies a reference record and overwrites its first four fields with the prefix, "?" for
		 * the record number, the record type, and the device name where the type has one. Example
		 * for RECON: the reference "=DB,5,Z,CRM,1.2", padded to 17 fields, gives "=DB,?,H,CRM,1.2"
		 * followed by twelve "?" fields. For TM, MTM and MTM2 the device token is empty, so field
		 * 3 keeps the reference value.
		 */
		private static String buildBoundaryRecord(AppUI.RDevice deviceType, String[] referenceTokens, String recordType)
		{
			String[] tokens = normalizeBoundaryTokens(deviceType, referenceTokens);

			if (tokens.length > 0)
				tokens[0] = getRecordPrefix(deviceType);
			if (tokens.length > 1)
				tokens[1] = "?";
			if (tokens.length > 2)
				tokens[2] = recordType;

			String deviceToken = getDeviceToken(deviceType);
			if (!deviceToken.isEmpty() && tokens.length > 3)
				tokens[3] = deviceToken;

			return String.join(",", tokens);
		}

		/**
		 * Pads the reference to at least 10 fields for tamper monitors or 17 for other types,
		 * replaces null or blank fields with "?" and trims the rest. Arrays.copyOf makes a new
		 * array, so the reference array is left unchanged; a null or empty reference gives a
		 * record made only of "?" fields.
		 */
		private static String[] normalizeBoundaryTokens(AppUI.RDevice deviceType, String[] referenceTokens)
		{
			int minimumTokens = getMinimumBoundaryTokenCount(deviceType);
			String[] tokens;

			if (referenceTokens != null && referenceTokens.length > 0)
				tokens = Arrays.copyOf(referenceTokens, Math.max(referenceTokens.length, minimumTokens));
			else
				tokens = new String[minimumTokens];

			for (int i = 0; i < tokens.length; i++)
			{
				if (tokens[i] == null || tokens[i].trim().isEmpty())
					tokens[i] = "?";
				else
					tokens[i] = tokens[i].trim();
			}

			return tokens;
		}

		private static String getRecordPrefix(AppUI.RDevice deviceType)
		{
			// =DN for TM, MTM and MTM2; =DB for every other type, NONE included.
			return isTamperMonitor(deviceType) ? "=DN" : "=DB";
		}

		private static String getDeviceToken(AppUI.RDevice deviceType)
		{
			if (deviceType == null) { return ""; }
			switch (deviceType)
			{
				case RECON:
					return "CRM";
				case RECONPLUS:
					return "CRM+";
				case RPM:
					return "RPM";
				default:
					return "";
			}
		}

		private static int getMinimumBoundaryTokenCount(AppUI.RDevice deviceType)
		{
			return isTamperMonitor(deviceType) ? 10 : 17;
		}

		private static boolean isTamperMonitor(AppUI.RDevice deviceType)
		{
			return (deviceType == AppUI.RDevice.TM) || (deviceType == AppUI.RDevice.MTM) || (deviceType == AppUI.RDevice.MTM2);
		}

		/**
		 * A built header copies the last Z in the file when there is one, and otherwise the first
		 * data record.
		 */
		private static String[] findReferenceTokensForHeader()
		{
			String[] fromTrailer = findBoundaryTokens("Z", false);
			if (fromTrailer != null) { return fromTrailer; }
			return findDataTokens(true);
		}

		/**
		 * A built trailer copies the first H, and otherwise the last data record.
		 * FixMissingRecords adds a missing H before it builds Z, so a file missing both gets a Z
		 * copied from the new H.
		 */
		private static String[] findReferenceTokensForTrailer()
		{
			String[] fromHeader = findBoundaryTokens("H", true);
			if (fromHeader != null) { return fromHeader; }
			return findDataTokens(false);
		}

		/**
		 * Walks classData forwards or backwards over =DB and =DN lines with brackets removed, and
		 * returns the fields of the first one whose trimmed field 2 equals recordType exactly. The
		 * loop stops when i reaches end, so a forward walk covers 0 to size-1 and a backward walk
		 * covers size-1 to 0. Returns null for an empty list or when nothing matches.
		 */
		private static String[] findBoundaryTokens(String recordType, boolean searchFromStart)
		{
			if (classData == null || classData.isEmpty()) { return null; }

			int start = searchFromStart ? 0 : classData.size() - 1;
			int end = searchFromStart ? classData.size() : -1;
			int step = searchFromStart ? 1 : -1;

			for (int i = start; i != end; i += step)
			{
				String line = classData.get(i);
				if (line == null) { continue; }
				if (!line.contains("=DB") && !line.contains("=DN")) { continue; }
				String[] tokens = splitDataLineForAnalysis(line);
				if (tokens.length > 2 && recordType.equals(tokens[2].trim()))
					return tokens;
			}

			return null;
		}

		/**
		 * Same walk, but it returns the fields of the first =DB or =DN line it meets in that
		 * direction, whatever its record type.
		 */
		private static String[] findDataTokens(boolean searchFromStart)
		{
			if (classData == null || classData.isEmpty()) { return null; }

			int start = searchFromStart ? 0 : classData.size() - 1;
			int end = searchFromStart ? classData.size() : -1;
			int step = searchFromStart ? 1 : -1;

			for (int i = start; i != end; i += step)
			{
				String line = classData.get(i);
				if (line == null) { continue; }
				if (!line.contains("=DB") && !line.contains("=DN")) { continue; }
				return splitDataLineForAnalysis(line);
			}

			return null;
		}
		
		private static void FixMissingRecords()
		{
			//determine and fix missing records

			int i;
			// A fresh detection runs only when no type has been set; otherwise the type from
			// SetFixesNeeded is used.
			AppUI.RDevice deviceType = recoveredDeviceType;
			
			try
			{
				if (deviceType == null || deviceType == AppUI.RDevice.NONE)
					deviceType = detectDeviceType(classData);

				if(!headerPresent) //fix missing H
				{
					Logging.main("RecoverFile: Data header (H) not found. Fixing...");

					String[] referenceTokens = findReferenceTokensForHeader();
					String currentLine = buildHeaderRecord(deviceType, referenceTokens);

					// H is inserted before everything, so it becomes line 0.
					classData.addFirst(currentLine); //we're gonna process the first line first...
					currentLine = classData.getFirst();
					String[] currentLine_parsed = currentLine.split(",");
					// The check reads back the new first line and passes when its field 2 is "H",
					// which buildBoundaryRecord writes whenever the record has at least three
					// fields.
					if(currentLine_parsed[2].trim().equals("H"))
					{
						Logging.main("RecoverFile: Missing H was fixed.");
						headerFixed = true;
					}
					if(!headerFixed) Logging.main("RecoverFile: Something went wrong attempting to add header (H)!");
				}

				if(!trailerPresent) //fix missing Z
				{
					Logging.main("RecoverFile: Data trailer (Z) not found. Fixing...");

					// Runs after the header step, so a header built just before can serve as the
					// template.
					String[] referenceTokens = findReferenceTokensForTrailer();
					String currentLine = buildTrailerRecord(deviceType, referenceTokens);

					classData.addLast(currentLine); //we're gonna process the last line last...
					currentLine = classData.getLast();
					String[] currentLine_parsed = currentLine.split(",");
					if(currentLine_parsed[2].trim().equals("Z"))
					{
						Logging.main("RecoverFile: Missing Z was fixed.");
						trailerFixed = true;
					}
					if(!trailerFixed) Logging.main("RecoverFile: Something went wrong attempting to add trailer (Z)!");
				}

				if(!startPresent) //fix missing S
				{
					Logging.main("RecoverFile: Start of test (S) not found. Fixing...");

					//search for the first I and replace it in classData
					for (i = 0; i < classData.size(); i++)
					{
						String currentLine = classData.get(i);
						String[] currentLine_parsed = currentLine.split(",");

						if(currentLine_parsed.length > 2 && currentLine_parsed[2].contains("I"))
						{
							currentLine_parsed[2] = "S";
							currentLine = String.join(",", currentLine_parsed);
							classData.remove(i);
							classData.add(i, currentLine); //this replaces the I with an S so the program knows where to start from
							break;
						}
					}

					//now scan the file for the S we just edited
					for(int k = 0; k < classData.size(); k++)
					{
						String currentLine = classData.get(k);
						String[] currentLine_parsed = currentLine.split(",");
						if(currentLine_parsed.length > 2 && currentLine_parsed[2].trim().equals("S"))
						{
							Logging.main("RecoverFile: Missing S was fixed.");
							startFixed = true;
							break;
						}
					}
					if(!startFixed) Logging.main("RecoverFile: Something went wrong attempting to to add start (S)!");
				}

				if(!endPresent) //fix missing E
				{
					Logging.main("RecoverFile: End of test (E) not found. Fixing...");

					//search for the last I and replace it in classData
					for(i = classData.size()-1; i >= 0; i--)
					{
						String currentLine = classData.get(i);
						String[] currentLine_parsed = currentLine.split(",");

						if(currentLine_parsed.length > 2 && currentLine_parsed[2].contains("I")) //note: This will not contain the Z
						{
							currentLine_parsed[2] = "E";
							currentLine = String.join(",", currentLine_parsed);
							classData.remove(i);
							classData.add(i, currentLine); //this replaces the last I with an E so program know where to end
							break;
						}
					}

					//now scan the file for the E we just edited
					for(int k = classData.size()-1; k >= 0; k--)
					{
						String currentLine = classData.get(k);
						String[] currentLine_parsed = currentLine.split(",");
						if(currentLine_parsed.length > 2 && currentLine_parsed[2].trim().equals("E"))
						{
							Logging.main("RecoverFile: Missing E was fixed.");
							endFixed = true;
							break;
						}
					}
					if(!endFixed) Logging.main("RecoverFile: Something went wrong attempting to add end (E)!");
				}
			}

			catch(Exception anyEx) 
			{
				Logging.main("ERROR: Exception in RecoverFile.FixMissingRecords()!");
				StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                anyEx.printStackTrace(pw);
                Logging.main(sw.toString());
			}

		}
		
		private static void FixSummaryData()
		{
			//fix summary data elements

			int k;
			boolean gettingCustInfo = false, gettingTestSiteInfo = false;
			StringBuilder custInfoStringBuilder = new StringBuilder();
			StringBuilder testSiteInfoStringBuilder = new StringBuilder();
			
			try
			{
				//scan the entire file again now that it's been fixed
				if(!serialNumberFound)
				{
					// With no serial label, the serial is taken from the input file name through
					// LoadSavedFile.
					strSerialNumber = LoadSavedFile.getReconSerialFromFileName(LoadSavedFile.inputFile.getName()); //should be recon serial
				}

				else
				{
					for(k = 0; k < classData.size(); k++)
					{
						String currentLine = classData.get(k);

						// Takes the text between the first and second ':' of each matching line,
						// and the last match in the file wins because the loop does not stop. A
						// label with nothing after the colon throws, and the catch then skips
						// every later extraction in this method.
						if(currentLine.contains("Instrument Serial"))
						{
							String[] currentLine_parsed = currentLine.split(":");
							strSerialNumber = currentLine_parsed[1].trim();
						}
					}
				}
					
				if(custInfoFound) 
				{
					// Joins the lines between "Customer Information:" and "Test Site Information:"
					// with nothing between them, so lines "north gate" and "lot 2" give "north
					// gatelot 2". The label lines themselves are left out, and if the test-site
					// label comes first the result is empty.
					for(k = 0; k < classData.size(); k++)
					{
						String currentLine = classData.get(k);

						if(currentLine.contains("Test Site Information:"))
						{
							gettingCustInfo = false;
							break;
						}

						if(currentLine.contains("Customer Information:"))
						{
							gettingCustInfo = true;
						}

						else if(gettingCustInfo) custInfoStringBuilder.append(classData.get(k)); //add lines one at a time, with no line break
					}
					strCustomerInfo = custInfoStringBuilder.toString();
					// custInfoFixed is set whether or not any text was collected.
					custInfoFixed = true;
				}

				if(testSiteInfoFound)
				{
					// Collects the test-site text the same way, stopping at the first line that
					// contains "SUMMARY" or "Instrument Serial".
					for(k = 0; k < classData.size(); k++)
					{
						String currentLine = classData.get(k);

						if(currentLine.contains("SUMMARY") || currentLine.contains("Instrument Serial"))
						{
							gettingTestSiteInfo = false;
							break;
						}

						if(currentLine.contains("Test Site Information:"))
						{
							gettingTestSiteInfo = true;
						}

						else if(gettingTestSiteInfo) testSiteInfoStringBuilder.append(classData.get(k)); //add lines one at a time, with no line break
					}
					strTestSiteInfo = testSiteInfoStringBuilder.toString();
					testSiteInfoFixed = true;
				}

				if(calDateFound)
				{
					for(k = 0; k < classData.size(); k++)
					{
						String currentLine = classData.get(k);

						// Keeps the text after the first '=' of the last matching line; a line
						// with nothing after '=' throws and ends the method before calDateFixed is
						// set.
						if(currentLine.contains("Calibration Date ="))
						{
							String[] currentLine_parsed = currentLine.split("=");
							strCalibrationDate = currentLine_parsed[1].trim();
							calDateFixed = true;
						}
					}
				}

				// firmwareFixed was reset in main and is not set before this point, so this scan
				// runs on every recovery. Only records that were in the file count: headerPresent
				// and trailerPresent stay false when FixMissingRecords built H or Z, so a built
				// record's "?" fields are never parsed here.
				if(!firmwareFixed)
				{
					for(k = 0; k < classData.size(); k++)
					{
						String currentLine = classData.get(k);
						String[] currentLine_parsed = currentLine.split(",");
						if(currentLine_parsed.length > 2)
						{
							if(currentLine_parsed[2].contains("H") && headerPresent)
							{
								// Field 4 holds the firmware version, and each later H record
								// overwrites it.
								strFirmwareVersion = currentLine_parsed[4].trim();
								firmwareFixed = true;
								if(!cf1Fixed || !cf2Fixed) // check all chambers
								{
									if (currentLine_parsed.length > 16)
									{
										// Fields 15 and 16 are divided by 1000 and formatted with
										// cfDf, so "6123" gives "6.123". "]" is stripped from
										// field 16 because it can be the last field of a bracketed
										// record. A field that is not a number throws, and the
										// catch then skips the label fallback below.
										strCF1 = cfDf.format(Double.parseDouble(currentLine_parsed[15].trim()) / 1000.0);
										cf1Fixed = true;
										strCF2 = cfDf.format(Double.parseDouble(currentLine_parsed[16].trim().replaceAll("]","")) / 1000.0);
										cf2Fixed = true;
									}
								}
							}

							if(currentLine_parsed[2].contains("Z") && trailerPresent)
							{
								// A Z record supplies the firmware only when no H record did, and
								// its CF fields are read only while a CF is still missing.
								if(!firmwareFixed) //if the header record didn't provide firmware version
								{
									strFirmwareVersion = currentLine_parsed[4].trim();
									firmwareFixed = true;
								}
								if(!cf1Fixed || !cf2Fixed) // check all chambers
								{
									if (currentLine_parsed.length > 16) // CF1 and CF2 may not exist
									{
										strCF1 = cfDf.format(Double.parseDouble(currentLine_parsed[15].trim()) / 1000.0);
										cf1Fixed = true;
										strCF2 = cfDf.format(Double.parseDouble(currentLine_parsed[16].trim().replaceAll("]","")) / 1000.0);
										cf2Fixed = true;
									}
								}
							}
						}
					}
				}
				
				// Falls back to the summary labels: each value is the text after the first ':',
				// not rescaled, and the last matching line wins. Both labels are searched when
				// either value is missing, so a CF already found can be replaced by the label
				// text.
				if(!cf1Fixed || !cf2Fixed)
				{
					for(k = 0; k < classData.size(); k++)
					{
						String currentLine = classData.get(k);

						if(currentLine.contains("Chamber 1 CF:"))
						{
							String[] currentLine_parsed = currentLine.split(":");
							strCF1 = currentLine_parsed[1].trim();
							cf1Fixed = true;
						}
					}
					for(k = 0; k < classData.size(); k++)
					{
						String currentLine = classData.get(k);

						if(currentLine.contains("Chamber 2 CF:"))
						{
							String[] currentLine_parsed = currentLine.split(":");
							strCF2 = currentLine_parsed[1].trim();
							cf2Fixed = true;
						}
					}
				}

			}

			catch(Exception anyEx) 
			{
				Logging.main("ERROR: Exception in RecoverFile.FixSummaryData()!");
				StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                anyEx.printStackTrace(pw);
                Logging.main(sw.toString());
			}
		}

		private static void ProcessCountLimiter()
		{
			try
			{
				// Only =DB lines are changed. Bracketing adds "[" in front of the =DB text, so
				// field 2 still holds the record type when the line is split again later.
				for(int j = 0; j < classData.size(); j++)
				{
					if(classData.get(j).contains("=DB"))
					{
						String[] currentLine_parsed = classData.get(j).split(",");

						//note, we do not fix the DN file because it has a wildly different format
						if(currentLine_parsed[2].contains("H") && !bracketed) classData.set(j, "[" + classData.get(j) + "]"); //check for H
						if(currentLine_parsed[2].contains("Z") && !bracketed) classData.set(j, "[" + classData.get(j) + "]"); //check for Z
						// Every other record is passed whole, "=DB" prefix included, to
						// CountLimiter.main, and the fields it returns are joined with commas; the
						// replacement keeps the line's position in the list.
						if(!currentLine_parsed[2].contains("H") && !currentLine_parsed[2].contains("Z")) //skip header and trailer records
						{
							//this should not be done on the test file header or trailer, as a partial header or trailer record is not a valid header or trailer record
							if(!bracketed) //STRUCTURE ASSUMED = =DB,20,S,24,1,1,23,36,12.2,0,0,+0.6
							{
								classData.remove(j);
								classData.add(j, "[" + String.join(",", CountLimiter.main(currentLine_parsed)) + "]");
							}
							else
							{
								classData.remove(j);
								classData.add(j, String.join(",", CountLimiter.main(currentLine_parsed)));
							}
						}
					}
				}
			}

			catch(Exception anyEx) 
			{
				Logging.main("ERROR: Exception in ProcessCountLimiter()!");
				StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                anyEx.printStackTrace(pw);
                Logging.main(sw.toString());
			}
		}
		
		private static void SetStartAndEndDates()
		{
			//set start and end dates

			int k;
			try
			{
				// Every S and E record is parsed, so the last of each kind wins.
				for(k = 0; k < classData.size(); k++)
				{
					String currentLine = classData.get(k);

					if (currentLine.contains("=DB"))
					{
						String[] currentLine_parsed = currentLine.split(",");

						// These are not necessarily correct unless it is a normal session within the same year and month
						if(currentLine_parsed[2].contains("S")) // check for S
						{
							//normally have start time
							dateText = currentLine_parsed[4].trim() + "-" + currentLine_parsed[5].trim() + "-20" + currentLine_parsed[3].trim() + " " + currentLine_parsed[6].trim() + ":" + currentLine_parsed[7].trim();
							// The text is field 4, "-", field 5, "-20" and field 3, then field 6,
							// ":" and field 7. With fields 3 to 7 of 24, 1, 1, 23 and 36 it reads
							// "1-1-2024 23:36" before it is parsed with
							// AppUI.dateFormatStartEndTime. A record that is too short, or text
							// the format rejects, throws, and the catch leaves the remaining
							// records unread.
							startDate = AppUI.dateFormatStartEndTime.parse(dateText);
							tempStartDate = AppUI.dateFormatStartEndTime.format(startDate); //this is to give recovered files an appropriate start date/time since they were never saved normally
						}
						
						if(currentLine_parsed[2].contains("E")) // check for E
						{
							//normally have end time
							dateText = currentLine_parsed[4].trim() + "-" + currentLine_parsed[5].trim() + "-20" + currentLine_parsed[3].trim() + " " + currentLine_parsed[6].trim() + ":" + currentLine_parsed[7].trim();
							// The end time uses the same field layout as the start time and is
							// reformatted the same way.
							endDate = AppUI.dateFormatStartEndTime.parse(dateText);
							tempEndDate = AppUI.dateFormatStartEndTime.format(endDate); //this is to give recovered files an appropriate end date/time since they were never saved normally
						}
					}
				}
			}

			catch(Exception anyEx) 
			{
				Logging.main("ERROR: Exception in RecoverFile.SetStartAndEndDates()!");
				StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                anyEx.printStackTrace(pw);
                Logging.main(sw.toString());
			}
		}
		
		/**
		 * Mostly logs the results; only the firmware copy and the CF checks change values. This
		 * method has no catch of its own, so a CF string that is not a number makes parseDouble
		 * throw into main's catch, and main then returns an empty list.
		 */
		private static void PerformFinalCheck()
		{
			if(!headerPresent && headerFixed)
			{
				Logging.main("RecoverFile: H was not present but was fixed.");
			}

			else if(!headerPresent && !headerFixed)
			{
				Logging.main("RecoverFile: Was unable to fix H. Manually reconstruct.");
			}

			if(!startPresent && startFixed)
			{
				Logging.main("RecoverFile: S was not present but was fixed.");
			}

			else if(!startPresent && !startFixed)
			{
				Logging.main("RecoverFile: Was unable to fix S. Manually reconstruct.");
			}

			if(!endPresent && endFixed)
			{
				Logging.main("RecoverFile: E was not present but was fixed.");
			}

			else if(!endPresent && !endFixed)
			{
				Logging.main("RecoverFile: Was unable to fix E. Manually reconstruct.");
			}

			if(!trailerPresent && trailerFixed)
			{
				Logging.main("RecoverFile: Z was not present but was fixed.");
			}

			else if(!trailerPresent && !trailerFixed)
			{
				Logging.main("RecoverFile: Was unable to fix Z. Manually reconstruct.");
			}
			
			if(firmwareFixed)
			{
				// The firmware is passed to LoadSavedFile only when one was found; otherwise
				// LoadSavedFile's value is left as it was.
				LoadSavedFile.strFirmwareVersion = strFirmwareVersion;
				Logging.main("RecoverFile: Firmware version was pulled from H or Z.");
			}
			
			else
			{
				Logging.main("RecoverFile: Was not able to determine firmware version.");
			}

			// A missing CF, or one above 9.0, becomes "6.000": "12.345" is replaced and "9.000" is
			// kept.
			if (!cf1Fixed)
			{
				Logging.main("RecoverFile: Was not able to find CF1. Using default of 6.000.");
				strCF1 = "6.000";
			}
			else
			{
				//cf1Fixed = true but CF1 is bogus
				if (Double.parseDouble(strCF1) > 9.0)
				{
					Logging.main("RecoverFile: CF1 was fixed but bogus value detected. Likely bad value in H or Z record. Setting to 6.000.");
					strCF1 = "6.000";
				}

				Logging.main("RecoverFile: CF1 was successfully recovered.");
			}

			if (!cf2Fixed)
			{
				Logging.main("RecoverFile: Was not able to find CF2. Using default of 6.000.");
				strCF2 = "6.000";
			}

			else //cf2Fixed = true but CF2 is bogus
			{
				if (Double.parseDouble(strCF2) > 9.0)
				{
					Logging.main("RecoverFile: CF2 was fixed but bogus value detected. Likely bad value in H or Z record. Setting to 6.000.");
					strCF2 = "6.000";
				}

				Logging.main("RecoverFile: CF2 was successfully recovered.");
			}

			if(calDateFound && calDateFixed)
			{
				Logging.main("RecoverFile: Calibration date was found and parsed.");
			}
			else if(calDateFound && !calDateFixed)
			{
				Logging.main("RecoverFile: Calibration date was found but not successfully parsed.");
			}
			else if(!calDateFound)
			{
				Logging.main("RecoverFile: Calibration date was not found in the file.");
			}

			if(custInfoFound && custInfoFixed)
			{
				Logging.main("RecoverFile: Customer info was found and parsed.");
			}
			else if(custInfoFound && !custInfoFixed)
			{
				Logging.main("RecoverFile: Customer info was found but not successfully parsed.");
			}
			else if(!custInfoFound)
			{
				Logging.main("RecoverFile: Customer info was not found in the file.");
			}

			if(testSiteInfoFound && testSiteInfoFixed)
			{
				Logging.main("RecoverFile: Test site info was found and parsed.");
			}
			else if(testSiteInfoFound && !testSiteInfoFixed)
			{
				Logging.main("RecoverFile: Test site info was found but not successfully parsed.");
			}
			else if(!testSiteInfoFound)
			{
				Logging.main("RecoverFile: Test site info was not found in the file.");
			}
		}

		/**
		 * Queues the details form and then spins on AppUI.recoveringDataFile. No line in this
		 * class clears that flag, so the method returns only after other code sets it false, and
		 * main then treats the recovery as finished.
		 */
		private static void GetUserInput()
		{
			// TM, MTM and MTM2 open the form in TM_RECOVERY mode, which fills in only the serial
			// number; other types get the full set of recovered fields.
			final TestDetails.Mode mode = isTmRecoveryDevice(recoveredDeviceType)
				? TestDetails.Mode.TM_RECOVERY
				: TestDetails.Mode.FULL_RECOVERY;

			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{		//open test details form for user input
						// The form and its static text fields are built and filled on the event
						// thread, some time after this method has queued the task.
						TestDetails frmDetails = new TestDetails(mode);

						//set serial number textbox
						TestDetails.txtInstrumentSerial.setText(strSerialNumber);

						if (mode == TestDetails.Mode.FULL_RECOVERY) {
							TestDetails.txtRDTVersion.setText(MainMenuUI.appUI.version);
							TestDetails.txtFirmwareVersion.setText(strFirmwareVersion);
							TestDetails.txtCalibrationDate.setText(strCalibrationDate);
							TestDetails.txtCalibrationFactor1.setText(strCF1);
							TestDetails.txtCalibrationFactor2.setText(strCF2);
						}

						//show the details dialog
						frmDetails.setVisible(true);
				}
			});

			//wait until the recovery flag is cleared before proceeding
			while (AppUI.recoveringDataFile) { ; }
		}

		private static boolean isTmRecoveryDevice(AppUI.RDevice deviceType)
		{
			return (deviceType == AppUI.RDevice.TM) || (deviceType == AppUI.RDevice.MTM) || (deviceType == AppUI.RDevice.MTM2);
		}

		/**
		 * Each newline entry is a list element whose text is the line separator itself. The
		 * "Instrument Serial:", "Chamber 1 CF:", "Chamber 2 CF:" and "Calibration Date =" labels
		 * are the ones SetFixesNeeded searches for, so recovering this output again finds them.
		 */
		private static void AppendSummary()
		{
			//append summary data

			String newline = System.getProperty("line.separator");
			
			try
			{
				//write summary information at the end of the file
				classData.addLast(newline);
				classData.addLast(newline);
				classData.addLast(newline);
				classData.addLast("Customer information:");
				classData.addLast(strCustomerInfo);
				classData.addLast(newline);
				classData.addLast("Test site information:");
				classData.addLast(strTestSiteInfo);
				classData.addLast(newline);
				classData.addLast("Instrument Serial: " + strSerialNumber);
				// A null start or end time is written as the text null.
				classData.addLast("Start Date/Time: " + tempStartDate);
				classData.addLast("End Date/Time: " + tempEndDate);
				classData.addLast("Total Test Duration: "); //we could come up with a way to calculate this, but will have to wait
				classData.addLast("Total Movements: "); //we could come up with a way to calculate this, but will have to wait
				classData.addLast("Avg. Humidity = "); //we could come up with a way to calculate this, but will have to wait
				classData.addLast("Avg. Pressure = "); //we could come up with a way to calculate this, but will have to wait
				classData.addLast("Avg. Temperature = "); //we could come up with a way to calculate this, but will have to wait
				classData.addLast("Chamber 1 CF: " + strCF1);
				classData.addLast("Chamber 2 CF: " + strCF2);
				classData.addLast("Calibration Date = " + strCalibrationDate);
				classData.addLast("Protocol: "); //can we do anything for these? TBD later
				classData.addLast("Tampering: "); //can we do anything for these? TBD later
				classData.addLast("Weather: "); //can we do anything for these? TBD later
				classData.addLast("Mitigation: "); //can we do anything for these? TBD later
				classData.addLast("Comment: "); //can we do anything for these? TBD later
				classData.addLast("Location: "); //can we do anything for these? TBD later
				classData.addLast(newline);
				classData.addLast(newline);
				classData.addLast("Analyzed By: "); //can we do anything for these? TBD later
				classData.addLast("Deployed By: "); //can we do anything for these? TBD later
				classData.addLast("Retrieved By: "); //can we do anything for these? TBD later
			}

			catch(Exception anyEx)
			{
				// Unlike the other steps, a failure here goes to standard error and not to the
				// Logging log.
				anyEx.printStackTrace();
			}
		}
		
		/**
		 * Record positions in this method index dataRecordIndices rather than data lines, so
		 * non-record text is skipped. TM and MTM files are split by start and end flags, MTM2
		 * files by flags and session numbers, and other types by H and Z records, read as a ring
		 * no longer than the device's record limit.
		 */
		public static void CreateFilesFromAllData(LinkedList<String> data)
		{
			LinkedList<Integer> dataRecordIndices = collectDataRecordIndices(data);
			int dataRecordCount = dataRecordIndices.size();

			AppUI.RDevice deviceType = recoveredDeviceType;
			if (deviceType == null || deviceType == AppUI.RDevice.NONE)
				deviceType = detectDeviceType(data);

			// Example: 7000 RECON records give a limit of 6044, so records past position 6043 are
			// neither searched for H nor written; 500 records give an effective limit of 500.
			int recordLimit = getAllDataRecordLimit(deviceType, dataRecordCount);
			int effectiveRecordLimit = Math.min(recordLimit, dataRecordCount);
			String prefix = getFilenamePrefix(deviceType);
			// On main's all-data path FixSummaryData has not run, so strSerialNumber is still
			// "Unknown" and the serial comes from the file name.
			String serialNumber = resolveRecoveredSerial(prefix);
			String newline = System.getProperty("line.separator");
			// Shown to the user after the try block, replaced by an error text if any step of
			// writing throws.
			String outcome = "Done";
			
			try
			{
				// TM and MTM files in which no record carries a start or end flag become one
				// session covering every record.
				if (deviceType == AppUI.RDevice.TM || deviceType == AppUI.RDevice.MTM)
				{
					boolean hasSessionFlags = hasTmSessionFlags(data, dataRecordIndices);
					LinkedList<SessionRange> sessions = hasSessionFlags
						? buildTmSessionsFromFlags(data, dataRecordIndices)
						: buildSingleSession(dataRecordCount);
					writeTmSessions(data, dataRecordIndices, sessions, prefix, serialNumber, deviceType, newline);
				}

				else if (deviceType == AppUI.RDevice.MTM2)
				{
					LinkedList<SessionRange> sessions = buildMtm2Sessions(data, dataRecordIndices);
					writeTmSessions(data, dataRecordIndices, sessions, prefix, serialNumber, deviceType, newline);
				}

				else
				{
					//this is an all data file. Look for H records to count sessions, then create new files from each
					int i;
					LinkedList<Integer> startPositions = new LinkedList<Integer>();
					String[] currentLine_parsed;
					String filename;
					for(i = 0; i < effectiveRecordLimit; i++)
					{
						int lineIndex = dataRecordIndices.get(i);
						currentLine_parsed = data.get(lineIndex).split(",");
						if (currentLine_parsed.length > 2 && currentLine_parsed[2].contains("H"))
						{
							startPositions.add(i);
							Logging.main("RecoverFile: ALL DATA RECOVERY - Session found at record " + i);
						}
					}

					// With no H record, one session is written starting from the first record.
					if(startPositions.isEmpty() && !dataRecordIndices.isEmpty())
					{
						Logging.main("RecoverFile: No session headers detected; using first record.");
						startPositions.add(0);
					}

					for(i = 0; i < startPositions.size(); i++)
					{
						int startPosition = startPositions.get(i);
						// The fields that name the file come from the record after H; when that
						// record lies past the limit, record 0 is used instead.
						int nameRecordPosition = startPosition + 1;
						if (nameRecordPosition >= effectiveRecordLimit)
							nameRecordPosition = 0;
						int nameLineIndex = dataRecordIndices.get(nameRecordPosition);
						currentLine_parsed = data.get(nameLineIndex).split(",");
						// Later sessions carry their position, so two sessions of one day keep a file each.
						filename = buildRecoveredFilename(prefix, serialNumber, currentLine_parsed, deviceType, i);
						// Each session file starts at its H and may wrap past the end of the limit
						// back to record 0.
						writeReconSession(data, dataRecordIndices, filename, startPosition, effectiveRecordLimit, newline);
					}
				}
			}
			
			catch(Exception anyEx)
			{
				Logging.main("ERROR: Exception in RecoverFile.CreateFilesFromAllData()!");
				StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                anyEx.printStackTrace(pw);
                Logging.main(sw.toString());
				outcome = "Not every session file could be written:\n" + anyEx.getMessage();
			}

			// Copied into a final local so the runnable can capture it.
			final String message = outcome;
			SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{		//let the user know whether the files have been written
							JOptionPane.showMessageDialog(null, message);
					}
			});
		}

		/**
		 * An inclusive range of positions in dataRecordIndices, not of data lines, written as one
		 * session file. incomplete adds the INCOMPLETE SESSION marker when the range is written,
		 * and sessionNumber holds the MTM2 session number, or null when the range's position names
		 * the file.
		 */
		private static class SessionRange
		{
			private final int startPosition;
			private final int endPosition;
			private final boolean incomplete;
			private final Integer sessionNumber;

			private SessionRange(int startPosition, int endPosition, boolean incomplete, Integer sessionNumber)
			{
				this.startPosition = startPosition;
				this.endPosition = endPosition;
				this.incomplete = incomplete;
				this.sessionNumber = sessionNumber;
			}

			private int getStartPosition() { return startPosition; }
			private int getEndPosition() { return endPosition; }
			private boolean isIncomplete() { return incomplete; }
			private Integer getSessionNumber() { return sessionNumber; }
		}

		/**
		 * Positions of lines that begin with "=DB" or "=DN" after trimming; a bracketed record
		 * such as "[=DB,..." is not counted.
		 */
		private static LinkedList<Integer> collectDataRecordIndices(LinkedList<String> data)
		{
			LinkedList<Integer> indices = new LinkedList<Integer>();
			for (int i = 0; i < data.size(); i++)
			{
				String trimmedLine = data.get(i).trim();
				if (trimmedLine.startsWith("=DB") || trimmedLine.startsWith("=DN"))
					indices.add(i);
			}
			return indices;
		}

		/**
		 * Returns 6044 for RECON, RECONPLUS, RPM, null and any unlisted type, 4096 for MTM2, 2046
		 * for TM and 1022 for MTM.
		 */
		static int getAllDataRecordLimit(AppUI.RDevice deviceType, int dataRecordCount)
		{
			if (deviceType == null)
				return 6040 + 4;

			switch (deviceType)
			{
				case RECON:
				case RECONPLUS:
				case RPM:
					return 6040 + 4;
				case MTM2:
					return 4094 + 2;
				case TM:
					return 2045 + 1;
				case MTM:
					return 1021 + 1;
				default:
					return 6040 + 4;
			}
		}

		/**
		 * Prefix for recovered file names; null or an unlisted type gives "Unknown_".
		 */
		static String getFilenamePrefix(AppUI.RDevice deviceType)
		{
			if (deviceType == null)
				return "Unknown_";

			switch (deviceType)
			{
				case RECON:
					return "Recon_";
				case RECONPLUS:
					return "ReconPlus_";
				case RPM:
					return "RPM_";
				case MTM2:
					return "MiniTM-II_";
				case TM:
					return "TM_";
				case MTM:
					return "MiniTM_";
				default:
					return "Unknown_";
			}
		}

		/**
		 * Tries, in this order, a serial already recovered, the text after the prefix in the input
		 * file name, and, for RECON only, LoadSavedFile's own file-name parser.
		 */
		private static String resolveRecoveredSerial(String prefix)
		{
			if (strSerialNumber != null && !"Unknown".equals(strSerialNumber))
				return strSerialNumber;

			if (LoadSavedFile.inputFile == null)
				return "Unknown";

			String fileName = LoadSavedFile.inputFile.getName();
			String parsedSerial = parseSerialFromFilename(fileName, prefix);
			if (!"Unknown".equals(parsedSerial))
				return parsedSerial;

			// "ReconPlus_" does not start with "Recon_", so only RECON reaches this parser.
			if (prefix.startsWith("Recon_"))
				return LoadSavedFile.getReconSerialFromFileName(fileName);

			return "Unknown";
		}

		/**
		 * Example: "Recon_1234_AllData.txt" with the prefix "Recon_" gives "1234"; without
		 * "_AllData" the text up to the next underscore is used, so "Recon_1234_x.txt" also gives
		 * "1234". "Recon_1234.txt" has no later underscore and gives "Unknown", and so does an
		 * empty serial.
		 */
		private static String parseSerialFromFilename(String fileName, String prefix)
		{
			if (fileName == null || prefix == null)
				return "Unknown";

			int prefixIndex = fileName.indexOf(prefix);
			if (prefixIndex < 0)
				return "Unknown";

			int serialStart = prefixIndex + prefix.length();
			int serialEnd = fileName.indexOf("_AllData", serialStart);
			if (serialEnd < 0)
				serialEnd = fileName.indexOf('_', serialStart);
			if (serialEnd <= serialStart)
				return "Unknown";

			return fileName.substring(serialStart, serialEnd).trim();
		}

		/**
		 * Removes every square bracket before splitting, so a bracketed record and a bare record
		 * give the same fields.
		 */
		private static String[] splitDataLineForAnalysis(String line)
		{
			if (line == null)
				return new String[0];
			return line.replace("[", "").replace("]", "").split(",");
		}

		/**
		 * Returns true at the first record whose field 2 parses to 1 or 2, the values the builders
		 * below treat as session start and session end.
		 */
		private static boolean hasTmSessionFlags(LinkedList<String> data, LinkedList<Integer> dataRecordIndices)
		{
			for (int recordIndex : dataRecordIndices)
			{
				String[] tokens = splitDataLineForAnalysis(data.get(recordIndex));
				if (tokens.length > 2)
				{
					int typeFlag = ParsingUtils.parseInt(tokens[2]);
					if (typeFlag == 1 || typeFlag == 2)
						return true;
				}
			}
			return false;
		}

		/**
		 * One complete range over every record; zero records give no ranges, so no files are
		 * written.
		 */
		private static LinkedList<SessionRange> buildSingleSession(int dataRecordCount)
		{
			LinkedList<SessionRange> sessions = new LinkedList<SessionRange>();
			if (dataRecordCount > 0)
				sessions.add(new SessionRange(0, dataRecordCount - 1, false, null));
			return sessions;
		}

		/**
		 * Example with field 2 flags 1,0,0,2,0,1,0 at positions 0 to 6: positions 0 to 3 form a
		 * complete session ending at the 2; position 4 opens a new range because none is open; the
		 * 1 at position 5 closes 4 to 4 as incomplete; positions 5 to 6 are still open at the end
		 * and close as incomplete. A record with fewer than three fields opens or closes nothing
		 * but stays inside its range.
		 */
		private static LinkedList<SessionRange> buildTmSessionsFromFlags(LinkedList<String> data, LinkedList<Integer> dataRecordIndices)
		{
			LinkedList<SessionRange> sessions = new LinkedList<SessionRange>();
			Integer currentStart = null;
			int position = 0;

			while (position < dataRecordIndices.size())
			{
				String[] tokens = splitDataLineForAnalysis(data.get(dataRecordIndices.get(position)));
				if (tokens.length > 2)
				{
					int typeFlag = ParsingUtils.parseInt(tokens[2]);
					boolean isStart = (typeFlag == 1);
					boolean isEnd = (typeFlag == 2);

					// Any record, whatever its flag, opens a range when none is open, so a lone
					// end flag gives a one-record session.
					if (currentStart == null)
					{
						currentStart = position;
					}
					else if (isStart)
					{
						int endPosition = Math.max(currentStart, position - 1);
						sessions.add(new SessionRange(currentStart, endPosition, true, null));
						currentStart = position;
					}

					if (isEnd && currentStart != null)
					{
						sessions.add(new SessionRange(currentStart, position, false, null));
						currentStart = null;
					}
				}
				position++;
			}

			if (currentStart != null)
				sessions.add(new SessionRange(currentStart, dataRecordIndices.size() - 1, true, null));

			return sessions;
		}

		/**
		 * Works like the TM builder, but field 2 and field 3 are read with
		 * ParsingUtils.parseIntHexAware, and a change in the field 3 session number also closes
		 * the open range. Example with (flag, number) pairs (1,3), (0,3), (0,4), (2,4): positions
		 * 0 to 1 close as incomplete session 3 when the number changes, and positions 2 to 3 close
		 * as complete session 4 at the end flag. Records with fewer than four fields are skipped.
		 */
		private static LinkedList<SessionRange> buildMtm2Sessions(LinkedList<String> data, LinkedList<Integer> dataRecordIndices)
		{
			LinkedList<SessionRange> sessions = new LinkedList<SessionRange>();
			Integer currentStart = null;
			int currentSessionId = -1;
			boolean hasEndFlag = false;
			int position = 0;

			while (position < dataRecordIndices.size())
			{
				String[] tokens = splitDataLineForAnalysis(data.get(dataRecordIndices.get(position)));
				if (tokens.length > 3)
				{
					int typeFlag = ParsingUtils.parseIntHexAware(tokens[2]);
					int sessionNumber = ParsingUtils.parseIntHexAware(tokens[3]);
					boolean isStart = (typeFlag == 1);
					boolean isEnd = (typeFlag == 2);

					if (currentStart == null)
					{
						currentStart = position;
						currentSessionId = sessionNumber;
					}
					else if (isStart || sessionNumber != currentSessionId)
					{
						int endPosition = Math.max(currentStart, position - 1);
						Logging.main("RecoverFile: ALL DATA RECOVERY - Session found at record " + currentStart);
						sessions.add(new SessionRange(currentStart, endPosition, !hasEndFlag, currentSessionId));
						currentStart = position;
						currentSessionId = sessionNumber;
						hasEndFlag = false;
					}

					if (isEnd && currentStart != null)
					{
						Logging.main("RecoverFile: ALL DATA RECOVERY - Session found at record " + currentStart);
						sessions.add(new SessionRange(currentStart, position, false, currentSessionId));
						currentStart = null;
						currentSessionId = -1;
						hasEndFlag = false;
					}
					else if (isEnd)
					{
						hasEndFlag = true;
					}
				}
				position++;
			}

			if (currentStart != null)
			{
				Logging.main("RecoverFile: ALL DATA RECOVERY - Session found at record " + currentStart);
				sessions.add(new SessionRange(currentStart, dataRecordIndices.size() - 1, !hasEndFlag, currentSessionId));
			}

			return sessions;
		}

		/**
		 * Names each file from the first record of its range, writes only the records in that
		 * range, one per line, and adds the INCOMPLETE SESSION marker where flagged. FileWriter
		 * opens without append, so a later session with the same name replaces the earlier file.
		 */
		private static void writeTmSessions(LinkedList<String> data, LinkedList<Integer> dataRecordIndices, LinkedList<SessionRange> sessions, String prefix, String serialNumber, AppUI.RDevice deviceType, String newline) throws Exception
		{
			for (SessionRange session : sessions)
			{
				int startLineIndex = dataRecordIndices.get(session.getStartPosition());
				String[] tokens = splitDataLineForAnalysis(data.get(startLineIndex));
				// TM and MTM sessions, which carry no number, are named by their position.
				Integer sessionNumber = session.getSessionNumber() != null ? session.getSessionNumber() : sessions.indexOf(session);
				// sessions.indexOf compares with equals, which SessionRange does not override, so
				// the result is the range's own position: the first range gets 0 and no suffix.
				String filename = buildRecoveredFilename(prefix, serialNumber, tokens, deviceType, sessionNumber);
				BufferedWriter writer = new BufferedWriter(new FileWriter(InitDirs.dataDir + File.separator + filename)); //create the file

				for (int position = session.getStartPosition(); position <= session.getEndPosition(); position++)
				{
					int lineIndex = dataRecordIndices.get(position);
					writer.write(data.get(lineIndex) + newline); //assuming that all-data files are now standardized
				}
				if (session.isIncomplete())
					writer.write(newline + newline + "INCOMPLETE SESSION");
				writer.close(); //and close it
			}
		}

		/**
		 * Writes records from startPosition, treating positions 0 to recordLimit-1 as a ring that
		 * continues at 0 after the last position. The walk stops before a later H, which is left
		 * for its own file, or right after it writes a Z. Example: H at 10 and Z at 50 write 41
		 * records and the session is complete. If recordLimit steps pass without a Z, or a second
		 * H comes first, the INCOMPLETE SESSION marker is added.
		 */
		private static void writeReconSession(LinkedList<String> data, LinkedList<Integer> dataRecordIndices, String filename, int startPosition, int recordLimit, String newline) throws Exception
		{
			BufferedWriter writer = new BufferedWriter(new FileWriter(InitDirs.dataDir + File.separator + filename)); //create the file
			boolean incompleteSession = false;
			boolean startedFile = false;
			int iterator = startPosition;
			int steps = 0;

			while (steps < recordLimit)
			{
				int lineIndex = dataRecordIndices.get(iterator);
				String[] tokens = data.get(lineIndex).split(",");
				// startedFile lets the session's own H at startPosition through; only later H
				// records stop the walk.
				if (startedFile && tokens.length > 2 && tokens[2].contains("H"))
				{
					Logging.main("RecoverFile: " + filename + " - Found start of another session before end reached. Flagging incomplete.");
					incompleteSession = true;
					break;
				}

				writer.write(data.get(lineIndex) + newline); //assuming that all-data files are now standardized
				if (tokens.length > 2 && tokens[2].contains("Z")) //end of all data is likely not the same as end of session. Split on H and Z records
					break;

				iterator++;
				if (iterator >= recordLimit)
					iterator = 0;
				steps++;
				startedFile = true;
			}

			if (steps >= recordLimit)
				incompleteSession = true;

			if (incompleteSession)
				writer.write(newline + newline + "INCOMPLETE SESSION");
			writer.close(); //and close it
		}

		/**
		 * The date part is fields 5, 6 and 4 for tamper monitors and fields 4, 5 and 3 for other
		 * types, joined with nothing between them; too few fields give "UnknownDate". Example:
		 * RECON fields 3 to 5 of 24, 1 and 1, prefix "Recon_" and serial 1234 give
		 * "Recon_1234_RECOVERED_1124.txt", and session number 2 gives
		 * "Recon_1234_RECOVERED_1124_S2.txt".
		 */
		private static String buildRecoveredFilename(String prefix, String serialNumber, String[] tokens, AppUI.RDevice deviceType, Integer sessionNumber)
		{
			String dateStamp = "UnknownDate";
			if (tokens != null)
			{
				if (deviceType == AppUI.RDevice.TM || deviceType == AppUI.RDevice.MTM || deviceType == AppUI.RDevice.MTM2)
				{
					if (tokens.length > 6)
						dateStamp = tokens[5].trim() + tokens[6].trim() + tokens[4].trim();
				}
				else if (tokens.length > 5)
				{
					dateStamp = tokens[4].trim() + tokens[5].trim() + tokens[3].trim();
				}
			}

			StringBuilder filename = new StringBuilder();
			filename.append(prefix).append(serialNumber).append("_RECOVERED_").append(dateStamp);
			// A session suffix is added for sessions numbered above 0: the MTM2's own numbers, or the
			// position of a later session of the other devices, so same-dated sessions keep a file
			// each.
			if (sessionNumber != null && sessionNumber > 0)
				filename.append("_S").append(sessionNumber);
			filename.append(".txt");
			return filename.toString();
		}
		
		private static void WriteDebugFile(String filename)
		{
            try
			{
                PrintWriter pw = new PrintWriter(InitDirs.dataDir + File.separator + filename);
                for(int i = 0; i < classData.size(); i++)
				{
                    pw.write(classData.get(i) + MainMenuUI.newline);
                }
                pw.close();
            }

            catch(Exception e){}
        }
}
