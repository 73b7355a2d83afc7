/*
 * Drives a bot through FakeServer over a loopback socket and checks its negotiation. Covered are
 * the answers to peace, alliance, draw, SLO, NOT and XDO proposals and the flags they set on
 * powers, and an accepted XDO order reaching the next SUB. Also covered are the loss of peace and
 * trust after an attack, the opponent model's rating of a finished phase, and offers that arrive
 * after time runs out. Tests change shared Config negotiation parameters, and some put the old
 * value back in a finally block.
 */
package tornedex.pg529;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/** The negotiator as the bot hands it the server's FRM, ORD, NOW and TME messages. */
class NegotiationTest {

	/**
	 * Reads a private field by reflection, to reach the negotiator and its trust inside the bot.
	 */
	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static Power power(FakeServer server, String name) {
		return server.bot.getMap().getPower(name);
	}

	@Test
	void offersAreAnsweredAndSetTheFlags() throws Exception {
		Config.getInstance().getNegoParams().put("draw", "false");
		try (FakeServer server = new FakeServer().joined()) {
			server.expect("SUB");
			server.send("FRM ( GER ) ( ENG ) ( PRP ( PCE ( ENG GER ) ) )");
			server.expect("SND ( SPR 1901 ) ( GER ) ( YES ( PRP ( PCE ( ENG GER ) ) ) )");
			assertTrue(power(server, "GER").acceptedPeace());
			// The same peace proposed by FRA, which is not a party to it, is rejected.
			server.send("FRM ( FRA ) ( ENG ) ( PRP ( PCE ( ENG GER ) ) )");
			server.expect("SND ( SPR 1901 ) ( FRA ) ( REJ ( PRP ( PCE ( ENG GER ) ) ) )");

			server.send("FRM ( GER ) ( ENG ) ( PRP ( ALY ( ENG GER ) VSS ( FRA ) ) )");
			server.expect("SND ( SPR 1901 ) ( GER ) ( YES ( PRP ( ALY ( ENG GER ) VSS ( FRA ) ) ) )");
			assertTrue(power(server, "GER").acceptedAlliance());
			// Accepting an alliance against FRA puts FRA at war.
			assertTrue(power(server, "FRA").isInWar());

			// With draw off the DRW proposal gets no reply at all: the next SND to GER is the HUH
			// for the SLO sent after it.
			server.send("FRM ( GER ) ( ENG ) ( PRP ( DRW ) )");
			server.send("FRM ( GER ) ( ENG ) ( PRP ( SLO ( GER ) ) )");
			assertEquals("SND ( SPR 1901 ) ( GER ) ( HUH ( PRP ( ERR SLO ( GER ) ) ) )", server.expect("SND ( SPR 1901 ) ( GER )"));
			// With draw on, the next DRW proposal is accepted and a DRW also goes to the server.
			Config.getInstance().getNegoParams().put("draw", "true");
			server.send("FRM ( GER ) ( ENG ) ( PRP ( DRW ) )");
			server.expect("SND ( SPR 1901 ) ( GER ) ( YES ( PRP ( DRW ) ) )");
			server.expect("DRW");

			// NOT ( DRW ) is answered HUH, while NOT of the peace is accepted, ending the peace
			// with GER and setting war.
			server.send("FRM ( GER ) ( ENG ) ( PRP ( NOT ( DRW ) ) )");
			server.expect("SND ( SPR 1901 ) ( GER ) ( HUH ( PRP ( ERR NOT ( DRW ) ) ) )");
			server.send("FRM ( GER ) ( ENG ) ( PRP ( NOT ( PCE ( ENG GER ) ) ) )");
			server.expect("SND ( SPR 1901 ) ( GER ) ( YES ( PRP ( NOT ( PCE ( ENG GER ) ) ) ) )");
			assertTrue(power(server, "GER").isInWar());
			assertFalse(power(server, "GER").acceptedPeace());
		}
	}

