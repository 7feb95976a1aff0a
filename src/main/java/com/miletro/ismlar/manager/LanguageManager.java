/*
 * Requests the list of languages from the names API with no parameters, handing the parsed
 * LanguageResult to the callback through BaseManager.load.
 */
package com.miletro.ismlar.manager;

import android.content.Context;

import com.miletro.ismlar.api.BaseManager;
import com.miletro.ismlar.api.LanguageResult;
import com.miletro.ismlar.api.LoaderCallback;

public class LanguageManager extends BaseManager {

	public LanguageManager(Context context) {
		super(context);
	}

	public void loadLanguages(LoaderCallback callback) {
		load("http://api.names.example/api/0.0.8/languages/", null, LanguageResult.class, callback);
	}

}
