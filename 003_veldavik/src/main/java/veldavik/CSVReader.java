package veldavik;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads a .csv file one row at a time. The first line is the header and names the columns. The
 * separator is taken from the header: a tab if it holds one, else a semicolon, else a comma. A
 * field may be quoted with '"' to hold the separator; "" inside quotes is one quote.
 */
public class CSVReader {
	private BufferedReader reader;
	private List<String> header;
	private char separator = ',';
	private String nextLine = null;

	public CSVReader(String filename) throws IOException{
		reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"));
		String headerLine = reader.readLine();
		if (headerLine == null){
			headerLine = "";
		}
		// A byte order mark written by some editors is not part of the first column name.
		if (headerLine.startsWith("\uFEFF")){
			headerLine = headerLine.substring(1);
		}
		if (headerLine.indexOf('\t') >= 0){
			separator = '\t';
		} else if (headerLine.indexOf(';') >= 0){
			separator = ';';
		}
		header = split(headerLine);
		readNextLine();
	}

	public boolean hasNext() {
		return nextLine != null;
	}

	/**
	 * Returns the next row as column name to value. A row shorter than the header leaves the
	 * missing columns out.
	 */
	public Properties next() throws IOException{
		Properties p = new Properties();
		List<String> values = split(nextLine);
		for (int i = 0; i < header.size() && i < values.size(); i++){
			p.setProperty(header.get(i), values.get(i));
		}
		readNextLine();
		return p;
	}

	// Blank lines are skipped; the reader is closed after the last row.
	private void readNextLine() throws IOException{
		do {
			nextLine = reader.readLine();
		} while (nextLine != null && nextLine.trim().length() == 0);
		if (nextLine == null){
			reader.close();
		}
	}

	private List<String> split(String line){
		List<String> fields = new ArrayList<String>();
		StringBuffer field = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++){
			char c = line.charAt(i);
			if (c == '"'){
				if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"'){
					field.append(c);
					i++;
				} else {
					quoted = !quoted;
				}
			} else if (c == separator && !quoted){
				fields.add(field.toString().trim());
				field = new StringBuffer();
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString().trim());
		return fields;
	}
}
