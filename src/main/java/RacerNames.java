/**
 * Fixed table of four racer names, indexed 0 to 3.
 */
public final class RacerNames {
	public static final String names[] = {
		"Ninja",
		"Digger",
		"Slacker",
		"Copernicus"
	};
}