	@Test
	void anAcceptedXdoOrderGoesIntoTheNextSub() throws Exception {
		// With the good-move threshold at 0 any XDO order passes the rating; the finally block
		// restores 0.8 for other tests.
		Config.getInstance().getNegoParams().put("thresholdGoodMove", "0");
		try (FakeServer server = new FakeServer().joined()) {
			// Replays the recorded spring results through the next TME so the bot plans FAL 1901,
			// where ENG has a fleet in ECH.
			server.replay("ORD ( SPR 1901", "TME");
			server.expect(sub -> sub.startsWith("SUB") && sub.contains("( ENG FLT ECH )"), "SUB for FAL 1901");
			server.send("FRM ( GER ) ( ENG ) ( PRP ( XDO ( ( ENG FLT NTH ) MTO HEL ) ) )");
			server.expect("SND ( FAL 1901 ) ( GER ) ( YES ( PRP ( XDO ( ( ENG FLT NTH ) MTO HEL ) ) ) )");
			server.expect(sub -> sub.startsWith("SUB") && sub.contains("( ( ENG FLT NTH ) MTO HEL )"), "SUB with NTH MTO HEL");
			// An XDO for GER's own unit is answered with BWX instead of YES.
			server.send("FRM ( GER ) ( ENG ) ( PRP ( XDO ( ( GER FLT DEN ) MTO HOL ) ) )");
			server.expect("SND ( FAL 1901 ) ( GER ) ( BWX");
		} finally {
			Config.getInstance().getNegoParams().put("thresholdGoodMove", "0.8");
		}
	}

	@Test
	void anAttackOfAPeacePartnerEndsPeaceAndTrust() throws Exception {
		Config.getInstance().getNegoParams().put("rateMethod", "1");
		try (FakeServer server = new FakeServer().joined()) {
			server.send("FRM ( GER ) ( ENG ) ( PRP ( PCE ( ENG GER ) ) )");
			server.expect("SND ( SPR 1901 ) ( GER ) ( YES");
			// A hand-made NOW puts GER's fleet in NTH, next to LON, while ENG is at peace with
			// GER.
			server.send("NOW ( FAL 1901 ) ( ENG FLT LON ) ( ENG FLT EDI ) ( ENG AMY LVP ) ( GER FLT NTH ) ( GER AMY BER )");
			server.send("TME ( 20 )");
			server.expect(sub -> sub.startsWith("SUB") && sub.contains("( ENG FLT EDI )"), "SUB for FAL 1901");
			Trust trust = (Trust) field(field(server.bot, "negotiator"), "trust");
			assertEquals(0, trust.doITrustHim(3));
			// A successful move of GER's fleet into LON must end the peace: the renewed offer is
			// rejected, GER is at war, and trust at index 3 falls from neutral to mistrust.
			server.send("ORD ( FAL 1901 ) ( ( GER FLT NTH ) MTO LON ) ( SUC )");
			server.send("FRM ( GER ) ( ENG ) ( PRP ( PCE ( ENG GER ) ) )");
			server.expect("SND ( FAL 1901 ) ( GER ) ( REJ ( PRP ( PCE ( ENG GER ) ) ) )");
			assertTrue(power(server, "GER").isInWar());
			assertFalse(power(server, "GER").acceptedPeace());
			assertEquals(-1, trust.doITrustHim(3));
		} finally {
			Config.getInstance().getNegoParams().put("rateMethod", "0");
		}
	}

	@Test
	void theOpponentModelRatesTheOrdersOfAPhaseWhenItEnds() throws Exception {
		try (FakeServer server = new FakeServer().joined()) {
			server.expect("SUB");
			// FakeServer resets the opponent model, so ENG's intelligence is 0 before any ORD;
			// after the spring results it and GER's feeling toward ENG must have moved.
			assertEquals(0.0, EnemyFriend.getInstance().getIntelligence("ENG"));
			server.replay("ORD ( SPR 1901", "TME");
			server.expect(sub -> sub.startsWith("SUB") && sub.contains("( ENG FLT ECH )"), "SUB for FAL 1901");
			assertTrue(EnemyFriend.getInstance().getIntelligence("ENG") != 0.0);
			assertTrue(EnemyFriend.getInstance().powerALovesBLike("GER", "ENG") != 0.0);
		}
	}

	@Test
	void whenTimeRunsOutOffersWaitForTheNextPhase() throws Exception {
		try (FakeServer server = new FakeServer().joined()) {
			server.expect("SUB");
			// After the three-second TME has run out the SLO arrives; replay sends the results
			// through the next NOW, and the HUH must carry FAL 1901, so the offer was answered
			// only in the next phase.
			server.send("TME ( 3 )");
			Thread.sleep(2000);
			server.send("FRM ( GER ) ( ENG ) ( PRP ( SLO ( GER ) ) )");
			Thread.sleep(2000);
			server.replay("ORD ( SPR 1901", "NOW");
			assertEquals("SND ( FAL 1901 ) ( GER ) ( HUH ( PRP ( ERR SLO ( GER ) ) ) )", server.expect("SND"));
		}
	}
}
