package tornedex.pg529;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The game board, built from the server's MDF message and kept up to date from SCO (centre
 * ownership) and NOW (phase, year and units). Provinces, powers (with UNO) and nodes are keyed by
 * name; a node's name is the province plus AMY, FLT or a coast (LONAMY, LONFLT, STPNCS).
 */
public class Map {

	/** Proximity weights by distance, for adjustMapLikeDiplominator. */
	public static final int[] m_spr_prox_weight = {100, 40, 16, 6, 2};
	public static final int[] m_fall_prox_weight = {140, 40, 12, 4, 1};
	public static final int[] m_build_prox_weight = {100, 30, 10, 3, 1};
	public static final int[] m_rem_prox_weight = {60, 40, 20, 10, 5};

	static final List<String> SEASONS = Arrays.asList("SPR", "SUM", "FAL", "AUT", "WIN");

	public final Hashtable<String, Province> listOfProvinces = new Hashtable<String, Province>();
	public final Hashtable<String, Power> listOfPowers = new Hashtable<String, Power>();
	public final Hashtable<String, Node> listOfNodes = new Hashtable<String, Node>();
	/** Each home centre with the power it is a home of. */
	public final Hashtable<Province, Power> homeSupCenter = new Hashtable<Province, Power>();

	private final String[] mdf;
	private int season;
	private int year = 1901;
	private List<Double> blurringFactors = new ArrayList<Double>();
	private final HashMap<Province, Integer> factors = new HashMap<Province, Integer>();
	private final HashMap<Province, Integer> strength = new HashMap<Province, Integer>();
	private final HashMap<Province, Integer> competition = new HashMap<Province, Integer>();

	/**
	 * MDF ( powers ) ( ( ( power centre ... ) ... ) ( province ... ) ) ( ( province ( unit
	 * neighbour ... ) ... ) ... ), where a unit is AMY, FLT or ( FLT coast ) and a neighbour is a
	 * province or ( province coast ).
	 */
	public Map(String[] mdf) {
		this.mdf = mdf;
		List<String[]> parts = groups(mdf, 1);
		Power uno = new Power("UNO");
		listOfPowers.put("UNO", uno);
		for (String name : inner(parts.get(0))) {
			listOfPowers.put(name, new Power(name));
		}
		List<String[]> provinces = groups(parts.get(1), 1);
		for (String[] centres : groups(provinces.get(0), 1)) {
			Power home = getPower(centres[1]);
			for (int i = 2; i < centres.length - 1; i++) {
				Province province = new Province(centres[i], true, uno);
				listOfProvinces.put(centres[i], province);
				if (home != uno) {
					homeSupCenter.put(province, home);
					home.getHomes().add(province);
				}
			}
		}
		for (String name : inner(provinces.get(1))) {
			listOfProvinces.put(name, new Province(name, false, uno));
		}
		for (String[] adjacency : groups(parts.get(2), 1)) {
			String province = adjacency[1];
			for (String[] list : groups(adjacency, 2)) {
				int i = 2;
				Node from;
				if (list[1].equals("(")) {
					from = node(province + list[3]);
					i = 5;
				} else {
					from = node(province + list[1]);
				}
				for (; i < list.length - 1; i++) {
					if (list[i].equals("(")) {
						from.getAdjacentNodes().add(node(list[i + 1] + list[i + 2]));
						i += 3;
					} else {
						from.getAdjacentNodes().add(node(list[i] + (from.isLand() ? "AMY" : "FLT")));
					}
				}
			}
		}
	}

	private Node node(String name) {
		Node node = listOfNodes.get(name);
		if (node == null) {
			Province province = listOfProvinces.get(name.substring(0, 3));
			node = new Node(name, province);
			province.addNode(node);
			listOfNodes.put(name, node);
		}
		return node;
	}

	/**
	 * The bracket groups that start at or after index from, each with its own brackets.
	 */
	static List<String[]> groups(String[] tokens, int from) {
		List<String[]> groups = new LinkedList<String[]>();
		for (int i = from; i < tokens.length; i++) {
			if (tokens[i].equals("(")) {
				int closing = Message.findClosingParenthesis(tokens, i);
				groups.add(Arrays.copyOfRange(tokens, i, closing + 1));
				i = closing;
			}
		}
		return groups;
	}

