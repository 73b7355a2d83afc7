/*
 * Builds the bot's game model from the recorded server messages in server_eng.txt and checks it.
 * The MDF gives provinces, coasts, homes and adjacency, and SCO and NOW give owners, phase and
 * units. The tests also cover order parsing and printing in Move, the strategy core's advice with
 * and without a promised order, advice correction, distances and the XDO filter, blurring of
 * attack values, trust bounds and the configuration file. board() rebuilds the map before each
 * test, so a test may change it freely.
 */
package tornedex.pg529;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The game model as the bot builds it from the server's MDF, SCO and NOW. */
class ModelTest {

	/**
	 * Rebuilt by board() before each test from the recorded MDF, SCO and NOW, in the order a
	 * server sends them.
	 */
	private Map map;

	private static String[] tokens(String message) {
		return message.split(" ");
	}

	@BeforeEach
	void board() throws IOException {
		map = new Map(tokens(FakeServer.recorded("server_eng.txt", "MDF")));
		map.updateSCO(tokens(FakeServer.recorded("server_eng.txt", "SCO")));
		map.updateNOW(tokens(FakeServer.recorded("server_eng.txt", "NOW ( SPR 1901")));
	}

	/**
	 * Sorted string forms of the items, so set comparisons depend neither on iteration order nor
	 * on element types.
	 */
	private Set<String> names(Iterable<?> items) {
		Set<String> names = new TreeSet<String>();
		items.forEach(item -> names.add(item.toString()));
		return names;
	}

	@Test
	void mdfBuildsProvincesCoastsHomesAndAdjacency() throws IOException {
		Map fresh = new Map(tokens(FakeServer.recorded("server_eng.txt", "MDF")));
		// The 75 provinces and eight powers include UNO, the owner the model gives to centres and
		// seas nobody holds, as NTH and BEL show below.
		assertEquals(75, fresh.listOfProvinces.size());
		assertEquals(Set.of("AUS", "ENG", "FRA", "GER", "ITA", "RUS", "TUR", "UNO"), fresh.listOfPowers.keySet());
		assertEquals(Set.of("EDI", "LON", "LVP"), names(fresh.getPower("ENG").getHomes()));
		assertSame(fresh.getPower("ENG"), fresh.homeSupCenter.get(fresh.listOfProvinces.get("LON")));
		assertFalse(fresh.homeSupCenter.containsKey(fresh.listOfProvinces.get("BEL")));
		// STP has an army node and two coast nodes but no plain fleet node, so the second slot
		// stays null.
		assertEquals("[STPAMY, null, STPNCS, STPSCS]", Arrays.toString(fresh.listOfProvinces.get("STP").getNodeArray()));
		// An army in LON reaches only land neighbours and a fleet only sea or coastal ones; the
		// coast node BULECS has its own list.
		assertEquals(Set.of("WALAMY", "YORAMY"), names(fresh.listOfNodes.get("LONAMY").getAdjacentNodes()));
		assertEquals(Set.of("ECHFLT", "NTHFLT", "WALFLT", "YORFLT"), names(fresh.listOfNodes.get("LONFLT").getAdjacentNodes()));
		assertEquals(Set.of("BLAFLT", "CONFLT", "RUMFLT"), names(fresh.listOfNodes.get("BULECS").getAdjacentNodes()));
		// FIN's adjacency is the union over all of its nodes, which reaches STP's south coast but
		// not its north coast.
		assertEquals(Set.of("STPSCS", "NWYAMY", "SWEAMY", "STPAMY", "GOBFLT", "SWEFLT"),
				names(fresh.listOfProvinces.get("FIN").getNodeList().stream().flatMap(n -> n.getAdjacentNodes().stream()).toList()));
		assertTrue(fresh.listOfNodes.get("LONFLT").isCoast());
		assertFalse(fresh.listOfNodes.get("NTHFLT").isCoast());
		assertTrue(fresh.listOfNodes.get("LONAMY").isLand());
		assertTrue(fresh.listOfProvinces.get("BEL").isSC());
		assertSame(fresh.getPower("UNO"), fresh.listOfProvinces.get("NTH").ownedBy());
	}

