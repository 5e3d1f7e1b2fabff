// Stand-in for the game runner's bridge to the game (the host program, which is not rebuilt here).
// It keeps every ds map it makes and every async event it is handed, so that they can be read.
package com.yoyogames.runner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RunnerJNILib {
	/** The ds maps, by index. */
	public static final List<Map<String, Object>> maps = new ArrayList<>();
	/** The async events, in the order they were sent. */
	public static final List<AsyncEvent> events = new ArrayList<>();

	public static class AsyncEvent {
		public final int id;
		public final Map<String, Object> map;

		AsyncEvent(int id, Map<String, Object> map) {
			this.id = id;
			this.map = map;
		}

		@Override
		public String toString() {
			return "event " + id + " " + map;
		}
	}

	/** Makes an empty map and returns its index; AndroidTools passes no starting keys or values. */
	public static int jCreateDsMap(String[] keys, String[] strings, double[] numbers) {
		maps.add(new LinkedHashMap<>());
		return maps.size() - 1;
	}

	public static void DsMapAddString(int map, String key, String value) {
		maps.get(map).put(key, value);
	}

	public static void dsMapAddInt(int map, String key, int value) {
		maps.get(map).put(key, value);
	}

	public static void CreateAsynEventWithDSMap(int map, int eventId) {
		events.add(new AsyncEvent(eventId, maps.get(map)));
	}
}
