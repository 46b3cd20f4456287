package com.calvilor.transaction;

import java.io.IOException;

//Simple XML parser working on a string.
//Will read through the XML doc and fetch/skip nodes and values.
public class MyXMLParser {
    
    String xmlString;
    int currentStringPos = 0;
    int eof = 0;
    
    //The XML string to parse is passed in here.
    public MyXMLParser(String xml) {
        xmlString = xml;
    }
    //returns true if we have reached the end of the string.
    public boolean endOfStream() { return eof == -1; }
    
    //simple method to read character for character.  The main xml read method figures
    //out whether it has encountered a node or a value.  Then is just calls this method
    //repeatedly until it has fetched that node or this value.
    private void readReader(char[] cbuf) throws IOException {
        
        if(endOfStream())
            throw new IOException("end of stream");
        
        if(currentStringPos >= xmlString.length()) {
            eof = -1;
        } else {
            for(int i = 0; i < cbuf.length; i++, currentStringPos++) {
                cbuf[i] = xmlString.charAt(currentStringPos);
            }
        }
        
    }
    
    //Gets the next node.  i.e. &lt;TagName parameter="value"&gt;
    public String getNextNode() throws IOException {
        
        StringBuffer ret = new StringBuffer();
        char c[] = new char[1];
        
        readReader(c);
        
        while(!endOfStream() && c[0] != '<')
            readReader(c);
        
        readReader(c);
        
        ret.append(c[0]);
        
        while(!endOfStream() && c[0] != '>') {
            
            readReader(c);
            
            if(c[0] != '>')
                ret.append(c[0]);
        }
        
        return ret.toString().trim();
    }
    
    //gets the next value in the file i.e.  &lt;tag&gt;Next Value&lt;/tag&gt;
    //It will try to look for things like &amp;amp; and other encoded values to return properly.
    public String getNextValue() throws IOException {
        
        StringBuffer ret = new StringBuffer();
        char c[] = new char[1];
        
        boolean encodedValue = false;
        StringBuffer encVal = new StringBuffer();
        
        readReader(c);
        
        if(c[0] == '&') {
            encodedValue = true;
            encVal.append(c[0]);
        } else if(c[0] != '<') {
            ret.append(c[0]);
        }
        
        while(c[0] != '<') {
            
            readReader(c);
            
            if(encodedValue) {
                
                if(c[0] == ';') {
                    encodedValue = false;
                    String entity = encVal.toString().toLowerCase();
                    ret.append(entity.equals("&amp") ? "&" : entity.equals("&lt") ? "<" : entity.equals("&gt") ? ">"
                            : entity.equals("&quot") ? "\"" : entity.equals("&apos") ? "'" : encVal + ";");
                    //start over for the next encoded value
                    encVal.setLength(0);
                    continue;
                }
                
            } else {
                
                if(c[0] == '&') {
                    encodedValue = true;
                } else {
                    encodedValue = false;
                }
                
            }
            
            if(c[0] != '<') {
                
                if(encodedValue) {
                    encVal.append(c[0]);
                } else {
                    ret.append(c[0]);
                }
                
            }
            
        }
        
        return ret.toString().trim();
    }
    
    //Skips the node start for the xml version at the beginning of the file.
    //<?xml version?>
    public String skipXMLVersion() throws IOException {
        return getNextNode();
    }
    
    
}
