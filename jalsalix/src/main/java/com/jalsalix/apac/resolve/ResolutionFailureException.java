package com.jalsalix.apac.resolve;

/**
 * Thrown when the solver proves that the user's manifest has no valid
 * assignment of versions. Carries the rendered incompatibility chain so the
 * caller can present why the dependencies could not be resolved.
 */
public final class ResolutionFailureException extends RuntimeException {

    private final Incompatibility rootCause;

    public ResolutionFailureException(Incompatibility rootCause) {
        // The message is rendered once, at construction time, from the chain as it stood then.
        super(rootCause.renderChain());
        this.rootCause = rootCause;
    }

    public Incompatibility rootCause() { return rootCause; }
}
