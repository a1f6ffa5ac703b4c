/*
 * Turns each line of a BufferedReader into one Record by splitting it on separator characters and
 * passing every field to the parser configured for its column position. For each call, the record
 * type settings supply a fresh target record and the parser manager. m_columnOrder maps positions
 * to column names. hasNext peeks at the reader without consuming anything, so the following
 * readLine still sees the whole line.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.record.recordTypes.RecordTypeSettings;
import com.sydalia.api.dataloader.parser.ParserInterface;
import com.sydalia.api.dataloader.parser.ParserManager;
import com.sydalia.api.sharedutil.configuration.Conf;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class CSVFileRecordProcessor extends OrderedRecordProcessor {

	protected String fieldSeparator;
	protected String recordSeparator = "\r\n";
	protected StringTokenizer tokenizer;
	/**
	 * Scratch buffer for the four-character look-ahead in hasNext.
	 */
	protected char[] buff = new char[4] ;


	public CSVFileRecordProcessor(Record record, ParserManager parserManager) {
		m_record = record;
		m_parserManager = parserManager;
	}

	public CSVFileRecordProcessor() {
		super();
	}

	public void init(Conf conf) throws Exception {
		super.init(conf);
		// Defaults to tab; each character of the string acts as a separator on its own.
		fieldSeparator = conf.getString("field-separator", "\t");
	}

	public Record process(Object obj) throws Exception {
		return process ((BufferedReader)obj);
	}

	public Record process(BufferedReader br) throws Exception {
		try {
			String sLine =  br.readLine();

			RecordTypeSettings recordTypeSettings = getRecordTypesManager().getRecordTypeSetting();
			Record newRecord = recordTypeSettings.getRecord();
			m_parserManager = recordTypeSettings.getParserManager();
			
			// Separators are returned as tokens so the column index can count them. An empty field
			// therefore still advances the index: "a\t\tc" yields a, tab, tab, c, with "a" going
			// to column 0 and "c" to column 2.
			tokenizer = new StringTokenizer(sLine, fieldSeparator, true);
			ParserInterface pi = null;
			int i = 0;
			while (tokenizer.hasMoreTokens()) {
				try {
					// consume the token even when the column has no parser, so later columns stay aligned
					String token = tokenizer.nextToken();
					// A single-character token from the separator set is a delimiter, not data; it
					// only moves to the next column.
					if (token.length() == 1 && fieldSeparator.indexOf(token.charAt(0)) >= 0) {
						++i;
						continue;
					}
					pi = m_parserManager.getParser(m_columnOrder[i]);
					if (pi != null) {
						pi.parse(newRecord, token);
					}
				} catch (Exception e) {
					// Any parser failure is rethrown with the configured column name (or the position
					// for a field beyond the configured columns), so the error points to the field.
					throw new InputManagementException("record processing error - input field: "
							+ (i < m_columnOrder.length ? m_columnOrder[i] : "column " + i));
				}
			}
			return newRecord;
		} catch (IOException ioe) {
			try {
				br.close();
				br = null;
			} catch (IOException ioe1) {
				br = null;
			}
			throw new InputManagementException(ioe);
		}

	}

	public boolean hasNext(Object obj) throws Exception {
		return hasNext((BufferedReader) obj);
	}

	public boolean hasNext(BufferedReader br) throws Exception {
		boolean result = false;
		// Returns false when ready() is false. Otherwise it marks, reads up to four characters and
		// resets, so a true result leaves the stream position unchanged.
		if (br.ready()) {
			br.mark(300);
			int number = br.read(buff, 0, 4);
			if (number > -1) {
				br.reset();
				result = true;
			}
		}
		return result;
	}

}
