// Stand-in for the host PLM platform API: a list of maps (rows of select values).
package com.calnera.apps.domain.util;

import java.util.ArrayList;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class MapList extends ArrayList<Map> {
}
