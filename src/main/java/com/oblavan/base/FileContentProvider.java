/*
 * Opens files for content URIs in read-only mode. openFile maps the URI path straight to a file on
 * disk. openAssetFile, for an authority ending in .resources, turns the last path segment into a
 * drawable ID through GUIUtils, which onCreate sets up with the provider's context. The query,
 * insert, update, delete and getType methods do nothing and return null or 0.
 */
package com.oblavan.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import common.utils.GUIUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the content:// URLs the engine builds for WebViews and media players, read only:
 * content://PACKAGE_BASE/absolute/file/path gives that file (circuit HTML, images, sounds), and
 * content://PACKAGE_BASE.resources/name.png gives the bundled drawable of that name.
 */
public class FileContentProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// GUIUtils must have the context before openAssetFile can look up drawables by name.
		GUIUtils.init(getContext());
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode argument is ignored, so every file opens read only, and a file that cannot be
		// opened throws FileNotFoundException.
		return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		if (uri.getAuthority().endsWith(".resources")) {
			return getContext().getResources().openRawResourceFd(GUIUtils.getDrawableRessourceIDByName(uri.getLastPathSegment()));
		}
		// Other authorities go to the base class, which opens them through openFile.
		return super.openAssetFile(uri, mode);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
