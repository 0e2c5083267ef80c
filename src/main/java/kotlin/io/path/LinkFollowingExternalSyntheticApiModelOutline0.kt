/*
 * Static helpers that construct or cast to Android framework and java.nio types (a SQLite
 * open-params builder, an audio routing listener, a codec performance point, a route discovery
 * builder, a file system exception), plus three empty methods. There is no shared state, so calls
 * can be made in any order.
 */
package kotlin.io.path

import android.database.sqlite.SQLiteDatabase
import android.media.AudioRouting
import android.media.MediaCodecInfo
import android.media.RouteDiscoveryPreference
import java.nio.file.FileSystemException

/** Outlined construction of and casts to API-level-specific framework types. */
object LinkFollowingExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun createOpenParamsBuilder(): SQLiteDatabase.OpenParams.Builder = SQLiteDatabase.OpenParams.Builder()

    /**
     * Throws ClassCastException when the argument does not implement
     * AudioRouting.OnRoutingChangedListener.
     */
    @JvmStatic
    fun asOnRoutingChangedListener(routingChangedListener: Any): AudioRouting.OnRoutingChangedListener =
        routingChangedListener as AudioRouting.OnRoutingChangedListener

    @JvmStatic
    fun createPerformancePoint(width: Int, height: Int, frameRate: Int): MediaCodecInfo.VideoCapabilities.PerformancePoint =
        MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate)

    /**
     * The cast only checks that the argument is a List; because of erasure, element types are not
     * verified here.
     */
    @JvmStatic
    fun createRouteDiscoveryPreferenceBuilder(preferredFeatures: List<*>, isActiveScanningEnabled: Boolean): RouteDiscoveryPreference.Builder =
        RouteDiscoveryPreference.Builder(preferredFeatures as List<String>, isActiveScanningEnabled)

    @JvmStatic
    fun createFileSystemException(file: String): FileSystemException = FileSystemException(file)

    /**
     * These three return Unit and have no side effects.
     */
    @JvmStatic
    fun noOp() = Unit

    @JvmStatic
    fun noOpFirst() = Unit

    @JvmStatic
    fun noOpSecond() = Unit
}
