/*
 * Exercises DataBase's viewed-thread history and favourite-forum tables through the getInst
 * instance. Inserting the same entry twice returns -3 the second time. The same tid under a
 * different last argument is a separate entry, and clearing one group leaves the others. Listings
 * come back newest first, with a row id and a positive time filled in.
 */
package com.garvatro.bbs.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvatro.bbs.ForumTestCase;
import com.garvatro.bbs.http.ZTHotForum;
import com.garvatro.bbs.http.ZTHotThread;

import java.util.List;

import org.junit.Test;

public class DataBaseTest extends ForumTestCase {

	private static ZTHotForum.ZTHotForumData forum(int fid, String name) {
		ZTHotForum.ZTHotForumData data = new ZTHotForum.ZTHotForumData();
		data.fid = fid;
		data.name = name;
		return data;
	}

	@Test
	public void savesOnceAndListsNewestFirst() {
		DataBase db = DataBase.getInst();
		assertEquals(0, db.iFavHistoryPost(3, 1, "照片", "bob", 2));
		assertEquals(-3, db.iFavHistoryPost(3, 1, "照片", "bob", 2));
		// The same tid and fid stored under 1 instead of 2 is accepted. It is the one row left
		// under 1 after group 2 is cleared.
		assertEquals(0, db.iFavHistoryPost(3, 1, "照片", "bob", 1));
		assertEquals(0, db.iFavHistoryPost(13, 2, "测试版", "admin", 2));
		List<ZTHotThread.ZTHotThreadData> history = db.gFavHistoryPost(2);
		assertEquals(2, history.size());
		assertEquals(13, history.get(0).tid);
		assertEquals(2, history.get(0).fid);
		assertEquals("测试版", history.get(0).subject);
		assertEquals("admin", history.get(0).author);
		// _did follows insert order: thread 13 was the third insert and the first insert is 1.
		assertEquals(3, history.get(0)._did);
		assertEquals(1, history.get(1)._did);
		assertTrue(history.get(0)._dtime >= history.get(1)._dtime && history.get(1)._dtime > 0);

		assertTrue(db.dFavAllHistoryPost(2));
		assertTrue(db.gFavHistoryPost(2).isEmpty());
		assertEquals(1, db.gFavHistoryPost(1).size());

		// Forum favourites follow the same rules: a repeated fid returns -3, and the newest forum
		// is listed first.
		assertEquals(0, db.iFavForum(forum(1, "综合讨论")));
		assertEquals(-3, db.iFavForum(forum(1, "综合讨论")));
		assertEquals(0, db.iFavForum(forum(3, "站务公告")));
		List<ZTHotForum.ZTHotForumData> forums = db.gFavForums();
		assertEquals(2, forums.size());
		assertEquals(3, forums.get(0).fid);
		assertEquals("站务公告", forums.get(0).name);
		assertEquals(2, forums.get(0)._did);
		assertTrue(forums.get(0)._dtime >= forums.get(1)._dtime && forums.get(1)._dtime > 0);
	}
}
