/*
 * Drives the bot through retreat and adjustment phases by replaying recorded server messages and
 * checking the orders it submits. The first test has a German army at BEL retreat to HOL when
 * offered it, then disband when its retreat list is empty. The second replays both 1901 movement
 * phases for England, expects a build, then sends a supply-centre table that forces removals.
 */
package tornedex.pg529;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Retreat and adjustment phases through the bot, fed with the messages a real server sent. */
class PhasesTest {

	@Test
	void aDislodgedUnitRetreatsOrDisbands() throws Exception {
		try (FakeServer server = new FakeServer("server_ger.txt").joined()) {
			server.expect("SUB");
			server.replay("ORD ( SPR 1901", "TME");
			assertEquals("MIS", server.expect("MIS"));
			server.send(FakeServer.recorded("server_ger.txt", "MIS"));
			assertEquals("SUB ( ( GER AMY BEL ) RTO HOL )", server.expect("SUB"));

			server.send(FakeServer.recorded("server_ger.txt", "NOW ( SUM 1901"));
			assertEquals("MIS", server.expect("MIS"));
			server.send("MIS ( GER AMY BEL MRT ( ) )");
			// The predicate skips any SUB that still holds an RTO, so only the answer to the empty
			// retreat list is checked.
			assertEquals("SUB ( ( GER AMY BEL ) DSB )", server.expect(sub -> sub.startsWith("SUB") && !sub.contains("RTO"), "DSB"));
		}
	}

	@Test
	void buildsOnFreeHomesAndRemovesWhenShortOfCentres() throws Exception {
		try (FakeServer server = new FakeServer().joined()) {
			server.expect("SUB");
			server.replay("ORD ( SPR 1901", "TME");
			server.replay("ORD ( FAL 1901", "TME");
			assertEquals("SUB ( ( ENG FLT EDI ) BLD )", server.expect(sub -> sub.startsWith("SUB") && sub.contains("BLD"), "BLD"));

			// England is left owning only LON while its units stay on the board, so the winter
			// that follows needs removals instead of builds.
			server.send("SCO ( ENG LON ) ( UNO BEL EDI LVP )");
			server.send(FakeServer.recorded("server_eng.txt", "NOW ( WIN 1901"));
			assertEquals("SUB ( ( ENG AMY LVP ) REM ) ( ( ENG FLT BEL ) REM )", server.expect(sub -> sub.startsWith("SUB") && sub.contains("REM"), "REM"));
		}
	}
}
