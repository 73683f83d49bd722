package app.audio360.sink;

import android.util.Log;

import androidx.annotation.Nullable;

import com.twobigears.audio360.SpatDecoderQueue;

import java.nio.ByteBuffer;

import t1.t_2;

import v1.g_2;

/**
 * Sends 16-bit, 48 kHz PCM to a SpatDecoderQueue. It estimates playback position from the queue's
 * sample position, smoothed against the system clock.
 */
public class Audio360Sink implements g_2
{
    private SpatDecoderQueue queue;

    private l5.b_2 streamHandle;

    private @Nullable g_2.c_2 listener;

    /** 0: nothing written yet, 1: continuous playback, 2: discontinuity pending */
    private int discontinuityState;

    /** Presentation time of the first buffer, shifted on discontinuities. */
    private long startPositionUs;

    /** Output channel count. */
    private int channelCount;

    private long bytesWritten;

    private static final int TIMESTAMP_ROLLING_WINDOW_LENGTH = 10;

    /** Current timestamp offset between system time and queue samples position */
    private long offsetUs;

    /** Current timestamp time in system time */
    private long lastOffsetTimeUs;

    /** Buffer for rolling window calculations of timestamp offsets */
    private final long[] recentOffsets;

    /** Index for rolling offset data */
    private int ringIndex;

    /** Count for rolling offset data */
    private int sampleCount;

    /** Expected queue latency in micro seconds */
    private long latencyUs;

    public Audio360Sink( SpatDecoderQueue spatDecoderQueue, l5.b_2 streamHandle,
        double latencySec ) {
        queue = spatDecoderQueue;
        this.streamHandle = streamHandle;
        startPositionUs = 0;
        discontinuityState = 0;
        recentOffsets = new long[ TIMESTAMP_ROLLING_WINDOW_LENGTH ];
        latencyUs = secondsToMicros( latencySec );
    }

    /** Convert sample count in queue to micro seconds */
    private long samplesToMicros( long samples ) { return samples * 1_000_000L / 48000L; }

    /** Get current queue position in micro seconds */
    private long getQueuePositionUs( ) {
        return samplesToMicros( queue.m() );
    }

    /** Get current total number of frames written, i.e., bytes written divided by 2 * channels. */
    private long getWrittenFrameCount( ) { return bytesWritten / ( channelCount * 2L ); }

    /** Should be 'true' after writing data */
    private boolean hasStarted( ) { return this.discontinuityState != 0; }

    /** Updates the rolling average offset between queue position and system time */
    private void updateOffset( ) {
        long queuePositionUs = getQueuePositionUs();
        // A zero position is never sampled, so the average only holds offsets taken after the
        // queue has advanced.
        if ( queuePositionUs == 0 ) { return; }
        long systemTimeUs = System.nanoTime() / 1000L;
        final int ROLLING_TIMER_LENGTH_MS = 30; // once every 30ms
        // lastOffsetTimeUs is 0 after a reset, so the first call after a reset always takes a
        // sample.
        if ( systemTimeUs - lastOffsetTimeUs >= ROLLING_TIMER_LENGTH_MS * 1000L ) {
            // Queue position minus clock stays nearly constant during steady playback, so position
            // can be estimated as clock plus the averaged offset.
            recentOffsets[ringIndex] = queuePositionUs - systemTimeUs;
            ringIndex = ( ringIndex + 1 ) % TIMESTAMP_ROLLING_WINDOW_LENGTH;
            if ( sampleCount < TIMESTAMP_ROLLING_WINDOW_LENGTH ) { sampleCount++; }
            lastOffsetTimeUs = systemTimeUs;
            offsetUs = 0;
            // Slots fill from index 0, so the first sampleCount entries are valid. Each term is
            // divided before summing: 100 and 201 over 2 give 50 + 100 = 150.
            for ( int i = 0; i < sampleCount; i++ ) {
                offsetUs += recentOffsets[i] / sampleCount;
            }
        }
    }

    private long secondsToMicros( double sec ) { return (long) ( sec * 1_000_000 ); }

    /**
     * Called on pause so offsets from before the pause are not averaged with those after playback
     * resumes.
     */
    private void resetTimestamps( ) {
        offsetUs = 0;
        sampleCount = 0;
        ringIndex = 0;
        lastOffsetTimeUs = 0;
    }

    @Override
    public void b( g_2.c_2 newListener )
    {
        listener = newListener;
    }

    /** Ignore this call. */
    @Override
    public void c( v1.b_2 config )
    {
        // Do nothing
    }

    /** Do not support playback speed other than 1. No ffwd, rew */
    @Override
    public t_2 a( t_2 playbackParameters )
    {
        return t_2.e;
    }

