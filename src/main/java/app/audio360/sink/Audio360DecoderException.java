/*
 * Exception type declared by the renderer's decoder-creation method; it carries only a message.
 */
package app.audio360.sink;

public final class Audio360DecoderException extends v1.d_2
{
    /**
     * Package-private, so only classes in this package can create it.
     */
    Audio360DecoderException( String message )
    {
        super( message );
    }
}
