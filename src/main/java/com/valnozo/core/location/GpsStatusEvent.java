package com.valnozo.core.location;

/**
 * Posted by the location providers on the default EventBus for each change of the GPS provider
 * state or of the GNSS engine.
 */
public class GpsStatusEvent {

	public enum EventState { TRUE, FALSE, UNDEFINED }

	public enum EngineStatus { STARTED, STOPPED, FIRST_FIX, UNDEFINED }

	/** TRUE when the GPS provider was enabled, FALSE when disabled. */
	public final EventState state;
	public final EventState fixState;
	/** The satellites of the latest status update, or null. */
	public final SatsStatus satellites;
	public final EngineStatus engine;
	/** Time to first fix in ms, with FIRST_FIX. */
	public final int ttff;

	public GpsStatusEvent(EventState state, EventState fixState, SatsStatus satellites,
			EngineStatus engine, int ttff) {
		this.state = state;
		this.fixState = fixState;
		this.satellites = satellites;
		this.engine = engine;
		this.ttff = ttff;
	}
}
