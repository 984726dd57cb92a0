/*
 * Pure string checks deciding which URLs may load in the WebView and which may be handed to other
 * apps. Values are parsed with java.net.URI; a null value, a backslash or a parse failure always
 * yields false.
 */
package ai.norbedor.preview;

import java.net.URI;
import java.net.URISyntaxException;

final class NavigationPolicy {
    static final String HOME = "https://portal.sample-host.example/";

    /**
     * Internal means https, the one fixed host compared case-insensitively, no user info, and no
     * port or port 443; an explicit port such as 8443 or an http scheme fails.
     */
    static boolean isInternal(String value) {
        // Backslashes are refused before parsing.
        if (value == null || value.indexOf('\\') >= 0) return false;
        try {
            URI url = new URI(value);
            return "https".equalsIgnoreCase(url.getScheme())
                && "portal.sample-host.example".equalsIgnoreCase(url.getHost())
                && url.getRawUserInfo() == null
                && (url.getPort() == -1 || url.getPort() == 443);
        } catch (URISyntaxException error) {
            return false;
        }
    }

    /**
     * Only same-origin GET/HEAD requests may replace the current page.
     */
    static boolean allowsMainFrame(String value, String method) {
        return isInternal(value) && ("GET".equals(method) || "HEAD".equals(method));
    }

    /**
     * Only gesture-backed HTTP(S) links with a host, and non-empty mailto and tel
     * targets, may be opened outside the app.
     */
    static boolean canOpenExternal(String value, boolean userGesture) {
        if (!userGesture || value == null || value.indexOf('\\') >= 0) return false;
        try {
            URI url = new URI(value);
            String scheme = url.getScheme();
            if (scheme == null || url.getRawUserInfo() != null) return false;
            if (scheme.equalsIgnoreCase("mailto") || scheme.equalsIgnoreCase("tel")) {
                return url.isOpaque() && url.getRawSchemeSpecificPart() != null
                    && !url.getRawSchemeSpecificPart().isEmpty();
            }
            return (scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http"))
                && url.getHost() != null && !url.getHost().isEmpty();
        } catch (URISyntaxException error) {
            return false;
        }
    }
}
