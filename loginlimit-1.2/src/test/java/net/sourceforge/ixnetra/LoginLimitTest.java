/*
 * Exercises the plugin through a StandInServer fed console lines, with System.out captured into a
 * buffer. Deleting plugins/LoginLimit/config.dat before each test makes the first enable write the
 * default file (max logins 2, max reattempts 3, timeout 30) and then read it back. The tests cover
 * the one-time default write, the limit and ban path, the 600-tick reset, the two figure commands
 * and banlast by address and by name.
 */
package net.sourceforge.ixnetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

// Runs in target/server, loading the plugin from target/classes by its plugin.yml.
class LoginLimitTest {
	private final File config = new File("plugins/LoginLimit/config.dat");
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream console = System.out;
	private StandInServer server;

	@BeforeEach
	void start() throws Exception {
		// The delete makes createNewFile succeed on the next enable, so the defaults are
		// generated. A missing file just makes delete return false.
		config.delete();
		System.setOut(new PrintStream(out, true));
		enable();
	}

	@AfterEach
	void restore() {
		System.setOut(console);
	}

	private void enable() throws Exception {
		server = new StandInServer();
		server.load(LoginLimit.class.getProtectionDomain().getCodeSource().getLocation());
	}

	// Handles console lines and returns what they printed.
	private String run(String... lines) {
		out.reset();
		for (String line : lines)
			server.handle(line);
		return out.toString();
	}

	@Test
	void enableWritesDefaultsOnceThenReadsTheEditedFile() throws Exception {
		assertTrue(out.toString().contains("Generating config.dat"));
		assertTrue(Files.readString(config.toPath()).contains("max logins: 2\n"));
		Files.writeString(config.toPath(), "# edited\nmax logins: 5\n");
		enable();
		assertTrue(run("logins").contains("Maximum number of logins allowed: 5"));
		// The file is unchanged after the second enable, since the existing file is only read and
		// not rewritten.
		assertEquals("# edited\nmax logins: 5\n", Files.readString(config.toPath()));
	}

	@Test
	void limitsLoginsLackingTheNodeAndBansRepeatedRefusals() {
		String s = run("login a 127.0.0.2", "login b 127.0.0.3", "login op 127.0.0.5 LoginLimit.user");
		// a, b and five logins by c give the seven counted logins checked below. op holds the node
		// and is never counted.
		for (int i = 0; i < 5; i++)
			s += run("login c 127.0.0.4");
		assertTrue(s.startsWith("a joined\nb joined\nop joined\nc was refused: Too many server logins"));
		assertTrue(s.endsWith("c was refused: Too many server logins, please wait for 30 seconds before logging in.\n"));
		assertTrue(run("logins").contains("tracked logins: 7"));
		assertTrue(run("login d 127.0.0.4").contains("d was refused: You are banned"));
	}

	@Test
	void windowResetsAfterTimeout() {
		run("login a 127.0.0.2", "login b 127.0.0.2", "login c 127.0.0.2");
		// The timer started at tick 0 with a delay of 20 * 30 = 600 ticks, so 599 ticks leave the
		// count intact.
		for (int i = 1; i < 600; i++)
			server.tick();
		assertTrue(run("logins").contains("tracked logins: 3"));
		server.tick();
		assertTrue(out.toString().contains("[LoginLimit] LoginLimit time reset"));
		assertTrue(run("login c 127.0.0.2").contains("c joined"));
	}

	@Test
	void commandsPrintVersionAndFigures() {
		assertEquals("LoginLimit version: 1.2\n", run("LoginLimit"));
		assertEquals("Current number of tracked logins: 0\nMaximum number of logins allowed: 2\nMaximum number of reattempts allowed: 3\n"
				+ "Current login reset timeout: 30\nPermission node to bypass: LoginLimit.user\n", run("logins"));
	}

	@Test
	void banlastBansTheLatestAddressOrName() {
		run("login a 127.0.0.2");
		assertEquals("CONSOLE has ip banned a\n", run("banlast ip"));
		// The ban by address from banlast ip refuses any name that logs in from 127.0.0.2.
		assertTrue(run("login b 127.0.0.2").contains("b was refused: You are banned"));
		run("login c 127.0.0.3");
		assertEquals("CONSOLE has banned c\n", run("banlast name"));
		assertTrue(run("login c 127.0.0.4").contains("c was refused: You are banned"));
		// With no argument onCommand returns false, so the server prints the usage from
		// plugin.yml.
		assertEquals("/banlast <ip|name>\n", run("banlast"));
		// Two arguments send the message and then fall through to return false, so the usage line
		// follows it.
		assertTrue(run("banlast ip name").startsWith("Too many arguments\n"));
	}
}
