/*
 * Reads HOCON text by laying an optional override over defaults and resolving the result. It then
 * either binds that to a class through Gson, by rendering concise JSON, or returns it as plain
 * maps and lists.
 */
package com.zoho.dbanalyzer.utils;

import com.google.gson.Gson;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;

import java.util.Map;

public class HoconFileUtil {

	/**
	 * The override, when not null, over the defaults, resolved and bound to the given class.
	 */
	public static <T> T readHoconFile(String defaults, String override, Class<T> type) {
		return new Gson().fromJson(merge(defaults, override).root().render(ConfigRenderOptions.concise()), type);
	}

	/**
	 * The override, when not null, over the defaults, resolved and untyped.
	 */
	public static Map<String, Object> readHoconFile(String defaults, String override) {
		return merge(defaults, override).root().unwrapped();
	}

	private static Config merge(String defaults, String override) {
		Config config = ConfigFactory.parseString(defaults);
		if (override != null) {
			// withFallback merges objects key by key, so an override holding only
			// data.float-precision = 3 keeps every other default.
			config = ConfigFactory.parseString(override).withFallback(config);
		}
		// Resolving after the merge lets a substitution in one text refer to keys of the other;
		// one that stays unresolved throws.
		return config.resolve();
	}
}
