package com.eg.tracing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class OrderedProperties extends Properties {
	
	public Vector lineContents;
	
	public Vector keyOrder;
	
	public OrderedProperties(){
		super();
		lineContents = new Vector(0,1);
		keyOrder = new Vector(0,1);
	}
	
	public void load(InputStream inputStream) throws IOException{
		
		try{
			
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line;

        while ((line = reader.readLine()) != null) {

            // Read till first non-space char
            int currentIndex;
            char currentChar = 0;
            for (currentIndex = 0; currentIndex < line.length()
            		&& Character.isWhitespace(currentChar = line.charAt(currentIndex)); currentIndex++) {
            	// do nothing
            }

            // Blank lines and comments are kept as they are
            if ((line.length() - currentIndex == 0)
            		|| (line.charAt(currentIndex) == '#')
            		|| (line.charAt(currentIndex) == '!')) {
            	lineContents.add(line);
        		keyOrder.add("");
                continue;
            }

            int keyStart = currentIndex;

            // Without any backslash the key and value are plain substrings of the line
            boolean useFast = (line.indexOf('\\', currentIndex) == -1);
            StringBuffer key = useFast ? null : new StringBuffer();

            // The key ends at whitespace, '=' or ':'
            while ((currentIndex < line.length())
            		&& !Character.isWhitespace(currentChar = line.charAt(currentIndex++))
            		&& (currentChar != '=')
            		&& (currentChar != ':')) {
                if ((!useFast) && (currentChar == '\\')) {
                    // Hanging slash: the key goes on in the next line
                    if (currentIndex == line.length()) {
                        line = reader.readLine();
                        if (line == null) {
                            line = "";
                        }
                        for (currentIndex = 0; currentIndex < line.length()
                        		&& Character.isWhitespace(currentChar = line.charAt(currentIndex)); currentIndex++) {
                        	// do nothing
                        }
                        continue;
                    }
                    currentChar = line.charAt(currentIndex++);
                    switch (currentChar) {
                    case 'n':
                        key.append('\n');
                        break;
                    case 'r':
                        key.append('\r');
                        break;
                    case 't':
                        key.append('\t');
                        break;
                    case 'u':
                        if (currentIndex + 4 <= line.length()) {
                            key.append((char) Integer.parseInt(line.substring(currentIndex, currentIndex + 4), 16));
                            currentIndex += 4;
                        }
                        break;
                    default:
                        key.append(currentChar);
                    }
                    continue;
                }

                if (!useFast) {
                    key.append(currentChar);
                }
            }

            boolean terminatorReached = (currentChar == ':')
            		|| (currentChar == '=');

            String rawKey;
            if (!useFast) {
            	rawKey = key.toString();
            } else if (!terminatorReached && !Character.isWhitespace(currentChar)) {
                // The key ran to the end of the line
                rawKey = line.substring(keyStart, currentIndex);
            } else {
                rawKey = line.substring(keyStart, currentIndex - 1);
            }

            // Skip whitespace before the separator
            for (; currentIndex < line.length()
            		&& Character.isWhitespace(currentChar = line.charAt(currentIndex)); currentIndex++) {
            	// do nothing
            }

            // Skip a separator that follows whitespace, and the whitespace after it
            if (!terminatorReached && ((currentChar == ':') || (currentChar == '='))) {
                currentIndex++;
                for (; currentIndex < line.length()
                		&& Character.isWhitespace(line.charAt(currentIndex)); currentIndex++) {
                	// do nothing
                }
            }

            if (useFast) {
                this.put(rawKey, line.substring(currentIndex));
                if (!keyOrder.contains(rawKey)) {
                	lineContents.add("");
                	keyOrder.add(rawKey);
                }
                continue;
            }

            StringBuffer value = new StringBuffer(line.length() - currentIndex);
            while (currentIndex < line.length()) {
                currentChar = line.charAt(currentIndex++);
                if (currentChar != '\\') {
                    value.append(currentChar);
                    continue;
                }
                if (currentIndex != line.length()) {
                    currentChar = line.charAt(currentIndex++);
                    switch (currentChar) {
                    case 'n':
                        value.append('\n');
                        break;
                    case 'r':
                        value.append('\r');
                        break;
                    case 't':
                        value.append('\t');
                        break;
                    case 'u':
                        if (currentIndex + 4 <= line.length()) {
                            value.append((char) Integer.parseInt(line.substring(currentIndex, currentIndex + 4), 16));
                            currentIndex += 4;
                        }
                        break;
                    default:
                        value.append(currentChar);
                    }
                    continue;
                }

                // Hanging slash: the value goes on in the next line
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                for (currentIndex = 0; currentIndex < line.length()
                		&& Character.isWhitespace(line.charAt(currentIndex)); currentIndex++) {
                	// do nothing
                }
                value.ensureCapacity(line.length() - currentIndex + value.length());
            }

            this.put(rawKey, value.toString());
            if (!keyOrder.contains(rawKey)) {
            	lineContents.add("");
            	keyOrder.add(rawKey);
            }
        	}//--while

        	return;
		}catch(PropertiesLoadException e){
			return;
		}
	}
	
	public void store(OutputStream outStream,String header) throws IOException{
        PrintWriter out = new PrintWriter(new OutputStreamWriter(outStream, "UTF-8"));
		
		int currentSize = lineContents.size();
		String lineContent,keyName;
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i<currentSize;i++){
			
			lineContent = (String) lineContents.get(i);
			keyName = (String) keyOrder.get(i);
			
			if(keyName.length() > 0){
				
				if(this.get(keyName) == null){
					continue;
				}
	
				escape(keyName,buf,true);
				buf.append('=');
				escape((String)this.get(keyName),buf,false);
				out.println(buf);				
			}else{
				out.println(lineContent);  // content is either a comment or blank line
			}
		}
      
        out.flush();
        out.close();
}
	
	
	private final void escape(String aString,StringBuffer buffer,boolean escapeSpace){
		
		if(!escapeSpace){
			buffer.ensureCapacity(buffer.length()+aString.length());
		}else{
			buffer.setLength(0);
			buffer.ensureCapacity(aString.length());		
		}
		
        boolean leadingspace = true;
        char curChar;
        int len = aString.length();

        for (int i = 0; i < len; i++) {
            curChar = aString.charAt(i);
            switch (curChar) {
            case ' ':
                if (leadingspace) {
                    buffer.append('\\');
                    buffer.append(' ');
                } else {
                    buffer.append(' ');
                }
                break;
            case '\t':  // Handle tab and other whitespace
                buffer.append('\\');
                buffer.append('t');
                break;
            case '\n':
                buffer.append('\\');
                buffer.append('n');
                break;
            case '\r':
                buffer.append('\\');
                buffer.append('r');
                break;
            case '\\':
            case '!':
            case '#':
            case '=':
            case ':':
                buffer.append('\\');
                buffer.append(curChar);
                break;
            default:
                if ((curChar < 0x0020) || (curChar > 0x007e)) {
                    String hex = Integer.toHexString(curChar);
                    buffer.append(("\\u0000".substring(0, 6 - hex.length())) + hex);                                
                } else {
                    buffer.append(curChar);
                }
            }
            if (curChar != ' ') {
                // Keys keep escaping every space, values only the leading ones
                leadingspace = escapeSpace;
            }
        }
	}
	
	
	 public void putTracked(String key,String value){
		 this.put(key, value);
		 if(!keyOrder.contains(key)){
	        	lineContents.add("");
	        	keyOrder.add(key);
	        }
    }	
	
	 public Object setProperty(String key,String value){
		 if(!keyOrder.contains(key)){
	        	lineContents.add("");
	        	keyOrder.add(key);
	        }
		 return this.put(key, value);
	    }
	 
	 
	 public void addComment(String comment){
		 try{
			 lineContents.add(comment);
			 keyOrder.add("");
		 }catch(PropertiesLoadException e){
			 
		 }
	 }
	
	 public void putAll(Map map){
		
		 if(map != null && map.size() > 0){
			 Set s = map.keySet();			 
			 for(Object o : s){
				 String key = (String)o;
				 if(!keyOrder.contains(key)){
					keyOrder.add(key);
					lineContents.add("");
				 }					 
			 }
			 
			 super.putAll(map);
		 }
		
	}
}
