package app.util;

public final class Strings
{
    private Strings( )
    {
    }

    /**
     * Formats the name with its args, as {@link String#format(String, Object...)} does.
     */
    public static String format( String format, Object... args )
    {
        return String.format( format, args );
    }
}
