/*
 * Collects shared string keys and API endpoint URLs as constants. Each URL is built by
 * concatenation, with HOST first and then API's versioned path, so changing HOST or API changes
 * every endpoint.
 */
package com.miletro.ismlar.util;

public class C {

	public static final String POSITION = "POSITION";
	public static final String NAME_ID = "NAME_ID";
	public static final String SEARCH_TEXT = "SEARCH_TEXT";
	public static final String THEME = "THEME";
	public static final String IS_THEME_RESTART = "IS_THEME_RESTART";
	public static final String RESTART_REQUIRED = "RESTART_REQUIRED";
	public static final String TYPE = "TYPE";
	public static final String GENDER = "GENDER";
	public static final String VERSION = "VERSION";
	public final static String HOST = "http://api.names.example/";
	/**
	 * For example, URL_LANGUAGES is HOST followed by api/0.0.8/languages/.
	 */
	public final static String API = HOST + "api/0.0.8/";
	public static final String URL_LANGUAGES = API + "languages/";
	public static final String URL_NAMES = API+ "languages/names/";
	public static final String URL_REPORTS = API + "names/report/";
	public static final String URL_NAME_DESCRIPTION = API + "names/description/";

	/**
	 * SEARCH and FAVOURITE are distinct int codes, 101 and 102.
	 */
	public static final int SEARCH = 101;
	public static final int FAVOURITE = 102;
}
