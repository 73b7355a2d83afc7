/*
 * Keeps one shared archive of map snapshots keyed by Time, in a TreeMap ordered by Time.compareTo.
 * The first getInstance(map) call creates the archive with a copy of that map stored as spring
 * 1901. Later calls ignore their argument, and the no-argument form returns null until the archive
 * exists.
 */
package tornedex.pg529.util;

import tornedex.pg529.Map;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class MapArchiv {
	private static MapArchiv instance = null;
	TreeMap<Time, Map> maps = new TreeMap<>();

	public static MapArchiv getInstance(Map map) {
		assert (map != null);
		if (MapArchiv.instance == null) {
			MapArchiv.instance = new MapArchiv(map);
			return MapArchiv.instance;
		} else
			return instance;
	}

	public static MapArchiv getInstance() {
		if (instance != null)
			return instance;
		return null;
	}

	private MapArchiv(Map map) {
		maps.put(new Time(1901, "SPR"), map.dublicate());
	}

	public void consume(Map map, String year) {
		String season = null;
		// Season numbers 0 to 4 become SPR, SUM, FAL, AUT and WIN. Storing under an existing Time
		// replaces the earlier snapshot.
		switch (map.getSeason()) {
		case 0:
			season = "SPR";
			break;
		case 1:
			season = "SUM";
			break;
		case 2:
			season = "FAL";
			break;
		case 3:
			season = "AUT";
			break;
		case 4:
			season = "WIN";
			break;
		}
		Time t = new Time(Integer.parseInt(year), season);
		maps.put(t, map.dublicate());
		
		StringBuffer buffer = new StringBuffer("kartenÃ¼bersicht: \n");
		List<Time> list = new LinkedList<>();
		for (Time time : maps.keySet()) {
			list.add(time);
		}
		Collections.sort(list);
		for (Time time : list) {
			buffer.append(time + "\n");
		}
	}

	public Map getLatestMap() {
		assert (maps.size() != 0);
		// Returns a fresh duplicate of the snapshot with the greatest Time, so the caller can
		// change it without touching the archive.
		Map map = maps.get(maps.lastKey()).dublicate();
		assert (map != null);

		return map;
	}

	public Integer getLatestYear() {
		return maps.lastKey().getYear();
	}

	public Map getMap(int year, int season) {
		return null;
	}
	public Map getMapBefore(int year, int season) {
		return null;
	}
	public Map getMapAfter(int year, int season) {
		return null;
	}//TODO the rest...
}
