package tornedex.pg529;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The server's side of a loopback connection for the tests: it starts a bot, answers its join
 * with recorded server messages and collects what the bot sends.
 */
class FakeServer implements AutoCloseable {

	final TheStragotiator bot;
	final Thread game;
	private final String file;
	private final ServerSocket listener;
	private final Socket socket;
	private final DataOutputStream out;
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	/** The messages a server sent to a bot in a real game, recorded one per line. */
	static List<String> recorded(String file) throws IOException {
		try (InputStream in = FakeServer.class.getResourceAsStream(file)) {
			return Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
		}
	}

	static String recorded(String file, String start) throws IOException {
		return recorded(file).stream().filter(line -> line.startsWith(start)).findFirst().orElseThrow();
	}

	/** Sends the recorded messages from the first that starts with from to the next with to. */
	void replay(String from, String to) throws IOException {
		List<String> all = recorded(file);
		int first = all.indexOf(recorded(file, from));
		for (int line = first; line == first || !all.get(line - 1).startsWith(to); line++) {
			if (!all.get(line).startsWith("FRM")) {
				send(all.get(line));
			}
		}
	}

	/** A bot that plays ENG with server_eng.txt. */
	FakeServer() throws IOException {
		this("server_eng.txt");
	}

	FakeServer(String file) throws IOException {
		this.file = file;
		try {
			// each bot runs in a process of its own, with an opponent model and map archive of its own
			for (Class<?> singleton : new Class<?>[] {EnemyFriend.class, tornedex.pg529.util.MapArchiv.class}) {
				java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
				instance.setAccessible(true);
				instance.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		listener = new ServerSocket(0);
		bot = new TheStragotiator("localhost", listener.getLocalPort(), "Test");
		socket = listener.accept();
		out = new DataOutputStream(socket.getOutputStream());
		game = new Thread(() -> {
			try {
				bot.play();
			} catch (IOException e) {
				received.add("closed: " + e);
			}
		});
		game.start();
		Thread reader = new Thread(() -> {
			try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
				while (true) {
					int type = in.readUnsignedByte();
					in.readUnsignedByte();
					byte[] body = new byte[in.readUnsignedShort()];
					in.readFully(body);
					received.add(type == 2 ? String.join(" ", TheStragotiator.decode(body)) : "type " + type + " " + Arrays.toString(body));
				}
			} catch (IOException e) {
				received.add("EOF");
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** Plays the join up to the first movement phase with the recorded messages. */
	FakeServer joined() throws IOException {
		expect("type 0");
		send(1, new byte[0]);
		expect("NME");
		send("YES ( NME ( 'Test' ) ( '1.0' ) )");
		send(recorded(file, "MAP"));
		expect("MDF");
		send(recorded(file, "MDF"));
		expect("YES ( MAP");
		for (String start : new String[] {"HLO", "SCO", "NOW ( SPR 1901", "TME"}) {
			send(recorded(file, start));
		}
		return this;
	}

	void send(String message) throws IOException {
		send(2, TheStragotiator.encode(message.split(" ")));
	}

	synchronized void send(int type, byte[] body) throws IOException {
		out.writeByte(type);
		out.writeByte(0);
		out.writeShort(body.length);
		out.write(body);
		out.flush();
	}

	/** The next message the bot sends that starts so, waiting up to 30 seconds. */
	String expect(String start) {
		return expect(message -> message.startsWith(start), start);
	}

	String expect(Predicate<String> wanted, String what) {
		long end = System.currentTimeMillis() + 30000;
		try {
			for (String message; (message = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
				if (wanted.test(message)) {
					return message;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		throw new AssertionError("the bot sent no " + what);
	}

	@Override
	public void close() throws IOException {
		socket.close();
		listener.close();
	}
}