    /**
     * Configures (or reconfigures) the sink. The sink should be reset if the input format changes.
     */
    @Override
    public void configure( int pcmEncoding, int channelCount, int sampleRate, int specifiedBufferSize,
            @Nullable int[] outputChannels, int trimStartFrames, int trimEndFrames )
        throws g_2.a_2
    {
        // Only 16-bit input at 48000 Hz is accepted, the rate samplesToMicros assumes.
        if ( pcmEncoding != 2 )
        {
            throw new g_2.a_2( "Incompatible bit depth" );
        }
        if ( sampleRate != 48000 )
        {
            throw new g_2.a_2( "Incompatible sample rate" );
        }
        int expectedNumberOfChannels = l5.a_2.a( streamHandle );
        if ( expectedNumberOfChannels != channelCount )
        {
            throw new g_2.a_2( "Incorrect number of channels for defined ChannelMap. " +
                "The stream has " + channelCount + " channels, expected " +
                expectedNumberOfChannels + " channels." );
        }

        this.channelCount = channelCount;

        // Position and discontinuity tracking restart from the next buffer.
        reset();
    }

    @Override
    public void disableTunneling( ) { /* Ignore it */}

    @Override
    public void enableTunnelingV21( int tunnelingAudioSessionId ) { /* Ignore it */ }

    @Override
    public long getCurrentPositionUs( boolean sourceEnded )
    {
        // Long.MIN_VALUE until the first buffer has been written.
        if ( !hasStarted() ) { return Long.MIN_VALUE; }
        if ( queue.b() == l5.d_2.PLAYING ) {
            updateOffset();
        }
        long systemTimeUs = System.nanoTime() / 1000L;
        // With no offset samples yet (after a reset or pause, or while not playing), the raw queue
        // position is used.
        long expectedPosition =
            sampleCount == 0 ? getQueuePositionUs() : systemTimeUs + offsetUs;
        // Latency is subtracted only while the source is still running. At end of stream the
        // position is not held back.
        long currentPositionUs = sourceEnded ? expectedPosition : ( expectedPosition - latencyUs );
        return startPositionUs + currentPositionUs;
    }

    @Override
    public t_2 getPlaybackParameters( ) { return t_2.e; }

    @Override
    public boolean handleBuffer(
        ByteBuffer buffer, long presentationTimeUs )
        throws g_2.b_2,
        g_2.d_2
    {
        // Empty buffers count as consumed and leave discontinuity state untouched.
        if ( !buffer.hasRemaining() )
        {
            return true;
        }

        // Check for a discontinuity
        if ( discontinuityState == 0 ) {
            // The first buffer anchors the timeline. Negative timestamps clamp to 0.
            startPositionUs = Math.max( 0, presentationTimeUs );
            discontinuityState = 1;
        }
        else
        {
            long expectedPresentationTime =
                startPositionUs + samplesToMicros( getWrittenFrameCount() );
            // A gap over 200 ms counts as a jump, e.g. expected 1,000,000 us but got 1,300,000 us.
            if ( discontinuityState == 1 &&
                Math.abs( expectedPresentationTime - presentationTimeUs ) > 200_000 )
            {
                Log.e( "Audio360Sink", "Discontinuity detected [expected " +
                    expectedPresentationTime + ", got " + presentationTimeUs + "]" );
                discontinuityState = 2;
            }
            if ( discontinuityState == 2 ) {
                // Moves the anchor by the gap so later expected times match incoming timestamps.
                // In the example above it grows by 300,000 us.
                startPositionUs += ( presentationTimeUs - expectedPresentationTime );
                discontinuityState = 1;
                if ( listener != null )
                {
                    listener.onPositionDiscontinuity();
                }
            }
        }

        int framesLeftInRemainingBuffer = buffer.remaining() / 2;
        int numberOfSamplesAvailableToWriteTo = queue.l( streamHandle );
        // A buffer is written whole or not at all, so bytesWritten stays in step with the queue.
        if ( numberOfSamplesAvailableToWriteTo < framesLeftInRemainingBuffer )
        {
            // Ring buffer is full, announce buffer is not consumed to decoder (return false)
            return false;
        }
        bytesWritten += buffer.remaining();

        queue.h(
            buffer, framesLeftInRemainingBuffer, streamHandle );
        return true;
    }

    @Override
    public void handleDiscontinuity( )
    {
        // Marked only during continuous playback. The next handleBuffer then realigns
        // startPositionUs.
        if ( discontinuityState == 1 )
        {
            discontinuityState = 2;
        }
    }

    @Override
    public boolean hasPendingData( )
    {
        return queue.l( streamHandle )
            != queue.n( streamHandle );
    }

    /** Only support 16 bit PCM data (time domain) */
    @Override
    public boolean isEncodingSupported( int encoding )
    {
        return encoding == 2;
    }

    @Override
    public boolean isEnded( )
    {
        return queue.k() && !hasPendingData();
    }

    @Override
    public void pause( )
    {
        queue.c();
        resetTimestamps();
    }

    @Override
    public void play( )
    {
        queue.d();
    }

    @Override
    public void playToEndOfStream() throws g_2.d_2 { queue.o( true ); }

    @Override
    public void release( ) { reset(); }

    @Override
    public void reset( )
    {
        queue.i();
        // Audio track will start from zero
        startPositionUs = 0;
        // Back to state 0 so the next buffer sets a fresh start position.
        discontinuityState = 0;
        bytesWritten = 0;
        resetTimestamps();
    }

    @Override
    public void setVolume( float volume )
    {
        queue.g( volume, 0 );
    }
}
