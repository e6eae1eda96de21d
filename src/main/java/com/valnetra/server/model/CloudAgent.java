package com.valnetra.server.model;

/** An agent of the cloud mode (issue 9). */
public class CloudAgent extends Agent {
}
