/*
 * Checked exception that carries an error message and the token that caused it, returned by
 * getToken.
 */
package nfg.parser;

import nfg.node.Token;

public class ParserException extends Exception
{
    Token token;

    public ParserException(Token token, String s)
    {
        super(s);
        this.token = token;
    }

    public Token getToken()
    {
        return this.token;
    }
}
