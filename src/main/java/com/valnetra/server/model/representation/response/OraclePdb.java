package com.valnetra.server.model.representation.response;

import java.util.LinkedHashMap;

/** A pluggable database of an Oracle source; kept as free JSON properties. */
public class OraclePdb extends LinkedHashMap<String, Object> {
}
