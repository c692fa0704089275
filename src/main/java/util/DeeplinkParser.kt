package util

import android.net.Uri
import tech.pritafen.ralrirel.android.models.OpenRalrirelAppIntent
import tech.pritafen.ralrirel.android.models.RalrirelAppOpenType

class DeeplinkParser {
    /**
     * Rule: the deeplink's path segments (for a scheme other than http/https the host is the first one)
     * ending in "share/<workspaceId>" open that workspace; otherwise the last segment is the slug to run.
     * No scheme or no segment: null (not a mini-app deeplink).
     */
    fun parse(deeplink: String): OpenRalrirelAppIntent? {
        val uri = Uri.parse(deeplink)
        val scheme = uri.scheme ?: return null
        val hostSegment = if (scheme == "http" || scheme == "https") emptyList() else listOfNotNull(uri.host)
        val segments = hostSegment + uri.pathSegments
        if (segments.size >= 2 && segments[segments.size - 2] == "share") {
            return OpenRalrirelAppIntent(RalrirelAppOpenType.WORKSPACE, "share", segments.last())
        }
        val slug = segments.lastOrNull() ?: return null
        return OpenRalrirelAppIntent(RalrirelAppOpenType.RUN, slug)
    }
}
