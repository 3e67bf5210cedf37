/*
 * Drives the plugin through a StandInServer by handing it console lines and reading back what they
 * print to System.out. Each test rewrites config.dat with max logins 2, max reattempts 1 and a 1
 * second timeout, then enables a fresh server. With those figures the third counted login is
 * refused, and the reset task falls due 20 ticks after the first counted login.
 */
package net.sourceforge.ixnetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

// Runs in target/server with its config.dat, loading the 0.3 plugin from target/classes.
class LoginLimitTest {
	private final Path config = Path.of("config.dat");
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream console = System.out;
	private StandInServer server;

	@BeforeEach
	void start() throws Exception {
		Files.writeString(config, "max logins: 2\nmax reattempts: 1\ntimeout: 1\nprint reset: true\npermission node: LoginLimit.user\n");
		// Output is redirected before enable so the enable-time log lines land in the buffer too.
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

	private String run(String... lines) {
		out.reset();
		for (String line : lines)
			server.handle(line);
		return out.toString();
	}

	@Test
	void missingConfigIsLoggedAndEnableCompletes() throws Exception {
		// The next test's start writes config.dat again, so deleting it here does not affect other
		// tests.
		Files.delete(config);
		// FileReader throws FileNotFoundException, an IOException that onEnable catches, and the
		// listener is still registered, so the login below joins under the built-in max of 2.
		enable();
		assertTrue(out.toString().contains("[LoginLimit] An error occured while reading the configuration file"));
		assertTrue(run("login a 127.0.0.2").contains("a joined"));
	}

	@Test
	void limitsLoginsLackingTheNodeAndBansRepeatedRefusals() {
		String s = run("login a 127.0.0.2", "login b 127.0.0.3", "login op 127.0.0.5 LoginLimit.user");
		for (int i = 0; i < 3; i++)
			s += run("login c 127.0.0.4");
		assertTrue(s.startsWith("a joined\nb joined\nop joined\nc was refused: Too many server logins"));
		assertTrue(s.endsWith("c was refused: Too many server logins, please wait for 1 seconds before logging in.\n"));
		assertTrue(run("logins").contains("tracked logins: 5"));
		assertTrue(run("login d 127.0.0.4").contains("d was refused: You are banned"));
	}

	@Test
	void windowResetsAfterTimeout() {
		run("login a 127.0.0.2", "login b 127.0.0.2", "login c 127.0.0.2");
		// The reset was scheduled at tick 0 with 20 * 1 = 20 ticks of delay, so after 19 ticks the
		// count is still 3 and the 20th tick runs it.
		for (int i = 1; i < 20; i++)
			server.tick();
		assertTrue(run("logins").contains("tracked logins: 3"));
		server.tick();
		assertTrue(out.toString().contains("[LoginLimit] LoginLimit time reset"));
		assertTrue(run("login c 127.0.0.2").contains("c joined"));
	}

	@Test
	void commandsPrintVersionAndTheConfiguredFigures() {
		assertEquals("LoginLimit version: 0.3\n", run("LoginLimit"));
		assertEquals("Current number of tracked logins: 0\nMaximum number of logins allowed: 2\nMaximum number of reattempts allowed: 1\n"
				+ "Current login reset timeout: 1\nPermission node to bypass: LoginLimit.user\n", run("logins"));
	}
}
