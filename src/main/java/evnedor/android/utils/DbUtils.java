package evnedor.android.utils;

import android.database.Cursor;

import java.util.Date;

/**
 * Conversões entre os tipos Java e as colunas do SQLite: datas em milissegundos (null fica NULL)
 * e booleanos em 0/1.
 */
public class DbUtils {

	private DbUtils() {
	}

	public static Long getLong(Date date) {
		return date == null ? null : date.getTime();
	}

	public static int getInt(boolean value) {
		return value ? 1 : 0;
	}

	public static Date getDate(Cursor cursor, int column) {
		return cursor.isNull(column) ? null : new Date(cursor.getLong(column));
	}

	public static boolean getBoolean(Cursor cursor, int column) {
		return cursor.getInt(column) != 0;
	}
}
