// Stand-in for PersistentCookieJar (not served by any registry reachable here): the lasting
// cookie store of PersistentCookieJar.
package com.franmontiel.persistentcookiejar.persistence;

import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

public interface CookiePersistor {

    List<Cookie> loadAll();

    /** Saves the cookies; each replaces a saved one with the same name, domain and path. */
    void saveAll(Collection<Cookie> cookies);

    void removeAll(Collection<Cookie> cookies);
}
