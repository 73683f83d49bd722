package app.audio360.sink;

import com.google.android.exoplayer2.Format;
import com.twobigears.audio360exo2.OpusJNI;

import t1.t_2;

import v1.g_2;
import v1.q_2;

/**
 * Decodes Opus through the native library for the given sink. Playback speed is fixed at the
 * default.
 */
public final class Audio360Renderer extends q_2
{
    public Audio360Renderer( g_2 sink )
    {
        super( null,
            null,
            null,
            false,
            sink );
    }

    /** Opus is handled when OpusJNI reports support; protected Opus also needs a DRM session manager */
    @Override
    protected int H(
        x1.a_2<x1.b_2> drmSessionManager,
        Format format )
    {
        // Opus needs the native library to report availability. The MIME type is compared
        // case-insensitively.
        boolean isSupported = OpusJNI.a && "audio/opus".equalsIgnoreCase( format.g );
        if ( !isSupported )
        {
            return 0;
        }
        else if ( format.j != null && drmSessionManager == null )
        {
            return 2;
        } else {
            return 4;
        }
    }

    /** Creates the decoder for the given format */
    @Override
    protected Audio360Decoder t(
        Format format,
        x1.b_2 mediaCrypto )
        throws Audio360DecoderException
    {
        return new Audio360Decoder( 16, 16, 5760, format.i );
    }

    @Override
    public t_2 getPlaybackParameters()
    {
        return t_2.e;
    }

    /** Do not support playback rate change */
    @Override
    public t_2 a(
        t_2 playbackParameters )
    {
        return t_2.e;
    }
}
