// Stand-in for PersistentCookieJar (not served by any registry reachable here): the in-memory
// cookie store of PersistentCookieJar. Its iterator supports remove().
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

public interface CookieCache extends Iterable<Cookie> {

    /** Adds the cookies; each replaces a cached one with the same name, domain and path. */
    void addAll(Collection<Cookie> cookies);
}
