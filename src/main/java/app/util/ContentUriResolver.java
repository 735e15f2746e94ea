package app.util;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;


/**
 * Maps a Uri to a file-system path where one can be found, or null otherwise.
 */
public class ContentUriResolver
{
	///Legge la colonna _data della prima riga, oppure null
	public static String getDataColumn( Context context, Uri uri, String selection,
	                                     String[] selectionArgs )
	{
		String ret;

		Cursor cursor = null;
		final String column = MediaStore.Files.FileColumns.DATA;
		final String[] projection = { column };

		// Returns null when the cursor is null or empty, the column is missing, or the query
		// throws. The cursor is closed in every case.
		try
		{
			cursor = context.getContentResolver().query( uri, projection, selection, selectionArgs,
			                                             null);
			if ( cursor != null && cursor.moveToFirst() )
			{
				final int index = cursor.getColumnIndexOrThrow( column );
				ret = cursor.getString( index );
			}
			else
				ret = null;
		}
		catch ( Exception e )
		{
			ret = null;
		}
		finally
		{
			if ( cursor != null )
				cursor.close();
		}

		return ret;

	}// getDataColumn


	/* Get a file path from a Uri. This will get the the path for Storage Access
	 * Framework Documents, as well as the _data field for the MediaStore and
	 * other file-based ContentProviders.
	 *
	 * @param context The context.
	 * @param uri The Uri to query.
	 */
	@SuppressLint("NewApi")
	public static String getPath( Context context, Uri uri )
	{
		String ret;

		// Document URIs need provider-specific lookup. Other content URIs are queried as they are.
		if ( DocumentsContract.isDocumentUri( context, uri ) )
		{
			// ExternalStorageProvider
			if ( isExternalStorageDocument( uri ) )
			{
				final String docId = DocumentsContract.getDocumentId( uri );
				// The document id has the form "type:rest". For example, "primary:DCIM/a.jpg"
				// gives the external storage directory + "/DCIM/a.jpg"; "primary:" gives the directory.
				final String[] split = docId.split( ":", 2 );
				final String type = split[0];

				// Volumes other than the primary one give null.
				if ( "primary".equalsIgnoreCase( type ) )
				{
					ret = Environment.getExternalStorageDirectory() + "/" + split[1];
				}
				else
				{
					//per noi il return NULL
					ret = null;
				}
			}
			// DownloadsProvider
			else if ( isDownloadsDocument( uri ) )
			{
				final String id = DocumentsContract.getDocumentId( uri );

				Long longId = 0L;
				try
				{
					longId = Long.valueOf(id);
				}
				catch (NumberFormatException nfe)
				{
					// Newer versions give "raw:" and the path itself, or an id that is no
					// downloads row.
					return id.startsWith( "raw:" ) ? id.substring( 4 ) : null;
				}

				// The numeric id is appended as the last path segment, e.g.
				// .../public_downloads/42.
				final Uri contentUri =
						ContentUris.withAppendedId( Uri.parse("content://downloads/public_downloads"),
						                            longId);

				ret = getDataColumn( context, contentUri, null, null );
			}
			// MediaProvider
			else if ( isMediaDocument( uri ) )
			{
				final String docId = DocumentsContract.getDocumentId( uri );
				final String[] split = docId.split( ":" );
				final String type = split[0];

				Uri contentUri = null;
				if ( "image".equals( type ) )
				{
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}
				else if ( "video".equals( type ) )
				{
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}
				else if ( "audio".equals( type ) )
				{
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}

				final String selection = "_id=?";
				// The part after the colon is the row _id. For example, "image:42" selects _id=42
				// in the images table.
				final String[] selectionArgs = new String[]{ split[1] };

				ret = getDataColumn( context, contentUri, selection, selectionArgs );

			}
			else
				ret = null;
		}
		// MediaStore (and general)
		else if ( "content".equalsIgnoreCase( uri.getScheme() ) )
		{
			ret = getDataColumn( context, uri, null, null );
		}
		// File
		else if ( "file".equalsIgnoreCase( uri.getScheme() ) )
		{
			// File URIs already carry the path, so no query is made.
			ret = uri.getPath();
		}
		else
			ret = null;

		return ret;

	}// getPath


	///Com.android.providers.downloads.documents
	public static boolean isDownloadsDocument( Uri uri )
	{
		// Authority checks are exact and case-sensitive.
		return "com.android.providers.downloads.documents".equals( uri.getAuthority() );
	}

	///Com.android.externalstorage.documents
	public static boolean isExternalStorageDocument( Uri uri )
	{
		return "com.android.externalstorage.documents".equals( uri.getAuthority() );
	}

	///Com.android.providers.media.documents
	public static boolean isMediaDocument( Uri uri )
	{
		return "com.android.providers.media.documents".equals( uri.getAuthority() );
	}


}// class
