package kd.bos.db;

/**
 * Stand-in for the host platform's database routes: every route leads to the one database that DB
 * connects to.
 */
public class DBRoute {
	public static final DBRoute log = new DBRoute();

	private DBRoute() {
	}
}
