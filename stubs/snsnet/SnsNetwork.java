package snsnet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A stand-in for the four sign-in networks the app uses (Sina Weibo, Tencent Weibo, Renren, QQ),
 * kept in memory: accounts and their friends, the access tokens granted when a user approves the
 * app (SnsApproval, SnsAuthorizeActivity), and the shares posted with a token. The stand-in game
 * server checks tokens and reads friends lists here, as a real server asks the network.
 */
public class SnsNetwork {

	public static final String SINA = "sina";
	public static final String TENCENT = "tencent";
	public static final String RENREN = "renren";
	public static final String QQ = "qq";

	/** A post recorded by share: network, poster's id, text and the picture's size in bytes (0 for none). */
	public static class Share {
		public final String network;
		public final String uid;
		public final String text;
		public final int pictureBytes;

		Share(String network, String uid, String text, int pictureBytes) {
			this.network = network;
			this.uid = uid;
			this.text = text;
			this.pictureBytes = pictureBytes;
		}
	}

	private static class Account {
		final String uid;
		final String name;
		final Set<String> friends = new LinkedHashSet<String>();

		Account(String uid, String name) {
			this.uid = uid;
			this.name = name;
		}
	}

	/** network -> uid -> account */
	private static final Map<String, Map<String, Account>> accounts = new HashMap<String, Map<String, Account>>();
	/** network + " " + token -> account */
	private static final Map<String, Account> tokens = new HashMap<String, Account>();
	/** network -> the account of the person using this device */
	private static final Map<String, String> deviceUids = new HashMap<String, String>();
	private static final List<Share> shares = new ArrayList<Share>();
	private static int nextUid = 100001;

	private static Map<String, Account> accountsOf(String network) {
		Map<String, Account> map = accounts.get(network);
		if (map == null) {
			map = new HashMap<String, Account>();
			accounts.put(network, map);
		}
		return map;
	}

	/** Opens a new account on the network and returns its id. */
	public static synchronized String signUp(String network, String name) {
		String uid = String.valueOf(nextUid++);
		accountsOf(network).put(uid, new Account(uid, name));
		return uid;
	}

	/** The account of the person using this device, opened on first use. */
	public static synchronized String deviceUid(String network) {
		String uid = deviceUids.get(network);
		if (uid == null) {
			uid = signUp(network, network + " user " + nextUid);
			deviceUids.put(network, uid);
		}
		return uid;
	}

	/** The person on this device approves the app: a new access token for their account, as {token, uid}. */
	public static synchronized String[] authorize(String network) {
		return grant(network, deviceUid(network));
	}

	/** A new access token for the account uid, as {token, uid}; null if there is no such account. */
	public static synchronized String[] grant(String network, String uid) {
		Account account = accountsOf(network).get(uid);
		if (account == null) {
			return null;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(network + " " + token, account);
		return new String[] {token, uid};
	}

	/** Makes two accounts friends of each other. */
	public static synchronized void befriend(String network, String uid1, String uid2) {
		Account a = accountsOf(network).get(uid1);
		Account b = accountsOf(network).get(uid2);
		if (a != null && b != null) {
			a.friends.add(uid2);
			b.friends.add(uid1);
		}
	}

	/** The id of the account a token was granted for; null for an unknown token. */
	public static synchronized String uidOf(String network, String token) {
		Account account = tokens.get(network + " " + token);
		return account == null ? null : account.uid;
	}

	/** The name of the account a token was granted for; null for an unknown token. */
	public static synchronized String nameOf(String network, String token) {
		Account account = tokens.get(network + " " + token);
		return account == null ? null : account.name;
	}

	/** Ids of the friends of the token's account; empty for an unknown token. */
	public static synchronized List<String> friendsOf(String network, String token) {
		Account account = tokens.get(network + " " + token);
		return account == null ? new ArrayList<String>() : new ArrayList<String>(account.friends);
	}

	/** Posts text and a picture (may be null) as the token's account; false for an unknown token. */
	public static synchronized boolean share(String network, String token, String text, byte[] picture) {
		Account account = tokens.get(network + " " + token);
		if (account == null) {
			return false;
		}
		shares.add(new Share(network, account.uid, text, picture == null ? 0 : picture.length));
		return true;
	}

	/** The shares posted on a network, oldest first. */
	public static synchronized List<Share> shares(String network) {
		List<Share> list = new ArrayList<Share>();
		for (Share share : shares) {
			if (share.network.equals(network)) {
				list.add(share);
			}
		}
		return list;
	}
}
