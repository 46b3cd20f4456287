/*
 * Encodes and decodes strings one character at a time with two fixed substitution tables:
 * encryptChar for encoding and decryptChar for decoding. encryptString and decryptString walk the
 * input and collect each mapped character. decryptStringDefaultNull differs from decryptString
 * only in returning null for a null input. Characters without a case in a table, such as a space,
 * '<', '>' or a quote, come out unchanged, so the output always has the same length as the input.
 * The methods are static and read no shared state.
 */
package com.calvilor.transaction;

/**
 * Has only static members, so callers use it without creating an instance.
 */
public class Encrypter {
    
    //Constants used for encrypting.
    public static char ENCRYPT_CONST = 'W';
    
    //Encrypts the str string passed. Then returns the
    //encrypted string.
    public static String encryptString (String str) {
        
        // Null and "" both give a new empty String, so this method never returns null; a string of
        // only spaces is not caught here and goes through the loop.
        if(null == str || 0 == str.length()) { //if null or zero length, return an empty string.
            return new String();
        }
        
        // Each input char maps to exactly one output char, so the buffer ends up as long as the
        // input.
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < str.length(); i++) {
            // Example: "Ab1" encodes 'A' to '!', 'b' to '1' and '1' to 'S', giving "!1S".
            sb.append(encryptChar(str.charAt(i)));
        }
        
