package galnofen.android.takeover;

/** The game's answer to a loaded takeover: showBuiltInView lets the plugin show its own view. */
public class TakeoverResponse {
	/**
	 * False until showBuiltInView is called; nothing sets it back.
	 */
	private boolean showBuiltInView;

	public void showBuiltInView() {
		showBuiltInView = true;
	}

	public boolean isShowBuiltInView() {
		return showBuiltInView;
	}
}