	@Test
	void scoAndNowUpdateOwnersPhaseAndUnits() {
		// The recorded SCO gives ENG three centres and RUS four; season 0 and year 1901 come from
		// the recorded NOW.
		assertEquals(3, map.getPower("ENG").countSCs());
		assertEquals(4, map.getPower("RUS").countSCs());
		assertSame(map.getPower("UNO"), map.listOfProvinces.get("BEL").ownedBy());
		assertSame(map.getPower("ENG"), map.listOfProvinces.get("LON").ownedBy());
		assertEquals(0, map.getSeason());
		assertEquals(1901, map.getYear());
		assertEquals("LONFLT", map.listOfProvinces.get("LON").getUnit().getLocation().getName());
		// RUS's second fleet is on STP's south coast; ENG's fleet array has a third slot that is
		// null, while getFleetSize counts only the two fleets.
		assertEquals("STPSCS", map.getPower("RUS").getFleets()[1].getLocation().getName());
		assertEquals(2, map.getPower("ENG").getFleetSize());
		assertNull(map.getPower("ENG").getFleets()[2]);

		// The NOW replaces every unit on the map, so GER, missing from it, ends with none; MRT (
		// EDI ) marks ENG's army in YOR to retreat, EDI stays empty, and YOR reports FRA's army as
		// its unit.
		map.updateSCO(tokens("SCO ( ENG EDI LON LVP BEL ) ( UNO BUL DEN GRE HOL NWY POR RUM SER SPA SWE TUN )"));
		map.updateNOW(tokens("NOW ( SUM 1902 ) ( ENG AMY YOR MRT ( EDI ) ) ( ENG FLT LON ) ( FRA AMY YOR )"));
		assertEquals(4, map.getPower("ENG").countSCs());
		assertEquals(1, map.getSeason());
		assertEquals(1902, map.getYear());
		assertEquals(2, map.getPower("ENG").getUnits().length);
		assertTrue(map.getPower("ENG").getUnits()[0].mustRetreat());
		assertSame(map.getPower("FRA"), map.listOfProvinces.get("YOR").getUnit().getController());
		assertNull(map.listOfProvinces.get("EDI").getUnit());
		assertEquals(0, map.getPower("GER").getUnits().length);
	}

	@Test
	void eachOrderKindIsReadAndWrittenBack() {
		// This NOW gives every order below its unit; YOR holds both ENG's dislodged army, ordered
		// to retreat and disband, and FRA's army, which is convoyed.
		map.updateNOW(tokens("NOW ( SUM 1901 ) ( ENG FLT LON ) ( ENG FLT NTH ) ( ENG AMY WAL ) ( ENG AMY LVP ) "
				+ "( ENG AMY YOR MRT ( EDI ) ) ( FRA AMY YOR ) ( FRA FLT GAS ) ( RUS FLT ( STP SCS ) )"));
		// Each row holds an order and the type code getType must return for it; parsing and
		// toTornedexOrder must give back the same tokens.
		String[][] orders = {
			{"( ENG FLT LON ) HLD", "6"},
			{"( ENG FLT NTH ) MTO EDI", "1"},
			{"( RUS FLT ( STP SCS ) ) MTO GOB", "1"},
			{"( FRA FLT GAS ) MTO ( SPA NCS )", "1"},
			{"( ENG AMY WAL ) SUP ( ENG FLT LON )", "7"},
			{"( ENG AMY WAL ) SUP ( ENG AMY LVP ) MTO YOR", "8"},
			{"( ENG FLT NTH ) CVY ( FRA AMY YOR ) CTO NWY", "4"},
			{"( FRA AMY YOR ) CTO NWY VIA ( NTH )", "9"},
			{"( ENG AMY YOR ) RTO EDI", "3"},
			{"( ENG AMY YOR ) DSB", "11"},
			{"( ENG FLT LON ) REM", "13"},
			{"ENG WVE", "14"},
			{"( ENG FLT EDI ) BLD", "12"},
		};
		for (String[] order : orders) {
			Move move = new Move(tokens(order[0]), map, 1.0);
			assertEquals(Integer.parseInt(order[1]), move.getType(), order[0]);
			assertEquals(order[0], String.join(" ", move.toTornedexOrder()));
		}
		// Parsing an RTO order leaves its unit flagged to retreat, and a target with a coast
		// resolves to the coast node, SPA NCS to SPANCS.
		assertTrue(new Move(tokens("( ENG AMY YOR ) RTO EDI"), map, 1.0).getUnit().mustRetreat());
		assertEquals("SPANCS", new Move(tokens("( FRA FLT GAS ) MTO ( SPA NCS )"), map, 1.0).getTargetNode().getName());
		// EDI was empty in this NOW, yet after the loop it holds the fleet named by the BLD order.
		assertEquals("EDIFLT", map.listOfProvinces.get("EDI").getUnit().getLocation().getName());
	}

