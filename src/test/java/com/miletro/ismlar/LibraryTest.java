/*
 * Checks, without any screen, the Preferences helper, the stored names built from a JSON reply,
 * and the JSON result classes. The load helper parses a reply into NamesResult with
 * Json.getFromJson, inserts it, and only then indexes it. The tests read the names back through
 * cursors and NameIndexer to check sorting, letter sections, gender filters, prefix search,
 * skipped or repeated entries, and the favourite and description fields. Gender values seen here
 * are 1, 2 and 3 on names, with 0 asking for every gender.
 */
package com.miletro.ismlar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.gartavan.util.Preferences;
import com.miletro.ismlar.adapter.NameIndexer;
import com.miletro.ismlar.api.DescriptionResult;
import com.miletro.ismlar.api.Json;
import com.miletro.ismlar.api.NamesResult;
import com.miletro.ismlar.db.DB;
import com.miletro.ismlar.db.NamesDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void preferencesKeepStringsNumbersSetsAndTimes() {
		Preferences prefs = new Preferences(app, "test");
		// A LinkedHashSet keeps insertion order, so the stored text is "3,7". The same text reads
		// back as either a Long set or an Integer set.
		prefs.save("set", new LinkedHashSet<Long>(Arrays.asList(3L, 7L)));
		assertEquals("3,7", prefs.getString("set"));
		assertEquals(new LinkedHashSet<Long>(Arrays.asList(3L, 7L)), prefs.getLongSet("set"));
		assertEquals(new LinkedHashSet<Integer>(Arrays.asList(3, 7)), prefs.getIntSet("set"));
		// One item that is not a number makes the whole set read as null, and so does a saved
		// empty set.
		prefs.save("bad", "3,x");
		assertNull(prefs.getLongSet("bad"));
		prefs.save("set", new LinkedHashSet<Long>());
		assertNull(prefs.getLongSet("set"));

		// Saving a null number leaves the -1 that getLong and getInt give for a missing value.
		// getBoolean gives false unless a default is passed.
		prefs.save("long", (Long) null);
		assertEquals(Long.valueOf(-1), prefs.getLong("long"));
		prefs.save("int", (Integer) null);
		assertEquals(-1, prefs.getInt("int"));
		assertFalse(prefs.getBoolean("flag"));
		assertTrue(prefs.getBoolean("flag", true));

		// A time never saved counts as old. Just after saveTime it is not older than 60000 ms, but
		// any elapsed time exceeds a limit of -1.
		assertTrue(prefs.isOld("time", 60000));
		prefs.saveTime("time");
		assertFalse(prefs.isOld("time", 60000));
		assertTrue(prefs.isOld("time", -1));

		prefs.clear();
		assertNull(prefs.getString("bad"));
	}

	private DB load(String json) {
		DB db = new DB(app, "test.db");
		NamesResult result = (NamesResult) Json.getFromJson(json, NamesResult.class);
		// A one-item array lets the lambda set the flag, since locals captured by a lambda must be
		// effectively final. indexNames is only started from insertNames' callback, and the flag
		// only from indexNames' callback.
		final boolean[] done = new boolean[1];
		db.insertNames(result.getNames(), () -> db.indexNames(() -> done[0] = true));
		AppHost.waitFor(() -> done[0]);
		return db;
	}

	/**
	 * Reads the name column of every row and then closes the cursor, so a cursor passed in can't
	 * be used afterwards.
	 */
	private static List<String> names(Cursor c) {
		List<String> names = new ArrayList<String>();
		while (c.moveToNext()) {
			names.add(c.getString(c.getColumnIndex("name")));
		}
		c.close();
		return names;
	}

	@Test
	public void namesSortYoWithYeAndTheIndexKeepsEachLettersFirstRow() {
		DB db = load("{\"data\":[{\"id\":1,\"name\":\"Алла\",\"gender\":2},{\"id\":2,\"name\":\"Алёна\",\"gender\":2},"
				+ "{\"id\":3,\"name\":\"Борис\",\"gender\":1},{\"id\":4,\"name\":\"Александр\",\"gender\":1},"
				+ "{\"id\":5,\"name\":\"Богдан\",\"gender\":1}]}");
		// Ё sorts as Е, so Алёна compares as Алена. It comes after Александр (к before н) and
		// before Алла (е before л). Plain code-point order would put ё after every basic letter,
		// and Алёна after Алла.
		assertEquals(Arrays.asList("Александр", "Алёна", "Алла", "Богдан", "Борис"), names(db.getNames(0)));

		NameIndexer all = db.getIndexer(0);
		// The sections are the first letters present. Б starts at position 3, after three А names,
		// but at 1 among gender 1 (Александр, then Богдан). No name has gender 3, so that indexer
		// has no sections and hasBothGenderNames is false.
		assertEquals(Arrays.asList("А", "Б"), Arrays.asList(all.getSections()));
		assertEquals(3, all.getPositionForSection(1));
		NameIndexer male = db.getIndexer(1);
		assertEquals(1, male.getPositionForSection(1));
		assertEquals(0, db.getIndexer(3).getSections().length);
		assertFalse(db.hasBothGenderNames());
	}

	@Test
	public void searchIsAPrefixMatchWithinTheGender() {
		DB db = load("{\"data\":[{\"id\":1,\"name\":\"Bella\",\"gender\":2},{\"id\":2,\"name\":\"Benjamin\",\"gender\":1},"
				+ "{\"id\":3,\"name\":\"Abe\",\"gender\":1},{\"id\":4,\"name\":\"Blake\",\"gender\":3}]}");
		// Matching is by prefix and ignores case. Abe contains "be" but doesn't start with it,
		// Blake fails the prefix although gender 0 covers its gender 3, and gender 1 keeps only
		// Benjamin.
		assertEquals(Arrays.asList("Bella", "Benjamin"), names(db.getNames("be", 0)));
		assertEquals(Arrays.asList("Benjamin"), names(db.getNames("BE", 1)));
		assertEquals(Arrays.asList(), names(db.getNames("x", 0)));
		assertTrue(db.hasBothGenderNames());
		// A list's cursor stays readable across single-name reads.
		Cursor shown = db.getNames(0);
		// A NamesDB opened on the same file acts as a second reader. Both list cursors are only
		// read after the getRandomName and getName calls, and must still give all four names. An
		// unknown id gives null from either.
		NamesDB copy = new NamesDB(app, "test.db");
		Cursor copyShown = copy.getNames(0);
		assertEquals("Blake", db.getRandomName(3).getName());
		assertNull(db.getName(99L));
		assertNull(copy.getName(99L));
		assertEquals(4, names(shown).size());
		assertEquals(4, names(copyShown).size());
	}

	@Test
	public void aNameWithoutTextIsSkippedAndARepeatedIdKeepsTheFirst() {
		DB db = load("{\"data\":[{\"id\":1,\"name\":\"Emma\",\"gender\":2},{\"id\":2,\"gender\":1},"
				+ "{\"id\":1,\"name\":\"Ethan\",\"gender\":1}]}");
		// The entry without a name is left out and the second id 1 is ignored, so only Emma is
		// stored. Her favourite flag and description then read back through getName and
		// getFavouriteNames.
		assertEquals(Arrays.asList("Emma"), names(db.getNames(0)));
		db.setFavourite(1L, true);
		db.saveDescription(1L, "Germanic: whole.");
		assertTrue(db.getName(1L).isFavourite());
		assertEquals("Germanic: whole.", db.getName(1L).getDescription());
		assertEquals(Arrays.asList("Emma"), names(db.getFavouriteNames()));
	}

	@Test
	public void aDescriptionWithoutAnIdHasANullIdAndNoDataHasMinusOne() {
		// A data object without an id gives a null id, while a reply with no data at all gives -1.
		assertNull(((DescriptionResult) Json.getFromJson("{\"data\":{\"description\":\"x\"}}", DescriptionResult.class)).getId());
		assertEquals(Long.valueOf(-1), ((DescriptionResult) Json.getFromJson("{}", DescriptionResult.class)).getId());
	}
}
