package com.valnetra.server.model;

import java.util.LinkedHashMap;

/** What a source keeps about its VDB refreshes; kept as free JSON properties. */
public class VdbRefreshMetadata extends LinkedHashMap<String, Object> {
}