	@Test
	void theOpeningBookSupportsTheMoveIntoBurgundy() throws Exception {
		// The advice can differ between runs, so up to 40 runs are tried; the first support found
		// must be MAR supporting PAR into BUR, and finding none in any run fails.
		for (int run = 0; run < 40; run++) {
			java.util.concurrent.PriorityBlockingQueue<MovePackage> advice = new java.util.concurrent.PriorityBlockingQueue<MovePackage>();
			Power[] none = {};
			// The callback interrupts the thread that calls it; join waits until the core has
			// ended.
			StrategyCore core = new StrategyCore(() -> Thread.currentThread().interrupt(), advice,
					new Power[] {map.getPower("FRA")}, none, none, none, map, 1901, 0, null);
			core.start();
			core.join();
			for (MovePackage orders : advice) {
				for (Move move : orders.getMoves()) {
					if (move.toTornedexOrder().contains("SUP")) {
						assertEquals("( FRA AMY MAR ) SUP ( FRA AMY PAR ) MTO BUR", String.join(" ", move.toTornedexOrder()));
						return;
					}
				}
			}
		}
		throw new AssertionError("no opening with MAR supporting PAR");
	}

	@Test
	void eachUnitHasOneOrderAndAPromisedOrderIsItsOnlyOrder() throws Exception {
		// GER holds BER and KIE, with armies in BOH and BER, FRA holds MUN, and FRA is set at war
		// before the map is adjusted for GER.
		map.updateSCO(tokens("SCO ( FRA BRE MAR MUN PAR ) ( GER BER KIE )"));
		map.updateNOW(tokens("NOW ( SPR 1902 ) ( GER AMY BOH ) ( GER AMY BER ) ( FRA AMY MUN )"));
		map.getPower("FRA").setWar();
		MapAdjuster.adjustMapTake1(map, map.getPower("GER"));
		// The semaphore is released each time the core reports advice, so each acquire waits for
		// the next report.
		java.util.concurrent.PriorityBlockingQueue<MovePackage> advice = new java.util.concurrent.PriorityBlockingQueue<MovePackage>(100, new MovePackComp());
		java.util.concurrent.Semaphore given = new java.util.concurrent.Semaphore(0);
		Power[] none = {};
		StrategyCore core = new StrategyCore(given::release, advice, new Power[] {map.getPower("GER")}, none, none,
				new Power[] {map.getPower("FRA")}, map, 1902, 0, null);
		core.start();
		given.acquire();
		// the greedy plan: BOH attacks MUN and BER, next in line, supports it
		for (MovePackage orders : advice) {
			// Distinct units must equal the number of moves, so no unit gets two orders in one
			// package.
			assertEquals(orders.getMoves().size(), orders.getMoves().stream().map(Move::getUnit).distinct().count(),
					String.join(" ", orders.getSUBmessage(map.getPower("GER"))));
		}
		// an XDO accepted while the search runs: its results carry the promised order as BER's only order,
		// and a move of BOH into the promised province becomes a support of the promise
		MovePackage promised = new MovePackage();
		promised.addOneMove(new Move(tokens("( GER AMY BER ) MTO MUN"), map, 1.0));
		// The promise is handed to the running core, and the test waits for one more report before
		// stopping it.
		core.setEssentialMoves(promised);
		given.acquire();
		core.stopComputation();
		assertFalse(advice.isEmpty());
		for (MovePackage orders : advice) {
			String sub = String.join(" ", orders.getSUBmessage(map.getPower("GER")));
			assertEquals(orders.getMoves().size(), orders.getMoves().stream().map(Move::getUnit).distinct().count(), sub);
			assertTrue(sub.contains("( ( GER AMY BER ) MTO MUN )"), sub);
			assertFalse(sub.contains("( ( GER AMY BOH ) MTO MUN )"), sub);
		}
		// At least one package must turn BOH's attack on MUN into support for BER's promised move.
		assertTrue(advice.stream().anyMatch(orders -> String.join(" ", orders.getSUBmessage(map.getPower("GER")))
				.contains("( ( GER AMY BOH ) SUP ( GER AMY BER ) MTO MUN )")));
	}

