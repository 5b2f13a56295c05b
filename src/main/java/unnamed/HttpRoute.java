package unnamed;

/**
 * The route (address, proxy) a request took; handed to authenticators. HttpUtil's authenticator
 * does not look at it.
 */
public final class HttpRoute {
}
