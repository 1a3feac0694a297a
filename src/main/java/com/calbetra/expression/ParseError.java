/*
 * Checked exception raised when expression text can't be parsed; it carries the message, the text
 * and a position.
 */
package com.calbetra.expression;

public class ParseError extends Exception {   
    private static final long serialVersionUID = 1951419174557601952L;
     
    private String text;
    private int position;
    
    /**
     * Keeps the text and position next to the message, so callers can report where parsing failed.
     */
    public ParseError(String msg, String text, int position) {
        super(msg);
        this.text = text;
        this.position = position;
    }
    
    public String getText() {
        return text;
    }
    
    public int getPosition() {
        return position;
    }
    
    
}