	@Test
	void correctingAnAdviceTurnsAMoveOntoAnOwnHolderIntoItsSupport() {
		// the asked move replaces KIE's hold; MUN moves onto BER, whose hold is the first move by province
		Move asked = new Move(tokens("( GER FLT KIE ) MTO HOL"), map, 1.0);
		MovePackage advice = new MovePackage();
		advice.addOneMove(new Move(tokens("( GER AMY BER ) HLD"), map, 1.0));
		advice.addOneMove(new Move(tokens("( GER AMY MUN ) MTO BER"), map, 1.0));
		advice.addOneMove(asked);
		advice.correctMoves(asked, new Move(tokens("( GER FLT KIE ) HLD"), map, 1.0));
		String sub = String.join(" ", advice.getSUBmessage(map.getPower("GER")));
		assertTrue(sub.contains("( ( GER AMY MUN ) SUP ( GER AMY BER ) )"), sub);
		// KIE's fleet has no order here, so BER's move onto it supports no other unit
		asked = new Move(tokens("( GER AMY MUN ) HLD"), map, 1.0);
		advice = new MovePackage();
		advice.addOneMove(new Move(tokens("( GER AMY BER ) MTO KIE"), map, 1.0));
		advice.addOneMove(asked);
		advice.correctMoves(asked, new Move(tokens("( GER AMY MUN ) MTO RUH"), map, 1.0));
		sub = String.join(" ", advice.getSUBmessage(map.getPower("GER")));
		assertTrue(sub.contains("( ( GER AMY BER ) MTO KIE )"), sub);
	}

	@Test
	void distancesAndNearestCentre() {
		// Distances count province steps: LON to PAR takes three, and an unknown province gives
		// null.
		assertEquals(0, map.getDistance("LON", "LON"));
		assertEquals(1, map.getDistance("LON", "WAL"));
		assertEquals(3, map.getDistance("LON", "PAR"));
		assertNull(map.getDistance("LON", "XXX"));
		// FRA's nearest centre to LON is BRE, ENG's own LON is its own nearest, and an unknown
		// power gives null.
		assertEquals("BRE", map.getNearestServiceCenterOfPowerFromProvinceAsString("FRA", "LON"));
		assertEquals("LON", map.getNearestServiceCenterOfPowerFromProvinceAsString("ENG", "LON"));
		assertNull(map.getNearestServiceCenterOfPowerFromProvinceAsString("XXX", "LON"));
		// ECH lies within XDOfilter's two-step limit of an ENG unit, while BLA lies farther than
		// two steps from all of them.
		assertTrue(XDOfilter.distance(new Move(tokens("( FRA FLT BRE ) MTO ECH"), map, 1.0), map.getPower("ENG"), map));
		assertFalse(XDOfilter.distance(new Move(tokens("( TUR FLT ANK ) MTO BLA"), map, 1.0), map.getPower("ENG"), map));
	}

