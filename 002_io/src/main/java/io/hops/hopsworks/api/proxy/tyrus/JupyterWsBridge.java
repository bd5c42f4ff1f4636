package io.hops.hopsworks.api.proxy.tyrus;

/** Websocket bridge for the Hopsworks Jupyter UI. All behaviour is on HopsWsBridgeBase. */
public class JupyterWsBridge extends HopsWsBridgeBase { }
