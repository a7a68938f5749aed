package com.dc.donut.app.images;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.dc.donut.client.auth.IAuthProvider;
import com.dc.donut.model.AuthProvider;
import com.dc.donut.model.ChatUser;

/**
 * Handles the user image urls.
 * <p>
 * Implementation retrieves image url from corresponding identity provider and save it
 * locally thus reducing the number of http requests to identity providers and to
 * speed up the image loading.
 */
public abstract class UserInfoManager {
	/**
	 * Image edge length in dp, converted to pixels by getSizeForImage.
	 */
	private static final int image_size = 60;

	/**
	 * Returns image url for user id uri.
	 */
	public static String getImageUrl(Uri userId, Context context) {
		AuthProvider provider = getProvider(userId);
		String imageUrl;
		String userIdString = getUserId(userId);
		switch (provider) {
			case facebook:
				int imageSize = getSizeForImage(context);
				//set desired image size
				imageUrl = "https://graph.facebook.com/" + userIdString + "/picture?height=" + imageSize + "&width=" + imageSize;
				break;
			case google:
				// This returns JSON whose image.url points to the picture, not the picture itself.
				imageUrl = "https://www.googleapis.com/plus/v1/people/" + userIdString + "?fields=image&key=YOUR_GOOGLE_API_KEY";
				break;
			default:
				throw new IllegalArgumentException("Unknown provider: " + provider);
		}
		return imageUrl;
	}

	/**
	 * Returns image size based on resolution.
	 */
	public static int getSizeForImage(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		int densityDpi = displayMetrics.densityDpi;
		// dp to pixels at 160 dpi baseline, e.g. 480 dpi gives 60 * 480 / 160 = 180. Integer
		// division truncates, so 213 dpi gives 79.
		return (densityDpi * image_size / DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * Returns the userId from user id uri.
	 */
	public static String getUserId(Uri userId) {
		return userId.getAuthority();
	}

	/**
	 * Returns provider for user id uri.
	 */
	public static AuthProvider getProvider(Uri userId) {
		return AuthProvider.valueOf(userId.getScheme());
	}

	/**
	 * Returns user id uri for chat user.
	 */
	public static String getImageUrl(ChatUser user) {
		// Builds a user id uri, the inverse of getProvider and getUserId.
		StringBuilder builder = new StringBuilder();
		builder.append(user.getAuthProvider());
		builder.append("://");
		builder.append(user.getUserId());
		return builder.toString();
	}

	/**
	 * Returns user id uri for {@link IAuthProvider}
	 */
	public static String getImageUrl(IAuthProvider provider) {
		StringBuilder builder = new StringBuilder();
		builder.append(provider.getAuthToken().getAuthProvider().name());
		builder.append("://");
		builder.append(provider.getAuthToken().getUserId());
		return builder.toString();
	}

	/**
	 * Returns whether a uri is a user id uri.
	 */
	public abstract boolean isUserImageResourceUrl(Uri uri);

	/**
	 * Returns the image resource url used to downloading the image
	 */
	public abstract String getImageResourceUrl(Uri uri);

	/**
	 * Save the image resource url.
	 */
	public abstract void addImageResourceUrl(Uri uri, String imageUrl, long expiryDate);

	/**
	 * Returns whether the image resource url has been expired.
	 */
	public abstract boolean isImageResourceUrlExpired(Uri uri);
	
}
