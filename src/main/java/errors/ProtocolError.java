package errors;

/** Thrown for stick answers that the app does not handle. */
public final class ProtocolError extends Error {
}
