/*
 * Keeps each user's image resource url and expiry in SQLite rows keyed by user id (the URI
 * authority) and provider name (the URI scheme). The downloader checks the key with
 * isUserImageResourceUrl, reads rows with getImageResourceUrl and isImageResourceUrlExpired, and
 * writes them with addImageResourceUrl. Expiry values are epoch seconds.
 */
package com.dc.donut.app.images;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.dc.donut.app.global.DonutAuthManager;
import com.dc.donut.model.AuthProvider;

public class SqliteUserInfoManager extends UserInfoManager {
    private static final String TABLE_NAME = "USERS_INFO";
    private final SQLiteOpenHelper sqLiteOpenHelper;
    private final Context context;
    
    public SqliteUserInfoManager(SQLiteOpenHelper sqLiteOpenHelper, Context context) {
        this.sqLiteOpenHelper = sqLiteOpenHelper;
        this.context = context;
    }
    
    /**
     * getProvider uses AuthProvider.valueOf, which throws IllegalArgumentException for an unknown
     * scheme name and NullPointerException for a null scheme, and either one means the URI is not
     * a user URI.
     */
    @Override
    public boolean isUserImageResourceUrl(Uri userIdUri) {
        boolean result = false;
        try {
            getProvider(userIdUri);
            result = true;
        } catch (IllegalArgumentException | NullPointerException e) {}
        return result;
    }
    
    @Override
    public String getImageResourceUrl(Uri userIdUri) {
        AuthProvider provider = getProvider(userIdUri);
        String userId = getUserId(userIdUri);
        // Only the first matching row is read and null is returned when none exists, and
        // try-with-resources closes the cursor on both paths.
        try (Cursor cursor = sqLiteOpenHelper
                .getReadableDatabase()
                .query(true, TABLE_NAME, null, "USER_ID = ? and AUTH_PROVIDER = ?",
                        new String[] { userId, provider.name() }, null, null, null, null)) {

            if (cursor.moveToNext()) {
                return cursor.getString(cursor.getColumnIndex("IMAGE_RESOURCE_URL"));
            } else {
                return null;
            }
        }
    }
    
    @Override
    public void addImageResourceUrl(Uri userIdUri, String imageResourceUrl, long imageExpiry) {
        AuthProvider provider = getProvider(userIdUri);
        String userId = getUserId(userIdUri);
        
        // For the signed-in user's own id, the caller's expiry is replaced with now plus 30
        // minutes: now 1000 s gives 2800, so their own picture is refreshed sooner than the usual
        // day.
        if (DonutAuthManager.getAuthProvider(context)
                .getAuthToken()
                .getUserId()
                .equals(userId)) {
            imageExpiry = (System.currentTimeMillis() / 1000) + 30 * 60;
        }
        SQLiteDatabase writableDatabase = sqLiteOpenHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues(1);
        contentValues.put("USER_ID", userId);
        contentValues.put("AUTH_PROVIDER", provider.name());
        contentValues.put("IMAGE_RESOURCE_URL", imageResourceUrl);
        contentValues.put("IMAGE_EXPIRY", imageExpiry);
        // With CONFLICT_REPLACE, a row that violates a uniqueness constraint on the table is
        // replaced rather than rejected.
        writableDatabase.insertWithOnConflict(TABLE_NAME, null, contentValues,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
    
    @Override
    public boolean isImageResourceUrlExpired(Uri userIdUri) {
        AuthProvider provider = getProvider(userIdUri);
        String userId = getUserId(userIdUri);
        try (Cursor cursor = sqLiteOpenHelper
                .getReadableDatabase()
                .query(true, TABLE_NAME, null, "USER_ID = ? and AUTH_PROVIDER = ?",
                        new String[] { userId, provider.name() }, null, null, null, null)) {
            if (cursor.moveToNext()) {
                String imageResourceUrl = cursor.getString(cursor.getColumnIndex("IMAGE_RESOURCE_URL"));
                long expiryTime = cursor.getLong(cursor.getColumnIndex("IMAGE_EXPIRY"));
                // The url counts as expired when the stored url is null or its expiry is at or
                // before the current second, and a missing row is also treated as expired.
                return imageResourceUrl == null || expiryTime <= System.currentTimeMillis() / 1000;
            }
            return true;
        }
    }
}
