package com.calbetra.expression;

/**
 * Provides the reference to the ExpressionParser instance (prototype) to be used for the component (possibly validation)
 */
public interface ParserProvider 
{
    
    /**
     * Should return the current version of the parser. If more than one parser versions are used the involved components 
     * should depend on this interface instead an concrete implementation 
     * @return the parsing engine for the corresponding Component 
     */
    public ExpressionParser getParser();

    
}
