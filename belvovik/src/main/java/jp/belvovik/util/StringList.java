/*
 * A list of strings that converts to and from comma text: setCommaText splits a line into items,
 * and getCommaText joins items so that setCommaText restores them. Double quotes group text
 * containing commas or spaces, and a doubled quote inside them stands for one literal quote.
 */
package jp.belvovik.util;

import java.util.Vector;

/**
 *
 * 文字列リスト
 */
public class StringList extends Vector {

    public void addItem (String item) {
        super.add(item);
    }

    public String getItem(int index) {
        return (String)super.get(index);
    }

    public void setCommaText(String s) {
        clear();
        StringBuffer sbuf= new StringBuffer();
        boolean lastItem = false;
        boolean lastQuote = false;

        int len = s.length();
        for (int i=0; i<len; i++) {
        	// 引用符を見つけたら
        	if (s.charAt(i) == '"') {
        		// A quote that starts an item opens it, so "" is an empty item.
        		if (!lastQuote && sbuf.length() == 0) {
        			lastQuote = true;
        			continue;
        		}
        		// Counts the run of quotes starting here: every second quote appends one literal
        		// quote, and an odd-length run toggles quoting; for example, in "a""b" the pair
        		// adds one quote, giving a"b.
        		boolean lastDQ = true;
        		i++;
        		while (i < len && s.charAt(i) == '"') {
        			lastDQ = (!lastDQ);
        			if (!lastDQ) {
        				sbuf.append('"');
        			}
        			i++;
        		}
        		if (lastDQ) {
        			lastQuote = !lastQuote;
        		}
        		// Steps back so the loop increment lands on the first character after the run.
        		i--;
        	}
            // 文字列を区切るカンマを見つけたら
        	else if (!lastQuote && s.charAt(i) == ',') {
        		addItem (sbuf.toString());
        		sbuf.setLength(0);
        		// Remembers that a comma came last, so a trailing comma still yields a final empty
        		// item; "a,,b" gives a, an empty item, then b.
        		lastItem = true;
        	}
            // 文字列を区切るスペースを見つけたら
        	else if (!lastQuote && s.charAt(i) == ' ') {
	            // バッファにデータがあれば
    	        if (sbuf.length() > 0) {
        	        // Spaces outside quotes also separate items but never create empty ones, so a
        	        // run of spaces acts as a single separator.
        	        addItem (sbuf.toString());
            	    sbuf.setLength(0);
	                lastItem = false;
    	        }
        	} else {
        		sbuf.append(s.charAt(i));
        	}
        }
    	// Empty input adds nothing and leaves the list empty.
    	if ((sbuf.length() > 0) || lastItem) addItem (sbuf.toString());
    }

    private String escapeQuote(String s) {
		StringBuffer sbuf = new StringBuffer();
		for (int i=0; i < s.length(); i++) {
			sbuf.append(s.charAt(i));
			if (s.charAt(i) == '"') sbuf.append('"');
		}
		return sbuf.toString();
	}

    public String getCommaText() {
    	if (size() == 0) return "";

        StringBuffer result = new StringBuffer();
        String s;

        for (int i=0; i<size(); i++) {
        	// escapeQuote doubles every quote, matching how setCommaText turns a quote pair back
        	// into one quote.
        	s = escapeQuote(getItem(i));
        	// Items containing spaces or commas, or starting with a quote, are wrapped in quotes so
        	// that setCommaText keeps them whole. Quotes inside them were already doubled by
        	// escapeQuote.
        	if (s.indexOf(' ') != -1 || s.indexOf(',') != -1 || s.startsWith("\"")) {
        		result.append('"' + s + '"');
        	} else {
        		result.append(s);
        	}
        	// Every item is followed by a comma and the last one is cut afterwards; the size check
        	// at the start keeps that cut from running on an empty buffer.
        	result.append(',');
        }
        // 最後の',' を取り除く
        result.setLength(result.length() - 1);
        return result.toString();
    }

}
