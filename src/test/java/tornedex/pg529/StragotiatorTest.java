/*
 * Runs the bot against a loopback server and checks what it sends. The server replays recorded
 * messages, and each test reads the bot's replies through expect. One test covers press and the
 * two 1901 movement phases, and another repeats a phase under other negotiation settings. The rest
 * cover token encoding both ways, an unreadable message answered with HUH, and the game thread
 * ending on OFF or on a closed connection.
 */
package tornedex.pg529;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The bot program on a loopback connection, fed with the messages a real server sent. */
class StragotiatorTest {

	/** The orders of a SUB, one per unit: "( ENG FLT EDI ) MTO NTH". */
	static List<String> orders(String sub) {
		// Each top-level group loses its first and last token, which keeps the unit and its order
		// together as one string.
		List<String> orders = Map.groups(sub.split(" "), 1).stream()
				.map(order -> String.join(" ", Arrays.copyOfRange(order, 1, order.length - 1))).toList();
		// The unit is the text up to the first ')', so this fails, showing the whole SUB, when one
		// unit gets two orders.
		assertEquals(orders.size(), orders.stream().map(order -> order.substring(0, order.indexOf(')'))).distinct().count(), sub);
		return orders;
	}

	@Test
	void joinsAndPlaysTheMovementPhasesOf1901() throws Exception {
		try (FakeServer server = new FakeServer().joined()) {
			assertEquals("SND ( SPR 1901 ) ( GER ) ( PRP ( PCE ( ENG GER ) ) )", server.expect("SND"));
			assertEquals("SND ( SPR 1901 ) ( TUR ) ( PRP ( PCE ( ENG TUR ) ) )", server.expect("SND"));
			List<String> spring = orders(server.expect("SUB"));
			assertEquals(3, spring.size());
			for (String unit : new String[] {"( ENG FLT EDI ) MTO", "( ENG FLT LON ) MTO", "( ENG AMY LVP ) MTO"}) {
				assertTrue(spring.stream().anyMatch(order -> order.startsWith(unit)), unit + " in " + spring);
			}
			server.replay("ORD ( SPR 1901", "TME");
			// Only a SUB naming the fleet at ECH is taken, which marks the fall orders after the
			// spring results are replayed.
			List<String> fall = orders(server.expect(sub -> sub.startsWith("SUB") && sub.contains("( ENG FLT ECH )"), "SUB for FAL 1901"));
			assertEquals(3, fall.size());
			for (String unit : new String[] {"( ENG FLT NTH )", "( ENG FLT ECH )", "( ENG AMY WAL )"}) {
				assertTrue(fall.stream().anyMatch(order -> order.startsWith(unit)), unit + " in " + fall);
			}
		}
	}

	@Test
	void playsWithTheOtherSettings() throws Exception {
		// The map comes from the shared Config instance, so these settings stay in force for every
		// later test unless they are put back.
		java.util.Map<Object, Object> settings = Config.getInstance().getNegoParams();
		settings.putAll(java.util.Map.of("rateMethod", "1", "mapAdjuster", "1", "evolutionarySearch", "false", "blurring", "false"));
		try (FakeServer server = new FakeServer().joined()) {
			server.expect("SUB");
			server.replay("ORD ( SPR 1901", "TME");
			assertEquals(3, orders(server.expect(sub -> sub.startsWith("SUB") && sub.contains("( ENG FLT ECH )"), "SUB for FAL 1901")).size());
		} finally {
			// Puts the settings back whether or not the test passes, so later tests run with "0"
			// and "true".
			settings.putAll(java.util.Map.of("rateMethod", "0", "mapAdjuster", "0", "evolutionarySearch", "true", "blurring", "true"));
		}
	}

	@Test
	void tokensAreEncodedAndDecodedBothWays() {
		String[] message = "HLO ( ENG ) ( 1901 ) ( -1 ) ( 'ab' ) ( ( STP NCS ) MRT )".split(" ");
		byte[] bytes = TheStragotiator.encode(message);
		// Each token is written as four hex digits, two per byte, so the encoding can be compared
		// with a fixed string.
		assertEquals("4804 4000 4101 4001 4000 076D 4001 4000 3FFF 4001 4000 4B61 4B62 4001 4000 4000 574A 4600 4001 4904 4001",
				String.join(" ", java.util.stream.IntStream.range(0, bytes.length / 2)
						.mapToObj(i -> String.format("%02X%02X", bytes[2 * i], bytes[2 * i + 1])).toList()));
		// Decoding the bytes must give back the exact tokens that were encoded, including the
		// number, the negative number and the text token.
		assertArrayEquals(message, TheStragotiator.decode(bytes));
		assertEquals("-8192", TheStragotiator.decode(new byte[] {0x20, 0})[0]);
	}

	@Test
	void aMessageItCannotReadIsReportedAndPlayGoesOn() throws Exception {
		try (FakeServer server = new FakeServer().joined()) {
			server.expect("SUB");
			server.send(2, new byte[] {0x48, 0x0E, 0x7F, 0x7F});
			server.send("NOW ( SPR )");
			server.send("FRM ( GER ) ( ENG ) ( PRP ( SLO ( GER ) ) )");
			// The bot answers press it cannot parse with HUH, puts ERR before the token it
			// rejects, and still replies for SPR 1901.
			assertEquals("SND ( SPR 1901 ) ( GER ) ( HUH ( PRP ( ERR SLO ( GER ) ) ) )", server.expect("SND ( SPR 1901 ) ( GER ) ( HUH"));
			// The game thread must still be running after the unreadable bytes, the NOW without a
			// year and the bad press.
			assertTrue(server.game.isAlive());
		}
	}

	@Test
	void theGameEndsOnOffAndOnAClosedConnection() throws Exception {
		try (FakeServer server = new FakeServer().joined()) {
			server.expect("SUB");
			server.send("OFF");
			// The join waits up to ten seconds, so a bot that never stops fails the check below
			// instead of blocking the run.
			server.game.join(10000);
			assertFalse(server.game.isAlive());
		}
		try (FakeServer server = new FakeServer().joined()) {
			server.expect("SUB");
			server.close();
			server.game.join(10000);
			assertFalse(server.game.isAlive());
		}
	}
}
