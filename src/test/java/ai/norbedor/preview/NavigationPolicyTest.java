/*
 * Checks NavigationPolicy's three static rules on literal URLs, without driving any activity. The
 * rules decide which URLs count as inside the portal, which main-frame requests may load there,
 * and which links may be handed to another app.
 */
package ai.norbedor.preview;

import org.junit.Test;

import static ai.norbedor.preview.NavigationPolicy.HOME;
import static ai.norbedor.preview.NavigationPolicy.allowsMainFrame;
import static ai.norbedor.preview.NavigationPolicy.canOpenExternal;
import static ai.norbedor.preview.NavigationPolicy.isInternal;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NavigationPolicyTest {
    @Test public void internalIsHttpsOnThePortalHostWithDefaultPortAndNoUserInfo() {
        assertTrue(isInternal(HOME));
        // Scheme and host compare without case, and an explicit 443 counts as the default port.
        assertTrue(isInternal("HTTPS://Portal.Sample-Host.Example:443/a?b=c"));
        assertFalse(isInternal("http://portal.sample-host.example/"));
        assertFalse(isInternal("https://portal.sample-host.example:8443/"));
        assertFalse(isInternal("https://user@portal.sample-host.example/"));
        // Refused: the portal name as a prefix of another host, a backslash before @, null, and an
        // unencoded space.
        assertFalse(isInternal("https://portal.sample-host.example.other.example/"));
        assertFalse(isInternal("https://other.example\\@portal.sample-host.example/"));
        assertFalse(isInternal(null));
        assertFalse(isInternal("https://portal.sample-host.example/a b"));
    }

    @Test public void mainFrameAllowsOnlyGetAndHeadInsideThePortal() {
        // Only GET and HEAD pass, and only for internal URLs.
        assertTrue(allowsMainFrame(HOME, "GET"));
        assertTrue(allowsMainFrame(HOME, "HEAD"));
        assertFalse(allowsMainFrame(HOME, "POST"));
        assertFalse(allowsMainFrame("https://other.example/", "GET"));
    }

    @Test public void externalNeedsGestureAndHostedWebOrNonEmptyMailOrPhoneTarget() {
        // http and https need a host, mailto and tel need a non-empty target, and each needs a
        // gesture.
        assertTrue(canOpenExternal("https://other.example/a", true));
        assertTrue(canOpenExternal("http://other.example/", true));
        assertTrue(canOpenExternal("mailto:team@other.example", true));
        assertTrue(canOpenExternal("TEL:+4930123", true));
        assertFalse(canOpenExternal("https://other.example/a", false));
        assertFalse(canOpenExternal("javascript:alert(1)", true));
        assertFalse(canOpenExternal("mailto:", true));
        assertFalse(canOpenExternal("tel:/123", true));
        assertFalse(canOpenExternal("http:/path", true));
        // User info or a backslash in a web link, relative paths and null are refused as well.
        assertFalse(canOpenExternal("https://user@other.example/", true));
        assertFalse(canOpenExternal("https://other.example\\a", true));
        assertFalse(canOpenExternal("/relative", true));
        assertFalse(canOpenExternal(null, true));
    }
}
