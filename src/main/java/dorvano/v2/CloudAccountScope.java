/*
 * Records which account was signed in on which site at a given session generation, so work started
 * under one account can later be checked against the session as it is now. The capture method and
 * isCurrent both read the site URL, the account id and the session generation while holding the
 * session's lock, then compare them. The putInto and from methods carry the three values through a
 * Bundle or Intent extras. Account id 0 means no token (a guest), and -1 means a token without a
 * usable user id.
 */
package dorvano.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import dorvano.v2.dto.UserDto;

import java.util.Objects;

public final class CloudAccountScope {

    /**
     * CloudSession.advanceGeneration broadcasts this action locally each time it bumps the
     * generation.
     */
    public static final String ACTION_CHANGED = "dorvano.v2.ACCOUNT_SCOPE_CHANGED";
    public static final String REQUIRED_HEADER = "X-AtomSwift-Require-Scope";

    private static final String SITE = "atomcloud.scope.site";
    private static final String ACCOUNT = "atomcloud.scope.account";
    private static final String GENERATION = "atomcloud.scope.generation";

    public final String siteUrl;
    public final long accountId;
    public final long generation;

    private CloudAccountScope(String siteUrl, long accountId, long generation) {
        this.siteUrl = siteUrl;
        this.accountId = accountId;
        this.generation = generation;
    }

    /**
     * The session's lock is held so that the site, the account and the generation come from one
     * state; CloudSession's own methods synchronize on the same instance and cannot interleave.
     */
    public static CloudAccountScope capture(Context ctx) {
        CloudSession session = CloudSession.instance(ctx);
        synchronized (session) {
            return new CloudAccountScope(ApiV2.getSiteUrl(), accountId(session), session.generation());
        }
    }

    /**
     * Returns 0 without a token, -1 when the token has no cached user or a user id that is not
     * positive, and the user id otherwise.
     */
    private static long accountId(CloudSession session) {
        if (!session.hasToken()) return 0;
        UserDto user = session.getUser();
        return user != null && user.id > 0 ? user.id : -1;
    }

    public boolean isGuest() {
        return accountId == 0;
    }

    /**
     * A scope with account -1 is never current. Any generation bump also ends it: a scope captured
     * at generation 4 fails here once clear() moves the counter to 5, even if the same user signs
     * in again.
     */
    public boolean isCurrent(Context ctx) {
        CloudSession session = CloudSession.instance(ctx);
        synchronized (session) {
            return accountId >= 0
                    && generation == session.generation()
                    && siteUrl.equals(ApiV2.getSiteUrl())
                    && accountId == accountId(session);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CloudAccountScope)) return false;
        CloudAccountScope scope = (CloudAccountScope) other;
        return accountId == scope.accountId
                && generation == scope.generation
                && siteUrl.equals(scope.siteUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(siteUrl, accountId, generation);
    }

    public void putInto(Bundle data) {
        data.putString(SITE, siteUrl);
        data.putLong(ACCOUNT, accountId);
        data.putLong(GENERATION, generation);
    }

    public void putInto(Intent intent) {
        Bundle data = new Bundle();
        putInto(data);
        intent.putExtras(data);
    }

    public static CloudAccountScope from(Intent intent) {
        return intent == null ? null : from(intent.getExtras());
    }

    /**
     * Missing keys read as -1 and yield null, so a bundle without scope data is not mistaken for a
     * guest. A guest scope with account 0 still round-trips.
     */
    public static CloudAccountScope from(Bundle data) {
        if (data == null) return null;
        String site = data.getString(SITE);
        long account = data.getLong(ACCOUNT, -1);
        long generation = data.getLong(GENERATION, -1);
        return site == null || account < 0 || generation < 0
                ? null
                : new CloudAccountScope(site, account, generation);
    }
}
