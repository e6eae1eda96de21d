package com.valnetra.server.model;

import java.util.LinkedHashMap;

/** SSH access details sent with an agent; kept as free JSON properties. */
public class SshAccess extends LinkedHashMap<String, Object> {
}
