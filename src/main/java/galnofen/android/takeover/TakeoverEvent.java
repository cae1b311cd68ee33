package galnofen.android.takeover;

import galnofen.android.takeover.exception.TakeoverException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** One takeover request as the game sees it: its event name, the caller's cargo, what went wrong. */
public class TakeoverEvent {
	private final String event;
	private final JSONObject cargo;
	private final List<TakeoverException> exceptions = new ArrayList<TakeoverException>();

	/**
	 * checkAvailability passes the feature as the event name and a null cargo.
	 */
	public TakeoverEvent(String event, JSONObject cargo) {
		this.event = event;
		this.cargo = cargo;
	}

	public String getEvent() {
		return event;
	}

	public JSONObject getCargo() {
		return cargo;
	}

	/**
	 * Takeovers.load adds its failure here before onTakeoverFail, so the event carries it.
	 */
	public void addException(TakeoverException exception) {
		exceptions.add(exception);
	}
}