	@Test
	void blurringSpreadsTheValuesBeforeBlurring() {
		// Every value starts at zero, so the expected numbers come only from LON's 100 and WAL's
		// 50.
		for (Province province : map.listOfProvinces.values()) {
			province.setAttVal(0);
		}
		map.listOfProvinces.get("LON").setAttVal(100);
		map.listOfProvinces.get("WAL").setAttVal(50);
		ConcurrentLinkedQueue<Double> factors = new ConcurrentLinkedQueue<Double>(Arrays.asList(0.1, 0.02, 0.01, 0.004));
		map.setBlurringFactores(factors);
		// Each province gains the factor for its distance times each seeded value: LON 100 +
		// 0.1*50 = 105, WAL 50 + 0.1*100 = 60, YOR one step from both 0.1*150 = 15, EDI two steps
		// from both 0.02*150 = 3, and the distant MOS stays 0.
		map.blurProvinces();
		assertEquals(105, map.listOfProvinces.get("LON").getAttVal());
		assertEquals(60, map.listOfProvinces.get("WAL").getAttVal());
		assertEquals(15, map.listOfProvinces.get("YOR").getAttVal());
		assertEquals(3, map.listOfProvinces.get("EDI").getAttVal());
		assertEquals(0, map.listOfProvinces.get("MOS").getAttVal());
		map.listOfProvinces.get("LON").resetAttVal();
		assertEquals(10, map.listOfProvinces.get("LON").getAttVal());
	}

	@Test
	void trustMovesWithinItsBoundsBetweenTheSets() {
		// A new trust is neutral, six raises reach full trust, and further raises stop at the
		// upper bound of 30; three decreases from 30 bring it down to plain trust.
		FuzzyTrust trust = new FuzzyTrust();
		assertEquals(0, trust.doITrustHim(1));
		for (int i = 0; i < 6; i++) {
			trust.increaseTrust(1);
		}
		assertEquals(2, trust.doITrustHim(1));
		for (int i = 0; i < 20; i++) {
			trust.increaseTrust(1);
		}
		assertEquals(30, trust.values[1]);
		trust.decreaseTrust(1);
		trust.decreaseTrust(1);
		trust.decreaseTrust(1);
		assertEquals(1, trust.doITrustHim(1));
		trust.setToMistrust(1);
		assertEquals(-1, trust.doITrustHim(1));
		// A decrease after setToMistrust stays at the lower bound, which reads 0 here; power 7,
		// beyond the seven stored values, must still be reported neutral.
		trust.decreaseTrust(1);
		assertEquals(0, trust.values[1]);
		assertEquals(0, trust.doITrustHim(7));
	}

	@Test
	void configIsReadFromItsFile() {
		// Config is a single shared instance read from its file, and these are the values that
		// file holds; NegotiationTest changes negotiation parameters on the same instance.
		Config config = Config.getInstance();
		assertEquals(0, config.getRateMethod());
		assertEquals(0, config.getMapAdjuster());
		assertTrue(config.isEAEnabled());
		assertTrue(config.blurring());
		assertFalse(config.draw());
		assertEquals(1.5f, config.aggressivness());
		assertEquals("FuzzyTrust", config.getNegoParams().get("trust"));
		assertTrue(Double.parseDouble((String) config.getNegoParams().get("thresholdFriend")) < 0);
		assertEquals("30", config.getTrustParams().get("upperBound"));
	}
}
