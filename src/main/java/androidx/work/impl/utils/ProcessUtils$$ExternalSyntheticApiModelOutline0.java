/*
 * Groups static factory methods that each call one Android platform constructor and return the
 * result, covering audio focus request builders, an in-memory dex class loader, a codec crypto
 * pattern and media metrics event builders; they share no state and need no call order.
 */
package androidx.work.impl.utils;

import android.media.AudioFocusRequest;
import android.media.MediaCodec;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;

import dalvik.system.InMemoryDexClassLoader;

import java.nio.ByteBuffer;

public final /* synthetic */ class ProcessUtils$$ExternalSyntheticApiModelOutline0 {
    /**
     * Several overloads are named m, so the argument types pick the method; this one differs from
     * m(int, int) and m().
     */
    public static /* bridge */ /* synthetic */ android.media.AudioFocusRequest.Builder m(int i) {
        return new android.media.AudioFocusRequest.Builder(i);
    }

    public static /* bridge */ /* synthetic */ InMemoryDexClassLoader m(ByteBuffer byteBuffer, ClassLoader classLoader) {
        return new InMemoryDexClassLoader(byteBuffer, classLoader);
    }

    /**
     * Starts a builder from an existing request, so its settings become defaults to change.
     */
    public static /* bridge */ /* synthetic */ AudioFocusRequest.Builder m(AudioFocusRequest audioFocusRequest) {
        return new AudioFocusRequest.Builder(audioFocusRequest);
    }

    public static /* bridge */ /* synthetic */ void m_7() {
    }

    public static /* bridge */ /* synthetic */ PlaybackErrorEvent.Builder m_3() {
        return new PlaybackErrorEvent.Builder();
    }

    public static /* bridge */ /* synthetic */ void m$2() {
    }

    public static /* bridge */ /* synthetic */ PlaybackMetrics.Builder m_4() {
        return new PlaybackMetrics.Builder();
    }

    public static /* bridge */ /* synthetic */ PlaybackStateEvent.Builder m_5() {
        return new PlaybackStateEvent.Builder();
    }

    public static /* bridge */ /* synthetic */ void m$1() {
    }

    /**
     * The ints are, in order, blocks to encrypt and blocks to skip in each repeating pattern.
     */
    public static /* bridge */ /* synthetic */ MediaCodec.CryptoInfo.Pattern m(int i, int i2) {
        return new MediaCodec.CryptoInfo.Pattern(i, i2);
    }

    public static /* bridge */ /* synthetic */ NetworkEvent.Builder m() {
        return new NetworkEvent.Builder();
    }

    public static /* bridge */ /* synthetic */ TrackChangeEvent.Builder m_6(int i) {
        return new TrackChangeEvent.Builder(i);
    }
}
