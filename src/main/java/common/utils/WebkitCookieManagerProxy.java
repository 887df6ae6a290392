/*
 * Routes java.net cookie handling into the WebView cookie store. put copies each Set-Cookie and
 * Set-Cookie2 response header value into android.webkit.CookieManager under the request URL. get
 * reads that store's cookie string for the URL back as a single Cookie request header. The
 * CookieStore and policy given to the constructor go only to the superclass, and neither
 * overridden method reads or writes that store.
 */
package common.utils;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * java.net cookie handler that keeps its cookies in android.webkit.CookieManager, so URLConnection traffic and the
 * WebViews share them.
 */
public class WebkitCookieManagerProxy extends java.net.CookieManager
{
	/**
	 * This is the process-wide WebView cookie manager, so every proxy and every WebView read and
	 * write the same cookies.
	 */
	private android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();

	public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy)
	{
		super(store, cookiePolicy);
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException
	{
		String url = uri.toString();
		for (String headerKey : responseHeaders.keySet())
		{
			// Header names match case-insensitively, and the null key that HttpURLConnection uses
			// for the status line is skipped before any string call.
			if (headerKey == null || !(headerKey.equalsIgnoreCase("Set-Cookie2") || headerKey.equalsIgnoreCase("Set-Cookie"))) continue;
			for (String headerValue : responseHeaders.get(headerKey))
			{
				webkitCookieManager.setCookie(url, headerValue);
			}
		}
	}

	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException
	{
		Map<String, List<String>> res = new HashMap<String, List<String>>();
		String cookie = webkitCookieManager.getCookie(uri.toString());
		// When WebView holds no cookie for the URL, the returned map stays empty and no Cookie
		// header is sent.
		if (cookie != null) res.put("Cookie", Collections.singletonList(cookie));
		return res;
	}
}
