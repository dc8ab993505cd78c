package de.welredex.fxdesigner.target;

/** A preview failure with the stage that failed; WorkerMain reports it as "code: message". */
public final class PreviewFailure extends RuntimeException {
    public enum Code {
        SESSION_REUSE, TIMEOUT, PROVIDER, MODEL_TYPE, CONTEXT_TYPE, MODULE_ACCESS, RESOURCE, READINESS, LOAD,
        CLEANUP, CANCELLED
    }

    private final Code code;

    public PreviewFailure(Code code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public Code code() {
        return code;
    }
}
