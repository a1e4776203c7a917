/*
 * Picks one host name at random from a fixed list for update downloads; with a single entry it is
 * always that one.
 */
package Util;

import java.util.Random;

/**
 * Serveurs de téléchargement des mises à jour.
 */
public class CL_Servers {

	private static final String[]	SERVERS	= { "www.updates.example" };

	/**
	 * @return Un des serveurs de téléchargement, au hasard
	 */
	public static String getRandomServer() {
		return SERVERS[new Random().nextInt(SERVERS.length)];
	}
}
