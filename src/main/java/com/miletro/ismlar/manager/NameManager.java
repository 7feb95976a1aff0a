/*
 * Wraps three names-API calls made through BaseManager.load: the names for a language, a name's
 * description and a user report. Each sends its arguments as Params and passes the parsed result
 * type to the callback.
 */
package com.miletro.ismlar.manager;

import android.content.Context;

import com.gartavan.net.Params;
import com.miletro.ismlar.api.BaseManager;
import com.miletro.ismlar.api.DescriptionResult;
import com.miletro.ismlar.api.JsonResult;
import com.miletro.ismlar.api.LoaderCallback;
import com.miletro.ismlar.api.NamesResult;

public class NameManager extends BaseManager {

	public NameManager(Context context) {
		super(context);
	}

	public void loadNames(int languageId, LoaderCallback callback) {
		Params p = new Params();
		p.put("lang_id", languageId);
		load("http://api.names.example/api/0.0.8/languages/names/", p, NamesResult.class, callback);
	}

	public void loadDescription(Long nameId, LoaderCallback callback) {
		Params p = new Params();
		p.put("name_id", nameId);
		load("http://api.names.example/api/0.0.8/names/description/", p, DescriptionResult.class, callback);
	}

	public void sendReport(String report, Integer langId, Long nameId,
			LoaderCallback callback) {
		Params p = new Params();
		// name_id is left out when null, so a report need not refer to a name, while lang_id is
		// always added.
		if (nameId != null)
			p.put("name_id", nameId);
		p.put("report", report);
		p.put("lang_id", langId);

		load("http://api.names.example/api/0.0.8/names/report/", p, JsonResult.class, callback);
	}
}
