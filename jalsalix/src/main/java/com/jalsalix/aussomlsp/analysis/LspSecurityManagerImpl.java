package com.jalsalix.aussomlsp.analysis;

import com.aussom.SecurityManagerImpl;

/**
 * Thin {@link SecurityManagerImpl} subclass that turns on the
 * script-mode enable flag at construction time.
 */
public final class LspSecurityManagerImpl extends SecurityManagerImpl {

    public LspSecurityManagerImpl() {
        // Set in the constructor, so any engine built with this manager can use script mode.
        props.put("aussom.script.mode.enable", true);
    }
}
