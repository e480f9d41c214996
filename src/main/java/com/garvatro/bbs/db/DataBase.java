/*
 * A single SQLiteOpenHelper over two tables. fav_post holds saved threads, with the type column
 * separating favourites (1) from history (2), and fav_forum holds saved forums. Writers go through
 * insertOnce, which refuses a row matching an existing key and returns a status code. Readers
 * return rows newest first and, when a query fails, hand back whatever was read, possibly an empty
 * list.
 */
package com.garvatro.bbs.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvatro.bbs.BaseApplication;
import com.garvatro.bbs.http.ZTHotForum;
import com.garvatro.bbs.http.ZTHotThread;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据库：帖子收藏(type 1)、浏览历史(type 2)、版面收藏
 */
public class DataBase extends SQLiteOpenHelper {
	private static final String DB_NAME = "dz_bbs.db";
	private static final int DB_VERSION = 1;
	private static final String T_POST = "fav_post";
	private static final String T_FORUM = "fav_forum";

	private static DataBase mInst = null;

	/**
	 * Created lazily on the first call under the class lock, against the application context from
	 * BaseApplication.
	 */
	public static synchronized DataBase getInst() {
		if (mInst == null) {
			mInst = new DataBase();
		}
		return mInst;
	}

	private DataBase() {
		super(BaseApplication.getInst(), DB_NAME, null, DB_VERSION);
	}

	/** 关闭数据库，下次getInst重新打开 */
	public void releaseInst() {
		// Locks the same class monitor as getInst, so a concurrent getInst cannot hand out the
		// instance while it is closing. The mInst == this check stops an older, already replaced
		// instance from clearing a newer one.
		synchronized (DataBase.class) {
			close();
			if (mInst == this) {
				mInst = null;
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + T_POST + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " tid INTEGER, fid INTEGER, title TEXT, author TEXT, type INTEGER, dtime INTEGER)");
		db.execSQL("CREATE TABLE " + T_FORUM + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " fid INTEGER, name TEXT, dtime INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 保存收藏或历史帖子
	 * @return 0 成功, -1 保存失败, -2 打开失败, -3 已经存在
	 */
	public int iFavHistoryPost(int tid, int fid, String title, String author, int type) {
		ContentValues values = new ContentValues();
		values.put("tid", tid);
		values.put("fid", fid);
		values.put("title", title);
		values.put("author", author);
		values.put("type", type);
		values.put("dtime", System.currentTimeMillis());
		// Duplicates are judged by tid and type together, so one thread can be both a favourite
		// and a history entry. A second history save of the same tid returns -3 and keeps the
		// first dtime.
		return insertOnce(T_POST, values, "tid=? AND type=?", String.valueOf(tid), String.valueOf(type));
	}

	public List<ZTHotThread.ZTHotThreadData> gFavHistoryPost(int type) {
		List<ZTHotThread.ZTHotThreadData> list = new ArrayList<ZTHotThread.ZTHotThreadData>();
		Cursor c = null;
		try {
			// Sorting on _id after dtime puts the later of two rows saved in the same millisecond
			// first.
			c = getReadableDatabase().query(T_POST, new String[]{"_id", "tid", "fid", "title", "author", "dtime"},
					"type=?", new String[]{String.valueOf(type)}, null, null, "dtime DESC, _id DESC");
			// Column indexes follow the projection order above. An exception during the query or
			// the reads is swallowed, leaving the rows read so far.
			while (c.moveToNext()) {
				ZTHotThread.ZTHotThreadData data = new ZTHotThread.ZTHotThreadData();
				data._did = c.getInt(0);
				data.tid = c.getInt(1);
				data.fid = c.getInt(2);
				data.subject = c.getString(3);
				data.author = c.getString(4);
				data._dtime = c.getLong(5);
				list.add(data);
			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
		}
		return list;
	}

	public boolean dFavAllHistoryPost(int type) {
		try {
			getWritableDatabase().delete(T_POST, "type=?", new String[]{String.valueOf(type)});
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 收藏版面，返回值同iFavHistoryPost
	 */
	public int iFavForum(ZTHotForum.ZTHotForumData data) {
		ContentValues values = new ContentValues();
		values.put("fid", data.fid);
		values.put("name", data.name);
		values.put("dtime", System.currentTimeMillis());
		// One row per fid; the name and time of the first save are kept.
		return insertOnce(T_FORUM, values, "fid=?", String.valueOf(data.fid));
	}

	public List<ZTHotForum.ZTHotForumData> gFavForums() {
		List<ZTHotForum.ZTHotForumData> list = new ArrayList<ZTHotForum.ZTHotForumData>();
		Cursor c = null;
		try {
			c = getReadableDatabase().query(T_FORUM, new String[]{"_id", "fid", "name", "dtime"},
					null, null, null, null, "dtime DESC, _id DESC");
			while (c.moveToNext()) {
				ZTHotForum.ZTHotForumData data = new ZTHotForum.ZTHotForumData();
				data._did = c.getInt(0);
				data.fid = c.getInt(1);
				data.name = c.getString(2);
				data._dtime = c.getLong(3);
				list.add(data);
			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
		}
		return list;
	}

	/** 不存在时插入，返回值同iFavHistoryPost */
	private int insertOnce(String table, ContentValues values, String where, String... args) {
		SQLiteDatabase db;
		try {
			db = getWritableDatabase();
		} catch (Exception e) {
			// -2 when the database cannot be opened for writing.
			return -2;
		}
		Cursor c = null;
		try {
			c = db.query(table, new String[]{"_id"}, where, args, null, null, null);
			// Any row already matching where and args gives -3, and nothing is inserted.
			if (c.getCount() > 0) {
				return -3;
			}
			// insert reports failure as -1, which is passed on as -1, and any exception also gives
			// -1. The finally block closes the cursor on every return path.
			return db.insert(table, null, values) == -1 ? -1 : 0;
		} catch (Exception e) {
			return -1;
		} finally {
			if (c != null)
				c.close();
		}
	}
}
