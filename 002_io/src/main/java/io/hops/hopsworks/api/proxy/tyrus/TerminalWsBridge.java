package io.hops.hopsworks.api.proxy.tyrus;

/** Websocket bridge for the Hopsworks terminal UI. All behaviour is on HopsWsBridgeBase. */
public class TerminalWsBridge extends HopsWsBridgeBase { }
