package tornedex.pg529;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import tornedex.pg529.util.MapArchiv;

/**
 * The bot's program. It joins a game on a DAIDE server, keeps the map up to date and hands the
 * server's messages to the negotiator, which plays the power: NME, then MAP, MDF and YES ( MAP
 * ), HLO, and then SCO and NOW for each phase until the game ends.
 *
 * Messages are arrays of tokens: an integer is its decimal text ("1901") and text is one element
 * in single quotes ("'standard'").
 */
public class TheStragotiator {

	/** The standard DAIDE tokens with their 16-bit codes. */
	private static final String TOKENS = """
			( 4000 ) 4001 AUS 4100 ENG 4101 FRA 4102 GER 4103 ITA 4104 RUS 4105 TUR 4106 AMY 4200 FLT 4201
			CTO 4320 CVY 4321 HLD 4322 MTO 4323 SUP 4324 VIA 4325 DSB 4340 RTO 4341 BLD 4380 REM 4381 WVE
			4382 MBV 4400 BPR 4401 CST 4402 ESC 4403 FAR 4404 HSC 4405 NAS 4406 NMB 4407 NMR 4408 NRN 4409
			NRS 440A NSA 440B NSC 440C NSF 440D NSP 440E NSU 4410 NVR 4411 NYU 4412 YSC 4413 SUC 4500 BNC
			4501 CUT 4502 DSR 4503 FLD 4504 NSO 4505 RET 4506 NCS 4600 NEC 4602 ECS 4604 SEC 4606 SCS 4608
			SWC 460A WCS 460C NWC 460E SPR 4700 SUM 4701 FAL 4702 AUT 4703 WIN 4704 CCD 4800 DRW 4801 FRM
			4802 GOF 4803 HLO 4804 HST 4805 HUH 4806 IAM 4807 LOD 4808 MAP 4809 MDF 480A MIS 480B NME 480C
			NOT 480D NOW 480E OBS 480F OFF 4810 ORD 4811 OUT 4812 PRN 4813 REJ 4814 SCO 4815 SLO 4816 SND
			4817 SUB 4818 SVE 4819 THX 481A TME 481B YES 481C ADM 481D SMR 481E AOA 4900 BTL 4901 ERR 4902
			LVL 4903 MRT 4904 MTL 4905 NPB 4906 NPR 4907 PDA 4908 PTL 4909 RTL 490A UNO 490B DSD 490D ALY
			4A00 AND 4A01 BWX 4A02 DMZ 4A03 ELS 4A04 EXP 4A05 FCT 4A06 FOR 4A07 FWD 4A08 HOW 4A09 IDK 4A0A
			IFF 4A0B INS 4A0C OCC 4A0E ORR 4A0F PCE 4A10 POB 4A11 PRP 4A13 QRY 4A14 SCD 4A15 SRY 4A16 SUG
			4A17 THK 4A18 THN 4A19 TRY 4A1A VSS 4A1C WHT 4A1D WHY 4A1E XDO 4A1F XOY 4A20 YDO 4A21 CHO 4A22
			BCC 4A23 UNT 4A24 NAR 4A25 CCL 4A26 BOH 5000 BUR 5001 GAL 5002 RUH 5003 SIL 5004 TYR 5005 UKR
			5006 BUD 5107 MOS 5108 MUN 5109 PAR 510A SER 510B VIE 510C WAR 510D ADR 520E AEG 520F BAL 5210
			BAR 5211 BLA 5212 EAS 5213 ECH 5214 GOB 5215 GOL 5216 HEL 5217 ION 5218 IRI 5219 MAO 521A NAO
			521B NTH 521C NWG 521D SKA 521E TYS 521F WES 5220 ALB 5421 APU 5422 ARM 5423 CLY 5424 FIN 5425
			GAS 5426 LVN 5427 NAF 5428 PIC 5429 PIE 542A PRU 542B SYR 542C TUS 542D WAL 542E YOR 542F ANK
			5530 BEL 5531 BER 5532 BRE 5533 CON 5534 DEN 5535 EDI 5536 GRE 5537 HOL 5538 KIE 5539 LON 553A
			LVP 553B MAR 553C NAP 553D NWY 553E POR 553F ROM 5540 RUM 5541 SEV 5542 SMY 5543 SWE 5544 TRI
			5545 TUN 5546 VEN 5547 BUL 5748 SPA 5749 STP 574A
			""";
	private static final HashMap<String, Integer> CODES = new HashMap<String, Integer>();
	private static final HashMap<Integer, String> NAMES = new HashMap<Integer, String>();
	private static final int TEXT = 0x4B;

