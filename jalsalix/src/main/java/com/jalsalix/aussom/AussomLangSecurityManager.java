package com.jalsalix.aussom;

import com.aussom.SecurityManagerImpl;

/**
 * This security manager is based on the built-in security manager at the lowest permission level.
 */
public class AussomLangSecurityManager extends SecurityManagerImpl {
    public AussomLangSecurityManager() {
        // Permissions not set here keep the base SecurityManagerImpl default.
        this.props.put("securitymanager.instantiate", true);

        // Allow property security manager operations.
        this.props.put("securitymanager.property.get", true);
        this.props.put("securitymanager.property.list", true);
        // Properties can be read and listed but not set.
        this.props.put("securitymanager.property.set", false);

        // Allow loading of application jars.
        this.props.put("aussom.app.loadjar", true);

        // Script-mode (.auss + shebang): allowed in the launcher.
        this.props.put("aussom.script.mode.enable", true);

        // AJI permissions
        this.props.put("aussom.aji.static.invoke", true);
        // Grants the full AJI set, so scripts can create Java objects and call or change their
        // members.
        this.props.put("aussom.aji.static.getmember", true);
        this.props.put("aussom.aji.static.setmember", true);
        this.props.put("aussom.aji.object.create", true);
        this.props.put("aussom.aji.invoke", true);
        this.props.put("aussom.aji.getmember", true);
        this.props.put("aussom.aji.setmember", true);

        // os.info permissions
        this.props.put("os.info.view", true);

        // java.info permissions
        this.props.put("java.info.view", true);
        this.props.put("java.home.view", true);
        this.props.put("java.classpath.view", true);

        // aussom.info permissions
        this.props.put("aussom.info.view", true);
        this.props.put("aussom.path.view", true);

        // current.path permissions
        this.props.put("current.path.view", true);

        // Home path permissions
        this.props.put("home.path.view", true);

        // user.name permissions
        this.props.put("user.name.view", true);

        // Reflect security
        this.props.put("reflect.eval.string", true);
        // Scripts may evaluate strings and files at runtime.
        this.props.put("reflect.eval.file", true);
        this.props.put("reflect.include.module", true);

        // aussomdoc security - related operations
        this.props.put("aussomdoc.file.getJson", true);
        this.props.put("aussomdoc.class.getJson", true);
    }
}
