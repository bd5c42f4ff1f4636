package io.hops.hopsworks.api.proxy.tyrus;

/** Websocket bridge for the Hopsworks Python-app UI. All behaviour is on HopsWsBridgeBase. */
public class PythonAppWsBridge extends HopsWsBridgeBase { }
