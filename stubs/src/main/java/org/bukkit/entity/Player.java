// Stand-in for the Bukkit API's Player: a name, an address, its permissions and the server's name bans.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;

public class Player {
	private final String name;
	private final InetSocketAddress address;
	private final List<String> permissions;
	private final Set<String> bannedNames;

	public Player(String name, InetSocketAddress address, List<String> permissions, Set<String> bannedNames) {
		this.name = name;
		this.address = address;
		this.permissions = permissions;
		this.bannedNames = bannedNames;
	}

	public boolean hasPermission(String node) {
		return permissions.contains(node);
	}

	public String getName() {
		return name;
	}

	public InetSocketAddress getAddress() {
		return address;
	}

	public void setBanned(boolean banned) {
		if (banned)
			bannedNames.add(name);
	}
}
