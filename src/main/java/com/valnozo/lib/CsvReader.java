/*
 * Splits text from a Reader into rows of fields, using a configurable separator and quote
 * character, and skips a fixed number of leading lines once. A quoted field may run across line
 * breaks: parseLine keeps reading lines while inside quotes and joins them with a newline.
 */
package com.valnozo.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class CsvReader {

	private BufferedReader reader;
	private boolean hasMore = true;
	private char separator;
	private char quote;
	private int linesToSkip;
	private boolean headerSkipped;

	public CsvReader(Reader reader) {
		this(reader,  ',', '"', 0);
	}

	public CsvReader(Reader reader, char separator, char quote, int linesToSkip) {
		this.reader = new BufferedReader(reader);
		this.separator = separator;
		this.quote = quote;
		this.linesToSkip = linesToSkip;
	}

	private String readLine() throws IOException {
	    	if(!headerSkipped){
			for(int i=0; i<linesToSkip; i++)
				reader.readLine();
	  	    	headerSkipped = true;
		}

		String line = reader.readLine();
		if (line == null) {
			hasMore = false;
		}

		// Once the end is reached, hasMore stays false, so readNext returns null from then on.
		return !hasMore ? null : line;
	}

	public void close() throws IOException {
		reader.close();
	}

	public String[] readNext() throws IOException {
		String line = readLine();
		return hasMore ? parseLine(line) : null;
	}

	private String[] parseLine(String line) throws IOException {
		if (line == null) return null;

		List<String> tokensOnThisLine = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		boolean inQuotes = false;
		while(true)
		{
			if(inQuotes) {
				sb.append("\n");
				line = readLine();
				if(line==null)
					break;
			}
		    
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				if (c == quote) {
					// Inside quotes, a doubled quote yields one literal quote; for example, "x""y"
					// gives x"y.
					if(inQuotes && (line.length()>(i+1) && line.charAt(i+1) == quote) )
					{
						sb.append(line.charAt(i+1));
						i++;
					} else {		    
						inQuotes = !inQuotes;
						// the tricky case of ","," or ,"," or ""","""
						if(i> 2 //are we at least on fourth place in the line?
							&& line.charAt(i-1) != separator //the previous char ist not the separator
							&& line.length()>(i+1)
							&& line.charAt(i+1) !=  separator) //we have a non-separator follow up
						{
							// A quote between non-separator characters past the third position is
							// kept as text. For example, a,"b,c",d gives a, then b,c, then d,
							// because each of its quotes borders a separator or the line start.
							sb.append(c);
						}
					}
				} else if (c == separator && !inQuotes) {
					tokensOnThisLine.add(sb.toString());
					sb = new StringBuffer(); // start work on next token
				} else {
					sb.append(c);
				}
			}
			if (inQuotes) {
			} else {
				break;
			}
		}
		// The last field has no trailing separator, so it is added here; an empty line gives one
		// empty field.
		tokensOnThisLine.add(sb.toString());
		return tokensOnThisLine.toArray(new String[0]);
	}
}