	static {
		String[] table = TOKENS.trim().split("\\s+");
		for (int i = 0; i < table.length; i += 2) {
			CODES.put(table[i], Integer.parseInt(table[i + 1], 16));
			NAMES.put(Integer.parseInt(table[i + 1], 16), table[i]);
		}
	}

	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;
	private final String name;
	private final ConcurrentLinkedQueue<String[]> incoming = new ConcurrentLinkedQueue<String[]>();
	private final Timer timer = new Timer(true);
	private TimerTask deadline;
	private String[] mapName;
	private Map map;
	private Power myPower;
	private boolean pda;
	private NegotiatorPG529 negotiator;
	private boolean playing;
	private boolean awaitingRetreats;
	private String[] lastSUB;

	public TheStragotiator(String host, int port, String name) throws IOException {
		this.name = name;
		socket = new Socket(host, port);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
	}

	/**
	 * Arguments: host, port and client name; by default this machine's DAIDE port 16713.
	 */
	public static void main(String[] args) throws IOException {
		String host = args.length > 0 ? args[0] : "localhost";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 16713;
		new TheStragotiator(host, port, args.length > 2 ? args[2] : "Stragotiator").play();
		System.exit(0);
	}

	/**
	 * Joins the game and plays until the game ends or the connection closes.
	 */
	public void play() throws IOException {
		send(0, new byte[] {0, 1, (byte) 0xDA, 0x10});
		sendMessage(new String[] {"NME", "(", "'" + name + "'", ")", "(", "'1.0'", ")"});
		try {
			while (true) {
				int type = in.readUnsignedByte();
				in.readUnsignedByte();
				byte[] body = new byte[in.readUnsignedShort()];
				in.readFully(body);
				if (type == 3 || type == 4) {
					System.out.println("Connection ended by the server (message type " + type + ")");
					return;
				}
				if (type == 2) {
					String[] message = null;
					try {
						message = decode(body);
						log("<<", message);
						if (!handle(message)) {
							System.out.println("Game over: " + message[0]);
							return;
						}
					} catch (Exception e) {
						System.err.println("Cannot read " + (message == null ? "a message" : String.join(" ", message)) + ": " + e);
					}
				}
			}
		} catch (IOException e) {
			System.out.println("Connection closed: " + e);
		} finally {
			socket.close();
		}
	}

	/**
	 * Returns false when the message ends the game.
	 */
	private boolean handle(String[] message) throws MessageTypeException {
		switch (message[0]) {
			case "MAP":
				mapName = message;
				sendMessage(new String[] {"MDF"});
				break;
			case "MDF":
				map = new Map(message);
				EnemyFriend.getInstance().setMap(map);
				MapArchiv.getInstance(map);
				String[] yes = Proposal.concat(new String[] {"YES", "("}, mapName);
				sendMessage(Proposal.concat(yes, new String[] {")"}));
				break;
			case "HLO":
				myPower = map.getPower(message[2]);
				pda = Arrays.asList(message).contains("PDA");
				negotiator = new NegotiatorPG529(incoming, this, new OpponentModelling());
				negotiator.alliedWithHimself();
				break;
			case "SCO":
				map.updateSCO(message);
				break;
			case "NOW":
				newPhase(message);
				break;
			case "MIS":
				missingOrders(message);
				break;
			case "ORD":
				negotiator.handleORD(new OrdMessage(message, this));
				EnemyFriend.getInstance().consume(message);
				break;
			case "FRM":
				incoming.add(message);
				negotiator.newWork();
				break;
			case "TME":
				deadlineIn(Integer.parseInt(message[2]));
				break;
			case "OFF":
			case "SLO":
			case "DRW":
			case "SMR":
				return false;
			default:
				break;
		}
		return true;
	}

	/**
	 * The opponent model rates the last phase before its map is filed. A movement or adjustment
	 * phase starts a round at once; a retreat phase with a unit of ours to retreat asks for the
	 * retreat options first.
	 */
	private void newPhase(String[] now) {
		EnemyFriend.getInstance().consume(now);
		map.updateNOW(now);
		MapArchiv.getInstance().consume(map, now[3]);
		lastSUB = null;
		awaitingRetreats = false;
		playing = map.getSeason() != 1 && map.getSeason() != 3;
		for (Unit unit : myPower.getUnits()) {
			if (!playing && unit.mustRetreat()) {
				playing = awaitingRetreats = true;
				sendMessage(new String[] {"MIS"});
			}
		}
		if (playing && !awaitingRetreats) {
			startRound();
		}
	}

	private void startRound() {
		negotiator.newRoundStarted();
		negotiator.newWork();
	}

