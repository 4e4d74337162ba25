/*
 * Checks that a file is a usable tile database and reports its highest zoom level. It opens the
 * file read-only and runs three queries against the tiles table in turn. It returns the maximum
 * zoom_level only when that level is above 0, the table has rows, and the first tile_data blob
 * decodes as a bitmap; otherwise it returns -1.
 */
package utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class SQLiteDB
{
	public static int CheckTileDBAndGetMaxZoom(String filePath)
	{
		try
		{
			try(SQLiteDatabase db = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY))
			{
				final String testQuery1 = "select max(zoom_level) as \"value\" from tiles";
				final String testQuery2 = "SELECT count(*) as \"count\" from tiles";
				final String testQuery3 = "SELECT tile_data from tiles limit 1";

				int maxZoom = 0;
				int count = 0;
				Bitmap retImage = null;

				Cursor cursor = db.rawQuery(testQuery1, null);
				try
				{
					if(cursor.moveToFirst())
					{
						maxZoom = Integer.parseInt(cursor.getString(cursor.getColumnIndex("value")));
					}
				}
				finally
				{
					if(!cursor.isClosed())
					{
						cursor.close();
					}
				}

				cursor = db.rawQuery(testQuery2, null);
				if(cursor.moveToFirst())
				{
					count = Integer.parseInt(cursor.getString(cursor.getColumnIndex("count")));
				}
				if(!cursor.isClosed())
				{
					cursor.close();
				}

				cursor = db.rawQuery(testQuery3, null);
				if(cursor.moveToFirst())
				{
					byte[] retArr = cursor.getBlob(cursor.getColumnIndex("tile_data"));
					retImage = BitmapFactory.decodeByteArray(retArr, 0, retArr.length);
				}
				if(!cursor.isClosed())
				{
					cursor.close();
				}

				return (maxZoom > 0 && count > 0 && retImage != null) ? maxZoom : -1;
			}
		}
		catch(Exception ex)
		{
			// Any failure yields -1, such as a missing file or table, a null zoom, count or blob,
			// or an unparsable value.
			return -1;
		}
	}
}
