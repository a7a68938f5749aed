/*
 * Loads images for Picasso, sending user-id URIs (scheme is the auth provider, authority is the
 * user id) through a stored image resource url instead of fetching them directly. Any other URI
 * goes through the normal url loading. For a user URI, an unexpired stored url is loaded first.
 * Otherwise the provider endpoint is queried. For facebook the final redirected URL is saved, and
 * for google the JSON body gives the image url. Each saved url expires after one day, in epoch
 * seconds. If the provider request fails with an IOException, the stored url is loaded again even
 * when it has expired.
 */
package com.dc.donut.app.images;

import android.content.Context;
import android.net.Uri;

import com.dc.donut.app.utils.IOUtils;
import com.dc.donut.model.AuthProvider;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link com.squareup.picasso.Downloader} implementation that handles user image urls and
 * automatically redirects them to the appropriate resource url provided by identity provider.
 */
public class CustomUrlConnectionDownloader extends UrlConnectionDownloader {
    /**
     * Header whose value parseResponseSourceHeader reads to decide whether the response came from
     * the cache.
     */
    private static final String RESPONSE_SOURCE = "X-Android-Response-Source";
    private final Context context;
    private final UserInfoManager userInfoManager;
    
    public CustomUrlConnectionDownloader(Context context, UserInfoManager userInfoManager) {
        super(context);
        this.context = context;
        this.userInfoManager = userInfoManager;
    }
    
    /**
     * The result is either a plain super.load of some url or a Response built from the provider
     * connection, and each path that resolves a new url stores it through userInfoManager first.
     */
    @Override
    public Response load(Uri uri, boolean localCacheOnly) throws IOException {
        Response response;
        // A scheme that does not name an AuthProvider means the URI is treated as an ordinary
        // image url.
        if (!userInfoManager.isUserImageResourceUrl(uri)) {
            response = super.load(uri, localCacheOnly);
        } else {
            String imageResourceUrl = userInfoManager.getImageResourceUrl(uri);
            if (imageResourceUrl != null) {
                try {
                    // An expired stored url is not loaded here, but it stays in imageResourceUrl
                    // as the fallback used in the IOException handler below.
                    if (!userInfoManager.isImageResourceUrlExpired(uri)) {
                        return super.load(Uri.parse(imageResourceUrl), localCacheOnly);
                    }
                } catch (ResponseException e) {
                    // the stored resource url failed, resolve it again below
                }
            }
            HttpURLConnection connection;
            try {
                connection = openConnection(Uri.parse(UserInfoManager.getImageUrl(uri, context)));
                connection.setUseCaches(true);
                if (localCacheOnly) {
                    // Together with only-if-cached, a max-age of Integer.MAX_VALUE accepts a
                    // cached response of any age and never touches the network.
                    connection.setRequestProperty("Cache-Control", "only-if-cached,max-age=" + Integer.MAX_VALUE);
                }
                
                int responseCode = connection.getResponseCode();
                // Picasso's ResponseException is an IOException, so it lands in the catch below:
                // for example a 404 with a stored url falls back to loading that url.
                if (responseCode >= 300) {
                    connection.disconnect();
                    throw new ResponseException(responseCode + " " + connection.getResponseMessage());
                }
                
                // The value is -1 when the server sends no Content-Length header.
                long contentLength = connection.getHeaderFieldInt("Content-Length", -1);
                boolean fromCache = parseResponseSourceHeader(connection.getHeaderField(RESPONSE_SOURCE));
                
                response = new Response(connection.getInputStream(), fromCache, contentLength);
                // The facebook picture endpoint redirects to the image, so connection.getURL()
                // after following the redirect is the final image location to store.
                if (alreadyRedirected(uri)) {
                    userInfoManager.addImageResourceUrl(uri, connection.getURL().toString(), getExpiryTime());
                } else {
                    if (!shouldRedirect(uri)) {
                        throw new IllegalArgumentException("Unknown authority: " + uri.getScheme());
                    }
                    try {
                        // The google endpoint returns JSON rather than an image, so the whole body
                        // is read as text and this first response is replaced by a second load of
                        // the parsed url.
                        JSONObject object = new JSONObject(IOUtils.toString(response.getInputStream()));
                        Uri url = getRedirectUrl(uri, object);
                        userInfoManager.addImageResourceUrl(uri, url.toString(), getExpiryTime());
                        response = super.load(url, localCacheOnly);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            } catch (IOException e) {
                // Without a stored url there is nothing to fall back to, so the failure propagates
                // to Picasso.
                if (imageResourceUrl == null) {
                    throw e;
                }
                response = super.load(Uri.parse(imageResourceUrl), localCacheOnly);
            }
        }
        return response;
    }
    
    /**
     * This is one day ahead of now in epoch seconds, the same unit isImageResourceUrlExpired
     * compares with: now 1000 s gives 87400.
     */
    private long getExpiryTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis() / 1000;
    }
    
    private boolean alreadyRedirected(Uri uri) {
        return uri.getScheme().equals(AuthProvider.facebook.name());
    }
    
    private boolean shouldRedirect(Uri uri) {
        return uri.getScheme().equals(AuthProvider.google.name());
    }
    
    /**
     * Appends sz from getSizeForImage, so a 320 dpi screen gives 320*60/160 = 120, making the url
     * end in sz=120.
     */
    private Uri getRedirectUrl(Uri uri, JSONObject object) throws JSONException {
        Uri url;
        if (uri.getScheme().equals(AuthProvider.google.name())) {
            JSONObject image = object.getJSONObject("image");
            url = Uri.parse(image.getString("url"))
                    .buildUpon()
                    .appendQueryParameter("sz", UserInfoManager.getSizeForImage(context) + "")
                    .build();
        } else {
            throw new IllegalArgumentException("Unknown authority for redirection");
        }
        return url;
    }
    
    /**
     * "CACHE 200" gives true, "CONDITIONAL_CACHE 304" gives true and "CONDITIONAL_CACHE 200" gives
     * false. A single word other than CACHE, or a non-numeric code, gives false, and so does a
     * null header.
     */
    private static boolean parseResponseSourceHeader(String header) {
        boolean fromCache = false;
        if (header != null) {
            String[] parts = header.split(" ", 2);
            if ("CACHE".equals(parts[0])) {
                fromCache = true;
            } else if (parts.length == 1) {
                fromCache = false;
            } else {
                try {
                    if ("CONDITIONAL_CACHE".equals(parts[0])) {
                        fromCache = Integer.parseInt(parts[1]) == HttpURLConnection.HTTP_NOT_MODIFIED;
                    }
                } catch (NumberFormatException e) {
                    /* ignore */
                }
            }
        }
        return fromCache;
    }
}
