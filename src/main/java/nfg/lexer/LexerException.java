/*
 * Checked exception getToken throws for input that matches no token.
 */
package nfg.lexer;

public class LexerException extends Exception
{
    public LexerException(String message)
    {
        super(message);
    }
}