	/**
	 * In a retreat phase the retreat options go to the negotiator before its round starts. In a
	 * movement phase each unit still without an order holds, beside the orders already sent.
	 */
	private void missingOrders(String[] message) throws MessageTypeException {
		if (awaitingRetreats) {
			awaitingRetreats = false;
			MisRetreatMessage mis = new MisRetreatMessage(message);
			MovePackage retreats = new MovePackage();
			while (mis.hasNextRetreatOrder()) {
				retreats.addOneMove(new Move(mis.getNextRetreatOrder(), map, 1.0));
			}
			negotiator.setPossibleRetreatMoves(retreats);
			startRound();
		} else if ((map.getSeason() == 0 || map.getSeason() == 2) && lastSUB != null) {
			MisMoveMessage mis = new MisMoveMessage(message);
			if (!mis.hasNextUnit()) {
				return;
			}
			List<String> sub = new LinkedList<String>(Arrays.asList(lastSUB));
			while (mis.hasNextUnit()) {
				sub.addAll(Arrays.asList("(", "("));
				sub.addAll(Arrays.asList(mis.getNextUnit()));
				sub.addAll(Arrays.asList(")", "HLD", ")"));
			}
			sendMessage(sub.toArray(new String[0]));
		}
	}

	/**
	 * The negotiator is told that time runs out a little before the deadline of a phase we play.
	 */
	private void deadlineIn(int seconds) {
		if (deadline != null) {
			deadline.cancel();
		}
		if (!playing) {
			return;
		}
		deadline = new TimerTask() {
			public void run() {
				negotiator.noMoreTimeLeft();
			}
		};
		timer.schedule(deadline, 1000L * (seconds - Math.max(2, seconds / 10)));
	}

	/**
	 * Sends a diplomacy message; safe to call from any thread. SND goes out with the current turn,
	 * "SND ( turn ) ( power ... ) ( press )", since the server takes a one-power list for a turn.
	 */
	public synchronized void sendMessage(String[] message) {
		if (message[0].equals("SND")) {
			String[] turn = {"SND", "(", Map.SEASONS.get(getTurn()), Integer.toString(getYear()), ")"};
			message = Proposal.concat(turn, Arrays.copyOfRange(message, 1, message.length));
		}
		try {
			send(2, encode(message));
			log(">>", message);
			if (message[0].equals("SUB")) {
				lastSUB = message;
			}
		} catch (IOException | RuntimeException e) {
			System.err.println("Cannot send " + String.join(" ", message) + ": " + e);
		}
	}

	private synchronized void send(int type, byte[] body) throws IOException {
		out.writeByte(type);
		out.writeByte(0);
		out.writeShort(body.length);
		out.write(body);
		out.flush();
	}

	private static void log(String direction, String[] message) {
		String text = String.join(" ", message);
		System.out.println(direction + " " + (text.length() > 300 ? text.substring(0, 300) + " ..." : text));
	}

	static byte[] encode(String[] message) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (String token : message) {
			int code;
			if (token.length() > 1 && token.startsWith("'")) {
				for (char c : token.substring(1, token.length() - 1).toCharArray()) {
					bytes.write(TEXT);
					bytes.write(c);
				}
				continue;
			} else if (CODES.containsKey(token)) {
				code = CODES.get(token);
			} else {
				code = Integer.parseInt(token) & 0x3FFF;
			}
			bytes.write(code >> 8);
			bytes.write(code);
		}
		return bytes.toByteArray();
	}

	static String[] decode(byte[] body) {
		List<String> tokens = new ArrayList<String>();
		for (int i = 0; i + 1 < body.length; i += 2) {
			int code = (body[i] & 0xFF) << 8 | body[i + 1] & 0xFF;
			String last = tokens.isEmpty() ? "" : tokens.get(tokens.size() - 1);
			if (code >> 8 == TEXT && last.startsWith("'")) {
				tokens.set(tokens.size() - 1, last.substring(0, last.length() - 1) + (char) (code & 0xFF) + "'");
			} else if (code >> 8 == TEXT) {
				tokens.add("'" + (char) (code & 0xFF) + "'");
			} else if (code < 0x4000) {
				tokens.add(Integer.toString(code >= 0x2000 ? code - 0x4000 : code));
			} else if (NAMES.containsKey(code)) {
				tokens.add(NAMES.get(code));
			} else {
				throw new IllegalArgumentException("unknown token " + Integer.toHexString(code));
			}
		}
		return tokens.toArray(new String[0]);
	}

	public Map getMap() {
		return map;
	}

	public Power getMyPower() {
		return myPower;
	}

	/**
	 * 0 SPR, 1 SUM, 2 FAL, 3 AUT, 4 WIN.
	 */
	public int getTurn() {
		return map.getSeason();
	}

	public int getYear() {
		return map.getYear();
	}

	/**
	 * True when the game allows partial draws.
	 */
	public boolean PDAflag() {
		return pda;
	}
}
