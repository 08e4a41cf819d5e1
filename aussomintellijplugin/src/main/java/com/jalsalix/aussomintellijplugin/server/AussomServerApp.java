package com.jalsalix.aussomintellijplugin.server;

/**
 * One application entry, mapped from {@code applications.yaml}.
 */
public record AussomServerApp(
        String name,
        String appDirectory,
        boolean enabled,
        String logLevel,
        boolean hostApiEndpoint,
        boolean hostDocEndpoint
) {}