	private static List<String> inner(String[] group) {
		return Arrays.asList(group).subList(1, group.length - 1);
	}

	/**
	 * SCO ( power centre ... ) ... : every listed centre gets its owner.
	 */
	public void updateSCO(String[] sco) {
		for (Power power : listOfPowers.values()) {
			power.centres.clear();
		}
		for (String[] owned : groups(sco, 1)) {
			Power owner = getPower(owned[1]);
			for (String name : inner(owned).subList(1, owned.length - 2)) {
				Province centre = listOfProvinces.get(name);
				centre.setOwner(owner);
				owner.centres.add(centre);
			}
		}
	}

	/**
	 * NOW ( season year ) ( unit ) ... : the units are placed anew. A unit with MRT was dislodged;
	 * it stays in its power's units but does not hold its province.
	 */
	public void updateNOW(String[] now) {
		List<String[]> parts = groups(now, 1);
		season = SEASONS.indexOf(parts.get(0)[1]);
		year = Integer.parseInt(parts.get(0)[2]);
		for (Node node : listOfNodes.values()) {
			node.occupy(null);
		}
		for (Power power : listOfPowers.values()) {
			power.getUnitList().clear();
		}
		for (String[] unit : parts.subList(1, parts.size())) {
			if (!Arrays.asList(unit).contains("MRT")) {
				Move.createUnit(unit, this);
				continue;
			}
			Power power = getPower(unit[1]);
			Node node = unit[3].equals("(") ? listOfNodes.get(unit[4] + unit[5])
					: listOfProvinces.get(unit[3]).getNodeArray()[unit[2].equals("AMY") ? 0 : 1];
			Unit dislodged = unit[2].equals("AMY") ? new Army(power, node) : new Fleet(power, node);
			dislodged.setMustRetreat();
			power.addUnit(dislodged);
		}
	}

	public Power getPower(String name) {
		return listOfPowers.get(name);
	}

	/**
	 * 0 SPR, 1 SUM, 2 FAL, 3 AUT, 4 WIN.
	 */
	public int getSeason() {
		return season;
	}

	public int getYear() {
		return year;
	}

	/**
	 * A deep copy: the same board with its own powers, flags, owners, units and attraction values.
	 */
	public Map dublicate() {
		Map copy = new Map(mdf);
		copy.season = season;
		copy.year = year;
		for (Power power : listOfPowers.values()) {
			Power other = copy.getPower(power.getName());
			other.setAcceptedPeace(power.acceptedPeace());
			other.setAcceptedAlliance(power.acceptedAlliance());
			other.setWar(power.isInWar());
			for (Province centre : power.centres) {
				Province province = copy.listOfProvinces.get(centre.getName());
				province.setOwner(other);
				other.centres.add(province);
			}
			for (Unit unit : power.getUnitList()) {
				Node node = copy.listOfNodes.get(unit.getLocation().getName());
				Unit twin = unit instanceof Army ? new Army(other, node) : new Fleet(other, node);
				if (unit.mustRetreat()) {
					twin.setMustRetreat();
				} else {
					node.occupy(twin);
				}
				other.addUnit(twin);
			}
		}
		for (Province province : listOfProvinces.values()) {
			copy.listOfProvinces.get(province.getName()).setAttValWithoutPeaceCoefficient(province.getAttVal());
		}
		return copy;
	}

	/**
	 * The provinces within maxSteps of start, in the order a breadth-first search reaches them,
	 * each with its number of steps.
	 */
	private LinkedHashMap<Province, Integer> distancesFrom(Province start, int maxSteps) {
		LinkedHashMap<Province, Integer> steps = new LinkedHashMap<Province, Integer>();
		LinkedList<Province> queue = new LinkedList<Province>();
		steps.put(start, 0);
		queue.add(start);
		while (!queue.isEmpty()) {
			Province province = queue.removeFirst();
			int next = steps.get(province) + 1;
			if (next > maxSteps) {
				continue;
			}
			for (Province neighbour : province.getAdjacentProvinces()) {
				if (!steps.containsKey(neighbour)) {
					steps.put(neighbour, next);
					queue.add(neighbour);
				}
			}
		}
		return steps;
	}