        return sb.toString();
        
    }
    /**
     * Decodes text produced by encryptString; for example "!1S" maps '!' to 'A', '1' to 'b' and
     * 'S' to '1', giving back "Ab1".
     */
    public static String decryptString (String str) {
        
        // As in encryptString, null and empty both yield "".
        if(null == str || 0 == str.length()) { //if null or zero length, return an empty string.
            return new String();
        }
        
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < str.length(); i++) {
            sb.append(decryptChar(str.charAt(i)));
        }
        
        return sb.toString();
        
    }
    /**
     * Unlike decryptString, a null input returns null instead of "", while an empty string skips
     * the loop and returns "".
     */
    public static String decryptStringDefaultNull (String str) {
        
        if(null == str) { //if null, return null.
            return null;
        }
        
        // Same loop as decryptString, so for any non-null input the two methods return equal
        // strings.
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < str.length(); i++) {
            sb.append(decryptChar(str.charAt(i)));
        }
        
        return sb.toString();
        
    }
    
    //Decrypts char
    private static char decryptChar(char c) {
        
        // Maps one encoded char back to a plain char, pairing with encryptChar's table: '$' gives
        // 'D' here while encryptChar turns 'D' into '$', and 'a' gives 'k' while encryptChar turns
        // 'k' into 'a'.
        switch (c) {
        case '!':
            return 'A';
        case '#':
            return 'C';
        case '$':
            return 'D';
        case '%':
            return 'E';
        case '&':
            return 'G';
        case '(':
            return 'I';
        case ')':
            return 'J';
        case '*':
            return 'H';
        case '+':
            return 'L';
        case ',':
            return 'V';
        case '-':
            return 'M';
        case '.':
            return 'W';
        case '0':
            return 'j';
        case '1':
            return 'b';
        case '2':
            return 'c';
        case '3':
            return 'd';
        case '4':
            return 'f';
        case '5':
            return 'e';
        case '6':
            return 'h';
        case '7':
            return 'g';
        case '8':
            return 'i';
        case '9':
            return 'a';
        case ':':
            return 'O';
        case ';':
            return 'P';
        case '=':
            return 'N';
        case '?':
            return 'X';
        case '@':
            return 'B';
        case 'A':
            return '!';
        case 'B':
            return '@';
        case 'C':
            return '#';
        case 'D':
            return '0';
        case 'E':
            return '$';
        case 'F':
            return '%';
        case 'G':
            return '^';
        case 'H':
            return '&';
        case 'I':
            return '9';
        case 'J':
            return '*';
        case 'K':
            return '(';
        case 'L':
            return ')';
        case 'M':
            return '4';
        case 'N':
            return '_';
        case 'O':
            return '+';
        case 'P':
            return '5';
        case 'Q':
            return '8';
        case 'R':
            return '7';
        case 'S':
            return '1';
        case 'T':
            return '-';
        case 'U':
            return '=';
        case 'V':
            return ':';
        case 'W':
            return '3';
        case 'X':
            return '2';
        case 'Y':
            return '\\';
        case 'Z':
            return '6';
        case '[':
            return 'Q';
        case '\\':
            return 'S';
        case ']':
            return 'R';
        case '^':
            return 'F';
        case '_':
            return 'K';
        case '`':
            return 'Z';
        case 'a':
            return 'k';
        case 'b':
            return ';';
        case 'c':
            return 'l';
        case 'd':
            return 'm';
        case 'e':
            return 'n';
        case 'f':
            return '[';
        case 'g':
            return ']';
        case 'h':
            return '{';
        case 'i':
            return 'p';
        case 'j':
            return 'q';
        case 'k':
            return '}';
        case 'l':
            return 'r';
        case 'm':
            return 's';
        case 'n':
            return ',';
        case 'o':
            return 'u';
        case 'p':
            return 't';
        case 'q':
            return 'w';
        case 'r':
            return 'v';
        case 's':
            return 'x';
        case 't':
            return 'y';
        case 'u':
            return 'o';
        case 'v':
            return 'z';
        case 'w':
            return '~';
        case 'x':
            return '`';
        case 'y':
            return '?';
        case 'z':
            return '.';
        case '{':
            return 'T';
        case '}':
            return 'U';
        case '~':
            return 'Y';
        // Any char without a case, such as a space, '"', '<', '|' or a non-ASCII letter, is
        // returned as is.
        default:
            return c;
        }
    }
    
    //Encrypts char c passed.
    private static char encryptChar(char c) {
        
        // Mappings cross between letters, digits and punctuation, e.g. '0' becomes 'D', 'a'
        // becomes '9' and '.' becomes 'z', so encoded text can hold any of these kinds of
        // characters whatever the input held.
        switch (c) {
        case '!':
            return 'A';
        case '#':
            return 'C';
        case '$':
            return 'E';
        case '%':
            return 'F';
        case '&':
            return 'H';
        case '(':
            return 'K';
        case ')':
            return 'L';
        case '*':
            return 'J';
        case '+':
            return 'O';
        case ',':
            return 'n';
        case '-':
            return 'T';
        case '.':
            return 'z';
        case '0':
            return 'D';
        case '1':
            return 'S';
        case '2':
            return 'X';
        case '3':
            return 'W';
        case '4':
            return 'M';
        case '5':
            return 'P';
        case '6':
            return 'Z';
        case '7':
            return 'R';
        case '8':
            return 'Q';
        case '9':
            return 'I';
        case ':':
            return 'V';
        case ';':
            return 'b';
        case '=':
            return 'U';
        case '?':
            return 'y';
        case '@':
            return 'B';
        case 'A':
            return '!';
        case 'B':
            return '@';
        case 'C':
            return '#';
        case 'D':
            return '$';
        case 'E':
            return '%';
        case 'F':
            return '^';
        case 'G':
            return '&';
        case 'H':
            return '*';
        case 'I':
            return '(';
        case 'J':
            return ')';
        case 'K':
            return '_';
        case 'L':
            return '+';
        case 'M':
            return '-';
        case 'N':
            return '=';
        case 'O':
            return ':';
        case 'P':
            return ';';
        case 'Q':
            return '[';
        case 'R':
            return ']';
        case 'S':
            return '\\';
        case 'T':
            return '{';
        case 'U':
            return '}';
        case 'V':
            return ',';
        case 'W':
            return '.';
        case 'X':
            return '?';
        case 'Y':
            return '~';
        case 'Z':
            return '`';
        case '[':
            return 'f';
        case '\\':
            return 'Y';
        case ']':
            return 'g';
        case '^':
            return 'G';
        case '_':
            return 'N';
        case '`':
            return 'x';
        case 'a':
            return '9';
        case 'b':
            return '1';
        case 'c':
            return '2';
        case 'd':
            return '3';
        case 'e':
            return '5';
        case 'f':
            return '4';
        case 'g':
            return '7';
        case 'h':
            return '6';
        case 'i':
            return '8';
        case 'j':
            return '0';
        case 'k':
            return 'a';
        case 'l':
            return 'c';
        case 'm':
            return 'd';
        case 'n':
            return 'e';
        case 'o':
            // 'o' and 'u' swap here, and decryptChar swaps them the same way, so these two letters
            // map identically in both directions.
            return 'u';
        case 'p':
            return 'i';
        case 'q':
            return 'j';
        case 'r':
            return 'l';
        case 's':
            return 'm';
        case 't':
            return 'p';
        case 'u':
            return 'o';
        case 'v':
            return 'r';
        case 'w':
            return 'q';
        case 'x':
            return 's';
        case 'y':
            return 't';
        case 'z':
            return 'v';
        case '{':
            return 'h';
        case '}':
            return 'k';
        case '~':
            return 'w';
        // Unlisted chars pass through unchanged, and decryptChar's default case likewise returns
        // them unchanged.
        default:
            return c;
        }
    }
}
