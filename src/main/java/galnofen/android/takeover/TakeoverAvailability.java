package galnofen.android.takeover;

/** How many takeovers can be shown; isPrecise when the count is known, not just "some". */
public class TakeoverAvailability {
	private final int count;
	private final boolean precise;

	/**
	 * Takeovers.checkAvailability adds counts across plugins and is precise only if all are.
	 */
	public TakeoverAvailability(int count, boolean isPrecise) {
		this.count = count;
		this.precise = isPrecise;
	}

	public int getAvailableCount() {
		return count;
	}

	public boolean isPrecise() {
		return precise;
	}
}
