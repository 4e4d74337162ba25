/*
 * Ties a local map to a cloud track. The link counts as current only while both ids are positive,
 * the site URL equals the current one, and the owner is the signed-in user.
 */
package dorvano.v2;

import android.content.Context;

import dorvano.v2.dto.UserDto;

public final class LocalTrackLink {
    public final long trackId;
    public final long ownerId;
    public final String siteUrl;

    public LocalTrackLink(long trackId, long ownerId, String siteUrl) {
        this.trackId = trackId;
        this.ownerId = ownerId;
        this.siteUrl = siteUrl;
    }

    public boolean isCurrent(Context ctx) {
        return trackId > 0 && ownerId > 0 && siteUrl != null
                && siteUrl.equals(ApiV2.getSiteUrl())
                && ownerId == currentOwnerId(CloudSession.instance(ctx));
    }

    static long currentOwnerId(CloudSession session) {
        // Holds the session's lock so the token check and the user read agree. It returns 0 when
        // signed out or when no user is cached, and 0 never matches the positive owner id that
        // isCurrent requires.
        synchronized (session) {
            if (!session.hasToken()) return 0;
            UserDto user = session.getUser();
            return user != null ? user.id : 0;
        }
    }
}
