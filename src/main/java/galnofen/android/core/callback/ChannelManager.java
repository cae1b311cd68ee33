package galnofen.android.core.callback;

/**
 * The default channel holds the game's callbacks, the system channel the SDK's own (plugins).
 */
public class ChannelManager {
	/**
	 * Fixed for the manager's life, so a channel a caller holds stays current.
	 */
	private final Channel defaultChannel = new Channel();
	private final Channel systemChannel = new Channel();

	public Channel getDefaultChannel() {
		return defaultChannel;
	}

	public Channel getSystemChannel() {
		return systemChannel;
	}
}