	/**
	 * Steps between two provinces, or null when either is unknown or they are not connected.
	 */
	public Integer getDistance(String from, String to) {
		Province start = listOfProvinces.get(from);
		Province goal = listOfProvinces.get(to);
		if (start == null || goal == null) {
			return null;
		}
		return distancesFrom(start, listOfProvinces.size()).get(goal);
	}

	/**
	 * The name of the power's owned centre nearest to the province, or null if it owns none.
	 */
	public String getNearestServiceCenterOfPowerFromProvinceAsString(String power, String province) {
		for (Province next : distancesFrom(listOfProvinces.get(province), listOfProvinces.size()).keySet()) {
			if (next.isSC() && next.ownedBy().getName().equals(power)) {
				return next.getName();
			}
		}
		return null;
	}

	/**
	 * The factors weight the provinces one, two, three and four steps away.
	 */
	public void setBlurringFactores(Collection<Double> factors) {
		blurringFactors = new ArrayList<Double>(factors);
	}

	/**
	 * Each province's attraction takes in its surroundings, computed from the values before
	 * blurring.
	 */
	public void blurProvinces() {
		HashMap<Province, Integer> before = new HashMap<Province, Integer>();
		for (Province province : listOfProvinces.values()) {
			before.put(province, province.getAttVal());
		}
		for (Province province : listOfProvinces.values()) {
			double value = before.get(province);
			for (java.util.Map.Entry<Province, Integer> near : distancesFrom(province, blurringFactors.size()).entrySet()) {
				if (near.getValue() > 0) {
					value += blurringFactors.get(near.getValue() - 1) * before.get(near.getKey());
				}
			}
			province.setAttValWithoutPeaceCoefficient((int) Math.round(value));
		}
	}

	/**
	 * Attack value of the centres the power does not own (weighted by the owner's size) and
	 * defence value of its own centres (weighted by the foreign units next to them).
	 */
	public void calcFactors(Power power, int attackWeight, int defenceWeight) {
		for (Province province : listOfProvinces.values()) {
			int factor = 0;
			if (province.isSC() && province.ownedBy() != power) {
				factor = attackWeight * Math.max(1, province.ownedBy().countSCs());
			} else if (province.isSC()) {
				for (Province near : province.getAdjacentProvinces()) {
					if (near.isOccupied() && near.getUnit().getController() != power) {
						factor += defenceWeight;
					}
				}
			}
			factors.put(province, factor);
		}
	}

	/**
	 * Strength: the power's units in or next to a province. Competition: the most units any other
	 * power has there.
	 */
	public void initStrCompValues(Power power) {
		for (Province province : listOfProvinces.values()) {
			HashMap<Power, Integer> units = new HashMap<Power, Integer>();
			for (Province near : distancesFrom(province, 1).keySet()) {
				if (near.isOccupied()) {
					units.merge(near.getUnit().getController(), 1, Integer::sum);
				}
			}
			strength.put(province, units.getOrDefault(power, 0));
			units.remove(power);
			competition.put(province, units.values().stream().max(Integer::compare).orElse(0));
		}
	}

	/**
	 * Attraction from the factors spread over the map by the proximity weights, plus strength and
	 * less competition.
	 */
	public void calcDestValue(Power power, int[] proxWeights, int strengthWeight, int competitionWeight) {
		for (Province province : listOfProvinces.values()) {
			long value = (long) strengthWeight * strength.get(province) - (long) competitionWeight * competition.get(province);
			for (java.util.Map.Entry<Province, Integer> near : distancesFrom(province, proxWeights.length - 1).entrySet()) {
				value += (long) proxWeights[near.getValue()] * factors.get(near.getKey());
			}
			province.setAttVal((int) (value / 1000));
		}
	}

	/**
	 * The same for the adjustment phase, without competition.
	 */
	public void calcWinDestVal(Power power, int[] proxWeights, int strengthWeight) {
		calcDestValue(power, proxWeights, strengthWeight, 0);
	}
}
